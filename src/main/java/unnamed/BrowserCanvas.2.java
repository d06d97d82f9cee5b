package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import multime.misc.PublicKeys;

/**
 * Canvas that draws the browser's page bar, tab bar, bottom bar with menu labels and loading
 * status, and moves the page-bar selection.
 */
public class BrowserCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {

    public boolean dirty2 = false;
    private Image backBuffer;
    private static boolean fullScreen;
    public static boolean debugMode;
    public static Command backCommand2,
            cancelCommand,
            cmdMenu,
            copyCommand;
    private boolean inputLocked;

    public static int[] digitCodesA;

    private boolean needsRefresh;
    public static boolean historyEnabled;

    public static boolean daylightSaving;

    public BrowserPage currentPage;
    public BrowserPage[] pages;
    public int pageIndex;

    public boolean busy3;

    public boolean hasHeaderBar = false;

    private int extraRows; // Extra height of header/footer
    /**
     * 1-based number of the selected page-bar entry.
     */
    private int cursor = 1;
    /**
     * 1-based number of the first entry visible in the page bar.
     */
    private int footerHeight = 1;

    /**
     * Number of entry cells that fit in the page bar; set by drawPageBar and used by the selection
     * methods to scroll.
     */
    private int listPageSize = 0;

    public boolean isPaused;

    public BrowserPage footer;

    public int barHeight; // Height of the bottom bar

    public static boolean flagT;

    /**
     * Height of the tab bar and of the page bar.
     */
    public int contentTop;

    public static boolean flagU;

    private StringBuffer statusText;
    /**
     * The hint text drawn in the footer space left blank by the menu text.
     */
    private String hintText2;

    private static BitmapFont defaultLeft,
            defaultRight;
    public static BitmapFont emptyMenu;
    private BitmapFont currentMenu,
            lastCommand;
    public static Font defaultFont,
            bodyFont;

    /**
     * Indexed by row offset from a bar's top, so it needs at least contentTop entries and at least
     * extraRows entries.
     */
    public static int[] bgColors; // The background colour of the header/footer fields

    /**
     * Palette of the interface colours.
     */
    public static int[] colorPalette;

    public static boolean debugMode2;

    private static int dotCount;

    private Image bgImage = null;
    private Image leftArrow = null;
    private Image fixedIcon = null;
    private Image fixedGreyIcon = null;

    private void drawPageBar(Graphics graphics) {
        final int entryCount;
        BrowserPage page = pages[pageIndex];
        Vector entries = getEntries(page);

        // With no entries the page bar is hidden and the layout reset; needsRefresh is set so the
        // first entry opens once entries appear.
        if (entries == null || (entryCount = entries.size()) == 0) { // null or empty.. just init..
            hasHeaderBar = false; // Hide page bar
            needsRefresh = true;
            currentPage.pageBarVisible = false;

            resetContentTop();

            repaint();
            return;
        }

        final int top = currentPage.barY;
        final int width = getScreenWidth();

        for (int y = top; y < top + contentTop; ++y) {
            graphics.setColor(bgColors[y - top]);
            graphics.drawLine(0, y, width, y);
        }

        // Center point
        final int centerY = top + (contentTop >> 1);
        final int padding = 0;
        // Entries may have shrunk since the last selection; keep the cursor on an existing entry.
        if (cursor > entryCount) {
            cursor = entryCount;
        }
        // Each cell is wide enough for a two-digit number plus a two-pixel border.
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

        // Cells fit between the two arrow images with two pixels of margin on each side, e.g.
        // width 176, arrow 7, cellWidth 14 gives (176 - 2 - 14 - 2) / 14 = 11 cells.
        this.listPageSize = ((width - 2 - (this.bgImage.getWidth() << 1)) - 2) / cellWidth;

        // The left arrow shows only when the window does not start at entry 1.
        if (this.footerHeight > 1 && this.leftArrow != null) {
            graphics.drawImage(this.leftArrow, 2, centerY, Graphics.VCENTER | Graphics.LEFT);
        }

        // Centres the row of cells between the arrows, e.g. width 176, 11 cells of 14, arrow 7:
        // ((176 - 154 - 14 - 4) >> 1) + 2 + 7 = 11.
        final int startX = ((((((width - this.listPageSize * cellWidth - (this.bgImage.getWidth() << 1) - 4) >> 1) + 2) + this.bgImage.getWidth())));
        final int cellY = top + 1;
        for (int i = 0; i < this.listPageSize; ++i) {
            if (this.footerHeight + i > entryCount) {
                break;
            }
            final int x = startX + i * cellWidth;
            final boolean selected;
            if (selected = (this.footerHeight + i == this.cursor)) {
                graphics.setColor(colorPalette[43]);
                graphics.fillRect(x, cellY, cellWidth, cellHeight);
                graphics.setColor(colorPalette[39]);
                graphics.drawLine(x, cellY, x, cellY + cellHeight);
                graphics.drawLine(x, cellY, x + cellWidth, cellY);
                graphics.setColor(colorPalette[41]);
                graphics.drawLine(x + cellWidth, cellY, x + cellWidth, cellY + cellHeight);
            } else {
                // A cell's left border overlaps the previous cell's right border, so the cell
                // right after the selected one uses the selected cell's right-edge colour to keep
                // that edge unbroken.
                graphics.setColor((i > 0) && (this.footerHeight + i - this.cursor) != 1 ? colorPalette[40] : colorPalette[41]);
                graphics.drawLine(x, cellY, x, cellY + cellHeight);
                graphics.setColor(colorPalette[41]);
                graphics.drawLine(x, cellY, x + cellWidth, cellY);
                graphics.setColor(colorPalette[40]);
                graphics.drawLine(x + cellWidth, cellY, x + cellWidth, cellY + cellHeight);
            }

            graphics.setColor(selected ? colorPalette[39] : colorPalette[40]);
            drawText(graphics, bodyFont, Integer.toString(this.footerHeight + i), x + (cellWidth >> 1), cellY + 2, Graphics.TOP | Graphics.HCENTER, 0, true);

            // The pinned-entry icon is skipped only when historyEnabled and daylightSaving are
            // both set.
            if (!historyEnabled || (historyEnabled && !daylightSaving)) {
                if (this.containsEntry(this.currentPage, getEntryAt(this.currentPage, (this.footerHeight + i) - 1))) {
                    if ((this.fixedIcon != null) && (this.fixedGreyIcon != null)) {
                        // Anchor 10 is VCENTER | RIGHT, so the icon's right edge sits on the
                        // cell's right border.
                        graphics.drawImage(selected ? this.fixedIcon : this.fixedGreyIcon, (x + cellWidth), cellY + 3, 10);
                    }
                }
            }

            // Opening the entry happens here, during paint, and only once per needsRefresh, which
            // is then cleared so later repaints do not reopen it.
            if (selected && this.needsRefresh) {
                this.needsRefresh = false;
                cachePage(this.currentPage, this.currentPage.currentState);
                this.openEntry(this.currentPage, this.cursor - 1);
            }
        }

        // The right arrow shows while entries remain beyond the last visible cell.
        if (this.footerHeight + this.listPageSize <= entryCount && bgImage != null) {
            graphics.drawImage(bgImage, width - 2 - bgImage.getWidth(), centerY, 6);
        }
        graphics.setColor(0);
        graphics.drawLine(0, ((cellY + this.contentTop) - 2), width - 1, (cellY + this.contentTop) - 2);

    }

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
            // Moving past the last entry wraps to the first and scrolls the window back to the
            // start.
            this.cursor = 1;
            this.footerHeight = 1;
        }
        // Scrolls the window so the cursor is its last visible cell, e.g. listPageSize 11, cursor
        // 12, first visible 1 gives first visible 2.
        while (this.cursor >= this.footerHeight + this.listPageSize) {
            this.footerHeight = this.cursor - this.listPageSize + 1;
        }

        this.refreshSelection();
    }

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
            // Wrapping to the last entry places it on the last visible cell, but the window never
            // starts before entry 1.
            this.footerHeight = Math.max(1, this.cursor - this.listPageSize + 1);
        }
        while (this.cursor < this.footerHeight) {
            this.footerHeight = this.cursor;
        }

        this.refreshSelection();
    }

    private void refreshSelection() {
        // The selected entry has changed.  Make sure it is the one which is cached.
        if (this.findEntry(this.currentPage, this.currentPage.currentState.getKey(false), this.currentPage.currentState.getName(), false) == null) {
            updateCache(this.currentPage, this.currentPage.currentState);
        } else {
            cachePage(this.currentPage, this.currentPage.currentState);
        }
        this.openEntry(this.currentPage, this.cursor - 1);
        this.repaint();
    }

    private void drawTabBar(Graphics graphics) {
        final int top = currentPage.barY;
        final int width = getScreenWidth();

        for (int y = top; y < top + contentTop; ++y) {
            graphics.setColor(bgColors[y - top]);
            graphics.drawLine(0, y, width, y);
        }

        final int pageCount;
        if (pageIndex > (pageCount = pages.length)) {
            pageIndex = pageCount - 1;
        }

        // pages must hold at least one page, else this division throws; e.g. width 176 and 3 pages
        // give tabs of 56 starting at x 4.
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
     * Draws the bottom bar: a separator line, the body fill, the extra rows, then loading status
     * or hint, then the two menu labels.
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
        // Accounts for the separator line, so the extra rows start just below the filled body.
        fillHeight++;
        // Redraw extra header/footer rows
        for (int i = 0; i < extraRows; i++) {
            g.setColor(bgColors[i]);
            g.drawLine(0, barY + i + fillHeight, width - 1, barY + i + fillHeight);

        }

        // Draw the status bar while loading, else the hint text (if it fits)
        final int footerWidth = currentPage.footerWidth;
        if (currentPage.isLoading()) {
            // While loading, the left label is replaced and the status text takes the width left
            // of the right label.
            currentMenu = emptyMenu;
            lastCommand = defaultLeft;
            // Status text and progress bar, left of the right menu label
            final int statusWidth = footerWidth - ((lastCommand.labelWidth + BrowserPage.menuPadding));
            drawStatusBar(g, 0, getScreenHeight() - barHeight, statusWidth, barHeight);
        } else if (BrowserPage.showHint) { // Hint text
            final int leftWidth = currentMenu.labelWidth;
            final int rightWidth = lastCommand.labelWidth;
            final int hintWidth = stringWidth(bodyFont, hintText2, true);
            // The centred hint is drawn only if it clears both labels by at least one pixel on
            // each side, e.g. width 176 and hint width 60 need each label narrower than 57.
            if (leftWidth + (hintWidth >> 1) + 1 < (width >> 1) && rightWidth + (hintWidth >> 1) + 1 < (width >> 1)) {
                g.setColor(colorPalette[1]);
                drawText(g, bodyFont, hintText2, (width >> 1), barY + 2, Graphics.TOP | Graphics.HCENTER, 0, true);
            }
        }

        // Invert menu text if necessary
        if (currentMenu.highlighted) {
            BrowserPage.drawHighlight(g, 0, barY, currentMenu.labelWidth, barHeight, false);
        } else if (lastCommand.highlighted) {
            BrowserPage.drawHighlight(g, width - lastCommand.labelWidth - BrowserPage.menuPadding, barY, lastCommand.labelWidth + BrowserPage.menuPadding, barHeight, false);
        }

        // Keeps the labels from drawing below the bar's last row; the caller's clip is restored
        // afterwards.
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
        // Clamping the start to 0 shrinks the size by the same amount so the far edge stays put,
        // e.g. x -5 and width 20 repaint from 0 with width 15.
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
        // Each visible bar above the list moves the region down by contentTop; the tab bar counts
        // only with more than one page.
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
        // Repaints only the bottom bar when input is unlocked and dotCount is at least 8;
        // otherwise the whole screen.
        if (!inputLocked && dotCount >= 8) {
            repaintRotated(0, getScreenHeight() - barHeight, getScreenWidth(), barHeight);
        } else {
            repaint();
        }
    }

    private void drawStatusBar(final Graphics g, final int x, final int y, final int width, final int height) {

        final AppState loader = this.currentPage.loader;
        if (this.currentPage.isLoading() && loader != null) {
            final boolean uploading;
            // An upload is reported only when both upload counters differ from -1; it then uses
            // those counters and red text.
            final int total = ((uploading = (loader.uploadTotal != -1 && loader.uploadDone != -1)) ? loader.uploadTotal : loader.getTotal());
            final int done = (uploading ? loader.uploadDone : loader.getDone());
            // A zero total shows no progress instead of dividing by zero.
            final int progressWidth = (total == 0) ? 0 : (width * done / total);
            drawProgressBar(g, x, y, width, height, total, done, uploading);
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
            // Measured before dots are appended, so in mode 1 the centred label does not shift as
            // the dots change.
            int textWidth = stringWidth(bodyFont, this.statusText.toString(), true);
            if (mode == 1) {
                // One more dot every 500 ms, cycling 0 to 3, e.g. 1700 ms after loading started
                // gives 3 dots.
                final int dots = (int) ((System.currentTimeMillis() - this.currentPage.loadStartTime) / 500L) % 4;
                for (int i = 0; i < dots; ++i) {
                    this.statusText.append('.');
                }
            } else if (mode == 2 && total > 0) {
                this.statusText.append(' ');
                // Sizes are shown in units of 1024, e.g. done 5120 and total 20480 give " 5/20"
                // followed by the unit text.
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
            if (fullWidth > width) {
                // The label was appended first to an empty buffer, so removing its length leaves
                // only the tail, which is then right-aligned while the label is clipped to end
                // before it.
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

        try {
            // Drawing is limited to the bar plus a one-pixel margin.
            g.setClip(x - 1, y - 1, width + 2, height + 2);
            // Frame
            g.setColor(colorPalette[26]);
            g.drawRect(x, y, width - 2, height);

            x++;
            y++;
            width -= 3;
            height--;

            // Filled columns scale with done/total inside the shrunk inner width, e.g. inner width
            // 97, done 30 of 60 gives 48.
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

            for (int i = 0; i < height; ++i) {
                g.setColor(red, green, blue);
                g.drawLine(x, y + i, x + filled, y + i);
                // The subtraction grows by one each row, so rows darken by 0, 1, 3, 6 and so on;
                // once any channel would go negative, all three drop to 0.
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
        handleLink(BrowserPage.getLink(index), null, null);
    }

}
