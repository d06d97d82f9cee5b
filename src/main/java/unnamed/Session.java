package unnamed;

/**
 * A page's running session: the titles it gives its items.
 */
public class Session {
    public boolean hasError, titleLocked;

    public final String[] getTitles(int item) {
        return new String[]{"", ""}; // pending J23
    }

    public static void end() {
        // pending J23
    }
}
