package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import multime.FakeDisplay;

/**
 * Picks a new value for one colour of the palette.
 */
public class ColorPicker extends Canvas {
    private final SettingsScreens owner;
    private int color;

    public ColorPicker(SettingsScreens owner, FakeDisplay display, int color) {
        this.owner = owner;
        this.color = color;
    }

    protected void paint(Graphics g) {
        g.setColor(color);
        g.fillRect(0, 0, getWidth(), getHeight()); // pending J30
    }
}
