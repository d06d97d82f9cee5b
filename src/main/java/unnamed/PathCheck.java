package unnamed;

/**
 * Tells files from folders, and opens the file manager's entry picked by kind.
 */
public final class PathCheck {
    private PathCheck() {
    }

    // A path whose last part has a dot names a file.
    public static boolean isFile(String path) {
        return path.lastIndexOf('.') > path.lastIndexOf('/');
    }

    // 2 opens the file picked as a page, 1 the folder picked, 0 the top folder.
    public static void open(int kind) {
        if (kind == 0) {
            Screens.manager.reset();
        } else {
            Screens.manager.openSelected(kind == 1);
        }
    }
}
