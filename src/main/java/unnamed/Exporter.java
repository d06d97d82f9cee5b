package unnamed;

import java.util.Vector;

/**
 * Writes the bookmarks out where the user can read them back.
 */
public final class Exporter {
    private Exporter() {
    }

    public static void export(Vector bookmarks) {
        // pending J18
    }
}
