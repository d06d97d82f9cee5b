package unnamed;

import javax.microedition.lcdui.TextBox;

/**
 * The text editor: a text box over a text that may be longer than the box, shown a part at a
 * time, with a mark to copy into the clipboard.
 */
public class TextScreen extends TextBox {
    public static boolean marking;
    public static int maxSize;
    public static String pendingUrl;
    public static Object context;
    public int count = 1, position = 1, total = 1;

    public TextScreen(String title, String text, int limit, int boxSize, int constraints) {
        super(title, text, boxSize, constraints);
        maxSize = getMaxSize();
    }

    public static void clearClipboard() {
        Screens.clipboard = "";
    }

    public final String getContent() {
        return getString(); // pending J24
    }

    public final void startMark() {
        // pending J24
    }

    public final void cancelMark() {
        // pending J24
    }

    public final void copyMark() {
        // pending J24
    }

    public final void paste(String text) {
        // pending J24
    }

    public final void deleteText() {
        // pending J24
    }

    public final void openMenu() {
        // pending J24
    }

    public final void commit() {
        // pending J24
    }

    public final void jumpTo(int part) {
        // pending J24
    }

    public final void showAbout() {
        // pending J24
    }

    // Takes an address picked from a list: mode 0 puts it in place of the text, any other mode
    // inserts it at the caret.
    public final void save(String url, int mode) {
        if (mode == 0) {
            setString(url);
        } else {
            insert(url, getCaretPosition());
        }
    }
}
