/*
 * Edits one palette colour as a 24-bit RGB value. Paint draws a swatch of the colour and the three
 * channel values, with the chosen channel in red. Keys change the channel or step its value. OK
 * passes the colour to the owner's setColor2, and both OK and Back go back to the colour list.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import multime.FakeDisplay;

/**
 * Picks a new value for one colour of the palette: left and right choose red, green or blue, up
 * and down change it, OK or FIRE sets the colour, Back leaves it.
 */
public class ColorPicker extends Canvas implements CommandListener {
    private final SettingsScreens owner;
    private final Command ok = new Command(BrowserPage.getText(0), Command.OK, 1);
    private final Command back = new Command(BrowserPage.getText(1), Command.BACK, 1);
    private int color, channel;

    public ColorPicker(SettingsScreens owner, FakeDisplay display, int color) {
        this.owner = owner;
        // Masking keeps only the low 24 bits, so any alpha byte is dropped.
        this.color = color & 0xFFFFFF;
        addCommand(ok);
        addCommand(back);
        setCommandListener(this);
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(color);
        g.fillRect(8, 8, w - 16, h / 2);
        for (int c = 0; c < 3; c++) {
            int shift = 16 - 8 * c;
            g.setColor(c == channel ? 0xFF0000 : 0);
            g.drawString("RGB".charAt(c) + ": " + (color >> shift & 0xFF), 8 + c * (w - 16) / 3, h / 2 + 16,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int key) {
        int action = getGameAction(key);
        int shift = 16 - 8 * channel;
        int value = color >> shift & 0xFF;
        if (action == LEFT || action == RIGHT) {
            // Adding 2 modulo 3 steps back one channel, so LEFT from red (0) wraps to blue (2).
            channel = (channel + (action == RIGHT ? 1 : 2)) % 3;
        } else if (action == UP || action == DOWN) {
            // Steps by 16 and clamps to 0..255, so 250 plus 16 gives 255.
            value = Math.max(0, Math.min(255, value + (action == UP ? 16 : -16)));
            // Clears the channel's byte, then sets the new value there; green 0x44 turns 0x123456
            // into 0x124456.
            color = color & ~(0xFF << shift) | value << shift;
        } else if (action == FIRE) {
            commandAction(ok, this);
        }
        repaint();
    }

    protected void keyRepeated(int key) {
        keyPressed(key);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ok) {
            owner.setColor2(color);
        }
        // Back also returns here, leaving the colour unchanged.
        owner.showColorList();
    }
}
