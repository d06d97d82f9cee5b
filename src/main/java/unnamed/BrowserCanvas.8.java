package unnamed;

import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.FakeMIDlet;
import multime.misc.PublicKeys;

/**
 * Canvas that draws the browser pages with optional screen rotation and also runs the visited list
 * and the bookmark screens.
 */
public class BrowserCanvas
extends Canvas
implements CommandListener, Runnable, PublicKeys {
    public boolean dirty2 = false;
    public boolean hasHeaderBar = false;
    public BrowserPage footer;
    public Timer pageTimer;
    private int commandPriority = 1;
    public AppState currentItem;
    /**
     * -1 means no current entry.
     */
    private int currentIndex = -1;
    /**
     * Visited list of {url, title} string pairs, oldest first; null until first used.
     */
    private Vector cachedEntries;
    public BrowserPage[] pages;
    public byte[] dataBuffer;
    public BrowserPage currentPage;
    public int pageIndex;
    public boolean hasFocus;
    public static boolean doubleWidth;
    private Image backBuffer;
    private Sprite cursorSprite;
    public RefreshTask helpOverlay;
    public static boolean flagT;
    public int contentTop;
    public static boolean flagU;
    public BrowserSession session;
    public static boolean debugMode;
    private Image cachedImage;
    private Image bottomShadowImage;
    public boolean busy3;
    private Command cmdOpen;
    private Command cmdEdit;
    private Command bookmarkCommand;
    public static Command cancelCommand;
    private List bookmarkList;
    public BookmarkForm bookmarkOwner;
    private BookmarkForm editForm;
    private boolean editingBookmark;
    /**
     * -1 while no bookmark is being edited.
     */
    private int editIndex = -1;
    private static Command cancelCommand3;
    private static Command cancelCommand4;
    private static Command backCommand4;
    public static Command deleteCommand;
    public static Command backCommand;
    private Command backToListCommand;
    public static int[] altKeys;
    /**
     * Degrees; 90, 180 and 270 swap or mirror the view, any other value is treated as no rotation.
     */
    public static int rotation;
    public static int appState;
    public static boolean exiting;
    public static boolean historyEnabled;
    public static boolean daylightSaving;
    public static Command cmdMenu;

    // Returns the position of the entry's address and title in the visited list, or -1.
    private int historyIndexOf(Object entry) {
        // Any failure, such as an entry that is not an AppState, counts as not found.
        try {
            if (this.cachedEntries != null && entry != null) {
                String url = ((AppState)entry).getUrl(false);
                String title = ((AppState)entry).getTitle();
                for (int i = 0; i < this.cachedEntries.size(); ++i) {
                    String[] item = (String[])this.cachedEntries.elementAt(i);
                    if (item != null && item[0] != null && item[0].equals(url) && item[1] != null && item[1].equals(title)) {
                        return i;
                    }
                }
                return -1;
            }
            return -1;
        }
        catch (Exception exception) {
            return -1;
        }
    }

    private boolean containsEntry(BrowserPage page, Object entry) {
        // Links are turned into their entry before the lookup.
        if (entry != null && entry instanceof PageLink) {
            entry = this.entryFor((PageLink)entry, false);
        }
        if (entry != null && this.historyIndexOf(entry) != -1) {
            return true;
        }
        return false;
    }

    public final boolean removeEntries(BrowserPage page, boolean removeAll) {
        boolean removed = false;
        // Nothing is pruned when history and daylightSaving are both on; currentItem is still
        // cleared and cleanup still runs.
        if ((!historyEnabled || !daylightSaving) && this.entriesOf(page) != null && !this.entriesOf(page).isEmpty()) {
            this.entriesOf(page).trimToSize();
            int i = 0;
            // A do-while is allowed here only because the guard above proves the vector is
            // non-empty on entry; a removal that empties it ends the loop through the size check.
            do {
                removed = false;
                // The index is re-read after every removal, so the element that slid into slot i
                // is examined next because i is stepped back below.
                if (!this.containsEntry(page, this.entriesOf(page).elementAt(i))) {
                    if (historyEnabled) {
                        // Under preserveCurrent the entry at currentIndex is kept.
                        if (AppState.preserveCurrent && this.currentIndex != i || !AppState.preserveCurrent) {
                            Object entry = this.entriesOf(page).elementAt(i);
                            if ((removed = this.entriesOf(page).removeElement(entry)) && this.currentIndex != -1) {
                                --this.currentIndex;
                            }
                        }
                    } else {
                        // Entries here must be AppState; they are disposed before leaving the
                        // vector.
                        AppState state = (AppState)this.entriesOf(page).elementAt(i);
                        state.dispose();
                        removed = this.entriesOf(page).removeElement(state);
                    }
                    // With removeAll false, at most one entry is removed and true means one was.
                    if (!removeAll && removed) {
                        break;
                    }
                    if (removed) {
                        // Stepping back offsets the ++i below; without it the entry that moved
                        // into the freed slot would be skipped.
                        --i;
                    }
                }
                ++i;
            } while (i < this.entriesOf(page).size());
        }
        if (removeAll) {
            this.currentItem = null;
        }
        this.cleanup();
        return removed;
    }

    // Toggles the current entry in the visited list, dropping the oldest one when the list is full.
    private void addToHistory() {
        // Created lazily; clearHistory sets it back to null.
        if (this.cachedEntries == null) {
            this.cachedEntries = new Vector<>(0);
        }
        if (this.currentPage != null && this.currentPage.entry != null && !this.currentPage.entry.excludedFromHistory) {
            int index = this.historyIndexOf(this.currentPage.entry);
            if (index != -1) {
                this.cachedEntries.removeElementAt(index);
                return;
            }
            // Drops the oldest entry, which sits first, to make room; items are {url, title} pairs
            // matched on both fields.
            if (this.cachedEntries.size() >= VectorSorter.historySize) {
                this.cachedEntries.removeElement(this.cachedEntries.firstElement());
            }
            if (this.cachedEntries.size() < VectorSorter.historySize) {
                this.cachedEntries.addElement(new String[]{this.currentPage.entry.getUrl(false), this.currentPage.entry.getTitle()});
            }
        }
    }

    public final boolean removeFromHistory(Object entry) {
        boolean removed = false;
        if (this.cachedEntries != null && !this.cachedEntries.isEmpty() && entry != null) {
            // gc runs whether or not anything was removed.
            this.cachedEntries.trimToSize();
            int index = this.historyIndexOf(entry);
            if (index != -1) {
                this.cachedEntries.removeElementAt(index);
                removed = true;
            }
        }
        System.gc();
        return removed;
    }

    public final boolean clearHistory() {
        boolean cleared = false;
        // Returns false when the history was never created.
        if (this.cachedEntries != null) {
            this.cachedEntries.removeAllElements();
            this.cachedEntries = null;
            cleared = true;
        }
        System.gc();
        return cleared;
    }

    public final void resetPages() {
        // pages must be non-null; slots are nulled before gc so the old pages can be reclaimed
        // before the home page is built.
        for (int i = 0; i < this.pages.length; ++i) {
            this.pages[i] = null;
        }
        System.gc();
        this.createHomePage();
    }

    private void createHomePage() {
        // Always a single-slot array; the page takes the rotated view size, starts at contentTop
        // and uses 4-pixel margins.
        this.pages = new BrowserPage[1];
        this.pageIndex = 0;
        this.currentPage = new BrowserPage(this, this.viewWidth(), this.viewHeight(), 0, this.contentTop, 4, 4, false, this.pageIndex);
        this.pages[this.pageIndex] = this.currentPage;
    }

    public final void updateScreenBuffers() {
        // Old images are released before the new ones are allocated, so both sets are never held
        // at once.
        this.backBuffer = null;
        this.cursorSprite = null;
        this.cachedImage = null;
        this.bottomShadowImage = null;
        // A back buffer exists only while rotated; at rotation 0 it stays null.
        if (rotation != 0) {
            if (doubleWidth) {
                // doubleWidth doubles the buffer width, e.g. 176 gives 352.
                this.backBuffer = Image.createImage(this.viewWidth() << 1, this.viewHeight());
            } else {
                this.backBuffer = Image.createImage(this.viewWidth(), this.viewHeight());
            }
            this.cursorSprite = new Sprite(this.backBuffer);
            this.applyRotation(rotation);
        }
        if (this.currentPage != null) {
            // Geometry matches createHomePage; contentWidth leaves room for the scroll bar.
            this.currentPage.width = this.viewWidth();
            this.currentPage.setHeight(this.viewHeight());
            this.currentPage.left = 0;
            this.currentPage.top = this.contentTop;
            this.currentPage.marginX = 4;
            this.currentPage.marginY = 4;
            this.currentPage.contentWidth = this.currentPage.width - BrowserPage.scrollBarWidth;
            this.currentPage.rotation = rotation;
        }
        this.sizeChanged(this.viewWidth(), this.viewHeight());
    }

    // Width of the drawing area once the screen rotation is taken into account.
    public final int viewWidth() {
        switch (rotation) {
            case 90:
            case 270:
                return this.getHeight();
            default:
                return this.getWidth();
        }
    }

    // Height of the drawing area once the screen rotation is taken into account.
    public final int viewHeight() {
        switch (rotation) {
            case 90:
            case 270:
                return this.getWidth();
            default:
                return this.getHeight();
        }
    }

    /**
     * Maps a physical screen point into view coordinates, the inverse of repaintRotated; at 90
     * degrees with width 240, (10, 20) becomes (20, 230).
     */
    private int rotateX(int x, int y) {
        int result = x;
        switch (rotation) {
            case 90:
                result = y;
                break;
            case 180:
                result = this.getWidth() - x;
                break;
            case 270:
                result = this.getHeight() - y;
                break;
            default:
                break;
        }
        return result;
    }

    private int rotateY(int x, int y) {
        int result = y;
        switch (rotation) {
            case 90:
                result = this.getWidth() - x;
                break;
            case 180:
                result = this.getHeight() - y;
                break;
            case 270:
                result = x;
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * cursorSprite must already exist; only updateScreenBuffers calls this, right after creating
     * it.
     */
    private void applyRotation(int angle) {
        switch (angle) {
            case 90:
                // setTransform keeps the reference pixel where it is, so the position set first
                // stays put; the image's top-left is pinned to the corner it lands in after
                // rotating. 5, 3 and 6 are Sprite.TRANS_ROT90, TRANS_ROT180 and TRANS_ROT270.
                this.cursorSprite.setRefPixelPosition(this.getWidth() - 1, 0);
                this.cursorSprite.setTransform(5);
                return;
            case 180:
                this.cursorSprite.setRefPixelPosition(this.getWidth() - 1, this.getHeight() - 1);
                this.cursorSprite.setTransform(3);
                return;
            case 270:
                this.cursorSprite.setRefPixelPosition(0, this.getHeight() - 1);
                this.cursorSprite.setTransform(6);
                return;
            default:
                return;
        }
    }

    // Repaints a region given in rotated coordinates by mapping it back to the physical screen.
    private void repaintRotated(int x, int y, int width, int height) {
        int screenX = x;
        int screenY = y;
        int screenWidth = width;
        int screenHeight = height;
        // Example at 90 degrees with width 240: view rect (10, 20, 30, 40) repaints screen rect
        // (180, 10, 40, 30).
        switch (rotation) {
            case 90:
                screenX = this.getWidth() - (y + height);
                screenY = x;
                screenWidth = height;
                screenHeight = width;
                break;
            case 180:
                screenX = this.getWidth() - (x + width);
                screenY = this.getHeight() - (y + height);
                screenWidth = width;
                screenHeight = height;
                break;
            case 270:
                screenX = y;
                screenY = this.getHeight() - (x + width);
                screenWidth = height;
                screenHeight = width;
                break;
            default:
                break;
        }
        this.repaint(screenX, screenY, screenWidth, screenHeight);
    }

    private void checkConfig() {
        if (VectorSorter.accountName.length() != 0 && VectorSorter.accountKey.length() != 0) {
            this.openPage(14);
        }
    }

    private void onPageLoaded(BrowserPage visitedPage) {
        // With both flags set, an active session is closed and a fresh one created on every load.
        if (historyEnabled && daylightSaving) {
            if (this.session != null && this.session.active) {
                this.session.close();
            }
            this.resetSession();
            this.session = new BrowserSession();
        }
        if (this.hasFocus) {
            // currentItem replaces the page entry before the history check, so history records
            // currentItem rather than the page's previous entry.
            if (this.currentItem != null) {
                this.currentPage.entry = this.currentItem;
            }
            if (!this.containsEntry(this.currentPage, this.currentPage.entry)) {
                this.addToHistory();
            }
            this.removeEntries(visitedPage, true);
            // The selected item must be read before the list is cleared; it is put back at slot 1
            // behind a null placeholder at slot 0, and selection and scroll both point at it.
            Object savedTarget = this.currentPage.items.elementAt(this.currentPage.selectedIndex);
            this.currentPage.items.removeAllElements();
            this.currentPage.items.addElement(null);
            this.currentPage.items.addElement(savedTarget);
            this.currentPage.selectedIndex = 1;
            this.currentPage.topIndex = 1;
            this.currentPage.redrawPending = true;
            // The link is read before cleanup and hideWaitScreen run; when present, the page loads
            // it instead of repainting.
            String nextUrl = this.currentPage.entry.getLink();
            this.cleanup();
            this.hideWaitScreen(false);
            if (nextUrl != null) {
                this.currentPage.redrawPending = false;
                this.currentPage.loading = true;
                this.currentPage.state = 3;
                this.currentPage.labelX = this.currentPage.position(1, 1);
                this.currentPage.labelY = this.currentPage.position(0, 1);
                this.currentPage.loadUrl(nextUrl, false, false, null, null);
            } else {
                this.repaint();
            }
            // Cleared so the next call takes the reset path below.
            this.hasFocus = false;
        } else {
            this.removeEntries(visitedPage, true);
            this.dirty2 = false;
            this.busy3 = false;
            // Rebuilds a single-slot page array holding only the current page, with no items and
            // no selection.
            this.pages = new BrowserPage[1];
            this.pageIndex = 0;
            this.pages[this.pageIndex] = this.currentPage;
            if (this.currentPage.items != null) {
                this.currentPage.items.removeAllElements();
            }
            this.currentPage.selectedIndex = -1;
            this.currentPage.topIndex = -1;
            this.cleanup();
            this.hideWaitScreen(false);
            this.openPage(48);
        }
        // Cleared on both paths.
        this.currentPage.pendingRequest = null;
        if (VectorSorter.fileApi == 4 && BrowserCanvas.isClassAvailable("f")) {
            f.clearCache();
        }
    }

    private boolean isBusy2() {
        // True while keepCaches is set, appState is 2, or the current entry's link equals one of
        // two labels; cleanup then keeps pageCache and sessionCache.
        AppState currentDoc = this.currentPage == null ? null : this.currentPage.entry;
        return VectorSorter.keepCaches || appState == 2 || currentDoc != null && (currentDoc.getLink().equals(BrowserPage.label(60)) || currentDoc.getLink().equals(BrowserPage.label(130)));
    }

    public final void cleanup() {
        // pageCache survives while isBusy2 holds; renderCache is always dropped.
        if (!this.isBusy2()) {
            VectorSorter.pageCache = null;
        }
        VectorSorter.renderCache = null;
        // sessionCache is kept for encrypted entries, while keepSession is set, or while caches
        // are locked.
        if (!this.isBusy2() && VectorSorter.releaseCaches && !VectorSorter.cachesLocked && this.currentPage != null && this.currentPage.entry != null && !this.currentPage.entry.encrypted && !BrowserPage.keepSession) {
            VectorSorter.sessionCache = null;
        }
        if (VectorSorter.releaseCaches && !VectorSorter.cachesLocked) {
            VectorSorter.responseCache = null;
            AppState.cache = null;
            if (VectorSorter.activeRequest != null && this.currentPage != null && this.currentPage.entry != null && !this.currentPage.entry.encrypted && !BrowserPage.keepSession) {
                // The data is cleared on the request object itself, so any other holder of it
                // loses the data too.
                VectorSorter.activeRequest.data = null;
                VectorSorter.activeRequest = null;
            }
        }
        System.gc();
    }

    public final void stopTimers() {
        // A cancelled java.util.Timer cannot be scheduled again, so the reference is dropped and a
        // new timer must be made.
        if (this.pageTimer != null) {
            this.pageTimer.cancel();
            this.pageTimer = null;
        }
        if (this.helpOverlay != null) {
            this.helpOverlay.cancel();
            this.helpOverlay = null;
        }
    }

    public final void showBookmarks(BookmarkForm owner) {
        // Strings are loaded once on demand; the list is not shown if bookmarks are still missing
        // or no owner is given.
        if (VectorSorter.bookmarks == null) {
            BrowserPage.loadStrings();
        }
        if (VectorSorter.bookmarks == null || owner == null) {
            return;
        }
        // commandPriority is passed as the command type (1 is Command.SCREEN); the third argument
        // orders the commands in the menu, lower first.
        this.cmdOpen = new Command(BrowserPage.text(372), this.commandPriority, 1);
        this.cmdEdit = new Command(BrowserPage.text(182), this.commandPriority, 3);
        cancelCommand4 = new Command(BrowserPage.text(278), this.commandPriority, 7);
        this.bookmarkCommand = new Command(BrowserPage.text(16), this.commandPriority, 2);
        this.bookmarkOwner = owner;
        // 3 is List.IMPLICIT.
        this.bookmarkList = new List(BrowserPage.text(371), 3);
        int itemCount = VectorSorter.bookmarks.size();
        for (int i = 0; i < itemCount; ++i) {
            this.bookmarkList.append((String)VectorSorter.bookmarks.elementAt(i), null);
        }
        // backToListCommand and cancelCommand must be set before this runs; addCommand rejects
        // null.
        this.bookmarkList.addCommand(this.backToListCommand);
        this.bookmarkList.addCommand(this.cmdOpen);
        this.bookmarkList.addCommand(this.bookmarkCommand);
        this.bookmarkList.addCommand(this.cmdEdit);
        this.bookmarkList.addCommand(cancelCommand);
        this.bookmarkList.addCommand(cancelCommand4);
        this.bookmarkList.setCommandListener(this);
        VectorSorter.show(this.bookmarkList);
    }

    private void saveBookmark(String url) {
        if (this.bookmarkOwner != null) {
            this.bookmarkOwner.save(url, VectorSorter.inputMode);
            // The list is dropped so it can be reclaimed once the owner screen is shown.
            this.bookmarkList = null;
            VectorSorter.show(this.bookmarkOwner);
        }
    }

    private void deleteBookmark(int index) {
        // -1 covers an empty selection; the list is rebuilt afterwards so shown indexes match the
        // vector again.
        if (index != -1 && index < VectorSorter.bookmarks.size()) {
            VectorSorter.bookmarks.removeElementAt(index);
            VectorSorter.bookmarksChanged = true;
        }
        this.showBookmarks(this.bookmarkOwner);
    }

    private void showNewBookmark() {
        this.editForm = new BookmarkForm(BrowserPage.text(372), "", VectorSorter.textMaxSize, VectorSorter.textConstraints, 0);
        this.addEditCommands(this.editForm);
        this.editForm.setCommandListener(this);
        VectorSorter.show(this.editForm);
    }

    private void editBookmark(int index) {
        if (index != -1 && index < VectorSorter.bookmarks.size()) {
            this.editingBookmark = true;
            // editIndex tells the later save which slot to overwrite.
            this.editIndex = index;
            this.editForm = new BookmarkForm(BrowserPage.text(372), (String)VectorSorter.bookmarks.elementAt(index), VectorSorter.textMaxSize, VectorSorter.textConstraints, 0);
            this.addEditCommands(this.editForm);
            this.editForm.setCommandListener(this);
            VectorSorter.show(this.editForm);
        }
    }

    private static void addBookmark(String url) {
        // Null input or a missing list is ignored without error.
        if (VectorSorter.bookmarks == null || url == null) {
            return;
        }
        VectorSorter.bookmarks.addElement(url);
        VectorSorter.bookmarksChanged = true;
    }

    private static void setBookmark(String url, int index) {
        // Out-of-range or -1 indexes are ignored.
        if (VectorSorter.bookmarks == null || url == null || index == -1 || index >= VectorSorter.bookmarks.size()) {
            return;
        }
        VectorSorter.bookmarks.setElementAt(url, index);
        VectorSorter.bookmarksChanged = true;
    }

    public static void initPlatform(FakeMIDlet parent) {
        BrowserPage.setLocale(BrowserPage.readLocale(BrowserPage.localeKey));
        BrowserPage.platform = BrowserPage.getProperty("microedition.platform");
        // Lowercased once so the checks below can compare with lowercase; the string "null" stands
        // in when absent so they never hit a null.
        BrowserPage.platform = BrowserPage.platform != null ? BrowserPage.platform.toLowerCase() : "null";
        BrowserPage.appUserAgent = parent.getAppProperty("Operette-UA");
        if (BrowserPage.appUserAgent == null || BrowserPage.appUserAgent.length() == 0) {
            BrowserPage.appUserAgent = "null";
        }
        BrowserPage.deviceType = -1;
        // A Nokia match can still be overwritten by the chain below; within that chain the first
        // match wins.
        if (BrowserPage.platform.indexOf("nokia") != -1 || BrowserPage.platform.equals("siemens_sx1") || BrowserPage.platform.equals("sendo x")) {
            BrowserPage.deviceType = 0;
            if (BrowserPage.platform.indexOf("nokiae61") != -1) {
                BrowserPage.nokiaE61 = true;
            }
        }
        if (BrowserPage.platform.indexOf("palm") != -1) {
            BrowserPage.deviceType = 7;
        } else if (BrowserCanvas.isClassAvailable("com.siemens.mp.lcdui.Image")) {
            BrowserPage.deviceType = 2;
        } else if (BrowserPage.platform.indexOf("sonyericsson") != -1 || BrowserPage.platform.equals("symbian os") || BrowserPage.getProperty("com.sonyericsson.IMEI") != null || BrowserPage.getProperty("com.sonyericsson.imei") != null) {
            BrowserPage.deviceType = 3;
        } else if (BrowserCanvas.isClassAvailable("com.motorola.phonebook.PhoneBookRecord") || BrowserCanvas.isClassAvailable("com.motorola.Dialer") || BrowserCanvas.isClassAvailable("com.motorola.phone.Dialer") || BrowserCanvas.isClassAvailable("com.motorola.graphics.j3d.Light") || BrowserCanvas.isClassAvailable("com.motorola.lwt.ComponentScreen") || BrowserCanvas.isClassAvailable("com.motorola.game.GameScreen") || BrowserCanvas.isClassAvailable("com.motorola.funlight.FunLight") || BrowserCanvas.isClassAvailable("com.motorola.multimedia.Lighting") || BrowserCanvas.isClassAvailable("com.motorola.io.ConnectorEvent") || BrowserCanvas.isClassAvailable("com.motorola.extensions.ScalableJPGImage") || BrowserPage.getProperty("batterylevel") != null || BrowserPage.getProperty("BatteryLevel") != null) {
            BrowserPage.deviceType = 1;
        } else if (BrowserCanvas.isClassAvailable("com.samsung.util.AudioClip") || BrowserCanvas.isClassAvailable("com.samsung.util.LCDLight") || BrowserCanvas.isClassAvailable("com.samsung.util.SM") || BrowserCanvas.isClassAvailable("com.samsung.util.SMS") || BrowserCanvas.isClassAvailable("com.samsung.util.Vibration")) {
            BrowserPage.deviceType = 4;
        }
        BrowserPage.alphaLevels = FakeDisplay.getDisplay(parent).numAlphaLevels();
        BrowserPage.hasAlpha = BrowserPage.alphaLevels > 2;
        BrowserPage.colorCount = FakeDisplay.getDisplay(parent).numColors();
        // Every later deviceType test depends on the detection above, so this order must hold.
        if (BrowserPage.deviceType == 0 && BrowserPage.platform.indexOf("3220") != -1 || BrowserPage.deviceType == 7) {
            BrowserPage.fixedPalette = true;
        }
        if (BrowserPage.deviceType == 1) {
            BrowserPage.flagJ = true;
        }
        String profiles = BrowserPage.getProperty("microedition.profiles");
        if (BrowserCanvas.isClassAvailable("com.sprintpcs.util.System") || profiles != null && profiles.indexOf("SPRINTPCS-1.0") != -1) {
            BrowserPage.sprintPcs = true;
            BrowserPage.sprintFlag = true;
        }
        // SMS support is only probed on non-Sprint devices.
        if (!BrowserPage.sprintFlag) {
            BrowserPage.smsSupported = BrowserCanvas.isClassAvailable("javax.wireless.messaging.MessageConnection") && BrowserCanvas.isClassAvailable("javax.wireless.messaging.TextMessage");
        }
        if (BrowserPage.deviceType == 7) {
            BrowserPage.flagM = true;
        }
        if (BrowserPage.platform.startsWith("sonyericssonp910")) {
            BrowserPage.sonyP910 = true;
            VectorSorter.p910Detected = true;
        }
        if (BrowserPage.deviceType == 7) {
            BrowserPage.keyDelayFirst = 1000;
            BrowserPage.keyDelayRepeat = 2000;
        }
        if (BrowserPage.platform.startsWith("nokia6600/")) {
            BrowserPage.nokia6600 = true;
        }
        if (BrowserPage.platform.startsWith("nokia6600/") || BrowserPage.platform.startsWith("nokia6670/") || BrowserPage.platform.startsWith("nokia7610/") || BrowserPage.platform.startsWith("nokia3230/")) {
            BrowserPage.nokia6600Group = true;
        }
        if (BrowserPage.platform.startsWith("nokia6630/")) {
            BrowserPage.nokia6630 = true;
        }
        if (BrowserPage.platform.startsWith("nokia6630/") || BrowserPage.platform.startsWith("nokia6280/")) {
            BrowserPage.nokia6630Group = true;
        }
        if (BrowserPage.platform.equals("symbian os")) {
            BrowserPage.symbian = true;
        }
        if (BrowserPage.platform.trim().equals("nokia6600/3.42.1")) {
            BrowserPage.flagL2 = false;
        }
        if (BrowserPage.platform.trim().equals("Nokia6600/3.42.1")) {
            BrowserPage.flagM2 = false;
        }
        BrowserPage.touchEnabled = true;
        BrowserPage.keyRepeat = true;
        BrowserPage.fileApi = -1;
        // 4 is only a default; any file-connection class found below overrides it, Motorola
        // classes taking precedence over the standard one.
        if (BrowserCanvas.isClassAvailable("f")) {
            BrowserPage.fileApi = 4;
        }
        if (BrowserCanvas.isClassAvailable("com.motorola.io.file.FileConnection")) {
            BrowserPage.fileApi = 5;
        } else if (BrowserCanvas.isClassAvailable("com.motorola.io.FileConnection")) {
            BrowserPage.fileApi = 1;
        } else if (BrowserCanvas.isClassAvailable("javax.microedition.io.file.FileConnection")) {
            BrowserPage.isS75 = BrowserPage.platform.toUpperCase().indexOf("S75") != -1 || BrowserPage.platform.toUpperCase().indexOf("SL75") != -1;
            BrowserPage.fileApi = 3;
        } else if (BrowserCanvas.isClassAvailable("com.siemens.mp.io.file.FileConnection")) {
            BrowserPage.fileApi = 2;
        }
        // Copied for onPageLoaded, which reads VectorSorter.fileApi.
        VectorSorter.fileApi = BrowserPage.fileApi;
        if (Audio.enabled) {
            exiting = true;
            BrowserPage.nokiaDeviceControl = BrowserCanvas.isClassAvailable("com.nokia.mid.ui.DeviceControl");
        }
    }

    /**
     * Reads deviceType and platform, so it must run after initPlatform.
     */
    private static void detectCapabilities(FakeMIDlet parent, Canvas canvas) {
        int screenWidth = canvas.getWidth();
        int screenHeight = canvas.getHeight();
        int colors = FakeDisplay.getDisplay(parent).numColors();
        int alphaLevels = FakeDisplay.getDisplay(parent).numAlphaLevels();
        boolean hasRepeatEvents = canvas.hasRepeatEvents();
        BrowserPage.pointerMotion = canvas.hasPointerMotionEvents();
        String config = BrowserPage.getProperty("microedition.configuration");
        boolean isCldc11 = config != null && config.indexOf("CLDC-1.1") != -1;
        // deviceType 3 counts exactly 176 pixels as small; types 0 and 2 need less than 176.
        if (BrowserPage.deviceType == 2 && screenWidth < 176 || BrowserPage.deviceType == 0 && screenWidth < 176 || BrowserPage.deviceType == 3 && screenWidth <= 176) {
            BrowserPage.smallScreen = true;
        }
        if (BrowserPage.deviceType == 4 && BrowserPage.platform.equals("j2me") && alphaLevels == 2 && isCldc11 && screenWidth == 240 && screenHeight == 286 && colors == 65536) {
            BrowserPage.j2meLarge = true;
        }
        if (BrowserPage.deviceType == -1 && BrowserPage.sprintPcs) {
            if (hasRepeatEvents && alphaLevels == 256) {
                BrowserPage.repeatKeys = true;
            } else if (hasRepeatEvents) {
                BrowserPage.repeatKeys = true;
            }
        }
        if (BrowserPage.deviceType == 4) {
            BrowserPage.keyCode = 197;
            if (screenWidth == 128 && screenHeight == 144 || screenWidth == 176 && screenHeight == 204) {
                BrowserPage.smallScreen2 = true;
            }
        }
        if (BrowserPage.deviceType == 5 || BrowserPage.deviceType == -1 && BrowserPage.platform.equals("jbed")) {
            BrowserPage.jbed = true;
            BrowserPage.jbedFlag = true;
            if (BrowserPage.platform.equals("jbed") && screenWidth == 128 && (screenHeight == 110 || screenHeight == 142)) {
                BrowserPage.jbedSmall = true;
            }
            BrowserPage.flagH = true;
        }
        if (BrowserPage.platform.equals("sxg75") || BrowserPage.platform.indexOf("ef81") != -1 || BrowserPage.deviceType == -1 && BrowserPage.platform.equals("j2me")) {
            BrowserPage.ef81 = true;
        }
    }

    /**
     * Only exceptions are caught; a linkage Error thrown while loading still propagates.
     */
    public static boolean isClassAvailable(String name) {
        try {
            Class.forName(name);
            return true;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Values below 10 get a leading zero: 7 gives "07", 12 gives "12".
     */
    private static String twoDigits(int value) {
        if (value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

}
