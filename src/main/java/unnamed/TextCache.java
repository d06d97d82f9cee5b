package unnamed;

/**
 * The title and stored source of the page shown as text.
 */
public final class TextCache {
    public static String title;
    public static char[] rawText;

    private TextCache() {
    }
}
