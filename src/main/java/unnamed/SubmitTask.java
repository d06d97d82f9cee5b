package unnamed;

/**
 * Sends a pending form again.
 */
public class SubmitTask {
    private final BrowserCanvas canvas;
    private final String address, data;

    public SubmitTask(BrowserCanvas canvas, String address, String data, boolean post) {
        this.canvas = canvas;
        this.address = address;
        this.data = data;
    }

    public final void send() {
        // pending J11
    }
}
