package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * The file manager: lists a folder of the record store file system (Screens.currentDir), by name
 * or by size; a folder picked opens, a file picked opens as a page in the owner canvas.
 */
public class FileManager implements CommandListener {
    public BrowserCanvas owner, defaultOwner;
    private final FileBackend files = new RmsFileStore();
    private final Command back = new Command(BrowserPage.getText(1), Command.BACK, 1);
    private List list, options, marks;
    private TextBox folderName;
    private String[] names = new String[0];
    private boolean bySize;

    private String path(String name) {
        return "/RMS:/" + Screens.currentDir + name;
    }

    // Lists the current folder; when a sort was asked for, by size or by name.
    public final void open() {
        files.setPath(path(""));
        names = files.list();
        if (Screens.sortRequested) {
            for (int i = 1; i < names.length; i++) {
                for (int j = i; j > 0 && compare(names[j - 1], names[j]) > 0; j--) {
                    String t = names[j];
                    names[j] = names[j - 1];
                    names[j - 1] = t;
                }
            }
        }
        list = new List("RMS:/" + Screens.currentDir, List.IMPLICIT);
        for (int i = 0; i < names.length; i++) {
            list.append(names[i], null);
        }
        list.addCommand(back);
        list.setCommandListener(this);
        Screens.show(list);
    }

    private int compare(String a, String b) {
        if (!bySize) {
            return a.compareTo(b);
        }
        files.setPath(path(a));
        long sa = files.getSize2();
        files.setPath(path(b));
        return sa < files.getSize2() ? -1 : sa > files.getSize2() ? 1 : 0;
    }

    public final void sort(boolean bySize, boolean descending) {
        this.bySize = bySize;
        open();
        Screens.sortRequested = false;
    }

    // The name of the entry picked in the list, or null.
    final String selected() {
        return list == null || list.getSelectedIndex() == -1 ? null : list.getString(list.getSelectedIndex());
    }

    // Size and date of the entry picked, and the space left.
    public final void showMore() {
        String name = selected();
        if (name == null) {
            return;
        }
        files.setPath(path(name));
        String size = name.endsWith("/") ? "" : BrowserPage.formatNumber(files.getSize2()) + '\n';
        Screens.showInfo(name, size + BrowserCanvas.formatTimestamp(files.lastModified(), true) + '\n'
                + BrowserPage.formatNumber(files.getFreeSpace()), list);
    }

    // What can be done with the entry picked: delete it, or make a new folder here.
    public final void showOptions() {
        options = new List(BrowserPage.getText(73), List.IMPLICIT);
        options.append(BrowserPage.getText(182), null);
        options.append(BrowserPage.getText(478), null);
        options.addCommand(back);
        options.setCommandListener(this);
        Screens.show(options);
    }

    // The space left in the file store.
    public final void showToast() {
        Alert alert = new Alert(BrowserPage.getText(74), BrowserPage.formatNumber(files.getFreeSpace()), null, AlertType.INFO);
        Screens.show(alert, list != null ? (Displayable) list : owner);
    }

    // The bookmarks, one of which opens in the owner canvas.
    public final void showBookmarks() {
        marks = new List(BrowserPage.getText(77), List.IMPLICIT);
        for (int i = 0; i < BrowserPage.bookmarks.size(); i++) {
            Object[] b = (Object[]) BrowserPage.bookmarks.elementAt(i);
            if (b[0] != null) {
                marks.append((String) b[0], null);
            }
        }
        marks.addCommand(back);
        marks.setCommandListener(this);
        Screens.show(marks);
    }

    // Back to the top folder, unsorted.
    public final void reset() {
        Screens.currentDir = "";
        Screens.sortRequested = false;
        bySize = false;
        open();
    }

    // Opens the entry picked: a folder in the list, a file as a page.
    final void openSelected(boolean asFolder) {
        String name = selected();
        if (name != null && asFolder == name.endsWith("/")) {
            if (asFolder) {
                Screens.currentDir += name;
                open();
            } else {
                Screens.fileName = name;
                Screens.show(owner);
                owner.currentPage.load("rms:/" + Screens.currentDir + name, false, true, null, null);
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (d == marks) {
            if (c == List.SELECT_COMMAND && marks.getSelectedIndex() != -1) {
                Screens.show(owner);
                owner.handleLink(marks.getString(marks.getSelectedIndex()), null, null);
            } else {
                open();
            }
        } else if (d == options) {
            String name = selected();
            if (c == List.SELECT_COMMAND && options.getSelectedIndex() == 0 && name != null) {
                files.setPath(path(name));
                files.delete();
                open();
            } else if (c == List.SELECT_COMMAND && options.getSelectedIndex() == 1) {
                folderName = new TextBox(BrowserPage.getText(478), "", 32, 0);
                folderName.addCommand(new Command(BrowserPage.getText(0), Command.OK, 1));
                folderName.addCommand(back);
                folderName.setCommandListener(this);
                Screens.show(folderName);
            } else {
                open();
            }
        } else if (d == folderName) {
            if (c != back && folderName.getString().length() != 0) {
                files.setPath(path(folderName.getString() + "/"));
                files.create();
            }
            open();
        } else if (c == List.SELECT_COMMAND) {
            String name = selected();
            openSelected(name != null && name.endsWith("/"));
        } else if (Screens.currentDir.length() != 0) {
            String dir = Screens.currentDir.substring(0, Screens.currentDir.length() - 1);
            Screens.currentDir = dir.substring(0, dir.lastIndexOf('/') + 1);
            open();
        } else {
            Screens.show(owner);
        }
    }
}
