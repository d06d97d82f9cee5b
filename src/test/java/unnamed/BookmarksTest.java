package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

// Bookmark folders, export, the history page, the address list of text screens.
public class BookmarksTest {
    static String base;
    static BrowserCanvas canvas;

    @BeforeClass
    public static void serve() throws Exception {
        base = Emulator.serve("/a", "<title>A</title>", "/b", "<title>B</title>", "/c", "<title>C</title>");
        canvas = Emulator.start();
    }

    String title() {
        return canvas.currentPage.entry.getTitle();
    }

    // Moves the focus to the item with this text.
    void focus(String text) throws Exception {
        for (int i = 0; i < 8; i++) {
            Emulator.press(canvas, Emulator.UP);
        }
        for (int i = 0; i < 20 && !canvas.currentPage.entry.itemText(canvas.currentPage.selectedIndex).equals(text); i++) {
            Emulator.press(canvas, Emulator.DOWN);
        }
        assertEquals(text, canvas.currentPage.entry.itemText(canvas.currentPage.selectedIndex));
    }

    // The bookmark record with this title.
    static Object[] record(String title) {
        for (Object r : BrowserPage.bookmarks) {
            if (title.equals(((Object[]) r)[1])) {
                return (Object[]) r;
            }
        }
        return null;
    }

    // Runs an item of the panel on the left soft key.
    void panel(int item) throws Exception {
        Emulator.options(canvas, item);
        Emulator.press(canvas, Emulator.FIRE);
    }

    @Test
    public void foldersOpenMoveRenameAndStay() throws Exception {
        Emulator.visit(canvas, base + "/a");
        panel(477);
        canvas.openPage(18);
        panel(478);
        TextBox name = Emulator.next(canvas, TextBox.class);
        name.setString("news");
        Emulator.command(name, BrowserPage.getText(0));
        Emulator.shown(BrowserCanvas.class);
        assertEquals("+ news/", canvas.currentPage.entry.itemText(0));
        // Move A into the folder: [7] on it, enter the folder, [8].
        focus("A");
        panel(7);
        focus("+ news/");
        Emulator.press(canvas, Emulator.FIRE);
        assertEquals("/news/", AppState.currentPath);
        panel(8);
        assertEquals("/news/", record("A")[4]);
        // [11] opens the bookmark's page with its title and address.
        focus("A");
        Emulator.press(canvas, Emulator.FIRE);
        assertEquals(BrowserPage.getText(27), title());
        assertEquals(base + "/a", canvas.currentPage.entry.itemText(1));
        // Up with "..", then the folder renamed takes its bookmarks along.
        canvas.openPage(18);
        focus("..");
        Emulator.press(canvas, Emulator.FIRE);
        assertEquals("/", AppState.currentPath);
        focus("+ news/");
        panel(484);
        name = Emulator.next(canvas, TextBox.class);
        name.setString("old");
        Emulator.command(name, BrowserPage.getText(0));
        assertEquals("/old/", record("A")[4]);
        // Move here with nothing picked moves nothing; the records are read back alike.
        panel(8);
        BrowserPage.openStorage();
        assertEquals("/", record("old/")[4]);
        assertEquals("/old/", record("A")[4]);
    }

    @Test
    public void exportWritesAFileOfLinksThatOpens() throws Exception {
        BrowserPage.bookmarks.removeAllElements();
        for (String p : new String[]{"/a", "/b"}) {
            Emulator.visit(canvas, base + p);
            panel(477);
        }
        canvas.openPage(16);
        // Two bookmarks are not exported.
        assertEquals("B", title());
        Emulator.visit(canvas, base + "/c");
        panel(477);
        canvas.openPage(16);
        assertEquals(BrowserPage.getText(18), title());
        assertEquals("A", canvas.currentPage.entry.itemText(1));
        assertEquals(base + "/c", canvas.currentPage.entry.getLink(5));
    }

    @Test
    public void historyListsVisitedPagesNewestFirst() throws Exception {
        Emulator.visit(canvas, base + "/a");
        Emulator.visit(canvas, base + "/b");
        canvas.openPage(36);
        assertEquals("B", canvas.currentPage.entry.itemText(0));
        assertEquals("A", canvas.currentPage.entry.itemText(1));
        focus("A");
        Emulator.press(canvas, Emulator.FIRE);
        assertEquals(base + "/a", canvas.currentPage.entry.itemText(1));
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.loaded(canvas);
        assertEquals("A", title());
        // The page opened from its record is the cached one: Go to page returns to the history.
        Emulator.press(canvas, Emulator.RIGHT_SOFT);
        assertEquals(BrowserPage.getText(36), title());
        // Once B's page fails, Retry on its error page opens the history at B.
        for (Object r : BrowserPage.getHistory()) {
            if ("B".equals(((Object[]) r)[1])) {
                ((Object[]) r)[0] = base + "/gone";
            }
        }
        focus("B");
        Emulator.press(canvas, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        Emulator.loaded(canvas);
        assertTrue(canvas.currentPage.entry.isErrorPage);
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        assertEquals(BrowserPage.getText(36), title());
        assertEquals("B", canvas.currentPage.entry.itemText(canvas.currentPage.selectedIndex));
    }

    // A bookmark whose page fails: its error page's Retry (opening the list at that bookmark) and
    // Go to page both lead back to the bookmarks.
    @Test
    public void savedPageErrorLeadsBackToItsBookmark() throws Exception {
        BrowserPage.bookmarks.removeAllElements();
        Emulator.visit(canvas, base + "/b");
        panel(477);
        Emulator.visit(canvas, base + "/a");
        panel(477);
        // The page has gone from its address since.
        record("A")[0] = base + "/gone";
        for (int key : new int[]{Emulator.RIGHT_SOFT, Emulator.LEFT_SOFT}) {
            canvas.openPage(18);
            focus("A");
            Emulator.press(canvas, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
            Emulator.loaded(canvas);
            assertTrue(canvas.currentPage.entry.isErrorPage);
            Emulator.press(canvas, key);
            assertEquals(BrowserPage.getText(18) + " /", title());
        }
        assertEquals("A", canvas.currentPage.entry.itemText(canvas.currentPage.selectedIndex));
    }

    @Test
    public void addressListPicksNewEditsAndDeletes() throws Exception {
        canvas.openPage(44);
        TextBox box = Emulator.shown(TextScreen.class);
        Emulator.command(box, BrowserPage.getText(371));
        List list = Emulator.next(box, List.class);
        Emulator.command(list, BrowserPage.text(372));
        TextBox edit = Emulator.next(list, TextScreen.class);
        edit.setString("one.example");
        Emulator.command(edit, BrowserPage.getString(149));
        list = Emulator.next(edit, List.class);
        assertEquals("one.example", list.getString(0));
        // Edit replaces the entry in its place.
        Emulator.command(list, BrowserPage.text(182));
        edit = Emulator.next(list, TextScreen.class);
        edit.setString("two.example");
        Emulator.command(edit, BrowserPage.getString(149));
        list = Emulator.next(edit, List.class);
        assertEquals(1, list.size());
        assertEquals("two.example", list.getString(0));
        Emulator.select(list);
        assertEquals("two.example", Emulator.next(list, TextScreen.class).getString());
        // Delete, and the screen of typed addresses.
        Emulator.command(box, BrowserPage.getText(371));
        list = Emulator.next(box, List.class);
        Emulator.command(list, BrowserPage.text(16));
        list = Emulator.next(list, List.class);
        assertEquals(0, list.size());
        Emulator.command(list, BrowserPage.text(278));
        assertTrue(Emulator.next(list, List.class) != list);
    }
}
