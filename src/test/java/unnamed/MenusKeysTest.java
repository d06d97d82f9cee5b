/*
 * Drives the browser canvas through the Emulator helper to check soft-key panels, mapped digit
 * keys, clock formatting and ticking, screen rotation, the hold-'#' lock, the memory page, a debug
 * key sequence, and the help and account screens. Each test begins from home(), which puts the
 * canvas on page 48. Most steps open a page by number or send key codes, then assert on titles,
 * flags or screen pixels. Several tests flip static flags on BrowserCanvas and BrowserPage, which
 * every test in the run shares, and set some of them back afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

// Soft keys, panels, shortcuts, clock, rotation, lock, memory.
public class MenusKeysTest {
    BrowserCanvas canvas;

    @Before
    public void home() throws Exception {
        canvas = Emulator.start();
        // currentState is reset to 0 before the buffers are rebuilt, so they are built for the
        // unturned view; the rotation test leaves it at 90.
        BrowserCanvas.currentState = 0;
        canvas.updateScreenBuffers();
        canvas.openPage(48);
        // Only the check that the canvas is the screen on show is wanted here, so the returned
        // value is dropped.
        Emulator.shown(BrowserCanvas.class);
    }

    /**
     * Tests compare this with BrowserPage.getText(n) to tell which numbered page is showing.
     */
    String title() {
        return canvas.currentPage.entry.getTitle();
    }

    @Test
    public void panelsOpenSubMenusByRightCloseByLeftAndRunTheirItems() throws Exception {
        // After Emulator.options the canvas is paused and no sub-menu is open, so clipboardPage is
        // null. Key 54 opens the sub-menu titled with text 103, and key 52 closes it while the
        // outer panel stays, as isPaused shows.
        Emulator.options(canvas, 103);
        assertTrue(canvas.isPaused);
        assertNull(canvas.clipboardPage);
        Emulator.press(canvas, 54);
        assertEquals(BrowserPage.getText(103), canvas.clipboardPage.entry.getTitle());
        Emulator.press(canvas, 52);
        assertNull(canvas.clipboardPage);
        assertTrue(canvas.isPaused);
        // A tap outside every panel closes them all.
        canvas.pointerPressed(5, canvas.contentTop + 5);
        canvas.pointerReleased(5, canvas.contentTop + 5);
        assertFalse(canvas.isPaused);
        // FIRE runs an item: Find in page asks for the text.
        Emulator.options(canvas, 54);
        Emulator.press(canvas, Emulator.FIRE);
        assertNotNull(Emulator.shown(TextBox.class));
        // The bookmarks page has the start panel on the left key and the settings on the right.
        canvas.openPage(18);
        Emulator.shown(BrowserCanvas.class);
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        assertEquals(BrowserPage.getText(19), canvas.footer.entry.getTitle());
        // Key 52 first closes the start panel, then the right soft key opens the settings panel,
        // titled with text 84.
        Emulator.press(canvas, 52, Emulator.RIGHT_SOFT);
        assertEquals(BrowserPage.getText(84), canvas.footer.entry.getTitle());
        // A tap on a soft key's label runs it as the key does, on either side.
        Emulator.press(canvas, 52);
        // Three pixels in from the bottom-right corner lies the right soft key's label, so the tap
        // opens the same panel.
        tap(canvas.getWidth() - 3, canvas.getHeight() - 3);
        assertEquals(BrowserPage.getText(84), canvas.footer.entry.getTitle());
        Emulator.press(canvas, 52);
        canvas.openPage(48);
        // On page 48 the left soft key opens the options, so a tap at the bottom-left corner
        // leaves the canvas paused.
        tap(3, canvas.getHeight() - 3);
        assertTrue(canvas.isPaused);
    }

    void tap(int x, int y) throws InterruptedException {
        // Press and release go inside one Emulator.ui call, so both are handled on the emulator's
        // UI side rather than on the test thread.
        Emulator.ui(() -> {
            canvas.pointerPressed(x, y);
            canvas.pointerReleased(x, y);
        });
    }

    @Test
    public void digitsAndHashDigitsRunTheirMappedActions() throws Exception {
        // '#' then 9 runs action 9 of the table, the main menu.
        Emulator.press(canvas, 35, 57);
        assertEquals(BrowserPage.getText(31), title());
        canvas.openPage(48);
        // With the soft keys swapped the right key opens the options.
        BrowserCanvas.vibrateOn = true;
        Emulator.press(canvas, Emulator.RIGHT_SOFT);
        BrowserCanvas.vibrateOn = false;
        assertTrue(canvas.isPaused);
        Emulator.press(canvas, 52);
        // In navigation-only mode a digit acts when it is released.
        BrowserPage.navigationOnly = true;
        // With navigationOnly set, pressing 9 after '#' still leaves page 48 showing, and only the
        // release opens the main menu (text 31).
        Emulator.press(canvas, 35);
        canvas.__keyPressed(57);
        assertEquals(BrowserPage.getText(48), title());
        canvas.__keyReleased(57);
        BrowserPage.navigationOnly = false;
        assertEquals(BrowserPage.getText(31), title());
    }

    @Test
    public void clockFormatsAndTicks() throws Exception {
        // formatTime takes an hour, and the minutes match any two digits, so the checks hold at
        // any real minute. In 12-hour form, 0 reads 12 AM and 13 reads 1 PM. In 24-hour form with
        // seconds, 9 gives 9:mm:ss with no leading zero.
        BrowserPage.use24Hour = false;
        assertTrue(BrowserCanvas.formatTime(0).matches("12:\\d\\d AM"));
        assertTrue(BrowserCanvas.formatTime(13).matches("1:\\d\\d PM"));
        BrowserPage.use24Hour = true;
        BrowserPage.showSeconds = true;
        assertTrue(BrowserCanvas.formatTime(9).matches("9:\\d\\d:\\d\\d"));
        // The clock is stopped and started again so it runs afresh during the sleep; with seconds
        // on, 1.1 s is expected to change the shown second.
        canvas.setClockRunning(false);
        canvas.setClockRunning(true);
        int[] before = Emulator.screen(canvas);
        Thread.sleep(1100);
        int[] after = Emulator.screen(canvas);
        BrowserPage.showSeconds = false;
        // bar is the middle row of the bottom bar, the height minus half of barHeight; for
        // example, 320 and 20 give row 310. Pixels are indexed row by row as bar * w + x.
        int w = canvas.getWidth(), bar = canvas.getHeight() - canvas.barHeight / 2;
        boolean changed = false;
        // Any pixel in that row that differs between the two screenshots counts as a tick.
        for (int x = 0; x < w; x++) {
            changed |= before[bar * w + x] != after[bar * w + x];
        }
        assertTrue(changed);
        // The clock turned off takes its time out of the bar.
        canvas.openPage(394);
        // Page 394 toggles the clock, so the screenshot is taken while it is off, and the second
        // open turns it back on for later tests.
        int[] off = Emulator.screen(canvas);
        canvas.openPage(394);
        // No pixel of palette colour 1 within 10 pixels either side of the bar's centre means the
        // time is gone.
        assertFalse(Emulator.rowHas(off, w, bar, w / 2 - 10, w / 2 + 10, BrowserCanvas.colorPalette[1]));
        // Calendar months count from 0, so month 1 is February, printed as 02 after the unpadded
        // day; the hour is padded to 03.
        assertEquals("1/02/2000 03:04:05", BrowserCanvas.formatTimestamp(new java.util.GregorianCalendar(2000, 1, 1, 3, 4, 5).getTime().getTime(), true));
        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s, printed with a leading space and unpadded
        // hours.
        assertEquals(" 1:02:05", BrowserCanvas.formatDuration(3725000L));
    }

    @Test
    public void rotationTurnsTheScreenKeysAndPointer() throws Exception {
        canvas.openPage(365);
        assertEquals(90, BrowserCanvas.currentState);
        // Once turned, the view's width is the physical screen height.
        assertEquals(canvas.getHeight(), canvas.viewWidth());
        // At 90 degrees the header runs down the right edge.
        int[] px = Emulator.screen(canvas);
        int w = canvas.getWidth();
        // The rightmost pixel of the top row must be the header's first background colour,
        // compared with alpha masked off.
        assertEquals(BrowserCanvas.bgColors[0] & 0xFFFFFF, px[w - 1]);
        // The key for MIDP game action UP (1) translates to LEFT (2), turned with the screen.
        assertEquals(2, canvas.translateKeyCode(canvas.getKeyCode(1)));
    }

    @Test
    public void holdingHashLocksAndUnlocks() throws Exception {
        // The sleep makes the repeat come more than a second after the press, which the test needs
        // for the hold to count as long.
        canvas.__keyPressed(35);
        Thread.sleep(1100);
        canvas.__keyRepeated(35);
        canvas.__keyReleased(35);
        // Locked: the lock screen shows in its colour and other keys do nothing.
        int[] px = Emulator.screen(canvas);
        // The unlock in finally runs even if an assertion fails, so a locked canvas cannot spoil
        // later steps or tests.
        try {
            // px[0] is the top-left pixel, expected in lock colour 31.
            assertEquals(BrowserCanvas.colorPalette[31], px[0]);
            Emulator.press(canvas, Emulator.LEFT_SOFT);
            assertFalse(canvas.isPaused);
            // Turned, the bottom line with the date still reaches the screen, down the left edge.
            canvas.openPage(365);
            px = Emulator.screen(canvas);
            boolean line = false;
            // Every row is scanned for colour 33 within the first barHeight columns, where the
            // turned bottom line lies along the left edge.
            for (int y = 0; y < canvas.getHeight(); y++) {
                line |= Emulator.rowHas(px, canvas.getWidth(), y, 0, canvas.barHeight, BrowserCanvas.colorPalette[33]);
            }
            assertTrue(line);
        } finally {
            canvas.__keyPressed(35);
            Thread.sleep(1100);
            canvas.__keyRepeated(35);
        }
        // Once unlocked, the left soft key opens the options panel again.
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        assertTrue(canvas.isPaused);
    }

    @Test
    public void memoryPageShowsTheMeasuredFigureAndTheCorner() throws Exception {
        // Zeroing availableMemory first means the later check for a value above 0 shows that page
        // 121 measured it afresh.
        BrowserPage.availableMemory = 0;
        canvas.openPage(121);
        assertEquals(BrowserPage.getText(70), title());
        assertTrue(BrowserPage.availableMemory > 0);
        assertEquals(BrowserPage.formatNumber(BrowserPage.availableMemory), canvas.currentPage.entry.itemText(0));
        // The free memory is shown once in the corner by the next paint.
        canvas.repaint();
        // The 200 ms give the paint time to run before dirty2 is expected cleared.
        Thread.sleep(200);
        assertFalse(canvas.dirty2);
    }

    @Test
    public void keySequenceTogglesTheDebugFlags() throws Exception {
        // Each run of the sequence flips debugOverlay, so the result is compared with its value
        // before rather than with a fixed value. debugLog must end up equal to it.
        boolean before = BrowserPage.debugOverlay;
        Emulator.press(canvas, 35, 52, 52, 52, 54, 54, 54, 56, 50);
        assertEquals(!before, BrowserPage.debugOverlay);
        assertEquals(BrowserPage.debugOverlay, BrowserPage.debugLog);
    }

    @Test
    public void helpStepsMainMenuAccountAndDisplay() throws Exception {
        canvas.openPage(37);
        Form help = Emulator.shown(Form.class);
        // Each help form's title ends with its step as n/3.
        assertTrue(help.getTitle(), help.getTitle().endsWith("1/3"));
        Emulator.command(help, BrowserPage.getText(205));
        help = Emulator.next(help, Form.class);
        assertTrue(help.getTitle().endsWith("2/3"));
        // Command 206 is used twice, and only the form it reaches the second time is checked for
        // 3/3.
        Emulator.command(help, BrowserPage.getText(206));
        help = Emulator.next(help, Form.class);
        Emulator.command(help, BrowserPage.getText(206));
        assertTrue(Emulator.next(help, Form.class).getTitle().endsWith("3/3"));
        canvas.openPage(38);
        assertEquals(BrowserPage.getText(31), title());
        // The account fields are set directly so that page 15 shows "me" as its first item.
        Screens.accountName = "me";
        Screens.accountKey = "key";
        canvas.openPage(15);
        assertEquals("me", canvas.currentPage.entry.itemText(0));
        canvas.openPage(71);
        assertEquals(BrowserPage.getText(23), title());
        canvas.openPage(117);
        assertEquals(BrowserPage.getText(24), title());
        Emulator.shown(BrowserCanvas.class);
        canvas.openPage(29);
        // Page 29 opens the display form, titled with string 171, as SettingsTest also uses it.
        assertEquals(BrowserPage.getString(171), Emulator.next(canvas, Form.class).getTitle());
    }
}
