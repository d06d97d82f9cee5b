package unnamed;

/**
 * Sound of the program; off on this platform.
 */
public final class Audio {
    public static boolean enabled;

    private Audio() {
    }

    public static void toggle() {
        enabled = !enabled;
    }
}
