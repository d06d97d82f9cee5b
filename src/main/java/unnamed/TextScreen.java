package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * The text editor: a text box with a position of its own that Go to sets and Find moves
 * (position of total characters), and a mark from which the text up to the caret is copied into
 * the clipboard.
 */
public class TextScreen extends TextBox {
    public static boolean marking;
    public static int maxSize;
    public static String pendingUrl;
    public static Object context;
    public int count = 1, position = 1, total = 1;
    private int markStart;

    public TextScreen(String title, String text, int limit, int boxSize, int constraints) {
        super(title, text, boxSize, constraints);
        maxSize = getMaxSize();
        addCommand(BrowserCanvas.deleteCommand);
        addCommand(BrowserCanvas.menuCommand);
        addCommand(BrowserCanvas.backCommand2);
    }

    public static void clearClipboard() {
        Screens.clipboard = "";
    }

    // Brings the length the position counts against up to date.
    public final void commit() {
        total = count = Math.max(1, size());
        position = Math.min(position, count);
    }

    public final String getContent() {
        return getString();
    }

    // Sets the position, from 1.
    public final void jumpTo(int at) {
        commit();
        position = Math.max(1, Math.min(at, count));
    }

    public final void startMark() {
        markStart = getCaretPosition();
        marking = true;
    }

    public final void cancelMark() {
        marking = false;
    }

    // The text between the mark and the caret goes to the clipboard.
    public final void copyMark() {
        int end = Math.min(getCaretPosition(), size());
        Screens.clipboard = getString().substring(Math.min(markStart, end), Math.max(markStart, end));
        marking = false;
    }

    public final void paste(String text) {
        insert(text, getCaretPosition());
    }

    // Deletes the marked text, or without a mark all of it.
    public final void deleteText() {
        int end = Math.min(getCaretPosition(), size());
        if (marking) {
            delete(Math.min(markStart, end), Math.abs(end - markStart));
            marking = false;
        } else {
            delete(0, size());
        }
        commit();
    }

    // The screen's commands as a list, for devices that show few of them.
    public final void openMenu() {
        final TextScreen screen = this;
        final Command[] commands = {BrowserCanvas.backCommand2, BrowserCanvas.goToCommand, BrowserCanvas.cancelCommand,
            BrowserCanvas.sendCommand, BrowserCanvas.backCommand3};
        final List menu = new List(BrowserPage.getText(296), List.IMPLICIT);
        for (int i = 0; i < commands.length; i++) {
            menu.append(commands[i].getLabel(), null);
        }
        menu.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                Screens.show(screen);
                if (menu.getSelectedIndex() != -1) {
                    Screens.mainView.commandAction(commands[menu.getSelectedIndex()], screen);
                }
            }
        });
        Screens.show(menu);
    }

    public final void showAbout() {
        Screens.showInfo(BrowserPage.getText(479), getTitle() + '\n' + BrowserPage.text(311) + getContent().length(), this);
    }

    // Takes an address picked from a list: mode 0 puts it in place of the text, any other mode
    // inserts it at the caret.
    public final void save(String url, int mode) {
        if (mode == 0) {
            setString(url);
        } else {
            insert(url, getCaretPosition());
        }
    }

    // Moves the position to the next place of the text after it, from the top again when none
    // follows; false when the text is not there.
    final boolean find(String what) {
        commit();
        String text = getString().toLowerCase();
        int at = text.indexOf(what.toLowerCase(), position);
        if (at == -1) {
            at = text.indexOf(what.toLowerCase());
        }
        if (at != -1 && what.length() != 0) {
            jumpTo(at + 1);
        }
        return at != -1;
    }

    // The commands of the page shown as text: the source, the first, next and previous tag, and
    // saving to a file; false for any other command.
    final boolean run(Command cmd) {
        if (cmd == BrowserCanvas.sourceCommand) {
            Screens.settings.showTextPage(true, false);
        } else if (cmd == BrowserCanvas.firstTagCommand || cmd == BrowserCanvas.nextTagCommand
                || cmd == BrowserCanvas.prevTagCommand) {
            commit();
            String text = getString();
            int at = cmd == BrowserCanvas.firstTagCommand ? text.indexOf('<')
                    : cmd == BrowserCanvas.nextTagCommand ? text.indexOf('<', position)
                    : text.lastIndexOf('<', position - 3);
            if (at != -1) {
                jumpTo(at + 1);
            }
        } else if (cmd == BrowserCanvas.saveCommand) {
            RmsFileStore file = new RmsFileStore();
            // A file of its own beside the page's, in the current folder.
            file.setPath("/RMS:/" + Screens.currentDir + Screens.pageFileName() + ".txt");
            try {
                file.write(getContent().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        } else {
            return false;
        }
        return true;
    }
}
