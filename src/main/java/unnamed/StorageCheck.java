package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * Tells the space left in the file store, with a warning when little is left unless the warning
 * was turned off.
 */
public class StorageCheck {
    public static final long LOW = 20000;
    public boolean warningEnabled = true;

    public final void checkFreeSpace() {
        long free = new RmsFileStore().getFreeSpace();
        boolean low = warningEnabled && free < LOW;
        Alert alert = new Alert(BrowserPage.getText(81), BrowserPage.formatNumber(free) + (low ? " !" : ""), null,
                low ? AlertType.WARNING : AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Screens.show(alert, Screens.mainView);
    }
}
