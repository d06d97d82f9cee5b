package unnamed;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public class BrowserCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {

    static {
        MultiME.classLoaded("k");
    }

    public boolean dirty2 = false;
    public static int currentState = 0;
    private Image backBuffer;
    public static boolean loaded;
    public static boolean doubleWidth;
    private Sprite cursorSprite;
    private static boolean fullScreen;
    private boolean busy;
    public static boolean debugMode = false;
    public static boolean exiting;
    public boolean hasFocus;
    public AppState currentItem;
    public int lastKey;
    public static BitmapFont mainMenu;
    public static BitmapFont fontPack;
    public static Command backCommand;
    private static Command backCommand4;
    private static Command cancelCommand3;
    public static Command copyLinkCommand;
    public static Command commandMenu;
    public static Command deleteCommand;
    public static Command menuCommand;
    public static Command exitCommand;
    public static Command backCommand2;
    public static Command cancelCommand;
    private static Command cancelCommand4;
    public static Command cmdMenu;
    public static Command copyCommand;
    public static Command aboutCommand;
    private boolean inputLocked;
    private long lastHashPressTime;
    public boolean repeatPending = false;
    public boolean fullscreen = false;
    public static int[] digitCodesA;
    public static int[] altKeys;
    public static int[] keyCodes;
    public boolean busy2;
    private int lastKey2 = -1;
    public static BitmapFont confirmMenu, bodyFont2, labelFont,
            hintFont, editMenu, dialogMenu, buttonFont;
    private TextBox numberInputBox;
    private boolean needsRefresh;
    private BrowserPage dialogPanel;
    private BrowserPage leftPanel;
    private BrowserPage bottomLeftItem;
    private BrowserPage bottomRightItem;
    private BrowserPage bottomPanel;
    private BrowserPage choiceDialog;
    private BrowserPage alertDialog;
    private BrowserPage downItem;
    private BrowserPage centerItem;
    private int currentIndex = -1;
    public static boolean historyEnabled;
    public static boolean daylightSaving;
    public static boolean vibrateOn;
    private static int[] cheatCode = {52, 52, 52, 54, 54, 54, 56, 50};
    private Vector cachedEntries;
    public FakeDisplay display;
    public BrowserPage currentPage;
    public BrowserPage[] pages;
    public int pageIndex;
    public boolean busy3;
    public boolean isShowing;
    public boolean hasHeaderBar = false;
    private int extraRows;
    private int cursor = 1;
    private int footerHeight = 1;
    private int listPageSize = 0;
    public RefreshTask helpOverlay;
    public Timer pageTimer;
    public boolean isPaused;
    public BrowserPage footer;
    public BrowserPage clipboardPage;
    private BrowserPage bookmarkPage;
    private BrowserPage headerPanel;
    public byte[] dataBuffer;
    private final int[] navigationKeys = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT};
    private TimerTask refreshTask2;
    private TimerTask clockTask;
    public TimerTask refreshTask;
    public int pendingAction;
    public long lastActivityTime;
    public boolean isLoading;
    public boolean dirty3;
    public long keyRepeatStart;
    public boolean hasError;
    public long lastPaintEnd;
    public Browser browser;
    public int barHeight;
    public int contentTop;
    public static boolean flagT, flagU;
    public static boolean showTime = true;
    private StringBuffer statusText;
    private String hintText2;
    private int[] fontWidths;
    private static BitmapFont bigFont;
    private static BitmapFont altLeftAction;
    public static BitmapFont backAction;
    public static BitmapFont backCommand3;
    private static BitmapFont defaultLeft;
    private static BitmapFont copyMenu;
    private static BitmapFont defaultRight;
    private static BitmapFont backMenu;
    public static BitmapFont cancelCommand2;
    public static BitmapFont listFont;
    public static BitmapFont goToPageCommand;
    public static BitmapFont captionFont;
    public static BitmapFont footerFont;
    public static BitmapFont formMenu;
    public static BitmapFont infoFont;
    public static BitmapFont frameMenu;
    public static BitmapFont cookieMenu;
    public static BitmapFont emptyMenu;
    private BitmapFont currentMenu;
    private BitmapFont lastCommand;
    public boolean ignoreNextCommand;
    private Vector historyStack;
    public static Font defaultFont;
    public static Font bodyFont;
    public String primaryUrl;
    public String location;
    public String statusText2;
    public String hintText;
    public String errorText;
    public String footerText;
    private int pageIndex2;
    public Timer scheduler;
    private int lastWidth;
    private boolean inputEnabled;
    private Image iconImage;
    public static int[] bgColors;
    private Image cachedImage;
    private Image bottomShadowImage;
    private Image homeIcon;
    private Image reloadIcon;
    private Image shadowCornerRight;
    private Image bookmarkIcon;
    private Image menuIcon;
    public static int[] colorPalette;
    public boolean digitsRemapped;
    public static boolean debugMode2;
    private static boolean softKeyMode;
    public ItemMenu linkEntry;
    public ItemMenu searchEntry;
    private BookmarkForm defaultRequest;
    private static int dotCount;
    public static int frameCount;
    private static int activeControl;
    public static boolean compactMode;
    private Image bgImage = null;
    private Image leftArrow = null;
    private Image fixedIcon = null;
    private Image fixedGreyIcon = null;
    private static Image splashImage;
    private static boolean hasAudio;
    public int contentOffset;
    private Command addItemCommand;
    private int columnCount = 3;
    private int menuPriority = 3;
    private int commandPriority = 1;
    private int smallGap = BrowserPage.deviceType == 3 ? 4 : 8;
    private int largeGap = (BrowserPage.deviceType == 1 ? 2 : 4);
    private List historyList;
    private int memoryLabelWidth = 0;
    public static int appState;
    private Image cacheImage;
    public PageLoader session;
    public int tapCount = 0,
            scrollDelta = 0;
    private Command backToListCommand;
    private Command cmdOpen;
    private Command cmdEdit;
    private Command homeCommand;
    private Command bookmarkCommand;
    private List bookmarkList;
    public BookmarkForm bookmarkOwner;
    private BookmarkForm editForm;
    private boolean dirty;
    private int editIndex = -1;

    public BrowserCanvas() {
    }

    public BrowserCanvas(Browser browser) {
        isPaused = false;
        hasError = false;
        barHeight = 0;
        contentTop = 0;
        statusText = new StringBuffer(0);
        hintText2 = "";
        // Sized to match the length of cheatCode (8).
        fontWidths = new int[cheatCode.length];
        ignoreNextCommand = false;
        historyStack = new Vector(0);
        statusText2 = null;
        pageIndex2 = -1;
        cachedImage = null;
        bottomShadowImage = null;
        homeIcon = null;
        reloadIcon = null;
        shadowCornerRight = null;
        bookmarkIcon = null;
        menuIcon = null;
        digitsRemapped = false;
        linkEntry = null;
        searchEntry = null;
        defaultRequest = null;
        detectCapabilities(browser, this);
        initLayout();
        createCommands();
        // The browser is stored only after layout and commands are built, so those steps receive
        // it as an argument.
        this.browser = browser;
        display = browser.display;
        // busy starts as the no-full-screen flag. It is forced on by compact mode only after the
        // full-screen decision, so compact mode alone still enters full screen.
        busy = BrowserPage.noFullScreen;
        if (busy || BrowserPage.simpleMode) {
            flagT = true;
            flagU = false;
            showTime = false;
        }
        if (!busy) {
            setFullScreenMode(true);
        }
        if (compactMode) {
            busy = true;
        }
        display.setCurrent(this);
        VectorSorter.canvas = this;
        if (BrowserPage.menuCommandEnabled) {
            super.addCommand(backMenu);
        }
        fullScreen = false;
        lastWidth = getScreenWidth();
        updateScreenBuffers();
        repaint();
        // Resets the startup step counter so run starts again from step 0.
        dotCount = 0;
    }

    public final void initLayout() {
        resetPanels();
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, BrowserPage.fontSize);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, BrowserPage.fontSize);
        ItemMenu.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, BrowserPage.fontSize);
        measureFontMetrics();
        // Header height is the bold line height or 10, whichever is larger, plus 3, so at least
        // 13. Example: line height 16 gives 19.
        extraRows = Math.max(10, getLineHeight(defaultFont, true)) + 3;
        contentTop = extraRows;
        barHeight = extraRows;
        // Touch screens get 4 extra pixels of bar height, except device type 7.
        if (hasPointerEvents()) {
            if (BrowserPage.deviceType != 7) {
                barHeight += 4;
            }
        }
        initTextRenderers();
        loadSkin(true);
    }

    private static int blendChannel(int alpha, int fg, int bg) {
        // Fixed-point mix that shifts by 8, so it divides by 256 rather than 255. Example: alpha
        // 128, fg 200, bg 100 gives (25600 + 12700) >> 8 = 149.
        return (alpha * fg + (255 - alpha) * bg) >> 8;
    }

    public final void loadSkin(boolean resetMemory) {
        colorPalette = new int[44];
        iconImage = BrowserPage.loadImage("/skin.png");
        if (iconImage != null) {
            // Only the first row of the skin image is read, so it must be at least 44 pixels wide.
            // The mask below drops the alpha byte.
            iconImage.getRGB(colorPalette, 0, 44, 0, 0, 44, 1);
            for (int i = 0; i < 44; i++) {
                colorPalette[i] = colorPalette[i] & 0xFFFFFF;
            }
        } else {
            byte[] skinData = BrowserPage.loadResource("/skin.col");
            unpackColors(colorPalette, skinData);
        }
        bgColors = new int[extraRows];
        if (resetMemory) {
            BrowserPage.refreshSkin();
        }
        buildDigitBitmaps(extraRows);
        BrowserPage.palette = colorPalette;
        // Runs last because it reads bgColors and replaces the skin image held in iconImage with
        // the built icon.
        buildIcon();
    }

    public static void unpackColors(int[] colors, byte[] data) {
        for (int i = 0; i < colors.length; i++) {
            // Three bytes per colour in red, green, blue order, so data needs at least 3 *
            // colors.length bytes (132 for the palette).
            colors[i] = (data[i * 3] & 0xFF) << 16 | (data[i * 3 + 1] & 0xFF) << 8 | (data[i * 3 + 2] & 0xFF);
        }
    }

    public final void buildIcon() {
        // The resource holds 4 bytes per pixel (alpha, red, green, blue) for a 12x12 icon, so it
        // needs at least 576 bytes.
        byte[] data = BrowserPage.readResourceBytes("/ol");
        int[] pixels = new int[144];
        int side = 12;
        int totalPixels = 144;
        int srcOffset = 0;
        // Centres the icon in the header. Example: extraRows 20 gives offset 4, so the icon is
        // blended against background rows 4 to 15. extraRows is never below 13, so the offset is
        // never negative.
        int dstOffset = (extraRows - side) >> 1;
        int i = 0;
        while (i < totalPixels) {
            int a = data[srcOffset] & 0xFF;
            int c1r = data[srcOffset + 1] & 0xFF;
            int c2g = data[srcOffset + 2] & 0xFF;
            int c3b = data[srcOffset + 3] & 0xFF;
            int bgRow = dstOffset + i / side;
            // Blend each RGB channel with the header background row
            int red = blendChannel(a, c1r, bgColors[bgRow] >> 16 & 0xFF);
            int green = blendChannel(a, c2g, bgColors[bgRow] >> 8 & 0xFF);
            int blue = blendChannel(a, c3b, bgColors[bgRow] & 0xFF);
            pixels[i] = (red << 16) | (green << 8) | blue;
            i++;
            srcOffset += 4;
        }
        // Created without alpha, because the background is already baked into the pixels. The icon
        // must be drawn over the same header rows it was blended with, and rebuilt whenever
        // bgColors changes.
        iconImage = Image.createRGBImage(pixels, 12, 12, false);
    }

    private void loadRecentPages() {
        historyStack = BrowserPage.loadHistory();
        BrowserPage.applyRecent(BrowserPage.loadRecent());
    }

    public final void createCommands() {
        // Device types 3 and 2 override the default column count and priorities before any command
        // uses them.
        if (BrowserPage.deviceType == 3) {
            columnCount = 2;
            menuPriority = 1;
            commandPriority = 2;
        }
        switch (BrowserPage.deviceType) {
            case 2:
                columnCount = 8;
                menuPriority = 1;
                commandPriority = 8;
                break;

        }
        bigFont = new BitmapFont(this, BrowserPage.getText(31), 1, 1);
        altLeftAction = new BitmapFont(this, BrowserPage.getText(51), 1, 1);
        backAction = new BitmapFont(this, BrowserPage.getText(40), 1, 1);
        backCommand3 = new BitmapFont(this, BrowserPage.getText(1), columnCount, 2);
        defaultLeft = new BitmapFont(this, BrowserPage.getText(3), 6, 2);
        defaultRight = new BitmapFont(this, BrowserPage.getText(6), smallGap, 2);
        cookieMenu = new BitmapFont(this, BrowserPage.getText(20), smallGap, 1);
        copyMenu = new BitmapFont(this, BrowserPage.getText(5), 2);
        backMenu = new BitmapFont(this, BrowserPage.getText(10), 7, 2);
        cancelCommand2 = new BitmapFont(this, BrowserPage.getText(4), 2, 2);
        listFont = new BitmapFont(this, BrowserPage.getText(11), 4, 1);
        goToPageCommand = new BitmapFont(this, BrowserPage.getText(12), columnCount, 2);
        captionFont = new BitmapFont(this, BrowserPage.getText(91), 1);
        footerFont = new BitmapFont(this, BrowserPage.getText(0), largeGap, 1);
        formMenu = new BitmapFont(this, BrowserPage.getText(18), 1);
        infoFont = new BitmapFont(this, BrowserPage.getText(104), 2);
        frameMenu = new BitmapFont(this, BrowserPage.getText(106), 4, 1);
        // emptyMenu is static and built once, then shared by later calls as the default current
        // and last menu.
        if (emptyMenu == null) {
            emptyMenu = new BitmapFont(this, "", 2, 2);
        }
        currentMenu = emptyMenu;
        lastCommand = emptyMenu;
        mainMenu = new BitmapFont(this, BrowserPage.getText(16), 1, 1);
        fontPack = new BitmapFont(this, BrowserPage.getText(4), 2, 2);
        backCommand = new Command(BrowserPage.getText(303), menuPriority, 1);
        cancelCommand3 = new Command(BrowserPage.getText(304), menuPriority, 1);
        copyLinkCommand = new Command(BrowserPage.getText(305), menuPriority, 1);
        backCommand4 = new Command(BrowserPage.getText(306), commandPriority, 4);
        commandMenu = new Command(BrowserPage.getText(307), commandPriority, 5);
        cancelCommand = new Command(BrowserPage.getText(277), commandPriority, 6);
        cmdMenu = new Command(BrowserPage.getText(313), commandPriority, 7);
        deleteCommand = new Command(BrowserPage.getText(295), commandPriority, 8);
        menuCommand = new Command(BrowserPage.getText(296), commandPriority, 9);
        exitCommand = new Command(BrowserPage.getText(47), commandPriority, 10);
        backCommand2 = new Command(BrowserPage.getText(310), commandPriority, 11);
        copyCommand = new Command(BrowserPage.getText(371), commandPriority, 11);
        aboutCommand = new Command(BrowserPage.getText(479), commandPriority, 12);
        confirmMenu = new BitmapFont(this, BrowserPage.getText(178), 1, 0);
        bodyFont2 = new BitmapFont(this, BrowserPage.getText(151), 1, 1);
        labelFont = new BitmapFont(this, BrowserPage.getText(205), 1, 0);
        hintFont = new BitmapFont(this, BrowserPage.getText(206), 2, 2);
        editMenu = new BitmapFont(this, BrowserPage.getText(40), 1, 1);
        backToListCommand = new Command(BrowserPage.getText(151), columnCount, 2);
        homeCommand = new Command(BrowserPage.getText(149), largeGap, 1);
        buttonFont = new BitmapFont(this, BrowserPage.getText(463), 1, 1);
        defaultRequest = createDefaultRequest();
        clipboardPage = null;
    }

    private static BookmarkForm createDefaultRequest() {
        return new BookmarkForm(BrowserPage.getText(47),
                "www.", 512, 512, 4);
    }

    // Startup runs as a sequence of steps, one step per call
    public void run() {
        try {
            switch (dotCount) {
                case 0:
                    advanceStartup();
                    resetLayout();
                    createHomePage();
                    dotCount++;
                    break;
                case 1:
                    if (BrowserPage.storage == null) {
                        BrowserPage.openStorage();
                    }
                    dotCount++;
                    break;
                case 2:
                    loadRecentPages();
                    dotCount++;
                    break;
                case 3:
                    checkMiniImage();
                    ItemMenu.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, BrowserPage.fontSize);
                    setCommandListener(this);
                    // The clock task needs this timer, so the timer is created before
                    // setClockRunning.
                    scheduler = new Timer();
                    setClockRunning(BrowserPage.showClock);
                    dotCount++;
                    break;
                case 4:
                    openPage(48);
                    dotCount++;
                    break;
                case 5:
                    if (!BrowserPage.skipStartPage) {
                        openPage(31);
                    }
                    dotCount++;
                    break;
                case 6:
                    VectorSorter.deviceType = BrowserPage.deviceType;
                    // Fixed mode forces connection mode 4 no matter what the settings say.
                    if (VectorSorter.fixedMode) {
                        VectorSorter.connectionMode = 4;
                    } else {
                        VectorSorter.connectionMode = BrowserPage.connectionMode;
                    }
                    BrowserPage.loadSettings();
                    BrowserPage.applySettings();
                    // Sizes below 128 count as unset. The read buffer then defaults to 10240 and
                    // the write buffer copies it.
                    if (VectorSorter.readBufferSize < 128) {
                        VectorSorter.readBufferSize = 10240;
                    }
                    if (VectorSorter.writeBufferSize < 128) {
                        VectorSorter.writeBufferSize = VectorSorter.readBufferSize;
                    }
                    if (VectorSorter.isFirstRun()) {
                        BrowserPage.initDefaults();
                    }
                    // An empty or missing home page falls back to the built-in default.
                    if (VectorSorter.homePage == null || VectorSorter.homePage.length() == 0) {
                        VectorSorter.homePage = BrowserPage.defaultHomePage;
                    }
                    dotCount++;
                    break;
                case 7:
                    updateCommands();
                    inputEnabled = true;
                    repaint();
                    collectMemory(false);
                    if (BrowserPage.limitMemory) {
                        long freeAfter = Runtime.getRuntime().freeMemory();
                        // Moves the estimate halfway toward the current free heap. Example:
                        // estimate 800000 with 400000 free gives 600000.
                        if (BrowserPage.availableMemory > freeAfter) {
                            BrowserPage.availableMemory = freeAfter + ((BrowserPage.availableMemory - freeAfter) >> 1);
                        }
                    }
                    // Memory tiers: above 1,000,000 gives 20000, above 500,000 gives 10000,
                    // otherwise 5000. Recomputed because the estimate may have just been reduced.
                    VectorSorter.cacheLimit = (BrowserPage.availableMemory > 1000000L) ? 20000
                            : ((BrowserPage.availableMemory > 500000L) ? 10000 : 5000);
                    dotCount++;
                    BrowserPage.completeStartup();
                    BrowserPage.startBackground();
                    break;
                case 8:
                    dotCount++;
                    break;

            }
            repaint();
            // The chain ends once step 7 has raised dotCount to 8. A call made later runs step 8
            // and then stops.
            if (dotCount < 0 || dotCount > 7) {
                return;
            }
            if (!BrowserPage.synchronousStartup) {
                // Queues the next step on the UI thread so a repaint can happen between steps. In
                // synchronous mode it recurses instead, at most eight levels deep.
                display.callSerially(this);
            } else {
                run();
            }
        } catch (Throwable e) {
        }
    }

    // Estimates the free heap by allocating 8 KB blocks until memory runs out
    private static void collectMemory(boolean force) {
        System.gc();
        if (BrowserPage.estimateFromFree) {
            // Takes free heap times 10/8. Example: 400000 free gives 500000.
            BrowserPage.availableMemory = Runtime.getRuntime().freeMemory() * 10L >> 3;
            return;
        } else if (!force && BrowserPage.keepMemoryEstimate) {
            if (BrowserPage.availableMemory > 0L) {
                return;
            }
        }

        Vector blocks = new Vector(256);
        int chunkCount = 0;
        try {
            System.gc();
            // Grabs 8 KB blocks until allocation throws or 257 blocks are held. The count only
            // grows after a block is stored, so a failed allocation is not counted.
            for (int j = 256; blocks.size() <= j; chunkCount++) {
                blocks.addElement(new byte[8192]);
            }
        } catch (Throwable e) {
        } finally {
            System.gc();
        }
        // chunkCount << 13 is chunkCount * 8192. Example: 100 blocks give 819204. The blocks
        // become garbage once the method returns.
        BrowserPage.availableMemory = ((chunkCount << 13) + 4);
        VectorSorter.cacheLimit = (BrowserPage.availableMemory > 1000000L) ? 20000
                : ((BrowserPage.availableMemory > 500000L) ? 10000 : 5000);
    }

    public final void setClockRunning(boolean running) {
        if (running) {
            // Starting twice is ignored while a task exists, so only one clock task runs.
            if (refreshTask2 == null) {
                refreshTask2 = new RefreshTask(this, 3);
                Calendar now = Calendar.getInstance();
                int secs = now.get(Calendar.SECOND);
                // Without seconds, the first tick is aligned to the minute: at 45 s the delay is
                // 16 s, so it fires about 1 s into the next minute. The period is 1 s when seconds
                // are shown and 60 s otherwise.
                scheduler.scheduleAtFixedRate(refreshTask2,
                        (BrowserPage.showSeconds
                        && !AppState.hideSeconds) ? 0L : (1000L * (61 - secs)),
                        (BrowserPage.showSeconds ? 1000L : 60000L));
                refreshTitle();
            }
        } else if (refreshTask2 != null) {
            refreshTask2.cancel();
            refreshTask2 = null;
            repaintBottomBar();
        }
    }

    public final void refreshTitle() {
        hintText2 = formatTime(-1);
        if (currentPage != null && currentPage.state != null) {
            AppState store = currentPage.state;
            // Only the state whose name matches this id gets refreshed. hintText2 is updated in
            // every case.
            if (!(store.getName().equals(BrowserPage.getId(47)))) {
                return;
            }
            store.refresh();
            if (!BrowserPage.suppressRepaint) {
                repaint();
            }
        }
    }

    public static String formatTime(int hour) {
        String suffix = "";
        Calendar cal;
        int minute = (cal = BrowserPage.getCalendar()).get(Calendar.MINUTE);
        if (BrowserPage.showSeconds
                && !AppState.hideSeconds) {
            cal = BrowserPage.getCalendar();
            int secs = cal.get(Calendar.SECOND);
            suffix = new StringBuffer().append(':').append((secs >= 10)
                    ? "" : "0").append(secs).toString();
        }
        // Any hour outside 0..23 (callers pass -1) means the current hour.
        if (hour < 0 || hour > 23) {
            hour = cal.get(Calendar.HOUR_OF_DAY);
        }
        if (BrowserPage.use24Hour) {
            return new StringBuffer().append(hour).append(":").append((minute >= 10)
                    ? "" : "0").append(minute).append(suffix).toString();
        }
        boolean isAm = true;
        // 12-hour form: 0 shows as 12 AM, 12 as 12 PM, 13 as 1 PM. Example: 9:05:07 gives "9:05:07
        // AM". Minutes and seconds are zero-padded, hours are not.
        if (hour >= 12) {
            isAm = false;
            hour -= 12;
        }
        return new StringBuffer().append((hour != 0) ? hour : 12).append(":").append((minute >= 10)
                ? "" : "0").append(minute).append(suffix).append((isAm)
                ? " AM" : " PM").toString();
    }

    public final void advanceStartup() {
        // frameCount cycles through three header modes, 0, 1, 2, then back to 0. With a local page
        // in mode 0 it is bumped twice and lands on 2, skipping mode 1.
        switch (frameCount) {
            case 0:
                showTime = true;
                if (currentPage != null && currentPage.state != null
                        && currentPage.state.isLocal()) {
                    frameCount++;
                    flagT = false;
                    flagU = false;
                }
                break;
            case 1:
                flagT = false;
                flagU = false;
                break;
            case 2:
                showTime = false;
                flagT = true;
                flagU = true;
                // Set to -1 so that the increment below brings it back to 0.
                frameCount = -1;
                break;

        }
        frameCount++;
        if (currentPage != null) {
            currentPage.needsLayout = false;
        }
        // Simple mode keeps flagT on, whatever the cycle step set.
        if (BrowserPage.simpleMode) {
            flagT = true;
        }
        debugMode = true;
        resetContentTop();
        repaint();
    }

    private void resetContentTop() {
        contentTop = extraRows;
    }

    public final void resetLayout() {

        barHeight = extraRows;
        // This adds the touch margin without the device-type check that initLayout applies.
        if (hasPointerEvents()) {
            barHeight += 4;
        }
        resetPanels();
        resetContentTop();
    }

    private void paintHeader(Graphics g) {
        String title = null;
        String url = null;
        int offset = 0;
        int padding = 2;
        int heightAbove = 0;
        AppState store = (currentPage == null) ? null : currentPage.state;
        int width = getScreenWidth();
        if (store != null) {
            title = store.getTitle();
            url = store.isLocal() ? null : store.getUrl();
            if (store.icon != null) {
                // Leaves room for the 16-pixel page icon drawn at the left.
                padding += 16;
            }
        }
        // When the header is taller than 22 rows, the excess sits above the content and is filled
        // with the first gradient colour.
        if (extraRows > 22) {
            heightAbove = extraRows - 22;
        }
        // Device type 0 at heights 208 or 320 shifts the title right by 17 or 22 pixels.
        if (BrowserPage.deviceType == 0) {
            if (getScreenHeight() == 208) {
                offset = 17;
            } else if (getScreenHeight() == 320) {
                offset = 22;
            }
        }
        int textX = padding + offset;
        if (heightAbove > 0) {
            g.setColor(bgColors[0]);
            g.fillRect(0, 0, width, heightAbove);
        }
        int row = 0;
        while (row < extraRows) {
            g.setColor(bgColors[row]);
            g.drawLine(0, row, width, row);
            row++;
        }
        if (iconImage != null) {
            g.drawImage(iconImage, width - 4, heightAbove + ((extraRows - 12) >> 1), Graphics.RIGHT | Graphics.TOP);
        }
        // In this mode a non-local page shows its shortened URL instead of its title.
        if (showTime && url != null) {
            title = AppState.shortenUrl(url);
        }
        if (title != null && iconImage != null) {
            // Keeps the text clear of the right-aligned icon and its 4-pixel margin.
            String clipped = ellipsize(defaultFont, title, width - textX - iconImage.getWidth() - 4, true);
            g.setColor(colorPalette[0]);
            drawText(g, defaultFont, clipped, textX, 1, 0, 0, true);
        }
        if (store != null && store.icon != null) {
            g.drawImage(store.icon, offset + 2, heightAbove + ((extraRows - 12) >> 1), Graphics.LEFT | Graphics.TOP);
        }
        // The separator line sits on the last header row, just above contentTop.
        if (!hasHeaderBar && !busy3) {
            g.setColor(0x000000);
            g.drawLine(0, contentTop - 1, width - 1, contentTop - 1);
        }
    }
}
