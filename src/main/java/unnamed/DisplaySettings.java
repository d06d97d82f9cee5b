package unnamed;

/**
 * The display form's values and the key-hold light.
 */
public final class DisplaySettings {
    public static int size = 10, percent = 100;
    public static boolean flag;

    private DisplaySettings() {
    }

    public static void apply() {
        // pending J27
    }

    public static void startHold() {
        // pending J27
    }

    public static void stopHold() {
        // pending J27
    }
}
