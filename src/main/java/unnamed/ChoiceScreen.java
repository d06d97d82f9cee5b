package unnamed;

import javax.microedition.lcdui.List;

/**
 * The list that picks the options of a choice field.
 */
public class ChoiceScreen extends List {
    public FormField field;

    public ChoiceScreen(FormField field, int type) {
        super(field.name, type);
        this.field = field;
    }
}
