package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

// The text editor's commands, and the page shown as text.
public class TextTest {
    static String base;
    static BrowserCanvas canvas;

    @BeforeClass
    public static void serve() throws Exception {
        base = Emulator.serve("/t", "<title>T</title><p>first words</p><p>second words</p>",
                "/f", "<title>F</title><input name=\"n\" value=\"\">");
        canvas = Emulator.start();
    }

    // The page's text in a text screen.
    static TextScreen textPage(String path) throws Exception {
        Emulator.visit(canvas, base + path);
        javax.microedition.lcdui.Displayable before = Screens.display.getCurrent();
        canvas.openPage(460);
        return Emulator.next(before, TextScreen.class);
    }

    @Test
    public void markCopyPasteClearInfoGoToFindAndClose() throws Exception {
        TextScreen text = textPage("/t");
        assertTrue(text.getString().startsWith("T\nfirst words\n"));
        Emulator.command(text, BrowserPage.getText(303));
        assertTrue(TextScreen.marking);
        text.paste("++");
        Emulator.command(text, BrowserPage.getText(304));
        assertFalse(TextScreen.marking);
        assertTrue(Screens.clipboard.length() > 0);
        Emulator.command(text, BrowserPage.getText(307));
        assertEquals("", Screens.clipboard);
        // Go to: the number box sets the position; an empty entry keeps it and closes the box.
        Emulator.command(text, BrowserPage.getText(47));
        TextBox number = Emulator.next(text, TextBox.class);
        number.setString("7");
        Emulator.command(number, BrowserPage.getText(178));
        assertEquals(7, text.position);
        Emulator.command(Emulator.next(number, TextScreen.class), BrowserPage.getText(47));
        number = Emulator.next(text, TextBox.class);
        Emulator.command(number, BrowserPage.getText(178));
        assertEquals(7, text.position);
        assertSame(text, Emulator.next(number, TextScreen.class));
        // Info tells length and position of total.
        Emulator.command(text, BrowserPage.getText(310));
        Alert info = Emulator.next(number, Alert.class);
        assertTrue(info.getString().endsWith(BrowserPage.text(312) + "7/" + text.total));
        // Find moves the position to the words; the menu lists the commands.
        Emulator.command(text, BrowserPage.getText(277));
        TextBox find = Emulator.next(info, TextBox.class);
        find.setString("SECOND");
        Emulator.command(find, BrowserPage.getText(0));
        assertEquals(text.getString().indexOf("second") + 1, text.position);
        Emulator.command(text, BrowserPage.getText(296));
        assertEquals(BrowserPage.getText(310), Emulator.next(text, List.class).getString(0));
        // Delete empties it, Close returns to the page.
        Emulator.command(text, BrowserPage.getText(295));
        assertEquals("", text.getString());
        Emulator.command(text, BrowserPage.getText(1));
        Emulator.next(text, BrowserCanvas.class);
    }

    @Test
    public void sendPutsTheTextInTheFocusedFieldOrKeepsItForARestart() throws Exception {
        TextScreen text = textPage("/f");
        canvas.currentPage.handleKey(6, 0);
        text.setString("typed");
        Emulator.command(text, BrowserPage.getText(313));
        assertEquals("typed", canvas.currentPage.getField(0).value);
        assertNull(AppState.pendingText);
        // Without a focused field the message offers to go back to the text.
        text = textPage("/t");
        text.setString("kept");
        Emulator.command(text, BrowserPage.getText(313));
        Form message = Emulator.next(text, Form.class);
        Emulator.command(message, BrowserPage.getText(16));
        assertEquals("kept", Emulator.next(message, TextScreen.class).getString());
        assertNull(AppState.pendingText);
        // Send from the Text menu goes back to the text as well, not to the menu.
        text.openMenu();
        List menu = Emulator.next(text, List.class);
        menu.setSelectedIndex(3, true);
        Emulator.select(menu);
        message = Emulator.next(menu, Form.class);
        Emulator.command(message, BrowserPage.getText(16));
        assertSame(text, Emulator.next(message, TextScreen.class));
    }

    @Test
    public void pageAsTextSourceTagsSaveAndTheHalfSizeRetry() throws Exception {
        Screens.keepMarkup = true;
        Emulator.visit(canvas, base + "/t");
        Emulator.ui(() -> Screens.open(15));
        TextScreen text = Emulator.next(canvas, TextScreen.class);
        Screens.keepMarkup = false;
        Emulator.command(text, BrowserPage.getText(485));
        assertEquals(1, text.position);
        Emulator.command(text, BrowserPage.getText(486));
        assertEquals(text.getString().indexOf('<', 1) + 1, text.position);
        // Save writes a file of its own, named after the page, in the current folder, where it is
        // listed.
        Screens.currentDir = "";
        Screens.fileName = "";
        Emulator.command(text, BrowserPage.getText(488));
        RmsFileStore file = new RmsFileStore();
        file.setPath("/RMS:/page.html.txt");
        assertEquals(text.getString(), new String(file.readBytes(), "UTF-8"));
        file.setPath("/RMS:/");
        assertTrue(java.util.Arrays.asList(file.list()).contains("page.html.txt"));
        // The source, from the page's action.
        canvas.openPage(399);
        TextScreen source = Emulator.next(text, TextScreen.class);
        assertTrue(source.getString().startsWith("<title>T</title>"));
        // A source longer than the box opens cut to the box; the page's own source stays whole.
        Screens.screenLimit = 10;
        canvas.openPage(399);
        TextScreen cut = Emulator.next(source, TextScreen.class);
        assertEquals("<title>T</", cut.getString());
        assertTrue(new String(TextCache.rawText).endsWith("second words</p>"));
        // A text longer than the box halves the limits, keeps them and builds the screen again,
        // cut to the box with markup kept too.
        Screens.keepMarkup = true;
        Emulator.ui(() -> Screens.open(15));
        Screens.keepMarkup = false;
        TextScreen small = Emulator.next(cut, TextScreen.class);
        assertEquals(5, Screens.textLimit);
        assertEquals("<titl", small.getString());
        Screens.textLimit = Screens.screenLimit = 5000;
    }
}
