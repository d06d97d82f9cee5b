package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A soft key of the canvas's bottom bar: a command with its drawn label width and its pressed and
 * highlighted looks. The bar draws the canvas's current menu on the left, its last command on the right.
 */
public class BitmapFont extends Command {
    private final BrowserCanvas canvas;
    public int labelWidth;
    public boolean highlighted;
    public boolean pressed;

    public BitmapFont(BrowserCanvas canvas, String label, int commandType, int priority) {
        super(label, commandType, priority);
        this.canvas = canvas;
        labelWidth = BrowserCanvas.stringWidth(BrowserCanvas.defaultFont, label, true) + 2;
    }

    public BitmapFont(BrowserCanvas canvas, String label, int commandType) {
        this(canvas, label, commandType, 0);
    }

    // True when (x, y) lies on this key's label in the bottom bar, on the side the bar draws it.
    public final boolean hit(int x, int y) {
        int width = canvas.viewWidth();
        if (y < canvas.viewHeight() - canvas.barHeight) {
            return false;
        }
        int keyWidth = labelWidth + BrowserPage.menuPadding;
        return this == canvas.softKey(true) && x < keyWidth || this == canvas.softKey(false) && x >= width - keyWidth;
    }
}
