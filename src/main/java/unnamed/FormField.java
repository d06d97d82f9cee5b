package unnamed;

import javax.microedition.lcdui.Font;

/**
 * A field of a page's form: its name, value and kind, where it submits to, and for choices the
 * options shown in pages of 50.
 */
public class FormField {
    public static Font font;
    public String name, value, encoded, target;
    public char kind;
    public boolean multiple;
    public int optionCount, page;
    public int[] pages = new int[1];

    public final void show(BrowserCanvas canvas, int from) {
        // pending J12
    }

    public final void setSelected(boolean[] flags) {
        // pending J12
    }

    public final void setSelected(int index) {
        // pending J12
    }
}
