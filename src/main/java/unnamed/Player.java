package unnamed;

/**
 * Sound playback, which the program stops when it exits.
 */
public final class Player {
    public static boolean playing;

    private Player() {
    }

    public static void stop() {
        playing = false;
    }
}
