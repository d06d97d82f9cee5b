package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The page document: its address, title, items (text and links), form fields and images, the
 * bytes it was built from, and the flags that say what kind of page it is. The statics hold the
 * request state shared by all pages and the bookmark folder path.
 */
public class AppState {
    // Shared request and navigation state.
    public static boolean busy, blocked, loading, saving, moving, locked, inputActive;
    // The limit on the addresses a session may open through links and the address box is in force.
    public static boolean limitEnabled = true;
    public static boolean needsRefresh, preserveCurrent, hideSeconds;
    public static int requestCount;
    public static int pendingRequest = -1;
    public static char[] pendingText;
    public static String currentPath = "/";
    public static Vector pathStack;
    // Bytes of the page read or rebuilt last, which a stored record of it takes.
    public static PageBytes cache;

    public BrowserPage page;
    public String address;
    public String title;
    public String type = "";
    public String name;
    public String baseAddress;
    // The request: { address, title, method, data, referrer }.
    public Object[] owner;
    public Object extra;
    public byte[] data;
    // Each item is { text, action }; the action is null for plain text.
    public Object[] items = new Object[0];
    public int[] recordIds;
    public FormField[] fields = new FormField[0];
    public Image icon;
    public Image[] images = new Image[0];
    public int imageCount;
    public Image snapshot;
    public int offset;
    public char[] source;
    public int index = -1;
    public int savedX, savedY, scrollX, scrollY;
    public int phase, uploadTotal = -1, uploadDone = -1, done, total;
    public boolean waiting, valid, ready, pending, pendingLoad, encrypted, excludedFromHistory, isFile;
    public boolean isLocal, isCached, isSaved, isPost, isDialog, isBackgroundLoad, hasPendingSubmit;
    public boolean isErrorPage, isDisplayable = true;
    // A document with active set brings its own soft keys.
    public boolean active;
    public BitmapFont leftCommand, rightCommand;

    public AppState(BrowserCanvas canvas, BrowserPage page, String address, String name, String data) {
        this.page = page;
        this.address = address;
        this.name = name;
        this.baseAddress = address;
        this.owner = new Object[]{address, null, null, data, null};
        if (cache == null) {
            cache = new PageBytes();
        }
    }

    public final String getAddress() {
        return address;
    }

    public final String getName() {
        return address;
    }

    public final String getPath() {
        return address;
    }

    public final String getUrl() {
        return address;
    }

    public final String getLink() {
        return address;
    }

    // The address with the form data that was sent for it, which tells two posts apart.
    public final String getUrl(boolean withData) {
        String data = (String) owner[3];
        return withData && data != null ? address + '?' + data : address;
    }

    public final String getName(boolean withData) {
        return getUrl(withData);
    }

    public final String getKey(boolean withData) {
        return getUrl(withData);
    }

    public final String getTitle() {
        return isBlank(title) ? address : title;
    }

    public final String getType() {
        return type;
    }

    public final boolean isLocal() {
        return isLocal;
    }

    public final int getDone() {
        return done;
    }

    public final int getTotal() {
        return total;
    }

    public final String itemText(int i) {
        return (String) ((Object[]) items[i])[0];
    }

    // The action of item i, or null when the index is out of range or the item is plain text.
    public final String getLink(int i) {
        return i >= 0 && i < items.length ? (String) ((Object[]) items[i])[1] : null;
    }

    // The stored record behind item i of a bookmark or history page, or -1.
    public final int getRecordId(int i) {
        return recordIds != null && i >= 0 && i < recordIds.length ? recordIds[i] : -1;
    }

    // Builds the document again from its address, as a new visit would.
    public final void refresh() {
        if (page != null && isLocal) {
            page.build(this);
        }
    }

    public final void dispose() {
        images = new Image[0];
        snapshot = null;
        data = null;
    }

    // Parses the document from bytes read back out of a stored record.
    public final void loadFrom(PageLoader loader) throws java.io.IOException {
        data = loader.readAll();
        page.parse(this, data);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isEmptyName(String s) {
        return s == null || s.length() == 0;
    }

    // Addresses the program builds itself are the strings of its string table.
    public static boolean isInternal(String address) {
        return address != null && BrowserPage.getCommandIndex(address) != -1;
    }

    // A typed address comes as "0/" and the text; it gets http:// when it names no scheme.
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (url.startsWith("0/")) {
            url = url.substring(2);
        }
        if (isInternal(url) || url.indexOf("://") != -1 || url.startsWith("rms:")) {
            return url;
        }
        return "http://" + url;
    }

    public static String shortenUrl(String url) {
        if (url.startsWith("http://")) {
            url = url.substring(7);
        }
        if (url.startsWith("www.")) {
            url = url.substring(4);
        }
        return url;
    }
}
