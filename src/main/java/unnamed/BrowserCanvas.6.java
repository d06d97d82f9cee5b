package unnamed;
import java.util.Timer;
import java.util.TimerTask;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public class BrowserCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
   public boolean dirty2 = false;
   public static int currentState;
   private Sprite cursorSprite;
   public static boolean exiting;
   public PageStore currentItem;
   public static MenuItem mainMenu;
   public static MenuItem fontPack;
   public static Command copyLinkCommand;
   public static Command commandMenu;
   public static Command backCommand2;
   public static Command cancelCommand;
   public static Command cmdMenu;
   private boolean inputLocked;
   private long lastHashPressTime;
   public static int[] digitCodesA;
   public static int[] altKeys;
   public static int[] keyCodes;
   public boolean busy2;
   private BrowserPage dialogPanel;
   private BrowserPage leftPanel;
   private BrowserPage bottomLeftItem;
   private BrowserPage bottomRightItem;
   private BrowserPage bottomPanel;
   private BrowserPage choiceDialog;
   private BrowserPage alertDialog;
   private BrowserPage downItem;
   private BrowserPage centerItem;
   private static int[] cheatCode;
   public FakeDisplay display;
   public BrowserPage currentPage;
   public BrowserPage[] pages;
   public int pageIndex;
   public boolean busy3;
   public boolean hasHeaderBar = false;
   private int cursor = 1;
   private int footerHeight = 1;
   private int listPageSize = 0;
   public RefreshTask helpOverlay;
   public boolean isPaused;
   public BrowserPage footer;
   private BrowserPage bookmarkPage;
   private BrowserPage headerPanel;
   public byte[] dataBuffer;
   /**
    * These are the Canvas game actions UP, DOWN, LEFT and RIGHT.
    */
   private final int[] navigationKeys = new int[]{1, 6, 2, 5};
   private TimerTask clockTask;
   public TimerTask refreshTask;
   public int pendingAction;
   public boolean isLoading;
   public boolean dirty3;
   public long keyRepeatStart;
   public int barHeight;
   public static boolean flagT;
   public int contentTop;
   private int[] fontWidths;
   private MenuItem currentMenu;
   private MenuItem lastCommand;
   public static Font defaultFont;
   public static Font bodyFont;
   public Timer scheduler;
   private boolean inputEnabled;
   private Image homeIcon;
   private Image reloadIcon;
   private Image shadowCornerRight;
   private Image bookmarkIcon;
   private Image menuIcon;
   public static int[] colorPalette;
   public boolean digitsRemapped;
   private static int dotCount;
   private static int activeControl;

   public final void refreshCaptions() {
      if (this.currentPage.session != null) {
         try {
            String[] titles;
            (titles = this.currentPage.session.getTitles(this.currentPage.itemIndex))[0] = PageStore.isBlank(titles[0]) ? "" : titles[0];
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

         // The null checks keep painting code from receiving null captions.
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

   public final int remapDigit(int keyCode, boolean primary) {
      int mapped;
      // only the digit keys '0'..'9' are remapped
      if (keyCode > 47 && keyCode < 58) {
         if (primary) {
            mapped = digitCodesA[keyCode - 48];
         } else {
            mapped = altKeys[keyCode - 48];
         }

         // This stays set until a long '#' press clears it.
         this.digitsRemapped = true;
      } else {
         mapped = keyCode;
      }

      return mapped;
   }

   public static String getMenuLabel(int index) {
      // An index out of range gives null instead of throwing.
      return index >= 0 && index < keyCodes.length ? BrowserPage.toText(keyCodes[index]) : null;
   }

   private boolean isNavigationKey(int key) {
      // The array is scanned from the end, and false is returned once the index drops below 0.
      int index = this.navigationKeys.length - 1;

      do {
         if (index < 0) {
            return false;
         }
      } while(key != this.navigationKeys[index--]);

      return true;
   }

   private void requestRedraw(int action) {
      this.dirty3 = true;
      this.keyRepeatStart = System.currentTimeMillis();
      this.pendingAction = action;
      this.isLoading = true;
      // At most one refresh task exists while refreshTask is non-null. It starts after
      // BrowserPage.startDelay and repeats every 50 ms, and none is made in debug mode.
      if (this.refreshTask == null && !BrowserPage.isDebug) {
         this.refreshTask = new RefreshTask(this, 2);
         if (this.scheduler != null) {
            this.scheduler.schedule(this.refreshTask, BrowserPage.startDelay, 50L);
         }
      }

   }

   /**
    * Only the flag is cleared. Any running refresh task keeps firing.
    */
   public final void cancelRedraw() {
      this.isLoading = false;
   }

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
         // Audio is toggled only when the lock turns on while exiting is set.
         if ((this.inputLocked = !this.inputLocked) && exiting) {
            Audio.toggle();
         }
         this.digitsRemapped = false;
         this.showNotify();
         return true;
      }

      return false;
   }

   private void recordKey(int keyCode) {
      // fontWidths is used as a shift register of the latest key codes, oldest first. cheatCode
      // must be at least as long as it.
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

   public final void pointerPressed(int screenX, int screenY) {
      if (this.inputEnabled && !this.inputLocked) {
         int x = this.mapX(screenX, screenY);
         int y = this.mapY(screenX, screenY);
         int barBottom = this.currentPage.y;
         int screenWidth = this.getScreenWidth();
         // The arrow width comes from the glyph image, which is decoded on every press.
         int arrowWidth = Image.createImage(BrowserPage.glyphData, 0, BrowserPage.glyphData.length).getWidth();
         int entryCount = -1;
         if (getEntries(this.currentPage) != null) {
            entryCount = getEntries(this.currentPage).size();
         }

         // tap on the list page bar
         if (this.hasHeaderBar && entryCount > 0 && y < barBottom && y > barBottom - this.contentTop) {
            int cellWidth = stringWidth(defaultFont, "00", true) + 2;
            int cellsLeft;
            // Cells are centred between two arrows with 2 px margins. With screen 240, page size
            // 5, cell 20 and arrow 10: cellsLeft = ((240 - 100 - 20 - 4) >> 1) + 2 + 10 = 70, and
            // cellsRight = 70 + 5 * 20 = 170 when there are at least 5 entries.
            int cellsRight = (cellsLeft = (screenWidth - this.listPageSize * cellWidth - (arrowWidth << 1) - 4 >> 1) + 2 + arrowWidth) + Math.min(entryCount, this.listPageSize) * cellWidth;
            if (x > cellsLeft && x < cellsRight) {
               int target = this.footerHeight + (x - cellsLeft) / cellWidth;
               int distance;
               // This steps one entry at a time until cursor equals target, so it only ends if
               // selectPrevious and navigateFirstPage each move cursor by one toward it.
               do {
                  if ((distance = this.cursor - target) > 0) {
                     this.selectPrevious();
                  } else if (distance < 0) {
                     this.navigateFirstPage();
                  }
               } while (distance != 0);
            } else if (x > 2 && x < 2 + arrowWidth && this.footerHeight > 1) {
               this.selectPrevious();
            } else if (x > screenWidth - 2 - arrowWidth && x < screenWidth - 2 && this.footerHeight + this.listPageSize <= entryCount) {
               this.navigateFirstPage();
            }
         }

         // The page tabs sit directly above the list page bar, so their strip is moved up by one
         // bar height.
         if (this.hasHeaderBar) {
            barBottom -= this.contentTop;
         }

         // tap on the page tabs
         if (this.busy3 && this.pages.length > 1 && y < barBottom && y > barBottom - this.contentTop) {
            // The tabs are centred. With width 240 and 3 pages: tabWidth = 78, tabsLeft = (240 -
            // 234) >> 1 = 3, and x = 100 gives tab (100 - 3) / 78 = 1.
            int tabWidth = screenWidth / this.pages.length - 2;
            int tabsLeft = screenWidth - this.pages.length * tabWidth >> 1;
            if (x > tabsLeft && x < tabsLeft + this.pages.length * tabWidth) {
               int tab = (x - tabsLeft) / tabWidth;
               if (this.pageIndex != tab) {
                  this.setPage(tab);
               }
            }
         }

         // activeControl records which target took the press. Release and drag are routed only to
         // that same target, so a gesture never moves between targets.
         this.currentMenu.pressed = false;
         this.lastCommand.pressed = false;
         // An open overlay takes any press, wherever it lands, and only closes.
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
         } else if (this.choiceDialog != null && this.choiceDialog.contains(x, y)) {
            activeControl = 15;
            this.choiceDialog.onPress(x, y);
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
            // Pressing bottomLeftItem or the footer first closes the sub dialog, and the footer
            // also closes the dialogs.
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
         } else if (this.currentPage != null && this.currentPage.containsX(x)) {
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

   public final void pointerReleased(int screenX, int screenY) {
      if (this.inputEnabled && !this.inputLocked) {
         int x = this.mapX(screenX, screenY);
         int y = this.mapY(screenX, screenY);
         boolean panelHit = this.downItem != null && this.downItem.contains(x, y)
                 || this.centerItem != null && this.centerItem.contains(x, y)
                 || this.bottomPanel != null && this.bottomPanel.contains(x, y)
                 || this.leftPanel != null && this.leftPanel.contains(x, y)
                 || this.choiceDialog != null && this.choiceDialog.contains(x, y)
                 || this.alertDialog != null && this.alertDialog.contains(x, y)
                 || this.bottomRightItem != null && this.bottomRightItem.contains(x, y)
                 || this.bookmarkPage != null && this.bookmarkPage.contains(x, y)
                 || this.bottomLeftItem != null && this.bottomLeftItem.contains(x, y)
                 || this.dialogPanel != null && this.dialogPanel.contains(x, y);
         boolean footerHit = !panelHit && this.isPaused && this.footer.contains(x, y);
         boolean anyHit = footerHit || panelHit;
         boolean menuHit = this.currentMenu.hit(x, y);
         boolean commandHit = this.lastCommand.hit(x, y);
         // A press that closed the overlay swallows its release, so the closing tap does not also
         // act on what lies beneath.
         if (activeControl != 6) {
            // While paused, a release outside every panel, the footer and both buttons closes all
            // panels and dialogs.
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
               this.choiceDialog.onRelease(x, y);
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
                  // A release over the menu button acts as its key only if the press also began on
                  // it. The same holds for the command button below.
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
         // This is reset so that a later drag without a press reaches no target.
         activeControl = 0;
         if (!BrowserPage.skipRepaint) {
            this.repaint();
         }
      }
   }

   public final void pointerDragged(int screenX, int screenY) {
      if (this.inputEnabled && !this.inputLocked) {
         int x = this.mapX(screenX, screenY);
         int y = this.mapY(screenX, screenY);
         if (this.downItem != null && activeControl == 20) {
            this.downItem.onDrag(x, y);
         } else if (this.centerItem != null && activeControl == 19) {
            this.centerItem.onDrag(x, y);
         } else if (this.bottomPanel != null && activeControl == 18) {
            this.bottomPanel.onDrag(x, y);
         } else if (this.leftPanel != null && activeControl == 16) {
            this.leftPanel.onDrag(x, y);
         } else if (this.choiceDialog != null && activeControl == 15) {
            this.choiceDialog.onDrag(x, y);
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

         // The pressed look follows whether the pointer is still over the button, so sliding off
         // un-highlights it.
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

   public final void startRepaintTimer() {
      if (this.clockTask == null) {
         this.clockTask = new RefreshTask(this, 0);
         // Calling this again while the task is running does nothing. The task repeats every 200
         // ms.
         this.scheduler.schedule(this.clockTask, 0L, 200L);
      }

   }

   public final void stopRepaintTimer() {
      if (this.clockTask != null) {
         this.clockTask.cancel();
         // A cancelled TimerTask cannot be scheduled again, so the field is cleared and the next
         // start creates a new task.
         this.clockTask = null;
      }

   }

   private void loadShadowImages() {
      if (BrowserPage.shadowsEnabled) {
         Image sheet;
         // Without the sheet, every shadow piece stays null, and drawSelectionBox skips each
         // missing piece.
         if ((sheet = BrowserPage.loadImage("/sh.png")) == null) {
            return;
         }

         // The sheet holds three 4x4 pieces at x 0, 4 and 8, and a 1x4 slice at x 12.
         this.homeIcon = Image.createImage(sheet, 0, 0, 4, 4, 0);
         this.menuIcon = Image.createImage(sheet, 4, 0, 4, 4, 0);
         this.shadowCornerRight = Image.createImage(sheet, 8, 0, 4, 4, 0);
         this.bookmarkIcon = Image.createImage(sheet, 12, 0, 1, 4, 0);
         // This is the same slice rotated by TRANS_ROT270 into 4x1, for the vertical edge drawn
         // one row at a time.
         this.reloadIcon = Image.createImage(sheet, 12, 0, 1, 4, 6);
      }

   }

   private void drawSelectionBox(Graphics graphics, BrowserPage item, boolean drawBottom) {
      if (graphics != null && item != null) {
         graphics.setColor(colorPalette[3]);
         // The frame reaches 1 px left of and 3 px above the item, so the shadow starts at x +
         // width + 1.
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
            // The right shadow covers height + 1 rows, starting one row below the item's top.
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

         // The item is painted last so its content covers the frame fill.
         item.paint(graphics);
      }

   }

   public final Image getMenuImage() {
      // The bytes are cached, but the image is decoded again on each call. The result is null if
      // the resource is missing.
      if (this.dataBuffer == null) {
         this.dataBuffer = BrowserPage.loadBytes("/om100.png");
      }

      return this.dataBuffer != null ? Image.createImage(this.dataBuffer, 0, this.dataBuffer.length) : null;
   }

   private void paintLoadingScreen(Graphics graphics, Graphics spriteGraphics) {
      graphics.setColor(colorPalette[31]);
      fillGradient(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() + 1, colorPalette[31], colorPalette[32]);
      int centerX = this.getScreenWidth() >> 1;
      // Anchor 3 centres the image on the screen.
      graphics.drawImage(this.getMenuImage(), centerX, this.getScreenHeight() >> 1, 3);
      graphics.setColor(colorPalette[33]);
      Font font = Font.getFont(64, 0, BrowserPage.titleFontSize);
      graphics.setFont(font);
      String text = BrowserPage.toText(56);
      // textX is measured before the dots are added, so the text stays put as the dots grow.
      int textX = centerX - (stringWidth(font, text, true) >> 1);
      if (!this.inputLocked) {
         for(int i = 0; i < dotCount; ++i) {
            text = new StringBuffer().append(text).append('.').toString();
         }

         short lineHeight = getLineHeight(font, true);
         // Anchor 36 is BOTTOM|LEFT, so y is the bottom of the text.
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

         // The colour is the bitwise complement of the background colour.
         graphics.setColor(~colorPalette[31]);
         // The format is total(used/free).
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

      // The sprite is drawn only when currentState is non-zero, and on the separate sprite
      // graphics.
      if (currentState != 0) {
         this.cursorSprite.paint(spriteGraphics);
      }

   }

   private void fillTranslucentBar(Graphics graphics, int color, int alpha) {
      if (BrowserPage.shadowsEnabled) {
         // This is one strip of screen width by 8 rows.
         int[] pixels = new int[this.getScreenWidth() << 3];
         // alpha goes in the top byte, so it must be 0..255. For example, alpha 128 on colour 0
         // gives 0x80000000.
         int argb = color | alpha << 24;
         int length = pixels.length;

         for(int i = 0; i < length; ++i) {
            pixels[i] = argb;
         }

         // one 8-pixel strip, tiled down the whole screen
         Image strip = Image.createRGBImage(pixels, this.getScreenWidth(), 8, true);
         int screenHeight = this.getScreenHeight();

         // The last strip may run past the bottom edge, where it is clipped.
         for(int top = 0; top < screenHeight; top += 8) {
            graphics.drawImage(strip, 0, top, 0);
         }
      }

   }

   private boolean isBusy() {
      // The session is checked for an error only when it exists.
      return flagT || this.isPaused || this.busy2 || this.currentPage.isReady() || this.currentPage.session != null && this.currentPage.session.hasError;
   }
}
