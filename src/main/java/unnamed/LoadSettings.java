package unnamed;

/**
 * The settings form's values.
 */
public final class LoadSettings {
    public static int level = 10;
    public static boolean mode;

    private LoadSettings() {
    }

    public static void apply(boolean mode) {
        // pending J26
    }
}
