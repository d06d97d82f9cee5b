package unnamed;

/**
 * The dialog an error page came from; its type routes the way back.
 */
public class Dialog {
    public int type;

    // Closes the dialog and shows the page.
    public final void dismiss() {
        Screens.dialog = null;
        Screens.show(Screens.mainView);
    }

    // Sends the dialog's request again.
    public final void retry() {
        if (Screens.dialogSource instanceof String) {
            Screens.mainView.currentPage.load((String) Screens.dialogSource, true, false, null, null);
        }
    }
}
