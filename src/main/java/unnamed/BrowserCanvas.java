/*
 * Draws and drives the browser's main screen. It builds the skin palette and the soft-key
 * commands, runs start-up in steps through display.callSerially, and paints the page with an
 * optional header, tab bar, numbered page bar, bottom soft-key bar and menu panels. A nonzero
 * currentState turns the view: frames go to backBuffer and reach the screen through cursorSprite,
 * and sizes, touches, repaint areas and keys pass through the rotation helpers. Keys arrive from
 * the MultiME host in __keyPressed and its siblings, become game actions and go to the innermost
 * panel or the current BrowserPage, while commandAction handles the soft-key and screen commands.
 * Tabs sit in pages, each with a back list of AppState entries, LinkTarget records or a shared
 * BrowserSession.
 */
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
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screen;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import multime.FakeMIDlet;
import java.util.Date;
import java.util.TimeZone;

/**
 * Main Canvas - UI Controller.
 * Handles rendering, commands and the page history.
 */
/**
 * Canvas that draws the browser pages with optional screen rotation and also runs the visited list
 * and the bookmark screens.
 */
// Browser canvas: time and date text, font and text drawing helpers, image and table
// utilities, key event handling and static setup.
public class BrowserCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    static {
        // Reports the class load to the MultiME host. staticClinitSuperClone makes the same call
        // when the static state is set up again.
        MultiME.classLoaded("k");
    }

    /**
     * When true, the next paint draws the free heap size in the top-left corner and clears the
     * flag, so the figure shows once for each request.
     */
    public boolean dirty2 = false;
    /**
     * Rotation of the view in degrees: 0, 90, 180 or 270. Any nonzero value makes paint draw into
     * backBuffer and copy it through cursorSprite. It also swaps width and height in viewWidth and
     * viewHeight, and turns keys and touch points in translateKeyCode, rotateX and rotateY.
     */
    public static int currentState = 0;
    /**
     * Off-screen image that updateScreenBuffers builds only while currentState is nonzero, twice
     * the view width when doubleWidth is set. It stays null otherwise, so paint then draws
     * straight to the screen.
     */
    private Image backBuffer;
    public static boolean loaded;
    public static boolean doubleWidth;
    /**
     * Sprite over backBuffer that applyRotation turns and anchors. paint draws it onto the real
     * Graphics once the frame is complete.
     */
    private Sprite cursorSprite;
    /**
     * Cleared whenever the screen buffers must be rebuilt. The next paint sets it and calls
     * updateScreenBuffers once. The constructor, showNotify and setPage clear it.
     */
    private static boolean fullScreen;
    /**
     * When set, paint first forces full-screen mode and, at its end, clears the flag, rebuilds the
     * buffers and repaints. The switch therefore happens once, on the first paint after the flag
     * was set.
     */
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
    public static Command goToCommand;
    public static Command backCommand2;
    public static Command cancelCommand;
    private static Command cancelCommand4;
    public static Command sendCommand;
    public static Command copyCommand;
    public static Command aboutCommand;
    /**
     * Toggled by holding the pound key (see onLongHash). While set, most key and pointer input is
     * ignored, and paint shows the loading screen with memory figures instead of the page.
     */
    private boolean inputLocked;
    /**
     * Time of the latest pound key press, or -1 once a long press has fired, so one hold toggles
     * the lock only once.
     */
    private long lastHashPressTime;
    public boolean repeatPending = false;
    public boolean fullscreen = false;
    /**
     * Digit remapping tables filled by staticClinitSuperClone. remapDigit and getKeyAction index
     * them with the key code minus 48, so only the ten digit keys give valid positions.
     */
    public static int[] digitCodesA;
    public static int[] altKeys;
    /**
     * Text ids for menu labels. getMenuLabel turns a position into its text and returns null for a
     * position outside the table.
     */
    public static int[] keyCodes;
    public boolean busy2;
    /**
     * Position of the bookmark chosen by startMove, or -1 while no move is pending.
     */
    private int moveSource = -1;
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
    /**
     * Position that removeEntries leaves alone when AppState.preserveCurrent is set. It is
     * decremented on each removal while it is not -1.
     */
    private int currentIndex = -1;
    public static boolean historyEnabled;
    public static boolean daylightSaving;
    public static boolean vibrateOn;
    /**
     * Key sequence that recordKey compares with the most recent keys. Its length also sizes
     * fontWidths, the buffer that holds those keys.
     */
    private static int[] cheatCode = {52, 52, 52, 54, 54, 54, 56, 50};
    /**
     * Visited list of String pairs {address, title}. historyIndexOf needs both parts to match, and
     * addToHistory caps the list at Screens.historySize.
     */
    private Vector cachedEntries;
    public FakeDisplay display;
    public BrowserPage currentPage;
    /**
     * One BrowserPage per tab. pageIndex points at the shown tab, and setPage and addPage write
     * currentPage back into its slot before switching.
     */
    public BrowserPage[] pages;
    public int pageIndex;
    /**
     * True while the tab bar is shown. Case 112 of handleLink keeps it in step with isShowing, and
     * the panel-closing methods clear it only when isShowing is false.
     */
    public boolean busy3;
    public boolean isShowing;
    /**
     * True while the numbered page bar of the tab's back list is shown under the header and the
     * tab bar.
     */
    public boolean hasHeaderBar = false;
    /**
     * Height in pixels of one bar row: the bold font's line height, at least 10, plus 3. It sizes
     * bgColors and the header, and sets where the 12 by 12 icon is centred.
     */
    private int extraRows;
    /**
     * One-based position of the selected entry in the page bar.
     */
    private int cursor = 1;
    /**
     * One-based position of the first entry visible in the page bar window. selectNext and
     * selectPrevious move it so that cursor stays within footerHeight to footerHeight +
     * listPageSize - 1.
     */
    private int footerHeight = 1;
    /**
     * Number of cells that fit in the page bar. drawPageBar recomputes it on each draw, and it is
     * 0 until the bar has been drawn once.
     */
    private int listPageSize = 0;
    public RefreshTask helpOverlay;
    public Timer pageTimer;
    /**
     * True while a menu panel (footer) is open. Keys, pointer events and the soft keys then go to
     * the panels instead of the page.
     */
    public boolean isPaused;
    /**
     * The open menu panel. The dialog builders place their panels from its startX and endX, so
     * they expect it to be set.
     */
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
    /**
     * Height of the bottom soft-key bar: extraRows, plus 4 on screens with pointer events.
     */
    public int barHeight;
    /**
     * Height of the tab bar and of the page bar.
     */
    public int contentTop;
    /**
     * flagU shows the header bar at the top and flagT the soft-key bar at the bottom.
     * advanceStartup cycles them, and repaintList leaves those areas out.
     */
    public static boolean flagT, flagU;
    /**
     * When set and the page has a non-local address, the header shows the shortened address
     * instead of the title.
     */
    public static boolean showTime = true;
    /**
     * Reused buffer in which drawStatusBar builds the status line on each paint.
     */
    private StringBuffer statusText;
    /**
     * The hint text drawn in the footer space left blank by the menu text.
     */
    private String clockText;
    /**
     * The last keys pressed, as many as cheatCode holds, shifted left by recordKey as each new key
     * arrives.
     */
    private int[] fontWidths;
    public static BitmapFont bigFont;
    private static BitmapFont altLeftAction;
    public static BitmapFont backAction;
    public static BitmapFont backCommand3;
    private static BitmapFont defaultLeft;
    public static BitmapFont copyMenu;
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
    /**
     * Left soft-key label. updateCommands chooses it, drawHeader draws it, and handleKeyAction
     * sends it as a command for key -6.
     */
    private BitmapFont currentMenu;
    /**
     * Right soft-key label, sent as a command for key -7. drawHeader swaps it for the stop label
     * while a page loads.
     */
    private BitmapFont lastCommand;
    public boolean ignoreNextCommand;
    /**
     * Typed addresses, oldest first, stored with BrowserPage.saveHistory. The history list shows
     * them newest first, so list row i is element size - 1 - i.
     */
    private Vector historyStack;
    public static Font defaultFont;
    public static Font bodyFont;
    public String primaryUrl;
    public String location;
    public String statusText2;
    public String hintText;
    public String errorText;
    public String footerText;
    public Timer scheduler;
    /**
     * Width at the last sizeChanged. Only a change of width makes the current page reflow.
     */
    private int lastWidth;
    /**
     * False until the last start-up step. Until then paint shows the loading screen, and the key
     * and pointer handlers return at once.
     */
    private boolean inputEnabled;
    /**
     * First holds skin.png, whose top row gives the palette. buildIcon then replaces it with the
     * 12 by 12 icon that paintHeader draws at the right.
     */
    private Image iconImage;
    /**
     * One colour per bar row, extraRows long, filled by buildDigitBitmaps. The header, tab bar,
     * page bar and bottom bar all draw their rows from it.
     */
    public static int[] bgColors;
    /**
     * Four-row shadow strip drawn under the top bars. It is built on first use and dropped when
     * the buffers or the colours change.
     */
    private Image cachedImage;
    private Image bottomShadowImage;
    private Image homeIcon;
    private Image reloadIcon;
    private Image shadowCornerRight;
    private Image bookmarkIcon;
    private Image menuIcon;
    /**
     * Palette of the interface colours.
     */
    public static int[] colorPalette;
    /**
     * Set after a pound key press or a remapped digit. The next key is then read through the digit
     * tables, and the left and right arrows leave the mode.
     */
    public boolean digitsRemapped;
    public static boolean debugMode2;
    /**
     * Set in __keyPressed for a clear or backspace key under certain soft-key layouts.
     * handleKeyAction then gives the right soft key a shortcut meaning.
     */
    private static boolean softKeyMode;
    public FormField linkEntry;
    public FormField searchEntry;
    private TextScreen defaultRequest;
    /**
     * Start-up step for run, from 0 to 8. paintLoadingScreen draws one dot per finished step, and
     * repaintBottomBar repaints the whole screen until it reaches 8.
     */
    private static int dotCount;
    /**
     * Position in the three view modes that advanceStartup cycles through.
     */
    public static int frameCount;
    /**
     * Which control took the last pointer press: 1 the page, 2 the menu panel, 4 and 5 the left
     * and right labels, 6 the overlay, other values a dialog. Drag and release events go only to
     * that control.
     */
    private static int activeControl;
    public static boolean compactMode;
    private Image bgImage = null;
    private Image leftArrow = null;
    private Image fixedIcon = null;
    private Image fixedGreyIcon = null;
    private static Image splashImage;
    /**
     * Set while the wait image should cover the screen; paint then draws splashImage instead of
     * the page. showWaitScreen sets it and hideWaitScreen clears it.
     */
    private static boolean hasAudio;
    public int contentOffset;
    private Command addItemCommand;
    private int columnCount = 3;
    private int menuPriority = 3;
    private int commandPriority = 1;
    /**
     * Command priority that depends on deviceType: type 3 uses 4 and every other type uses 8.
     */
    private int smallGap = BrowserPage.deviceType == 3 ? 4 : 8;
    private int largeGap = (BrowserPage.deviceType == 1 ? 2 : 4);
    private List historyList;
    private int memoryLabelWidth = 0;
    public static int appState;
    private Image cacheImage;
    public BrowserSession session;
    public int tapCount = 0,
            scrollDelta = 0;
    private Command backToListCommand;
    private Command cmdOpen;
    private Command cmdEdit;
    private Command homeCommand;
    private Command bookmarkCommand;
    private List bookmarkList;
    public TextScreen bookmarkOwner;
    private TextScreen editForm;
    /**
     * True while the edit form holds an existing bookmark at editIndex, so saving replaces that
     * bookmark instead of adding a new one.
     */
    private boolean dirty;
    private int editIndex = -1;

    /**
     * Builds nothing: fonts, commands and screen state stay unset unless the other constructor
     * runs.
     */
    public BrowserCanvas() {
    }

    /**
     * Order matters here. detectCapabilities reads the platform fields, initLayout builds fonts
     * and the skin before createCommands makes the labels, and browser and display are set before
     * the canvas is made current. fullScreen is cleared so the first paint rebuilds the buffers,
     * and dotCount is reset so run starts from its first step.
     */
    public BrowserCanvas(Browser browser) {
        isPaused = false;
        hasError = false;
        barHeight = 0;
        contentTop = 0;
        statusText = new StringBuffer(0);
        clockText = "";
        fontWidths = new int[cheatCode.length];
        ignoreNextCommand = false;
        historyStack = new Vector(0);
        statusText2 = null;
        recordIndex = -1;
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
        // Reads BrowserPage.deviceType and platform, which initPlatform fills, so the screen flags
        // set here depend on those values.
        detectCapabilities(browser, this);
        initLayout();
        createCommands();
        this.browser = browser;
        display = browser.display;
        // With noFullScreen or simpleMode set, start-up begins with the soft-key bar shown, no
        // header and no address in the title. busy makes the first paint switch to full-screen
        // mode once.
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
        Screens.mainView = this;
        if (BrowserPage.menuCommandEnabled) {
            super.addCommand(backMenu);
        }
        fullScreen = false;
        // Recorded before updateScreenBuffers, so the sizeChanged call inside it sees no change of
        // width and does not reflow.
        lastWidth = getScreenWidth();
        updateScreenBuffers();
        repaint();
        dotCount = 0;
    }

    /**
     * Fonts come first because measureFontMetrics sets the ascent and descent offsets that
     * getLineHeight uses for extraRows. Example: a bold font 14 pixels high with zero offsets
     * gives max(10, 14) + 3 = 17 for extraRows, contentTop and barHeight. barHeight then becomes
     * 21 on a touch screen of any deviceType other than 7. loadSkin runs last because it sizes
     * bgColors from extraRows.
     */
    public final void initLayout() {
        resetPanels();
        defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, BrowserPage.fontSize);
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, BrowserPage.fontSize);
        FormField.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, BrowserPage.fontSize);
        measureFontMetrics();
        extraRows = Math.max(10, getLineHeight(defaultFont, true)) + 3;
        contentTop = extraRows;
        barHeight = extraRows;
        if (hasPointerEvents()) {
            if (BrowserPage.deviceType != 7) {
                barHeight += 4;
            }
        }
        initTextRenderers();
        loadSkin(true);
    }

    /**
     * Mixes one 8-bit channel by alpha, shifting by 8 in place of dividing by 255, so full alpha
     * gives slightly less than fg. Example: alpha 128, fg 200 and bg 100 give (25600 + 12700) >> 8
     * = 149.
     */
    private static int blendChannel(int alpha, int fg, int bg) {
        return (alpha * fg + (255 - alpha) * bg) >> 8;
    }

    /**
     * Reads 44 colours from the first pixel row of /skin.png with the alpha byte masked off. When
     * that image cannot load, it reads them from /skin.col at three bytes per colour. bgColors is
     * reallocated to extraRows entries on each call. buildDigitBitmaps then fills the gradient
     * before buildIcon blends against it, so that order is needed.
     */
    public final void loadSkin(boolean resetMemory) {
        colorPalette = new int[44];
        iconImage = BrowserPage.loadImage("/skin.png");
        if (iconImage != null) {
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
        buildIcon();
    }

    /**
     * Packs three bytes per colour as red, green and blue. data needs at least colors.length * 3
     * bytes, or the read runs past its end. Example: the bytes 0x12, 0x34, 0x56 give 0x123456.
     */
    public static void unpackColors(int[] colors, byte[] data) {
        for (int i = 0; i < colors.length; i++) {
            colors[i] = (data[i * 3] & 0xFF) << 16 | (data[i * 3 + 1] & 0xFF) << 8 | (data[i * 3 + 2] & 0xFF);
        }
    }

    /**
     * Reads /ol as 144 pixels of four bytes each (alpha, red, green, blue). Each pixel is blended
     * over the bar row it will sit on, giving an opaque 12 by 12 image. The icon is centred
     * vertically, so its first row lies on bgColors[(extraRows - 12) >> 1]; with extraRows 17 that
     * is row 2. extraRows is always at least 13, so every row used stays inside bgColors.
     */
    public final void buildIcon() {
        byte[] data = BrowserPage.loadResource("/ol");
        int[] pixels = new int[144];
        int side = 12;
        int totalPixels = 144;
        int srcOffset = 0;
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
        iconImage = Image.createRGBImage(pixels, 12, 12, false);
    }

    /**
     * Loads the typed-address history into historyStack and hands the stored recent pages to
     * BrowserPage.
     */
    private void loadRecentPages() {
        historyStack = BrowserPage.loadHistory();
        BrowserPage.applyRecent(BrowserPage.loadRecent());
    }

    /**
     * BitmapFont objects act as commands here: they are added with addCommand and compared with
     * the command in commandAction, and their labels are drawn in the bottom bar. deviceType 3 and
     * 2 change the columns and priorities before any of them is built. emptyMenu is built only
     * once and survives later calls until staticSuperCleaningRoutine clears it.
     */
    public final void createCommands() {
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
        sendCommand = new Command(BrowserPage.getText(313), commandPriority, 7);
        deleteCommand = new Command(BrowserPage.getText(295), commandPriority, 8);
        menuCommand = new Command(BrowserPage.getText(296), commandPriority, 9);
        goToCommand = new Command(BrowserPage.getText(47), commandPriority, 10);
        backCommand2 = new Command(BrowserPage.getText(310), commandPriority, 11);
        copyCommand = new Command(BrowserPage.getText(371), commandPriority, 11);
        aboutCommand = new Command(BrowserPage.getText(479), commandPriority, 12);
        sourceCommand = new Command(BrowserPage.getText(399), commandPriority, 13);
        firstTagCommand = new Command(BrowserPage.getText(485), commandPriority, 14);
        nextTagCommand = new Command(BrowserPage.getText(486), commandPriority, 15);
        prevTagCommand = new Command(BrowserPage.getText(487), commandPriority, 16);
        saveCommand = new Command(BrowserPage.getText(488), commandPriority, 17);
        confirmMenu = new BitmapFont(this, BrowserPage.getText(178), 1, 0);
        bodyFont2 = new BitmapFont(this, BrowserPage.getText(151), 1, 1);
        labelFont = new BitmapFont(this, BrowserPage.getText(205), 1, 0);
        hintFont = new BitmapFont(this, BrowserPage.getText(206), 2, 2);
        editMenu = new BitmapFont(this, BrowserPage.getText(40), 1, 1);
        backToListCommand = new Command(BrowserPage.getText(151), columnCount, 2);
        homeCommand = new Command(BrowserPage.getText(149), largeGap, 1);
        buttonFont = new BitmapFont(this, BrowserPage.getText(463), 1, 1);
        // The address screen is rebuilt together with the commands, and clipboardPage is cleared
        // so that no dialog from before remains.
        defaultRequest = createDefaultRequest();
        clipboardPage = null;
    }

    private static TextScreen createDefaultRequest() {
        return new TextScreen(BrowserPage.getText(47),
                "www.", 512, 512, 4);
    }

    // Startup runs as a sequence of steps, one step per call
    public void run() {
        try {
            // Each step bumps dotCount. After the switch the method reschedules itself with
            // callSerially, so the loading screen can paint a dot between steps, or it calls
            // itself directly when synchronousStartup is set. Step 7 raises dotCount to 8, which
            // ends the chain, so case 8 runs only on a later call to run.
            switch (dotCount) {
                case 0:
                    advanceStartup();
                    resetLayout();
                    createHomePage();
                    dotCount++;
                    break;
                case 1:
                    // Storage is opened once; a later pass finds it set and skips the open.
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
                    // The scheduler timer is created in this step. setClockRunning, startLoading
                    // and startRepaintTimer use it without a null check, so they depend on this
                    // step having run.
                    FormField.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, BrowserPage.fontSize);
                    setCommandListener(this);
                    scheduler = new Timer();
                    setClockRunning(BrowserPage.showClock);
                    dotCount++;
                    break;
                case 4:
                    // Link 48 opens in this step, and link 31 in the next one unless skipStartPage
                    // is set.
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
                    Screens.deviceType = BrowserPage.deviceType;
                    // fixedMode forces connection mode 4; otherwise the stored mode is used.
                    if (Screens.fixedMode) {
                        Screens.connectionMode = 4;
                    } else {
                        Screens.connectionMode = BrowserPage.connectionMode;
                    }
                    BrowserPage.loadSettings();
                    BrowserPage.applySettings();
                    // Buffer sizes under 128 bytes count as unset. The read buffer then falls back
                    // to 10240 bytes and the write buffer to the read size.
                    if (Screens.readBufferSize < 128) {
                        Screens.readBufferSize = 10240;
                    }
                    if (Screens.writeBufferSize < 128) {
                        Screens.writeBufferSize = Screens.readBufferSize;
                    }
                    if (Screens.isFirstRun()) {
                        BrowserPage.initDefaults();
                    }
                    if (Screens.homePage == null || Screens.homePage.length() == 0) {
                        Screens.homePage = BrowserPage.defaultHomePage;
                    }
                    dotCount++;
                    break;
                case 7:
                    // The last step enables input, then refines the memory estimate. With
                    // limitMemory, an estimate above the measured free heap is pulled halfway
                    // down: 800000 estimated and 600000 free give 700000. The cache limit is 20000
                    // above 1000000 bytes, 10000 above 500000 and 5000 otherwise, so 700000 gives
                    // 10000.
                    updateCommands();
                    inputEnabled = true;
                    repaint();
                    collectMemory(false);
                    if (BrowserPage.limitMemory) {
                        long freeAfter = Runtime.getRuntime().freeMemory();
                        if (BrowserPage.availableMemory > freeAfter) {
                            BrowserPage.availableMemory = freeAfter + ((BrowserPage.availableMemory - freeAfter) >> 1);
                        }
                    }
                    Screens.cacheLimit = (BrowserPage.availableMemory > 1000000L) ? 20000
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
            if (dotCount < 0 || dotCount > 7) {
                return;
            }
            if (!BrowserPage.synchronousStartup) {
                display.callSerially(this);
            } else {
                run();
            }
        } catch (Throwable e) {
            // A step that fails stops the start-up; the user is told why.
            showAlert(e.toString());
        }
    }

    // Estimates the free heap by allocating 8 KB blocks until memory runs out
    private static void collectMemory(boolean force) {
        System.gc();
        // With estimateFromFree, the estimate is the free heap times 10/8, so 400000 free gives
        // 500000. Otherwise a kept nonzero estimate is reused unless force is set.
        if (BrowserPage.estimateFromFree) {
            BrowserPage.availableMemory = Runtime.getRuntime().freeMemory() * 10L >> 3;
            return;
        } else if (!force && BrowserPage.keepMemoryEstimate) {
            if (BrowserPage.availableMemory > 0L) {
                return;
            }
        }

        // Allocates 8 KB blocks until memory runs out or 257 blocks exist, so the probe measures
        // at most about 2 MB. Only this local Vector refers to the blocks, and they become garbage
        // once the method returns.
        Vector blocks = new Vector(256);
        int chunkCount = 0;
        try {
            System.gc();
            for (int j = 256; blocks.size() <= j; chunkCount++) {
                blocks.addElement(new byte[8192]);
            }
        } catch (Throwable e) {
        } finally {
            System.gc();
        }
        // chunkCount counts only the blocks that were allocated. Example: 40 blocks before the
        // failure give (40 << 13) + 4 = 327684 bytes, and then a cache limit of 5000.
        BrowserPage.availableMemory = ((chunkCount << 13) + 4);
        Screens.cacheLimit = (BrowserPage.availableMemory > 1000000L) ? 20000
                : ((BrowserPage.availableMemory > 500000L) ? 10000 : 5000);
    }

    /**
     * Starts or stops the clock task. A second start while it runs, or a stop while it is stopped,
     * does nothing. Without seconds the first tick waits until just past the next minute: at 45
     * seconds the delay is 1000 * (61 - 45) = 16000 ms, then it repeats every 60000 ms. With
     * seconds shown it starts at once and repeats every 1000 ms.
     */
    public final void setClockRunning(boolean running) {
        if (running) {
            if (refreshTask2 == null) {
                refreshTask2 = new RefreshTask(this, 3);
                Calendar now = Calendar.getInstance();
                int secs = now.get(Calendar.SECOND);
                scheduler.scheduleAtFixedRate(refreshTask2,
                        (BrowserPage.showSeconds
                        && !AppState.hideSeconds) ? 0L : (1000L * (61 - secs)),
                        (BrowserPage.showSeconds ? 1000L : 60000L));
                refreshTitle();
            }
        } else if (refreshTask2 != null) {
            refreshTask2.cancel();
            refreshTask2 = null;
            // The time the clock put in the bar goes with it.
            clockText = "";
            repaintBottomBar();
        }
    }

    /**
     * Sets clockText from the current time. The page's state is refreshed and repainted only when
     * its name matches text id 47.
     */
    public final void refreshTitle() {
        clockText = formatTime(-1);
        if (currentPage != null && currentPage.entry != null) {
            AppState store = currentPage.entry;
            // Only the state whose name matches this id gets refreshed. clockText is updated in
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

    /**
     * A negative or out-of-range hour takes the current hour of the day. In 24-hour form, hour 13
     * and minute 5 give "13:05". In 12-hour form, hour 0 shows as 12 with AM and hour 13 as "1:05
     * PM". With seconds shown, a suffix such as ":07" goes before AM or PM.
     */
    public static String formatTime(int hour) {
        String suffix = "";
        Calendar cal;
        int minute = (cal = BrowserPage.getCalendar()).get(Calendar.MINUTE);
        if (BrowserPage.showSeconds
                && !AppState.hideSeconds) {
            minute = (cal = BrowserPage.getCalendar()).get(Calendar.MINUTE);
            int secs = cal.get(Calendar.SECOND);
            suffix = new StringBuffer().append(':').append((secs >= 10)
                    ? "" : "0").append(secs).toString();
        }
        if (hour < 0 || hour > 23) {
            hour = cal.get(Calendar.HOUR_OF_DAY);
        }
        if (BrowserPage.use24Hour) {
            return new StringBuffer().append(hour).append(":").append((minute >= 10)
                    ? "" : "0").append(minute).append(suffix).toString();
        }
        boolean isAm = true;
        if (hour >= 12) {
            isAm = false;
            hour -= 12;
        }
        return new StringBuffer().append((hour != 0) ? hour : 12).append(":").append((minute >= 10)
                ? "" : "0").append(minute).append(suffix).append((isAm)
                ? " AM" : " PM").toString();
    }

    /**
     * A call with frameCount 0 keeps the bars and shows addresses in the header, 1 hides both
     * bars, and 2 shows both bars with titles and wraps the counter to 0. On a local page the
     * first case also hides the bars and moves the counter to 2, so the next call shows titles.
     * simpleMode keeps the bottom bar, and contentTop goes back to one bar row.
     */
    public final void advanceStartup() {
        switch (frameCount) {
            case 0:
                showTime = true;
                if (currentPage != null && currentPage.entry != null
                        && currentPage.entry.isLocal()) {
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
                frameCount = -1;
                break;

        }
        frameCount++;
        if (currentPage != null) {
            currentPage.needsLayout = false;
        }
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

    /**
     * Unlike initLayout, the extra 4 pixels go to every touch screen, deviceType 7 included. Open
     * panels are reset and contentTop goes back to one bar row.
     */
    public final void resetLayout() {

        barHeight = extraRows;
        if (hasPointerEvents()) {
            barHeight += 4;
        }
        resetPanels();
        resetContentTop();
    }

    /**
     * The header is a row-by-row gradient from bgColors, with the 12 by 12 icon at the right, the
     * page's own icon at the left, and the title clipped with "..." to fit between them. On
     * deviceType 0, screens 208 or 320 pixels high shift the text right by 17 or 22 pixels. The
     * black bottom line is drawn only when neither hasHeaderBar nor busy3 is set.
     */
    private void paintHeader(Graphics g) {
        String title = null;
        String url = null;
        int offset = 0;
        int padding = 2;
        int heightAbove = 0;
        AppState store = (currentPage == null) ? null : currentPage.entry;
        int width = getScreenWidth();
        if (store != null) {
            title = store.getTitle();
            url = store.isLocal() ? null : store.getUrl();
            if (store.icon != null) {
                padding += 16;
            }
        }
        // On bars taller than 22 rows, the rows above the 22 are first filled with the first
        // gradient colour.
        if (extraRows > 22) {
            heightAbove = extraRows - 22;
        }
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
        if (showTime && url != null) {
            title = AppState.shortenUrl(url);
        }
        // The title is drawn only once the icon exists, since the icon's width is part of the room
        // left for the title.
        if (title != null && iconImage != null) {
            String clipped = ellipsize(defaultFont, title, width - textX - iconImage.getWidth() - 4, true);
            g.setColor(colorPalette[0]);
            drawText(g, defaultFont, clipped, textX, 1, 0, 0, true);
        }
        if (store != null && store.icon != null) {
            g.drawImage(store.icon, offset + 2, heightAbove + ((extraRows - 12) >> 1), Graphics.LEFT | Graphics.TOP);
        }
        if (!hasHeaderBar && !busy3) {
            g.setColor(0x000000);
            g.drawLine(0, contentTop - 1, width - 1, contentTop - 1);
        }
    }

    /**
     * Draws numbered cells for the tab's back list, with arrows when entries lie outside the
     * window. Example: width 240, an arrow image 8 pixels wide and a cell width of 20 give
     * listPageSize (240 - 2 - 16 - 2) / 20 = 11, and a first cell at ((240 - 220 - 16 - 4) >> 1) +
     * 2 + 8 = 10. An empty or missing list hides the bar and sets needsRefresh. pointerPressed
     * repeats the same cell geometry.
     */
    private void drawPageBar(Graphics graphics) {
        final int entryCount;
        BrowserPage page = pages[pageIndex];
        Vector entries = getEntries(page);

        if (entries == null || (entryCount = entries.size()) == 0) { // null or empty.. just init..
            hasHeaderBar = false; // Hide page bar
            needsRefresh = true;
            currentPage.pageBarVisible = false;

            resetContentTop();

            repaint();
            return;
        }

        final int top = currentPage.headerOffset;
        final int width = getScreenWidth();

        for (int y = top; y < top + contentTop; ++y) {
            graphics.setColor(bgColors[y - top]);
            graphics.drawLine(0, y, width, y);
        }

        // Center point
        final int centerY = top + (contentTop >> 1);
        final int padding = 0;
        if (cursor > entryCount) {
            cursor = entryCount;
            // The window ends on the cursor, never starting before entry 1.
            footerHeight = Math.max(1, cursor - listPageSize + 1);
        }
        final int cellWidth = stringWidth(defaultFont, "00", true) + 2;
        final int cellHeight = contentTop - 2;
        if (bgImage == null) {
            bgImage = Image.createImage(BrowserPage.arrowImageData, 0, BrowserPage.arrowImageData.length);
        }
        if (leftArrow == null) {
            leftArrow = BrowserPage.loadImage("/eb.png");
        }
        if (fixedIcon == null) {
            fixedIcon = BrowserPage.loadImage("/fixed.png");
        }
        if (fixedGreyIcon == null) {
            fixedGreyIcon = BrowserPage.loadImage("/fixed_g.png");
        }

        // The room is the width less both arrows and 4 pixels of margin; the cells are then
        // centred in it.
        this.listPageSize = ((width - 2 - (this.bgImage.getWidth() << 1)) - 2) / cellWidth;

        if (this.footerHeight > 1 && this.leftArrow != null) {
            graphics.drawImage(this.leftArrow, 2, centerY, Graphics.VCENTER | Graphics.LEFT);
        }

        final int startX = ((((((width - this.listPageSize * cellWidth - (this.bgImage.getWidth() << 1) - 4) >> 1) + 2) + this.bgImage.getWidth())));
        final int cellY = top + 1;
        for (int i = 0; i < this.listPageSize; ++i) {
            if (this.footerHeight + i > entryCount) {
                break;
            }
            final int x = startX + i * cellWidth;
            final boolean selected;
            // The selected cell is filled and raised. Other cells get dividers whose colour
            // depends on whether the cell sits just right of the selected one.
            if (selected = (this.footerHeight + i == this.cursor)) {
                graphics.setColor(colorPalette[43]);
                graphics.fillRect(x, cellY, cellWidth, cellHeight);
                graphics.setColor(colorPalette[39]);
                graphics.drawLine(x, cellY, x, cellY + cellHeight);
                graphics.drawLine(x, cellY, x + cellWidth, cellY);
                graphics.setColor(colorPalette[41]);
                graphics.drawLine(x + cellWidth, cellY, x + cellWidth, cellY + cellHeight);
            } else {
                graphics.setColor((i > 0) && (this.footerHeight + i - this.cursor) != 1 ? colorPalette[40] : colorPalette[41]);
                graphics.drawLine(x, cellY, x, cellY + cellHeight);
                graphics.setColor(colorPalette[41]);
                graphics.drawLine(x, cellY, x + cellWidth, cellY);
                graphics.setColor(colorPalette[40]);
                graphics.drawLine(x + cellWidth, cellY, x + cellWidth, cellY + cellHeight);
            }

            graphics.setColor(selected ? colorPalette[39] : colorPalette[40]);
            drawText(graphics, bodyFont, Integer.toString(this.footerHeight + i), x + (cellWidth >> 1), cellY + 2, Graphics.TOP | Graphics.HCENTER, 0, true);

            // Pin icons mark entries found in the visited list. They are left out only while the
            // shared session is in use, that is when historyEnabled and daylightSaving are both
            // set.
            if (!historyEnabled || (historyEnabled && !daylightSaving)) {
                if (this.containsEntry(this.currentPage, getEntryAt(this.currentPage, (this.footerHeight + i) - 1))) {
                    if ((this.fixedIcon != null) && (this.fixedGreyIcon != null)) {
                        graphics.drawImage(selected ? this.fixedIcon : this.fixedGreyIcon, (x + cellWidth), cellY + 3, 10);
                    }
                }
            }

            // Opening happens during paint, once after the bar was turned on or emptied: the
            // current entry is stored and the selected one is loaded.
            if (selected && this.needsRefresh) {
                this.needsRefresh = false;
                cachePage(this.currentPage, this.currentPage.entry);
                this.openEntry(this.currentPage, this.cursor - 1);
            }
        }

        // The right arrow shows while the window's last cell is not the last entry.
        if (this.footerHeight + this.listPageSize <= entryCount && bgImage != null) {
            graphics.drawImage(bgImage, width - 2 - bgImage.getWidth(), centerY, 6);
        }
        graphics.setColor(0);
        graphics.drawLine(0, ((cellY + this.contentTop) - 2), width - 1, (cellY + this.contentTop) - 2);

    }

    /**
     * Moves the selection one entry on, wrapping from the last entry back to the first and
     * resetting the window. Example: listPageSize 5, footerHeight 1 and cursor 5 give cursor 6 and
     * footerHeight 2, so the window shows entries 2 to 6. refreshSelection then opens the newly
     * selected entry.
     */
    public final void selectNext() {
        // Ignore keystrokes during input
        if (AppState.inputActive) {
            return;
        }

        final Vector entries;
        if ((entries = this.getEntries(this.currentPage)) == null || entries.isEmpty()) {
            return;
        }

        if (this.cursor < getEntries(this.currentPage).size()) {
            ++this.cursor;
        } else {
            this.cursor = 1;
            this.footerHeight = 1;
        }
        while (this.cursor >= this.footerHeight + this.listPageSize) {
            this.footerHeight = this.cursor - this.listPageSize + 1;
        }

        this.refreshSelection();
    }

    /**
     * Moves one entry back, wrapping from the first entry to the last. Example: 12 entries and
     * listPageSize 5 give cursor 12 and footerHeight max(1, 12 - 5 + 1) = 8. When the cursor moves
     * above the window, the window starts at the cursor.
     */
    public final void selectPrevious() {
        // Ignore keystrokes during input
        if (AppState.inputActive) {
            return;
        }

        final Vector entries;
        if ((entries = this.getEntries(this.currentPage)) == null || entries.isEmpty()) {
            return;
        }

        if (this.cursor > 1) {
            --this.cursor;
        } else {
            this.cursor = getEntries(this.currentPage).size();
            this.footerHeight = Math.max(1, this.cursor - this.listPageSize + 1);
        }
        while (this.cursor < this.footerHeight) {
            this.footerHeight = this.cursor;
        }

        this.refreshSelection();
    }

    /**
     * The outgoing entry is added to the list when it is missing, and otherwise stored over its
     * old slot. Then the entry at cursor - 1 is opened, since the list counts from zero and cursor
     * from one.
     */
    private void refreshSelection() {
        // The selected entry has changed.  Make sure it is the one which is cached.
        if (this.findEntry(this.currentPage, this.currentPage.entry.getKey(false), this.currentPage.entry.getName(), false) == null) {
            updateCache(this.currentPage, this.currentPage.entry);
        } else {
            cachePage(this.currentPage, this.currentPage.entry);
        }
        this.openEntry(this.currentPage, this.cursor - 1);
        this.repaint();
    }

    /**
     * Draws one numbered tab per page, sharing the width evenly. Example: width 240 and three
     * pages give tabs (240 / 3) - 2 = 78 pixels wide, starting at (240 - 234) >> 1 = 3. A
     * pageIndex past the end is first pulled back to the last tab.
     */
    private void drawTabBar(Graphics graphics) {
        final int top = currentPage.headerOffset;
        final int width = getScreenWidth();

        for (int y = top; y < top + contentTop; ++y) {
            graphics.setColor(bgColors[y - top]);
            graphics.drawLine(0, y, width, y);
        }

        final int pageCount;
        if (pageIndex >= (pageCount = pages.length)) {
            pageIndex = pageCount - 1;
        }

        final int tabWidth = (width / pageCount) - 2;
        final int startX = (width - pageCount * tabWidth) >> 1;
        final int tabHeight = contentTop - 3;

        final int tabY = top + 1;
        for (int i = 0; i < pageCount; ++i) {
            final int x = startX + i * tabWidth;

            if (pageIndex == i) {
                graphics.setColor(colorPalette[42]);
                graphics.fillRect(x, tabY, tabWidth, tabHeight + 1);

                graphics.setColor(colorPalette[39]);
                graphics.drawLine(x, tabY, x, tabY + tabHeight);
                graphics.drawLine(x, tabY, x + tabWidth, tabY);

                graphics.setColor(colorPalette[41]);
                graphics.drawLine(x + tabWidth, tabY, x + tabWidth, tabY + tabHeight);
            } else {
                graphics.setColor((i > 0) && (i - pageIndex) != 1 ? colorPalette[40] : colorPalette[41]);
                graphics.drawLine(x, tabY, x, tabY + tabHeight);

                graphics.setColor(colorPalette[41]);
                graphics.drawLine(x, tabY, x + tabWidth, tabY);

                graphics.setColor(colorPalette[40]);
                graphics.drawLine(x + tabWidth, tabY, x + tabWidth, tabY + tabHeight);
            }

            graphics.setColor(pageIndex == i ? colorPalette[39] : colorPalette[40]);
            drawText(graphics, bodyFont, Integer.toString(i + 1), x + (tabWidth >> 1), tabY + 1, Graphics.TOP | Graphics.HCENTER, 0, true);
        }
    }

    /**
     * Draws the bottom soft-key bar, barHeight pixels above the screen's bottom edge: a top line,
     * then on touch screens a solid strip for the extra pixels, then the gradient rows. While the
     * page loads, the left label is emptied and the right one becomes the stop label; this changes
     * currentMenu and lastCommand as a side effect of painting. Otherwise the hint is centred only
     * if neither label reaches it. Example: width 240, labels 50 wide and a hint 60 wide give 50 +
     * 30 + 1 = 81 < 120, so the hint is drawn.
     */
    private void drawHeader(Graphics g) {
        final int barY = getScreenHeight() - barHeight;
        final int width = getScreenWidth();
        final int totalHeight = barHeight; // Total height
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        int fillHeight = totalHeight - extraRows;
        g.setColor(colorPalette[26]);
        g.drawLine(0, barY, width - 1, barY);
        if (fillHeight > 0) {
            g.setColor(bgColors[0]);
            g.fillRect(0, barY + 1, getScreenWidth(), fillHeight);
        } else if (fillHeight < 0) {
            fillHeight = 0;
        }
        fillHeight++;
        // Redraw extra header/footer rows
        for (int i = 0; i < extraRows; i++) {
            g.setColor(bgColors[i]);
            g.drawLine(0, barY + i + fillHeight, width - 1, barY + i + fillHeight);

        }

        // Draw the status bar while loading, else the hint text (if it fits)
        final int footerWidth = currentPage.footerWidth;
        if (currentPage.isLoading()) {
            currentMenu = emptyMenu;
            lastCommand = defaultLeft;
            // Status text and progress bar, left of the right menu label
            final int statusWidth = footerWidth - ((lastCommand.labelWidth + BrowserPage.menuPadding));
            drawStatusBar(g, 0, getScreenHeight() - barHeight, statusWidth, barHeight);
        } else if (BrowserPage.showHint) { // Hint text
            final int leftWidth = currentMenu.labelWidth;
            final int rightWidth = lastCommand.labelWidth;
            final int hintWidth = stringWidth(bodyFont, clockText, true);
            if (leftWidth + (hintWidth >> 1) + 1 < (width >> 1) && rightWidth + (hintWidth >> 1) + 1 < (width >> 1)) {
                g.setColor(colorPalette[1]);
                drawText(g, bodyFont, clockText, (width >> 1), barY + 2, Graphics.TOP | Graphics.HCENTER, 0, true);
            }
        }

        // Invert menu text if necessary
        if (currentMenu.highlighted) {
            BrowserPage.drawHighlight(g, 0, barY, currentMenu.labelWidth, barHeight, false);
        } else if (lastCommand.highlighted) {
            BrowserPage.drawHighlight(g, width - lastCommand.labelWidth - BrowserPage.menuPadding, barY, lastCommand.labelWidth + BrowserPage.menuPadding, barHeight, false);
        }

        // The clip is cut to end at the bar's bottom so the labels cannot draw below it, and the
        // old clip is restored afterwards.
        g.setClip(clipX, clipY, clipWidth, Math.min(barY + totalHeight - 1 - clipY, clipHeight));
        g.setColor(currentMenu.highlighted ? colorPalette[2] : colorPalette[1]);
        drawText(g, defaultFont, currentMenu.getLabel(), 2, barY + 2, Graphics.TOP | Graphics.LEFT, 0, true);
        g.setColor(lastCommand.highlighted ? colorPalette[2] : colorPalette[1]);
        drawText(g, defaultFont, lastCommand.getLabel(), width - lastCommand.labelWidth, barY + 2, Graphics.TOP | Graphics.LEFT, 0, true);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Repaints the given region, clamped to non-negative coordinates. If the
     * region ends at the bottom of the view, one more line is included.
     *
     * @param x the x-coordinate to repaint from
     * @param y the y-coordinate to repaint from
     * @param width the width of the area to repaint
     * @param height the height of the area to repaint
     */
    public final void repaintRegion(final int x, final int y, final int width, final int height) {
        // The width is measured from the original x, so a negative x shortens it: x -5 with width
        // 20 repaints from 0 with width 15.
        final int left = Math.max(x, 0);
        final int top = Math.max(y, 0);
        final int viewBottom = BrowserPage.viewBottom;
        int adjustedHeight;
        if (y + height == viewBottom) {
            adjustedHeight = height + 1;
        } else {
            adjustedHeight = height;
        }
        this.repaintRotated(left, top, x + width - left, y + adjustedHeight - top);
    }

    /**
     * Update the screen, except the bottom bar, the tab bar and the page bar.
     *
     * @see #repaintBottomBar
     */
    public final void repaintList() {
        int _top = 0,
                width = getScreenWidth(),
                height = getScreenHeight();
        // The top bars are left out only while no menu panel is open. With isPaused set, the
        // repaint also covers the header, tab bar and page bar, which panels may overlap.
        if (flagU && !isPaused) {
            _top += contentTop;
            height -= contentTop;
        }
        if (flagT) {
            height -= barHeight;
        }
        if (BrowserCanvas.this.busy3 && pages.length > 1 && !isPaused) {
            _top += contentTop;
            height -= contentTop;
        }
        if (hasHeaderBar && !isPaused) {
            _top += contentTop;
            height -= contentTop;
        }
        repaintRotated(0, _top, width, height);
    }

    /**
     * Update the bottom bar.
     *
     * @see #repaintList
     */
    public final void repaintBottomBar() {
        // Before start-up ends, or while the lock screen shows, the bottom text is part of the
        // full-screen loading image, so the whole screen is repainted.
        if (!inputLocked && dotCount >= 8) {
            repaintRotated(0, getScreenHeight() - barHeight, getScreenWidth(), barHeight);
        } else {
            repaint();
        }
    }

    /**
     * Builds the status line of a loading page from the entry's counters. The label comes from the
     * load phase. Phases 1 to 3 add zero to three dots, one more every 500 ms. Phases 5 and 6, and
     * uploads, add the amount transferred in KiB: done 20480 and total 51200 give " 20/50" plus
     * the unit text. When the line is wider than the room, the label is clipped on the left and
     * the rest is drawn right-aligned.
     */
    private void drawStatusBar(final Graphics g, final int x, final int y, final int width, final int height) {

        final AppState loader = this.currentPage.entry;
        if (this.currentPage.isLoading() && loader != null) {
            final boolean uploading;
            // The upload counters are used only when neither of them is -1; otherwise the download
            // counters apply.
            final int total = ((uploading = (loader.uploadTotal != -1 && loader.uploadDone != -1)) ? loader.uploadTotal : loader.getTotal());
            final int done = (uploading ? loader.uploadDone : loader.getDone());
            // Pixel width of the filled part, 0 when total is 0. It is passed, with white, as
            // extra arguments that only the custom renderer uses.
            final int progressWidth = (total == 0) ? 0 : (width * done / total);
            drawProgressBar(g, x, y, width, height, total, done, uploading);
            // Upload text is drawn in red, and download text in palette colour 28.
            g.setColor(uploading ? (255 << 16) : colorPalette[28]);
            if (this.statusText == null) {
                this.statusText = new StringBuffer(0);
            }
            this.statusText.delete(0, this.statusText.length());
            // 1: animated dots, 2: transferred size
            int mode = 1;
            String label;
            if (debugMode2) {
                label = BrowserPage.getText(107);
            } else if (loader.waiting) {
                label = BrowserPage.getText(253);
            } else {
                switch (loader.phase) {
                    case 1:
                        label = BrowserPage.getText(21);
                        if (BrowserPage.shortStatus) {
                            label = BrowserPage.getText(23);
                        }
                        break;
                    case 2:
                        label = BrowserPage.getText(22);
                        if (BrowserPage.shortStatus) {
                            label = BrowserPage.getText(23);
                        }
                        break;
                    case 3:
                        label = BrowserPage.getText(23);
                        break;
                    case 5:
                    case 6:
                        label = BrowserPage.getText(24);
                        mode = 2;
                        break;
                    default:
                        label = "";
                        break;
                }
            }

            if (uploading) {
                label = "\u00BB";
                mode = 2;
            }
            this.statusText.append(label);
            int textWidth = stringWidth(bodyFont, this.statusText.toString(), true);
            if (mode == 1) {
                final int dots = (int) ((System.currentTimeMillis() - this.currentPage.loadStartTime) / 500L) % 4;
                for (int i = 0; i < dots; ++i) {
                    this.statusText.append('.');
                }
            } else if (mode == 2 && total > 0) {
                this.statusText.append(' ');
                this.statusText.append(done >> 10);
                this.statusText.append('/');
                this.statusText.append(total >> 10);
                this.statusText.append(BrowserPage.getText(159));
            }
            final String string = this.statusText.toString();
            final int fullWidth = stringWidth(bodyFont, string, true);
            if (mode == 2) {
                textWidth = fullWidth;
            }
            // On overflow the label is removed from the buffer, mode 2 gets "..." in front of its
            // figures, and the label is clipped to the room left of that tail.
            if (fullWidth > width) {
                this.statusText.delete(0, label.length());
                if (mode != 1) {
                    this.statusText.insert(0, "...");
                }
                final String tail = this.statusText.toString();
                final int tailWidth = stringWidth(bodyFont, tail, true);
                final int clipX = g.getClipX();
                final int clipY = g.getClipY();
                final int clipWidth = g.getClipWidth();
                final int clipHeight = g.getClipHeight();
                g.setClip(clipX, clipY, Math.min(clipWidth, width - tailWidth - clipX), clipHeight);
                drawTextClipped(g, bodyFont, label, x, y + 1, Graphics.TOP | Graphics.LEFT, 0, progressWidth, 16777215, true);
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                drawTextClipped(g, bodyFont, tail, width, y + 1, Graphics.TOP | Graphics.RIGHT, 0, progressWidth, 16777215, true);
            } else {
                drawTextClipped(g, bodyFont, string, x + (width >> 1) - (textWidth >> 1), y + 1, Graphics.TOP | Graphics.LEFT, 0, progressWidth, 16777215, true);
            }

        }

    }

    /**
     * Draws a progress bar within the given region.  If swapped is true, the
     * red and blue parts of the filled colour are swapped.
     *
     * @param g Graphics
     * @param x left
     * @param y top
     * @param width width
     * @param height height
     * @param total total amount
     * @param done amount completed
     * @param swapped swap red and blue
     */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int height, int total, int done, boolean swapped) {
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipWidth = g.getClipWidth();
        final int clipHeight = g.getClipHeight();

        // The caller's clip, saved above, is restored in finally, even when drawing throws.
        try {
            g.setClip(x - 1, y - 1, width + 2, height + 2);
            // Frame
            g.setColor(colorPalette[26]);
            g.drawRect(x, y, width - 2, height);

            // The inner area is one pixel in from the frame and 3 pixels narrower. Example: width
            // 100, done 30 and total 60 give an inner width of 97 and a filled width of 97 * 30 /
            // 60 = 48.
            x++;
            y++;
            width -= 3;
            height--;

            final int filled = (total == 0) ? 0 : (width * done / total);

            // Completed part: darkening gradient from the palette colour
            int color = colorPalette[27];
            int red = (color >> 16 & 255);
            int green = (color >> 8 & 255);
            int blue = (color & 255);
            if (swapped) {
                final int swap = red;
                red = blue;
                blue = swap;
            }

            // The filled part darkens row by row. Row i is (i - 1) * i / 2 below the base colour
            // in each channel, and all three channels drop to black as soon as any of them would
            // go negative.
            for (int i = 0; i < height; ++i) {
                g.setColor(red, green, blue);
                g.drawLine(x, y + i, x + filled, y + i);
                red -= i;
                green -= i;
                blue -= i;
                if (red < 0 || green < 0 || blue < 0) {
                    red = 0;
                    blue = (green = 0);
                }
            }

            // Bar
            final int remaining = width - filled;
            // The unfilled rest gets a gradient from colour 29 to colour 30. Up to three edge
            // lines then mark where the filled part ends, each drawn only if that many pixels
            // remain.
            fillGradient(g, x + filled, y, width - filled, height + 1, colorPalette[29], colorPalette[30]);

            // Edge
            if (remaining >= 1) {
                g.setColor(colorPalette[21]);
                g.drawLine(x + filled, y, x + filled, y + height - 1);
            }
            if (remaining >= 2) {
                g.setColor(colorPalette[22]);
                g.drawLine(x + filled + 1, y, x + filled + 1, y + height - 1);
                g.drawLine(x + filled + 1, y, width, y);
            }
            if (remaining >= 3) {
                g.setColor(colorPalette[23]);
                g.drawLine(x + filled + 2, y + 1, x + filled + 2, y + height - 1);
                g.drawLine(x + filled + 2, y + 1, width, y + 1);
            }

        } catch (Exception e) {
            return;
        } finally {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Opens the link with the given index.
     */
    public final void openPage(int index) {
        // The link text comes from BrowserPage.getLink and goes through handleLink with no title
        // and no extra data, so every rule of handleLink applies.
        handleLink(BrowserPage.getLink(index), null, null);
    }

    private Image image;
    private Sprite sprite;
    private boolean repaintNeeded;
    public static BitmapFont optionsMenu;
    public static Command selectCommand;
    private boolean stopped;
    public static int[] keyActions;
    public static int[] keyStates;
    public static BitmapFont okMenu;
    public static BitmapFont selectMenu;
    private static BitmapFont shortcutMenu;
    private static BitmapFont historyMenu;
    public static BitmapFont searchMenu;
    /**
     * Record id taken from the selected item in cases 7, 11 and 116 of handleLink, and read again
     * by listFont in commandAction; -1 when there is none.
     */
    private int recordIndex;
    private boolean loading;
    private static boolean initialized;
    private static boolean pointerChecked;
    public PageHandler handler;

    public final void handleLink(String presetAction, String title, String link) {
        Screens.progress.setVisible(false);
        if (!AppState.isInternal(presetAction)
                && !presetAction.startsWith("rms:")
                && !presetAction.startsWith("file://")) {

            // has it reached a cutoff limit?
            if (AppState.limitEnabled
                    && AppState.requestCount++ > 16) {
                presetAction = BrowserPage.getString(48);

            }
        }

        if (presetAction == null || presetAction.length() < 3) {
            presetAction = BrowserPage.getString(48);
        }

        int index = BrowserPage.getCommandIndex(presetAction);

        // These actions open a panel on top of the menu. They return before the panels are closed,
        // so the menu under them stays open.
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

        // Any open panel, or the paused menu, is closed before the action so that the action works
        // on the bare page.
        if (this.clipboardPage != null || this.alertDialog != null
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

            // Folder entries (type 4) open by descending into their path; other entry types do
            // nothing here.
            case 0:
                {
                    int recordId = currentPage.entry.getRecordId(
                            currentPage.selectedIndex);

                    Object[] entry = BrowserPage.getEntry(recordId);

                    byte entryType;
                    entryType = BrowserPage.getEntryType(entry);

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

            // Case 7 marks the selected bookmark for moving, and case 8 drops it at the selected
            // position.
            case 7:

                this.recordIndex = this.currentPage.entry
                        .getRecordId(this.currentPage.selectedIndex);
                if (recordIndex != -1) {
                    startMove();
                }

                return;

            case 8:

                moveEntry(BrowserPage.getEntryIndex(this.currentPage.entry
                        .getRecordId(this.currentPage.selectedIndex)));

                return;

            // The stored address is normalised in the record itself. The page gets
            // "title\0address", with the address left empty for internal ones.
            case 11:

                this.recordIndex = this.currentPage.entry
                        .getRecordId(this.currentPage.selectedIndex);
                if (recordIndex != -1) {
                    Object[] record = BrowserPage.getEntry(recordIndex);
                    record[0] = AppState.normalizeUrl((String) record[0]);

                    String hostInfo = new StringBuffer(
                            (String) record[1]).append('\0').append(
                            AppState.isInternal((String) record[0]) ? "" : record[0]).toString();

                    this.currentPage.load(BrowserPage.getString(27), false,
                            false, title, hostInfo);
                }

                return;

            case 15:

                checkConfig();

                return;

            case 16:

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

                Screens.fileName = currentPage.entry.isFile ? ("file:///"
                        + Screens.currentDir + Screens.fileName) : Screens.fileName;

                Screens.saveFile();
                refreshCaptions();

                return;

            case 62:

                this.currentItem = currentPage.entry;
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

                this.currentItem = currentPage.entry;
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

                NextPageRequests.charmapRequested = true;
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

            // Adds the current entry to the visited list, or removes it, then repaints so the page
            // bar pins update.
            case 105:

                addToHistory();
                repaint();

                return;

            case 108:

                setPage(-2);

                return;

            // A new tab opens only while there are fewer than Screens.maxPages tabs and tabs are
            // enabled.
            case 109:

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

            // Turns the tab bar on or off. busy3 and isShowing change together, so closePanels
            // keeps the bar.
            case 112:

                busy3 = isShowing = !isShowing;
                repaint();

                return;

            case 113:

                if (pages.length < Screens.maxPages) {
                    openEntry(currentPage.entry);
                }

                return;

            // The page bar turns on only if the tab has stored entries, and turns off if it is
            // already on. Turning it on stores the current entry first. needsRefresh makes the
            // next drawPageBar open the selected entry, and the page drops its cached rendering.
            case 115:

                boolean loaded = (getEntries(this.currentPage) != null && !getEntries(
                        this.currentPage).isEmpty());

                if (loaded || hasHeaderBar) {
                    hasHeaderBar = !hasHeaderBar;

                    if (hasHeaderBar) {
                        updateCache(this.currentPage,
                                this.currentPage.entry);
                    }

                    this.needsRefresh = true;
                }

                if (this.currentPage != null) {
                    this.currentPage.cached = false;

                }

                this.resetContentTop();
                this.repaint();

                return;

            // The history is stored oldest first while the list shows it newest first, so the
            // record is read at size - recordIndex - 1.
            case 116:

                this.recordIndex = this.currentPage.entry
                        .getRecordId(this.currentPage.selectedIndex);
                if (recordIndex != -1) {
                    Object[] record = ((Object[]) (BrowserPage.getHistory()
                            .elementAt(BrowserPage.getHistory().size()
                                    - recordIndex - 1)));

                    record[0] = AppState.normalizeUrl((String) record[0]);

                    String hostInfo = new StringBuffer(
                            (String) record[1]).append('\0').append(
                            (AppState.isInternal((String) record[0])) ? "" : record[0]).toString();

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

            // Memory is probed again with real allocations while the wait screen shows, then link
            // 70 shows the result.
            case 121:

                this.showWaitScreen(true);
                collectMemory(true);
                this.hideWaitScreen(false);

                this.openPage(70);

                return;

            // Stores the normalised address of the current page, or the file path for file
            // entries, for a later text screen.
            case 123:

                if (currentPage != null) {
                    TextScreen.pendingUrl = AppState
                            .normalizeUrl(currentPage.entry.isFile ? ("file:///" + Screens.currentDir + Screens.fileName)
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
     * -2 means the next tab, wrapping to the first. Does nothing while AppState.locked is set.
     * Scroll and state of the outgoing page are saved before the switch.
     */
    public final void setPage(int pageNum) {
        if (AppState.locked) {
            return;
        }

        // Example: with three tabs at pageIndex 2, pageNum -2 gives 3, which clampPageIndex wraps
        // to 0. The outgoing page is written back to its old slot before activatePage replaces
        // currentPage.
        int col = this.pageIndex;

        if (pageNum == -2) {
            this.pageIndex++;

        } else {
            this.pageIndex = pageNum;
        }

        clampPageIndex();

        if (currentPage != null && currentPage.entry != null) {
            currentPage.state = BrowserCanvas.currentState;
            currentPage.entry.scrollX = currentPage.scrollX;
            currentPage.entry.scrollY = currentPage.scrollY;
        }

        pages[col] = currentPage;
        activatePage();

        // A page whose rotation state differs from the current one clears fullScreen, so the next
        // paint rebuilds the buffers.
        if (currentPage != null && currentPage.state != currentState) {

            BrowserCanvas.fullScreen = false;
        }
        // The page shown has its own keys.
        updateCommands();
    }

    /**
     * Takes the page in the slot, or builds a new page there when the slot is empty.
     */
    private void restoreCurrentPage() {
        if (pages[pageIndex] != null) {
            currentPage = pages[pageIndex];
        } else {

            createPage();
        }
    }

    /**
     * Restores the page's scroll from its entry, setting both the target and the current position
     * to the stored values. Addresses starting with string 9, or equal to string 83 or 69, use
     * refreshSpecial; all others use refresh.
     */
    private void activatePage() {
        this.restoreCurrentPage();

        if (currentPage != null) {
            String spec = "";
            currentPage.active = true;

            if (currentPage.entry != null) {
                currentPage.targetX = currentPage.scrollX = currentPage.entry.scrollX;
                currentPage.targetY = currentPage.scrollY = currentPage.entry.scrollY;

                spec = currentPage.entry.getUrl();
            }

            if (spec.startsWith(BrowserPage.getString(9))
                    || spec.equals(BrowserPage.getString(83))
                    || spec.equals(BrowserPage.getString(69))) {
                currentPage.refreshSpecial();
            } else {
                currentPage.refresh();
            }

            currentItem = currentPage.entry;
        }
    }

    /**
     * Saves the current tab, then grows pages by one slot at the end and fills it through
     * createPage, which also opens the start link. Example: two tabs become three, with pageIndex
     * 2.
     */
    private void addPage() {
        if (AppState.locked) {
            return;
        }

        int col = this.pageIndex;

        if (currentPage != null && currentPage.entry != null) {
            currentPage.state = BrowserCanvas.currentState;

            currentPage.entry.scrollX = currentPage.scrollX;
            currentPage.entry.scrollY = currentPage.scrollY;
        }

        pages[col] = currentPage;
        this.pageIndex = pages.length;

        BrowserPage[] temp = new BrowserPage[this.pageIndex + 1];

        System.arraycopy(pages, 0, temp, 0, pages.length);
        pages = temp;
        createPage();

        if (currentPage != null) {
            currentPage.refresh();
            currentItem = currentPage.entry;
        }
    }

    /**
     * Builds a full-size page under the top bar for slot pageIndex. It opens link 48 when
     * homeFirst is set, and link 126 otherwise.
     */
    private void createPage() {
        this.currentPage = null;

        this.currentPage = new BrowserPage(this,
                this.getScreenWidth(), this.getScreenHeight(),
                0, contentTop, 4, 4, false, pageIndex);

        pages[this.pageIndex] = this.currentPage;

        this.openPage(BrowserPage.homeFirst ? 48 : 126);
    }

    /**
     * Opens the record's selected link in a new tab, passing owner[4] and owner[3] of the record
     * as the title and extra data. Nothing happens when tabs are locked, when the record or its
     * owner is missing, or when the link is null. Exceptions during the load are dropped.
     */
    private void openEntry(AppState record) {
        if (AppState.locked || record == null) {
            return;
        }

        if (record.owner == null) {
            return;
        }

        try {
            String url = record.getLink(record.page.selectedIndex);

            if (url == null) {
                return;
            }

            this.addPage();
            this.currentPage.load(url, false, true,
                    (String) record.owner[4], (String) record.owner[3]);

        } catch (Exception e) {
        }

    }

    private void removePage() {
        // The last tab stays, as the tab list needs two.
        if (AppState.locked || pages.length <= 1) {
            return;
        }

        // Example: with three tabs, closing tab 0 sets pageIndex to -1, which wraps to 2, and that
        // page becomes current. The array shrinks to two, and pageIndex drops to 1 so the same
        // page stays shown. Each page's index is then renumbered to its slot.
        int col = this.pageIndex;
        this.pageIndex--;

        clampPageIndex();
        restoreCurrentPage();

        pages[col] = null;
        pages = removePageAt(pages, col);
        // The slots after the closed one moved down one, the tab shown with them.
        if (pageIndex > col) {
            pageIndex--;
        }

        for (col = 0; col < pages.length; col++) {
            pages[col].index = col;
        }

        clampPageIndex();
        activatePage();
        // The page shown has its own keys.
        updateCommands();
    }

    /**
     * Shifts the tail left inside the given array, so that array changes too, then copies all but
     * its last slot into a new array one shorter. A null array, one of a single slot, or an index
     * out of range is returned as it is.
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
     * Wraps the index: a position past the end goes to the first tab, and one below zero goes to
     * the last.
     */
    private void clampPageIndex() {
        if (pageIndex >= pages.length) {
            pageIndex = 0;
        } else if (pageIndex < 0) {
            pageIndex = pages.length - 1;
        }
    }

    /**
     * Needs at least two tabs. Each tab is listed by its title and icon, with a placeholder text
     * for empty tabs. The fallback icon is /om for "op:" addresses and /df.png for others.
     * Selecting a row calls setPage with its position.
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

            if (pages[i] != null && pages[i].entry != null) {
                label = pages[i].entry.getTitle();
                icon = pages[i].entry.icon;
            }

            if (icon == null) {
                if (pages[i] != null && pages[i].entry != null
                        && pages[i].entry.getUrl().startsWith("op:")) {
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

    /**
     * Clears the shown screen and asks the browser to suspend itself.
     */
    private void showBrowser() {
        display.setCurrent(null);
        this.browser.suspend(true);
    }

    /**
     * Moves the bookmark remembered by startMove into the current folder. When moveSource
     * yields no record, nothing changes.
     */
    private void moveEntry(int index) {
        Object[] record;
        record = BrowserPage.getBookmark(moveSource);

        // The record's folder becomes the current path, and link 18 then reopens the bookmark
        // list.
        if (record != null) {
            record[4] = AppState.currentPath;

            // Removing the source first shifts later positions down, so a target after the source
            // is reduced by one: source 2 and target 5 give 4.
            if (moveSource < index) {
                index--;
            }

            BrowserPage.moveBookmark(record, moveSource, index);
            AppState.moving = false;
            this.moveSource = -1;
            BrowserPage.bookmarksChanged = true;
            this.openPage(18);
        }
    }

    private void startMove() {
        // Remembers the source entry for case 8. AppState.moving stays set until moveEntry
        // completes.
        this.moveSource = BrowserPage.getEntryIndex(this.recordIndex);
        AppState.moving = true;
    }

    /**
     * Pushes the current folder, appends the entry's name to the path with no separator added, and
     * reopens the bookmark list. A null entry does nothing.
     */
    private void appendToPath(Object[] entry) {
        if (entry == null) {
            return;
        }

        String name = (String) entry[1];

        if (AppState.pathStack == null) {
            AppState.pathStack = new Vector<>(1);
        }

        AppState.pathStack.addElement(AppState.currentPath);
        AppState.currentPath = new StringBuffer().append(
                AppState.currentPath).append(name).toString();

        this.openPage(18);
    }

    /**
     * Returns to the folder saved last. With an empty or missing stack, the path falls back to
     * "/".
     */
    private void popPath() {
        if (AppState.pathStack != null
                && !AppState.pathStack.isEmpty()) {
            AppState.currentPath = AppState.pathStack.lastElement()
                    .toString();

            AppState.pathStack.removeElementAt(AppState.pathStack.size() - 1);

        } else {
            AppState.currentPath = "/";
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

        // Matching is a plain prefix test on the full path under the current folder. Example: with
        // current path "/", old "A/" and new "B/", "/A/x/" becomes "/B/x/" while "/C/" stays.
        // Every record is kept, in its order, in the new Vector.
        String key = new StringBuffer().append(AppState.currentPath).append(oldPath).toString();
        String path = new StringBuffer().append(AppState.currentPath).append(newPath).toString();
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
     * Shows a numeric box of up to 5 digits, titled "1...N" where N is the screen's entry count.
     * commandAction then jumps to the number entered.
     */
    private void showGoToBox(TextScreen textScreen) {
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

    {
        // Instance initialiser: it runs in both constructors before their bodies.
        dirty2 = false;
        editIndex = -1;
    }

    /**
     * Central command handler. After the host and ignoreNextCommand checks, it serves the tab
     * list, the bookmark edit form, the bookmark list, text screens and the number box, then the
     * soft-key commands. editMenu, bigFont and backAction open a menu panel, or act as back while
     * one is open; all other commands go through the long chain below. updateCommands runs at the
     * end of each path that falls through, so the labels match the new state.
     */
    public void commandAction(Command cmd, Displayable screen) {
        // The MultiME host may take the command first, in which case it is not handled here.
        if (MultiME.previewCommandAction(this, cmd, screen))
            return;
        
        // Drops exactly one command and clears the flag.
        if (ignoreNextCommand) {
            ignoreNextCommand = false;
            return;
        }
        
        // Tab list: any command except back switches to the selected tab, and the list is dropped
        // in both cases.
        if (screen == historyList) {
            Screens.show(this);
            int n;
            if (cmd != backToListCommand && (n = historyList.getSelectedIndex()) != -1) {
                setPage(n);
            }
            Screens.show(this);
            historyList = null;
            return;
        }
        
        // Bookmark edit form: save replaces the entry at editIndex when editing one and appends
        // otherwise, then the list is rebuilt.
        if (screen == editForm) {
            if (cmd == homeCommand) {
                if (dirty && editIndex != -1) {
                    setBookmark(editForm.getString(), editIndex);
                } else {
                    addBookmark(editForm.getString());
                }
                dirty = false;
                editIndex = -1;
                showBookmarks(bookmarkOwner);
                return;
            }
            if (cmd == backToListCommand) {
                Screens.show(bookmarkList);
                return;
            }
        } else if (screen instanceof List && screen == bookmarkList) {
            int index = ((List) screen).getSelectedIndex();
            if (cmd == List.SELECT_COMMAND) {
                if (index != -1) {
                    saveBookmark(bookmarkList.getString(index));
                    if (Screens.fromDialog) {
                        BrowserPage.restoreScreen();
                        return;
                    }
                }
            } else {
                if (cmd == cmdOpen) {
                    showNewBookmark();
                    return;
                }
                if (cmd == bookmarkCommand) {
                    deleteBookmark(index);
                    return;
                }
                if (cmd == cmdEdit) {
                    editBookmark(index);
                    return;
                }
                if (cmd == backToListCommand) {
                    if (Screens.fromDialog) {
                        BrowserPage.restoreScreen();
                    }
                    cmdOpen = null;
                    bookmarkCommand = null;
                    cmdEdit = null;
                    bookmarkList = null;
                    Screens.show(bookmarkOwner);
                    return;
                }
                if (cmd == cancelCommand) {
                    if (currentPage != null) {
                        currentItem = currentPage.entry;
                    }
                    Screens.showScreen(13);
                    return;
                }
                if (cmd == cancelCommand4) {
                    Screens.showScreen(14);
                }
            }
            return;
        }
        
        // Text screen: the screen's own run handles its commands first. The marking and clipboard
        // commands change the clipboard state and then swap the command set, since addCommands
        // chooses the set from that state.
        if (screen instanceof TextScreen) {
            TextScreen editor = (TextScreen) screen;
            if (editor.run(cmd)) {
                return;
            }
            
            if (cmd == backCommand) {
                editor.startMark();
                removeCommands(editor);
                addCommands(editor);
            } else if (cmd == backCommand4) {
                editor.cancelMark();
                removeCommands(editor);
                addCommands(editor);
            } else if (cmd == cancelCommand3) {
                editor.copyMark();
                removeCommands(editor);
                addCommands(editor);
            } else if (cmd == copyLinkCommand) {
                editor.paste(Screens.clipboard);
            } else if (cmd == commandMenu) {
                TextScreen.clearClipboard();
                removeCommands(editor);
                addCommands(editor);
            } else if (cmd == backCommand3) {
                editor.cancelMark();
                
                if (BrowserPage.fullScreen) {
                    setFullScreenMode(true);
                }
                if (Screens.returnToCanvas) {
                    Screens.returnToCanvas = false;
                    Screens.show(this);
                    return;
                }
                bookmarkOwner = null;
            } else {
                if (cmd == deleteCommand) {
                    editor.deleteText();
                    return;
                }
                if (cmd == menuCommand) {
                    editor.openMenu();
                    return;
                }
                // Shows the content length and the position out of the total in an info screen
                // that returns to the editor.
                if (cmd == backCommand2) {
                    editor.commit();
                    
                    String title = BrowserPage.text(183);
                    String txt = BrowserPage.text(311) +
                            editor.getContent().length() + '\n' +
                            BrowserPage.text(312) + editor.position +
                            '/' + editor.total;
                    
                    Screens.showInfo(title, txt, editor);
                    return;
                }
                if (cmd == copyCommand) {
                    showBookmarks(editor);
                    return;
                }
                if (cmd == aboutCommand) {
                    editor.showAbout();
                    return;
                }
                if (cmd == goToCommand) {
                    // Pending edits are committed before the Go to box opens.
                    editor.commit();
                    showGoToBox(editor);
                    return;
                }
            }
            
            if (cmd == cancelCommand) {
                editor.commit();
                showTextDialog(editor);
                return;
            }
            // Sends the committed text. pendingText is still set when the send is pending, and
            // only then is the reply target set.
            if (cmd == sendCommand) {
                editor.commit();
                AppState.pendingText = editor.getContent().toCharArray();
                Screens.submitText(false);
                if (AppState.pendingText != null) {
                    // The message goes back to this text screen, not to the menu list still current.
                    Screens.navigator.textScreen = editor;
                }
            }
        } else if (screen == numberInputBox && bookmarkOwner != null) {
            if (cmd == confirmMenu) {
                // An empty or non-numeric entry keeps the position. Any other command just closes
                // the box.
                try {
                    bookmarkOwner.jumpTo(Integer.parseInt(numberInputBox.getString()));
                } catch (NumberFormatException e) {
                }
            }
            numberInputBox = null;
            Screens.show(bookmarkOwner);
            return;
        }
        
        // mainMenu restarts the navigator only while text is pending. fontPack dismisses an open
        // dialog as type 9, or, with no dialog, resets the dialog state and runs the back command.
        if (cmd == mainMenu) {
            if (AppState.pendingText != null) {
                Screens.clear();
                Screens.navigator.restart(true, true);
            }
        } else if (cmd == fontPack) {
            if (Screens.navigator != null) {
                Screens.navigator.textScreen = null;
            }
            if (Screens.dialog != null) {
                Screens.dialog.type = 9;
                Screens.dialog.dismiss();
            } else {
                Screens.inDialog = false;
                Screens.returnToCanvas = false;
                AppState.pendingText = null;
                commandAction(backCommand3, this);
            }
        }
        
        AppState pageStore = currentPage == null 
                ? null : currentPage.entry;

        if (cmd == labelFont) {
            Screens.panel.next();
            return;
        }
        if (cmd == hintFont) {
            Screens.panel.previous();
            return;
        }
        if (cmd == bodyFont2) {
            Session.end();
            return;
        }
        
        // Apart from the three menu commands, every command goes through this chain.
        if (cmd != editMenu && cmd != bigFont && cmd != backAction) {
            if (cmd == altLeftAction) {
                // the innermost open panel gets the event first
                if (downItem != null) {
                    downItem.sendEvent(8, 0);
                } else if (centerItem != null) {
                    centerItem.sendEvent(8, 0);
                } else if (alertDialog != null) {
                    alertDialog.sendEvent(8, 0);
                } else if (clipboardPage != null) {
                    clipboardPage.sendEvent(8, 0);
                } else if (bookmarkPage != null) {
                    bookmarkPage.sendEvent(8, 0);
                } else if (bottomPanel != null) {
                    bottomPanel.sendEvent(8, 0);
                } else if (bottomRightItem != null) {
                    bottomRightItem.sendEvent(8, 0);
                } else if (bottomLeftItem != null) {
                    bottomLeftItem.sendEvent(8, 0);
                } else if (dialogPanel != null) {
                    dialogPanel.sendEvent(8, 0);
                } else if (leftPanel != null) {
                    leftPanel.sendEvent(8, 0);
                } else if (footer != null) {
                    footer.sendEvent(8, 0);
                }
            } else if (cmd != formMenu && cmd != confirmMenu && cmd != buttonFont
                    || currentPage == null || pageStore == null) {
                // Reached by all commands except the three form commands when a page and an entry
                // exist; those reload the form at the end. listFont retries according to the kind
                // of entry shown: local pages reset the tabs and open link 48, cached and saved
                // ones load the record and open link 36 or 18, post entries restart the load,
                // dialog entries retry, background loads start task 7, and pending submits are
                // sent again.
                if (cmd == listFont) {
                    if (pageStore != null && currentPage != null) {
                        if (pageStore.isLocal) {
                            resetPages();
                            openPage(48);
                        } else if (pageStore.isCached) {
                            BrowserPage.loadCached(recordIndex);
                            openPage(36);
                        } else if (pageStore.isSaved) {
                            BrowserPage.loadSaved(recordIndex);
                            openPage(18);
                        } else if (pageStore.isPost) {
                            showWaitScreen(true);
                            
                            if (!AppState.busy && !AppState.blocked) {
                                onPageLoaded(currentPage);
                            } else if (currentPage != null) {
                                currentPage.show();
                            }
                        } else if (pageStore.isDialog) {
                            Screens.dialog.retry();
                        } else if (pageStore.isBackgroundLoad) {
                            if (currentPage != null) {
                                currentPage.show();
                            }
                            Thread t = new Thread(new RefreshTask(this, 7));
                            t.start();
                        } else if (pageStore.hasPendingSubmit) {
                            if (currentPage != null) {
                                currentPage.show();
                            }
                            SubmitTask rc = new SubmitTask(this, hintText, errorText, true);
                            rc.send();
                        }
                    }
                } else if (cmd == goToPageCommand && currentPage != null) {
                    // Local and cached entries open link 36, saved ones open link 18, dialog
                    // entries dismiss the dialog, and others show the page again.
                    hasFocus = false;
                    if (currentPage != null && currentPage.entry != null) {
                        if (currentPage.entry.isLocal) {
                            openPage(36);
                        } else if (currentPage.entry.isCached) {
                            openPage(36);
                        } else if (currentPage.entry.isSaved) {
                            openPage(18);
                        } else if (currentPage.entry.isDialog) {
                            Screens.dialog.dismiss();
                        } else {
                            currentPage.show();
                        }
                    }
                } else if (cmd == captionFont && currentPage != null && pageStore != null) {
                    // Submits the form from the focused field: to its target if set, else to the
                    // base address, with the encoded fields as data.
                    FormField currentLink;
                    if ((currentLink = currentPage.getField(currentPage.focusIndex)) == null) {
                        return;
                    }
                    String target = currentLink.target;
                    String data = BrowserPage.encodeForm(pageStore.fields, currentLink);
                    
                    currentPage.load(target == null ? pageStore.baseAddress : target, false, true,
                            pageStore.baseAddress, data);
                } else if (cmd == defaultLeft && currentPage != null) {
                    // Stop: halts loading and any active refresh task, then resets the bars.
                    if (RefreshTask.active) {
                        RefreshTask.setActive(false);
                    }
                    currentPage.stopLoading();
                    resetLayout();
                    repaint();
                } else if (cmd != cancelCommand2 && (cmd != backCommand3 || !(screen instanceof TextBox))) {
                    // Cancel, and back on a text box, skip this branch for the ones below.
                    // backMenu exits: it shuts the browser down and reports the MIDlet destroyed.
                    if (cmd == backMenu && browser != null) {
                        Browser.shutdown();
                        browser.destroyApp(false);
                        browser.notifyDestroyed();
                        return;
                    }
                    if (cmd == copyMenu && currentPage != null) {
                        currentPage.openSelection();
                    } else if (cmd != footerFont && cmd != List.SELECT_COMMAND
                            && cmd != infoFont && cmd != frameMenu) {
                        if (cmd == addItemCommand) {
                            List list;
                            int index;
                            if (screen instanceof List && (list = (List) screen).size() != 0
                                    && (index = list.getSelectedIndex()) != -1) {
                                try {
                                    // the list shows the newest entry first
                                    historyStack.removeElementAt(
                                            historyStack.size() - index - 1);
                                    list.delete(index);
                                    BrowserPage.saveHistory(historyStack);
                                } catch (ArrayIndexOutOfBoundsException e) {
                                }
                                showHistoryList();
                            }
                        } else if (cmd == backCommand3) {
                            // Back: an error page opens link 83, and a displayable page is shown
                            // again after the clock restarts when needed. Otherwise the canvas is
                            // shown, or the panels close while paused or busy2.
                            if (pageStore != null && currentPage != null && pageStore.isErrorPage) {
                                openPage(83);
                                return;
                            }
                            
                            AppState.loading = false;
                            AppState.pendingRequest = -1;
                            
                            if (pageStore != null && currentPage != null && pageStore.isDisplayable
                                    && !isPaused && !busy2) {
                                if (currentPage.entry != null
                                        && currentPage.entry.getAddress().equals(BrowserPage.address(130))
                                        && !Screens.keepPanel) {
                                    appState = 0;
                                    Screens.panel = null;
                                }
                                
                                if (AppState.needsRefresh) {
                                    AppState.needsRefresh = false;

                                    setClockRunning(false);
                                    setClockRunning(true);
                                    
                                    refreshTitle();
                                }
                                
                                currentPage.show();
                            } else if (!isPaused && !busy2) {
                                if (BrowserPage.fullScreen) {
                                    this.setFullScreenMode(true);
                                }

                                if (display != null) {
                                    Screens.show(this);
                                }
                            } else {
                                closePanels();
                            }
                        } else if (cmd == defaultRight) {
                            showHistoryList();
                        } else if (cmd == cookieMenu) {
                            if (defaultRequest != null && display != null
                                    && display.getCurrent() == defaultRequest) {
                                defaultRequest.setString("www.");
                            }
                        } else if (cmd == dialogMenu && currentPage != null && currentPage.entry != null) {
                            TextScreen.context = Screens.pageContext;
                        }
                    } else {
                        // OK-type commands (footerFont, select, infoFont, frameMenu) apply the
                        // value of the field editor, choice or address screen, then show the
                        // canvas or the address screen.
                        Displayable displayable = this;
                        
                        if (screen instanceof FieldEditor && currentPage != null) {
                            FieldEditor fieldEditor;
                            if ((fieldEditor = (FieldEditor) screen) == null || fieldEditor.field == null) {
                                return;
                            }
                            fieldEditor.field.value = fieldEditor.getString();
                            fieldEditor.field.encoded = null;
                            if (fieldEditor.field.target != null && fieldEditor.field.target.equals("search:///")) {
                                searchEntry = fieldEditor.field;
                                String query = BrowserPage.encodeForm(new FormField[]{searchEntry}, null);
                                String data = new StringBuffer().append(query).append("&source=")
                                        .append(BrowserPage.searchSource).toString();
                                currentPage.load("search:///", false, true, null, data);
                            }
                            // With showLoadingAlert, a 100 ms alert shows and task 4 submits the
                            // field 50 ms later instead of now.
                            if (BrowserPage.showLoadingAlert) {
                                // show 'loading' message, submit a bit later
                                Alert alert;
                                (alert = new Alert("Pocket Browser", BrowserPage.text(23), null, AlertType.INFO))
                                        .setTimeout(100);
                                display.setCurrent(alert, displayable);
                                RefreshTask task;
                                (task = new RefreshTask(this, 4)).editor = fieldEditor;
                                scheduler.schedule(task, 50L);
                                return;
                            }
                            currentPage.submit(fieldEditor.field);
                        } else if (screen instanceof ChoiceScreen) {
                            // Multi-select lists store all their flags. A single-select list of
                            // more than 50 options is shown in pages, and choosing its last row
                            // moves to the next page: page p becomes (p + 1) % pages.length and
                            // the field is shown again.
                            ChoiceScreen choice;
                            if ((choice = (ChoiceScreen) screen).field.kind == 's' && choice.field.multiple) {
                                boolean[] flags = new boolean[choice.size()];
                                choice.getSelectedFlags(flags);
                                choice.field.setSelected(flags);
                            } else if (!choice.field.multiple && choice.field.optionCount > 50
                                    && choice.getSelectedIndex() == choice.size() - 1) {
                                // last entry of a long list turns the page
                                cmd = infoFont;
                            } else if (cmd != infoFont) {
                                choice.field.setSelected(choice.getSelectedIndex());
                            }
                            choice.field.encoded = null;
                            if (cmd == infoFont) {
                                FormField field = choice.field;
                                field.page = (field.page + 1) % field.pages.length;
                                field.show(this, 0);
                                return;
                            }
                            if (currentPage != null && choice != null) {
                                currentPage.submit(choice.field);
                            }
                        } else if (screen instanceof List) {
                            // A history row is copied into the address screen, which then becomes
                            // the screen to show.
                            List list;
                            if ((list = (List) screen) == null) {
                                return;
                            }
                            int index;
                            if ((index = list.getSelectedIndex()) != -1 && defaultRequest != null) {
                                defaultRequest.setString(list.getString(index));
                            }
                            addItemCommand = null;
                            displayable = defaultRequest;
                        } else if (screen instanceof TextBox) {
                            TextBox address;
                            if ((address = (TextScreen) screen) == null) {
                                return;
                            }
                            
                            String content;
                            if (!(content = address.getString()).equals("www.")
                                    && content.length() >= 4) {
                                recordHistory(content);
                                
                                if (linkEntry != null) {
                                    linkEntry.value = content;
                                    linkEntry.encoded = null;
                                }
                                handleLink(new StringBuffer().append("0/").append(
                                            content).toString(),
                                        null, null);
                            }
                            if (BrowserPage.showLoadingAlert) {
                                // show 'loading' message
                                Alert alert;
                                (alert = new Alert("Pocket Browser", BrowserPage.text(23), null, AlertType.INFO))
                                        .setTimeout(50);
                                display.setCurrent(alert, displayable);
                                return;
                            }
                        } else if (currentPage != null && pageStore != null && pageStore.isDisplayable) {
                            currentPage.show();
                        }
                        
                        if (BrowserPage.fullScreen) {
                            this.setFullScreenMode(true);
                        }
                        
                        if (display != null) {
                            Screens.show(displayable);
                        }
                    }
                } else if (!(screen instanceof TextBox) && !(screen instanceof ChoiceScreen)) {
                    // Cancel on a screen that is neither a text box nor a choice: from a list it
                    // goes back to the address screen. On an error page, the dialog type decides
                    // which screen returns, and the page is shown.
                    if (screen instanceof List && display != null) {
                        addItemCommand = null;
                        Screens.show(defaultRequest);
                    } else if (currentPage != null) {
                        if (currentPage.entry != null && currentPage.entry.isErrorPage) {
                            currentItem = null;
                            BrowserPage.errorCode = -1;
                            if (Screens.navigator != null) {
                                Screens.navigator.textScreen = null;
                            }
                            Screens.inDialog = false;
                            Screens.returnToCanvas = false;
                            currentPage.entry.isErrorPage = false;
                            
                            if (Screens.dialog.type == 1) {
                                Screens.panel.open(null);
                                return;
                            }
                            if (Screens.dialog.type == 7) {
                                if (Screens.navigator != null && Screens.navigator.formScreen != null) {
                                    Screens.show(Screens.navigator.formScreen);
                                }
                                Screens.dialog = null;
                                currentPage.show();
                                return;
                            }
                            if (Screens.dialog.type == 12) {
                                if (Screens.navigator != null && Screens.navigator.listScreen != null) {
                                    Screens.show(Screens.navigator.listScreen);
                                }
                                Screens.dialog = null;
                                currentPage.show();
                                return;
                            }
                            if (Screens.dialog.type == 13) {
                                Screens.show(bookmarkList);
                                Screens.dialog = null;
                                currentPage.show();
                                return;
                            }
                            if (Screens.dialog.type == 9) {
                                if (Screens.navigator != null && Screens.navigator.textScreen != null) {
                                    Screens.show(Screens.navigator.textScreen);
                                }
                                bookmarkOwner = null;
                                Screens.dialog = null;
                                currentPage.show();
                                return;
                            }
                            if (Screens.dialog.type == 15) {
                                Screens.dialog = null;
                                Screens.mainView.openPage(114);
                                return;
                            }
                            if (Screens.dialog.type == 16) {
                                Screens.dialog = null;
                                Screens.dialogSource = null;
                            }
                        }
                        currentPage.show();
                    }
                } else {
                    // Cancel on a text box or a choice returns to the canvas.
                    if (BrowserPage.fullScreen) {
                        this.setFullScreenMode(true);
                    }
                    if (display != null) {
                        Screens.show(this);
                    }
                }
            } else {
                // Reloads the form: the page's address with its fields encoded as data.
                showWaitScreen(true);
                currentPage.reloading = true;
                currentPage.load(pageStore.getAddress(), false, false, null,
                        BrowserPage.encodeForm(pageStore.fields, null));
            }
        } else if (isPaused) {
            // While the menu is open, the menu commands act as back.
            commandAction(backCommand3, screen);
        } else {
            if (cmd == bigFont) {
                openOptionsPanel(true);
            } else if (cmd == backAction) {
                if (currentPage != null && currentPage.entry != null
                        && currentPage.entry.getAddress().equals(BrowserPage.address(36))) {
                    openHelpPanel(true);
                } else {
                    openStartPanel(true);
                }
            } else if (cmd == editMenu) {
                openSettingsPanel(true);
            }
            lastCommand = backCommand3;
        }
        updateCommands();
    }
    
    /**
     * Keeps the editor as the owner of screen 9 so that it can be returned to.
     */
    private void showTextDialog(TextScreen screen) {
        if (currentPage != null) {
            currentItem = currentPage.entry;
        }
        bookmarkOwner = screen;
        Screens.showScreen(9);
    }
    
    /**
     * Removes the clipboard, back, OK, history and clear commands, so that addCommands can then
     * add the current set without doubles.
     */
    private static void removeCommands(TextScreen screen) {
        screen.removeCommand(footerFont);
        screen.removeCommand(backCommand3);
        screen.removeCommand(backCommand);
        screen.removeCommand(cancelCommand3);
        screen.removeCommand(backCommand4);
        screen.removeCommand(commandMenu);
        screen.removeCommand(copyLinkCommand);
        screen.removeCommand(defaultRight);
        screen.removeCommand(cookieMenu);
    }
    
    /**
     * Clipboard commands come first: start marking when nothing is marked and the clipboard is
     * empty, paste and clear when the clipboard holds text, copy and cancel while marking. The
     * edit form then gets only save and back. Other screens get OK unless they return to the
     * canvas, then back, bookmarks and about when enabled. The address screen also gets clear and,
     * when a history exists, the history command.
     */
    public final void addCommands(TextScreen screen) {   // find proper commands
        if (Screens.clipboardEnabled) {
            if (!FieldEditor.isMarking() && FieldEditor.getClipboard().length() == 0) {
                screen.addCommand(backCommand);
            } else if (FieldEditor.getClipboard().length() != 0) {
                screen.addCommand(copyLinkCommand);
                screen.addCommand(commandMenu);
            } else if (FieldEditor.isMarking() && FieldEditor.getClipboard().length() == 0) {
                screen.addCommand(cancelCommand3);
                screen.addCommand(backCommand4);
            }
        }
        if (screen == editForm) {
            screen.addCommand(homeCommand);
            screen.addCommand(backToListCommand);
            return;
        }
        
        if (!Screens.returnToCanvas) {
            screen.addCommand(footerFont);
        }
        
        screen.addCommand(backCommand3);
        
        if (Screens.bookmarksEnabled) {
            screen.addCommand(copyCommand);
        }
        
        if (Screens.aboutEnabled) {
            screen.addCommand(aboutCommand);
        }
        
        if (screen == defaultRequest) {
            screen.addCommand(cookieMenu);
            
            if (historyStack != null && !historyStack.isEmpty()) {
                screen.addCommand(defaultRight);
            }
        }
    }

  private static Command bookmarksCommand;
  public static Command addBookmarkCommand;
  /**
   * Menu panel that openOptionsPanel keeps for reuse; resetPanels drops it.
   */
  public BrowserPage optionsPanel;
  public byte[] data;

  /**
   * Moves a repeated address to the end instead of keeping two copies, removes the oldest when
   * more than 30 are stored, then saves. The list therefore holds at most 31 addresses: at 31, the
   * oldest goes and the new one brings the count back to 31.
   */
  private void recordHistory(String text) {
    if (this.historyStack == null) {
      this.historyStack = new Vector(30);
    }
    if (this.historyStack.size() > 30) {
      this.historyStack.removeElement(this.historyStack.firstElement());
    }
    if (this.historyStack.contains(text)) {
      this.historyStack.removeElement(text);
    }
    this.historyStack.addElement(text);
    BrowserPage.saveHistory(this.historyStack);
  }

  public final void showMainMenu()
  {
    if (BrowserPage.fullScreen) {
      setFullScreenMode(false);
    }
    if (BrowserPage.recreateForms) {
      this.defaultRequest = createDefaultRequest();
    } else {
      this.defaultRequest.removeCommand(footerFont);
      this.defaultRequest.removeCommand(backCommand3);
      this.defaultRequest.removeCommand(defaultRight);
      this.defaultRequest.removeCommand(backMenu);
      this.defaultRequest.removeCommand(cookieMenu);
    }

    removeCommands(this.defaultRequest);
    addCommands(this.defaultRequest);
    addCloseCommand(this.defaultRequest);

    this.defaultRequest.setCommandListener(this);
    this.defaultRequest.setString("www.");
    Screens.show(this.defaultRequest);
  }

  /**
   * Lists the newest address first. The select command is footerFont, so choosing a row fills the
   * address screen through commandAction. The delete command is kept in addItemCommand so that
   * commandAction can recognise it.
   */
  private void showHistoryList() {
    if (BrowserPage.fullScreen) {
      setFullScreenMode(false);
    }
    List list = new List(BrowserPage.label(6), 3);
    if (this.historyStack != null) {
      for (int i = this.historyStack.size() - 1; i >= 0; i--) {
        list.append((String)this.historyStack.elementAt(i), null);
      }
      list.setSelectCommand(footerFont);
      list.addCommand(cancelCommand2);
      this.addItemCommand = new Command(BrowserPage.label(182), 1, 1);
      list.addCommand(this.addItemCommand);
      addCloseCommand(list);
      list.setCommandListener(this);
      Screens.show(list);
    }
  }

  /**
   * Adds the exit command only when closeCommandEnabled is set.
   */
  public static void addCloseCommand(Screen screen) {
    if ((screen == null) || (!BrowserPage.closeCommandEnabled)) return;
    screen.addCommand(backMenu);
  }

  /**
   * Picks the two soft-key labels from the current state. By default the left label is the menu
   * and the right one empty. While paused or busy2, touch screens keep that default and key
   * screens get select and back. An active page that is not pinned uses its entry's own commands.
   * A pinned page gets the stop label on the right and nothing on the left. A cancelable inactive
   * page gets cancel on the right.
   */
  public final void updateCommands() {
    BrowserPage current = this.currentPage;
    AppState state = null;
    boolean pinned = false;
    boolean active = false;
    if (current != null) {
      state = current.entry;
      pinned = current.isPinned();
      if (state != null) {
        active = state.active;
      }
    }
    if ((active) && (!pinned) && (state != null) && (state.leftCommand == backAction))
      this.currentMenu = backAction;
    else {
      this.currentMenu = bigFont;
    }
    this.lastCommand = emptyMenu;
    if ((this.isPaused) || (this.busy2)) {
      if (hasPointerEvents()) {
        this.currentMenu = bigFont;
        this.lastCommand = emptyMenu;
      } else {
        this.currentMenu = altLeftAction;
        this.lastCommand = backCommand3;
      }
    } else if (current != null) {
      if ((active) && (!pinned) && (state != null)) {
        this.currentMenu = state.leftCommand;
        this.lastCommand = state.rightCommand;
      }
      else if (pinned) {
        this.lastCommand = defaultLeft;
        this.currentMenu = emptyMenu;
      }
      else if ((!pinned) && (current != null) && (current.isCancelable()) && (!active))
        this.lastCommand = cancelCommand2;
    }
  }

  /**
   * Opens the options menu. An existing menu is reset to its first item; otherwise a 200 by 80
   * panel with content text 39 is built at x 2, just above the bottom bar. With flag false the
   * panel is only prepared; paint calls it this way once so the panel exists.
   */
  private void openOptionsPanel(boolean flag)
  {
    this.isPaused = flag;
    if ((this.optionsPanel != null) && (this.optionsPanel.entry != null) && (this.optionsPanel.entry.items != null)) {
      this.optionsPanel.setAppState(this.optionsPanel.entry);
      this.optionsPanel.select(this.optionsPanel.entry.items[0]);
      repaint();
    } else {
      this.optionsPanel = new BrowserPage(this, 200, 80, 2, getScreenHeight() - 80 - 2 - this.barHeight, 8, 8, true, -1);

      this.optionsPanel.setContent(BrowserPage.text(39), false, false, null, null);
    }

    if (flag)
      this.footer = this.optionsPanel;
  }

  /**
   * Each dialog builder makes a 200 by 55 panel with the given content, placed from the open menu
   * panel's bounds. First-level panels sit 20 pixels left of the menu's centre and 14 above its
   * row; second-level panels sit 30 left of its right edge and three bar heights up. They read
   * footer, so a menu must be open.
   */
  private void showInfoDialog(String text)
  {
    this.clipboardPage = new BrowserPage(this, 200, 55, (this.footer.startX + this.footer.endX >> 1) - 20, getScreenHeight() - 80 - 2 - this.barHeight - 14, 8, 8, true, -1);

    this.clipboardPage.setContent(text, false, false, null, null);
  }

  private void showWarningDialog(String text) {
    this.dialogPanel = new BrowserPage(this, 200, 55, (this.footer.startX + this.footer.endX >> 1) - 20, getScreenHeight() - 80 - 2 - this.barHeight - 14, 8, 8, true, -1);

    this.dialogPanel.setContent(text, false, false, null, null);
  }

  private void showErrorDialog(String text) {
    this.leftPanel = new BrowserPage(this, 200, 55, (this.footer.startX + this.footer.endX >> 1) - 20, getScreenHeight() - 80 - 2 - this.barHeight - 14, 8, 8, true, -1);

    this.leftPanel.setContent(text, false, false, null, null);
  }

  private void showPromptDialog(String text) {
    this.bottomLeftItem = new BrowserPage(this, 200, 55, this.footer.endX - 30, getScreenHeight() - 80 - 2 - 3 * this.barHeight, 8, 8, true, -1);

    this.bottomLeftItem.setContent(text, false, false, null, null);
  }

  private void showConfirmPrompt(String text) {
    this.bottomPanel = new BrowserPage(this, 200, 55, this.footer.endX - 30, getScreenHeight() - 80 - 2 - 3 * this.barHeight, 8, 8, true, -1);

    this.bottomPanel.setContent(text, false, false, null, null);
  }

  private void showInputDialog(String text) {
    this.bottomRightItem = new BrowserPage(this, 200, 55, (this.footer.startX + this.footer.endX >> 1) - 20, getScreenHeight() - 80 - 2 - this.barHeight - 14, 8, 8, true, -1);

    this.bottomRightItem.setContent(text, false, false, null, null);
  }

  /**
   * When busy2 is set, the panel is placed at the screen's right edge instead of beside the menu.
   */
  private void showChoiceDialog(String text) {
    this.bookmarkPage = new BrowserPage(this, 200, 55, !this.busy2 ? this.footer.endX - 30 : getScreenWidth(), getScreenHeight() - 80 - 2 - 3 * this.barHeight, 8, 8, true, -1);

    this.bookmarkPage.setContent(text, false, false, null, null);
  }

  /**
   * openStartPanel, openSettingsPanel and openHelpPanel each pause the page and replace footer
   * with a new 200 by 80 menu holding text 19, 84 or 106.
   */
  private void openStartPanel(boolean flag) {
    this.isPaused = flag;
    this.footer = new BrowserPage(this, 200, 80, 2, getScreenHeight() - 80 - 2 - this.barHeight, 8, 8, true, -1);

    this.footer.setContent(BrowserPage.text(19), false, false, null, null);
  }

  private void showAlertDialog(String text)
  {
    this.alertDialog = new BrowserPage(this, 200, 55, (this.footer.startX + this.footer.endX >> 1) - 20, getScreenHeight() - 80 - 2 - this.barHeight - 14, 8, 8, true, -1);

    this.alertDialog.setContent(text, false, false, null, null);
  }

  private void openSettingsPanel(boolean flag) {
    this.isPaused = flag;
    this.footer = new BrowserPage(this, 200, 80, 2, getScreenHeight() - 80 - 2 - this.barHeight, 8, 8, true, -1);

    this.footer.setContent(BrowserPage.text(84), false, false, null, null);
  }

  private void showHintDialog(String text) {
    this.downItem = new BrowserPage(this, 200, 55, (this.footer.startX + this.footer.endX >> 1) - 20, getScreenHeight() - 80 - 2 - this.barHeight - 14, 8, 8, true, -1);

    this.downItem.setContent(text, false, false, null, null);
  }

  private void showNoticeDialog(String text) {
    this.centerItem = new BrowserPage(this, 200, 55, (this.footer.startX + this.footer.endX >> 1) - 20, getScreenHeight() - 80 - 2 - this.barHeight - 14, 8, 8, true, -1);

    this.centerItem.setContent(text, false, false, null, null);
  }

  private void openHelpPanel(boolean flag) {
    this.isPaused = flag;
    this.footer = new BrowserPage(this, 200, 80, 2, getScreenHeight() - 80 - 2 - this.barHeight, 8, 8, true, -1);

    this.footer.setContent(BrowserPage.text(106), false, false, null, null);
  }

  /**
   * Clears every panel, the menu and the options panel included. When paused, closePanels and
   * closeDialogs run first so the commands and the screen are updated. The tab bar flag survives
   * only when isShowing is set.
   */
  public final void resetPanels()
  {
    if (this.isPaused) {
      closePanels();
      closeDialogs();
    }

    this.footer = null;
    this.optionsPanel = null;
    this.dialogPanel = null;
    this.clipboardPage = null;
    this.leftPanel = null;
    if (!this.isShowing)
      this.busy3 = false;
    this.bottomPanel = null;
    this.bottomLeftItem = null;
    this.bottomRightItem = null;
    this.bookmarkPage = null;
    this.alertDialog = null;
    this.downItem = null;
    this.centerItem = null;
    this.busy2 = false;
  }

  /**
   * Closes every dialog and unpauses, but keeps the footer and optionsPanel objects for reuse. The
   * page is marked invalidated and the labels are recomputed.
   */
  private void closePanels()
  {
    this.isPaused = false;
    this.dialogPanel = null;
    this.clipboardPage = null;
    this.leftPanel = null;
    if (!this.isShowing)
      this.busy3 = false;
    this.bottomPanel = null;
    this.bottomLeftItem = null;
    this.bottomRightItem = null;
    this.bookmarkPage = null;
    this.alertDialog = null;
    this.downItem = null;
    this.centerItem = null;
    this.busy2 = false;
    if (this.currentPage != null) {
      this.currentPage.invalidated = true;
    }
    updateCommands();
    repaint();
  }

  /**
   * Closes the dialogs but leaves the menu open, keeping isPaused and footer. currentPage must be
   * set.
   */
  private void closeDialogs() {
    this.dialogPanel = null;
    this.clipboardPage = null;
    this.leftPanel = null;
    if (!this.isShowing)
      this.busy3 = false;
    this.bottomLeftItem = null;
    this.bottomPanel = null;
    this.bottomRightItem = null;
    this.bookmarkPage = null;
    this.alertDialog = null;
    this.downItem = null;
    this.centerItem = null;
    this.busy2 = false;
    this.currentPage.invalidated = true;
    repaint();
  }

  /**
   * Closes only the second-level dialogs. When busy2 is set, everything is reset and the page
   * unpaused.
   */
  private void closeSubDialog()
  {
    if (!this.isShowing)
      this.busy3 = false;
    this.dialogPanel = null;
    this.bottomLeftItem = null;
    this.bottomPanel = null;
    this.bookmarkPage = null;
    this.currentPage.invalidated = true;
    if (this.busy2) {
      resetPanels();
      this.isPaused = false;
      this.busy2 = false;
    }
    repaint();
  }

  /**
   * Drops the startLoading overlay and redraws the page under it.
   */
  public final void closeOverlay()
  {
    this.headerPanel = null;
    this.currentPage.invalidated = true;
    repaint();
  }

  /**
   * Shows an overlay panel with text 4 over most of the screen and schedules task 1 after delayMs,
   * unless sourceUrl is "ecma". The target and display addresses are kept for that task.
   */
  public final void startLoading(String sourceUrl, String targetUrl, String displayUrl, int delayMs)
  {
    this.primaryUrl = targetUrl;
    this.location = displayUrl;
    this.headerPanel = new BrowserPage(this, getScreenWidth() - 30, getScreenHeight() - 80, 0, 0, 8, 8, true, -1);

    this.headerPanel.setContent(BrowserPage.text(4), false, false, null, null);

    RefreshTask task = new RefreshTask(this, 1);

    if (!sourceUrl.equals("ecma")) {
      this.scheduler.schedule(task, delayMs);
    }
  }

  /**
   * Device-specific raw codes are handled first, then mapKey runs. The soft keys swap when
   * vibrateOn is set, and the arrows then turn with the rotation. The values are MIDP game
   * actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE. Example: at 90 degrees UP becomes LEFT and
   * DOWN becomes RIGHT; at 180 degrees the soft keys -6 and -7 also swap.
   */
  public final int translateKeyCode(int keyCode) {
    if (BrowserPage.deviceType == 2) {
      if (keyCode == -13)
        return 2;
      if (keyCode == -14)
        return 5;
    }
    else if (BrowserPage.deviceType == 3) {
      // On deviceType 3 these two keys also flip repeatPending on each press.
      if (keyCode == -13) {
        this.repeatPending = (!this.repeatPending);
        return 11;
      }
      if (keyCode == -14) {
        this.repeatPending = (!this.repeatPending);
        return 12;
      }
      if (keyCode == -23) {
        return 8;
      }
      if (keyCode == -36) {
        return 2;
      }
      if (keyCode == -37) {
        return 5;
      }
    }
    keyCode = mapKey(keyCode);

    if (vibrateOn) {
      if (keyCode == -6) {
        keyCode = -7;
      } else if (keyCode == -7) {
        keyCode = -6;
      }
    }
    if (currentState == 90) {
      keyCode = keyCode == 1 ? 2 : keyCode == 6 ? 5 : keyCode == 2 ? 6 : keyCode == 5 ? 1 : keyCode;
    }
    else if (currentState == 180) {
      keyCode = keyCode == 1 ? 6 : keyCode == 6 ? 1 : keyCode == 2 ? 5 : keyCode == 5 ? 2 : keyCode == -6 ? -7 : keyCode == -7 ? -6 : keyCode;
    }
    else if (currentState == 270) {
      keyCode = keyCode == 1 ? 5 : keyCode == 6 ? 2 : keyCode == 2 ? 1 : keyCode == 5 ? 6 : keyCode;
    }
    return keyCode;
  }

  /**
   * Turns a raw key code into a game action or soft-key code. Key names are tried first, then
   * lists of raw codes for the left soft key (-6), the right soft key (-7) and select (8). Unless
   * digitsRemapped is set, the digit keys 2, 4, 5, 6 and 8 act as UP, LEFT, FIRE, RIGHT and DOWN.
   * Other digits, star and pound pass through unchanged. Any other key becomes its game action, or
   * stays itself when it has none. Example: key 50 with digitsRemapped false returns 1.
   */
  public final int mapKey(int keyCode) {
    int gameAction = 0;
    try {
      gameAction = getGameAction(keyCode);
    }
    catch (IllegalArgumentException ex) {
      // not a game key; gameAction stays 0
    }
    String keyName;
    try {
      keyName = getKeyName(keyCode);
    } catch (IllegalArgumentException ex) {
      keyName = null;
    }
    if (keyName != null) {
      keyName = keyName.toLowerCase();
      if (keyName.equals("soft1") || keyName.equals("soft 1") || keyName.equals("soft_1")
          || keyName.equals("softkey 1") || keyName.startsWith("left soft")) {
        return -6;
      }
      if (keyName.equals("soft2") || keyName.equals("soft 2") || keyName.equals("soft_2")
          || keyName.equals("softkey 4") || keyName.startsWith("right soft")) {
        return -7;
      }
      if (keyName.equals("clear") || keyName.equals("back")) {
        return -7;
      }
      if (keyName.equals("select") || keyName.equals("ok") || keyName.equals("send") || keyName.equals("fire")
          || keyName.equals("navi-center") || keyName.equals("start")) {
        return 8;
      }
      if (keyName.equals("up") || keyName.equals("navi-up") || keyName.equals("up arrow")) {
        return 1;
      }
      if (keyName.equals("down") || keyName.equals("navi-down") || keyName.equals("down arrow")) {
        return 6;
      }
      if (keyName.equals("left") || keyName.equals("navi-left") || keyName.equals("left arrow") || keyName.equals("sideup")) {
        return 2;
      }
      if (keyName.equals("right") || keyName.equals("navi-right") || keyName.equals("right arrow") || keyName.equals("sidedown")) {
        return 5;
      }
      if (keyName.equals("q") || keyName.equals("w")) {
        return -6;
      }
      if (keyName.equals("o") || keyName.equals("p")) {
        return -7;
      }
      if (keyName.equals("escape")) {
        return -7;
      }
    }
    if ((keyCode == -6) || (keyCode == -21) || (keyCode == 21) || (keyCode == 105) || (keyCode == -202) || (keyCode == 112) || 
      (keyCode == 57345))
    {
      return -6;
    }
    if ((keyCode == -7) || (keyCode == -22) || (keyCode == 22) || (keyCode == 106) || (keyCode == -203) || (keyCode == 113) || 
      (keyCode == 57346))
    {
      return -7;
    }
    if ((keyCode == -5) || (keyCode == -10) || (keyCode == -20) || (keyCode == 20) || (keyCode == 23) || (keyCode == -14) || (keyCode == -26) || (keyCode == -200) || 
      (keyCode == 10) || (keyCode == 13))
    {
      return 8;
    }
    // -11 counts as back except on deviceType 0, and 8 counts as back only with backspaceBack set.
    if ((keyCode == -8) || (((keyCode == -11) && (BrowserPage.deviceType != 0))) || (((keyCode == 8) && (BrowserPage.backspaceBack))) || 
      (keyCode == -16) || (keyCode == -19) || (keyCode == -204))
    {
      return -7;
    }
    if (!this.digitsRemapped) {
      switch (keyCode) {
      case 50:
        return 1;
      case 52:
        return 2;
      case 53:
        return 8;
      case 54:
        return 5;
      case 56:
        return 6;
      default:
        break;
      }
    }
    switch (keyCode) {
    case 35:
    case 42:
    case 48:
    case 49:
    case 50:
    case 51:
    case 52:
    case 53:
    case 54:
    case 55:
    case 56:
    case 57:
      return keyCode;
    default:
      if (gameAction != 0)
        return gameAction;
      return keyCode;
    }
  }

  /**
   * Clears the visited links, the page's links and focus, the visited list, all tabs, the address
   * history, and the "eurls" and "h" stores. When the shared session is in use, it is closed and
   * replaced by a fresh one.
   */
  private void resetGameState()
  {
    if (this.currentPage != null) {
      if (BrowserPage.getVisitedLinks() != null) {
        BrowserPage.getVisitedLinks().removeAllElements();
      }
      if (this.currentPage.links != null) {
        this.currentPage.links.removeAllElements();
      }
      this.currentPage.focusIndex = -1;
      this.currentPage.anchorIndex = -1;

      clearHistory();

      resetPages();
    }

    if (this.historyStack != null) {
      this.historyStack.removeAllElements();
    }
    BrowserPage.deleteStore("eurls");
    BrowserPage.deleteStore("h");
    BrowserPage.storesCleared = true;
    if ((Screens.platform == 4) && (isClassAvailable("unnamed.RmsFileStore"))) {
      RmsFileStore.clearCache();
    }
    if ((historyEnabled) && (daylightSaving) && (this.session != null)) {
      this.session.close();
      releaseSession();
      this.session = new BrowserSession();
    }
  }

  /**
   * Digit mode comes first. After a pound press, LEFT and RIGHT leave the mode as codes 125 and
   * 126, other keys that are not digits, star or pound just leave it, and the rest go through
   * remapDigit. A pound press outside digit mode only enters the mode, unless noHashMode is set.
   * Any key closes the startLoading overlay. Key -6 then sends the left label, and -7 sends the
   * right one or, in softKeyMode, a shortcut. While a menu is open, RIGHT or the 6 key on certain
   * items whose dialog is closed acts as select, and LEFT or the 4 key closes the innermost level.
   */
  public final void handleKeyAction(int keyCode, final int mappedKey)
  {
    int gameAction = keyCode;

    if ((this.digitsRemapped) && (keyCode == 2)) {
      this.digitsRemapped = false;
      this.fullscreen = true;
      gameAction = 125;
    }
    else if ((this.digitsRemapped) && (keyCode == 5)) {
      this.digitsRemapped = false;
      this.fullscreen = true;
      gameAction = 126;
    }
    else if ((this.digitsRemapped) && (((keyCode < 48) || (keyCode > 57))) && (keyCode != 35) && (keyCode != 42)) {
      this.digitsRemapped = false;
    }
    else {
      gameAction = remapDigit(keyCode, this.digitsRemapped);
    }
    if ((!BrowserPage.noHashMode) && (gameAction == 35) && (!this.digitsRemapped)) {
      this.digitsRemapped = true;
      return;
    }

    if (this.headerPanel != null) {
      closeOverlay();
      return;
    }

    if ((gameAction == -6) && (this.currentMenu != null)) {
      commandAction(this.currentMenu, this);
    } else {
      if ((gameAction == -7) && (this.lastCommand != null))
      {
        if (softKeyMode) {
          if (this.currentMenu == editMenu) {
            if ((Screens.addressInput.text = Screens.currentUrl(false)).equals("http://")) {
              Screens.addressInput.text = "";
            }
            openPage(97);
            return;
          }
          if (this.currentMenu == backAction) {
            if ((this.currentPage == null) || (this.currentPage.entry == null) || 
              (!this.currentPage.entry.getName().equals(BrowserPage.text(36)))) {
              openPage(11);
            }
            else
              openPage(116);
            return;
          }
        }
        else commandAction(this.lastCommand, this);
        return;
      }
      if ((this.isPaused) || (this.busy2)) try {
          if (((gameAction == 5) || (gameAction == 54)) && (
            ((this.clipboardPage == null) && (this.footer.entry.itemText(this.footer.selectedIndex).equals(BrowserPage.text(103))))
            || ((this.dialogPanel == null) && (this.footer.entry.itemText(this.footer.selectedIndex).equals(BrowserPage.text(107))))
            || ((this.leftPanel == null) && (this.footer.entry.itemText(this.footer.selectedIndex).equals(BrowserPage.text(57))))
            || ((this.leftPanel != null) && (this.bottomLeftItem == null) && (this.leftPanel.entry.itemText(this.leftPanel.selectedIndex).equals(BrowserPage.text(56))))
            || ((this.leftPanel != null) && (this.bottomPanel == null) && (this.leftPanel.entry.itemText(this.leftPanel.selectedIndex).equals(BrowserPage.text(104))))
            || ((this.bottomRightItem == null) && (this.footer.entry.itemText(this.footer.selectedIndex).equals(BrowserPage.text(51))))
            || ((this.bottomRightItem != null) && (this.bookmarkPage == null) && (this.bottomRightItem.entry.itemText(this.bottomRightItem.selectedIndex).equals(BrowserPage.text(59))))
            || ((this.alertDialog == null) && (this.footer.entry.itemText(this.footer.selectedIndex).equals(BrowserPage.text(17))))
            || ((this.downItem == null) && (this.footer.entry.itemText(this.footer.selectedIndex).equals(BrowserPage.text(85))))
            || ((this.centerItem == null) && (this.footer.entry.itemText(this.footer.selectedIndex).equals(BrowserPage.text(86))))))
          {
            gameAction = 8;
          }
          else if ((gameAction == 2) || (gameAction == 52)) {
            if ((this.bookmarkPage != null) || (this.bottomLeftItem != null) || (this.bottomPanel != null)) {
              closeSubDialog();
              return;
            }
            if ((this.clipboardPage != null) || (this.dialogPanel != null) || (this.leftPanel != null) || (this.bottomRightItem != null) || 
              (this.downItem != null) || (this.centerItem != null) || (this.alertDialog != null)) {
              closeDialogs();
              return;
            }
            closePanels();
            return;
          }
        }
        catch (Exception ex)
        {
          // a panel without a selection leaves the key unchanged
        }
    }
    // The first open panel in this order gets the key, then the menu while paused, then the page,
    // whose captions are refreshed afterwards.
    if (this.downItem != null)
      this.downItem.handleKey(gameAction, mappedKey);
    else if (this.centerItem != null)
      this.centerItem.handleKey(gameAction, mappedKey);
    else if (this.alertDialog != null)
      this.alertDialog.handleKey(gameAction, mappedKey);
    else if (this.bookmarkPage != null)
      this.bookmarkPage.handleKey(gameAction, mappedKey);
    else if (this.bottomRightItem != null)
      this.bottomRightItem.handleKey(gameAction, mappedKey);
    else if (this.bottomLeftItem != null)
      this.bottomLeftItem.handleKey(gameAction, mappedKey);
    else if (this.bottomPanel != null)
      this.bottomPanel.handleKey(gameAction, mappedKey);
    else if (this.leftPanel != null)
      this.leftPanel.handleKey(gameAction, mappedKey);
    else if (this.dialogPanel != null)
      this.dialogPanel.handleKey(gameAction, mappedKey);
    else if (this.clipboardPage != null)
      this.clipboardPage.handleKey(gameAction, mappedKey);
    else if ((this.isPaused) && (this.footer != null))
      this.footer.handleKey(gameAction, mappedKey);
    else if (this.currentPage != null) {
      this.currentPage.handleKey(gameAction, mappedKey);
      refreshCaptions();
    }
  }

   /**
    * Takes the title pair of the current item from the page's session, turning a blank first title
    * into an empty one. The left and right texts change only when the session's title is not
    * locked. Any exception empties them, and null texts become empty, so readers never see null.
    * currentPage must be set.
    */
   public final void refreshCaptions() {
      if (this.currentPage.session != null) {
         try {
            String[] titles;
            (titles = this.currentPage.session.getTitles(this.currentPage.itemIndex))[0] = AppState.isBlank(titles[0]) ? "" : titles[0];
            Screens.titleText = titles[0];
            if (!this.currentPage.session.titleLocked) {
               Screens.leftText = titles[0];
               Screens.rightText = titles[1];
            }
         } catch (Exception ex) {
            Screens.titleText = "";
            if (!this.currentPage.session.titleLocked) {
               Screens.leftText = "";
               Screens.rightText = "";
            }
         }

         if (Screens.titleText == null) {
            Screens.titleText = "";
         }

         if (Screens.leftText == null) {
            Screens.leftText = "";
         }

         if (Screens.rightText == null) {
            Screens.rightText = "";
         }
      }

   }

   /**
    * Digits 0 to 9 look up digitCodesA when primary is set and altKeys otherwise, and turn digit
    * mode on; other codes return unchanged. Example: key 49 gives digitCodesA[1] = 1, or
    * altKeys[1] = 11. A table value of -1 is passed on as -1.
    */
   public final int remapDigit(int keyCode, boolean primary) {
      int mapped;
      // only the digit keys '0'..'9' are remapped
      if (keyCode > 47 && keyCode < 58) {
         if (primary) {
            mapped = digitCodesA[keyCode - 48];
         } else {
            mapped = altKeys[keyCode - 48];
         }

         this.digitsRemapped = true;
      } else {
         mapped = keyCode;
      }

      return mapped;
   }

   /**
    * Example: with the table from staticClinitSuperClone, position 0 gives the text of id 5.
    */
   public static String getMenuLabel(int index) {
      return index >= 0 && index < keyCodes.length ? BrowserPage.toText(keyCodes[index]) : null;
   }

   /**
    * Scans the four arrow game actions from the end and returns true on the first match.
    */
   private boolean isNavigationKey(int key) {
      int index = this.navigationKeys.length - 1;

      do {
         if (index < 0) {
            return false;
         }
      } while(key != this.navigationKeys[index--]);

      return true;
   }

   /**
    * Marks an arrow key's repeat as pending and starts one repeating task 2, every 50 ms after
    * BrowserPage.startDelay. Later calls only update the key and the start time. No task is made
    * while BrowserPage.isDebug is set, and none is scheduled before scheduler exists.
    */
   private void requestRedraw(int action) {
      this.dirty3 = true;
      this.keyRepeatStart = System.currentTimeMillis();
      this.pendingAction = action;
      this.isLoading = true;
      if (this.refreshTask == null && !BrowserPage.isDebug) {
         this.refreshTask = new RefreshTask(this, 2);
         if (this.scheduler != null) {
            this.scheduler.schedule(this.refreshTask, BrowserPage.startDelay, 50L);
         }
      }

   }

   /**
    * Stops the repeat by clearing isLoading; the task itself keeps running.
    */
   public final void cancelRedraw() {
      this.isLoading = false;
   }

   /**
    * Hands the event to the MultiME host. The handling in this class is in __keyPressed,
    * __keyReleased and __keyRepeated.
    */
   public void keyPressed(int keyCode) {
      MultiME.globalKeyPressed(this, keyCode);
   }

   public void keyReleased(int keyCode) {
      MultiME.globalKeyReleased(this, keyCode);
   }

   public void keyRepeated(int keyCode) {
      MultiME.globalKeyRepeated(this, keyCode);
   }

   private boolean onLongHash(int keyCode) {
      // holding '#' for more than a second toggles the input lock
      if (this.lastHashPressTime != -1L && keyCode == 35 && System.currentTimeMillis() - this.lastHashPressTime > 1000L) {
         this.lastHashPressTime = -1L;
         // Audio.toggle runs only when the lock turns on and exiting is set. showNotify then
         // repaints with the lock screen on or off.
         if ((this.inputLocked = !this.inputLocked) && exiting) {
            Audio.toggle();
         }
         this.digitsRemapped = false;
         this.showNotify();
         return true;
      }

      return false;
   }

   /**
    * Example: after keys matching cheatCode in order, the whole buffer matches, and both debug
    * flags flip with a 500 ms vibration. The first mismatch stops the check.
    */
   private void recordKey(int keyCode) {
      for(int i = 1; i < this.fontWidths.length; ++i) {
         this.fontWidths[i - 1] = this.fontWidths[i];
      }

      this.fontWidths[this.fontWidths.length - 1] = keyCode;

      // the last keys matching the cheat code toggle the debug flags
      for(int i = 0; i < this.fontWidths.length; ++i) {
         if (this.fontWidths[i] != cheatCode[i]) {
            break;
         }

         if (i == this.fontWidths.length - 1) {
            BrowserPage.debugOverlay = !BrowserPage.debugOverlay;
            BrowserPage.debugLog = !BrowserPage.debugLog;
            this.display.vibrate(500);
            break;
         }
      }

   }

   /**
    * Works in rotated coordinates. A tap on a page bar cell steps selectNext or selectPrevious
    * until the cursor reaches that cell, each step opening an entry; a tap on an arrow steps once.
    * A tap on the tab strip switches tabs and returns. Otherwise the press goes, in a fixed order,
    * to the first panel containing the point, then to the page or a label, and activeControl
    * records which one for the drag and release events.
    */
   public final void pointerPressed(int screenX, int screenY) {
      if (this.inputEnabled && !this.inputLocked) {
         int x = this.rotateX(screenX, screenY);
         int y = this.rotateY(screenX, screenY);
         int barBottom = this.currentPage.y;
         int screenWidth = this.getScreenWidth();
         int arrowWidth = Image.createImage(BrowserPage.glyphData, 0, BrowserPage.glyphData.length).getWidth();
         int entryCount = -1;
         if (getEntries(this.currentPage) != null) {
            entryCount = getEntries(this.currentPage).size();
         }

         // tap on the list page bar
         if (this.hasHeaderBar && entryCount > 0 && y < barBottom && y > barBottom - this.contentTop) {
            int cellWidth = stringWidth(defaultFont, "00", true) + 2;
            int cellsLeft;
            // Uses the same geometry as drawPageBar, with the arrow width taken from glyphData.
            // Example: left edge 10, cell width 20 and footerHeight 3, a tap at x 55 gives target
            // 3 + 45 / 20 = 5.
            int cellsRight = (cellsLeft = (screenWidth - this.listPageSize * cellWidth - (arrowWidth << 1) - 4 >> 1) + 2 + arrowWidth) + Math.min(entryCount, this.listPageSize) * cellWidth;
            if (x > cellsLeft && x < cellsRight) {
               int target = this.footerHeight + (x - cellsLeft) / cellWidth;
               int distance;
               do {
                  if ((distance = this.cursor - target) > 0) {
                     this.selectPrevious();
                  } else if (distance < 0) {
                     this.selectNext();
                  }
               } while (distance != 0);
            } else if (x > 2 && x < 2 + arrowWidth && this.footerHeight > 1) {
               this.selectPrevious();
            } else if (x > screenWidth - 2 - arrowWidth && x < screenWidth - 2 && this.footerHeight + this.listPageSize <= entryCount) {
               this.selectNext();
            }
         }

         // The page bar sits just above the page's y, so the tab strip lies one bar higher.
         if (this.hasHeaderBar) {
            barBottom -= this.contentTop;
         }

         // tap on the page tabs
         if (this.busy3 && this.pages.length > 1 && y < barBottom && y > barBottom - this.contentTop) {
            int tabWidth = screenWidth / this.pages.length - 2;
            int tabsLeft = screenWidth - this.pages.length * tabWidth >> 1;
            if (x > tabsLeft && x < tabsLeft + this.pages.length * tabWidth) {
               int tab = (x - tabsLeft) / tabWidth;
               if (this.pageIndex != tab) {
                  this.setPage(tab);
               }
               // A press on the tab strip only switches the tab.
               return;
            }
         }

         this.currentMenu.pressed = false;
         this.lastCommand.pressed = false;
         if (this.headerPanel != null) {
            activeControl = 6;
            this.closeOverlay();
         } else if (this.downItem != null && this.downItem.contains(x, y)) {
            activeControl = 20;
            this.downItem.onPress(x, y);
         } else if (this.centerItem != null && this.centerItem.contains(x, y)) {
            activeControl = 19;
            this.centerItem.onPress(x, y);
         } else if (this.bottomPanel != null && this.bottomPanel.contains(x, y)) {
            activeControl = 18;
            this.bottomPanel.onPress(x, y);
         } else if (this.leftPanel != null && this.leftPanel.contains(x, y)) {
            activeControl = 16;
            this.leftPanel.onPress(x, y);
         } else if (this.clipboardPage != null && this.clipboardPage.contains(x, y)) {
            activeControl = 15;
            this.clipboardPage.onPress(x, y);
         } else if (this.bottomRightItem != null && this.bottomRightItem.contains(x, y)) {
            activeControl = 14;
            this.bottomRightItem.onPress(x, y);
         } else if (this.alertDialog != null && this.alertDialog.contains(x, y)) {
            activeControl = 13;
            this.alertDialog.onPress(x, y);
         } else if (this.bookmarkPage != null && this.bookmarkPage.contains(x, y)) {
            activeControl = 3;
            this.bookmarkPage.onPress(x, y);
         } else if (this.bottomLeftItem != null && this.bottomLeftItem.contains(x, y)) {
            // Pressing this dialog first closes the second-level dialogs.
            this.closeSubDialog();
            activeControl = 17;
            this.bottomLeftItem.onPress(x, y);
         } else if (this.dialogPanel != null && this.dialogPanel.contains(x, y)) {
            activeControl = 7;
            this.dialogPanel.onPress(x, y);
         } else if (this.isPaused && this.footer.contains(x, y)) {
            this.closeSubDialog();
            this.closeDialogs();
            activeControl = 2;
            this.footer.onPress(x, y);
         } else if (this.currentPage != null && this.currentPage.containsX(x)
                 && !this.currentMenu.hit(x, y) && !this.lastCommand.hit(x, y)) {
            if (this.currentPage != null) {
               activeControl = 1;
               this.currentPage.onPress(x, y);
            }
         } else {
            boolean menuHit = this.currentMenu.hit(x, y);
            boolean commandHit = this.lastCommand.hit(x, y);
            if (menuHit) {
               activeControl = 4;
               this.currentMenu.pressed = true;
            } else if (commandHit) {
               activeControl = 5;
               this.lastCommand.pressed = true;
            } else if (this.currentPage != null) {
               activeControl = 1;
               this.currentPage.onPress(x, y);
            } else {
               activeControl = 0;
            }
         }

         this.refreshCaptions();
         if (!BrowserPage.skipRepaint) {
            this.repaint();
         }
      }
   }

   /**
    * A release outside every panel and label while paused closes all panels. Otherwise the release
    * reaches a panel only if the press began on it, and a release on a label acts as its soft key
    * through handleKeyAction with -6 or -7. Touches that began on the overlay (activeControl 6) do
    * nothing on release. activeControl and the label states are reset afterwards.
    */
   public final void pointerReleased(int screenX, int screenY) {
      if (this.inputEnabled && !this.inputLocked) {
         int x = this.rotateX(screenX, screenY);
         int y = this.rotateY(screenX, screenY);
         boolean panelHit = this.downItem != null && this.downItem.contains(x, y)
                 || this.centerItem != null && this.centerItem.contains(x, y)
                 || this.bottomPanel != null && this.bottomPanel.contains(x, y)
                 || this.leftPanel != null && this.leftPanel.contains(x, y)
                 || this.clipboardPage != null && this.clipboardPage.contains(x, y)
                 || this.alertDialog != null && this.alertDialog.contains(x, y)
                 || this.bottomRightItem != null && this.bottomRightItem.contains(x, y)
                 || this.bookmarkPage != null && this.bookmarkPage.contains(x, y)
                 || this.bottomLeftItem != null && this.bottomLeftItem.contains(x, y)
                 || this.dialogPanel != null && this.dialogPanel.contains(x, y);
         boolean footerHit = !panelHit && this.isPaused && this.footer.contains(x, y);
         boolean anyHit = footerHit || panelHit;
         boolean menuHit = this.currentMenu.hit(x, y);
         boolean commandHit = this.lastCommand.hit(x, y);
         if (activeControl != 6) {
            if (this.isPaused && !anyHit && !menuHit && !commandHit) {
               this.closePanels();
               this.closeDialogs();
               this.closeSubDialog();
            } else if (panelHit && activeControl == 20) {
               this.downItem.onRelease(x, y);
            } else if (panelHit && activeControl == 19) {
               this.centerItem.onRelease(x, y);
            } else if (panelHit && activeControl == 18) {
               this.bottomPanel.onRelease(x, y);
            } else if (panelHit && activeControl == 16) {
               this.leftPanel.onRelease(x, y);
            } else if (panelHit && activeControl == 15) {
               this.clipboardPage.onRelease(x, y);
            } else if (panelHit && activeControl == 14) {
               this.bottomRightItem.onRelease(x, y);
            } else if (panelHit && activeControl == 13) {
               this.alertDialog.onRelease(x, y);
            } else if (panelHit && activeControl == 3) {
               this.bookmarkPage.onRelease(x, y);
            } else if (panelHit && activeControl == 17) {
               this.bottomLeftItem.onRelease(x, y);
            } else if (panelHit && activeControl == 7) {
               this.dialogPanel.onRelease(x, y);
            } else if (footerHit) {
               if (activeControl == 2) {
                  this.footer.onRelease(x, y);
               }
            } else if (menuHit) {
               if (activeControl == 4) {
                  this.handleKeyAction(-6, 0);
               }
            } else if (commandHit) {
               if (activeControl == 5) {
                  this.handleKeyAction(-7, 0);
               }
            } else if (activeControl == 1 && this.currentPage != null) {
               this.currentPage.onRelease(x, y);
            }
         }

         this.currentMenu.pressed = false;
         this.lastCommand.pressed = false;
         activeControl = 0;
         if (!BrowserPage.skipRepaint) {
            this.repaint();
         }
      }
   }

   /**
    * A drag goes only to the control that took the press, and a pressed label stays highlighted
    * only while the finger is on it.
    */
   public final void pointerDragged(int screenX, int screenY) {
      if (this.inputEnabled && !this.inputLocked) {
         int x = this.rotateX(screenX, screenY);
         int y = this.rotateY(screenX, screenY);
         if (this.downItem != null && activeControl == 20) {
            this.downItem.onDrag(x, y);
         } else if (this.centerItem != null && activeControl == 19) {
            this.centerItem.onDrag(x, y);
         } else if (this.bottomPanel != null && activeControl == 18) {
            this.bottomPanel.onDrag(x, y);
         } else if (this.leftPanel != null && activeControl == 16) {
            this.leftPanel.onDrag(x, y);
         } else if (this.clipboardPage != null && activeControl == 15) {
            this.clipboardPage.onDrag(x, y);
         } else if (this.bottomRightItem != null && activeControl == 14) {
            this.bottomRightItem.onDrag(x, y);
         } else if (this.alertDialog != null && activeControl == 13) {
            this.alertDialog.onDrag(x, y);
         } else if (this.bookmarkPage != null && activeControl == 3) {
            this.bookmarkPage.onDrag(x, y);
         } else if (this.bottomLeftItem != null && activeControl == 17) {
            this.bottomLeftItem.onDrag(x, y);
         } else if (this.dialogPanel != null && activeControl == 7) {
            this.dialogPanel.onDrag(x, y);
         } else if (this.isPaused) {
            if(activeControl == 2) {
               this.footer.onDrag(x, y);
            }
         } else if (this.currentPage != null && activeControl == 1) {
            this.currentPage.onDrag(x, y);
         }

         if (activeControl == 4) {
            this.currentMenu.pressed = this.currentMenu.hit(x, y);
         }

         if (activeControl == 5) {
            this.lastCommand.pressed = this.lastCommand.hit(x, y);
         }

         if (!BrowserPage.skipRepaint) {
            this.repaint();
         }
      }
   }

   /**
    * Starts one repeating task 0 every 200 ms; a second call while it runs does nothing. scheduler
    * must exist.
    */
   public final void startRepaintTimer() {
      if (this.clockTask == null) {
         this.clockTask = new RefreshTask(this, 0);
         this.scheduler.schedule(this.clockTask, 0L, 200L);
      }

   }

   public final void stopRepaintTimer() {
      if (this.clockTask != null) {
         this.clockTask.cancel();
         this.clockTask = null;
      }

   }

   /**
    * Cuts the shadow pieces from /sh.png: three 4 by 4 corners at x 0, 4 and 8, a 1 by 4 strip at
    * x 12, and the same strip with transform 6 (Sprite.TRANS_ROT270), which gives a 4 by 1 piece
    * for the right edge. Runs only with shadows enabled.
    */
   private void loadShadowImages() {
      if (BrowserPage.shadowsEnabled) {
         Image sheet;
         if ((sheet = BrowserPage.loadImage("/sh.png")) == null) {
            return;
         }

         this.homeIcon = Image.createImage(sheet, 0, 0, 4, 4, 0);
         this.menuIcon = Image.createImage(sheet, 4, 0, 4, 4, 0);
         this.shadowCornerRight = Image.createImage(sheet, 8, 0, 4, 4, 0);
         this.bookmarkIcon = Image.createImage(sheet, 12, 0, 1, 4, 0);
         this.reloadIcon = Image.createImage(sheet, 12, 0, 1, 4, 6);
      }

   }

   /**
    * Draws the frame, the gradient body and the inner lines around the panel, then the shadow: a
    * corner at the top right, the 4 by 1 piece repeated down the right edge and, when drawBottom
    * is set, a bottom corner and a row of 1 by 4 pieces. The panel paints its own content last, on
    * top.
    */
   private void drawSelectionBox(Graphics graphics, BrowserPage item, boolean drawBottom) {
      if (graphics != null && item != null) {
         graphics.setColor(colorPalette[3]);
         graphics.drawRect(item.x - 1, item.y - 3, item.width + 1, item.height + 4);
         fillGradient(graphics, item.x + 2, item.y - 1, item.width - 4, item.height + 2, colorPalette[4], colorPalette[5]);
         graphics.setColor(colorPalette[6]);
         graphics.drawLine(item.x, item.y - 1, item.x, item.y + item.height);
         graphics.drawLine(item.x + item.width - 1, item.y - 1, item.x + item.width - 1, item.y + item.height);
         graphics.drawLine(item.x, item.y + item.height, item.x + item.width - 1, item.y + item.height);
         graphics.drawLine(item.x, item.y - 2, item.x + item.width - 1, item.y - 2);
         graphics.setColor(colorPalette[5]);
         graphics.drawLine(item.x + 1, item.y - 1, item.x + 1, item.y + item.height);
         graphics.drawLine(item.x + item.width - 2, item.y - 1, item.x + item.width - 2, item.y + item.height);
         // drop shadow along the right and, optionally, the bottom edge
         if (BrowserPage.shadowsEnabled) {
            int shadowX = item.x + item.width + 1;
            if (this.homeIcon != null) {
               graphics.drawImage(this.homeIcon, shadowX, item.y - 3, 0);
            }

            int shadowTop;
            int shadowBottom = (shadowTop = item.y + 1) + item.height + 1;
            if (this.reloadIcon != null) {
               for(int row = shadowTop; row < shadowBottom; ++row) {
                  graphics.drawImage(this.reloadIcon, shadowX, row, 0);
               }
            }

            if (drawBottom && this.shadowCornerRight != null && this.bookmarkIcon != null && this.menuIcon != null) {
               graphics.drawImage(this.shadowCornerRight, shadowX, shadowBottom, 0);

               for(int column = item.x + 4; column < shadowX; ++column) {
                  graphics.drawImage(this.bookmarkIcon, column, shadowBottom, 0);
               }

               graphics.drawImage(this.menuIcon, item.x, shadowBottom, 0);
            }
         }

         item.paint(graphics);
      }

   }

   /**
    * The PNG bytes are loaded once and kept, but a new Image is decoded on each call; null when
    * the resource is missing. paint sets dataBuffer to null once the page is shown, freeing the
    * bytes.
    */
   public final Image getMenuImage() {
      if (this.dataBuffer == null) {
         this.dataBuffer = BrowserPage.loadResource("/om100.png");
      }

      return this.dataBuffer != null ? Image.createImage(this.dataBuffer, 0, this.dataBuffer.length) : null;
   }

   /**
    * Loading screen: a gradient, the centred menu image, and a loading text with one dot per
    * finished start-up step. While locked it shows the total, used and free memory at the top, and
    * two lines of text above the bottom bar. When rotated, the sprite copies the back buffer to
    * the screen. Anchor 3 is centred, 20 top-left and 36 bottom-left; font face 64 is
    * FACE_PROPORTIONAL.
    */
   private void paintLoadingScreen(Graphics graphics, Graphics spriteGraphics) {
      graphics.setColor(colorPalette[31]);
      fillGradient(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() + 1, colorPalette[31], colorPalette[32]);
      int centerX = this.getScreenWidth() >> 1;
      graphics.drawImage(this.getMenuImage(), centerX, this.getScreenHeight() >> 1, 3);
      graphics.setColor(colorPalette[33]);
      Font font = Font.getFont(64, 0, BrowserPage.titleFontSize);
      graphics.setFont(font);
      String text = BrowserPage.toText(56);
      int textX = centerX - (stringWidth(font, text, true) >> 1);
      if (!this.inputLocked) {
         for(int i = 0; i < dotCount; ++i) {
            text = new StringBuffer().append(text).append('.').toString();
         }

         short lineHeight = getLineHeight(font, true);
         graphics.drawString(text, textX, this.getScreenHeight() - 20 + lineHeight, 36);
      } else {
         long used = Screens.usedBytes + BrowserPage.reservedBytes;
         long free = Screens.freeBytes + BrowserPage.extraBytes;
         int usageX = 2;
         if (BrowserPage.layoutMode == 0) {
            if (this.getScreenHeight() == 208) {
               usageX = 17;
            } else if (this.getScreenHeight() == 320) {
               usageX = 22;
            }
         }

         graphics.setColor(~colorPalette[31]);
         String usage = new StringBuffer().append(BrowserPage.formatNumber(used + free)).append('(').append(BrowserPage.formatNumber(used)).append('/').append(BrowserPage.formatNumber(free)).append(')').toString();
         drawText(graphics, bodyFont, usage, usageX, 0, 20, colorPalette[31], false);
         short lineHeight = getLineHeight(bodyFont, false);
         String firstLine = BrowserPage.toText(314);
         int firstX = centerX - (stringWidth(bodyFont, firstLine, false) >> 1);
         drawText(graphics, bodyFont, firstLine, firstX, this.getScreenHeight() - this.barHeight - 2 * lineHeight, 20, colorPalette[32], false);
         String secondLine = BrowserPage.toText(315);
         int secondX = centerX - (stringWidth(bodyFont, secondLine, false) >> 1);
         drawText(graphics, bodyFont, secondLine, secondX, this.getScreenHeight() - (this.barHeight + lineHeight), 20, colorPalette[32], false);
      }

      if (currentState != 0) {
         this.cursorSprite.paint(spriteGraphics);
      }

   }

   /**
    * Builds an 8-row strip of the colour with the given alpha and tiles it down the screen; it
    * draws only with shadows enabled. Example: alpha 0x96 over white veils the page at about 59
    * percent.
    */
   private void fillTranslucentBar(Graphics graphics, int color, int alpha) {
      if (BrowserPage.shadowsEnabled) {
         int[] pixels = new int[this.getScreenWidth() << 3];
         int argb = color | alpha << 24;
         int length = pixels.length;

         for(int i = 0; i < length; ++i) {
            pixels[i] = argb;
         }

         // one 8-pixel strip, tiled down the whole screen
         Image strip = Image.createRGBImage(pixels, this.getScreenWidth(), 8, true);
         int screenHeight = this.getScreenHeight();

         for(int top = 0; top < screenHeight; top += 8) {
            graphics.drawImage(strip, 0, top, 0);
         }
      }

   }

   /**
    * True when the bottom bar is shown: the bars forced on, a menu open, busy2 set, the page
    * ready, or its session reporting an error.
    */
   private boolean isBusy() {
      return flagT || this.isPaused || this.busy2 || this.currentPage.isReady() || this.currentPage.session != null && this.currentPage.session.hasError;
   }

    /**
     * Renders the entire browser UI to the canvas.
     * Handles double buffering, page content, overlays, and boundary checks.
     */
    public void paint(Graphics gc) {
        if (busy) {
            setFullScreenMode(true);
        }
        if (!fullScreen) {
            fullScreen = true;
            updateScreenBuffers();
        }
        // With a rotation, the frame is drawn into backBuffer and the sprite copies it onto gc at
        // the end; without one, it goes straight to gc.
        Graphics activeGraphics;
        if (currentState == 0 || backBuffer == null) {
            activeGraphics = gc;
        } else {
            activeGraphics = backBuffer.getGraphics();
        }
        // Marks a paint in progress. Every exit, an exception included, clears it again.
        hasError = true;
        try {
            if (!inputEnabled || inputLocked) {
                paintLoadingScreen(activeGraphics, gc);
                if (inputLocked && currentPage != null) {
                    if (activeGraphics.getClipY() + activeGraphics.getClipHeight() >
                        getScreenHeight() - barHeight) {
                        if (BrowserPage.showStatusHint) {
                            int bfPtr = getScreenHeight() - barHeight;
                            int leftmostBound = getScreenWidth();
                            String bgString = (BrowserPage.showClock ? formatDate(false) + ' ' : "") + clockText;
                            int bgStringWidth = stringWidth(defaultFont, bgString, true) + 2;
                            if (bgStringWidth < leftmostBound) {
                                activeGraphics.setColor(colorPalette[33]);
                                drawText(activeGraphics, defaultFont,
                                         bgString, leftmostBound >> 1, bfPtr + 2, Graphics.TOP | Graphics.HCENTER,
                                         0, true);
                            }
                        }
                    }
                    // The turned back buffer goes on the screen again, now with the bottom line.
                    if (currentState != 0) {
                        cursorSprite.paint(gc);
                    }
                }
                // The full-screen switch is left out while this screen shows
                lastPaintEnd = System.currentTimeMillis();
                hasError = false;
                return;
            } else if (hasAudio && splashImage != null) {
                activeGraphics.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                dataBuffer = null;
                if (optionsPanel == null) {
                    openOptionsPanel(false);
                    loadShadowImages();
                }
                // headerOffset grows by one bar row for each top bar shown (header, tabs, page
                // bar), and the page gets the rest. Each bar is repainted only if the clip reaches
                // it.
                if (currentPage != null) {
                    boolean isHomePage = (currentPage.entry != null &&
                                          currentPage.entry.getType().equals(BrowserPage.getString(79)));
                    currentPage.headerOffset = 0;
                    contentOffset = 0;
                    if (flagU) {
                        contentOffset = currentPage.headerOffset = contentTop;
                        if (activeGraphics.getClipY() < contentTop) {
                            currentPage.repaintFlag = false;
                            paintHeader(activeGraphics);
                        }
                    }
                    if (busy3 && pages.length > 1) {
                        if (activeGraphics.getClipY() <
                            currentPage.headerOffset + contentTop) {
                            drawTabBar(activeGraphics);
                        }
                        contentOffset = currentPage.headerOffset += contentTop;
                    }
                    if (hasHeaderBar) {
                        if (activeGraphics.getClipY() <
                            currentPage.headerOffset + contentTop) {
                            drawPageBar(activeGraphics);
                        }
                        contentOffset = currentPage.headerOffset += contentTop;
                    }
                    int contentHeight = getScreenHeight() - currentPage.headerOffset;
                    // While the bottom bar is shown, its height is also taken off the page.
                    if (isBusy()) {
                        contentHeight -= barHeight;
                        if (activeGraphics.getClipY() + activeGraphics.getClipHeight() >
                            getScreenHeight() -
                            barHeight) {
                            drawHeader(activeGraphics);
                        }
                    }
                    // Pages of the home type (string 79) are drawn by Screens.renderer instead of
                    // the page itself.
                    if (!isHomePage) {
                        currentPage.setSize(contentHeight);
                        currentPage.paint(activeGraphics);
                    } else {
                        Screens.renderer.draw(activeGraphics,
                                                      contentHeight);
                    }
                }
                // A 4-row shadow of falling alpha sits under the lowest top bar, and a single line
                // of shadow over the bottom bar.
                if ( (flagU || hasHeaderBar || busy3 && pages.length > 1) &&
                    activeGraphics.getClipY() < currentPage.headerOffset + 4 &&
                    BrowserPage.shadowsEnabled) {
                    if (cachedImage == null) {
                        // Four rows of fading black shadow under the top bars
                        int screenWidth = getScreenWidth();
                        int[] fourLongBuffer = new int[screenWidth << 2];
                        for (int found = 0; found < screenWidth; ++found) {
                            fourLongBuffer[found + 0] = 0xB3000000;
                            fourLongBuffer[found + screenWidth] = 0x73000000;
                            fourLongBuffer[found + (screenWidth << 1)] = 0x33000000;
                            fourLongBuffer[found + 3 * screenWidth] = 0x1A000000;
                        }
                        cachedImage = Image.createRGBImage(fourLongBuffer,
                            getScreenWidth(), 4, true);
                    }
                    activeGraphics.drawImage(cachedImage, 0,
                                             currentPage.headerOffset,
                                             Graphics.LEFT | Graphics.TOP);
                }
                if (isBusy() &&
                    activeGraphics.getClipY() + activeGraphics.getClipHeight() >
                    getScreenHeight() - barHeight - 1 &&
                    BrowserPage.shadowsEnabled) {
                    if (bottomShadowImage == null) {
                        int[] bottomBuffer =
                            new int[getScreenWidth()];
                        for (int k = 0; k < bottomBuffer.length; ++k) {
                            bottomBuffer[k] = 0x73000000;
                        }
                        bottomShadowImage = Image.createRGBImage(bottomBuffer,
                            getScreenWidth(), 1, true);
                    }
                    activeGraphics.drawImage(bottomShadowImage, 0,
                                             getScreenHeight() - barHeight - 1,
                                             Graphics.LEFT | Graphics.TOP);
                }
                // Overlays go from bottom to top: the veiled startLoading panel, the menu, one
                // dialog from the first group, then one from the second group, each with its frame
                // and shadow.
                if (headerPanel != null) {
                    fillTranslucentBar(activeGraphics, 0xFFFFFF, 0x96);
                    drawSelectionBox(activeGraphics, headerPanel,
                              true);
                }
                if (isPaused) {
                    drawSelectionBox(activeGraphics, footer,
                              true);
                }
                if (leftPanel != null) {
                    drawSelectionBox(activeGraphics, leftPanel, true);
                } else if (dialogPanel != null) {
                    drawSelectionBox(activeGraphics, dialogPanel, true);
                } else if (bottomLeftItem != null) {
                    drawSelectionBox(activeGraphics, bottomLeftItem, true);
                } else if (bookmarkPage != null) {
                    drawSelectionBox(activeGraphics, bookmarkPage, true);
                } else if (alertDialog != null) {
                    drawSelectionBox(activeGraphics, alertDialog, true);
                } else if (downItem != null) {
                    drawSelectionBox(activeGraphics, downItem, true);
                } else if (centerItem != null) {
                    drawSelectionBox(activeGraphics, centerItem, true);
                }
                if (bottomRightItem != null) {
                    drawSelectionBox(activeGraphics, bottomRightItem, true);
                } else if (bottomPanel != null) {
                    drawSelectionBox(activeGraphics, bottomPanel, true);
                } else if (clipboardPage != null) {
                    drawSelectionBox(activeGraphics, clipboardPage, true);
                }
                if (dirty2) {
                    // Shows the free memory once in the top left corner
                    dirty2 = false;
                    String memString = String.valueOf(Runtime.getRuntime().
                        freeMemory());
                    Font memFont = Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    activeGraphics.setColor(0xFFFFFF);
                    memoryLabelWidth =
                        Math.max(memFont.stringWidth(memString) + 1, memoryLabelWidth);
                    activeGraphics.fillRect(0, 0, memoryLabelWidth,
                                            memFont.getHeight());
                    activeGraphics.setColor(0x000000);
                    activeGraphics.setFont(memFont);
                    activeGraphics.drawString(memString, 0, 0, 0);
                }
                // A small icon marks an entry that has data but is neither pending nor valid.
                if (currentPage != null && currentPage.entry != null &&
                    currentPage.entry.data != null  && !currentPage.entry.pending && !currentPage.entry.valid) {
                    if (cacheImage == null) {
                        cacheImage = MultiME.createImage("/nc.png", "k");
                    }
                    if (cacheImage != null) {
                        activeGraphics.drawImage(cacheImage,
                            getScreenWidth() - cacheImage.getWidth(), 0,
                            Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
            if (currentState != 0 && cursorSprite != null) {
                cursorSprite.paint(gc);
            }
            // The full-screen switch requested by busy is done once: the flag is cleared, the
            // buffers are rebuilt and another frame is requested.
            if (busy) {
                busy = false;
                updateScreenBuffers();
                repaint();
            }
        } catch (Throwable e) {
            lastPaintEnd = System.currentTimeMillis();
            hasError = false;
            return;
        }
        lastPaintEnd = System.currentTimeMillis();
        hasError = false;
    }

    /**
     * True when appState is 2 and either the screens are not ready or audio is enabled.
     */
    public static boolean isAppRunning() {
        if (appState == 2 && (Screens.ready && Audio.enabled || !Screens.ready)) {
            return true;
        }
        return false;
    }

    /**
     * Displays an alert message.
     * @param message Text to display
     */
    public final void showAlert(String message) {
        // The timeout -2 is Alert.FOREVER, so the alert stays until dismissed and the canvas then
        // returns. The player is stopped when exiting is set.
        Alert alert = new Alert("Pocket Browser", message, null, AlertType.INFO);
        alert.setTimeout( -2);
        display.setCurrent(alert, this);
        if (exiting) {
            Player.stop();
        }
    }

    /**
     * Called when the canvas is shown.
     * Marks the current page for redrawing.
     */
    public final void showNotify() {
        if (currentPage != null) {
            currentPage.needsRedraw = true; 
            currentPage.fullRedraw = true;
        }
        // resetOnShow or compactMode makes the next paint rebuild the buffers.
        if (BrowserPage.resetOnShow || compactMode) {
            fullScreen = false;
        }
        repaint();
    }

    /**
     * Called when device screen size changes.
     * Updates page layout dimensions.
     * @param newWidth New screen width in pixels
     * @param newHeight New screen height in pixels
     */
    public final void sizeChanged(int newWidth, int newHeight) {
        // The page width is updated only after start-up, and panels always close. A width change
        // re-lays the page, unless loaded is set and the entry is missing, has a non-empty address
        // or has type string 40. In that case only a redraw is requested and loaded is cleared.
        if (inputEnabled && currentPage != null) {
            currentPage.viewWidth = newWidth;
        }
        resetPanels();
        if (lastWidth != newWidth && currentPage != null) {
            lastWidth = newWidth;
            if (loaded && (currentPage.entry == null ||
                              !AppState.
                              isEmptyName(currentPage.
                                            entry.getUrl()) ||
                              currentPage.entry.getType().
                              equals(BrowserPage.getString(40)))) {
                loaded = false;
                currentPage.needsRedraw = true;
            }
            else {
                currentPage.reflow();
            }
        }
        repaint();
    }

    /**
     * Trims the back list of targetPage. State 0 removes one entry that is not in the visited
     * list, 1 also drops the entry's snapshot and trims all such entries, 2 detaches the entry and
     * trims all, and 3 trims all only when a reload was pending. Pending data is then flushed,
     * lastPage dropped and garbage collection requested.
     */
    public final void setPageState(int newState, BrowserPage targetPage) {
        switch (newState) {
            case 0:
                if (targetPage != null) {
                    clearEntries(targetPage, false);
                }
                break;
            case 1:
                if (targetPage != null && targetPage.entry != null) {
                    if (targetPage.entry.snapshot != null) {
                        targetPage.entry.snapshot = null;
                    }
                }
                if (targetPage != null) {
                    clearEntries(targetPage, true);
                }
                break;
            case 2:
                if (targetPage != null) {
                    targetPage.entry = null;
                    clearEntries(targetPage, true);
                }
                break;
            case 3:
                if (BrowserPage.pendingReload) {
                    BrowserPage.pendingReload = false;
                    clearEntries(targetPage, true);
                }
                break;
            default:
                break;
        }
        if (BrowserPage.needsFlush) {
            BrowserPage.flush();
        }
        BrowserPage.lastPage = null;
        System.gc();
    }

    /**
     * Drops the shared history session so it can be collected.
     */
    private void releaseSession() {
        session = null;
        System.gc();
    }

    /**
     * Caches page content for back/forward navigation.
     * Keeps either the entries themselves or compact records of them.
     * @param targetPage Page to cache
     * @param sourceEntry Entry with the content to cache
     * @return true if caching succeeded
     */

    private synchronized boolean cachePage(BrowserPage targetPage, AppState sourceEntry) {
        if (getEntries(targetPage) == null || sourceEntry == null ||
            sourceEntry.data == null || !sourceEntry.valid || sourceEntry.owner == null) {
            return false;
        }
        // The saved scroll is taken from currentPage, so the entry is expected to be the one
        // shown.
        sourceEntry.savedX = currentPage.savedX;
        sourceEntry.savedY = currentPage.savedY;
        if (historyEnabled) {
            return storeEntryInMemory(targetPage, sourceEntry);
        }
        return storeEntry(targetPage, sourceEntry);
    }
    /**
     * Stores the entry itself in the page's history.
     * @param targetPage Target page
     * @param sourceEntry Entry to store
     * @return true if storage succeeded
     */

    private synchronized boolean storeEntry(BrowserPage targetPage, AppState sourceEntry) {
        try {
            AppState existingEntry;
            int entryIndex;

            // An entry with the same name and path replaces the old one in place. Otherwise
            // entries are trimmed until the list is under Screens.maxEntries or nothing more can
            // go, and the new entry is appended. Any exception clears the list.
            if ( (existingEntry = findEntry(targetPage,
                                             sourceEntry.getName(false),
                                             sourceEntry.getPath(), false)) != null &&
                (entryIndex = getEntries(targetPage).indexOf(existingEntry)) != -1) {

                getEntries(targetPage).setElementAt(sourceEntry, entryIndex);
            }
            else {
                while (getEntries(targetPage).size() >= Screens.maxEntries &&
                       clearEntries(targetPage, false)) {

                }
                getEntries(targetPage).addElement(sourceEntry);
            }
            return true;
        }
        catch (Exception e) {
            clearEntries(targetPage, true);
        }
        return false;
    }

    /**
     * Stores the entry as a compact record, or in the shared session.
     */

    private synchronized boolean storeEntryInMemory(BrowserPage targetPage, AppState sourceEntry) {
        try {
            LinkTarget record;
            AppState existingEntry;

            // Entries without page bytes give no record and are not stored. With daylightSaving
            // the entry goes to the shared session. Otherwise the session is dropped, and the
            // record replaces a match at the index findEntry found, or is appended after trimming.
            if ( (record = toRecord(sourceEntry)) == null) {
                return false;
            }
            if (daylightSaving) {
                if (session == null) {
                    session = new BrowserSession();
                }
                session.add(sourceEntry);
                return true;
            }
            releaseSession();
            if ( (existingEntry = findEntry(targetPage,
                                             sourceEntry.getName(false),
                                             sourceEntry.getPath(), false)) != null) {
                if (existingEntry.index != -1) {
                    getEntries(targetPage).setElementAt(record,
                        existingEntry.index);
                }
            }
            else {
                while (getEntries(targetPage).size() >= Screens.maxEntries &&
                       clearEntries(targetPage, false)) {
                }
                getEntries(targetPage).addElement(record);
            }
            return true;
        }
        catch (Exception e) {
            clearEntries(targetPage, true);
        }
        return false;
    }

    /**
     * Updates cache with fresh content.
     * Call when page needs to refresh stored version.
     * @param targetPage Page record
     * @param sourceEntry Updated entry content
     * @return true if update succeeded
     */
    public final boolean updateCache(BrowserPage targetPage, AppState sourceEntry) {
        // Pages with id -1, and entries whose load is still pending, are refused.
        if (targetPage == null || targetPage.id == -1 || sourceEntry == null ||
            sourceEntry.data == null || !sourceEntry.valid || sourceEntry.owner == null || sourceEntry.pendingLoad) {
            return false;
        }
        if (historyEnabled) {
            return refreshEntryInMemory(targetPage, sourceEntry);
        }
        return refreshEntry(targetPage, sourceEntry);
    }

    /**
     * Performs the actual cache update operation.
     * Removes old entry and inserts updated version.
     */
    private boolean refreshEntry(BrowserPage targetPage, AppState sourceEntry) {
        // Unlike storeEntry, a match is removed and the new entry appended, so the updated entry
        // moves to the end.
        if (getEntries(targetPage) == null) {
            return false;
        }
        try {
            AppState existingEntry;
            if ( (existingEntry = findEntry(targetPage,
                                             sourceEntry.getName(false),
                                             sourceEntry.getPath(), false)) != null) {
                getEntries(targetPage).removeElement(existingEntry);
            }
            else {
                while (getEntries(targetPage).size() >= Screens.maxEntries &&
                       clearEntries(targetPage, false)) {
                }
            }
            getEntries(targetPage).addElement(sourceEntry);
            return true;
        }
        catch (Throwable _t) {
            clearEntries(targetPage, true);
        }
        return false;
    }

    /**
     * Replaces the stored record of an entry, or updates the shared session.
     */

    private boolean refreshEntryInMemory(BrowserPage targetPage, AppState sourceEntry) {
        try {
            // With daylightSaving, the session replaces the entry even if no record could be
            // built.
            LinkTarget convertedRecord = toRecord(sourceEntry);
            if (daylightSaving) {
                if (session == null) {
                    session = new BrowserSession();
                }
                session.replace(sourceEntry);
                return true;
            }
            // Without its bytes the entry gives no record, and nothing is stored.
            if (convertedRecord == null) {
                return false;
            }
            Vector cacheStore;
            if ( (cacheStore = getEntries(targetPage)) == null) {
                return false;
            }
            AppState existingEntry;
            if ( (existingEntry = findEntry(targetPage,
                                             sourceEntry.getName(false),
                                             sourceEntry.getPath(), false)) != null) {
                if (existingEntry.index != -1 &&
                    existingEntry.index < cacheStore.size()) {
                    cacheStore.removeElementAt(existingEntry.index);
                }
            }
            else {
                while (cacheStore.size() >= Screens.maxEntries &&
                       clearEntries(targetPage, false)) {
                }
            }
            cacheStore.addElement(convertedRecord);
            return true;
        }
        catch (Throwable _t) {
            clearEntries(targetPage, true);
        }
        return false;
    }

    /**
     * An empty name finds nothing. Null names and paths become empty strings for the comparison.
     */
    public final AppState findEntry(BrowserPage targetPage, String entryName, String entryPath,
                    boolean fullFetch) {
        if (AppState.isEmptyName(entryName)) {
            return null;
        }
        if (entryName == null) {
            entryName = "";
        }
        if (entryPath == null) {
            entryPath = "";
        }
        if (historyEnabled) {
            return findEntryInStore(targetPage, entryName, entryPath, fullFetch);
        }
        return searchEntry(targetPage, entryName, entryPath);
    }

    /**
     * The first exact name match wins at once. With an empty name, the first entry with the same
     * path is kept as a fallback. The position is written into the found entry's index field.
     */
    private AppState searchEntry(BrowserPage targetPage, String entryName, String entryPath) {
        AppState fallbackMatch = null;
        int cacheCount = getEntries(targetPage).size();
        for (int ptr = 0; ptr < cacheCount; ++ptr) {
            AppState cacheItem;
            String storedName = (cacheItem = (AppState)getEntries(targetPage).
                                         elementAt(ptr)).
                getName(false);
            String storedPath = cacheItem.getPath();
            if (entryName.equals(storedName)) {
                cacheItem.index = ptr;
                return cacheItem;
            }
            if (entryPath.equals(storedPath) && fallbackMatch == null &&
                entryName.length() == 0) {
                fallbackMatch = cacheItem;
                cacheItem.index = ptr;
            }
        }
        return fallbackMatch;
    }

    /**
     * Finds an entry among the stored records, or in the shared session.
     */

    private AppState findEntryInStore(BrowserPage targetPage, String entryName, String entryPath,
                          boolean fullFetch) {
        AppState fallbackMatch = null;
        if (daylightSaving) {
            if (session == null) {
                session = new BrowserSession();
            }
            LinkTarget sessionEntry = session.find(entryName, entryPath, fullFetch);
            return toEntry(sessionEntry, fullFetch);
        }
        releaseSession();
        Vector cacheStore = getEntries(targetPage);
        int cacheCount = cacheStore.size();
        // Each record is rebuilt without its content just to compare names; only the match is
        // rebuilt again with fullFetch. A record without bytes ends the search with null.
        for (int ptr = 0; ptr < cacheCount; ++ptr) {
            LinkTarget storedRecord = (LinkTarget)cacheStore.elementAt(ptr);
            AppState recordEntry;
            if ( (recordEntry = toEntry(storedRecord, false)) == null) {
                return null;
            }
            String storedName = recordEntry.getName(false);
            String storedPath = recordEntry.getPath();
            if (entryName.equals(storedName)) {
                AppState matchingEntry = toEntry(storedRecord,
                    fullFetch);
                matchingEntry.index = ptr;
                return matchingEntry;
            }
            if (entryPath.equals(storedPath) && fallbackMatch == null &&
                entryName.length() == 0) {
                fallbackMatch = toEntry(storedRecord, fullFetch);
                fallbackMatch.index = ptr;
            }
        }
        return fallbackMatch;
    }

    /**
     * Opens entry idx of the tab's back list, taken from records when historyEnabled is set.
     */
    private void openEntry(BrowserPage targetPage, int idx) {
        if (historyEnabled) {
            openEntryFromStore(targetPage, idx);
            return;
        }
        openEntryRecord(targetPage, idx);
    }

    /**
     * Opens a stored entry directly.
     */

    private void openEntryRecord(BrowserPage targetPage, int idx) {
        // Restores the entry's saved scroll into both the view and the saved positions, then loads
        // it. An idx out of range does nothing.
        if (idx >= 0 && getEntries(targetPage) != null &&
            idx < getEntries(targetPage).size()) {
            currentPage.entry = (AppState)getEntries(targetPage).
                                      elementAt(idx);
            currentPage.needsRedraw = true;
            currentPage.viewX = currentPage.savedX = currentPage.entry.
                savedX;
            currentPage.viewY = currentPage.savedY = currentPage.entry.
                savedY;
            currentPage.load();
        }
    }

    /**
     * Opens an entry rebuilt from a stored record or from the shared session.
     */

    private void openEntryFromStore(BrowserPage targetPage, int idx) {
        // Rebuilds the entry with its content while the wait screen shows. Failures are caught,
        // and hideWaitScreen repaints only after one.
        boolean loadFailed = false;
        try {
            showWaitScreen(true);
            AppState entry = null;
            Object storedObj = null;
            if (!daylightSaving) {
                if (idx >= 0 && getEntries(targetPage) != null &&
                    idx < getEntries(targetPage).size()) {
                    storedObj = getEntries(targetPage).
                        elementAt(idx);
                }
            }
            else {
                if (session == null) {
                    session = new BrowserSession();
                }
                storedObj = session.get(idx);
            }
            if (storedObj != null && (storedObj instanceof LinkTarget) &&
                (entry = toEntry( (LinkTarget)storedObj, true)) != null) {
                currentPage.entry = entry;
                currentPage.viewX = currentPage.savedX = currentPage.entry.
                    savedX;
                currentPage.viewY = currentPage.savedY = currentPage.entry.
                    savedY;
                currentPage.needsRedraw = true;
                currentPage.load();
            }
        }
        catch (Exception e) {
            loadFailed = true;
        }
        catch (Error e) {
            loadFailed = true;
        }
        finally {
            hideWaitScreen(loadFailed);
        }
    }

    private Object getEntryAt(BrowserPage targetPage, int idx) {
        if (historyEnabled) {
            return getStoredEntry(targetPage, idx);
        }
        return getEntryRecord(targetPage, idx);
    }

    private AppState getEntryRecord(BrowserPage targetPage, int idx) {
        if (idx >= 0 && getEntries(targetPage) != null &&
            idx < getEntries(targetPage).size()) {
            return (AppState)getEntries(targetPage).elementAt(idx);
        }
        return null;
    }

    private LinkTarget getStoredEntry(BrowserPage targetPage, int idx) {
        if (idx >= 0 && getEntries(targetPage) != null &&
            idx < getEntries(targetPage).size()) {
            return (LinkTarget)getEntries(targetPage).elementAt(idx);
        }
        return null;
    }

    public final synchronized Vector getEntries(BrowserPage targetPage) {
        // While the shared session is in use, every tab shares its list. Otherwise the list of the
        // tab with the same id is returned, and pages with id -1 get none.
        if (targetPage == null || targetPage.id == -1) {
            return null;
        }
        BrowserPage recordedPage = null;
        if (historyEnabled && daylightSaving) {
            if (session == null) {
                session = new BrowserSession();
            }
            return session.entries;
        }
        for (int ptr = 0; ptr < pages.length; ++ptr) {
            if ( (recordedPage = pages[ptr]).id == targetPage.id) {
                break;
            }
        }
        if (recordedPage != null) {
            return recordedPage.cachedEntries;
        }
        return null;
    }

    /**
     * Converts entry data into a storable record.
     * @param sourceEntry Entry to convert
     * @return Storable record, or null if the entry or its content is missing
     */

    private static LinkTarget toRecord(AppState sourceEntry) throws IOException {
        if (sourceEntry != null && sourceEntry.cache != null) {
            LinkTarget record = new LinkTarget();
            record.page = sourceEntry.page;
            // Copies the page bytes and keeps references to the page, images, owner and extra
            // data, along with the page's zoom and saved scroll.
            record.payload.add(sourceEntry.cache.toBytes());
            record.payload.flag = sourceEntry.cache.flag;
            record.zoom = sourceEntry.page.zoom;
            record.scrollX = sourceEntry.page.savedX;
            record.scrollY = sourceEntry.page.savedY;
            record.images = sourceEntry.images;
            record.owner = sourceEntry.owner;
            record.extra = sourceEntry.extra;
            record.name = sourceEntry.name;
            record.index = sourceEntry.index;
            return record;
        }
        return null;
    }

    /**
     * Converts record data back into an entry.
     * @param sourceRecord Record to convert
     * @param fullLoad Whether to load complete content
     * @return Reconstructed entry, or null if the record holds no content
     */

    private AppState toEntry(LinkTarget sourceRecord, boolean fullLoad) {
        if (sourceRecord == null || sourceRecord.payload == null ||
            sourceRecord.payload.length() <= 0) {
            return null;
        }
        if (sourceRecord.page == null && daylightSaving) {
            sourceRecord.page = currentPage;
        }
        // The entry is built from owner[0] and owner[3] of the record. With fullLoad, its bytes
        // are parsed again while the wait screen shows, images are reused only if the counts
        // match, and zoom and scroll are restored into currentPage. The entry is marked valid and
        // ready in every case.
        AppState entry = new AppState(this,
                                                   sourceRecord.page,
                                                   (String) sourceRecord.
                                                   owner[0],
                                                   sourceRecord.name,
                                                   (String) sourceRecord.
                                                   owner[3]);
        boolean failed = false;
        if (fullLoad) {
            try {
                // The rebuilt page's bytes become the ones kept.
                AppState.cache = new PageBytes();
                entry.cache.add(sourceRecord.payload.
                                            toBytes());
                AppState.saving = true;
                showWaitScreen(true);
                serviceRepaints();
                entry.loading = true;
                PageReader loader = new PageReader(null, new ByteArrayInputStream(sourceRecord.payload.toBytes()), false, false);
                entry.loadFrom(new PageLoader(loader, true));
                loader.close();
            }
            catch (Exception e) {
                failed = true;
            }
            catch (Error e) {
                failed = true;
            }
            finally {
                AppState.saving = false;
                entry.loading = false;
                hideWaitScreen(failed);
                lastHashPressTime = System.currentTimeMillis();
            }
            if (sourceRecord.images != null &&
                entry.images.length == sourceRecord.images.length) {
                entry.images = sourceRecord.images;
            }
            currentPage.zoom = sourceRecord.zoom;
            currentPage.savedY = currentPage.viewY = entry.savedY =
                sourceRecord.scrollY;
            currentPage.savedX = currentPage.viewX = entry.savedX =
                sourceRecord.scrollX;
            currentPage.needsRedraw = true;
        }
        entry.owner = sourceRecord.owner;
        entry.extra = sourceRecord.extra;
        entry.name = sourceRecord.name;
        entry.index = sourceRecord.index;
        entry.valid = true;
        entry.ready = true;
        return entry;
    }

    private boolean editingBookmark;

    // Returns the position of the entry's address and title in the visited list, or -1.
    private int historyIndexOf(Object entry) {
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
        if (entry != null && entry instanceof LinkTarget) {
            // Records are rebuilt as entries, without content, before the lookup.
            entry = this.toEntry((LinkTarget)entry, false);
        }
        if (entry != null && this.historyIndexOf(entry) != -1) {
            return true;
        }
        return false;
    }

    /**
     * Removes back-list entries that are not in the visited list: only the first one when
     * removeAll is false, all of them otherwise. With records, the position in currentIndex is
     * skipped when preserveCurrent is set, and currentIndex drops by one on each removal. Plain
     * entries are disposed first. After a removal the index steps back so the next element is not
     * skipped. The shared session is left alone, and cleanup runs at the end.
     */
    public final boolean removeEntries(BrowserPage page, boolean removeAll) {
        boolean removed = false;
        if ((!historyEnabled || !daylightSaving) && this.entriesOf(page) != null && !this.entriesOf(page).isEmpty()) {
            this.entriesOf(page).trimToSize();
            int i = 0;
            do {
                removed = false;
                if (!this.containsEntry(page, this.entriesOf(page).elementAt(i))) {
                    if (historyEnabled) {
                        if (AppState.preserveCurrent && this.currentIndex != i || !AppState.preserveCurrent) {
                            Object entry = this.entriesOf(page).elementAt(i);
                            if ((removed = this.entriesOf(page).removeElement(entry)) && this.currentIndex != -1) {
                                --this.currentIndex;
                            }
                        }
                    } else {
                        AppState state = (AppState)this.entriesOf(page).elementAt(i);
                        state.dispose();
                        removed = this.entriesOf(page).removeElement(state);
                    }
                    if (!removeAll && removed) {
                        break;
                    }
                    if (removed) {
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
        if (this.cachedEntries == null) {
            this.cachedEntries = new Vector<>(0);
        }
        if (this.currentPage != null && this.currentPage.entry != null && !this.currentPage.entry.excludedFromHistory) {
            // Example: on a full list, a new entry drops the oldest and is then added. An entry
            // already listed is removed instead, so a second call undoes the first. Excluded
            // entries are ignored.
            int index = this.historyIndexOf(this.currentPage.entry);
            if (index != -1) {
                this.cachedEntries.removeElementAt(index);
                return;
            }
            if (this.cachedEntries.size() >= Screens.historySize) {
                this.cachedEntries.removeElement(this.cachedEntries.firstElement());
            }
            if (this.cachedEntries.size() < Screens.historySize) {
                this.cachedEntries.addElement(new String[]{this.currentPage.entry.getUrl(false), this.currentPage.entry.getTitle()});
            }
        }
    }

    /**
     * Removes the pair matching the entry's address and title, and returns whether one was found.
     */
    public final boolean removeFromHistory(Object entry) {
        boolean removed = false;
        if (this.cachedEntries != null && !this.cachedEntries.isEmpty() && entry != null) {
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

    /**
     * Drops the list entirely, so the next addToHistory starts a new one.
     */
    public final boolean clearHistory() {
        boolean cleared = false;
        if (this.cachedEntries != null) {
            this.cachedEntries.removeAllElements();
            this.cachedEntries = null;
            cleared = true;
        }
        System.gc();
        return cleared;
    }

    /**
     * Clears every tab and builds a single new home tab.
     */
    public final void resetPages() {
        for (int i = 0; i < this.pages.length; ++i) {
            this.pages[i] = null;
        }
        System.gc();
        this.createHomePage();
    }

    /**
     * Replaces pages with one fresh tab at position 0, sized to the view.
     */
    private void createHomePage() {
        this.pages = new BrowserPage[1];
        this.pageIndex = 0;
        this.currentPage = new BrowserPage(this, this.viewWidth(), this.viewHeight(), 0, this.contentTop, 4, 4, false, this.pageIndex);
        this.pages[this.pageIndex] = this.currentPage;
    }

    /**
     * Drops the cached images, rebuilds the back buffer and the sprite for a rotation, and resizes
     * the current page to the view. It then calls sizeChanged, which also closes any panels.
     */
    public final void updateScreenBuffers() {
        this.backBuffer = null;
        this.cursorSprite = null;
        this.cachedImage = null;
        this.bottomShadowImage = null;
        if (currentState != 0) {
            if (doubleWidth) {
                this.backBuffer = Image.createImage(this.viewWidth() << 1, this.viewHeight());
            } else {
                this.backBuffer = Image.createImage(this.viewWidth(), this.viewHeight());
            }
            this.cursorSprite = new Sprite(this.backBuffer);
            this.applyRotation(currentState);
            // The turned buffer covers the screen from its corner; a host that places a turned
            // sprite by its untransformed frame needs the position set again.
            this.cursorSprite.setPosition(0, 0);
        }
        if (this.currentPage != null) {
            this.currentPage.width = this.viewWidth();
            this.currentPage.setHeight(this.viewHeight());
            this.currentPage.left = 0;
            this.currentPage.top = this.contentTop;
            this.currentPage.marginX = 4;
            this.currentPage.marginY = 4;
            this.currentPage.contentWidth = this.currentPage.width - BrowserPage.scrollBarWidth;
            this.currentPage.rotation = currentState;
        }
        this.sizeChanged(this.viewWidth(), this.viewHeight());
    }

    // Width of the drawing area once the screen rotation is taken into account.
    public final int viewWidth() {
        switch (currentState) {
            case 90:
            case 270:
                return this.getHeight();
            default:
                return this.getWidth();
        }
    }

    // The soft key the bottom bar draws on the left, or on the right.
    final BitmapFont softKey(boolean left) {
        return left ? currentMenu : lastCommand;
    }

    // Height of the drawing area once the screen rotation is taken into account.
    public final int viewHeight() {
        switch (currentState) {
            case 90:
            case 270:
                return this.getWidth();
            default:
                return this.getHeight();
        }
    }

    /**
     * Maps a physical touch point into the rotated view. Example: at 90 degrees on a screen 240
     * pixels wide, (10, 30) gives x 30 here and y 230 in rotateY.
     */
    private int rotateX(int x, int y) {
        int result = x;
        switch (currentState) {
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

    /**
     * Companion to rotateX for the y coordinate.
     */
    private int rotateY(int x, int y) {
        int result = y;
        switch (currentState) {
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
     * Anchors the sprite's reference pixel at a screen corner and turns it: 5 is
     * Sprite.TRANS_ROT90, 3 TRANS_ROT180 and 6 TRANS_ROT270. At 0 degrees nothing changes.
     */
    private void applyRotation(int angle) {
        switch (angle) {
            case 90:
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
        // Example: at 90 degrees on a 240 by 320 screen, the view area (0, 0, 100, 20) becomes
        // screen x 240 - 20 = 220, y 0, 20 wide and 100 high.
        switch (currentState) {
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

    /**
     * Opens link 14 only when both the account name and the key are set.
     */
    private void checkConfig() {
        if (Screens.accountName.length() != 0 && Screens.accountKey.length() != 0) {
            this.openPage(14);
        }
    }

    /**
     * With the shared session in use, it is closed and replaced. With hasFocus set, the current
     * item becomes the entry and is added to the visited list if missing; the back list is then
     * trimmed, the items shrink to a blank plus the selected one, and the entry's next link, if
     * any, starts loading. Otherwise the tabs collapse into the current page with no items, and
     * link 48 opens.
     */
    private void onPageLoaded(BrowserPage visitedPage) {
        if (historyEnabled && daylightSaving) {
            if (this.session != null && this.session.active) {
                this.session.close();
            }
            this.releaseSession();
            this.session = new BrowserSession();
        }
        if (this.hasFocus) {
            if (this.currentItem != null) {
                this.currentPage.entry = this.currentItem;
            }
            if (!this.containsEntry(this.currentPage, this.currentPage.entry)) {
                this.addToHistory();
            }
            this.removeEntries(visitedPage, true);
            Object savedTarget = this.currentPage.items.elementAt(this.currentPage.selectedIndex);
            this.currentPage.items.removeAllElements();
            this.currentPage.items.addElement(null);
            this.currentPage.items.addElement(savedTarget);
            this.currentPage.selectedIndex = 1;
            this.currentPage.topIndex = 1;
            this.currentPage.redrawPending = true;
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
            this.hasFocus = false;
        } else {
            this.removeEntries(visitedPage, true);
            this.dirty2 = false;
            this.busy3 = false;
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
        this.currentPage.pendingRequest = null;
        if (Screens.fileApi == 4 && BrowserCanvas.isClassAvailable("unnamed.RmsFileStore")) {
            RmsFileStore.clearCache();
        }
    }

    /**
     * True when the caches must be kept: Screens.keepCaches is set, appState is 2, or the entry's
     * link is label 60 or 130.
     */
    private boolean isBusy2() {
        AppState currentDoc = this.currentPage == null ? null : this.currentPage.entry;
        return Screens.keepCaches || appState == 2 || currentDoc != null && (currentDoc.getLink().equals(BrowserPage.label(60)) || currentDoc.getLink().equals(BrowserPage.label(130)));
    }

    /**
     * Frees shared caches. The page cache goes unless caches must be kept, and the render cache
     * always goes. The session cache and the active request's data go only when releaseCaches is
     * set, caches are not locked, the page is not encrypted and keepSession is off.
     */
    public final void cleanup() {
        if (!this.isBusy2()) {
            Screens.pageCache = null;
        }
        Screens.renderCache = null;
        if (!this.isBusy2() && Screens.releaseCaches && !Screens.cachesLocked && this.currentPage != null && this.currentPage.entry != null && !this.currentPage.entry.encrypted && !BrowserPage.keepSession) {
            Screens.sessionCache = null;
        }
        if (Screens.releaseCaches && !Screens.cachesLocked) {
            Screens.responseCache = null;
            AppState.cache = null;
            if (Screens.activeRequest != null && this.currentPage != null && this.currentPage.entry != null && !this.currentPage.entry.encrypted && !BrowserPage.keepSession) {
                Screens.activeRequest.data = null;
                Screens.activeRequest = null;
            }
        }
        System.gc();
    }

    /**
     * Cancels and drops both page timers; a second call does nothing.
     */
    public final void stopTimers() {
        if (this.pageTimer != null) {
            this.pageTimer.cancel();
            this.pageTimer = null;
        }
        if (this.helpOverlay != null) {
            this.helpOverlay.cancel();
            this.helpOverlay = null;
        }
    }

    /**
     * Loads the string list if needed and shows it with open, delete, edit and back commands; the
     * owner gets the chosen entry. Without strings or an owner, nothing is shown.
     */
    public final void showBookmarks(TextScreen owner) {
        if (Screens.bookmarks == null) {
            BrowserPage.loadStrings();
        }
        if (Screens.bookmarks == null || owner == null) {
            return;
        }
        this.cmdOpen = new Command(BrowserPage.text(372), this.commandPriority, 1);
        this.cmdEdit = new Command(BrowserPage.text(182), this.commandPriority, 3);
        cancelCommand4 = new Command(BrowserPage.text(278), this.commandPriority, 7);
        this.bookmarkCommand = new Command(BrowserPage.text(16), this.commandPriority, 2);
        this.bookmarkOwner = owner;
        this.bookmarkList = new List(BrowserPage.text(371), 3);
        int itemCount = Screens.bookmarks.size();
        for (int i = 0; i < itemCount; ++i) {
            this.bookmarkList.append((String)Screens.bookmarks.elementAt(i), null);
        }
        this.bookmarkList.addCommand(this.backToListCommand);
        this.bookmarkList.addCommand(this.cmdOpen);
        this.bookmarkList.addCommand(this.bookmarkCommand);
        this.bookmarkList.addCommand(this.cmdEdit);
        this.bookmarkList.addCommand(cancelCommand);
        this.bookmarkList.addCommand(cancelCommand4);
        this.bookmarkList.setCommandListener(this);
        Screens.show(this.bookmarkList);
    }

    /**
     * Hands the address and the current input mode to the owner and returns to it.
     */
    private void saveBookmark(String url) {
        if (this.bookmarkOwner != null) {
            this.bookmarkOwner.save(url, Screens.inputMode);
            this.bookmarkList = null;
            Screens.show(this.bookmarkOwner);
        }
    }

    /**
     * Deletes the entry if the index is valid, then rebuilds the list in either case.
     */
    private void deleteBookmark(int index) {
        if (index != -1 && index < Screens.bookmarks.size()) {
            Screens.bookmarks.removeElementAt(index);
            Screens.bookmarksChanged = true;
        }
        this.showBookmarks(this.bookmarkOwner);
    }

    /**
     * Opens an empty edit form. dirty stays false, so saving appends.
     */
    private void showNewBookmark() {
        this.editForm = new TextScreen(BrowserPage.text(372), "", Screens.textMaxSize, Screens.textConstraints, 0);
        this.addCommands(this.editForm);
        this.editForm.setCommandListener(this);
        Screens.show(this.editForm);
    }

    /**
     * Prefills the form and marks it as an edit of the entry at index.
     */
    private void editBookmark(int index) {
        if (index != -1 && index < Screens.bookmarks.size()) {
            this.dirty = true;
            this.editIndex = index;
            this.editForm = new TextScreen(BrowserPage.text(372), (String)Screens.bookmarks.elementAt(index), Screens.textMaxSize, Screens.textConstraints, 0);
            this.addCommands(this.editForm);
            this.editForm.setCommandListener(this);
            Screens.show(this.editForm);
        }
    }

    private static void addBookmark(String url) {
        if (Screens.bookmarks == null || url == null) {
            return;
        }
        Screens.bookmarks.addElement(url);
        Screens.bookmarksChanged = true;
    }

    /**
     * Nulls and out-of-range indexes are ignored.
     */
    private static void setBookmark(String url, int index) {
        if (Screens.bookmarks == null || url == null || index == -1 || index >= Screens.bookmarks.size()) {
            return;
        }
        Screens.bookmarks.setElementAt(url, index);
        Screens.bookmarksChanged = true;
    }

    /**
     * Reads the locale, the platform string (lower case, "null" when missing) and an application
     * property for the agent string. deviceType starts at -1; a platform match may set 0, and the
     * else-if chain of class and property probes after it may replace that with 7, 2, 3, 1 or 4.
     * The file API is picked the same way: RmsFileStore gives 4, and a matching probe in the later
     * chain replaces it. Screens.fileApi then takes the same value.
     */
    public static void initPlatform(FakeMIDlet parent) {
        BrowserPage.setLocale(BrowserPage.readLocale(BrowserPage.localeKey));
        BrowserPage.platform = BrowserPage.getProperty("microedition.platform");
        BrowserPage.platform = BrowserPage.platform != null ? BrowserPage.platform.toLowerCase() : "null";
        BrowserPage.appUserAgent = parent.getAppProperty("Operette-UA");
        if (BrowserPage.appUserAgent == null || BrowserPage.appUserAgent.length() == 0) {
            BrowserPage.appUserAgent = "null";
        }
        BrowserPage.deviceType = -1;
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
        if (!BrowserPage.sprintFlag) {
            BrowserPage.smsSupported = BrowserCanvas.isClassAvailable("javax.wireless.messaging.MessageConnection") && BrowserCanvas.isClassAvailable("javax.wireless.messaging.TextMessage");
        }
        if (BrowserPage.deviceType == 7) {
            BrowserPage.flagM = true;
        }
        if (BrowserPage.platform.startsWith("sonyericssonp910")) {
            BrowserPage.sonyP910 = true;
            Screens.p910Detected = true;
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
        if (BrowserCanvas.isClassAvailable("unnamed.RmsFileStore")) {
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
        // Copied for onPageLoaded, which reads Screens.fileApi.
        Screens.fileApi = BrowserPage.fileApi;
        if (Audio.enabled) {
            exiting = true;
            BrowserPage.nokiaDeviceControl = BrowserCanvas.isClassAvailable("com.nokia.mid.ui.DeviceControl");
        }
    }

    /**
     * Sets screen-class flags from deviceType, platform, screen size, colours, alpha levels and
     * the CLDC version. It reads BrowserPage.platform, so that must already be set.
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
     * True when Class.forName finds the class; only Exceptions are caught.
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
     * Example: 7 gives "07" and 12 gives "12".
     */
    private static String twoDigits(int value) {
        if (value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

	public static BitmapFont commandPanel;

	public static Command commandMenu2;

	/**
	 * The result reads day/MM/YYYY HH:MM:SS, with the day not padded. Without showDate it starts
	 * with a space before the time.
	 */
	public static String formatTimestamp(long timeMillis, boolean showDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(timeMillis));

		String result;

		if (showDate) {
			result = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
			result = result + '/' + twoDigits(cal.get(Calendar.MONTH) + 1);
			result = result + '/' + twoDigits(cal.get(Calendar.YEAR));
		} else {
			result = "";
		}

		result = result + ' ' + twoDigits(cal.get(Calendar.HOUR_OF_DAY));
		result = result + ':' + twoDigits(cal.get(Calendar.MINUTE));
		result = result + ':' + twoDigits(cal.get(Calendar.SECOND));

		return result;
	}

	/**
	 * Example: 3725000 ms gives " 1:02:05". Hours are not wrapped at 24.
	 */
	public static String formatDuration(long durationMillis) {
		long totalSeconds = durationMillis / 1000L;

		int hours = (int) (totalSeconds / 3600L);
		long remainder = totalSeconds - hours * 3600;
		int minutes = (int) (remainder / 60L);
		int seconds = (int) (remainder % 60L);

		return " " + hours + ':' + twoDigits(minutes) + ':' + twoDigits(seconds);
	}

	public static int identity(int value) {
		return value;
	}

	// The probe result is always discarded, so native image decoding stays off.
	private static void checkMiniImage() {
		BrowserPage.miniImage = false;

		if (BrowserPage.skipMiniCheck) {
			return;
		}

		try {
			Image img = BrowserPage.loadImage("/mini.jpg");
			BrowserPage.miniImage = img != null && img.getWidth() == 1;
		} catch (Exception e) {
		} catch (Error e) {
		}

		BrowserPage.miniImage = false;
	}

	/**
	 * Builds the regular and bold custom renderers once. If memory runs out, custom fonts are
	 * turned off and native fonts are used.
	 */
	public static void initTextRenderers() {
		if (!BrowserPage.useCustomFont) {
			return;
		}

		try {
			if (BrowserPage.regularRenderer == null) {
				BrowserPage.regularRenderer = new BrowserPage(false);
			}

			if (BrowserPage.boldRenderer == null) {
				BrowserPage.boldRenderer = new BrowserPage(true);
			}
		} catch (OutOfMemoryError e) {
			System.gc();
			BrowserPage.useCustomFont = false;
		}
	}

	/**
	 * Bold fonts use the bold renderer and all other fonts the regular one.
	 */
	public static BrowserPage selectRenderer(Font font) {
		return font.isBold() ? BrowserPage.boldRenderer : BrowserPage.regularRenderer;
	}

	// Renders a sample string off-screen to find the font's real ascent and descent offsets.
	public static void measureFontMetrics() {
		Font font = Font.getFont(64, 0, BrowserPage.fontSize);
		String sample = "\u00c3\u2026Ij";
		int sampleWidth = font.stringWidth(sample);
		int firstCharWidth = font.charWidth(sample.charAt(0));
		int fontHeight = font.getHeight();

		Image img = Image.createImage(sampleWidth, fontHeight);
		Graphics g = img.getGraphics();
		int[] pixelRow = new int[sampleWidth];
		g.setColor(16777215);
		g.fillRect(0, 0, sampleWidth, fontHeight);
		img.getRGB(pixelRow, 0, 1, 0, 0, 1, 1);
		int bgColor = pixelRow[0];
		g.setColor(0);
		g.setFont(font);
		g.drawString(sample, 0, 0, 0);
		BrowserPage.ascentOffset = 0;
		int topOffset = 0;
		BrowserPage.descentOffset = 0;
		boolean foundTop = false;

		// Rows are scanned from the bottom up. The first inked row sets descentOffset: ink down to
		// row 13 in a font 16 high gives 14 - 16 = -2. topOffset ends as minus the highest inked
		// row of any character, and ascentOffset as minus the highest one right of the first
		// character. If both tops agree, ascentOffset moves one row down; otherwise the overall
		// top is used.
		for (int row = fontHeight - 1; row >= 0; row--) {
			img.getRGB(pixelRow, 0, sampleWidth, 0, row, sampleWidth, 1);

			for (int col = 0; col < sampleWidth; col++) {
				if (pixelRow[col] != bgColor) {
					if (!foundTop) {
						foundTop = true;
						BrowserPage.descentOffset = row + 1 - fontHeight;
					}

					topOffset = -row;

					if (col >= firstCharWidth) {
						BrowserPage.ascentOffset = -row;
					}
				}
			}
		}

		if (topOffset == BrowserPage.ascentOffset) {
			BrowserPage.ascentOffset++;
		} else {
			BrowserPage.ascentOffset = topOffset;
		}
	}

	/**
	 * Native line height example: height 16 with ascentOffset -1 and descentOffset -2 gives 13.
	 */
	public static short getLineHeight(Font font, boolean forceNative) {
		return BrowserPage.useCustomFont && !forceNative
				? selectRenderer(font).lineHeight()
				: (short) (font.getHeight() + BrowserPage.ascentOffset + BrowserPage.descentOffset);
	}

	/**
	 * The custom renderer measures unless forceNative is set or custom fonts are off.
	 */
	public static int charsWidth(Font font, char[] chars, int offset, int length, boolean forceNative) {
		return BrowserPage.useCustomFont && !forceNative
				? selectRenderer(font).charsWidth(chars, offset, length)
				: font.charsWidth(chars, offset, length);
	}

	public static int stringWidth(Font font, String text, boolean forceNative) {
		return BrowserPage.useCustomFont && !forceNative
				? selectRenderer(font).stringWidth(text)
				: font.stringWidth(text);
	}

	/**
	 * On the native path y is shifted by ascentOffset and color is not used; the Graphics colour
	 * set before the call applies.
	 */
	public static void drawText(Graphics g, Font font, String text, int x, int y, int anchor, int color, boolean forceNative) {
		if (BrowserPage.useCustomFont && !forceNative) {
			selectRenderer(font).drawText(g, text, x, y, anchor, color);
		} else {
			g.setFont(font);
			g.drawString(text, x, y + BrowserPage.ascentOffset, anchor);
		}
	}

	/**
	 * Only the custom renderer uses maxWidth and clipWidth.
	 */
	private static void drawTextClipped(Graphics g, Font font, String text, int x, int y, int anchor, int color, int maxWidth, int clipWidth, boolean forceNative) {
		if (BrowserPage.useCustomFont && !forceNative) {
			selectRenderer(font).drawTextClipped(g, text, x, y, anchor, color, maxWidth, clipWidth);
		} else {
			drawText(g, font, text, x, y, anchor, color, forceNative);
		}
	}

	/**
	 * With copyBytes, data at a nonzero offset is first copied into a new array. Bytes 1 to 3
	 * matching the letters of the PNG signature, or miniImage being set, send the data to the
	 * platform decoder. Anything else goes through ImageDecoder, and null comes back when that
	 * fails or gives no pixels.
	 */
	public static Image decodeImage(byte[] data, int offset, int length) {
		Image result = null;

		if (BrowserPage.copyBytes && offset != 0) {
			byte[] tmp = new byte[length];
			System.arraycopy(data, offset, tmp, 0, length);
			data = tmp;
			offset = 0;
		}

		if ((data[offset + 1] == 80 && data[offset + 2] == 78 && data[offset + 3] == 71) || BrowserPage.miniImage) {
			result = Image.createImage(data, offset, length);
		} else {
			ImageDecoder decoder = new ImageDecoder();

			if (decoder.decode(data, offset, length) != -1 && decoder.width > 0 && decoder.height > 0) {
				result = Image.createRGBImage(decoder.pixels, decoder.width, decoder.height, false);
			}
		}

		return result;
	}

	/**
	 * Binary search for the longest prefix that fits with "..." after it. Example: maxWidth 50 and
	 * "..." 9 wide leave 41 for the prefix; lower and upper narrow until they are adjacent, and
	 * lower characters are kept. Text that already fits is returned unchanged.
	 */
	public static String ellipsize(Font font, String text, int maxWidth, boolean forceNative) {
		if (stringWidth(font, text, forceNative) <= maxWidth) {
			return text;
		}

		int ellipsisWidth = stringWidth(font, "...", forceNative);
		int availableWidth = maxWidth - ellipsisWidth;
		char[] chars = text.toCharArray();
		int upper = chars.length;
		int lower = 0;
		int mid = 0;

		while (upper - lower > 1) {
			mid = upper + lower >> 1;

			if (charsWidth(font, chars, 0, mid, forceNative) > availableWidth) {
				upper = mid;
			} else {
				lower = mid;
			}
		}

		return text.substring(0, lower) + "...";
	}

	/**
	 * Steps each channel in 8.8 fixed point from the top colour to the bottom colour. Rows y to y
	 * + height - 2 are drawn, and height must not be 0, since it divides the steps. Example: red
	 * from 0 to 255 over height 256 gives a step of 65280 / 256 = 255, almost one level per row.
	 */
	public static void fillGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor) {
		int topR = topColor >> 16;
		int topG = topColor >> 8 & 255;
		int topB = topColor & 255;
		int bottomR = bottomColor >> 16;
		int bottomG = bottomColor >> 8 & 255;
		int bottomB = bottomColor & 255;
		int r = topR << 8;
		int gr = topG << 8;
		int b = topB << 8;
		int rEnd = bottomR << 8;
		int gEnd = bottomG << 8;
		int bEnd = bottomB << 8;
		int rStep = (rEnd - r) / height;
		int gStep = (gEnd - gr) / height;
		int bStep = (bEnd - b) / height;
		int rightX = x + width - 1;
		int bottomY = y + height - 1;

		for (; y < bottomY; y++) {
			g.setColor(r >> 8, gr >> 8, b >> 8);
			g.drawLine(x, y, rightX, y);
			r += rStep;
			gr += gStep;
			b += bStep;
		}
	}

	/**
	 * Copies all of source, so newSize must be at least its length. A null source or a negative
	 * size returns source.
	 */
	public static int[] resizeIntArray(int[] source, int newSize) {
		if (source != null && newSize >= 0) {
			int[] newArr = new int[newSize];
			System.arraycopy(source, 0, newArr, 0, source.length);
			return newArr;
		} else {
			return source;
		}
	}

	// Table-driven CRC over the first count - 1 bytes of data.
	public static int computeChecksum(int init, int poly, int count, byte[] data, boolean invert) {
		// Builds a 256-entry table for a right-shifting CRC with the given polynomial, starts from
		// init, and inverts the result when invert is set.
		int[] table = new int[256];

		for (int i = 0; i < 256; i++) {
			int val = i;

			for (int bit = 0; bit < 8; bit++) {
				val = (val & 1) == 1 ? val >> 1 ^ poly : val >> 1;
				table[i] = val;
			}
		}

		int crc = init;

		for (int i = 0; i < count - 1; i++) {
			crc = (crc >> 8 & 16777215) ^ table[(data[i] ^ crc) & 255];
		}

		return invert ? ~crc : crc;
	}

	/**
	 * Same as resizeIntArray for short arrays.
	 */
	public static short[] resizeShortArray(short[] source, int newSize) {
		if (source != null && newSize >= 0) {
			short[] newArr = new short[newSize];
			System.arraycopy(source, 0, newArr, 0, source.length);
			return newArr;
		} else {
			return source;
		}
	}

	/**
	 * Scales to targetHeight rows, keeping the aspect ratio, with bilinear mixing in 8.8 fixed
	 * point; the bottom reservedHeight rows of the source are left out. Example: a 1 by 2 source
	 * scaled to 17 rows is 8 wide with skip 512 / 17 = 30. Row 5 mixes rows 0 and 1 with weight
	 * 150, and from row 9 on only row 1 is read. Alpha is dropped, and after a failure the
	 * unfilled pixels stay black.
	 */
	public static Image scaleImage(Image source, int reservedHeight, int targetHeight) {
		if (source == null) {
			return null;
		} else {
			int srcHeight = source.getHeight() - reservedHeight;
			int srcWidth = source.getWidth();
			int dstWidth = srcWidth * targetHeight / srcHeight;
			int skip = (srcHeight << 8) / targetHeight;
			int imgSize = dstWidth * targetHeight;
			int[] dst = new int[0];

			try {
				int[] src = new int[srcWidth * srcHeight];
				dst = new int[imgSize];
				source.getRGB(src, 0, srcWidth, 0, 0, srcWidth, srcHeight);

				for (int row = 0; row < targetHeight; row++) {
					int near = Math.min(row * skip >> 8, srcHeight);
					int yDiff = row * skip - (near << 8);

					for (int col = 0; col < dstWidth; col++) {
						int nearx = Math.min(col * skip >> 8, srcWidth);
						int xDiff = col * skip - (nearx << 8);
						int farX = Math.min(nearx + 1, srcWidth - 1);
						int farY = Math.min(near + 1, srcHeight - 1);
						int pA = src[srcWidth * near + nearx];
						int pB = src[srcWidth * near + farX];
						int pC = src[srcWidth * farY + nearx];
						int pD = src[srcWidth * farY + farX];
						int pixelIndex = dstWidth * row + col;
						dst[pixelIndex] = 0;

						for (int shift = 0; shift <= 16; shift += 8) {
							dst[pixelIndex] += (extractChannel(pA, shift) * (255 - xDiff) * (255 - yDiff) + extractChannel(pB, shift) * xDiff * (255 - yDiff) + extractChannel(pC, shift) * (255 - xDiff) * yDiff + extractChannel(pD, shift) * xDiff * yDiff) / 65025 << shift;
						}
					}
				}
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}

			return Image.createRGBImage(dst, dstWidth, targetHeight, false);
		}
	}

	private static int extractChannel(int color, int shift) {
		return color >> shift & 255;
	}

	/**
	 * A two-pixel image of colours 34 and 35, scaled to height rows, gives the bar gradient.
	 * Column 0 is read into bgColors, and the last row is set to colour 26, the colour of the
	 * bottom bar's top line. bgColors must have at least height entries.
	 */
	public static void buildDigitBitmaps(int height) {
		int[] gradientColors = new int[3];
		gradientColors[0] = colorPalette[34];
		gradientColors[1] = colorPalette[35];
		Image base = Image.createRGBImage(gradientColors, 1, 2, false);
		Image scaled = scaleImage(base, 0, height);
		scaled.getRGB(bgColors, 0, 1, 0, 0, 1, height);
		bgColors[height - 1] = colorPalette[26];
	}

	private static Calendar getServerCalendar() {
		Date date = new Date();
		// The clock is moved by BrowserPage.timeZoneOffset whole hours on top of the device's default
		// time zone.
		date.setTime(date.getTime() + BrowserPage.timeZoneOffset * 60 * 60 * 1000);
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		cal.setTime(date);
		return cal;
	}

	/**
	 * The weekday text is id 432 plus DAY_OF_WEEK (1 to 7), and the month text id 440 plus MONTH
	 * (0 to 11). longFormat gives "weekday, day/month-number". Swedish and Russian put the day
	 * before the month name, and other languages put the month name first.
	 */
	private static String formatDate(boolean longFormat) {
		Calendar cal = getServerCalendar();
		String weekday = BrowserPage.getString(432 + cal.get(Calendar.DAY_OF_WEEK));
		String month = BrowserPage.getString(439 + cal.get(Calendar.MONTH) + 1);
		byte monthNum = (byte) (cal.get(Calendar.MONTH) + 1);
		String result;

		if (longFormat) {
			result = weekday + ", " + cal.get(Calendar.DAY_OF_MONTH) + '/' + monthNum;
		} else if (BrowserPage.language.startsWith("sv")) {
			result = weekday + ", " + cal.get(Calendar.DAY_OF_MONTH) + ' ' + month;
		} else if (BrowserPage.language.startsWith("ru")) {
			result = weekday + ", " + cal.get(Calendar.DAY_OF_MONTH) + ' ' + month;
		} else {
			result = weekday + ", " + month + ' ' + cal.get(Calendar.DAY_OF_MONTH);
		}

		return result;
	}

	/**
	 * Makes the canvas current and sets the flag that makes paint draw the wait image. With force,
	 * it repaints that area and waits for the paint, so the image shows before the caller's work
	 * blocks. A failing image load clears the flag.
	 */
	public final void showWaitScreen(boolean force) {
		browser.display.setCurrent(this);

		hasAudio = true;

		try {
			if (splashImage == null) {
				splashImage = MultiME.createImage("/wait.png", "k");
			}
		} catch (Throwable t) {
			splashImage = null;
			hasAudio = false;
		}

		if (force && splashImage != null) {
			repaintRotated(0, 0, splashImage.getWidth(), splashImage.getHeight());
			serviceRepaints();
		}
	}

	/**
	 * Clears the wait flag; with repaint set, the page is drawn again at once.
	 */
	public final void hideWaitScreen(boolean repaint) {
		hasAudio = false;

		if (repaint) {
			repaint();
		}
	}

	/**
	 * Puts the static state back to its start values for a new run under the MultiME host,
	 * including the key tables and the dot counter.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("k");
		currentState = 0;
		debugMode = false;
		digitCodesA = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
		altKeys = new int[]{10, 11, -1, 12, -1, -1, -1, 13, -1, 15};
		keyCodes = new int[]{5, 47, 7, 67, 54, 17, 53,
			8, 9, 38, 276, 139, 140, 141,
			142, 279, 282, 308, 365, 368, 133, 134, 136, 373, 384,
			394, 399, 460, 463, 14};
		cheatCode = new int[]{KEY_NUM4, KEY_NUM4, KEY_NUM4, KEY_NUM6, KEY_NUM6, KEY_NUM6, KEY_NUM8, KEY_NUM2};
		showTime = true;
		debugMode2 = false;
		softKeyMode = false;
		dotCount = 0;
		activeControl = 0;
		appState = 0;
	}

	/**
	 * With the lock on, only the pound key gets through. A pound press stamps the time for
	 * onLongHash and, while locked, only leaves digit mode. softKeyMode is set from the raw code
	 * before translation. In navigation-only mode, other keys wait for their release. Otherwise
	 * the key is logged for the sequence check and handled, and arrows start the repeat timer.
	 */
	public void __keyPressed(int newKey) {
		if (!inputEnabled || inputLocked && newKey != KEY_POUND) {
			return;
		} else {
			if (newKey == KEY_POUND) {
				lastHashPressTime = System.currentTimeMillis();

				if (inputLocked) {
					digitsRemapped = false;
					return;
				}
			}

			if (exiting) {
				DisplaySettings.startHold();
			}

			softKeyMode = newKey == -8 && (BrowserPage.softKeyLayout == 3 || BrowserPage.softKeyLayout == 0) || newKey == 8 && BrowserPage.altBackspace;
			newKey = translateKeyCode(newKey);
			cancelRedraw();

			if (BrowserPage.navigationOnly && !isNavigationKey(newKey)) {
				repeatPending = false;
				return;
			}

			recordKey(newKey);
			handleKeyAction(newKey, 0);
			lastActivityTime = System.currentTimeMillis();

			if (isNavigationKey(newKey)) {
				requestRedraw(newKey);
			}

		}
	}

	/**
	 * A long pound hold toggles the lock. Otherwise, when repeatKeys is set, arrows repeat with
	 * the time since the repeat started as the second argument.
	 */
	public void __keyRepeated(int key) {
		if (!inputEnabled || inputLocked && key != KEY_POUND) {
			return;
		} else {
			if (onLongHash(key)) {
				return;
			}

			if (BrowserPage.repeatKeys) {
				key = translateKeyCode(key);
				repeatPending = false;

				if (isNavigationKey(key)) {
					handleKeyAction(key, (int) (System.currentTimeMillis() - keyRepeatStart));
				}

			}
		}
	}

	/**
	 * In navigation-only mode, non-arrow keys act here, on release. Otherwise releasing the
	 * repeating key stops the repeat.
	 */
	public void __keyReleased(int key) {
		if (!inputEnabled || inputLocked && key != KEY_POUND) {
			return;
		} else {
			if (inputLocked && exiting) {
				DisplaySettings.stopHold();
			}

			if (onLongHash(key)) {
				return;
			}

			key = translateKeyCode(key);

			if (BrowserPage.navigationOnly && !isNavigationKey(key)) {
				recordKey(key);
				handleKeyAction(key, 0);
			} else {
				repeatPending = false;

				if (key == pendingAction) {
					cancelRedraw();
				}
			}

			lastActivityTime = System.currentTimeMillis();
		}
	}

	/**
	 * Nulls the static fonts, commands and tables and clears the flags, so those objects can be
	 * collected and a new run starts from scratch.
	 */
	public static void staticSuperCleaningRoutine() {
		currentState = 0;
		loaded = false;
		doubleWidth = false;
		fullScreen = false;
		debugMode = false;
		exiting = false;
		mainMenu = null;
		confirmMenu = null;
		editMenu = null;
		dialogMenu = null;
		labelFont = null;
		buttonFont = null;
		captionFont = null;
		footerFont = null;
		formMenu = null;
		copyMenu = null;
		backMenu = null;
		infoFont = null;
		commandPanel = null;
		frameMenu = null;
		cookieMenu = null;
		fontPack = null;
		listFont = null;
		bodyFont2 = null;
		emptyMenu = null;
		altLeftAction = null;
		backAction = null;
		defaultLeft = null;
		defaultRight = null;
		backCommand3 = null;
		goToPageCommand = null;
		hintFont = null;
		cancelCommand2 = null;
		backCommand = null;
		menuCommand = null;
		sendCommand = null;
		goToCommand = null;
		backCommand2 = null;
		cancelCommand = null;
		cancelCommand4 = null;
		aboutCommand = null;
		backCommand4 = null;
		commandMenu2 = null;
		deleteCommand = null;
		copyCommand = null;
		copyLinkCommand = null;
		commandMenu = null;
		historyEnabled = false;
		daylightSaving = false;
		vibrateOn = false;
		flagT = false;
		flagU = false;
		showTime = false;
		defaultFont = null;
		bodyFont = null;
		digitCodesA = null;
		altKeys = null;
		bgColors = null;
		colorPalette = null;
		debugMode2 = false;
		softKeyMode = false;
		dotCount = 0;
		frameCount = 0;
		activeControl = 0;
		compactMode = false;
		splashImage = null;
		hasAudio = false;
		appState = 0;
	}
	/**
	 * Screen sizes are those of the rotated view.
	 */
	public final int getScreenWidth() {
		return viewWidth();
	}

	public final int getScreenHeight() {
		return viewHeight();
	}

	private Vector entriesOf(BrowserPage page) {
		return getEntries(page);
	}

	private boolean clearEntries(BrowserPage page, boolean removeAll) {
		return removeEntries(page, removeAll);
	}

	// The action a digit key is mapped to, alone or after '#', without entering digit mode.
	public final int getKeyAction(int keyCode, boolean hash) {
		// keyCode must be 48 to 57, since both tables hold ten entries.
		return hash ? digitCodesA[keyCode - 48] : altKeys[keyCode - 48];
	}

	// Text screen commands of the page shown as text.
	public static Command saveCommand, sourceCommand, firstTagCommand, nextTagCommand, prevTagCommand;
	// The palette slots the colour list edits.
	public static int[] colorSlots = new int[44];
	public Image colorCache;
	public boolean keyPending;

	// Keeps the first count colours of the palette as the colours in use.
	public static void updateColors(int count) {
		// count must be at most 44, the palette's length.
		System.arraycopy(colorPalette, 0, colorSlots, 0, count);
		BrowserPage.palette = colorPalette;
	}

	// Builds the bars' gradient and the icon again from the palette and repaints.
	public final void updateColors() {
		// buildIcon reads bgColors, so the gradient is built first; the shadow strip is dropped so
		// it is rebuilt in the new colours.
		buildDigitBitmaps(extraRows);
		buildIcon();
		cachedImage = null;
		repaint();
	}
}
