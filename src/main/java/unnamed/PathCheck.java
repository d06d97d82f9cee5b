package unnamed;

/**
 * Tells files from folders and opens the file screens by kind.
 */
public final class PathCheck {
    private PathCheck() {
    }

    // A path whose last part has a dot names a file.
    public static boolean isFile(String path) {
        return path.lastIndexOf('.') > path.lastIndexOf('/');
    }

    public static void open(int kind) {
        // pending J34
    }
}
