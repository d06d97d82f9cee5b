/*
 * Loads, lays out, paints and navigates one browser page, and holds the program's static settings,
 * string table, resources and record-store data. load sorts each address three ways: a string of
 * the table is either handled by act as a command on the page shown or built at once by build; an
 * rms: address is read from the record store file system; any other address is fetched by fetch on
 * a thread of its own and parsed into an AppState. setAppState makes a document the one shown,
 * runs layout to turn its items into lines with y positions, and selects the first focusable item
 * in view. paint, moveSelection, itemAt and find all read that line list. The loads counter ties
 * each background fetch to the newest load: stopLoading or a newer load bumps it, so a stale
 * thread drops its result.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

/**
 * A page of the browser: a tab's page, or a menu panel or dialog drawn over it. It loads its
 * document, lays it out, paints it and moves the focus over its links. The statics are the
 * program's settings and device flags, its string table, resources and stored records; a page
 * made with the bold flag alone is a text renderer.
 */
public class BrowserPage {
    // ---- device flags, set by the platform probes
    public static int deviceType = -1, alphaLevels, colorCount, fileApi = -1, keyCode, layoutMode;
    public static int keyDelayFirst = 500, keyDelayRepeat = 100;
    /**
     * The literal text "null" marks a value not yet probed; while appUserAgent still holds it,
     * fetch sends its own User-Agent header instead.
     */
    public static String platform = "null", appUserAgent = "null";
    /**
     * The system property name that readLocale can be asked for.
     */
    public static String localeKey = "microedition.locale";
    /**
     * A two-letter lower-case code set by setLocale, falling back to "en" when the locale is
     * missing or shorter than two characters.
     */
    public static String language = "en";
    public static boolean hasAlpha, fixedPalette, flagJ, flagH, flagM, flagL2 = true, flagM2 = true;
    public static boolean sprintPcs, sprintFlag, smsSupported, sonyP910, nokiaE61, nokia6600, nokia6600Group;
    public static boolean nokia6630, nokia6630Group, symbian, isS75, touchEnabled, keyRepeat, nokiaDeviceControl;
    public static boolean pointerMotion, smallScreen, smallScreen2, j2meLarge, jbed, jbedFlag, jbedSmall, ef81;

    // ---- settings
    public static int fontSize = Font.SIZE_SMALL;
    public static int titleFontSize = Font.SIZE_MEDIUM;
    /**
     * Added to a soft key's label width when the bottom bar tests a tap on that key.
     */
    public static int menuPadding = 4;
    /**
     * Subtracted from the page width to give contentWidth, and the width of the bar paint draws;
     * the bar's fill is 2 px narrower than this.
     */
    public static int scrollBarWidth = 4;
    public static int startDelay = 400;
    public static int softKeyLayout;
    public static int timeZoneOffset;
    public static int connectionMode;
    /**
     * Stays -1 until showError sets it to 1.
     */
    public static int errorCode = -1;
    public static short imageIndex;
    // The header mode that applySettings starts the canvas in: 2 shows the header and the bar.
    public static int headerMode = 2;
    /**
     * The flags that save writes and loadSettings reads back are the ones named there; the others
     * here keep their initial values.
     */
    public static boolean showClock = true, showSeconds, use24Hour = true, showHint = true, shortStatus = true;
    public static boolean skipStartPage = true, synchronousStartup, homeFirst = true, shadowsEnabled = true;
    public static boolean showStatusHint = true, closeCommandEnabled = true, menuCommandEnabled;
    public static boolean noFullScreen, simpleMode, fullScreen = true, recreateForms, showLoadingAlert;
    public static boolean tabsDisabled, resetOnShow, keepMemoryEstimate = true, estimateFromFree, limitMemory;
    public static boolean useCustomFont, repeatKeys = true, navigationOnly, noHashMode, altBackspace;
    public static boolean backspaceBack = true, percentGaugeEnabled = true, isDebug, skipMiniCheck = true;
    public static boolean miniImage, copyBytes, debugOverlay, debugLog, suppressRepaint, skipRepaint;
    public static boolean pendingReload, needsFlush, keepSession, storesCleared, bookmarksChanged;
    public static long availableMemory, reservedBytes, extraBytes;
    /**
     * Taken when the class is initialised; page 70 shows the time elapsed since.
     */
    private static final long startTime = System.currentTimeMillis();
    public static String defaultHomePage;
    public static String searchSource = "browser";
    // Where the search field's words go.
    public static String searchAddress = "http://www.google.com/search";
    /**
     * save writes a null part as "", so after loadSettings these read "" rather than null.
     */
    public static String addressHead, addressMiddle, addressTail;
    public static int[] colors, palette;
    /**
     * setSize stores the bottom edge of the page sized last here, shared by all pages.
     */
    public static int ascentOffset, descentOffset, viewBottom;

    // ---- resources, records and renderers
    public static byte[] arrowImageData = loadResource("/ar.png");
    public static byte[] glyphData = loadResource("/gl.png");
    /**
     * Store "s", whose record 1 holds the settings; null when opening fails, and then save builds
     * its bytes without writing them and loadSettings returns at once.
     */
    public static RecordStore storage;
    /**
     * Object[5] records in the order saveBookmarks writes them; a record's position in this vector
     * is the record number that recordIds, getBookmark and loadSaved use.
     */
    public static Vector bookmarks;
    public static BrowserPage lastPage, regularRenderer, boldRenderer;
    /**
     * The lines of /strings.txt in order: the index of a line is its string id.
     */
    private static String[] strings;
    /**
     * Maps each non-empty line to the first id it appears at, so a duplicated line resolves to its
     * earlier id.
     */
    private static Hashtable ids;
    /**
     * Page id to its item ids, parsed from /pages.txt on first use.
     */
    private static Hashtable pageItems;
    /**
     * { address, title } pairs, oldest first, capped at 50 entries by visited; null until
     * getHistory or applyRecent sets it.
     */
    private static Vector history;
    /**
     * The actions follow has opened, in order; nothing in this class writes them to a store.
     */
    private static Vector visitedLinks;
    // The record that the next list of records opens at, or -1.
    private static int selectedRecord = -1;

    // ---- the page
    public final BrowserCanvas canvas;
    /**
     * x and y place the page on the canvas; contentWidth is the width less the scroll bar.
     */
    public int x, y, width, height, left, top, marginX, marginY, startX, endX, footerWidth, contentWidth;
    public int id, index, state, rotation, zoom = 100, itemIndex, headerOffset, labelX, labelY;
    public int scrollX, scrollY, targetX, targetY, viewX, viewY, savedX, savedY, viewWidth;
    /**
     * selectedIndex is the focused item of the shown document or -1; focusIndex is that item's
     * FormField.index, or -1 when the focus is on a link or absent.
     */
    public int selectedIndex = -1, topIndex = -1, focusIndex = -1, anchorIndex = -1;
    public boolean active, cached, invalidated, needsLayout, needsRedraw, fullRedraw, redrawPending;
    public boolean repaintFlag, pageBarVisible, loading, reloading;
    public long loadStartTime;
    public AppState entry;
    public Session session;
    public Object pendingRequest;
    public Vector items = new Vector();
    public Vector links = new Vector();
    public Vector cachedEntries = new Vector();
    /**
     * A panel skips act, the background fill, the scroll bar and the left and right scroll keys,
     * and paints with other palette slots.
     */
    private final boolean isPanel;
    // The document laid out and drawn; entry runs ahead of it while a load is under way.
    private AppState shown;
    // The pages shown before in this tab, for going back.
    private final Vector back = new Vector();
    /**
     * loads is a generation number: each fetch remembers the value it started with and publishes
     * only while it still matches. docHeight is the laid-out height including both vertical
     * margins.
     */
    private int loads, docHeight;
    private boolean dragged;
    // Where the pointer went down: a press is a drag once it has moved more than 2 px from here.
    private int pressY;
    /**
     * The connection of the running request, kept so that stopLoading, called from another thread,
     * can close it.
     */
    private HttpConnection connection;
    /**
     * The img addresses of the last HTML parse, in the order of the document's images; loadImages
     * fetches imageUrls[i] into images[i].
     */
    private String[] imageUrls = new String[0];
    /**
     * The field that submit put into the page last, which undo restores.
     */
    private FormField undoField;
    /**
     * The last text looked for, shared by all pages and offered again the next time search asks.
     */
    private static String findText = "";
    // Laid-out lines: { text, item index }.
    private Vector lines = new Vector();
    /**
     * Set only by the renderer constructor; a page made with the full constructor has none, so the
     * renderer methods below need a renderer instance.
     */
    private Font font;

    /**
     * Sets the page rectangle: x, left and startX all start at the left edge, endX is the right
     * edge, and id and index both take index.
     */
    public BrowserPage(BrowserCanvas canvas, int width, int height, int x, int y, int marginX, int marginY,
            boolean isPanel, int index) {
        this.canvas = canvas;
        this.width = this.viewWidth = width;
        this.height = height;
        this.x = this.left = this.startX = x;
        this.y = this.top = y;
        this.endX = x + width;
        this.footerWidth = width;
        this.contentWidth = width - scrollBarWidth;
        this.marginX = marginX;
        this.marginY = marginY;
        this.isPanel = isPanel;
        this.id = this.index = index;
    }

    // A text renderer in the bold or plain face of the body size.
    public BrowserPage(boolean bold) {
        // A null canvas, a zero size and index -1: such an object only serves lineHeight, the
        // width methods and drawText.
        this(null, 0, 0, 0, 0, 0, 0, false, -1);
        font = Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSize);
    }

    // ================================================================ string table

    // String n of the table; an id with no text gives "".
    public static String getString(int n) {
        // The table is read on first use, from any of the lookups.
        if (strings == null) {
            loadTable();
        }
        // Any id outside the table gives "", never an exception.
        return n >= 0 && n < strings.length ? strings[n] : "";
    }

    /**
     * getText, text, label, toText, address, getId and getLink(int) are all the same lookup as
     * getString.
     */
    public static String getText(int n) {
        return getString(n);
    }

    public static String text(int n) {
        return getString(n);
    }

    public static String label(int n) {
        return getString(n);
    }

    public static String toText(int n) {
        return getString(n);
    }

    public static String address(int n) {
        return getString(n);
    }

    public static String getId(int n) {
        return getString(n);
    }

    // The action that openPage(n) follows.
    public static String getLink(int n) {
        return getString(n);
    }

    // The id of an action, or -1 when the text is no string of the table.
    public static int getCommandIndex(String action) {
        // Loaded here too, since a lookup by text can come before any lookup by id.
        if (strings == null) {
            loadTable();
        }
        // A null action is turned away before the Hashtable lookup, which does not take null keys.
        Integer n = action == null ? null : (Integer) ids.get(action);
        return n == null ? -1 : n.intValue();
    }

    /**
     * Splits /strings.txt on '\n'; every line, empty ones included, takes the next id, so ids
     * equal line numbers from 0. The loop runs while start is at most the length, so text ending
     * in '\n' adds a final empty string: "a\nb\n" gives 0 "a", 1 "b", 2 "".
     */
    private static void loadTable() {
        Vector v = new Vector(512);
        ids = new Hashtable();
        byte[] data = loadResource("/strings.txt");
        try {
            String all = new String(data, "UTF-8");
            int start = 0;
            while (start <= all.length()) {
                int end = all.indexOf('\n', start);
                if (end == -1) {
                    end = all.length();
                }
                String s = all.substring(start, end);
                // Empty lines still take an id but get no reverse entry, so getCommandIndex never
                // finds them.
                if (s.length() != 0 && ids.get(s) == null) {
                    ids.put(s, new Integer(v.size()));
                }
                v.addElement(s);
                start = end + 1;
            }
        } catch (IOException e) {
        }
        strings = new String[v.size()];
        v.copyInto(strings);
    }

    public static String readLocale(String key) {
        return getProperty(key);
    }

    public static void setLocale(String locale) {
        // For example "de_DE" gives "de" and "EN-us" gives "en".
        language = locale == null || locale.length() < 2 ? "en" : locale.substring(0, 2).toLowerCase();
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    // ================================================================ resources

    // The bytes of a resource, or null when it is missing.
    public static byte[] loadResource(String path) {
        // The leading '/' makes the path absolute from the root of the class path rather than from
        // this class's package.
        InputStream in = BrowserPage.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            // The finally block closes the stream on success and on failure alike.
            return readAll(in);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads in 1 KB chunks until end of stream; an empty stream yields a zero-length array.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static Image loadImage(String path) {
        return MultiME.createImage(path, "k");
    }

    // ================================================================ settings and records

    // Opens the settings store and reads the bookmarks.
    public static void openStorage() {
        // The settings store is created when it does not exist; failure leaves storage null.
        try {
            storage = MultiME.openRecordStore("s", true, "k");
        } catch (Exception e) {
            storage = null;
        }
        bookmarks = new Vector();
        // A missing record, or one cut short, ends the loop in the catch below, keeping whatever
        // bookmarks were read before it.
        byte[] data = readRecord("b");
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int n = in.readInt(); n > 0; n--) {
                String url = in.readUTF();
                // The fields are read in the order saveBookmarks writes them; an empty stored
                // address comes back as null, the mark of a folder.
                bookmarks.addElement(new Object[]{url.length() == 0 ? null : url, in.readUTF(),
                    new Long(in.readLong()), new Byte(in.readByte()), in.readUTF()});
            }
        } catch (Exception e) {
        }
    }

    // Writes the bookmarks: { address or null for a folder, title, time, type, folder path }.
    static void saveBookmarks() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(bookmarks.size());
            for (int i = 0; i < bookmarks.size(); i++) {
                Object[] b = (Object[]) bookmarks.elementAt(i);
                out.writeUTF(b[0] == null ? "" : (String) b[0]);
                out.writeUTF((String) b[1]);
                out.writeLong(((Long) b[2]).longValue());
                out.writeByte(getEntryType(b));
                out.writeUTF((String) b[4]);
            }
            writeRecord("b", bytes.toByteArray());
            // Cleared once the bytes have been built and handed to writeRecord.
            bookmarksChanged = false;
        } catch (IOException e) {
        }
    }

    /**
     * Opens the store without creating it and reads only record 1; returns null when the store is
     * missing, empty or fails, and closes it on every path.
     */
    private static byte[] readRecord(String store) {
        RecordStore rs = null;
        try {
            rs = MultiME.openRecordStore(store, false, "k");
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /**
     * Creates the store when needed; a first write adds the record, which in a new store is record
     * 1, and later writes replace record 1.
     */
    private static void writeRecord(String store, byte[] data) {
        RecordStore rs = null;
        try {
            rs = MultiME.openRecordStore(store, true, "k");
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(rs);
        }
    }

    /**
     * Errors on closing are dropped, so callers can close from a finally block.
     */
    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    public static void deleteStore(String name) {
        try {
            MultiME.deleteRecordStore(name, "k");
        } catch (Exception e) {
        }
    }

    /**
     * Reads an int count and then that many UTF strings; a missing store gives an empty vector,
     * and a short record keeps the strings read before it ended.
     */
    private static Vector readStrings(String store) {
        Vector v = new Vector();
        byte[] data = readRecord(store);
        if (data != null) {
            try {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                for (int n = in.readInt(); n > 0; n--) {
                    v.addElement(in.readUTF());
                }
            } catch (IOException e) {
            }
        }
        return v;
    }

    private static void writeStrings(String store, Vector v) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(v.size());
            for (int i = 0; i < v.size(); i++) {
                out.writeUTF((String) v.elementAt(i));
            }
            writeRecord(store, bytes.toByteArray());
        } catch (IOException e) {
        }
    }

    // The typed addresses, oldest first.
    public static Vector loadHistory() {
        // Store "eurls" holds them in the same count-then-strings layout as the other string
        // stores.
        return readStrings("eurls");
    }

    public static void saveHistory(Vector typed) {
        writeStrings("eurls", typed);
    }

    // The visited pages, as { address, title } pairs in order of visit.
    public static Vector loadRecent() {
        // Stored flat as address, title, address, title; the i + 1 < size test drops an odd
        // trailing string, so five strings give two pairs.
        Vector flat = readStrings("h");
        Vector v = new Vector();
        for (int i = 0; i + 1 < flat.size(); i += 2) {
            v.addElement(new Object[]{flat.elementAt(i), flat.elementAt(i + 1)});
        }
        return v;
    }

    /**
     * The vector itself becomes the history, so later visits append to the caller's vector.
     */
    public static void applyRecent(Vector recent) {
        history = recent;
    }

    public static Vector getHistory() {
        if (history == null) {
            history = new Vector();
        }
        return history;
    }

    public static Vector getVisitedLinks() {
        if (visitedLinks == null) {
            visitedLinks = new Vector();
        }
        return visitedLinks;
    }

    // Writes the settings that the canvas and the screens change.
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(headerMode);
            out.writeBoolean(showClock);
            out.writeBoolean(showSeconds);
            out.writeBoolean(use24Hour);
            out.writeBoolean(skipStartPage);
            out.writeUTF(Screens.homePage == null ? "" : Screens.homePage);
            out.writeInt(LoadSettings.level);
            out.writeBoolean(LoadSettings.mode);
            out.writeInt(DisplaySettings.size);
            out.writeInt(DisplaySettings.percent);
            out.writeBoolean(DisplaySettings.flag);
            out.writeInt(Screens.textLimit);
            out.writeInt(Screens.screenLimit);
            for (int i = 0; i < 10; i++) {
                out.writeInt(BrowserCanvas.altKeys[i]);
                out.writeInt(BrowserCanvas.digitCodesA[i]);
            }
            out.writeUTF(addressHead == null ? "" : addressHead);
            out.writeUTF(addressMiddle == null ? "" : addressMiddle);
            out.writeUTF(addressTail == null ? "" : addressTail);
            out.writeBoolean(BrowserCanvas.historyEnabled);
            out.writeBoolean(BrowserCanvas.daylightSaving);
            // Without a store the bytes are built and dropped.
            if (storage != null) {
                byte[] data = bytes.toByteArray();
                if (storage.getNumRecords() == 0) {
                    storage.addRecord(data, 0, data.length);
                } else {
                    storage.setRecord(1, data, 0, data.length);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads in save's order; a record shorter than save now writes ends in the catch, leaving the
     * values read so far and the rest at their current values.
     */
    public static void loadSettings() {
        try {
            if (storage == null || storage.getNumRecords() == 0) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(storage.getRecord(1)));
            headerMode = in.readInt();
            showClock = in.readBoolean();
            showSeconds = in.readBoolean();
            use24Hour = in.readBoolean();
            skipStartPage = in.readBoolean();
            Screens.homePage = in.readUTF();
            LoadSettings.level = in.readInt();
            LoadSettings.mode = in.readBoolean();
            DisplaySettings.size = in.readInt();
            DisplaySettings.percent = in.readInt();
            DisplaySettings.flag = in.readBoolean();
            Screens.textLimit = in.readInt();
            Screens.screenLimit = in.readInt();
            for (int i = 0; i < 10; i++) {
                BrowserCanvas.altKeys[i] = in.readInt();
                BrowserCanvas.digitCodesA[i] = in.readInt();
            }
            addressHead = in.readUTF();
            addressMiddle = in.readUTF();
            addressTail = in.readUTF();
            BrowserCanvas.historyEnabled = in.readBoolean();
            BrowserCanvas.daylightSaving = in.readBoolean();
        } catch (Exception e) {
        }
    }

    public static void restoreSettings() {
        loadSettings();
        applySettings();
    }

    // Puts the loaded settings in force: the header mode, the clock, the loading and the
    // display settings.
    public static void applySettings() {
        // Before the main canvas exists nothing is put in force.
        BrowserCanvas canvas = Screens.mainView;
        if (canvas == null) {
            return;
        }
        LoadSettings.apply(LoadSettings.mode);
        DisplaySettings.apply();
        // headerMode goes into frameCount before advanceStartup is called, the same order act
        // follows for 384 in reverse.
        BrowserCanvas.frameCount = headerMode;
        canvas.advanceStartup();
        if (canvas.scheduler != null) {
            // The clock is stopped first so that a running clock is started afresh; with no
            // scheduler the clock is left alone.
            canvas.setClockRunning(false);
            canvas.setClockRunning(showClock);
        }
    }

    // The first run stores the defaults, so later runs find them.
    public static void initDefaults() {
        save();
    }

    public static void completeStartup() {
        // The level is applied again now that the memory it reads is measured.
        LoadSettings.apply(LoadSettings.mode);
        // Both flags are set only after the level has been applied again.
        BrowserCanvas.loaded = true;
        Screens.ready = true;
    }

    // Measures the record stores in the background for the memory figures of the lock screen.
    public static void startBackground() {
        // A separate thread, so the size queries do not hold up the caller; the figures appear in
        // Screens when it finishes, and a failure leaves them as they were.
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (storage != null) {
                        Screens.usedBytes = storage.getSize();
                        Screens.freeBytes = storage.getSizeAvailable();
                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    // Writes what changed and is not saved yet.
    public static void flush() {
        // Writes store "b" when the bookmarks changed, store "a" when the text screens' address
        // list changed, and store "h" whenever a history exists, flattened into the address, title
        // order that loadRecent reads.
        needsFlush = false;
        if (bookmarksChanged) {
            saveBookmarks();
        }
        if (Screens.bookmarksChanged && Screens.bookmarks != null) {
            writeStrings("a", Screens.bookmarks);
            Screens.bookmarksChanged = false;
        }
        if (history != null) {
            Vector flat = new Vector();
            for (int i = 0; i < history.size(); i++) {
                Object[] pair = (Object[]) history.elementAt(i);
                flat.addElement(pair[0]);
                flat.addElement(pair[1]);
            }
            writeStrings("h", flat);
        }
    }

    // Saved colours, laid over the skin's palette.
    public static void refreshSkin() {
        // The record needs at least three bytes per palette entry; a shorter one is ignored and
        // the skin's colours stay.
        byte[] data = readRecord("c");
        if (data != null && data.length >= BrowserCanvas.colorPalette.length * 3) {
            BrowserCanvas.unpackColors(BrowserCanvas.colorPalette, data);
        }
    }

    /**
     * Shifting by 10 divides by 1024 and rounds down, so 5000 gives "4" followed by string 159.
     */
    public static String formatNumber(long bytes) {
        return String.valueOf(bytes >> 10) + getText(159);
    }

    public static Calendar getCalendar() {
        // The offset is in hours: 2 adds 7,200,000 ms; the L literal makes the product a long.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis() + timeZoneOffset * 3600000L));
        return cal;
    }

    // Fills a pressed or selected area in the highlight colour.
    public static void drawHighlight(Graphics g, int x, int y, int width, int height, boolean light) {
        // Palette slot 13 for the light look, 10 otherwise.
        g.setColor(BrowserCanvas.colorPalette[light ? 13 : 10]);
        g.fillRect(x, y, width, height);
    }

    // ================================================================ renderer

    public final short lineHeight() {
        return (short) font.getHeight();
    }

    public final int charsWidth(char[] chars, int offset, int length) {
        return font.charsWidth(chars, offset, length);
    }

    public final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    public final void drawText(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setFont(font);
        g.drawString(s, x, y, anchor);
    }

    // Only the part left of maxWidth is drawn.
    public final void drawTextClipped(Graphics g, String s, int x, int y, int anchor, int color, int maxWidth,
            int clipWidth) {
        // Saves the clip, narrows it to one line of the smaller width, draws, and puts the old
        // clip back so later drawing is not cut.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, Math.min(maxWidth, clipWidth), lineHeight());
        drawText(g, s, x, y, anchor, color);
        g.setClip(cx, cy, cw, ch);
    }

    // ================================================================ loading

    // Loads an address into this page: the program's own pages are built at once, others are
    // fetched over HTTP on a thread of their own. data is the form data sent with the request.
    public final void load(String url, boolean reload, boolean addHistory, String referrer, String data) {
        String address = AppState.isInternal(url) ? url : AppState.normalizeUrl(url);
        // An address act handles returns here before stopLoading, so a load already under way
        // keeps running; panels never take this path.
        if (!isPanel && act(getCommandIndex(address))) {
            return;
        }
        // Voids any running fetch before a new load starts.
        stopLoading();
        // The current page goes on the back stack only when it is complete, this is not a reload,
        // and no other load was pending (shown == entry); a reload therefore does not stack
        // itself.
        if (!isPanel && shown != null && shown.valid && !reload && shown == entry) {
            shown.scrollY = scrollY;
            back.addElement(shown);
        }
        // The form data is appended to searchAddress with '?' or '&' as needed: data "q=x" gives
        // searchAddress + "?q=x". data is then cleared so fetch sends a GET.
        if ("search:///".equals(address)) {
            address = searchAddress + (searchAddress.indexOf('?') == -1 ? '?' : '&') + data;
            data = null;
        }
        AppState doc = new AppState(canvas, this, address, null, data);
        // owner[4] is the referrer slot of the request array.
        doc.owner[4] = referrer;
        // A page opened from a visited page's record (116) is the cached one, from a bookmark's
        // (27) the saved one: Go to page returns to their list.
        doc.isCached = address(116).equals(referrer);
        doc.isSaved = address(27).equals(referrer);
        if (doc.isCached || doc.isSaved) {
            doc.active = true;
            doc.leftCommand = BrowserCanvas.bigFont;
            doc.rightCommand = BrowserCanvas.goToPageCommand;
        }
        loadStartTime = System.currentTimeMillis();
        // Table pages are built on this thread and shown before load returns.
        if (AppState.isInternal(address)) {
            build(doc);
        } else if (address.startsWith("rms:")) {
            // A file of the record store file system.
            RmsFileStore file = new RmsFileStore();
            // "rms:notes.txt" becomes the path "/RMS:notes.txt"; a missing file shows the error
            // page in the same document.
            file.setPath("/RMS:" + address.substring(4));
            doc.data = file.readBytes();
            if (doc.data == null) {
                showError(doc, address);
            } else {
                doc.isFile = true;
                parse(doc, doc.data);
            }
            // Both flags are set even for an error, so setAppState shows whichever document came
            // out.
            doc.valid = doc.ready = true;
            setAppState(doc);
        } else {
            // entry runs ahead of shown until the fetch lands; stopLoading puts entry back to
            // shown if it never becomes valid.
            entry = doc;
            loading = true;
            if (canvas != null) {
                canvas.updateCommands();
                canvas.repaint();
            }
            // The fetch keeps this generation number and publishes its result only while loads
            // still equals it.
            final int run = ++loads;
            final AppState d = doc;
            new Thread(new Runnable() {
                public void run() {
                    fetch(d, run);
                }
            }).start();
        }
    }

    /**
     * setContent and loadUrl pass every argument straight to load.
     */
    public final void setContent(String url, boolean reload, boolean addHistory, String referrer, String data) {
        load(url, reload, addHistory, referrer, data);
    }

    public final void loadUrl(String url, boolean reload, boolean addHistory, String referrer, String data) {
        load(url, reload, addHistory, referrer, data);
    }

    // Shows the document set as entry again, from its own data, at the view position set with it.
    public final void load() {
        // viewY is the last position scrollTo set; it is read before setAppState, which scrolls to
        // the document's own scrollY, and reapplied after.
        if (entry != null) {
            int at = viewY;
            setAppState(entry);
            scrollTo(at);
        }
    }

    // The addresses that act on the page shown instead of showing a page of their own; false
    // for any other.
    private boolean act(int n) {
        // act tells load whether the address was a command: true stops the load, false lets load
        // show a page for it.
        int line = lineHeightPx();
        switch (n) {
            // 83: the previous page of this tab.
            case 83:
                goBack();
                break;
            // 276 and 279 go to the top and the bottom; scrollTo clamps docHeight to the last full
            // view.
            case 276:
                scrollTo(0);
                select(null);
                break;
            case 279:
                scrollTo(docHeight);
                select(null);
                break;
            // 139 and 140 scroll one line up or down and move the focus to the first link then in
            // view.
            case 139:
            case 140:
                scrollTo(scrollY + (n == 139 ? -line : line));
                select(null);
                break;
            // 141 and 142 scroll a screen less one line, so one line stays in view: with height
            // 200 and a 16 px line the step is 184 px.
            case 141:
            case 142:
                scrollTo(scrollY + (n == 141 ? line - height : height - line));
                select(null);
                break;
            // Only a page fetched from outside reloads, with the form data it was sent with; a
            // built page is left as it is, yet true still stops load.
            case 136:
                if (shown != null && !shown.isLocal) {
                    // A reload clears the stored pages of the tab once.
                    pendingReload = true;
                    canvas.setPageState(3, this);
                    load(shown.getAddress(), true, false, null, (String) shown.owner[3]);
                }
                return true;
            // Steps by a quarter turn and wraps: 270 becomes 0.
            case 365:
                BrowserCanvas.currentState = (BrowserCanvas.currentState + 90) % 360;
                canvas.updateScreenBuffers();
                break;
            // advanceStartup moves frameCount on, and headerMode stores (frameCount + 2) % 3, so 0
            // gives 2, 1 gives 0 and 2 gives 1; applySettings later puts that value back in
            // frameCount before its own advanceStartup call.
            case 384:
                canvas.advanceStartup();
                headerMode = (BrowserCanvas.frameCount + 2) % 3;
                save();
                break;
            case 394:
                showClock = !showClock;
                canvas.setClockRunning(showClock);
                save();
                break;
            // When a built page such as a list is shown over a fetched one, the page under it on
            // the back stack is the one bookmarked; a built page is never bookmarked itself.
            case 477:
                // The page shown goes into the current folder.
                AppState page = back.isEmpty() || shown == null || !shown.isLocal ? shown : (AppState) back.lastElement();
                if (page != null && !page.isLocal) {
                    bookmarks.addElement(new Object[]{page.getAddress(), page.getTitle(),
                        new Long(System.currentTimeMillis()), new Byte((byte) 0), AppState.currentPath});
                    saveBookmarks();
                }
                break;
            // Both ask for a folder name and return before the repaint below, since a text box
            // takes the screen.
            case 478:
            case 484:
                askName(n);
                return true;
            // Deletes the record behind the selected item; with no selection, or on "..", the
            // record number is -1 and nothing happens. Record numbers are vector positions, so
            // each later one drops by one, and list 18 is rebuilt to match.
            case 483:
                Object[] b = getBookmark(shown == null ? -1 : shown.getRecordId(selectedIndex));
                if (b != null) {
                    bookmarks.removeElement(b);
                    saveBookmarks();
                    canvas.openPage(18);
                }
                return true;
            // The text offset is estimated in proportion to the scroll: scrollY 500 of docHeight
            // 2000 over 8000 characters gives offset 2000. The long cast keeps the product from
            // overflowing an int.
            case 399:
            case 460:
                // The page as text: its source, or its text from the part in view.
                if (shown != null && shown.source != null) {
                    TextCache.rawText = shown.source;
                    shown.offset = docHeight == 0 ? 0 : (int) ((long) scrollY * shown.source.length / docHeight);
                    Screens.settings.returnScreen = canvas;
                    Screens.settings.showTextPage(false, n == 399);
                }
                return true;
            // 475 and 476 flip a canvas setting and save at once.
            case 475:
                BrowserCanvas.historyEnabled = !BrowserCanvas.historyEnabled;
                save();
                break;
            case 476:
                BrowserCanvas.daylightSaving = !BrowserCanvas.daylightSaving;
                save();
                break;
            // Any other id is a page to show, which load goes on to build.
            default:
                return false;
        }
        // Every case that breaks rather than returns needs a repaint.
        if (canvas != null) {
            canvas.repaint();
        }
        return true;
    }

    // Asks for a folder's name: a new folder in the current one (478), or the selected folder's
    // new name (484), whose bookmarks follow it.
    private void askName(final int n) {
        // The folder record behind the selected item, or null.
        final Object[] folder = getBookmark(shown == null ? -1 : shown.getRecordId(selectedIndex));
        // A rename needs a selected record of type 4, a folder.
        if (n == 484 && (folder == null || getEntryType(folder) != 4)) {
            return;
        }
        String old = n == 484 ? (String) folder[1] : "";
        // Folder names are stored with a trailing '/' and edited without it: "news/" is offered as
        // "news". At most 64 characters.
        final TextBox box = new TextBox(getText(n), old.endsWith("/") ? old.substring(0, old.length() - 1) : old, 64, 0);
        final Command ok = new Command(getText(0), Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(getText(4), Command.BACK, 1));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // The text is trimmed and gets its '/' back; empty input gives "/", whose length
                // of 1 turns it away.
                String name = box.getString().trim() + '/';
                if (c == ok && name.length() > 1) {
                    // A new folder is a type-4 record with a null address in the current folder.
                    if (n == 478) {
                        bookmarks.addElement(new Object[]{null, name, new Long(System.currentTimeMillis()),
                            new Byte((byte) 4), AppState.currentPath});
                    } else {
                        // renamePaths gets the old name, still held in folder[1], and the new one
                        // before the record itself changes.
                        BrowserCanvas.renamePaths((String) folder[1], name);
                        folder[1] = name;
                    }
                    saveBookmarks();
                }
                // OK and Back alike end on the rebuilt bookmark list.
                canvas.openPage(18);
            }
        });
        Screens.show(box);
    }

    // The page shown before this one in the tab, with its scroll position.
    private void goBack() {
        // Loading stops first so a fetch in flight cannot replace the page restored; the document
        // keeps the scrollY stored when it was pushed, which setAppState scrolls to.
        if (!back.isEmpty()) {
            stopLoading();
            AppState doc = (AppState) back.lastElement();
            back.removeElementAt(back.size() - 1);
            setAppState(doc);
        }
    }

    public final void stopLoading() {
        // A stop ends a running reload with the form's data, and its wait screen, as its page would.
        if (loading && reloading && canvas != null) {
            reloading = false;
            canvas.hideWaitScreen(true);
        }
        // Bumping the generation voids the running fetch: its read loop and its final checks
        // compare their run number with loads.
        loads++;
        loading = false;
        // The field is read and cleared before closing; whatever the fetch thread's stream then
        // does, that thread finds run != loads and leaves the page alone.
        HttpConnection c = connection;
        connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
        // An unfinished entry is dropped and entry points back to the page on screen, so the
        // commands match what is shown.
        if (shown != null && entry != shown && entry != null && !entry.valid) {
            entry = shown;
            if (canvas != null) {
                canvas.updateCommands();
                canvas.repaint();
            }
        }
    }

    /**
     * fetch sets phase 1 before each connection, 2 before sending a body, 3 before reading the
     * response code and 5 while reading data; each change repaints the bottom bar.
     */
    private void progress(AppState doc, int phase) {
        doc.phase = phase;
        if (canvas != null) {
            canvas.repaintBottomBar();
        }
    }

    // Runs on the load's own thread; a newer load or a stop makes its result void.
    private void fetch(AppState doc, int run) {
        String url = doc.address;
        String data = (String) doc.owner[3];
        PageBytes bytes = new PageBytes();
        try {
            HttpConnection c = null;
            // At most five requests: each 3xx answer with a Location is resolved against the
            // current address and requested again.
            for (int hops = 0; hops < 5; hops++) {
                progress(doc, 1);
                boolean get = data == null || url.endsWith("?") || url.endsWith("&");
                c = (HttpConnection) Connector.open(get && data != null ? url + data : url);
                connection = c;
                c.setRequestProperty("User-Agent", "null".equals(appUserAgent) ? "Browser/1.0 (MIDP-2.0)" : appUserAgent);
                // The body is the data in UTF-8, sent with a form content type and its byte
                // length.
                if (!get) {
                    progress(doc, 2);
                    byte[] body = data.getBytes("UTF-8");
                    doc.isPost = true;
                    doc.uploadTotal = body.length;
                    c.setRequestMethod(HttpConnection.POST);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    c.setRequestProperty("Content-Length", String.valueOf(body.length));
                    OutputStream out = c.openOutputStream();
                    out.write(body);
                    out.close();
                    // The upload counters go back to -1 once the body is sent.
                    doc.uploadTotal = doc.uploadDone = -1;
                }
                progress(doc, 3);
                int code = c.getResponseCode();
                String location = c.getHeaderField("Location");
                // A redirect drops the form data, so the next request is a GET, and tells the
                // canvas the new address.
                if (code >= 300 && code < 400 && location != null) {
                    url = resolve(url, location);
                    if (canvas != null) {
                        canvas.startLoading(doc.address, url, url, 1500);
                    }
                    data = null;
                    c.close();
                    continue;
                }
                // An error status becomes an exception whose message, such as "HTTP 404", is shown
                // on the error page.
                if (code >= 400) {
                    throw new IOException("HTTP " + code);
                }
                break;
            }
            // After redirects, the document's address and base are the last address requested.
            doc.address = doc.baseAddress = url;
            // A missing type is taken as HTML; the type is lower-cased for the startsWith tests in
            // parse.
            doc.type = c.getType() == null ? "text/html" : c.getType().toLowerCase();
            // getLength gives -1 when the server sends no length, so total is -1 then.
            doc.total = (int) c.getLength();
            InputStream in = c.openInputStream();
            // At least 1 KB, larger when Screens asks for it.
            byte[] buf = new byte[Math.max(Screens.readBufferSize, 1024)];
            int n;
            progress(doc, 5);
            // Each read is copied into an array of its own because buf is reused; the loop also
            // stops as soon as loads moves on.
            while ((n = in.read(buf)) != -1 && run == loads) {
                byte[] piece = new byte[n];
                System.arraycopy(buf, 0, piece, 0, n);
                bytes.add(piece);
                doc.done += n;
                progress(doc, 5);
            }
            in.close();
            c.close();
            // A load made void returns without touching the page.
            if (run != loads) {
                return;
            }
            doc.data = bytes.toBytes();
            parse(doc, doc.data);
            // Images are fetched only while LoadSettings.mode is false.
            if (!LoadSettings.mode) {
                loadImages(doc, run);
            }
        } catch (Exception e) {
            // Errors of a load already made void are ignored.
            if (run != loads) {
                return;
            }
            showError(doc, e.getMessage());
        } catch (OutOfMemoryError e) {
            // Out of memory the tab's stored pages go first.
            canvas.setPageState(1, this);
            showError(doc, e.toString());
        }
        // Only the current load publishes its document; an error page is published the same way.
        if (run == loads) {
            connection = null;
            doc.valid = doc.ready = true;
            if (!doc.isErrorPage && canvas != null) {
                // Short of memory one stored page goes before this one is stored.
                if (Runtime.getRuntime().freeMemory() < Screens.cacheLimit) {
                    canvas.setPageState(0, this);
                }
                // This load's bytes become the ones a stored record of the page takes, then the
                // history records the visit.
                AppState.cache = bytes;
                canvas.updateCache(this, doc);
                visited(doc);
            }
            setAppState(doc);
        }
    }

    // The error page of a failed load: Retry loads the address again, Back returns.
    private void showError(AppState doc, String message) {
        // The error page lists the address and the message as plain text, with string 474 as its
        // title.
        errorCode = 1;
        doc.items = new Object[]{new Object[]{doc.address, null},
            new Object[]{message == null ? "" : message, null}};
        doc.title = getString(474);
        doc.isErrorPage = doc.active = doc.isBackgroundLoad = true;
        doc.leftCommand = BrowserCanvas.listFont;
        // A page opened from a visited page's or a bookmark's record keeps Go to page on its right
        // key.
        doc.rightCommand = doc.isCached || doc.isSaved ? BrowserCanvas.goToPageCommand : BrowserCanvas.backCommand3;
    }

    /**
     * Fetches the images one after another on the load's thread, stopping when loads moves on. A
     * failed image stays null, and layout then shows the item's alt text as a line instead.
     */
    private void loadImages(AppState doc, int run) {
        for (int i = 0; i < doc.imageCount && run == loads; i++) {
            try {
                HttpConnection c = (HttpConnection) Connector.open(imageUrls[i]);
                connection = c;
                InputStream in = c.openInputStream();
                byte[] img = readAll(in);
                in.close();
                c.close();
                doc.images[i] = BrowserCanvas.decodeImage(img, 0, img.length);
            } catch (Exception e) {
            } catch (OutOfMemoryError e) {
            }
        }
    }

    // An address relative to base made absolute.
    static String resolve(String base, String href) {
        href = href.trim();
        // Absolute, rms: and search: addresses are returned unchanged.
        if (href.indexOf("://") != -1 || href.startsWith("rms:") || href.startsWith("search:")) {
            return href;
        }
        int scheme = base.indexOf("://");
        int hostEnd = base.indexOf('/', scheme + 3);
        String root = hostEnd == -1 ? base : base.substring(0, hostEnd);
        if (href.startsWith("/")) {
            return root + href;
        }
        int q = base.indexOf('?');
        String path = q == -1 ? base : base.substring(0, q);
        if (href.startsWith("?")) {
            return path + href;
        }
        return (hostEnd == -1 ? path + "/" : path.substring(0, path.lastIndexOf('/') + 1)) + href;
    }

    // Builds a document of the program's own from the string table: its title is the address,
    // its items the strings the page list gives for it.
    public final void build(AppState doc) {
        // n is the table id of the address; each item from /pages.txt gets the same string as text
        // and action, so every item is a link to another table string.
        int n = getCommandIndex(doc.address);
        doc.isLocal = true;
        doc.title = doc.address;
        int[] ids = getPageItems(n);
        Object[] items = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            items[i] = new Object[]{getString(ids[i]), getString(ids[i])};
        }
        doc.items = items;
        // Page 70 shows the memory figures and the time since the class was initialised.
        if (n == 70) {
            Runtime rt = Runtime.getRuntime();
            doc.items = new Object[]{new Object[]{formatNumber(availableMemory), null},
                new Object[]{formatNumber(rt.freeMemory()) + " / " + formatNumber(rt.totalMemory()), null},
                new Object[]{BrowserCanvas.formatDuration(System.currentTimeMillis() - startTime), null}};
            canvas.dirty2 = true;
        } else if (n == 4) {
            // Page 4 shows the canvas location, page 14 the account name.
            doc.items = new Object[]{new Object[]{canvas.location, null}};
        } else if (n == 14) {
            doc.items = new Object[]{new Object[]{Screens.accountName, null}};
        } else if (n == 18 || n == 36) {
            doc.active = true;
            doc.leftCommand = BrowserCanvas.backAction;
            doc.rightCommand = BrowserCanvas.editMenu;
            listRecords(doc, n);
        } else if (n == 27 || n == 116 || n == 97) {
            // The record's page: its title and its address, which opens it.
            String data = (String) doc.owner[3];
            int nul = data == null ? -1 : data.indexOf('\0');
            if (nul != -1) {
                String url = data.substring(nul + 1);
                doc.items = new Object[]{new Object[]{data.substring(0, nul), null},
                    new Object[]{url, url.length() == 0 ? null : url}};
            }
        }
        doc.valid = doc.ready = true;
        setAppState(doc);
        // A list of records opens at the record asked for, once.
        for (int i = 0; doc.recordIds != null && selectedRecord != -1 && i < doc.recordIds.length; i++) {
            if (doc.recordIds[i] == selectedRecord) {
                setSelection(i);
                scrollTo(itemTop(i) - marginY);
            }
        }
        selectedRecord = -1;
    }

    // The bookmarks of the current folder (18), folders first entered with [0], bookmarks opened
    // with [11] and ".." going up with [6]; or the visited pages newest first (36), opened with
    // [116]. Each item keeps the number of its record.
    private void listRecords(AppState doc, int n) {
        // Pending bookmark changes are written before the list is built from them.
        if (bookmarksChanged) {
            saveBookmarks();
        }
        Vector items = new Vector();
        Vector ids = new Vector();
        // The visited list runs newest first, and its record numbers count from the newest: 0 is
        // the last page visited.
        if (n == 36) {
            Vector h = getHistory();
            for (int i = 0; i < h.size(); i++) {
                Object[] r = (Object[]) h.elementAt(h.size() - i - 1);
                items.addElement(new Object[]{r[1], getString(116)});
                ids.addElement(new Integer(i));
            }
        } else {
            doc.title = doc.address + ' ' + AppState.currentPath;
            // ".." is offered only below the root and carries record number -1.
            if (!AppState.currentPath.equals("/")) {
                items.addElement(new Object[]{"..", getString(6)});
                ids.addElement(new Integer(-1));
            }
            // Two passes, type 4 then type 0, put folders first with a "+ " mark; a record of any
            // other type lies in neither pass and is not listed.
            for (int pass = 4; pass >= 0; pass -= 4) {
                for (int i = 0; bookmarks != null && i < bookmarks.size(); i++) {
                    Object[] b = (Object[]) bookmarks.elementAt(i);
                    if (getEntryType(b) == pass && AppState.currentPath.equals(b[4])) {
                        // Folders take action string 0, bookmarks string 11.
                        items.addElement(new Object[]{(pass == 4 ? "+ " : "") + b[1], getString(pass == 4 ? 0 : 11)});
                        ids.addElement(new Integer(i));
                    }
                }
            }
        }
        doc.items = toArray(items);
        doc.recordIds = new int[ids.size()];
        for (int i = 0; i < doc.recordIds.length; i++) {
            doc.recordIds[i] = ((Integer) ids.elementAt(i)).intValue();
        }
    }

    // Keeps a visited page first in the history, which is written at once.
    private static void visited(AppState doc) {
        // Drops every earlier entry of the address and appends it, so visiting A, B, A leaves B,
        // A. Past 50 entries the oldest goes, and flush writes the stores at once.
        Vector h = getHistory();
        for (int i = h.size() - 1; i >= 0; i--) {
            if (doc.address.equals(((Object[]) h.elementAt(i))[0])) {
                h.removeElementAt(i);
            }
        }
        h.addElement(new Object[]{doc.address, doc.getTitle()});
        if (h.size() > 50) {
            h.removeElementAt(0);
        }
        flush();
    }

    // Parses page bytes into the document: HTML into its title, text, links, images and form
    // fields; plain text into lines; an image into itself.
    public final void parse(AppState doc, byte[] data) {
        Vector items = new Vector();
        Vector fields = new Vector();
        Vector images = new Vector();
        // Bytes 1 to 3 reading "PNG" mean an image; otherwise a '<' in the first 512 bytes means
        // HTML; anything else is plain text.
        if (doc.type.length() == 0) {
            // Bytes read back from a stored page tell their type themselves.
            doc.type = data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G' ? "image/png"
                    : new String(data, 0, Math.min(data.length, 512)).toLowerCase().indexOf('<') != -1
                    ? "text/html" : "text/plain";
        }
        // An image document is one item with no text whose slot 3 points at image 0.
        if (doc.type.startsWith("image/")) {
            doc.images = new Image[]{BrowserCanvas.decodeImage(data, 0, data.length)};
            doc.imageCount = 1;
            doc.items = new Object[]{new Object[]{"", null, null, new Integer(0)}};
            return;
        }
        // The decoded text is kept as source for the text view of case 399/460 in act.
        String text = decode(doc.type, data);
        doc.source = text.toCharArray();
        // Anything but HTML or XHTML becomes one item per '\n'; trimming also drops the '\r' of
        // "\r\n" line ends.
        if (!doc.type.startsWith("text/html") && doc.type.indexOf("xhtml") == -1) {
            int start = 0;
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                end = end == -1 ? text.length() : end;
                items.addElement(new Object[]{text.substring(start, end).trim(), null});
                start = end + 1;
            }
            doc.items = toArray(items);
            return;
        }
        // A single pass over the text: run gathers text for the next item, href is the link being
        // read, formAction the target of the form being read, and select with options the list
        // being read.
        StringBuffer run = new StringBuffer();
        String href = null, formAction = null, selectField = null;
        FormField select = null;
        Vector options = null;
        int p = 0;
        boolean inTitle = false, inScript = false, inOption = false;
        StringBuffer title = new StringBuffer();
        while (p < text.length()) {
            char ch = text.charAt(p);
            // Text up to the next '<' has its entities decoded and goes to the title, the current
            // option or run; inside script and style it is dropped.
            if (ch != '<') {
                int lt = text.indexOf('<', p);
                lt = lt == -1 ? text.length() : lt;
                String chunk = entities(text.substring(p, lt));
                if (inTitle) {
                    title.append(chunk);
                } else if (inOption) {
                    // Option text is appended to the option opened last.
                    Object[] last = (Object[]) options.lastElement();
                    last[0] = ((String) last[0] + chunk).trim();
                } else if (!inScript) {
                    run.append(chunk);
                }
                p = lt;
                continue;
            }
            // Comments are skipped whole; one with no end runs to the end of the text.
            if (text.startsWith("<!--", p)) {
                int end = text.indexOf("-->", p);
                p = end == -1 ? text.length() : end + 3;
                continue;
            }
            // The tag text lies between '<' and '>'; a tag with no '>' runs to the end.
            int gt = text.indexOf('>', p);
            gt = gt == -1 ? text.length() : gt;
            String tag = text.substring(p + 1, gt);
            p = gt + 1;
            // End tags keep their '/', so "/a" and "a" are told apart.
            String name = tagName(tag);
            if (name.equals("title")) {
                inTitle = true;
            } else if (name.equals("/title")) {
                inTitle = false;
            } else if (name.equals("script") || name.equals("style")) {
                inScript = true;
            } else if (name.equals("/script") || name.equals("/style")) {
                inScript = false;
            } else if (name.equals("base")) {
                // Later relative addresses resolve against this base.
                doc.baseAddress = resolve(doc.address, attr(tag, "href", doc.address));
            } else if (name.equals("a")) {
                // Text read so far becomes an item under the previous href; a new link starts.
                flush(items, run, href);
                href = attr(tag, "href", null);
                href = href == null ? null : resolve(doc.baseAddress, href);
            } else if (name.equals("/a")) {
                // A link with no text shows its address.
                if (href != null && run.toString().trim().length() == 0) {
                    run.append(href);
                }
                flush(items, run, href);
                href = null;
            } else if (name.equals("img")) {
                String src = attr(tag, "src", null);
                if (src != null) {
                    flush(items, run, href);
                    images.addElement(resolve(doc.baseAddress, src));
                    items.addElement(new Object[]{attr(tag, "alt", ""), href, null, new Integer(images.size() - 1)});
                }
            } else if (name.equals("form")) {
                flush(items, run, href);
                String action = resolve(doc.baseAddress, attr(tag, "action", doc.address));
                if (!"post".equalsIgnoreCase(attr(tag, "method", "get"))) {
                    int q = action.indexOf('?');
                    action = (q == -1 ? action : action.substring(0, q)) + '?';
                }
                formAction = action;
            } else if (name.equals("input") || name.equals("textarea")) {
                flush(items, run, href);
                String type = name.equals("textarea") ? "text" : attr(tag, "type", "text").toLowerCase();
                FormField f = new FormField();
                f.name = attr(tag, "name", null);
                f.value = attr(tag, "value", "");
                f.target = formAction;
                f.kind = type.equals("password") ? 'p' : type.equals("hidden") ? 'h' : type.equals("submit")
                        ? 'b' : type.equals("checkbox") ? 'c' : type.equals("radio") ? 'r' : 't';
                // Any "checked" text in the tag, in any case, marks the field checked.
                f.checked = tag.toLowerCase().indexOf("checked") != -1;
                // A checkbox or radio with no value sends "on".
                if (f.kind == 'c' || f.kind == 'r') {
                    f.value = attr(tag, "value", "on");
                }
                if ("search".equals(type)) {
                    f.target = "search:///";
                }
                fields.addElement(f);
                // Hidden fields join the form data but get no item on the page.
                if (f.kind != 'h') {
                    items.addElement(new Object[]{f.label(), null, f});
                }
            } else if (name.equals("select")) {
                // Options collect until /select; each is { text, value or null, selected flag }.
                flush(items, run, href);
                select = new FormField();
                select.name = attr(tag, "name", null);
                select.kind = 's';
                select.target = formAction;
                select.multiple = tag.toLowerCase().indexOf("multiple") != -1;
                options = new Vector();
            } else if (name.equals("option") && options != null) {
                inOption = true;
                options.addElement(new Object[]{"", attr(tag, "value", null),
                    tag.toLowerCase().indexOf("selected") != -1 ? Boolean.TRUE : Boolean.FALSE});
            } else if (name.equals("/option")) {
                inOption = false;
            } else if (name.equals("/select") && select != null) {
                inOption = false;
                select.setOptions(options);
                fields.addElement(select);
                items.addElement(new Object[]{select.label(), null, select});
                select = null;
                options = null;
            } else if (name.equals("br") || name.equals("p") || name.equals("/p") || name.equals("div")
                    || name.equals("/div") || name.equals("li") || name.equals("tr") || name.startsWith("h")
                    && name.length() == 2 || name.startsWith("/h") && name.length() == 3) {
                flush(items, run, href);
            }
        }
        // Text after the last tag becomes the last item.
        flush(items, run, href);
        doc.title = entities(title.toString()).trim();
        doc.items = toArray(items);
        doc.fields = new FormField[fields.size()];
        fields.copyInto(doc.fields);
        // A field's index is its position in doc.fields, which focusIndex and getField use.
        for (int i = 0; i < doc.fields.length; i++) {
            doc.fields[i].index = i;
        }
        // The image slots stay null until loadImages fills them; imageUrls is replaced to match
        // this document.
        doc.imageCount = images.size();
        doc.images = new Image[images.size()];
        imageUrls = new String[images.size()];
        images.copyInto(imageUrls);
    }

    private static Object[] toArray(Vector v) {
        Object[] a = new Object[v.size()];
        v.copyInto(a);
        return a;
    }

    // The text collected so far becomes an item, a link when href is set.
    private static void flush(Vector items, StringBuffer run, String href) {
        // Whitespace is collapsed first; a run with nothing left adds no item.
        String s = collapse(run.toString());
        run.setLength(0);
        if (s.length() != 0) {
            items.addElement(new Object[]{s, href});
        }
    }

    /**
     * Every run of characters at or below ' ' becomes one space, and leading and trailing runs are
     * dropped: "  a \n b " gives "a b".
     */
    private static String collapse(String s) {
        StringBuffer b = new StringBuffer();
        boolean space = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ') {
                space = b.length() != 0;
            } else {
                if (space) {
                    b.append(' ');
                }
                space = false;
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Reads up to whitespace or '/', but always takes the first character, so "/a" stays "/a",
     * "br/" gives "br" and "A HREF=x" gives "a".
     */
    private static String tagName(String tag) {
        int i = 0;
        while (i < tag.length() && tag.charAt(i) > ' ' && tag.charAt(i) != '/' || i == 0 && i < tag.length()) {
            i++;
        }
        return tag.substring(0, i).toLowerCase();
    }

    // The value of a tag's attribute, quoted or not, or def when it is missing.
    static String attr(String tag, String name, String def) {
        String lower = tag.toLowerCase();
        int i = 0;
        while ((i = lower.indexOf(name, i)) != -1) {
            int eq = i + name.length();
            while (eq < tag.length() && tag.charAt(eq) == ' ') {
                eq++;
            }
            // e.g. a href='x.html' class=y gives "x.html"; img src=p.png/ gives "p.png"; a name
            // followed by '=' at the end of the tag gives "".
            if ((i == 0 || lower.charAt(i - 1) <= ' ') && eq < tag.length() && tag.charAt(eq) == '=') {
                int v = eq + 1;
                while (v < tag.length() && tag.charAt(v) == ' ') {
                    v++;
                }
                if (v >= tag.length()) {
                    return "";
                }
                char q = tag.charAt(v);
                int end;
                if (q == '"' || q == '\'') {
                    end = tag.indexOf(q, v + 1);
                    return entities(tag.substring(v + 1, end == -1 ? tag.length() : end));
                }
                end = v;
                while (end < tag.length() && tag.charAt(end) > ' ' && tag.charAt(end) != '/') {
                    end++;
                }
                return entities(tag.substring(v, end));
            }
            // A rejected match continues the search after it.
            i = eq;
        }
        return def;
    }

    /**
     * Decodes amp, lt, gt, quot, apos, nbsp (as a plain space) and decimal &#NN; forms when the
     * ';' lies within 7 characters of the '&'; any other or unparsable entity, such as a hex one,
     * is copied unchanged.
     */
    private static String entities(String s) {
        if (s.indexOf('&') == -1) {
            return s;
        }
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            if (semi != -1 && semi - i < 8) {
                String e = s.substring(i + 1, semi);
                char r = e.equals("amp") ? '&' : e.equals("lt") ? '<' : e.equals("gt") ? '>' : e.equals("quot") ? '"'
                        : e.equals("nbsp") ? ' ' : e.equals("apos") ? '\'' : 0;
                if (r == 0 && e.startsWith("#")) {
                    try {
                        r = (char) Integer.parseInt(e.substring(1));
                    } catch (NumberFormatException ex) {
                    }
                }
                if (r != 0) {
                    b.append(r);
                    i = semi;
                    continue;
                }
            }
            b.append(c);
        }
        return b.toString();
    }

    // The text of the bytes in the charset the type names, UTF-8 otherwise.
    private static String decode(String type, byte[] data) {
        // "text/html; charset=iso-8859-1" gives "iso-8859-1"; an unsupported charset falls back in
        // the catch to the platform default.
        int cs = type.indexOf("charset=");
        String charset = cs == -1 ? "UTF-8" : type.substring(cs + 8).trim();
        // A character map asked for reads the next page byte for character.
        if (NextPageRequests.charmapRequested) {
            // The request is cleared, so it applies to one page only.
            NextPageRequests.charmapRequested = false;
            charset = "ISO-8859-1";
        }
        try {
            return new String(data, charset);
        } catch (IOException e) {
            return new String(data);
        }
    }

    /**
     * Each line of /pages.txt is space-separated numbers: the first is the page id and the rest
     * its items, so "18 5 6 7" maps 18 to {5, 6, 7}. A page with no line gets an empty array.
     */
    private static int[] getPageItems(int n) {
        if (pageItems == null) {
            pageItems = new Hashtable();
            byte[] data = loadResource("/pages.txt");
            String all = data == null ? "" : new String(data);
            int start = 0;
            while (start < all.length()) {
                int end = all.indexOf('\n', start);
                if (end == -1) {
                    end = all.length();
                }
                String line = all.substring(start, end).trim();
                start = end + 1;
                Vector v = new Vector();
                int p = 0;
                while (p < line.length()) {
                    int q = line.indexOf(' ', p);
                    if (q == -1) {
                        q = line.length();
                    }
                    if (q > p) {
                        v.addElement(Integer.valueOf(line.substring(p, q)));
                    }
                    p = q + 1;
                }
                if (v.size() != 0) {
                    int[] ids = new int[v.size() - 1];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = ((Integer) v.elementAt(i + 1)).intValue();
                    }
                    pageItems.put(v.elementAt(0), ids);
                }
            }
        }
        int[] ids = (int[]) pageItems.get(new Integer(n));
        return ids == null ? new int[0] : ids;
    }

    // Makes the document the one shown, laid out from its scroll position with its first link
    // selected.
    public final void setAppState(AppState doc) {
        // Both entry and shown point at the document, so no load is pending afterwards.
        entry = shown = doc;
        if (doc.isErrorPage) {
            // The routing after an error page, each time it is shown, ends on the page; its
            // source is the failed address.
            Screens.dialog = new Dialog();
            Screens.dialog.type = 16;
            Screens.dialogSource = doc.address;
        }
        // The view starts at the document's own saved position; the selection is cleared before
        // layout.
        scrollY = doc.scrollY;
        selectedIndex = -1;
        focusIndex = -1;
        layout();
        // The first link in view can only be chosen after layout has placed the lines.
        select(null);
        loading = false;
        if (canvas != null) {
            // The wait screen of a reload with the form's data comes down with the page.
            if (reloading) {
                reloading = false;
                canvas.hideWaitScreen(true);
            }
            canvas.updateCommands();
            canvas.repaint();
        }
    }

    // Selects the item with this text, or the first link or field in view when item is null.
    public final void select(Object item) {
        // With null, the first focusable item whose extent overlaps the view is chosen; otherwise
        // the item itself or the first whose text equals item. A non-null item that matches
        // nothing leaves the selection as it was.
        for (int i = 0; shown != null && i < shown.items.length; i++) {
            Object[] it = (Object[]) shown.items[i];
            if (item == null ? focusable(i) && itemBottom(i) > scrollY && itemTop(i) - scrollY < height
                    : item == it || item.equals(it[0])) {
                setSelection(i);
                return;
            }
        }
        if (item == null) {
            setSelection(-1);
        }
    }

    private boolean focusable(int i) {
        return shown.getLink(i) != null || field(i) != null;
    }

    /**
     * Text and link items have two slots; a field item holds its field in slot 2, and image items
     * hold null there.
     */
    private FormField field(int i) {
        Object[] it = (Object[]) shown.items[i];
        return it.length > 2 ? (FormField) it[2] : null;
    }

    private void setSelection(int i) {
        selectedIndex = i;
        FormField f = i == -1 ? null : field(i);
        focusIndex = f == null ? -1 : f.index;
    }

    // ================================================================ layout and paint

    private Font bodyFont() {
        // Falls back to the platform default font when the canvas has none.
        return BrowserCanvas.bodyFont != null ? BrowserCanvas.bodyFont : Font.getDefaultFont();
    }

    private int lineHeightPx() {
        // Two pixels are added between lines.
        return BrowserCanvas.getLineHeight(bodyFont(), false) + 2;
    }

    // Breaks each item's text into lines that fit the content width; an image takes its height.
    private void layout() {
        // Each line is { text, item index, y }. At least 8 px of room; a panel uses its full
        // width, a page leaves room for the scroll bar.
        lines = new Vector();
        if (shown == null) {
            return;
        }
        Font f = bodyFont();
        int room = Math.max(8, (isPanel ? width : contentWidth) - 2 * marginX);
        int top = marginY;
        for (int i = 0; i < shown.items.length; i++) {
            Object[] it = (Object[]) shown.items[i];
            Image img = image(it);
            if (img != null) {
                lines.addElement(new Object[]{"", new Integer(i), new Integer(top)});
                top += img.getHeight() + 2;
                continue;
            }
            String s = (String) it[0];
            do {
                int n = s.length();
                // Cuts back to the last space before the end, or one character when there is none,
                // so a word wider than the room is split by characters; at least one character is
                // kept, so the loop ends. "hello world" too wide cuts at the space at 5, giving
                // "hello" then "world".
                while (n > 1 && BrowserCanvas.stringWidth(f, s.substring(0, n), false) > room) {
                    int space = s.lastIndexOf(' ', n - 1);
                    n = space > 0 ? space : n - 1;
                }
                lines.addElement(new Object[]{s.substring(0, n), new Integer(i), new Integer(top)});
                top += lineHeightPx();
                // The rest is trimmed so the next line does not start with a space.
                s = s.substring(n).trim();
            } while (s.length() > 0);
        }
        // The bottom margin is added to the last line's end.
        docHeight = top + marginY;
        needsLayout = false;
    }

    /**
     * Slot 3 holds the image's index; null when it is not loaded yet or out of range.
     */
    private Image image(Object[] item) {
        if (item.length > 3 && item[3] != null) {
            int n = ((Integer) item[3]).intValue();
            return n < shown.images.length ? shown.images[n] : null;
        }
        return null;
    }

    /**
     * The y of the item's first line, or 0 when it has none.
     */
    private int itemTop(int item) {
        for (int l = 0; l < lines.size(); l++) {
            Object[] line = (Object[]) lines.elementAt(l);
            if (((Integer) line[1]).intValue() == item) {
                return ((Integer) line[2]).intValue();
            }
        }
        return 0;
    }

    /**
     * The end of the item's last line, by line or image height; 0 when it has no line.
     */
    private int itemBottom(int item) {
        int bottom = 0;
        for (int l = 0; l < lines.size(); l++) {
            Object[] line = (Object[]) lines.elementAt(l);
            if (((Integer) line[1]).intValue() == item) {
                Image img = image((Object[]) shown.items[item]);
                bottom = ((Integer) line[2]).intValue() + (img != null ? img.getHeight() + 2 : lineHeightPx());
            }
        }
        return bottom;
    }

    public final void reflow() {
        // Width taken from viewWidth, then laid out again.
        contentWidth = viewWidth - scrollBarWidth;
        layout();
    }

    public final void refresh() {
        layout();
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public final void refreshSpecial() {
        // Only built documents rebuild themselves here.
        if (entry != null) {
            entry.refresh();
        }
    }

    public final void show() {
        Screens.show(canvas);
        refresh();
    }

    /**
     * The page's top is headerOffset, and its bottom edge is shared through viewBottom.
     */
    public final void setSize(int contentHeight) {
        y = headerOffset;
        height = contentHeight;
        viewBottom = y + height;
    }

    public final void setHeight(int h) {
        height = h;
    }

    /**
     * Half-open: the right and bottom edges are outside.
     */
    public final boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public final boolean containsX(int px) {
        return px >= x && px < x + width;
    }

    /**
     * Clipped to the page, and the old clip restored at the end. Lines are in y order, so the loop
     * stops at the first line below the page and skips those above it. A selected image is
     * outlined, a selected text line filled; panels and pages use different palette slots.
     */
    public final void paint(Graphics g) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int[] pal = BrowserCanvas.colorPalette;
        g.clipRect(x, y, width, height);
        if (!isPanel) {
            g.setColor(pal[7]);
            g.fillRect(x, y, width, height);
        }
        Font f = bodyFont();
        int lh = lineHeightPx();
        for (int i = 0; i < lines.size(); i++) {
            Object[] line = (Object[]) lines.elementAt(i);
            int ly = y + ((Integer) line[2]).intValue() - scrollY;
            if (ly > y + height) {
                break;
            }
            int item = ((Integer) line[1]).intValue();
            Object[] it = (Object[]) shown.items[item];
            Image img = image(it);
            if (ly + (img != null ? img.getHeight() : lh) < y) {
                continue;
            }
            boolean selected = item == selectedIndex;
            if (img != null) {
                g.drawImage(img, x + marginX, ly, Graphics.TOP | Graphics.LEFT);
                if (selected) {
                    g.setColor(pal[10]);
                    g.drawRect(x + marginX - 1, ly - 1, img.getWidth() + 1, img.getHeight() + 1);
                }
                continue;
            }
            if (selected) {
                g.setColor(pal[isPanel ? 13 : 10]);
                g.fillRect(x + marginX - 2, ly, width - 2 * marginX + 4, lh);
            }
            boolean link = focusable(item);
            g.setColor(pal[selected ? (isPanel ? 14 : 11) : (isPanel ? 12 : link ? 9 : 8)]);
            BrowserCanvas.drawText(g, f, (String) line[0], x + marginX, ly + 1, Graphics.TOP | Graphics.LEFT, 0, false);
        }
        // The scroll bar shows where the view lies in a page longer than the view.
        if (!isPanel && docHeight > height) {
            int barX = x + width - scrollBarWidth;
            g.setColor(pal[8]);
            g.fillRect(barX + 1, y + scrollY * height / docHeight, scrollBarWidth - 2,
                    Math.max(4, height * height / docHeight));
        }
        g.setClip(cx, cy, cw, ch);
    }

    // ================================================================ keys and pointer

    // Up and down move the focus over links and fields, scrolling the page where none is in
    // view; left and right scroll a screen; FIRE follows the link or edits the field. A page also
    // takes the actions that digits are mapped to, and 125/126 step through the visited pages.
    public final void handleKey(int action, int held) {
        // Actions 1 and 6 move the focus, 2 and 5 scroll a screen less a line, 8 follows; panels
        // stop there. Any other action within keyCodes opens the string id mapped to it.
        if (shown == null) {
            return;
        }
        if (action == 1 || action == 6) {
            moveSelection(action == 6 ? 1 : -1);
        } else if ((action == 2 || action == 5) && !isPanel) {
            scrollTo(scrollY + (action == 5 ? height - lineHeightPx() : lineHeightPx() - height));
            select(null);
        } else if (action == 8) {
            follow();
        } else if (isPanel || canvas == null) {
            return;
        } else if (action == 125 || action == 126) {
            if (action == 125) {
                canvas.selectPrevious();
            } else {
                canvas.selectNext();
            }
        } else if (action >= 0 && action < BrowserCanvas.keyCodes.length) {
            // A digit's mapped action, by the string id the action table gives it.
            canvas.openPage(BrowserCanvas.keyCodes[action]);
            // Returns without the repaint below.
            return;
        }
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public final void sendEvent(int action, int arg) {
        handleKey(action, arg);
    }

    private void scrollTo(int to) {
        // Clamps to 0 through docHeight - height; the max comes last, so a page shorter than the
        // view always sits at 0 (docHeight 150, height 200 gives 0). savedY and viewY follow
        // scrollY.
        scrollY = savedY = viewY = Math.max(0, Math.min(to, docHeight - height));
    }

    // Moves the focus to the next link or field in the direction while it lies within a screen,
    // never to one beyond the view on the other side (with no focus, up starts from the bottom);
    // otherwise the view scrolls by a line.
    private void moveSelection(int dir) {
        // With no focus, up starts from the last item; down starts from item 0.
        int i = selectedIndex == -1 && dir < 0 ? shown.items.length - 1 : selectedIndex + dir;
        // Skips items that are not focusable or lie wholly behind the view in the direction of
        // travel.
        while (i >= 0 && i < shown.items.length && (!focusable(i) || dir > 0 && itemBottom(i) <= scrollY
                || dir < 0 && itemTop(i) >= scrollY + height)) {
            i += dir;
        }
        int step = lineHeightPx();
        // The item found is taken only if it starts within one line past the view's edge;
        // otherwise the view scrolls a line instead.
        if (i >= 0 && i < shown.items.length && (dir > 0 ? itemTop(i) < scrollY + height + step
                : itemBottom(i) > scrollY - step)) {
            setSelection(i);
            // Scrolls so the chosen item is fully in view, with the margin.
            if (itemTop(i) < scrollY) {
                scrollTo(itemTop(i) - marginY);
            } else if (itemBottom(i) > scrollY + height) {
                scrollTo(itemBottom(i) - height + marginY);
            }
        } else {
            scrollTo(scrollY + dir * step);
            // A focus scrolled out of view is dropped.
            if (selectedIndex != -1 && (itemBottom(selectedIndex) <= scrollY || itemTop(selectedIndex) >= scrollY + height)) {
                setSelection(-1);
            }
        }
    }

    // Follows the focused link, or opens the focused field: text in its editor, choices in their
    // list, and a submit button sends its form.
    private void follow() {
        if (selectedIndex < 0 || selectedIndex >= shown.items.length) {
            return;
        }
        FormField f = field(selectedIndex);
        if (f != null && canvas != null) {
            if (f.kind == 'b') {
                // A submit button hands the canvas its captionFont command, as if chosen.
                canvas.commandAction(BrowserCanvas.captionFont, canvas);
            } else if (f.kind == 'c' || f.kind == 'r') {
                // Toggling is given all the fields of the document; submit then rebuilds the
                // labels.
                f.toggle(shown.fields);
                submit(f);
            } else {
                // Other kinds open their own editor.
                f.show(canvas, 0);
            }
            return;
        }
        String action = shown.getLink(selectedIndex);
        if (action != null && canvas != null) {
            // Recorded as visited, then handled by the canvas with the shown address as referrer.
            getVisitedLinks().addElement(action);
            canvas.handleLink(action, shown.getAddress(), null);
        }
    }

    private int itemAt(int py) {
        // at is the document y; the item is the one whose line starts last at or above it, and
        // only counts if at is above that item's bottom, so a tap below the last item gives -1.
        int at = py - y + scrollY;
        int found = -1;
        for (int l = 0; l < lines.size(); l++) {
            Object[] line = (Object[]) lines.elementAt(l);
            if (((Integer) line[2]).intValue() <= at) {
                found = ((Integer) line[1]).intValue();
            }
        }
        return found != -1 && at < itemBottom(found) ? found : -1;
    }

    public final void onPress(int px, int py) {
        int item = itemAt(py);
        if (shown != null && item != -1 && focusable(item)) {
            // The press y goes to pressY for the drag test and to labelY for the scroll steps.
            setSelection(item);
        }
        labelY = pressY = py;
        dragged = false;
    }

    // A tap that did not drag follows what it landed on.
    public final void onRelease(int px, int py) {
        // Only a tap that stayed within 2 px and ends on the item it selected follows it.
        if (shown != null && !dragged && itemAt(py) == selectedIndex) {
            follow();
        }
    }

    public final void onDrag(int px, int py) {
        if (Math.abs(py - pressY) > 2) {
            dragged = true;
        }
        // Scrolls by the move since the last event: a finger moving up 10 px scrolls 10 px further
        // down the page.
        scrollTo(scrollY + labelY - py);
        if (dragged) {
            select(null);
        }
        labelY = py;
    }

    // ================================================================ state

    public final boolean isLoading() {
        return loading;
    }

    public final boolean isReady() {
        return loading;
    }

    // While a load runs, the right key stops it.
    public final boolean isPinned() {
        return loading;
    }

    public final boolean isCancelable() {
        return false;
    }

    public final FormField getField(int i) {
        return shown != null && i >= 0 && i < shown.fields.length ? shown.fields[i] : null;
    }

    // The vertical or horizontal position of the view in lines (unit 1) or pixels.
    public final int position(int axis, int unit) {
        // Unit 1 divides by the line height: scrollY 64 with a 16 px line gives 4.
        int at = axis == 0 ? scrollY : scrollX;
        return unit == 1 ? at / lineHeightPx() : at;
    }

    // ================================================================ field edits, find, structure

    // Puts an edited field into the page; the value it had is kept for undo.
    public final void submit(FormField field) {
        // Every field item's text is rebuilt from its field, not only the one given, then the page
        // is laid out again.
        undoField = field;
        for (int i = 0; shown != null && i < shown.items.length; i++) {
            Object[] it = (Object[]) shown.items[i];
            if (it.length > 2 && it[2] != null) {
                it[0] = ((FormField) it[2]).label();
            }
        }
        refresh();
    }

    // Gives the field edited last the value it had before.
    public final void undo() {
        // One step only: the field is forgotten once restored, and nothing happens when its own
        // undo reports false.
        if (undoField != null && undoField.undo()) {
            submit(undoField);
            undoField = null;
        }
    }

    // Asks for a text and moves the focus to the next item that holds it.
    public final void search() {
        // Starts with the text looked for last, at most 64 characters.
        final TextBox box = new TextBox(getText(54), findText, 64, 0);
        final Command ok = new Command(getText(0), Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(getText(4), Command.BACK, 1));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == ok) {
                    findText = box.getString();
                    find(findText);
                }
                // The page comes back on OK and on Back.
                show();
            }
        });
        Screens.show(box);
    }

    // The first item after the focus whose text holds what is looked for, from the top again
    // when none does; false when no item holds it.
    final boolean find(String what) {
        String low = what.toLowerCase();
        int n = shown == null ? 0 : shown.items.length;
        // Runs round from the item after the focus and ends on the focused one: with 5 items and
        // item 3 focused it checks 4, 0, 1, 2, 3; with none focused, 0 through 4. Empty text finds
        // nothing.
        for (int k = 1; k <= n && low.length() != 0; k++) {
            int i = (Math.max(selectedIndex, -1) + k + n) % n;
            if (shown.itemText(i).toLowerCase().indexOf(low) != -1) {
                setSelection(i);
                scrollTo(itemTop(i) - marginY);
                return true;
            }
        }
        return false;
    }

    // A page that lists the links of the page shown, which Back leaves.
    public final void loadStructure() {
        if (shown == null) {
            return;
        }
        // Only items with an action are listed, as { text, action }.
        Vector v = new Vector();
        for (int i = 0; i < shown.items.length; i++) {
            if (shown.getLink(i) != null) {
                v.addElement(new Object[]{shown.itemText(i), shown.getLink(i)});
            }
        }
        // The current page goes on the back stack when it is complete, so Back returns to it.
        if (shown.valid) {
            shown.scrollY = scrollY;
            back.addElement(shown);
        }
        // The list takes the page's address but is no built page, so act's reload would fetch that
        // address.
        AppState doc = new AppState(canvas, this, shown.getAddress(), null, null);
        doc.title = getText(21) + ": " + shown.getTitle();
        doc.items = toArray(v);
        // The right key opens the link selected.
        doc.active = true;
        doc.leftCommand = BrowserCanvas.bigFont;
        doc.rightCommand = BrowserCanvas.copyMenu;
        doc.valid = doc.ready = true;
        setAppState(doc);
    }

    // Opens what has the focus.
    public final void openSelection() {
        follow();
    }

    // The form data of the fields that have a name, "name=value" joined by '&': those of the
    // pressed button's form, which share its target, and of the submit buttons only that one.
    public static String encodeForm(FormField[] fields, FormField submitter) {
        // With submitter null every named field goes in except buttons; with a submitter, fields
        // of other targets and the other buttons are left out. Each field's encoding is computed
        // once and kept in f.encoded; an empty one adds nothing, and '&' goes only between parts.
        StringBuffer b = new StringBuffer();
        for (int i = 0; fields != null && i < fields.length; i++) {
            FormField f = fields[i];
            if (f.name == null || f.kind == 'b' && f != submitter
                    || submitter != null && (f.target == null ? submitter.target != null : !f.target.equals(submitter.target))) {
                continue;
            }
            if (f.encoded == null) {
                f.encoded = f.encode();
            }
            if (f.encoded.length() != 0) {
                b.append(b.length() == 0 ? "" : "&").append(f.encoded);
            }
        }
        return b.toString();
    }

    // ================================================================ later jobs

    // The bookmark record of a record number.
    public static Object[] getEntry(int recordId) {
        return getBookmark(recordId);
    }

    // The place in the bookmarks of a record number.
    public static int getEntryIndex(int recordId) {
        return recordId;
    }

    // 4 for a folder, 0 for a bookmark.
    public static byte getEntryType(Object[] entry) {
        // The type byte sits in slot 3 of the record.
        return ((Byte) entry[3]).byteValue();
    }

    /**
     * null for any number outside the list.
     */
    public static Object[] getBookmark(int index) {
        return bookmarks != null && index >= 0 && index < bookmarks.size() ? (Object[]) bookmarks.elementAt(index) : null;
    }

    public static void moveBookmark(Object[] record, int from, int to) {
        // The record is removed first, so to counts in the shortened list and is clamped to it.
        bookmarks.removeElementAt(from);
        bookmarks.insertElementAt(record, Math.max(0, Math.min(to, bookmarks.size())));
    }

    // The visited pages' list (36) opens at this record number.
    public static void loadCached(int index) {
        // build selects this record the next time it lists records, then clears it.
        selectedRecord = index;
    }

    // The bookmarks' list (18) opens in the bookmark's folder at this record number.
    public static void loadSaved(int index) {
        // Opening the list in the bookmark's folder makes that folder current for later lists too.
        Object[] b = getBookmark(index);
        if (b != null) {
            AppState.currentPath = (String) b[4];
            selectedRecord = index;
        }
    }

    // Back to the text screen the address list was opened for.
    public static void restoreScreen() {
        // The text screen the canvas keeps as bookmarkOwner is shown again.
        Screens.fromDialog = false;
        Screens.show(Screens.mainView.bookmarkOwner);
    }

    // The stored address list of the text screens.
    public static void loadStrings() {
        // Store "a" in the count-then-strings layout; flush writes it back when it changed.
        Screens.bookmarks = readStrings("a");
    }

    public static void saveAddress() {
        save();
    }

    // The palette as three bytes a colour, which refreshSkin lays over the skin.
    public static void saveColors() {
        // Red, green and blue bytes of each entry in palette order: 0x336699 gives 0x33, 0x66,
        // 0x99; any alpha byte is dropped.
        int[] pal = BrowserCanvas.colorPalette;
        byte[] data = new byte[pal.length * 3];
        for (int i = 0; i < pal.length; i++) {
            data[i * 3] = (byte) (pal[i] >> 16);
            data[i * 3 + 1] = (byte) (pal[i] >> 8);
            data[i * 3 + 2] = (byte) pal[i];
        }
        writeRecord("c", data);
    }

    // Back to the colours last saved.
    public static void restoreColors() {
        // The skin is loaded again, which also takes the saved colours, and the canvas repainted.
        Screens.mainView.loadSkin(true);
        Screens.mainView.repaint();
    }
}
