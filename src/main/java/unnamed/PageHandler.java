package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A panel of screens to step through, which also draws pages of its own type.
 */
public class PageHandler {
    public final void next() {
        // pending J23
    }

    public final void previous() {
        // pending J23
    }

    public final void open(Object from) {
        // pending J23
    }

    public final void draw(Graphics g, int height) {
        // pending J23
    }
}
