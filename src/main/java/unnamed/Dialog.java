package unnamed;

/**
 * The dialog an error page came from; its type routes the way back.
 */
public class Dialog {
    public int type;

    public final void dismiss() {
        // pending J11
    }

    public final void retry() {
        // pending J11
    }
}
