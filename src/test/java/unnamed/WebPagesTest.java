package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

// Pages served from this JVM, opened and used through the canvas's keys and commands.
public class WebPagesTest {
    static final String PAGE = "<html><head><title>Start</title></head><body><p>Some text</p>"
            + "<a href=\"b.html\">To B</a><br><a href=\"/none\">Gone</a><img src=\"/i.png\">"
            + "<form action=\"/f\">Q <input name=\"q\" value=\"one\"><select name=\"c\"><option value=\"r\">Red"
            + "<option value=\"g\">Green</select><input type=\"submit\" value=\"Go\"></form>"
            + "<form action=\"/p\" method=\"post\"><input name=\"m\" value=\"x y\"><input type=\"submit\"></form>"
            + "<input type=\"search\" name=\"s\"><p>"
            + "Long text that runs over many lines, line after line, and on. ".replaceAll("(.*)", "$1$1$1$1$1$1")
            + "</p></body></html>";
    static String base, query, body;
    static volatile int slowMillis;
    static volatile boolean broken;
    static BrowserCanvas canvas;

    @BeforeClass
    public static void serve() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = in.read()) != -1;) {
                b.write(n);
            }
            if (!path.equals("/i.png")) {
                query = ex.getRequestURI().getRawQuery();
                body = b.toString("UTF-8");
            }
            byte[] out;
            int code = 200;
            String type = "text/html";
            if (path.equals("/i.png")) {
                out = BrowserPage.loadResource("/fixed.png");
                type = "image/png";
            } else if (path.equals("/slow")) {
                try {
                    Thread.sleep(slowMillis);
                } catch (InterruptedException e) {
                }
                out = "<title>Slow</title>".getBytes();
            } else if (path.equals("/a.html")) {
                out = PAGE.getBytes("UTF-8");
            } else if (path.equals("/long.html")) {
                StringBuilder o = new StringBuilder("<title>Long</title><form action=\"/f\"><select name=\"n\">");
                for (int i = 0; i < 60; i++) {
                    o.append("<option>o").append(i);
                }
                out = o.append("</select><input type=\"submit\"></form>").toString().getBytes();
            } else if (path.equals("/top.html")) {
                out = ("<title>Top</title><a href=\"b.html\">To B</a>" + "<p>text</p>".replaceAll("(.*)", "$1$1$1$1$1$1")
                        .replaceAll("(.*)", "$1$1$1$1$1")).getBytes();
            } else if (path.equals("/b.html")) {
                out = "<title>B</title><p>bee</p><a href=\"a.html\">back to A</a>".getBytes();
            } else if (path.equals("/flaky") && !broken) {
                out = "<title>Fine</title>".getBytes();
            } else if (path.equals("/f") || path.equals("/p") || path.equals("/s")) {
                out = ("<title>Sent " + path + "</title>").getBytes();
            } else {
                code = 404;
                out = "no".getBytes();
            }
            if (path.equals("/r")) {
                code = 302;
                ex.getResponseHeaders().set("Location", "/a.html");
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(code, out.length);
            OutputStream o = ex.getResponseBody();
            o.write(out);
            o.close();
        });
        server.start();
        base = "127.0.0.1:" + server.getAddress().getPort();
        canvas = Emulator.start();
        BrowserPage.searchAddress = "http://" + base + "/s";
    }

    // Types the address into the box that [44] opens and confirms it.
    static void open(String address) throws Exception {
        canvas.openPage(44);
        TextBox box = Emulator.shown(TextScreen.class);
        box.setString(address);
        Emulator.command(box, BrowserPage.getText(0));
        Emulator.shown(BrowserCanvas.class);
    }

    // Loads the path straight into the page, as the program does for links it follows itself.
    static void load(String path) {
        canvas.currentPage.load("http://" + base + path, false, true, null, null);
    }

    static String title() {
        return canvas.currentPage.entry.getTitle();
    }

    static void focus(String text) throws InterruptedException {
        for (int i = 0; i < 30 && !canvas.currentPage.entry.itemText(canvas.currentPage.selectedIndex).equals(text); i++) {
            Emulator.press(canvas, Emulator.DOWN);
        }
    }

    @Test
    public void addressBoxLoadsThePageAndShowsProgress() throws Exception {
        slowMillis = 800;
        open(base + "/slow");
        assertTrue(canvas.currentPage.isLoading());
        Thread.sleep(300);
        // While loading the bottom bar shows the status in the status colour, and the right key
        // stops.
        int[] px = Emulator.screen(canvas);
        int w = canvas.getWidth();
        assertTrue(Emulator.rowHas(px, w, canvas.getHeight() - canvas.barHeight / 2, 20, w / 2,
                BrowserCanvas.colorPalette[28]));
        Emulator.loaded(canvas);
        assertEquals("Slow", title());
        // "www." alone is refused and loads nothing.
        open("www.");
        assertFalse(canvas.currentPage.isLoading());
        assertEquals("Slow", title());
    }

    @Test
    public void redirectShowsTheLoadingOverlayWhichAKeyCloses() throws Exception {
        load("/r");
        Emulator.loaded(canvas);
        assertEquals("Start", title());
        assertEquals("http://" + base + "/a.html", canvas.location);
        // The first key only closes the overlay; the next one moves the focus.
        Emulator.press(canvas, Emulator.DOWN);
        assertEquals("To B", canvas.currentPage.entry.itemText(canvas.currentPage.selectedIndex));
        Emulator.press(canvas, Emulator.DOWN);
        assertEquals("Gone", canvas.currentPage.entry.itemText(canvas.currentPage.selectedIndex));
    }

    @Test
    public void typedAddressesListNewestFirstPickAndDelete() throws Exception {
        open(base + "/b.html");
        Emulator.loaded(canvas);
        open(base + "/a.html");
        Emulator.loaded(canvas);
        canvas.openPage(44);
        TextBox box = Emulator.shown(TextScreen.class);
        Emulator.command(box, BrowserPage.getText(6));
        List list = Emulator.shown(List.class);
        assertEquals(base + "/a.html", list.getString(0));
        assertEquals(base + "/b.html", list.getString(1));
        list.setSelectedIndex(1, true);
        Emulator.select(list);
        assertEquals(base + "/b.html", Emulator.shown(TextScreen.class).getString());
        Emulator.command(Emulator.shown(TextScreen.class), BrowserPage.getText(6));
        list = Emulator.shown(List.class);
        list.setSelectedIndex(0, true);
        Emulator.command(list, BrowserPage.label(182));
        // The list and the stored addresses both lose the newest.
        assertFalse(BrowserPage.loadHistory().contains(base + "/a.html"));
        assertTrue(BrowserPage.loadHistory().contains(base + "/b.html"));
    }

    @Test
    public void keysMoveTheFocusFireFollowsImagesLoadDragScrolls() throws Exception {
        load("/a.html");
        Emulator.loaded(canvas);
        assertEquals("Start", title());
        assertNotNull(canvas.currentPage.entry.images[0]);
        assertEquals("To B", canvas.currentPage.entry.itemText(canvas.currentPage.selectedIndex));
        Emulator.press(canvas, Emulator.DOWN);
        assertEquals("Gone", canvas.currentPage.entry.itemText(canvas.currentPage.selectedIndex));
        Emulator.press(canvas, Emulator.UP, Emulator.FIRE);
        Emulator.loaded(canvas);
        assertEquals("B", title());
        load("/a.html");
        Emulator.loaded(canvas);
        int y = canvas.contentTop + 60;
        canvas.pointerPressed(20, y);
        canvas.pointerDragged(20, y - 30);
        canvas.pointerReleased(20, y - 30);
        assertEquals(30, canvas.currentPage.position(0, 0));
        // A slow drag, 2 px a move, is a drag too: its release over the link it began on follows
        // nothing.
        load("/a.html");
        Emulator.loaded(canvas);
        Emulator.ui(() -> {
            canvas.pointerPressed(20, y - 24);
            for (int d = 26; d <= 32; d += 2) {
                canvas.pointerDragged(20, y - d);
            }
            canvas.pointerReleased(20, y - 32);
        });
        assertFalse(canvas.currentPage.isLoading());
        assertEquals("Start", title());
        // A drag or End of page ('9') that takes the focused link out of view lets go of it, and
        // FIRE follows nothing; with no focus UP takes the link at the top once it is in view.
        load("/top.html");
        Emulator.loaded(canvas);
        Emulator.ui(() -> {
            canvas.pointerPressed(20, y);
            canvas.pointerDragged(20, y - 80);
            canvas.pointerReleased(20, y - 80);
        });
        Emulator.press(canvas, Emulator.FIRE);
        for (int i = 0; i < 20 && canvas.currentPage.selectedIndex == -1; i++) {
            Emulator.press(canvas, Emulator.UP);
        }
        assertEquals("To B", canvas.currentPage.entry.itemText(canvas.currentPage.selectedIndex));
        // '9' turns the keypad to digits: FIRE is the device's, and its up key turns it back.
        Emulator.press(canvas, 57, -5);
        assertFalse(canvas.currentPage.isLoading());
        assertEquals("Top", title());
        Emulator.press(canvas, -1);
        // Screens further down the link at the top is out of view: FIRE follows nothing and DOWN
        // does not go back up to it.
        load("/top.html");
        Emulator.loaded(canvas);
        Emulator.press(canvas, 54, 54, Emulator.FIRE);
        assertEquals("Top", title());
        int top = canvas.currentPage.scrollY;
        Emulator.press(canvas, Emulator.DOWN);
        assertTrue(canvas.currentPage.scrollY >= top);
    }

    @Test
    public void backStopRetryAndTheErrorPage() throws Exception {
        load("/a.html");
        Emulator.loaded(canvas);
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.loaded(canvas);
        Emulator.options(canvas, 83);
        Emulator.press(canvas, Emulator.FIRE);
        assertEquals("Start", title());
        // Stop while loading keeps the page shown.
        slowMillis = 2000;
        load("/slow");
        Emulator.press(canvas, Emulator.RIGHT_SOFT);
        assertFalse(canvas.currentPage.isLoading());
        assertEquals("Start", title());
        // An address that fails gives the error page; Retry loads it again, Back returns.
        broken = true;
        load("/flaky");
        Emulator.loaded(canvas);
        assertTrue(canvas.currentPage.entry.isErrorPage);
        broken = false;
        Emulator.press(canvas, Emulator.LEFT_SOFT);
        Thread.sleep(100);
        Emulator.loaded(canvas);
        assertEquals("Fine", title());
        broken = true;
        load("/flaky");
        Emulator.loaded(canvas);
        Emulator.press(canvas, Emulator.RIGHT_SOFT);
        assertEquals("Fine", title());
        // '#' 0 on an error page routes by its dialog and ends on the page, no longer an error.
        load("/flaky");
        Emulator.loaded(canvas);
        Emulator.press(canvas, 35, 48);
        assertFalse(canvas.currentPage.entry.isErrorPage);
        assertSame(canvas, Screens.display.getCurrent());
        // An error page shown again routes by its own dialog, whatever came after it.
        load("/none");
        Emulator.loaded(canvas);
        load("/gone");
        Emulator.loaded(canvas);
        Emulator.press(canvas, 35, 48);
        canvas.openPage(83);
        assertTrue(canvas.currentPage.entry.isErrorPage);
        Emulator.press(canvas, 35, 48);
        assertFalse(canvas.currentPage.entry.isErrorPage);
        // The device's up key ends the digit mode, in which the keypad is no longer arrows.
        Emulator.press(canvas, -1);
    }

    @Test
    public void formsEditChooseAndSubmit() throws Exception {
        load("/a.html");
        Emulator.loaded(canvas);
        focus("[one]");
        Emulator.press(canvas, Emulator.FIRE);
        TextBox editor = Emulator.shown(FieldEditor.class);
        editor.setString("two words");
        Emulator.command(editor, BrowserPage.getText(0));
        assertEquals("[two words]", canvas.currentPage.entry.itemText(canvas.currentPage.selectedIndex));
        focus("[Red v]");
        Emulator.press(canvas, Emulator.FIRE);
        List choice = Emulator.shown(ChoiceScreen.class);
        choice.setSelectedIndex(1, true);
        Emulator.select(choice);
        focus("[ Go ]");
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.loaded(canvas);
        assertEquals("Sent /f", title());
        assertEquals("q=two+words&c=g", query);
        load("/a.html");
        Emulator.loaded(canvas);
        focus("[ Submit ]");
        Emulator.press(canvas, Emulator.FIRE);
        Emulator.loaded(canvas);
        assertEquals("Sent /p", title());
        assertEquals("m=x+y", body);
        // A list of 60 shows 50 and a More entry, which turns to the other 10.
        load("/long.html");
        Emulator.loaded(canvas);
        Emulator.press(canvas, Emulator.FIRE);
        choice = Emulator.shown(ChoiceScreen.class);
        assertEquals(51, choice.size());
        choice.setSelectedIndex(50, true);
        Emulator.select(choice);
        Thread.sleep(100);
        choice = Emulator.shown(ChoiceScreen.class);
        assertEquals("o50", choice.getString(0));
        choice.setSelectedIndex(5, true);
        Emulator.select(choice);
        assertEquals("[o55 v]", canvas.currentPage.entry.itemText(0));
        // The search field sends its words with the search source.
        load("/a.html");
        Emulator.loaded(canvas);
        focus("[]");
        Emulator.press(canvas, Emulator.FIRE);
        editor = Emulator.shown(FieldEditor.class);
        editor.setString("cats");
        Emulator.command(editor, BrowserPage.getText(0));
        Emulator.loaded(canvas);
        assertEquals("Sent /s", title());
        assertEquals("s=cats&source=" + BrowserPage.searchSource, query);
        // Forms in Page tools sends the page's fields to its own address again.
        load("/a.html");
        Emulator.loaded(canvas);
        Emulator.options(canvas, 103);
        Emulator.press(canvas, 54);
        for (int i = 0; i < 12 && !canvas.clipboardPage.entry.itemText(canvas.clipboardPage.selectedIndex)
                .equals(BrowserPage.getText(120)); i++) {
            Emulator.press(canvas, Emulator.DOWN);
        }
        Emulator.press(canvas, Emulator.FIRE);
        TextScreen text = Emulator.shown(TextScreen.class);
        Emulator.loaded(canvas);
        assertEquals("q=one&c=r&m=x+y&s=", body);
        Emulator.command(text, BrowserPage.getText(1));
        Emulator.shown(BrowserCanvas.class);
        // The wait screen is gone once the page is back: the page is drawn, not the wait image.
        assertEquals(BrowserCanvas.bgColors[0] & 0xFFFFFF, Emulator.screen(canvas)[0]);
        // Stop during a slow Forms reload takes the wait screen down too.
        slowMillis = 0;
        load("/slow");
        Emulator.loaded(canvas);
        slowMillis = 2000;
        canvas.openPage(120);
        Emulator.command(Emulator.shown(TextScreen.class), BrowserPage.getText(1));
        Emulator.shown(BrowserCanvas.class);
        Emulator.press(canvas, Emulator.RIGHT_SOFT);
        assertFalse(canvas.currentPage.isLoading());
        assertEquals(BrowserCanvas.bgColors[0] & 0xFFFFFF, Emulator.screen(canvas)[0]);
    }

    @Test
    public void findUndoStructureAndOpenSelection() throws Exception {
        load("/a.html");
        Emulator.loaded(canvas);
        canvas.openPage(54);
        TextBox find = Emulator.shown(TextBox.class);
        find.setString("gone");
        Emulator.command(find, BrowserPage.getText(0));
        assertEquals("Gone", canvas.currentPage.entry.itemText(canvas.currentPage.selectedIndex));
        focus("[one]");
        Emulator.press(canvas, Emulator.FIRE);
        TextBox editor = Emulator.shown(FieldEditor.class);
        editor.setString("changed");
        Emulator.command(editor, BrowserPage.getText(0));
        canvas.openPage(32);
        assertEquals("[one]", canvas.currentPage.entry.fields[0].label());
        canvas.openPage(21);
        AppState structure = canvas.currentPage.entry;
        assertEquals(2, structure.items.length);
        assertEquals("To B", structure.itemText(0));
        assertSame(structure, canvas.currentPage.entry);
        Emulator.press(canvas, Emulator.RIGHT_SOFT);
        Emulator.loaded(canvas);
        assertEquals("B", title());
    }
}
