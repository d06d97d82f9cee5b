package unnamed;

/**
 * Sends a pending form again: the data to the address it was meant for.
 */
public class SubmitTask {
    private final BrowserCanvas canvas;
    private final String address, data;

    public SubmitTask(BrowserCanvas canvas, String address, String data, boolean post) {
        this.canvas = canvas;
        this.address = address;
        this.data = data;
    }

    // Sends the data to the address again, when there is one.
    public final void send() {
        if (address != null) {
            canvas.currentPage.load(address, false, true, null, data);
        }
    }
}
