package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

// The record store file system, the file manager, saving pages, the editor.
public class FilesTest {
    static String base;
    static BrowserCanvas canvas;

    @BeforeClass
    public static void serve() throws Exception {
        base = Emulator.serve("/p.html", "<title>Saved</title><p>kept text</p>", "/l", "<title>\u00e9</title>",
                "/q.html", "<title>Q</title>");
        canvas = Emulator.start();
    }

    static RmsFileStore file(String path) {
        RmsFileStore f = new RmsFileStore();
        f.setPath("/RMS:/" + path);
        return f;
    }

    @Test
    public void fileStoreWritesReadsListsRenamesAndDeletes() throws Exception {
        assertTrue(file("t/docs/").create());
        assertTrue(file("t/docs/a.txt").write("hello".getBytes()));
        assertTrue(file("t/b.txt").write("bee".getBytes()));
        // Files made within the same millisecond keep their own contents.
        assertTrue(file("t/x.txt").write("x".getBytes()) && file("t/y.txt").write("y".getBytes()));
        assertArrayEquals("x".getBytes(), file("t/x.txt").readBytes());
        assertTrue(file("t/x.txt").delete() && file("t/y.txt").delete());
        // A new index read back from the store sees the same files.
        RmsFileStore.clearCache();
        assertArrayEquals("hello".getBytes(), file("t/docs/a.txt").readBytes());
        assertEquals("[b.txt, docs/]", java.util.Arrays.toString(file("t/").list()));
        assertEquals("[a.txt]", java.util.Arrays.toString(file("t/docs/").list()));
        assertTrue(file("t/docs/a.txt").getSize2() > 0);
        assertTrue(file("t/docs/a.txt").lastModified() > 0);
        assertTrue(file("").getFreeSpace() > 0);
        assertTrue(file("").renameTo("/RMS:/t/b.txt", "/RMS:/t/docs/c.txt"));
        assertArrayEquals("bee".getBytes(), file("t/docs/c.txt").readBytes());
        assertTrue(file("t/docs/a.txt").delete());
        assertFalse(file("t/docs/a.txt").exists());
        // A path that does not exist reads as nothing.
        assertNull(file("none/x.txt").readBytes());
        // The folder's size leaves the store on the folder, so the folder is what is deleted.
        RmsFileStore docs = file("t/docs/");
        assertTrue(docs.getDirectorySize(false) > 0);
        assertTrue(docs.delete());
        assertEquals(0, file("t/").list().length);
        // The deleted folder stays deleted once the index is read again.
        RmsFileStore.clearCache();
        assertEquals(0, file("t/").list().length);
    }

    @Test
    public void managerListsSortsOpensAndMakesFolders() throws Exception {
        file("zz.txt").write(new byte[4000]);
        file("aa.txt").write("1".getBytes());
        file("dir/in.html").write("<title>In</title>".getBytes());
        canvas.openPage(64);
        List list = Emulator.next(canvas, List.class);
        canvas.openPage(65);
        list = Emulator.next(list, List.class);
        assertEquals("aa.txt", list.getString(0));
        canvas.openPage(66);
        list = Emulator.next(list, List.class);
        assertEquals("zz.txt", list.getString(list.size() - 1));
        // A folder opens; a file opens as a page.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals("dir/")) {
                list.setSelectedIndex(i, true);
            }
        }
        canvas.openPage(90);
        list = Emulator.next(list, List.class);
        assertEquals("in.html", list.getString(0));
        list.setSelectedIndex(0, true);
        canvas.openPage(89);
        Emulator.loaded(canvas);
        assertEquals("In", canvas.currentPage.entry.getTitle());
        canvas.openPage(91);
        list = Emulator.next(canvas, List.class);
        assertEquals("", Screens.currentDir);
        // More tells of the entry picked; options make a folder.
        list.setSelectedIndex(0, true);
        canvas.openPage(68);
        assertTrue(Emulator.next(list, Alert.class).getString().indexOf(BrowserPage.getText(159)) != -1);
        canvas.openPage(73);
        List options = Emulator.shown(List.class);
        options.setSelectedIndex(1, true);
        Emulator.select(options);
        TextBox name = Emulator.next(options, TextBox.class);
        name.setString("new");
        Emulator.command(name, BrowserPage.getText(0));
        assertTrue(java.util.Arrays.asList(file("").list()).contains("new/"));
        canvas.openPage(78);
        assertEquals("", Screens.currentDir);
    }

    // A file bookmark opens as a link does, within the session's limit on addresses.
    @Test
    public void fileBookmarkOpensWithinTheAddressLimit() throws Exception {
        BrowserPage.bookmarks.addElement(new Object[]{base + "/q.html", "Q", new Long(0), new Byte((byte) 0), "/"});
        int count = AppState.requestCount;
        AppState.requestCount = 17;
        javax.microedition.lcdui.Displayable before = Screens.display.getCurrent();
        canvas.openPage(77);
        List marks = Emulator.next(before, List.class);
        marks.setSelectedIndex(marks.size() - 1, true);
        Emulator.select(marks);
        Emulator.loaded(canvas);
        AppState.requestCount = count;
        assertEquals(BrowserPage.getText(48), canvas.currentPage.entry.getTitle());
    }

    @Test
    public void savePageReadsBackAndStorageChecks() throws Exception {
        Emulator.visit(canvas, base + "/p.html");
        Screens.fileName = "";
        Screens.currentDir = "";
        canvas.openPage(61);
        assertEquals("p.html", Screens.fileName);
        canvas.openPage(123);
        assertEquals(AppState.normalizeUrl("p.html"), TextScreen.pendingUrl);
        canvas.currentPage.load("rms:/p.html", false, true, null, null);
        assertEquals("Saved", canvas.currentPage.entry.getTitle());
        assertEquals("kept text", canvas.currentPage.entry.itemText(0));
        // The file page is a file page: its pending address is the file's.
        canvas.openPage(123);
        assertEquals(AppState.normalizeUrl("file:///p.html"), TextScreen.pendingUrl);
        // Another page from the web is saved under its own name, beside the first.
        Emulator.visit(canvas, base + "/q.html");
        canvas.openPage(61);
        assertEquals("<title>Q</title>", new String(file("q.html").readBytes()));
        assertTrue(new String(file("p.html").readBytes()).startsWith("<title>Saved</title>"));
        // The free-space check tells the figure; the warning can be turned off.
        canvas.openPage(81);
        assertTrue(Emulator.next(canvas, Alert.class).getString().endsWith(BrowserPage.getText(159)));
        canvas.openPage(80);
        assertFalse(Screens.storage.warningEnabled);
        // A character map asked for reads the next page byte for character.
        canvas.openPage(82);
        Emulator.visit(canvas, base + "/l");
        assertEquals("\u00c3\u00a9", canvas.currentPage.entry.getTitle());
    }

    @Test
    public void editorAddsMovesPadsScalesAndApplies() throws Exception {
        canvas.openPage(118);
        canvas.openPage(87);
        canvas.openPage(87);
        Emulator.next(canvas, Form.class);
        assertEquals(2, Screens.editor.items.size());
        canvas.openPage(88);
        canvas.openPage(128);
        assertEquals(3, Screens.editor.items.size());
        assertEquals(Screens.editor.items.elementAt(0), Screens.editor.items.elementAt(1));
        canvas.openPage(99);
        canvas.openPage(95);
        // Each step shows a form of its own; the last one shown is the rescaled one.
        for (int i = 0; i < 100 && !Emulator.shown(Form.class).getTitle().endsWith("2x"); i++) {
            Thread.sleep(20);
        }
        assertTrue(Emulator.shown(Form.class).getTitle().endsWith("2x"));
        canvas.openPage(94);
        assertEquals(2, Screens.editor.selected);
        canvas.openPage(119);
        assertTrue(Screens.clipboard.startsWith(BrowserPage.getText(87) + " 2\n"));
        // On a page of the program's own, whose address has no "://", there is no host.
        canvas.openPage(491);
        canvas.openPage(101);
        assertEquals("", Screens.editor.hostName);
    }
}
