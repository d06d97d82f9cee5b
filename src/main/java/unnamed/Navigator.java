package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * The screens a restart with pending text returns through.
 */
public class Navigator {
    public Displayable textScreen, formScreen, listScreen;

    public final void restart(boolean keepText, boolean show) {
        // pending J23
    }
}
