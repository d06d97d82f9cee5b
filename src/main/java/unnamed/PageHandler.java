package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

/**
 * A panel of pages to step through with Next and Previous, such as help: page n holds string
 * first + n.
 */
public class PageHandler {
    private final String title;
    private final int first, count;
    private int at;

    public PageHandler(String title, int first, int count) {
        this.title = title;
        this.first = first;
        this.count = count;
    }

    public final void next() {
        at = (at + 1) % count;
        open(null);
    }

    public final void previous() {
        at = (at + count - 1) % count;
        open(null);
    }

    // Shows the page the panel is at.
    public final void open(Object from) {
        Form form = new Form(title + ' ' + (at + 1) + '/' + count);
        form.append(BrowserPage.getString(first + at));
        form.addCommand(BrowserCanvas.labelFont);
        form.addCommand(BrowserCanvas.hintFont);
        form.addCommand(BrowserCanvas.backCommand3);
        form.setCommandListener(Screens.mainView);
        Screens.show(form);
    }

    // Draws the page the panel is at into a page's area.
    public final void draw(Graphics g, int height) {
        g.setColor(BrowserCanvas.colorPalette[8]);
        g.drawString(BrowserPage.getString(first + at), 4, Screens.mainView.contentTop + 4, Graphics.TOP | Graphics.LEFT);
    }
}
