package unnamed;

/**
 * The display form's values: size is how long, in seconds, the light stays on after a key, percent
 * its brightness, flag whether keys light the screen at all.
 */
public final class DisplaySettings {
    public static int size = 10, percent = 100;
    public static boolean flag = true;
    // True while a held key keeps the light on.
    public static boolean lit;

    private DisplaySettings() {
    }

    public static void apply() {
        if (!flag) {
            stopHold();
        }
    }

    public static void startHold() {
        if (flag && Screens.display != null) {
            lit = true;
            Screens.display.flashBacklight(size * 1000);
        }
    }

    public static void stopHold() {
        if (lit && Screens.display != null) {
            lit = false;
            Screens.display.flashBacklight(0);
        }
    }
}
