package unnamed;

/**
 * Path helpers of the file store.
 */
public final class PathUtil {
    private PathUtil() {
    }

    // The path up to and with its last slash: "/RMS:/a/b.txt" gives "/RMS:/a/".
    public static String getDirectory(String path) {
        return path.substring(0, path.lastIndexOf('/') + 1);
    }
}
