package unnamed;
import java.util.Timer;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.game.Sprite;
import multime.misc.PublicKeys;

public class BrowserCanvas extends Canvas
  implements CommandListener, Runnable, PublicKeys
{
  public boolean dirty2 = false;
  public static int currentState;
  private Image backBuffer;
  private Sprite cursorSprite;
  private boolean inputLocked;
  public static boolean debugMode;
  public static boolean exiting;
  public int lastKey;
  private static Command cmdMenu;
  private static Command bookmarksCommand;
  public static Command backCommand2;
  public static Command cancelCommand;
  public static Command addBookmarkCommand;
  public static Command copyCommand;
  private boolean busy;
  public boolean repeatPending = false;
  public boolean fullscreen = false;
  public static int[] altKeys;
  public boolean busy2;
  public static BitmapFont editMenu;
  private BrowserPage clipboardPage;
  private BrowserPage dialogPanel;
  private BrowserPage leftPanel;
  private BrowserPage bottomPanel;
  private BrowserPage bottomLeftItem;
  private BrowserPage bookmarkPage;
  private BrowserPage alertDialog;
  private BrowserPage downItem;
  private BrowserPage centerItem;
  public static boolean historyEnabled;
  public static boolean daylightSaving;
  public static boolean vibrateOn;
  public BrowserPage currentPage;
  public BrowserPage[] pages;
  public boolean busy3;
  public boolean isShowing;
  public boolean isPaused;
  public BrowserPage footer;
  public BrowserPage optionsPanel;
  private BrowserPage bottomRightItem;
  private BrowserPage headerPanel;
  public byte[] data;
  public int barHeight;
  private static BitmapFont bigFont;
  private static BitmapFont altLeftAction;
  public static BitmapFont backAction;
  public static BitmapFont backCommand3;
  private static BitmapFont defaultLeft;
  private static BitmapFont defaultRight;
  private static BitmapFont backMenu;
  public static BitmapFont cancelCommand2;
  public static BitmapFont footerFont;
  public static BitmapFont cookieMenu;
  public static BitmapFont emptyMenu;
  private BitmapFont currentMenu;
  private BitmapFont lastCommand;
  private Vector historyStack;
  public String primaryUrl;
  public String location;
  public Timer scheduler;
  public boolean digitsRemapped;
  private static boolean softKeyMode;
  private BookmarkForm defaultRequest;
  private Command addItemCommand;
  public BrowserSession session;

  private void recordHistory(String text) {
    if (this.historyStack == null) {
      this.historyStack = new Vector(30);
    }
    // The check runs before the add, so the list holds at most 31 entries: at 31 the oldest is
    // dropped and the new one makes 31 again.
    if (this.historyStack.size() > 30) {
      this.historyStack.removeElement(this.historyStack.firstElement());
    }
    // A repeated entry is moved to the end, so the newest visit is always last and never stored
    // twice.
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
    // Forms reused from before still carry these commands, so they are removed before being added
    // again.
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

  private void showHistoryList() {
    if (BrowserPage.fullScreen) {
      setFullScreenMode(false);
    }
    // List type 3 is List.IMPLICIT, so selecting a row fires the select command.
    List list = new List(BrowserPage.label(6), 3);
    // With no history yet, no list is shown at all.
    if (this.historyStack != null) {
      // Walks backwards so the newest entry appears at the top.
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

  public static void addCloseCommand(Screen screen) {
    // Does nothing for a null screen or while the close command is disabled.
    if ((screen == null) || (!BrowserPage.closeCommandEnabled)) return;
    screen.addCommand(backMenu);
  }

  public final void updateCommands() {
    BrowserPage current = this.currentPage;
    AppState state = null;
    boolean pinned = false;
    boolean active = false;
    if (current != null) {
      state = current.appState;
      pinned = current.isPinned();
      if (state != null) {
        active = state.active;
      }
    }
    // The page's own left command is kept only when it is backAction; otherwise the default starts
    // out.
    if ((active) && (!pinned) && (state != null) && (state.leftCommand == backAction))
      this.currentMenu = backAction;
    else {
      this.currentMenu = bigFont;
    }
    this.lastCommand = emptyMenu;
    // While a panel is open, pointer devices keep the default labels and key-only devices get
    // altLeftAction and backCommand3.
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

  private void openOptionsPanel(boolean flag)
  {
    this.isPaused = flag;
    // An existing panel is reused and its first item selected again, not rebuilt.
    if ((this.optionsPanel != null) && (this.optionsPanel.appState != null) && (this.optionsPanel.appState.items != null)) {
      this.optionsPanel.setAppState(this.optionsPanel.appState);
      this.optionsPanel.select(this.optionsPanel.appState.items[0]);
      repaint();
    } else {
      // The y position stacks the 80-high panel, a 2 px gap and the bar: screen 320 and bar 20
      // give 320 - 80 - 2 - 20 = 218.
      this.optionsPanel = new BrowserPage(this, 200, 80, 2, getScreenHeight() - 80 - 2 - this.barHeight, 8, 8, true, -1);

      this.optionsPanel.setContent(BrowserPage.text(39), false, false, null, null);
    }

    // Only an opened panel becomes the footer; with false the footer is left unchanged.
    if (flag)
      this.footer = this.optionsPanel;
  }

  private void showInfoDialog(String text)
  {
    // Centred on the footer less 20 and 14 px above it: a footer from 2 to 202 gives x = 102 - 20
    // = 82.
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
    // Second-level dialogs sit at the footer's right end less 30 and three bar heights up, above
    // the first level.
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

  private void showChoiceDialog(String text) {
    // While busy2 is set the dialog starts at the right screen edge instead of beside the footer.
    this.bookmarkPage = new BrowserPage(this, 200, 55, !this.busy2 ? this.footer.endX - 30 : getScreenWidth(), getScreenHeight() - 80 - 2 - 3 * this.barHeight, 8, 8, true, -1);

    this.bookmarkPage.setContent(text, false, false, null, null);
  }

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

  public final void resetPanels()
  {
    // Only a paused state needs the close calls, which also refresh the commands and repaint; the
    // null-outs below run either way.
    if (this.isPaused) {
      closePanels();
      closeDialogs();
    }

    this.footer = null;
    this.optionsPanel = null;
    this.dialogPanel = null;
    this.clipboardPage = null;
    this.leftPanel = null;
    // busy3 survives while isShowing is set.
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

  private void closeSubDialog()
  {
    if (!this.isShowing)
      this.busy3 = false;
    this.dialogPanel = null;
    this.bottomLeftItem = null;
    this.bottomPanel = null;
    this.bookmarkPage = null;
    this.currentPage.invalidated = true;
    // Closing a second-level dialog opened in busy2 mode tears down all panels, not just this
    // layer.
    if (this.busy2) {
      resetPanels();
      this.isPaused = false;
      this.busy2 = false;
    }
    repaint();
  }

  public final void closeOverlay()
  {
    this.headerPanel = null;
    this.currentPage.invalidated = true;
    repaint();
  }

  public final void startLoading(String sourceUrl, String targetUrl, String displayUrl, int delayMs)
  {
    this.primaryUrl = targetUrl;
    this.location = displayUrl;
    this.headerPanel = new BrowserPage(this, getScreenWidth() - 30, getScreenHeight() - 80, 0, 0, 8, 8, true, -1);

    this.headerPanel.setContent(BrowserPage.text(4), false, false, null, null);

    RefreshTask task = new RefreshTask(this, 1);

    // For "ecma" sources no refresh task is scheduled, so the loading overlay stays until a key
    // press closes it.
    if (!sourceUrl.equals("ecma")) {
      this.scheduler.schedule(task, delayMs);
    }
  }

  public final int translateKeyCode(int keyCode) {
    if (BrowserPage.deviceType == 2) {
      if (keyCode == -13)
        return 2;
      if (keyCode == -14)
        return 5;
    }
    else if (BrowserPage.deviceType == 3) {
      // On this device type every -13/-14 press flips repeatPending, so pairs of presses cancel
      // out.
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
    // Raw codes are normalized first; the device cases above return before this and skip soft-key
    // swapping and rotation.
    keyCode = mapKey(keyCode);

    if (vibrateOn) {
      if (keyCode == -6) {
        keyCode = -7;
      } else if (keyCode == -7) {
        keyCode = -6;
      }
    }
    // Rotation is applied after soft-key swapping, so at 180 degrees a vibrateOn swap is undone
    // again.
    if (currentState == 90) {
      // At 90 degrees: up becomes left, down right, left down, right up (MIDP UP=1, LEFT=2,
      // RIGHT=5, DOWN=6).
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

  public final int mapKey(int keyCode) {
    int gameAction = 0;
    try {
      // getGameAction throws for codes that are not valid keys; 0 then means no game action.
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
    // Key names are compared in lower case and checked before raw codes, so a named key wins over
    // its numeric code.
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
        return 8;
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
    // -11 counts as back only off device type 0, and 8 only when backspaceBack is set.
    if ((keyCode == -8) || (((keyCode == -11) && (BrowserPage.deviceType != 0))) || (((keyCode == 8) && (BrowserPage.backspaceBack))) || 
      (keyCode == -16) || (keyCode == -19) || (keyCode == -204))
    {
      return -7;
    }
    // Outside digit mode the keypad 2, 4, 5, 6, 8 act as up, left, fire, right, down.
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
    // Digits, '*' and '#' come back raw here rather than as game actions, so digit mode can still
    // see them.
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
    // Deleting the stores and setting storesCleared make the cleared history and URL lists
    // persist.
    BrowserPage.deleteStore("eurls");
    BrowserPage.deleteStore("h");
    BrowserPage.storesCleared = true;
    // The file-cache clear runs only on platform 4 and when class "f" is loaded.
    if ((Screens.platform == 4) && (isClassAvailable("f"))) {
      RmsFileStore.clearCache();
    }
    // The session is renewed only when both flags are set; it is closed and released before the
    // new one is created.
    if ((historyEnabled) && (daylightSaving) && (this.session != null)) {
      this.session.close();
      releaseSession();
      this.session = new BrowserSession();
    }
  }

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
    // A '#' press only arms digit mode and is consumed; the next key then goes through the branch
    // above (left/right end the mode as actions 125/126, other non-digit keys end it and pass
    // through).
    if ((!BrowserPage.noHashMode) && (gameAction == 35) && (!this.digitsRemapped)) {
      this.digitsRemapped = true;
      return;
    }

    // While the loading overlay is shown, any key only closes it.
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
            if ((this.currentPage == null) || (this.currentPage.appState == null) || 
              (!this.currentPage.appState.getName().equals(BrowserPage.text(36)))) {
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
          // While a panel is open, right or '6' on an entry whose sub-dialog is not yet open
          // becomes FIRE, so it opens that dialog.
          if (((gameAction == 5) || (gameAction == 54)) && (
            ((this.clipboardPage == null) && (this.footer.appState.itemText(this.footer.selectedIndex).equals(BrowserPage.text(103))))
            || ((this.dialogPanel == null) && (this.footer.appState.itemText(this.footer.selectedIndex).equals(BrowserPage.text(107))))
            || ((this.leftPanel == null) && (this.footer.appState.itemText(this.footer.selectedIndex).equals(BrowserPage.text(57))))
            || ((this.leftPanel != null) && (this.bottomLeftItem == null) && (this.leftPanel.appState.itemText(this.leftPanel.selectedIndex).equals(BrowserPage.text(56))))
            || ((this.leftPanel != null) && (this.bottomPanel == null) && (this.leftPanel.appState.itemText(this.leftPanel.selectedIndex).equals(BrowserPage.text(104))))
            || ((this.bottomRightItem == null) && (this.footer.appState.itemText(this.footer.selectedIndex).equals(BrowserPage.text(51))))
            || ((this.bottomRightItem != null) && (this.bookmarkPage == null) && (this.bottomRightItem.appState.itemText(this.bottomRightItem.selectedIndex).equals(BrowserPage.text(59))))
            || ((this.alertDialog == null) && (this.footer.appState.itemText(this.footer.selectedIndex).equals(BrowserPage.text(17))))
            || ((this.downItem == null) && (this.footer.appState.itemText(this.footer.selectedIndex).equals(BrowserPage.text(85))))
            || ((this.centerItem == null) && (this.footer.appState.itemText(this.footer.selectedIndex).equals(BrowserPage.text(86))))))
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
    // The key goes to exactly one receiver, the deepest open dialog first, so a dialog blocks its
    // parent panel and the page.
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
}
