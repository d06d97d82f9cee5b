/*
 * Edits one form field as a text box titled with the field's name, holding its value, and shares
 * the text screen's marking flag and the clipboard.
 */
package unnamed;

import javax.microedition.lcdui.TextBox;

/**
 * The text box that edits a form field's value.
 */
public class FieldEditor extends TextBox {
    public FormField field;

    public FieldEditor(FormField field) {
        // The capacity is at least 512 characters, or the value's length when longer, so a
        // 600-character value still fits whole.
        super(field.name, field.value, Math.max(512, field.value.length()), field.constraints());
        this.field = field;
    }

    public static boolean isMarking() {
        return TextScreen.marking;
    }

    public static String getClipboard() {
        return Screens.clipboard;
    }
}
