package unnamed;

import java.util.TimerTask;

/**
 * The canvas's timed and background work, one kind per type: 0 repaints, 1 closes the loading
 * overlay, 2 repeats a held key, 3 ticks the clock, 4 submits a field after the loading alert,
 * 7 reloads the page in the background.
 */
public class RefreshTask extends TimerTask {
    // True while a background reload runs.
    public static boolean active;
    private final BrowserCanvas canvas;
    private final int type;
    public FieldEditor editor;

    public RefreshTask(BrowserCanvas canvas, int type) {
        this.canvas = canvas;
        this.type = type;
    }

    public static void setActive(boolean on) {
        active = on;
    }

    public void run() {
        switch (type) {
            case 0:
                canvas.repaint();
                break;
            case 1:
                canvas.closeOverlay();
                break;
            case 2:
                // The held key acts again until its release clears isLoading.
                if (canvas.isLoading) {
                    canvas.handleKeyAction(canvas.pendingAction,
                            (int) (System.currentTimeMillis() - canvas.keyRepeatStart));
                } else {
                    cancel();
                    canvas.refreshTask = null;
                }
                break;
            case 3:
                canvas.refreshTitle();
                canvas.repaintBottomBar();
                break;
            case 4:
                canvas.currentPage.submit(editor.field);
                break;
            case 7:
                setActive(true);
                AppState doc = canvas.currentPage.entry;
                canvas.currentPage.load(doc.getAddress(), true, false, null, (String) doc.owner[3]);
                setActive(false);
                break;
            default:
                break;
        }
    }
}
