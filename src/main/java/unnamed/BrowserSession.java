package unnamed;

import java.util.Vector;

/**
 * The one list of stored pages that all tabs share.
 */
public class BrowserSession {
    public Vector entries = new Vector();
    public boolean active = true;

    public final void add(AppState doc) {
        // pending J15
    }

    public final void replace(AppState doc) {
        // pending J15
    }

    public final LinkTarget find(String name, String path, boolean full) {
        return null; // pending J15
    }

    public final Object get(int index) {
        return index >= 0 && index < entries.size() ? entries.elementAt(index) : null;
    }

    public final void close() {
        active = false;
    }
}
