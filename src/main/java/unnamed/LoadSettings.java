package unnamed;

/**
 * The settings form's values: level is the percent of the free memory a page's bytes may take
 * (never below 10), mode keeps pages' images from loading.
 */
public final class LoadSettings {
    public static int level = 50;
    public static boolean mode;

    private LoadSettings() {
    }

    // The read buffer follows the level and the memory measured at start.
    public static void apply(boolean mode) {
        LoadSettings.mode = mode;
        long room = BrowserPage.availableMemory * level / 100;
        Screens.readBufferSize = (int) Math.max(1024, Math.min(room / 8, 10240));
    }
}
