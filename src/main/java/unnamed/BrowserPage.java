package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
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
    public static String platform = "null", appUserAgent = "null";
    public static String localeKey = "microedition.locale";
    public static String language = "en";
    public static boolean hasAlpha, fixedPalette, flagJ, flagH, flagM, flagL2 = true, flagM2 = true;
    public static boolean sprintPcs, sprintFlag, smsSupported, sonyP910, nokiaE61, nokia6600, nokia6600Group;
    public static boolean nokia6630, nokia6630Group, symbian, isS75, touchEnabled, keyRepeat, nokiaDeviceControl;
    public static boolean pointerMotion, smallScreen, smallScreen2, j2meLarge, jbed, jbedFlag, jbedSmall, ef81;

    // ---- settings
    public static int fontSize = Font.SIZE_SMALL;
    public static int titleFontSize = Font.SIZE_MEDIUM;
    public static int menuPadding = 4;
    public static int scrollBarWidth = 4;
    public static int startDelay = 400;
    public static int softKeyLayout;
    public static int timeZoneOffset;
    public static int connectionMode;
    public static int errorCode = -1;
    public static short imageIndex;
    // The header mode that applySettings starts the canvas in: 2 shows the header and the bar.
    public static int headerMode = 2;
    public static boolean showClock = true, showSeconds, use24Hour = true, showHint = true, shortStatus;
    public static boolean skipStartPage = true, synchronousStartup, homeFirst = true, shadowsEnabled = true;
    public static boolean showStatusHint = true, closeCommandEnabled = true, menuCommandEnabled;
    public static boolean noFullScreen, simpleMode, fullScreen = true, recreateForms, showLoadingAlert;
    public static boolean tabsDisabled, resetOnShow, keepMemoryEstimate = true, estimateFromFree, limitMemory;
    public static boolean useCustomFont, repeatKeys = true, navigationOnly, noHashMode, altBackspace;
    public static boolean backspaceBack = true, percentGaugeEnabled = true, isDebug, skipMiniCheck = true;
    public static boolean miniImage, copyBytes, debugOverlay, debugLog, suppressRepaint, skipRepaint;
    public static boolean pendingReload, needsFlush, keepSession, storesCleared, bookmarksChanged;
    public static long availableMemory, reservedBytes, extraBytes;
    public static String defaultHomePage;
    public static String searchSource = "browser";
    public static String addressHead, addressMiddle, addressTail;
    public static int[] colors, palette;
    public static int ascentOffset, descentOffset, viewBottom;

    // ---- resources, records and renderers
    public static byte[] arrowImageData = loadResource("/ar.png");
    public static byte[] glyphData = loadResource("/gl.png");
    public static RecordStore storage;
    public static Vector bookmarks;
    public static BrowserPage lastPage, regularRenderer, boldRenderer;
    private static String[] strings;
    private static Hashtable ids;
    private static Hashtable pageItems;
    private static Vector history;
    private static Vector visitedLinks;

    // ---- the page
    public final BrowserCanvas canvas;
    public int x, y, width, height, left, top, marginX, marginY, startX, endX, footerWidth, contentWidth;
    public int id, index, state, rotation, zoom = 100, itemIndex, headerOffset, labelX, labelY;
    public int scrollX, scrollY, targetX, targetY, viewX, viewY, savedX, savedY, viewWidth;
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
    private final boolean isPanel;
    // Laid-out lines: { text, item index }.
    private Vector lines = new Vector();
    private Font font;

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
        this(null, 0, 0, 0, 0, 0, 0, false, -1);
        font = Font.getFont(Font.FACE_PROPORTIONAL, bold ? Font.STYLE_BOLD : Font.STYLE_PLAIN, fontSize);
    }

    // ================================================================ string table

    // String n of the table; an id with no text gives "".
    public static String getString(int n) {
        if (strings == null) {
            loadTable();
        }
        return n >= 0 && n < strings.length ? strings[n] : "";
    }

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
        if (strings == null) {
            loadTable();
        }
        Integer n = action == null ? null : (Integer) ids.get(action);
        return n == null ? -1 : n.intValue();
    }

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
        language = locale == null || locale.length() < 2 ? "en" : locale.substring(0, 2).toLowerCase();
    }

    public static String getProperty(String key) {
        return System.getProperty(key);
    }

    // ================================================================ resources

    // The bytes of a resource, or null when it is missing.
    public static byte[] loadResource(String path) {
        InputStream in = BrowserPage.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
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

    public static void openStorage() {
        try {
            storage = MultiME.openRecordStore("s", true, "k");
        } catch (Exception e) {
            storage = null;
        }
    }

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
        return readStrings("eurls");
    }

    public static void saveHistory(Vector typed) {
        writeStrings("eurls", typed);
    }

    // The visited pages, as { address, title } pairs in order of visit.
    public static Vector loadRecent() {
        Vector flat = readStrings("h");
        Vector v = new Vector();
        for (int i = 0; i + 1 < flat.size(); i += 2) {
            v.addElement(new Object[]{flat.elementAt(i), flat.elementAt(i + 1)});
        }
        return v;
    }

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
        } catch (Exception e) {
        }
    }

    public static void restoreSettings() {
        loadSettings();
        applySettings();
    }

    // Puts the loaded settings in force: the header mode, the clock.
    public static void applySettings() {
        BrowserCanvas canvas = Screens.mainView;
        if (canvas == null) {
            return;
        }
        BrowserCanvas.frameCount = headerMode;
        canvas.advanceStartup();
        if (canvas.scheduler != null) {
            canvas.setClockRunning(false);
            canvas.setClockRunning(showClock);
        }
    }

    // The first run stores the defaults, so later runs find them.
    public static void initDefaults() {
        save();
    }

    public static void completeStartup() {
        BrowserCanvas.loaded = true;
        Screens.ready = true;
    }

    // Measures the record stores in the background for the memory figures of the lock screen.
    public static void startBackground() {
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
        needsFlush = false;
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
        byte[] data = readRecord("c");
        if (data != null && data.length >= BrowserCanvas.colorPalette.length * 3) {
            BrowserCanvas.unpackColors(BrowserCanvas.colorPalette, data);
        }
    }

    public static String formatNumber(long bytes) {
        return String.valueOf(bytes >> 10) + getText(159);
    }

    public static Calendar getCalendar() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis() + timeZoneOffset * 3600000L));
        return cal;
    }

    // Fills a pressed or selected area in the highlight colour.
    public static void drawHighlight(Graphics g, int x, int y, int width, int height, boolean light) {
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
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, Math.min(maxWidth, clipWidth), lineHeight());
        drawText(g, s, x, y, anchor, color);
        g.setClip(cx, cy, cw, ch);
    }

    // ================================================================ loading

    public final void load(String url, boolean reload, boolean addHistory, String referrer, String data) {
        stopLoading();
        String address = AppState.isInternal(url) ? url : AppState.normalizeUrl(url);
        AppState doc = new AppState(canvas, this, address, null, data);
        doc.owner[4] = referrer;
        loadStartTime = System.currentTimeMillis();
        if (AppState.isInternal(address)) {
            entry = doc;
            build(doc);
        } else {
            fetch(doc); // pending J8
        }
    }

    public final void setContent(String url, boolean reload, boolean addHistory, String referrer, String data) {
        load(url, reload, addHistory, referrer, data);
    }

    public final void loadUrl(String url, boolean reload, boolean addHistory, String referrer, String data) {
        load(url, reload, addHistory, referrer, data);
    }

    // Shows the document set as entry again, from its own data.
    public final void load() {
        if (entry != null) {
            setAppState(entry);
        }
    }

    private void fetch(AppState doc) {
        // pending J8
    }

    public final void stopLoading() {
        loading = false;
    }

    // Builds a document of the program's own from the string table: its title is the address,
    // its items the strings the page list gives for it.
    public final void build(AppState doc) {
        int n = getCommandIndex(doc.address);
        doc.isLocal = true;
        doc.title = doc.address;
        int[] ids = getPageItems(n);
        Object[] items = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            items[i] = new Object[]{getString(ids[i]), getString(ids[i])};
        }
        doc.items = items;
        doc.data = new byte[0];
        doc.valid = doc.ready = true;
        setAppState(doc);
    }

    // Parses page bytes into the document.
    public final void parse(AppState doc, byte[] data) {
        // pending J8
    }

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

    // Makes the document the one shown, laid out from its top with its first link selected.
    public final void setAppState(AppState doc) {
        entry = doc;
        loading = false;
        scrollY = doc.scrollY;
        selectedIndex = -1;
        layout();
        select(null);
        if (canvas != null) {
            canvas.updateCommands();
            canvas.repaint();
        }
    }

    // Selects the item with this text, or the first link when item is null.
    public final void select(Object item) {
        for (int i = 0; entry != null && i < entry.items.length; i++) {
            Object[] it = (Object[]) entry.items[i];
            if (item == null ? it[1] != null : item == it || item.equals(it[0])) {
                selectedIndex = i;
                return;
            }
        }
    }

    // ================================================================ layout and paint

    private Font bodyFont() {
        return BrowserCanvas.bodyFont != null ? BrowserCanvas.bodyFont : Font.getDefaultFont();
    }

    private int lineHeightPx() {
        return BrowserCanvas.getLineHeight(bodyFont(), false) + 2;
    }

    // Breaks each item's text into lines that fit the content width.
    private void layout() {
        lines = new Vector();
        if (entry == null) {
            return;
        }
        Font f = bodyFont();
        int room = Math.max(8, (isPanel ? width : contentWidth) - 2 * marginX);
        for (int i = 0; i < entry.items.length; i++) {
            String s = (String) ((Object[]) entry.items[i])[0];
            while (s.length() > 0) {
                int n = s.length();
                while (n > 1 && BrowserCanvas.stringWidth(f, s.substring(0, n), false) > room) {
                    int space = s.lastIndexOf(' ', n - 1);
                    n = space > 0 ? space : n - 1;
                }
                lines.addElement(new Object[]{s.substring(0, n), new Integer(i)});
                s = s.substring(n).trim();
            }
        }
        needsLayout = false;
    }

    public final void reflow() {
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
        if (entry != null) {
            entry.refresh();
        }
    }

    public final void show() {
        Screens.show(canvas);
        refresh();
    }

    public final void setSize(int contentHeight) {
        y = headerOffset;
        height = contentHeight;
        viewBottom = y + height;
    }

    public final void setHeight(int h) {
        height = h;
    }

    public final boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public final boolean containsX(int px) {
        return px >= x && px < x + width;
    }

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
        int ly = y + marginY - scrollY;
        for (int i = 0; i < lines.size(); i++, ly += lh) {
            if (ly + lh < y || ly > y + height) {
                continue;
            }
            Object[] line = (Object[]) lines.elementAt(i);
            int item = ((Integer) line[1]).intValue();
            boolean link = entry.getLink(item) != null;
            if (item == selectedIndex) {
                g.setColor(pal[isPanel ? 13 : 10]);
                g.fillRect(x + marginX - 2, ly, width - 2 * marginX + 4, lh);
            }
            g.setColor(pal[item == selectedIndex ? (isPanel ? 14 : 11) : (isPanel ? 12 : link ? 9 : 8)]);
            BrowserCanvas.drawText(g, f, (String) line[0], x + marginX, ly + 1, Graphics.TOP | Graphics.LEFT, 0, false);
        }
        g.setClip(cx, cy, cw, ch);
    }

    // ================================================================ keys and pointer

    public final void handleKey(int action, int held) {
        if (entry == null) {
            return;
        }
        if (action == 1 || action == 6) {
            moveSelection(action == 6 ? 1 : -1);
        } else if (action == 8) {
            follow();
        }
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public final void sendEvent(int action, int arg) {
        handleKey(action, arg);
    }

    // Moves the focus to the next link in the direction, scrolling it into view; without one the
    // view scrolls by a line.
    private void moveSelection(int dir) {
        int i = selectedIndex + dir;
        while (i >= 0 && i < entry.items.length && entry.getLink(i) == null) {
            i += dir;
        }
        if (i >= 0 && i < entry.items.length) {
            selectedIndex = i;
        } else {
            scrollY = Math.max(0, scrollY + dir * lineHeightPx());
        }
        int lh = lineHeightPx();
        for (int l = 0; l < lines.size(); l++) {
            if (((Integer) ((Object[]) lines.elementAt(l))[1]).intValue() == selectedIndex) {
                int top = l * lh + marginY;
                if (top - scrollY < 0) {
                    scrollY = top - marginY;
                } else if (top + lh - scrollY > height) {
                    scrollY = top + lh - height + marginY;
                }
                break;
            }
        }
        scrollY = Math.max(0, scrollY);
    }

    private void follow() {
        String action = entry.getLink(selectedIndex);
        if (action != null && canvas != null) {
            canvas.handleLink(action, entry.getAddress(), null);
        }
    }

    private int itemAt(int py) {
        int l = (py - y - marginY + scrollY) / lineHeightPx();
        return l >= 0 && l < lines.size() ? ((Integer) ((Object[]) lines.elementAt(l))[1]).intValue() : -1;
    }

    public final void onPress(int px, int py) {
        int item = itemAt(py);
        if (entry != null && item != -1 && entry.getLink(item) != null) {
            selectedIndex = item;
        }
        labelY = py;
    }

    public final void onRelease(int px, int py) {
        if (entry != null && itemAt(py) == selectedIndex && Math.abs(py - labelY) < lineHeightPx()) {
            follow();
        }
    }

    public final void onDrag(int px, int py) {
        scrollY = Math.max(0, scrollY + labelY - py);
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
        return entry != null && i >= 0 && i < entry.fields.length ? entry.fields[i] : null;
    }
    // ================================================================ later jobs

    public final int position(int axis, int unit) {
        return axis == 0 ? scrollY : scrollX; // pending J15
    }

    public final void loadStructure() {
        // pending J13
    }

    public final void undo() {
        // pending J13
    }

    public final void search() {
        // pending J13
    }

    public final void openSelection() {
        // pending J13
    }

    public final void submit(FormField field) {
        // pending J12
    }

    public static String encodeForm(FormField[] fields, FormField submitter) {
        return ""; // pending J12
    }

    public static Object[] getEntry(int recordId) {
        return null; // pending J17
    }

    public static int getEntryIndex(int recordId) {
        return -1; // pending J17
    }

    public static byte getEntryType(Object[] entry) {
        return 0; // pending J17
    }

    public static Object[] getBookmark(int index) {
        return null; // pending J17
    }

    public static void moveBookmark(Object[] record, int from, int to) {
        // pending J17
    }

    public static void loadCached(int index) {
        // pending J19
    }

    public static void loadSaved(int index) {
        // pending J19
    }

    public static void restoreScreen() {
        // pending J20
    }

    public static void loadStrings() {
        // pending J20
    }

    public static void saveAddress() {
        // pending J29
    }

    public static void saveColors() {
        // pending J30
    }

    public static void restoreColors() {
        // pending J30
    }
}
