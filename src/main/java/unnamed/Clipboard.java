package unnamed;

/**
 * The text copied from a text screen.
 */
public final class Clipboard {
    private Clipboard() {
    }

    public static String getText() {
        return Screens.clipboard;
    }
}
