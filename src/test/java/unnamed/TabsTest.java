package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Tabs, the bar of each tab's visited pages in its three ways of keeping them, pins.
public class TabsTest {
    static String base;
    BrowserCanvas canvas;

    @BeforeClass
    public static void serve() throws Exception {
        base = Emulator.serve("/a", "<title>A</title><a href=\"/b\">to b</a>", "/b", "<title>B</title>text",
                "/c", "<title>C</title>", "/post", "<title>P</title><form method=\"post\" action=\"/gone\">"
                + "<input name=\"x\"><input type=\"submit\"></form>");
    }

    @Before
    public void oneTab() throws Exception {
        canvas = Emulator.start();
        Screens.maxEntries = 2;
        BrowserCanvas.historyEnabled = false;
        BrowserCanvas.daylightSaving = false;
        while (canvas.pages.length > 1) {
            canvas.openPage(110);
        }
        canvas.currentPage.cachedEntries.removeAllElements();
        canvas.clearHistory();
        canvas.hasHeaderBar = false;
        canvas.openPage(48);
    }

    String title() {
        return canvas.currentPage.entry.getTitle();
    }

    @Test
    public void tabsOpenSwitchListCloseAndKeepTheirPages() throws Exception {
        Emulator.visit(canvas, base + "/a");
        canvas.openPage(109);
        assertEquals(2, canvas.pages.length);
        assertEquals(BrowserPage.getText(48), title());
        canvas.openPage(108);
        assertEquals("A", title());
        canvas.openPage(108);
        assertEquals(BrowserPage.getText(48), title());
        // The tab list names each tab; a pick switches to it.
        canvas.openPage(111);
        List tabs = Emulator.shown(List.class);
        assertEquals("A", tabs.getString(0));
        tabs.setSelectedIndex(0, true);
        Emulator.select(tabs);
        assertEquals("A", title());
        // The focused link opens in a new tab.
        canvas.openPage(113);
        Emulator.loaded(canvas);
        assertEquals(3, canvas.pages.length);
        assertEquals("B", title());
        // With the tab bar on, a tap on the first tab only switches to it.
        canvas.openPage(112);
        canvas.repaint();
        Thread.sleep(200);
        Emulator.ui(() -> {
            canvas.pointerPressed(10, canvas.contentTop + canvas.contentTop / 2);
            canvas.pointerReleased(10, canvas.contentTop + canvas.contentTop / 2);
        });
        assertEquals(0, canvas.pageIndex);
        assertFalse(canvas.currentPage.isLoading());
        assertEquals("A", title());
        canvas.openPage(112);
        // Closing the first tab goes to the previous one, which is the last.
        canvas.openPage(110);
        assertEquals(2, canvas.pages.length);
        assertEquals("B", title());
        // No more tabs than the limit, and none while tabs are off.
        BrowserPage.tabsDisabled = true;
        canvas.openPage(109);
        BrowserPage.tabsDisabled = false;
        assertEquals(2, canvas.pages.length);
        // A tab switched to has its page's own keys: an error page's Back on the right.
        Emulator.visit(canvas, base + "/none");
        canvas.openPage(108);
        assertNotSame(BrowserCanvas.backCommand3, canvas.softKey(false));
        canvas.openPage(108);
        assertSame(BrowserCanvas.backCommand3, canvas.softKey(false));
        // So has the tab that Close tab shows.
        canvas.openPage(108);
        canvas.openPage(110);
        assertSame(BrowserCanvas.backCommand3, canvas.softKey(false));
        // The last tab stays when closed and goes on taking taps.
        canvas.openPage(110);
        canvas.openPage(110);
        assertEquals(1, canvas.pages.length);
        assertSame(canvas.currentPage, canvas.pages[0]);
        Emulator.ui(() -> {
            canvas.pointerPressed(10, canvas.contentTop + 10);
            canvas.pointerReleased(10, canvas.contentTop + 10);
        });
    }

    // Visits A, B and C, of which the last two are kept, turns the page bar on and steps through.
    void pageBarBringsBackTheEarlierPage() throws Exception {
        Emulator.visit(canvas, base + "/a");
        Emulator.visit(canvas, base + "/b");
        Emulator.visit(canvas, base + "/c");
        canvas.openPage(115);
        assertTrue(canvas.hasHeaderBar);
        assertEquals(2, canvas.getEntries(canvas.currentPage).size());
        // The bar opens its selected entry when painted; the next one and back again give the
        // same pages.
        canvas.repaint();
        Thread.sleep(300);
        Emulator.loaded(canvas);
        String first = title();
        assertTrue(first.equals("B") || first.equals("C"));
        Emulator.ui(canvas::selectNext);
        assertEquals(first.equals("B") ? "C" : "B", title());
        Emulator.ui(canvas::selectPrevious);
        assertEquals(first, title());
        assertEquals(first.equals("B") ? "text" : "", first.equals("B") ? canvas.currentPage.entry.itemText(0) : "");
    }

    @Test
    public void pageBarKeepsPageObjects() throws Exception {
        pageBarBringsBackTheEarlierPage();
        assertTrue(canvas.getEntries(canvas.currentPage).elementAt(0) instanceof AppState);
    }

    @Test
    public void pageBarKeepsCompactRecords() throws Exception {
        BrowserCanvas.historyEnabled = true;
        pageBarBringsBackTheEarlierPage();
        assertTrue(canvas.getEntries(canvas.currentPage).elementAt(0) instanceof LinkTarget);
    }

    @Test
    public void pageBarKeepsOneSharedSession() throws Exception {
        BrowserCanvas.historyEnabled = true;
        BrowserCanvas.daylightSaving = true;
        canvas.session = new BrowserSession();
        pageBarBringsBackTheEarlierPage();
        assertTrue(canvas.getEntries(canvas.currentPage) == canvas.session.entries);
    }

    @Test
    public void pinnedPagesStayWhenTheRestArePruned() throws Exception {
        Emulator.visit(canvas, base + "/a");
        canvas.openPage(105);
        Emulator.visit(canvas, base + "/b");
        assertEquals(2, canvas.getEntries(canvas.currentPage).size());
        canvas.removeEntries(canvas.currentPage, true);
        assertEquals(1, canvas.getEntries(canvas.currentPage).size());
        assertEquals("A", ((AppState) canvas.getEntries(canvas.currentPage).elementAt(0)).getTitle());
        // A failed post is retried by the reset path: one tab, on the home page.
        canvas.openPage(109);
        Emulator.visit(canvas, base + "/post");
        for (int i = 0; i < 5 && canvas.currentPage.getField(canvas.currentPage.focusIndex) == null; i++) {
            Emulator.press(canvas, Emulator.DOWN);
        }
        Emulator.press(canvas, Emulator.DOWN, Emulator.FIRE);
        Emulator.loaded(canvas);
        assertTrue(canvas.currentPage.entry.isErrorPage);
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        assertEquals(1, canvas.pages.length);
        assertEquals(BrowserPage.getText(48), title());
        assertFalse(canvas.currentPage.isLoading());
    }
}
