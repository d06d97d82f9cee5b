package unnamed;

import multime.FakeDisplay;
import multime.FakeMIDlet;

/**
 * The MIDlet: static set-up, platform probes, then the canvas, whose start-up steps run on the
 * UI thread.
 */
public class Browser extends FakeMIDlet {
    public FakeDisplay display;
    // True while minimised, until the platform starts the MIDlet again.
    public boolean paused;
    private static BrowserCanvas canvas;

    public Browser() {
        display = FakeDisplay.getDisplay(this);
    }

    protected void startApp() {
        // A resume after minimising shows the canvas that is already running.
        paused = false;
        if (canvas != null) {
            display.setCurrent(canvas);
            return;
        }
        BrowserCanvas.staticClinitSuperClone();
        BrowserCanvas.initPlatform(this);
        Screens.display = display;
        canvas = new BrowserCanvas(this);
        display.callSerially(canvas);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        shutdown();
    }

    // Minimise: the MIDlet tells the platform it is paused, or asks to be resumed.
    public void suspend(boolean pause) {
        paused = pause;
        if (pause) {
            notifyPaused();
        } else {
            resumeRequest();
        }
    }

    // Stops the canvas timers and writes what is still unsaved; the canvas is then dropped.
    public static void shutdown() {
        if (canvas != null) {
            canvas.stopTimers();
            canvas.setClockRunning(false);
            if (canvas.scheduler != null) {
                canvas.scheduler.cancel();
            }
            canvas = null;
        }
        BrowserPage.flush();
    }
}
