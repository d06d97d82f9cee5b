package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Main Canvas - UI Controller.
 * Handles rendering, commands and the page history.
 */
public class BrowserCanvas
extends Canvas
    implements CommandListener, Runnable, PublicKeys {


    public boolean dirty2 = false;

    public static int currentState; 
    private Image backBuffer;
    public static boolean loaded;
    private Sprite cursorSprite;
    private static boolean fullScreen;
    private boolean busy;
    public static boolean debugMode;
    public static boolean exiting;
    /* Application commands */
    public static Command backCommand;
    private static Command backCommand4;
    private static Command cancelCommand3;
    public static Command commandMenu;
    public static Command backCommand2;
    public static Command cancelCommand;
    public static Command cmdMenu;
    private boolean inputLocked;
    private long lastHashPressTime;
    public static int[] digitCodesA;
    private TextBox numberInputBox;
    private BrowserPage dialogPanel;
    private BrowserPage leftPanel;
    private BrowserPage bottomLeftItem;
    private BrowserPage bottomRightItem;
    private BrowserPage bottomPanel;
    private BrowserPage choiceDialog;
    private BrowserPage alertDialog;
    private BrowserPage downItem;
    private BrowserPage centerItem;

    public static boolean historyEnabled;
    public static boolean daylightSaving;
    private Vector cachedEntries;

    public FakeDisplay display;
    public BrowserPage currentPage;
    public BrowserPage[] pages;
    public boolean busy3;
    public boolean hasHeaderBar = false;
    public boolean isPaused;
    public BrowserPage footer;
    public BrowserPage clipboardPage;
    private BrowserPage bookmarkPage;
    private BrowserPage headerPanel;

    public byte[] dataBuffer;
    public long lastActivityTime;
    public boolean hasError;
    public long lastPaintEnd;
    public int barHeight;
    public static boolean flagT;
    public int contentTop;
    public static boolean flagU;
    private String hintText2;
    public static Font defaultFont;

    private int lastWidth;
    private boolean inputEnabled;
    private Image cachedImage;
    private Image bottomShadowImage;
    public static int[] colorPalette;
    public static boolean compactMode;

    private static Image splashImage;
    private static boolean hasAudio;

    public int contentOffset;
    private int memoryLabelWidth = 0;
    public static int appState;
    private Image cacheImage;
    public BrowserSession session;

    /**
     * Renders the entire browser UI to the canvas.
     * Handles double buffering, page content, overlays, and boundary checks.
     */
    public void paint(Graphics gc) {
        // While busy is set, each pass forces full-screen mode. The block near the end of the
        // method then clears the flag, rebuilds the buffers and asks for one more paint.
        if (busy) {
            setFullScreenMode(true);
        }
        // fullScreen is static and showNotify clears it. The screen buffers are rebuilt on the
        // first paint after such a reset, and not again until the next one.
        if (!fullScreen) {
            fullScreen = true;
            updateScreenBuffers();
        }
        Graphics activeGraphics;
        // State 0, or a missing back buffer, draws straight to the screen graphics. Every other
        // state draws into the back buffer.
        if (currentState == 0 || backBuffer == null) {
            activeGraphics = gc;
        } else {
            activeGraphics = backBuffer.getGraphics();
        }
        // hasError is true only while a paint is in progress. Every exit below, including the
        // catch, sets it back to false together with lastPaintEnd.
        hasError = true;
        try {
            if (!inputEnabled || inputLocked) {
                paintLoadingScreen(activeGraphics, gc);
                if (inputLocked && currentPage != null) {
                    // The hint sits in the bottom bar, so it is drawn only when the clip reaches
                    // below screen height minus barHeight.
                    if (activeGraphics.getClipY() + activeGraphics.getClipHeight() >
                        getScreenHeight() - barHeight) {
                        if (BrowserPage.showStatusHint) {
                            int bfPtr = getScreenHeight() - barHeight;
                            int leftmostBound = getScreenWidth();
                            // With the clock on, this is the formatted date, one space, then the
                            // hint. Without the clock it is the hint alone.
                            String bgString = (BrowserPage.showClock ? formatDate(false) + ' ' : "") + hintText2;
                            int bgStringWidth = stringWidth(defaultFont, bgString, true) + 2;
                            // A hint as wide as the screen or wider, counting the extra 2 pixels,
                            // is skipped whole rather than cut.
                            if (bgStringWidth < leftmostBound) {
                                activeGraphics.setColor(colorPalette[33]);
                                drawText(activeGraphics, defaultFont,
                                         bgString, leftmostBound >> 1, bfPtr + 2, Graphics.TOP | Graphics.HCENTER,
                                         0, true);
                            }
                        }
                    }
                }
                // The cursor sprite and the full-screen switch are left out while this screen shows
                lastPaintEnd = System.currentTimeMillis();
                hasError = false;
                return;
            } else if (hasAudio && splashImage != null) {
                activeGraphics.drawImage(splashImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                // Each normal paint drops dataBuffer.
                dataBuffer = null;
                if (clipboardPage == null) {
                    openOptionsPanel(false);
                    loadShadowImages();
                }
                if (currentPage != null) {
                    boolean isHomePage = (currentPage.entry != null &&
                                          currentPage.entry.getType().equals(BrowserPage.getString(79)));
                    // headerOffset is rebuilt from zero on every paint, and each visible top bar
                    // adds contentTop. Example: contentTop 20 with flagU, a tab bar and a page bar
                    // gives 60. contentOffset always ends equal to it.
                    currentPage.headerOffset = 0;
                    contentOffset = 0;
                    if (flagU) {
                        contentOffset = currentPage.headerOffset = contentTop;
                        // A bar is redrawn only when the clip starts above its bottom edge, so
                        // partial repaints lower down leave it alone.
                        if (activeGraphics.getClipY() < contentTop) {
                            currentPage.repaintFlag = false;
                            paintHeader(activeGraphics);
                        }
                    }
                    // The tab bar shows only when there is more than one page.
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
                    // Example: screen height 320, headerOffset 60 and busy with barHeight 20 leave
                    // 240 pixels for the content.
                    int contentHeight = getScreenHeight() - currentPage.headerOffset;
                    if (isBusy()) {
                        contentHeight -= barHeight;
                        if (activeGraphics.getClipY() + activeGraphics.getClipHeight() >
                            getScreenHeight() -
                            barHeight) {
                            drawHeader(activeGraphics);
                        }
                    }
                    // A page whose entry has the home type is drawn by Screens.renderer instead of
                    // by the page, and setSize is not called for it.
                    if (!isHomePage) {
                        currentPage.setSize(contentHeight);
                        currentPage.paint(activeGraphics);
                    } else {
                        Screens.renderer.draw(activeGraphics,
                                                      contentHeight);
                    }
                }
                // The top shadow is redrawn only when the clip starts above headerOffset + 4, the
                // bottom of its four rows.
                if ( (flagU || hasHeaderBar || busy3 && pages.length > 1) &&
                    activeGraphics.getClipY() < currentPage.headerOffset + 4 &&
                    BrowserPage.shadowsEnabled) {
                    // Built once at the width of that paint and reused on every later paint.
                    if (cachedImage == null) {
                        // Four rows of fading black shadow under the top bars
                        int screenWidth = getScreenWidth();
                        // One int per pixel over four rows, so width 240 needs 960 entries. Alpha
                        // falls 0xB3, 0x73, 0x33, 0x1A from the top row down.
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
                // The one-row shadow sits just above the bottom bar, which is why the clip test
                // has the extra -1.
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
                if (headerPanel != null) {
                    // A white wash at alpha 0x96 covers the page before the header panel box is
                    // drawn.
                    fillTranslucentBar(activeGraphics, 0xFFFFFF, 0x96);
                    drawSelectionBox(activeGraphics, headerPanel,
                              true);
                }
                if (isPaused) {
                    drawSelectionBox(activeGraphics, footer,
                              true);
                }
                // Only the first non-null overlay in this chain is drawn, in this priority order.
                // The next chain is independent, so one item from each can show at once.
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
                } else if (choiceDialog != null) {
                    drawSelectionBox(activeGraphics, choiceDialog, true);
                }
                if (dirty2) {
                    // Shows the free memory once in the top left corner
                    dirty2 = false;
                    String memString = String.valueOf(Runtime.getRuntime().
                        freeMemory());
                    Font memFont = Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    activeGraphics.setColor(0xFFFFFF);
                    // The label width only grows, so the white box also covers a wider number from
                    // an earlier paint. Example: 40 px before and 35 px now keeps 40.
                    memoryLabelWidth =
                        Math.max(memFont.stringWidth(memString) + 1, memoryLabelWidth);
                    activeGraphics.fillRect(0, 0, memoryLabelWidth,
                                            memFont.getHeight());
                    activeGraphics.setColor(0x000000);
                    activeGraphics.setFont(memFont);
                    activeGraphics.drawString(memString, 0, 0, 0);
                }
                // The marker goes in the top-right corner for an entry that has data, is not
                // pending and is not valid.
                if (currentPage != null && currentPage.entry != null &&
                    currentPage.entry.data != null  && !currentPage.entry.pending && !currentPage.entry.valid) {
                    // Loaded lazily. If createImage gives null, the load is tried again on the
                    // next paint.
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
            // The cursor sprite goes straight to the screen graphics, over whatever was drawn.
            if (currentState != 0 && cursorSprite != null) {
                cursorSprite.paint(gc);
            }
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

    public static boolean isAppRunning() {
        // True only in state 2, and then only when Screens is not ready or Audio is enabled.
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
        Alert alert = new Alert("Pocket Browser", message, null, AlertType.INFO);
        // -2 is Alert.FOREVER, so the alert waits for the user. This canvas is passed as the
        // screen to follow it.
        alert.setTimeout( -2);
        display.setCurrent(alert, this);
        // When exiting, playback is stopped right after the alert is set.
        if (exiting) {
            Player.stop();
        }
    }


    /**
     * Called when the canvas is shown.
     * Marks the current page for redrawing.
     */
    public final void showNotify() {
        // The whole page is flagged for redraw each time the canvas is shown again.
        if (currentPage != null) {
            currentPage.needsRedraw = true; 
            currentPage.fullRedraw = true;
        }
        // Clearing fullScreen makes the next paint rebuild the screen buffers.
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
        if (inputEnabled) {
            currentPage.viewWidth = newWidth;
        }
        resetPanels();
        // Only a width change reflows. A height-only change still resets the panels and repaints.
        if (lastWidth != newWidth && currentPage != null) {
            lastWidth = newWidth;
            // While loaded, a page with no entry, with a URL that isEmptyName rejects, or with
            // type getString(40) drops the loaded flag and is only marked for redraw. Any other
            // page is reflowed at once.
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

    public final void setPageState(int newState, BrowserPage targetPage) {
        // 0 clears entries lightly, 1 also drops the snapshot, 2 detaches the entry, and 3 clears
        // only when a reload is pending. Every state then flushes if needed, forgets lastPage and
        // requests collection.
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
                    // The flag is reset first, so one request clears only once.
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
        // Called on every non-session path, so the session is released as soon as daylightSaving
        // is off.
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
        // The scroll position comes from currentPage, not targetPage, so reopening the entry
        // restores the view that was on screen.
        sourceEntry.savedX = currentPage.savedX;
        sourceEntry.savedY = currentPage.savedY;
        // With historyEnabled a compact record is stored, otherwise the entry object itself.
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

            // An entry that findEntry matches is replaced in place and keeps its position in the
            // history.
            if ( (existingEntry = findEntry(targetPage,
                                             sourceEntry.getName(false),
                                             sourceEntry.getPath(), false)) != null &&
                (entryIndex = getEntries(targetPage).indexOf(existingEntry)) != -1) {

                getEntries(targetPage).setElementAt(sourceEntry, entryIndex);
            }
            else {
                // Evicts while the list is at maxEntries and clearEntries(false) still returns
                // true. Once it returns false, the entry is added anyway.
                while (getEntries(targetPage).size() >= Screens.maxEntries &&
                       clearEntries(targetPage, false)) {

                }
                getEntries(targetPage).addElement(sourceEntry);
            }
            return true;
        }
        catch (Exception e) {
            // Any failure wipes the page's history with clearEntries(true) and reports false.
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

            // An entry without cache gives no record, and nothing is stored.
            if ( (record = toRecord(sourceEntry)) == null) {
                return false;
            }
            // With daylightSaving set, the shared session keeps the entry itself and the page's
            // own list is not touched.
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
                // The index was set by findEntryInStore to the record's position in the page list.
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
        // Pages with id -1 have no history. Entries that are still loading, invalid, or lack an
        // owner or data are not refreshed.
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
        if (getEntries(targetPage) == null) {
            return false;
        }
        try {
            AppState existingEntry;
            if ( (existingEntry = findEntry(targetPage,
                                             sourceEntry.getName(false),
                                             sourceEntry.getPath(), false)) != null) {
                // Removing and re-adding moves the refreshed entry to the end of the list.
                // Eviction runs only for a new entry, since a replace keeps the count.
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
            // The record is built before the session check. In session mode it goes unused, and
            // session.replace receives the entry itself.
            LinkTarget convertedRecord = toRecord(sourceEntry);
            if (daylightSaving) {
                if (session == null) {
                    session = new BrowserSession();
                }
                session.replace(sourceEntry);
                return true;
            }
            Vector cacheStore;
            if ( (cacheStore = getEntries(targetPage)) == null) {
                return false;
            }
            AppState existingEntry;
            if ( (existingEntry = findEntry(targetPage,
                                             sourceEntry.getName(false),
                                             sourceEntry.getPath(), false)) != null) {
                // A stored index outside the list removes nothing, and the new record is still
                // appended.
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

    public final AppState findEntry(BrowserPage targetPage, String entryName, String entryPath,
                    boolean fullFetch) {
        // Nulls become "" only after the empty-name check, so the equals calls further down never
        // see null.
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



    private AppState searchEntry(BrowserPage targetPage, String entryName, String entryPath) {
        AppState fallbackMatch = null;
        int cacheCount = getEntries(targetPage).size();
        for (int ptr = 0; ptr < cacheCount; ++ptr) {
            AppState cacheItem;
            String storedName = (cacheItem = (AppState)getEntries(targetPage).
                                         elementAt(ptr)).
                getName(false);
            String storedPath = cacheItem.getPath();
            // A name match wins at once. A path match counts only when the searched name is empty,
            // and the first such match is kept.
            if (entryName.equals(storedName)) {
                // The list position is written into the found entry. The record paths use it to
                // replace or remove.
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
            // In session mode the page list is not searched.
            LinkTarget sessionEntry = session.find(entryName, entryPath, fullFetch);
            return toEntry(sessionEntry, fullFetch);
        }
        releaseSession();
        Vector cacheStore = getEntries(targetPage);
        int cacheCount = cacheStore.size();
        for (int ptr = 0; ptr < cacheCount; ++ptr) {
            LinkTarget storedRecord = (LinkTarget)cacheStore.elementAt(ptr);
            AppState recordEntry;
            // Each record is rebuilt without a full load just to compare names. A record that
            // cannot be rebuilt ends the search with null.
            if ( (recordEntry = toEntry(storedRecord, false)) == null) {
                return null;
            }
            String storedName = recordEntry.getName(false);
            String storedPath = recordEntry.getPath();
            if (entryName.equals(storedName)) {
                // Only the match is rebuilt with fullFetch. A full load also moves the current
                // page to the record's zoom and scroll.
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
        // An index outside the list is ignored.
        if (idx >= 0 && getEntries(targetPage) != null &&
            idx < getEntries(targetPage).size()) {
            currentPage.entry = (AppState)getEntries(targetPage).
                                      elementAt(idx);
            currentPage.needsRedraw = true;
            // The scroll position is restored before load, so the page opens where it was left.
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
        boolean loadFailed = false;
        try {
            // The finally block always pairs this with hideWaitScreen. Errors are caught as well,
            // so the wait screen comes down even then.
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
            // Only LinkTarget records can be opened here. Anything else is skipped without notice.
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
        // Id -1 marks a page with no history.
        if (targetPage == null || targetPage.id == -1) {
            return null;
        }
        BrowserPage recordedPage = null;
        // In session mode every page shares the session's list.
        if (historyEnabled && daylightSaving) {
            if (session == null) {
                session = new BrowserSession();
            }
            return session.entries;
        }
        for (int ptr = 0; ptr < pages.length; ++ptr) {
            // Pages are matched by id, not by reference.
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
        // An entry without cache yields null. Zoom and scroll come from the entry's own page, not
        // from currentPage.
        if (sourceEntry != null && sourceEntry.cache != null) {
            LinkTarget record = new LinkTarget();
            record.page = sourceEntry.ownerPage;
            record.payload.add(sourceEntry.cache.toBytes());
            record.payload.flag = sourceEntry.cache.flag;
            record.zoom = sourceEntry.ownerPage.zoom;
            record.scrollX = sourceEntry.ownerPage.savedX;
            record.scrollY = sourceEntry.ownerPage.savedY;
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
        // A record with no payload bytes cannot be rebuilt.
        if (sourceRecord == null || sourceRecord.payload == null ||
            sourceRecord.payload.length() <= 0) {
            return null;
        }
        // A session record without a page is bound to the current page.
        if (sourceRecord.page == null && daylightSaving) {
            sourceRecord.page = currentPage;
        }
        // owner must hold at least four elements, because indices 0 and 3 feed the constructor.
        AppState entry = new AppState(this,
                                                   sourceRecord.page,
                                                   (String) sourceRecord.
                                                   owner[0],
                                                   sourceRecord.name,
                                                   (String) sourceRecord.
                                                   owner[3]);
        boolean failed = false;
        // Without fullLoad the entry is only a light shell for name and path checks, and the
        // current page is left alone.
        if (fullLoad) {
            try {
                entry.cache.add(sourceRecord.payload.
                                            toBytes());
                // AppState.saving and entry.loading are set only for the parse and are cleared in
                // finally.
                AppState.saving = true;
                showWaitScreen(true);
                serviceRepaints();
                entry.loading = true;
                // The payload is parsed from a fresh in-memory stream over its bytes.
                PageReader loader = new PageReader(null, new ByteArrayInputStream(sourceRecord.payload.toBytes()), false, false);
                entry.loadFrom(new PageLoader(loader, true));
                loader.close();
            }
            catch (Exception e) {
                // A failed load is reported only through hideWaitScreen. The entry is still
                // returned below.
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
            // Stored images are reused only when their count matches what the parse produced.
            if (sourceRecord.images != null &&
                entry.images.length == sourceRecord.images.length) {
                entry.images = sourceRecord.images;
            }
            // A full load moves the current page to the record's zoom and scroll position.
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
}
