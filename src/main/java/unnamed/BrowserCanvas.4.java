package unnamed;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

public class BrowserCanvas extends Canvas implements CommandListener, Runnable, PublicKeys {
    public boolean dirty2;
    private Image backBuffer;
    public static boolean debugMode;
    public static boolean exiting;
    public boolean hasFocus;
    public PageStore currentItem;
    public static MenuItem mainMenu;
    public static MenuItem fontPack;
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
    public boolean busy2;
    public static MenuItem confirmMenu;
    public static MenuItem bodyFont2;
    public static MenuItem labelFont;
    public static MenuItem hintFont;
    public static MenuItem editMenu;
    public static MenuItem dialogMenu;
    public static MenuItem buttonFont;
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
    public FakeDisplay display;
    public BrowserPage currentPage;
    public Timer pageTimer;
    public boolean isPaused;
    public BrowserPage footer;
    private BrowserPage bookmarkPage;
    public Browser browser;
    public static boolean flagT;
    private static MenuItem bigFont;
    private static MenuItem altLeftAction;
    public static MenuItem backAction;
    public static MenuItem backCommand3;
    private static MenuItem defaultLeft;
    private static MenuItem copyMenu;
    private static MenuItem defaultRight;
    private static MenuItem backMenu;
    public static MenuItem cancelCommand2;
    public static MenuItem listFont;
    public static MenuItem goToPageCommand;
    public static MenuItem captionFont;
    public static MenuItem footerFont;
    public static MenuItem formMenu;
    public static MenuItem infoFont;
    public static MenuItem frameMenu;
    public static MenuItem cookieMenu;
    private MenuItem lastCommand;
    public boolean ignoreNextCommand;
    private Vector historyStack;
    public String hintText;
    public String errorText;
    private int pageIndex2;
    public Timer scheduler;
    public FormField linkEntry;
    public FormField searchEntry;
    private TextScreen defaultRequest;
    private Command addItemCommand;
    private List historyList;
    public static int appState;
    private Command backToListCommand;
    private Command cmdOpen;
    private Command cmdEdit;
    private Command homeCommand;
    private Command bookmarkCommand;
    private List bookmarkList;
    public TextScreen bookmarkOwner;
    private TextScreen editForm;
    private boolean dirty;
    private int editIndex;
    {
        dirty2 = false;
        editIndex = -1;
    }

    
    public void commandAction(Command cmd, Displayable screen) {
        // When the preview hook consumes the command nothing else runs, so a pending
        // ignoreNextCommand stays set for the following command.
        if (MultiME.previewCommandAction(this, cmd, screen))
            return;
        
        // The flag is cleared before returning, so exactly one command is dropped per setting.
        if (ignoreNextCommand) {
            ignoreNextCommand = false;
            return;
        }
        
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
        
        // editForm is a TextScreen, so any command other than these two falls through to the
        // TextScreen handling below.
        if (screen == editForm) {
            if (cmd == homeCommand) {
                // Overwrite the edited slot only when both the dirty flag and an index are set;
                // otherwise append. Both are reset afterwards, so a later save appends unless they
                // are set again.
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
                    // Without a selection, SELECT does nothing.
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
                    // The list and its commands are dropped so they are rebuilt next time. Until
                    // then these comparisons never match.
                    cmdOpen = null;
                    bookmarkCommand = null;
                    cmdEdit = null;
                    bookmarkList = null;
                    Screens.show(bookmarkOwner);
                    return;
                }
                if (cmd == cancelCommand) {
                    if (currentPage != null) {
                        currentItem = currentPage.store;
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
        
        if (screen instanceof TextScreen) {
            TextScreen editor = (TextScreen) screen;
            
            if (cmd == backCommand) {
                editor.startMark();
                // Commands are removed before being re-added, so the set reflects the new mark and
                // clipboard state. Adding a command already on a Displayable has no effect in
                // MIDP.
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
                if (cmd == backCommand2) {
                    editor.commit();
                    
                    // With 120 characters, position 3 and total 10, this reads text(311) + "120",
                    // a newline, then text(312) + "3/10".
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
                if (cmd == exitCommand) {
                    // Pending edits are committed before the rename box opens.
                    editor.commit();
                    showRenameBox(editor);
                    return;
                }
            }
            
            // These two are checked after the chain above, and only an unmatched command can equal
            // them.
            if (cmd == cancelCommand) {
                editor.commit();
                showTextDialog(editor);
                return;
            }
            if (cmd == cmdMenu) {
                editor.commit();
                // The text is handed over as a char array before the submit. There is no return,
                // so general dispatch and updateCommands still run.
                PageStore.pendingText = editor.getContent().toCharArray();
                Screens.submitText(false);
            }
        } else if (screen == numberInputBox && bookmarkOwner != null) {
            if (cmd == footerFont) {
                // Integer.parseInt throws NumberFormatException on empty or non-numeric text, and
                // nothing here catches it. Any other command just closes the box.
                bookmarkOwner.jumpTo(Integer.parseInt(numberInputBox.getString()));
            }
            // Any command closes the number box and returns to the screen that owns it.
            numberInputBox = null;
            Screens.show(bookmarkOwner);
            return;
        }
        
        if (cmd == mainMenu) {
            // A restart happens only when submitted text is pending.
            if (PageStore.pendingText != null) {
                Screens.clear();
                Screens.navigator.restart(true, true);
            }
        } else if (cmd == fontPack) {
            if (Screens.navigator != null) {
                Screens.navigator.textScreen = null;
            }
            if (Screens.dialog != null) {
                // With a dialog open it is marked as type 9 and dismissed. Without one, the dialog
                // flags and pending text are cleared by hand.
                Screens.dialog.type = 9;
                Screens.dialog.dismiss();
            } else {
                Screens.inDialog = false;
                Screens.returnToCanvas = false;
                PageStore.pendingText = null;
                // This re-enters the full back handling as if it came from the canvas. Afterwards
                // this call goes on and ends in updateCommands.
                commandAction(backCommand3, this);
            }
        }
        
        // This is null whenever no page is shown. Later branches test it before use.
        PageStore pageStore = currentPage == null 
                ? null : currentPage.store;

        // These three return early and skip updateCommands.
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
        
        if (cmd != editMenu && cmd != bigFont && cmd != backAction) {
            // Event 8 goes to exactly one panel, the first non-null one in this order, with the
            // footer last.
            if (cmd == altLeftAction) {
                // the innermost open panel gets the event first
                if (downItem != null) {
                    downItem.sendEvent(8, 0);
                } else if (centerItem != null) {
                    centerItem.sendEvent(8, 0);
                } else if (alertDialog != null) {
                    alertDialog.sendEvent(8, 0);
                } else if (choiceDialog != null) {
                    choiceDialog.sendEvent(8, 0);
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
                if (cmd == listFont) {
                    if (pageStore != null && currentPage != null) {
                        // The first matching flag wins in this order. With no flag set, the
                        // command does nothing.
                        if (pageStore.isLocal) {
                            resetStartPage();
                            openPage(48);
                        } else if (pageStore.isCached) {
                            BrowserPage.loadCached(pageIndex2);
                            openPage(36);
                        } else if (pageStore.isSaved) {
                            BrowserPage.loadSaved(pageIndex2);
                            openPage(18);
                        } else if (pageStore.isPost) {
                            showWaitScreen(true);
                            
                            // The load callback runs only when the store is neither busy nor
                            // blocked. Otherwise the page is just shown again.
                            if (!PageStore.busy && !PageStore.blocked) {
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
                            // Background refresh runs on its own thread after the page is shown.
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
                    hasFocus = false;
                    if (currentPage != null && currentPage.store != null) {
                        if (currentPage.store.isLocal) {
                            openPage(36);
                        } else if (currentPage.store.isCached) {
                            openPage(36);
                        } else if (currentPage.store.isSaved) {
                            openPage(18);
                        } else if (currentPage.store.isDialog) {
                            Screens.dialog.dismiss();
                        } else {
                            currentPage.show();
                        }
                    }
                } else if (cmd == captionFont && currentPage != null && pageStore != null) {
                    FormField currentLink;
                    // With no focused field the command returns without updating commands.
                    if ((currentLink = currentPage.getField(currentPage.focusIndex)) == null) {
                        return;
                    }
                    String target = currentLink.target;
                    String data = BrowserPage.encodeForm(pageStore.fields, currentLink);
                    
                    // A field without its own target submits to the page's base address.
                    currentPage.load(target == null ? pageStore.baseAddress : target, false, true,
                            pageStore.baseAddress, data);
                } else if (cmd == defaultLeft && currentPage != null) {
                    // The refresh task is stopped before loading is stopped, then layout and paint
                    // are redone.
                    if (RefreshTask.active) {
                        RefreshTask.setActive(false);
                    }
                    currentPage.stopLoading();
                    relayout();
                    refreshView();
                } else if (cmd != cancelCommand2 && (cmd != backCommand3 || !(screen instanceof TextBox))) {
                    if (cmd == backMenu && browser != null) {
                        // The return skips updateCommands once the MIDlet has told the platform it
                        // is destroyed.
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
                                // With 5 entries, list index 0 removes stack element 4 and index 4
                                // removes element 0. An out-of-range index is swallowed and
                                // showHistory still rebuilds the list.
                                try {
                                    // the list shows the newest entry first
                                    historyStack.removeElementAt(
                                            historyStack.size() - index - 1);
                                    list.delete(index);
                                    // History is saved only after both the stack and the list have
                                    // dropped the entry.
                                    BrowserPage.saveHistory(historyStack);
                                } catch (ArrayIndexOutOfBoundsException e) {
                                }
                                showHistory();
                            }
                        } else if (cmd == backCommand3) {
                            if (pageStore != null && currentPage != null && pageStore.isErrorPage) {
                                // An error page opens page 83 and stops here.
                                openPage(83);
                                return;
                            }
                            
                            // Any load in progress is marked finished and the pending request
                            // reset before the screen is chosen.
                            PageStore.loading = false;
                            PageStore.pendingRequest = -1;
                            
                            if (pageStore != null && currentPage != null && pageStore.isDisplayable
                                    && !isPaused && !busy2) {
                                // Leaving the page at address 130 resets appState and drops the
                                // panel, unless keepPanel asks to keep it.
                                if (currentPage.store != null
                                        && currentPage.store.getAddress().equals(BrowserPage.address(130))
                                        && !Screens.keepPanel) {
                                    appState = 0;
                                    Screens.panel = null;
                                }
                                
                                if (PageStore.needsRefresh) {
                                    PageStore.needsRefresh = false;

                                    // Stopping the clock before starting it restarts it. Calling
                                    // only the second line could leave it running without a
                                    // restart.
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
                                // While paused or busy, back cancels pending work instead of
                                // switching screens.
                                cancelPending();
                            }
                        } else if (cmd == defaultRight) {
                            showHistory();
                        } else if (cmd == cookieMenu) {
                            if (defaultRequest != null && display != null
                                    && display.getCurrent() == defaultRequest) {
                                defaultRequest.setString("www.");
                            }
                        } else if (cmd == dialogMenu && currentPage != null && currentPage.store != null) {
                            TextScreen.context = Screens.pageContext;
                        }
                    } else {
                        // This is the screen shown at the end. The List branch replaces it with
                        // the address box.
                        Displayable displayable = this;
                        
                        if (screen instanceof FieldEditor && currentPage != null) {
                            FieldEditor fieldEditor;
                            if ((fieldEditor = (FieldEditor) screen) == null || fieldEditor.field == null) {
                                return;
                            }
                            fieldEditor.field.value = fieldEditor.getString();
                            // Clearing the cached encoding makes the new value get encoded again
                            // on submit.
                            fieldEditor.field.encoded = null;
                            if (fieldEditor.field.target != null && fieldEditor.field.target.equals("search:///")) {
                                searchEntry = fieldEditor.field;
                                // The query carries only this field, followed by "&source=" and
                                // the search source.
                                String query = BrowserPage.encodeForm(new FormField[]{searchEntry}, null);
                                String data = new StringBuffer().append(query).append("&source=")
                                        .append(BrowserPage.searchSource).toString();
                                currentPage.load("search:///", false, true, null, data);
                            }
                            // Returning here skips both the direct submit below and the final
                            // screen switch. If the target was the search address, the search load
                            // above has already started.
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
                                // Pages wrap around. With 3 pages, page 2 moves to 0.
                                field.page = (field.page + 1) % field.pages.length;
                                field.show(this, 0);
                                return;
                            }
                            if (currentPage != null && choice != null) {
                                currentPage.submit(choice.field);
                            }
                        } else if (screen instanceof List) {
                            List list;
                            if ((list = (List) screen) == null) {
                                return;
                            }
                            int index;
                            if ((index = list.getSelectedIndex()) != -1 && defaultRequest != null) {
                                defaultRequest.setString(list.getString(index));
                            }
                            addItemCommand = null;
                            // A picked suggestion is copied into the address box, which is then
                            // shown in place of the canvas.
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
                            // This alert lasts 50 ms and returns before the full-screen and
                            // screen-switch steps below.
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
                        
                        // Full-screen mode is restored before the canvas or address box is shown.
                        if (BrowserPage.fullScreen) {
                            this.setFullScreenMode(true);
                        }
                        
                        if (display != null) {
                            Screens.show(displayable);
                        }
                    }
                } else if (!(screen instanceof TextBox) && !(screen instanceof ChoiceScreen)) {
                    if (screen instanceof List && display != null) {
                        // Leaving a suggestion list returns to the address box.
                        addItemCommand = null;
                        Screens.show(defaultRequest);
                    } else if (currentPage != null) {
                        // Before routing by dialog type, the error state is cleared so the page is
                        // no longer treated as an error page.
                        if (currentPage.store != null && currentPage.store.isErrorPage) {
                            currentItem = null;
                            BrowserPage.errorCode = -1;
                            if (Screens.navigator != null) {
                                Screens.navigator.textScreen = null;
                            }
                            Screens.inDialog = false;
                            Screens.returnToCanvas = false;
                            currentPage.store.isErrorPage = false;
                            
                            // Each of these dialog types routes back to its own screen and
                            // returns. Type 16 only clears the dialog and its source, then shows
                            // the page below.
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
                                Screens.canvas.openPage(114);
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
                    // Cancelling a TextBox or choice screen returns straight to the canvas.
                    if (BrowserPage.fullScreen) {
                        this.setFullScreenMode(true);
                    }
                    if (display != null) {
                        Screens.show(this);
                    }
                }
            } else {
                // The reload sends the current form fields with the page's own address.
                showWaitScreen(true);
                currentPage.reloading = true;
                currentPage.load(pageStore.getAddress(), false, false, null,
                        BrowserPage.encodeForm(pageStore.fields, null));
            }
        } else if (isPaused) {
            // While paused, the three panel commands act as back.
            commandAction(backCommand3, screen);
        } else {
            if (cmd == bigFont) {
                openOptionsPanel(true);
            } else if (cmd == backAction) {
                if (currentPage != null && currentPage.store != null
                        && currentPage.store.getAddress().equals(BrowserPage.address(36))) {
                    openHelpPanel(true);
                } else {
                    openStartPanel(true);
                }
            } else if (cmd == editMenu) {
                openSettingsPanel(true);
            }
            // After a panel opens, backCommand3 is remembered as the last command.
            lastCommand = backCommand3;
        }
        // Only paths that did not return reach this point.
        updateCommands();
    }
    
    /**
     * The page store and the owning editor are remembered before screen 9 opens.
     */
    private void showTextDialog(TextScreen screen) {
        if (currentPage != null) {
            currentItem = currentPage.store;
        }
        bookmarkOwner = screen;
        Screens.showScreen(9);
    }
    
    /**
     * This removes every editing and clipboard command. Removing one that is absent has no effect
     * in MIDP. homeCommand, backToListCommand, copyCommand and aboutCommand are left in place.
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
    
    public final void addCommands(TextScreen screen) {   // find proper commands
        // The clipboard state picks the commands. With nothing marked and an empty clipboard, only
        // start-mark is offered. A filled clipboard offers paste and clear. Marking with an empty
        // clipboard offers copy and cancel.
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
        // The bookmark edit form gets only save and back besides the clipboard commands.
        if (screen == editForm) {
            screen.addCommand(homeCommand);
            screen.addCommand(backToListCommand);
            return;
        }
        
        // While returning to the canvas, footerFont is not offered.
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
            
            // The history command appears only when history is non-empty.
            if (historyStack != null && !historyStack.isEmpty()) {
                screen.addCommand(defaultRight);
            }
        }
    }
}
