package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * The screens a message returns to: the text screen whose text is pending, a form, a list.
 */
public class Navigator {
    public Displayable textScreen, formScreen, listScreen;

    // Back to the text screen, with the pending text in it when keepText is set.
    public final void restart(boolean keepText, boolean show) {
        if (keepText && textScreen instanceof TextBox && AppState.pendingText != null) {
            ((TextBox) textScreen).setString(new String(AppState.pendingText));
        }
        AppState.pendingText = null;
        if (show) {
            Screens.show(textScreen);
        }
    }
}
