package unnamed;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

/**
 * A field of a page's form: its name, value and kind (t text, p password, h hidden, b submit,
 * c checkbox, r radio, s choice), where it submits to, and for choices the options, shown in
 * pages of 50.
 */
public class FormField {
    public static Font font;
    public String name, value = "", encoded, target;
    public char kind;
    public boolean multiple, checked;
    public int optionCount, page, index;
    // The first option of each page of 50.
    public int[] pages = new int[1];
    private String[] labels = new String[0], values = new String[0];
    private boolean[] selected = new boolean[0];
    // What the field held before its last edit, for undo.
    private String before;
    private boolean[] selectedBefore;

    public final void setOptions(Vector options) {
        optionCount = options.size();
        labels = new String[optionCount];
        values = new String[optionCount];
        selected = new boolean[optionCount];
        for (int i = 0; i < optionCount; i++) {
            Object[] o = (Object[]) options.elementAt(i);
            labels[i] = (String) o[0];
            values[i] = o[1] == null ? labels[i] : (String) o[1];
            selected[i] = o[2] == Boolean.TRUE;
        }
        if (!multiple && optionCount > 0 && indexOf(true) == -1) {
            selected[0] = true;
        }
        pages = new int[Math.max(1, (optionCount + 49) / 50)];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = i * 50;
        }
    }

    private int indexOf(boolean on) {
        for (int i = 0; i < selected.length; i++) {
            if (selected[i] == on) {
                return i;
            }
        }
        return -1;
    }

    // How the field reads in the page.
    public final String label() {
        switch (kind) {
            case 'p':
                return "[" + "********".substring(0, Math.min(8, value.length())) + "]";
            case 'b':
                return "[ " + (value.length() == 0 ? BrowserPage.getText(91) : value) + " ]";
            case 'c':
            case 'r':
                return (checked ? "[x] " : "[ ] ") + (name == null ? "" : name);
            case 's':
                StringBuffer b = new StringBuffer("[");
                for (int i = 0; i < optionCount; i++) {
                    if (selected[i]) {
                        b.append(b.length() > 1 ? ", " : "").append(labels[i]);
                    }
                }
                return b.append(" v]").toString();
            default:
                return "[" + value + "]";
        }
    }

    // Opens the editor of a text field or the list of a choice at its current page.
    public final void show(BrowserCanvas canvas, int from) {
        before = value;
        selectedBefore = new boolean[selected.length];
        System.arraycopy(selected, 0, selectedBefore, 0, selected.length);
        if (kind == 's') {
            ChoiceScreen list = new ChoiceScreen(this, multiple ? Choice.MULTIPLE : Choice.IMPLICIT);
            int start = pages[page], end = Math.min(optionCount, start + 50);
            for (int i = start; i < end; i++) {
                list.append(labels[i], null);
                if (multiple) {
                    list.setSelectedIndex(i - start, selected[i]);
                }
            }
            if (!multiple && optionCount > 50) {
                list.append(BrowserPage.getText(104), null);
            }
            if (multiple) {
                list.addCommand(BrowserCanvas.footerFont);
            }
            list.addCommand(BrowserCanvas.cancelCommand2);
            list.setCommandListener(canvas);
            Screens.show(list);
        } else {
            FieldEditor editor = new FieldEditor(this);
            editor.addCommand(BrowserCanvas.footerFont);
            editor.addCommand(BrowserCanvas.backCommand3);
            editor.setCommandListener(canvas);
            Screens.show(editor);
        }
    }

    // The text box constraints of the field's kind.
    final int constraints() {
        return kind == 'p' ? TextField.PASSWORD : TextField.ANY;
    }

    // The options of the page shown, multiple choice.
    public final void setSelected(boolean[] flags) {
        for (int i = 0; i < flags.length && pages[page] + i < optionCount; i++) {
            selected[pages[page] + i] = flags[i];
        }
    }

    // The option picked on the page shown, single choice.
    public final void setSelected(int index) {
        if (index < 0 || pages[page] + index >= optionCount) {
            return;
        }
        for (int i = 0; i < optionCount; i++) {
            selected[i] = false;
        }
        selected[pages[page] + index] = true;
    }

    // A checkbox flips; a radio button is checked and the others of its name are not.
    final void toggle(FormField[] form) {
        before = null;
        for (int i = 0; kind == 'r' && i < form.length; i++) {
            if (form[i].kind == 'r' && form[i].name != null && form[i].name.equals(name)) {
                form[i].checked = false;
                form[i].encoded = null;
            }
        }
        checked = kind == 'r' || !checked;
        encoded = null;
    }

    // Back to what the field held before its last edit; false when there is nothing to undo.
    final boolean undo() {
        if (before == null) {
            return false;
        }
        value = before;
        selected = selectedBefore;
        before = null;
        encoded = null;
        return true;
    }

    final String encode() {
        StringBuffer b = new StringBuffer();
        if (kind == 's') {
            for (int i = 0; i < optionCount; i++) {
                if (selected[i]) {
                    b.append(b.length() == 0 ? "" : "&").append(escape(name)).append('=').append(escape(values[i]));
                }
            }
        } else if (kind != 'c' && kind != 'r' || checked) {
            b.append(escape(name)).append('=').append(escape(value));
        }
        return b.toString();
    }

    // URL encoding of the UTF-8 bytes: letters, digits and -_.* stay, a space is '+'.
    static String escape(String s) {
        StringBuffer b = new StringBuffer();
        try {
            byte[] bytes = s.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int c = bytes[i] & 0xFF;
                if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*".indexOf(c) != -1) {
                    b.append((char) c);
                } else if (c == ' ') {
                    b.append('+');
                } else {
                    b.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
                }
            }
        } catch (UnsupportedEncodingException e) {
        }
        return b.toString();
    }
}
