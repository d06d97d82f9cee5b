package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;

/**
 * The static hub: the canvas, the screen shown, the screens reached by number, and the limits
 * and flags that several screens share.
 */
public final class Screens {
    public static BrowserCanvas mainView;
    public static FakeDisplay display;
    public static SettingsScreens settings = new SettingsScreens();

    // Limits and sizes.
    public static int maxPages = 5, maxEntries = 10, historySize = 10, cacheLimit = 10000;
    public static int readBufferSize, writeBufferSize, connectionMode, deviceType, platform, fileApi = -1;
    public static int textMaxSize = 1000, textConstraints = 256, textLimit = 5000, screenLimit = 5000;
    public static int inputMode, unitMode = 1;
    public static long usedBytes, freeBytes;
    public static String homePage;
    public static String accountName = "", accountKey = "";

    // Flags.
    public static boolean ready, fixedMode, p910Detected, returnToCanvas, inDialog, fromDialog, keepPanel;
    public static boolean keepCaches, releaseCaches, cachesLocked, sortRequested, pageRequested;
    public static boolean clipboardEnabled = true, bookmarksEnabled = true, aboutEnabled = true;
    public static boolean saveAllowed = true, sendAllowed = true, keepMarkup;

    // Shared data.
    public static String clipboard = "";
    public static Vector bookmarks;
    public static boolean bookmarksChanged;
    public static String fileName = "", currentDir = "";
    public static String titleText = "", leftText = "", rightText = "";
    public static Object pageContext, dialogSource, pageCache, renderCache, sessionCache, responseCache;
    public static AppState activeRequest;
    public static Sprite progress = new Sprite(Image.createImage(1, 1));

    // The parts reached by number or by the canvas's actions.
    public static Dialog dialog;
    public static Navigator navigator;
    public static PageHandler panel, renderer;
    public static FileManager manager = new FileManager();
    public static Editor editor = new Editor();
    public static StorageCheck storage = new StorageCheck();
    public static AddressInput addressInput = new AddressInput();

    private Screens() {
    }

    public static void show(Displayable screen) {
        // The canvas is back in full screen before it shows, not while it paints (see README).
        if (screen == mainView && BrowserPage.fullScreen) {
            mainView.setFullScreenMode(true);
        }
        if (display != null && screen != null) {
            display.setCurrent(screen);
        }
    }

    // A message over the screen it returns to.
    public static void showInfo(String title, String text, Displayable next) {
        Alert alert = new Alert(title, text, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        show(alert, next);
    }

    // An alert shown once the screen changes already asked for are made.
    static void show(final Alert alert, final Displayable next) {
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(alert, next);
            }
        });
    }

    // True until the settings have been stored once.
    public static boolean isFirstRun() {
        try {
            return BrowserPage.storage == null || BrowserPage.storage.getNumRecords() == 0;
        } catch (Exception e) {
            return true;
        }
    }

    // Closes what the screens keep open before another one is reached.
    public static void reset() {
        inDialog = false;
        fromDialog = false;
    }

    // Drops the dialog that was under way and its flags.
    public static void clear() {
        dialog = null;
        inDialog = false;
        returnToCanvas = false;
    }

    // Shows screen number n: 2 the address parts, 5 the settings form, 6 the key mapping,
    // 7 the colours, 12 the page's images (or the image picked, when one is asked for), 15 the
    // page as text. 8, 10 and 11 step back and forth through the settings screens.
    public static void open(int n) {
        settings.returnScreen = mainView;
        switch (n) {
            case 2:
            case 10:
                settings.showUrlBox();
                break;
            case 5:
            case 11:
                settings.showSettings();
                break;
            case 6:
            case 8:
                settings.showCharList();
                break;
            case 7:
                settings.showColorList();
                break;
            case 12:
                if (pageRequested) {
                    pageRequested = false;
                    showImage();
                } else {
                    settings.showImageList();
                }
                break;
            case 15:
                settings.showTextPage(true, false);
                break;
            case 13:
            case 14:
                pickAddress(n);
                break;
            case 9:
                findInText();
                break;
            default:
                break;
        }
    }

    // Asks for a text to look for in the text screen, and moves its position there.
    private static void findInText() {
        final TextScreen owner = mainView.bookmarkOwner;
        final TextBox box = new TextBox(BrowserPage.getText(277), "", 64, 0);
        final Command ok = new Command(BrowserPage.getText(0), Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command(BrowserPage.getText(1), Command.BACK, 1));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                if (c == ok) {
                    owner.find(box.getString());
                }
                show(owner);
            }
        });
        show(box);
    }

    // The links of the page (13) or the typed addresses (14), of which the one picked goes into the
    // text screen the address list was opened for.
    private static void pickAddress(int n) {
        final List list = new List(BrowserPage.getText(371), List.IMPLICIT);
        AppState page = mainView.currentItem;
        Vector typed = BrowserPage.loadHistory();
        for (int i = 0; n == 13 && page != null && i < page.items.length; i++) {
            if (page.getLink(i) != null) {
                list.append(page.getLink(i), null);
            }
        }
        for (int i = typed.size() - 1; n == 14 && i >= 0; i--) {
            list.append((String) typed.elementAt(i), null);
        }
        list.addCommand(new Command(BrowserPage.getText(1), Command.BACK, 1));
        list.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                TextScreen owner = mainView.bookmarkOwner;
                if (c == List.SELECT_COMMAND && list.getSelectedIndex() != -1) {
                    owner.save(list.getString(list.getSelectedIndex()), inputMode);
                }
                show(owner);
            }
        });
        show(list);
    }

    public static void perform(int n) {
        open(n);
    }

    public static void showScreen(int n) {
        open(n);
    }

    // The page's image picked in the image list, over the list it came from.
    private static void showImage() {
        AppState doc = mainView.currentItem;
        if (doc != null && BrowserPage.imageIndex >= 0 && BrowserPage.imageIndex < doc.images.length) {
            Alert alert = new Alert(doc.getTitle(), null, doc.images[BrowserPage.imageIndex], null);
            alert.setTimeout(Alert.FOREVER);
            show(alert, settings.imageList != null ? (Displayable) settings.imageList : mainView);
        }
    }

    public static void openDisplaySettings() {
        settings.returnScreen = mainView;
        settings.showDisplayForm();
    }

    // Help is a panel of pages to step through with Next and Previous.
    public static void openHelp() {
        panel = new PageHandler(BrowserPage.getText(37), 480, 3);
        panel.open(null);
    }

    public static void openMainMenu() {
        mainView.openPage(31);
    }

    public static String currentUrl(boolean withData) {
        return mainView != null && mainView.currentPage != null && mainView.currentPage.entry != null
                ? mainView.currentPage.entry.getUrl(withData) : "http://";
    }

    // Sends the pending text into the page's focused text field, which shows it. Without one the
    // text stays pending: a message offers to go back to the text (restart) or to drop it.
    public static void submitText(boolean all) {
        BrowserPage page = mainView.currentPage;
        FormField field = page.getField(page.focusIndex);
        if (field != null && (field.kind == 't' || field.kind == 'p')) {
            field.value = new String(AppState.pendingText);
            field.encoded = null;
            AppState.pendingText = null;
            page.submit(field);
            show(mainView);
            return;
        }
        navigator = new Navigator();
        navigator.textScreen = display.getCurrent();
        dialog = new Dialog();
        Form message = new Form(BrowserPage.getText(313));
        message.append(BrowserPage.getText(489));
        message.addCommand(BrowserCanvas.mainMenu);
        message.addCommand(BrowserCanvas.fontPack);
        message.setCommandListener(mainView);
        show(message);
    }

    // The text of a page's source from offset, at most limit characters: with plain set the tags
    // are left out and blocks start new lines.
    public static Vector readText(int offset, char[] source, boolean plain, int limit, Object tags, boolean xml) {
        Vector lines = new Vector();
        if (source == null) {
            return lines;
        }
        StringBuffer line = new StringBuffer();
        int length = 0;
        for (int i = Math.min(offset, source.length); i < source.length && length < limit; i++) {
            char c = source[i];
            if (c == '<' && plain && !keepMarkup) {
                int end = i;
                while (end < source.length && source[end] != '>') {
                    end++;
                }
                String tag = new String(source, i + 1, Math.max(0, Math.min(end, source.length) - i - 1)).toLowerCase();
                if (tag.startsWith("br") || tag.startsWith("p") || tag.startsWith("/p") || tag.startsWith("div")
                        || tag.startsWith("li") || tag.startsWith("h") || tag.startsWith("/h") || tag.startsWith("tr")) {
                    c = '\n';
                } else {
                    i = end;
                    continue;
                }
                i = end;
            }
            if (c <= ' ' && c != '\n') {
                c = ' ';
                if (line.length() == 0 || line.charAt(line.length() - 1) == ' ') {
                    continue;
                }
            }
            line.append(c);
            length++;
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
        }
        lines.addElement(line.toString());
        return lines;
    }

    // The bookmarks are written as they stand before they are exported, under this name.
    public static void prepareExport() {
        BrowserPage.saveBookmarks();
        fileName = "bookmarks.html";
    }

    // Writes the page shown, as it came, into the current folder of the file store under the
    // last part of its address, which for a page of the file store is its file's name.
    public static void saveFile() {
        AppState doc = mainView.currentPage.entry;
        if (doc == null || doc.data == null) {
            return;
        }
        fileName = pageFileName();
        RmsFileStore file = new RmsFileStore();
        file.setPath("/RMS:/" + currentDir + fileName);
        file.write(doc.data);
    }

    // The name Save page gives the page shown: the last part of its address, or page.html.
    static String pageFileName() {
        String address = mainView.currentPage.entry.getAddress();
        String name = address.substring(address.lastIndexOf('/') + 1);
        return PathCheck.isFile(name) ? name : "page.html";
    }

    // Sorts { name, path } records by path, between from and to.
    public static void sort(Vector v, int from, int to) {
        for (int i = from + 1; i < to; i++) {
            Object[] item = (Object[]) v.elementAt(i);
            int j = i - 1;
            while (j >= from && ((String) ((Object[]) v.elementAt(j))[1]).compareTo((String) item[1]) > 0) {
                v.setElementAt(v.elementAt(j), j + 1);
                j--;
            }
            v.setElementAt(item, j + 1);
        }
    }
}
