package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;

/**
 * The editor: a list of items with one selected, laid out with a padding and a scale, which the
 * editor's actions change and apply keeps.
 */
public class Editor {
    public String hostName = "";
    public int mode;
    final java.util.Vector items = new java.util.Vector();
    int selected = -1, padding, scale = 1;

    // A new item after the selected one; in mode 6 a copy of the selected one.
    public final void addItem() {
        String item = mode == 6 && selected != -1 ? (String) items.elementAt(selected) : BrowserPage.getText(87) + ' ' + (items.size() + 1);
        mode = 0;
        items.insertElementAt(item, ++selected);
        startLayout();
    }

    public final void moveUp() {
        if (selected > 0) {
            Object item = items.elementAt(selected);
            items.removeElementAt(selected);
            items.insertElementAt(item, --selected);
        }
        startLayout();
    }

    // The next key pressed becomes an item, by its code.
    public final void detectKey() {
        Screens.show(new Canvas() {
            protected void paint(Graphics g) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0);
                g.drawString(BrowserPage.getText(92), 4, 4, Graphics.TOP | Graphics.LEFT);
            }

            protected void keyPressed(int key) {
                items.insertElementAt(BrowserPage.getText(92) + ' ' + key, ++selected);
                startLayout();
            }
        });
    }

    // Shows the items as laid out, the selected one marked.
    public final void startLayout() {
        Form form = new Form(BrowserPage.getText(93) + ' ' + scale + 'x');
        for (int i = 0; i < items.size(); i++) {
            StringItem s = new StringItem(null, (i == selected ? "> " : "  ") + "          ".substring(0, Math.min(10, padding))
                    + items.elementAt(i) + '\n');
            form.append(s);
        }
        form.addCommand(BrowserCanvas.backCommand3);
        form.setCommandListener(Screens.mainView);
        Screens.show(form);
    }

    // The next item is selected, from the first again after the last.
    public final void forward() {
        selected = items.isEmpty() ? -1 : (selected + 1) % items.size();
        startLayout();
    }

    // Scales 1x, 2x, 3x, then 1x again.
    public final void rescale() {
        scale = scale % 3 + 1;
        startLayout();
    }

    // Asks what the selected item is to say.
    public final void printQuestion() {
        Screens.showInfo(BrowserPage.getText(96), selected == -1 ? "?" : items.elementAt(selected) + "?", Screens.mainView);
    }

    public final void removePadding() {
        padding = Math.max(0, padding - 1);
        startLayout();
    }

    public final void addPadding() {
        padding++;
        startLayout();
    }

    // The host of the page shown.
    public final void showHostName() {
        String address = Screens.currentUrl(false);
        int start = address.indexOf("://") + 3;
        int end = address.indexOf('/', start);
        // An address without "://" has no host.
        hostName = start < 3 ? "" : address.substring(start, end == -1 ? address.length() : end);
        Screens.show(new Alert(BrowserPage.getText(101), hostName, null, AlertType.INFO), Screens.mainView);
    }

    public final void clearText() {
        items.removeAllElements();
        selected = -1;
        startLayout();
    }

    // Keeps the items as the text of the editor's page and shows the canvas.
    public final void apply() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            b.append(items.elementAt(i)).append('\n');
        }
        Screens.clipboard = b.toString();
        Screens.show(Screens.mainView);
    }
}
