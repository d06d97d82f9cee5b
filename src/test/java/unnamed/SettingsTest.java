/*
 * Opens settings screens from the canvas by page number and drives their Forms, Lists, TextBoxes
 * and the colour picker through the Emulator helper. Each test then checks both the static fields
 * the screen set and what BrowserPage.loadSettings reads back. Before a reload, a field is forced
 * to another value, so a match proves the stored copy was read. Commands are picked by label text,
 * with string 154 as OK and 155 as cancel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;


// The settings screens, reached by number from the canvas, and kept across a restart.
public class SettingsTest {
    BrowserCanvas canvas;
    /**
     * Label of the OK command, looked up once per test instance.
     */
    final String ok = BrowserPage.getString(154);

    @Before
    public void home() throws Exception {
        canvas = Emulator.start();
        canvas.openPage(48);
        Emulator.shown(BrowserCanvas.class);
    }

    // The gauge moved as the user would move it.
    static void slide(Form form, int item, int value) {
        Gauge g = (Gauge) form.get(item);
        g.setValue(value);
        // Setting a Gauge's value in code sends no item-state event in MIDP, so the listener on
        // Screens.settings is called by hand, letting it clamp the gauge.
        Screens.settings.itemStateChanged(g);
    }

    @Test
    public void settingsFormKeepsTheLevelAtTenOrMoreAndSavesOnOk() throws Exception {
        canvas.openPage(62);
        Form form = Emulator.next(canvas, Form.class);
        slide(form, 0, 3);
        // Slid to 3, the level is raised to 10, the lowest kept.
        assertEquals(10, ((Gauge) form.get(0)).getValue());
        Emulator.command(form, ok);
        assertEquals(10, LoadSettings.level);
        // The 99 in memory is overwritten by loadSettings with the saved 10, which shows OK stored
        // it.
        LoadSettings.level = 99;
        BrowserPage.loadSettings();
        assertEquals(10, LoadSettings.level);
        // Cancel puts the stored value back.
        Emulator.shown(BrowserCanvas.class);
        canvas.openPage(62);
        form = Emulator.next(canvas, Form.class);
        slide(form, 0, 120);
        LoadSettings.level = 120;
        // The gauge and the field both reach 120, and cancel then brings back the stored 10.
        Emulator.command(form, BrowserPage.getString(155));
        assertEquals(10, LoadSettings.level);
    }

    @Test
    public void displayFormKeepsTheSizeAtOneOrMoreAndTheKeyLightFollowsIt() throws Exception {
        canvas.openPage(29);
        Form form = Emulator.next(canvas, Form.class);
        slide(form, 0, 0);
        // Slid to 0, the size is raised to 1.
        assertEquals(1, ((Gauge) form.get(0)).getValue());
        Emulator.command(form, ok);
        assertEquals(1, DisplaySettings.size);
        // exiting is set only around the DOWN press, after which the key light must be on.
        BrowserCanvas.exiting = true;
        Emulator.press(canvas, Emulator.DOWN);
        BrowserCanvas.exiting = false;
        assertTrue(DisplaySettings.lit);
    }

    @Test
    public void keyMappingStoresThePickAndTheKeyRunsIt() throws Exception {
        canvas.openPage(63);
        List chars = Emulator.next(canvas, List.class);
        assertTrue(chars.getString(1).startsWith("1: "));
        // Index 1 of the key list is key 1, labelled "1: ".
        chars.setSelectedIndex(1, true);
        Emulator.select(chars);
        List actions = Emulator.next(chars, List.class);
        // Each action has its name at its number: the one checked is the key's, 9 the main menu.
        assertEquals(BrowserCanvas.getMenuLabel(BrowserCanvas.altKeys[1]), actions.getString(actions.getSelectedIndex()));
        assertEquals(BrowserPage.getText(38), actions.getString(9));
        // Action 6 moves the focus down, and is named so.
        assertEquals("Move down", actions.getString(6));
        actions.setSelectedIndex(9, true);
        // Command 149 stores the pick in altKeys[1], and OK on the key list then saves it, shown
        // by forcing 11 and reloading.
        Emulator.command(actions, BrowserPage.getString(149));
        assertEquals(9, BrowserCanvas.altKeys[1]);
        Emulator.command(Emulator.next(actions, List.class), ok);
        BrowserCanvas.altKeys[1] = 11;
        BrowserPage.loadSettings();
        assertEquals(9, BrowserCanvas.altKeys[1]);
        Emulator.shown(BrowserCanvas.class);
        // Key code 49 is key 1 in MIDP numbering and now runs action 9, the main menu.
        Emulator.press(canvas, 49);
        assertEquals(BrowserPage.getText(31), canvas.currentPage.entry.getTitle());
    }

    @Test
    public void addressPartsSplitAtTheFirstTwoDotsAndGoForward() throws Exception {
        canvas.openPage(69);
        TextBox box = Emulator.next(canvas, TextBox.class);
        box.setString("a.b.c.d");
        Emulator.command(box, ok);
        // The first two dots split the text, so "a.b.c.d" gives "a", "b" and "c.d", with later
        // dots kept in the tail.
        assertEquals("a", BrowserPage.addressHead);
        assertEquals("b", BrowserPage.addressMiddle);
        assertEquals("c.d", BrowserPage.addressTail);
        // One dot is not saved.
        canvas.openPage(69);
        box = Emulator.next(canvas, TextBox.class);
        assertEquals("a.b.c.d", box.getString());
        box.setString("x.y");
        Emulator.command(box, ok);
        // "x.y" has only one dot, so the earlier split stays.
        assertEquals("c.d", BrowserPage.addressTail);
        canvas.openPage(69);
        box = Emulator.next(canvas, TextBox.class);
        // Command 277 goes forward to the settings' colour list.
        Emulator.command(box, BrowserPage.getString(277));
        assertEquals(Screens.settings.colorList, Emulator.next(box, List.class));
    }

    @Test
    public void colourPickerRepaintsInTheNewColourAndCancelRestores() throws Exception {
        // Palette entry 34 is saved first so that cancel can be checked to restore it.
        int before = BrowserCanvas.colorPalette[34];
        Screens.open(7);
        List colours = Emulator.next(canvas, List.class);
        assertEquals(44, colours.size());
        colours.setSelectedIndex(34, true);
        Emulator.select(colours);
        ColorPicker picker = Emulator.next(colours, ColorPicker.class);
        canvas.repaint();
        // DOWN then FIRE moves the picker and accepts, changing entry 34.
        picker.keyPressed(picker.getKeyCode(ColorPicker.DOWN));
        picker.keyPressed(picker.getKeyCode(ColorPicker.FIRE));
        int changed = BrowserCanvas.colorPalette[34];
        assertNotEquals(before, changed);
        // The header is drawn from the new colour at once.
        assertEquals(changed, Emulator.screen(canvas)[0]);
        // Back on the list, the entry shows its new colour.
        colours = Emulator.next(picker, List.class);
        int[] swatch = new int[1];
        colours.getImage(34).getRGB(swatch, 0, 1, 0, 0, 1, 1);
        // The swatch is the top-left pixel of the list entry's image, compared without alpha.
        assertEquals(changed & 0xFFFFFF, swatch[0] & 0xFFFFFF);
        Emulator.command(colours, BrowserPage.getString(155));
        assertEquals(before, BrowserCanvas.colorPalette[34]);
    }

    @Test
    public void imageListShowsThePickedImage() throws Exception {
        // A served page with one image is visited first so page 67 has an image to list, named
        // "1".
        Emulator.visit(canvas, Emulator.serve("/", "<title>I</title><img src=\"a.png\">") + "/");
        canvas.openPage(67);
        List images = Emulator.next(canvas, List.class);
        assertEquals("1", images.getString(0));
        Emulator.select(images);
        Alert shown = Emulator.next(images, Alert.class);
        // Picking the entry shows an Alert carrying the image.
        assertNotNull(shown.getImage());
    }
}
