package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.misc.PublicKeys;

/**
 * Canvas that dispatches link actions, keeps the tab pages and walks bookmark folders.
 */
public class BrowserCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    public boolean dirty2 = false;
    public static int currentState;
    private Image image;
    private Sprite sprite;
    private static boolean fullScreen;
    private boolean repaintNeeded;
    public static boolean debugMode;
    public static boolean exiting;
    public boolean hasFocus;
    public PageStore currentItem;
    public static MenuItem mainMenu;
    public static MenuItem optionsMenu;
    public static Command backCommand;
    private static Command cancelCommand;
    private static Command backCommand2;
    public static Command cancelCommand3;
    public static Command exitCommand;
    public static Command cmdMenu;
    public static Command deleteCommand;
    public static Command copyCommand;
    public static Command selectCommand;
    private boolean stopped;
    public boolean fullscreen = false;
    public static int[] keyCodes;
    public static int[] keyActions;
    public static int[] keyStates;
    private int lastKey2 = -1;
    public static MenuItem okMenu;
    public static MenuItem selectMenu;
    private TextBox numberInputBox;
    private boolean needsRefresh;
    private BrowserPage dialogPanel;
    private BrowserPage leftPanel;
    private BrowserPage bottomLeftItem;
    private BrowserPage downItem;
    private BrowserPage alertDialog;
    private BrowserPage choiceDialog;
    private BrowserPage centerItem;
    private BrowserPage bottomPanel;
    private BrowserPage bottomRightItem;
    public FakeDisplay display;
    public BrowserPage currentPage;
    public BrowserPage[] pages;
    public int pageIndex;
    public boolean busy3;
    public boolean isShowing;
    public boolean hasHeaderBar = false;
    public boolean isPaused;
    public BrowserPage clipboardPage;
    public BrowserPage footer;
    private BrowserPage bookmarkPage;
    public Browser browser;
    public int contentTop;
    public static MenuItem backCommand3;
    private static MenuItem shortcutMenu;
    private static MenuItem historyMenu;
    private static MenuItem backMenu;
    public static MenuItem cancelCommand2;
    public static MenuItem confirmMenu;
    public static MenuItem formMenu;
    public static MenuItem searchMenu;
    public String statusText;
    private int recordIndex;
    private boolean loading;
    private static boolean initialized;
    private static boolean pointerChecked;
    private List historyList;
    public PageHandler handler;
    private Command backToListCommand;
    private Command homeCommand;
    public TextScreen bookmarkOwner;
    private boolean busy;

    public final void handleLink(String presetAction, String title, String link) {
        Screens.progress.setVisible(false);
        // Only external actions count. The counter is compared before it is incremented and only
        // grows while limitEnabled is set. Once it has passed 16, every further external action is
        // replaced by string 48.
        if (!PageStore.isInternal(presetAction)
                && !presetAction.startsWith("rms:")
                && !presetAction.startsWith("file://")) {

            // has it reached a cutoff limit?
            if (PageStore.limitEnabled
                    && PageStore.requestCount++ > 16) {
                presetAction = BrowserPage.getString(48);

            }
        }

        // An empty, null or shorter-than-3 action falls back to string 48.
        if (presetAction == null || presetAction.length() < 3) {
            presetAction = BrowserPage.getString(48);
        }

        int index = BrowserPage.getCommandIndex(presetAction);

        // Dialog actions are handled here and return before panels are closed or the canvas is
        // shown, so a dialog opens over whatever is on screen.
        switch (index) {

            case 17:

                showAlertDialog(presetAction);
                return;

            case 28:

                commandAction(backMenu, this);
                return;

            case 51:

                showInputDialog(presetAction);
                return;

            case 52:

                new Thread(new RefreshTask(this, 9)).start();
                return;

            case 56:

                showPromptDialog(presetAction);
                return;

            case 57:

                showErrorDialog(presetAction);
                return;

            case 59:

                showChoiceDialog(presetAction);
                return;

            case 85:

                showHintDialog(presetAction);
                return;

            case 86:

                showNoticeDialog(presetAction);
                return;

            case 103:

                showInfoDialog(presetAction);
                return;

            case 104:

                showConfirmPrompt(presetAction);
                return;

            case 107:

                showWarningDialog(presetAction);
                return;
        }

        // Any open panel, or a paused state, is closed before a non-dialog action runs.
        if (this.choiceDialog != null || this.alertDialog != null
                || this.downItem != null || this.centerItem != null
                || this.bottomPanel != null || this.bottomRightItem != null
                || this.bookmarkPage != null || this.bottomLeftItem != null
                || this.dialogPanel != null || this.leftPanel != null
                || this.isPaused) {
            this.closePanels();
        }

        if (this.display != null) {
            Screens.show(this);
        }

        switch (index) {

            case 0:
                {
                    int recordId = currentPage.currentPage.getRecordId(
                            currentPage.selectedIndex);

                    Object[] entry = BrowserPage.getEntry(recordId);

                    byte entryType;
                    entryType = BrowserPage.getEntryType(entry);

                    // Only type 4 entries are descended into; other types are ignored here.
                    if (entryType == 4) {
                        appendToPath(entry);
                    }

                    return;
                }

            case 5:

                commandAction(cancelCommand2, this);
                return;

            case 6:

                popPath();

                return;

            case 7:

                // -1 means no record is under the selection.
                this.recordIndex = this.currentPage.currentPage
                        .getRecordId(this.currentPage.selectedIndex);
                if (recordIndex != -1) {
                    startRecording();
                }

                return;

            case 8:

                moveEntry(BrowserPage.getEntryIndex(this.currentPage.currentPage
                        .getRecordId(this.currentPage.selectedIndex)));

                return;

            case 11:

                this.recordIndex = this.currentPage.currentPage
                        .getRecordId(this.currentPage.selectedIndex);
                if (recordIndex != -1) {
                    Object[] record = BrowserPage.getEntry(recordIndex);
                    // The normalized URL is written back into the stored record. hostInfo is
                    // title, a NUL separator, then the URL, with an empty URL part for internal
                    // addresses.
                    record[0] = PageStore.normalizeUrl((String) record[0]);

                    String hostInfo = new StringBuffer(
                            (String) record[1]).append('\0').append(
                            PageStore.isInternal((String) record[0]) ? "" : record[0]).toString();

                    this.currentPage.load(BrowserPage.getString(27), false,
                            false, title, hostInfo);
                }

                return;

            case 15:

                checkConfig();

                return;

            case 16:

                // Export runs only with more than two bookmarks.
                if (BrowserPage.bookmarks != null
                        && BrowserPage.bookmarks.size() > 2) {
                    Screens.prepareExport();
                    Exporter.export(BrowserPage.bookmarks);
                }

                return;

            case 21:

                this.currentPage.loadStructure();

                return;

            case 29:

                Screens.reset();
                Screens.openDisplaySettings();

                return;

            case 32:

                this.currentPage.undo();

                return;

            case 37:

                Screens.reset();
                Screens.openHelp();

                return;

            case 38:

                Screens.reset();
                Screens.openMainMenu();

                return;

            case 43:

                commandAction(shortcutMenu, this);
                return;

            case 44:

                showMainMenu();

                return;

            case 54:

                this.currentPage.search();

                return;

            case 61:

                // On file pages this turns fileName into a full file URL, and the change stays in
                // Screens.fileName after saving.
                Screens.fileName = currentPage.currentPage.isFile ? ("file:///"
                        + Screens.currentDir + Screens.fileName) : Screens.fileName;

                Screens.saveFile();
                refreshCaptions();

                return;

            case 62:

                this.currentItem = currentPage.currentPage;
                Screens.open(5);

                return;

            case 63:

                Screens.open(6);

                return;

            case 64:

                Screens.reset();
                Screens.manager.owner = this;
                Screens.manager.open();

                return;

            case 65:

                Screens.reset();

                Screens.sortRequested = true;
                Screens.manager.sort(false, false);

                return;

            case 66:

                Screens.reset();

                Screens.sortRequested = true;
                Screens.manager.sort(true, false);

                return;

            case 67:

                this.currentItem = currentPage.currentPage;
                Screens.open(12);

                return;

            case 68:

                Screens.reset();
                Screens.manager.showMore();

                return;

            case 69:

                Screens.open(2);

                return;

            case 71:

                this.hasFocus = false;
                this.currentPage.load(BrowserPage.getString(23), false, false, null, null);

                return;

            case 72:

                showBrowser();
                return;

            case 73:

                Screens.reset();
                Screens.manager.owner = this;
                Screens.manager.showOptions();

                return;

            case 74:

                Screens.reset();
                Screens.manager.showToast();

                return;

            case 77:

                Screens.reset();

                // The manager keeps its owner only when that owner is defaultOwner; otherwise this
                // canvas becomes the owner.
                if (Screens.manager.owner == null
                        || Screens.manager.owner != Screens.manager.defaultOwner) {
                    Screens.manager.owner = this;
                }

                Screens.manager.showBookmarks();

                return;

            case 78:

                Screens.reset();
                Screens.manager.reset();

                return;

            case 80:

                Screens.storage.warningEnabled = false;

                this.commandAction(okMenu, this);

                return;

            case 81:

                Screens.storage.checkFreeSpace();

                return;

            case 82:

                AppState2.charmapRequested = true;
                commandAction(okMenu, this);
                return;

            case 87:

                Screens.editor.addItem();

                return;

            case 88:

                Screens.editor.moveUp();

                return;

            case 89:

                PathCheck.open(2);

                return;

            case 90:

                PathCheck.open(1);

                return;

            case 91:

                PathCheck.open(0);

                return;

            case 92:

                Screens.editor.detectKey();

                return;

            case 93:

                Screens.editor.startLayout();

                return;

            case 94:

                Screens.editor.forward();

                return;

            case 95:

                Screens.editor.rescale();

                return;

            case 96:

                Screens.editor.printQuestion();

                return;

            case 97:
                {
                    String hostName = Screens.currentDir;
                    String additionalInfo = Screens.editor.hostName;

                    String hostInfo = new StringBuffer().append(hostName).append('\0').append(
                            additionalInfo).toString();

                    this.currentPage.load(BrowserPage.getString(97), false, false, title, hostInfo);
                    return;
                }

            case 98:

                Screens.editor.removePadding();

                return;

            case 99:

                Screens.editor.addPadding();

                return;

            case 101:

                Screens.editor.showHostName();

                return;

            case 105:

                addToHistory();
                repaint();

                return;

            case 108:

                setPage(-2);

                return;

            case 109:

                // New tabs are limited by maxPages and blocked entirely while tabs are disabled.
                if (pages.length < Screens.maxPages && !BrowserPage.tabsDisabled) {
                    addPage();
                }

                return;

            case 110:

                removePage();

                return;

            case 111:

                showPageList();

                return;

            case 112:

                // busy3 always mirrors the new isShowing value.
                busy3 = isShowing = !isShowing;
                repaint();

                return;

            case 113:

                if (pages.length < Screens.maxPages) {
                    openEntry(currentPage.currentPage);
                }

                return;

            case 115:

                // The header bar can be switched on only when the page has entries, but it can
                // always be switched off. Clearing cached and resetting contentTop makes the next
                // paint relayout with the new top.
                boolean loaded = (getEntries(this.currentPage) != null && !getEntries(
                        this.currentPage).isEmpty());

                if (loaded || hasHeaderBar) {
                    hasHeaderBar = !hasHeaderBar;

                    if (hasHeaderBar) {
                        updateCache(this.currentPage,
                                this.currentPage.currentPage);
                    }

                    this.needsRefresh = true;
                }

                if (this.currentPage != null) {
                    this.currentPage.cached = false;

                }

                this.resetContentTop();
                this.repaint();

                return;

            case 116:

                this.recordIndex = this.currentPage.currentPage
                        .getRecordId(this.currentPage.selectedIndex);
                if (recordIndex != -1) {
                    // History is read from its end: recordIndex 0 is the last element. With 5
                    // entries, recordIndex 1 selects element 3.
                    Object[] record = ((Object[]) (BrowserPage.getHistory()
                            .elementAt(BrowserPage.getHistory().size()
                                    - recordIndex - 1)));

                    record[0] = PageStore.normalizeUrl((String) record[0]);

                    String hostInfo = new StringBuffer(
                            (String) record[1]).append('\0').append(
                            (PageStore.isInternal((String) record[0])) ? "" : record[0]).toString();

                    this.currentPage.load(BrowserPage.getString(116),
                            false, false, title, hostInfo);
                }

                return;

            case 117:

                if (currentPage != null) {
                    this.currentPage.load(BrowserPage.getString(24), false, false, null, null);
                }

                return;

            case 118:

                Screens.editor.clearText();

                return;

            case 119:
                Screens.editor.apply();

                return;

            case 120:

                commandAction(formMenu, this);
                Screens.open(15);

                return;

            case 121:

                // The wait screen covers the memory collection before page 70 opens.
                this.showWaitScreen(true);
                collectMemory(true);
                this.hideWaitScreen(false);

                this.openPage(70);

                return;

            case 123:

                if (currentPage != null) {
                    TextScreen.pendingUrl = PageStore
                            .normalizeUrl(currentPage.currentPage.isFile ? ("file:///" + Screens.currentDir + Screens.fileName)
                                    : Screens.fileName);
                }

                return;

            case 128:

                Screens.editor.mode = 6;
                Screens.editor.addItem();

                return;

            default:

                this.currentPage.load(presetAction, false, true, title, link);

                return;
        }

    }

    /**
     * -2 means the next tab, wrapping to the first. Does nothing while PageStore.locked is set.
     * Scroll and state of the outgoing page are saved before the switch.
     */
    public final void setPage(int pageNum) {
        if (PageStore.locked) {
            return;
        }

        int col = this.pageIndex;

        if (pageNum == -2) {
            this.pageIndex++;

        } else {
            this.pageIndex = pageNum;
        }

        clampPageIndex();

        if (currentPage != null && currentPage.currentPage != null) {
            currentPage.state = BrowserCanvas.currentState;
            currentPage.currentPage.scrollX = currentPage.scrollX;
            currentPage.currentPage.scrollY = currentPage.scrollY;
        }

        // The outgoing page must be written back to its old slot before activatePage replaces
        // currentPage. col holds the index from before the change.
        pages[col] = currentPage;
        activatePage();

        // fullScreen is cleared whenever the newly active page was saved in a different state.
        if (currentPage != null && currentPage.state != currentState) {

            BrowserCanvas.fullScreen = false;
        }

    }

    private void restoreCurrentPage() {
        if (pages[pageIndex] != null) {
            currentPage = pages[pageIndex];
        } else {

            createPage();
        }
    }

    private void activatePage() {
        this.restoreCurrentPage();

        if (currentPage != null) {
            String spec = "";
            currentPage.active = true;

            if (currentPage.currentPage != null) {
                // Scroll and target are set together so the restored page does not scroll from its
                // previous position.
                currentPage.targetX = currentPage.scrollX = currentPage.currentPage.scrollX;
                currentPage.targetY = currentPage.scrollY = currentPage.currentPage.scrollY;

                spec = currentPage.currentPage.getUrl();
            }

            // spec stays "" when the page has nothing loaded, which leads to a plain refresh.
            if (spec.startsWith(BrowserPage.getString(9))
                    || spec.equals(BrowserPage.getString(83))
                    || spec.equals(BrowserPage.getString(69))) {
                currentPage.refreshSpecial();
            } else {
                currentPage.refresh();
            }

            currentItem = currentPage.currentPage;
        }
    }

    /**
     * Saves the outgoing page, then grows the array by one and makes the new last slot current.
     * For example, 3 tabs become 4 with pageIndex 3.
     */
    private void addPage() {
        if (PageStore.locked) {
            return;
        }

        int col = this.pageIndex;

        if (currentPage != null && currentPage.currentPage != null) {
            currentPage.state = BrowserCanvas.currentState;

            currentPage.currentPage.scrollX = currentPage.scrollX;
            currentPage.currentPage.scrollY = currentPage.scrollY;
        }

        pages[col] = currentPage;
        this.pageIndex = pages.length;

        BrowserPage[] temp = new BrowserPage[this.pageIndex + 1];

        System.arraycopy(pages, 0, temp, 0, pages.length);
        pages = temp;
        createPage();

        if (currentPage != null) {
            currentPage.refresh();
            currentItem = currentPage.currentPage;
        }
    }

    private void createPage() {
        this.currentPage = null;

        // Fills slot pageIndex, so the array must already be long enough. Starts on page 48 or 126
        // depending on homeFirst.
        this.currentPage = new BrowserPage(this,
                this.getScreenWidth(), this.getScreenHeight(),
                0, contentTop, 4, 4, false, pageIndex);

        pages[this.pageIndex] = this.currentPage;

        this.openPage(BrowserPage.homeFirst ? 48 : 126);
    }

    /**
     * Opens the selected link of record in a new tab. Exceptions are ignored, so a failing load
     * still leaves the new tab open.
     */
    private void openEntry(PageStore record) {
        if (PageStore.locked || record == null) {
            return;
        }

        if (record.info == null) {
            return;
        }

        try {
            String url = record.getLink(record.page.selectedIndex);

            if (url == null) {
                return;
            }

            this.addPage();
            this.currentPage.load(url, false, true,
                    (String) record.info[4], (String) record.info[3]);

        } catch (Exception e) {
        }

    }

    /**
     * Moves to the previous tab, wrapping to the last, and makes it current before the old slot is
     * dropped.
     */
    private void removePage() {
        if (PageStore.locked) {
            return;
        }

        int col = this.pageIndex;
        this.pageIndex--;

        clampPageIndex();
        restoreCurrentPage();

        pages[col] = null;
        pages = removePageAt(pages, col);

        // Renumbering keeps each page's index equal to its slot. Every slot must be non-null here.
        for (col = 0; col < pages.length; col++) {
            pages[col].index = col;
        }

        clampPageIndex();
        activatePage();
    }

    /**
     * Shifts the tail left inside the passed array itself, then copies all but the last slot into
     * a new array one shorter. For example, length 4 and index 1 moves slots 2 and 3 into 1 and 2,
     * and the result holds the old slots 0, 2 and 3. An array of length 1 or less, or an
     * out-of-range index, is returned unchanged.
     */
    private static BrowserPage[] removePageAt(BrowserPage[] array, int index) {
        if (array != null && array.length > 1
                && index >= 0 && index < array.length) {

            int copyLen = array.length - index - 1;
            BrowserPage[] temp = new BrowserPage[array.length - 1];

            // shift the tail left over the removed slot, then drop the last one
            if (copyLen > 0) {
                System.arraycopy(array, index + 1, array, index, copyLen);
            }

            System.arraycopy(array, 0, temp, 0, temp.length);
            return temp;
        }

        return array;
    }

    /**
     * Wraps in both directions: past the end goes to 0 and below 0 goes to the last slot. This is
     * how -2 in setPage cycles forward.
     */
    private void clampPageIndex() {
        if (pageIndex >= pages.length) {
            pageIndex = 0;
        } else if (pageIndex < 0) {
            pageIndex = pages.length - 1;
        }
    }

    /**
     * The list is offered only with two or more tabs. Empty slots get text 373 and the default
     * icon.
     */
    private void showPageList() {
        if (pages == null || pages.length <= 1) {
            return;
        }

        historyList = new List(BrowserPage.getText(396),
                List.IMPLICIT);

        for (int i = 0; i < pages.length; i++) {
            String label = BrowserPage.getText(373);
            Image icon = null;

            if (pages[i] != null && pages[i].currentPage != null) {
                label = pages[i].currentPage.getTitle();
                icon = pages[i].currentPage.icon;
            }

            if (icon == null) {
                if (pages[i] != null && pages[i].currentPage != null
                        && pages[i].currentPage.getUrl().startsWith("op:")) {
                    icon = BrowserPage.loadImage("/om");

                } else {
                    icon = BrowserPage.loadImage("/df.png");
                }
            }

            historyList.append(label, icon);
        }

        historyList.addCommand(homeCommand);
        historyList.addCommand(backToListCommand);
        historyList.setCommandListener(this);
        Screens.show(historyList);
    }

    private void showBrowser() {
        display.setCurrent(null);
        this.browser.suspend(true);
    }

    /**
     * Moves the bookmark remembered by startRecording into the current folder. When lastKey2
     * yields no record, nothing changes.
     */
    private void moveEntry(int index) {
        Object[] record;
        record = BrowserPage.getBookmark(lastKey2);

        if (record != null) {
            record[4] = PageStore.currentPath;

            // Removing the source entry shifts every later entry down by one, so a target after
            // the source is decremented. For example, moving from 2 to 5 inserts at 4.
            if (lastKey2 < index) {
                index--;
            }

            BrowserPage.moveBookmark(record, lastKey2, index);
            PageStore.moving = false;
            this.lastKey2 = -1;
            BrowserPage.bookmarksChanged = true;
            this.openPage(18);
        }
    }

    private void startRecording() {
        // Remembers the source entry for case 8. PageStore.moving stays set until moveEntry
        // completes.
        this.lastKey2 = BrowserPage.getEntryIndex(this.recordIndex);
        PageStore.moving = true;
    }

    /**
     * Pushes the current path so popPath can return to it. The name is appended with no separator
     * added here.
     */
    private void appendToPath(Object[] entry) {
        if (entry == null) {
            return;
        }

        String name = (String) entry[1];

        if (PageStore.pathStack == null) {
            PageStore.pathStack = new Vector<>(1);
        }

        PageStore.pathStack.addElement(PageStore.currentPath);
        PageStore.currentPath = new StringBuffer().append(
                PageStore.currentPath).append(name).toString();

        this.openPage(18);
    }

    /**
     * Falls back to the root "/" when there is nothing to pop.
     */
    private void popPath() {
        if (PageStore.pathStack != null
                && !PageStore.pathStack.isEmpty()) {
            PageStore.currentPath = PageStore.pathStack.lastElement()
                    .toString();

            PageStore.pathStack.removeElementAt(PageStore.pathStack.size() - 1);

        } else {
            PageStore.currentPath = "/";
        }

        this.openPage(18);
    }

    /**
     * Renames all matching bookmark paths to the new path.
     *
     * @param oldPath the old path
     * @param newPath the new path
     */
    public static void renamePaths(String oldPath, String newPath) {
        if (BrowserPage.bookmarks == null) {
            return;
        }

        int size = BrowserPage.bookmarks.size();
        Vector<Object> newVector = new Vector<Object>(size);

        String key = new StringBuffer().append(PageStore.currentPath).append(oldPath).toString();
        String path = new StringBuffer().append(PageStore.currentPath).append(newPath).toString();
        Object[] record;
        String str;

        for (int i = 0; i < size; i++) {
            str = (String) ((Object[]) BrowserPage.bookmarks
                    .elementAt(i))[4];

            if (str.startsWith(key)) {
                str = str.substring(key.length());
                str = new StringBuffer().append(path).append(str).toString();
            }

            record = ((Object[]) BrowserPage.bookmarks
                    .elementAt(i));
            record[4] = str;
            newVector.addElement(record);
        }

        BrowserPage.bookmarks = newVector;
        BrowserPage.bookmarksChanged = true;
    }

    /**
     * Numeric input of up to 5 digits, titled with the valid range "1...count". bookmarkOwner
     * keeps the screen for the confirm handler.
     */
    private void showRenameBox(TextScreen textScreen) {
        int entryCount = textScreen.count;
        this.bookmarkOwner = textScreen;

        this.numberInputBox = new TextBox(
                new StringBuffer().append("1...").append(entryCount).toString(),
                "", 5, TextField.NUMERIC);

        this.numberInputBox.addCommand(confirmMenu);
        this.numberInputBox.addCommand(backCommand3);
        this.numberInputBox.setCommandListener(this);
        Screens.show(this.numberInputBox);
    }

}
