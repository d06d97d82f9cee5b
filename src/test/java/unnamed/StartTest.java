package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The start-up steps run to the end and the home page shows with its header and bottom bar.
public class StartTest {
    @Test
    public void startShowsHomePageWithHeaderClockAndSoftKey() throws Exception {
        BrowserCanvas canvas = Emulator.start();
        assertTrue(BrowserCanvas.loaded);
        // The level's read buffer follows the memory measured at start.
        assertEquals(10240, Screens.readBufferSize);
        assertEquals(BrowserPage.getText(48), canvas.currentPage.entry.getTitle());
        int w = canvas.getWidth(), h = canvas.getHeight();
        int[] px = Emulator.screen(canvas);
        // The header is drawn in the skin's gradient, with the title in the title colour.
        int[] skin = new int[44];
        BrowserCanvas.unpackColors(skin, BrowserPage.loadResource("/skin.col"));
        assertEquals(BrowserCanvas.bgColors[0] & 0xFFFFFF, px[0]);
        assertTrue(Emulator.rowHas(px, w, canvas.contentTop / 2, 0, w / 2, skin[0]));
        // The bottom bar: the left key's label at the left, the clock in the middle.
        int bar = h - canvas.barHeight / 2;
        assertTrue(Emulator.rowHas(px, w, bar, 2, 30, skin[1]));
        assertTrue(Emulator.rowHas(px, w, bar, w / 2 - 10, w / 2 + 10, skin[1]));
        // The first link has the focus and is drawn in the focus colour.
        assertTrue(Emulator.rowHas(px, w, canvas.contentTop + 8, 0, w, skin[10]));
        // A title too wide for the header is cut to the widest part that fits, "..." included.
        for (int width = 30; width < 120; width++) {
            String cut = BrowserCanvas.ellipsize(BrowserCanvas.defaultFont, "A title much too wide for its header", width, true);
            assertTrue(cut, BrowserCanvas.stringWidth(BrowserCanvas.defaultFont, cut, true) <= width);
        }
    }

    // The session's limit on opened addresses stays in force: after 17 the home page opens instead.
    @Test
    public void afterSeventeenAddressesTheHomePageOpensInstead() throws Exception {
        BrowserCanvas canvas = Emulator.start();
        String base = Emulator.serve("/a", "<title>A</title>", "/b", "<title>B</title>");
        for (int i = 0; i < 17; i++) {
            canvas.handleLink(base + "/a", null, null);
        }
        Emulator.loaded(canvas);
        assertEquals("A", canvas.currentPage.entry.getTitle());
        canvas.handleLink(base + "/b", null, null);
        assertEquals(BrowserPage.getText(48), canvas.currentPage.entry.getTitle());
    }

    // The clock and header settings changed from the menu are kept across a restart.
    @Test
    public void clockAndHeaderSettingsAreSaved() throws Exception {
        BrowserCanvas canvas = Emulator.start();
        boolean clock = BrowserPage.showClock;
        int first = BrowserPage.headerMode;
        Emulator.ui(() -> canvas.openPage(394));
        Emulator.ui(() -> canvas.openPage(384));
        int header = BrowserPage.headerMode;
        BrowserPage.showClock = clock;
        BrowserPage.headerMode = header + 1;
        BrowserPage.loadSettings();
        assertEquals(!clock, BrowserPage.showClock);
        assertEquals(header, BrowserPage.headerMode);
        // Both back as they were, for the other tests.
        Emulator.ui(() -> canvas.openPage(394));
        for (int i = 0; i < 3 && BrowserPage.headerMode != first; i++) {
            Emulator.ui(() -> canvas.openPage(384));
        }
    }
}
