package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the browser in MicroEmulator in this JVM, as its users start it, and reads the screen.
 */
final class Emulator {
    static final int LEFT_SOFT = -6, FIRE = 53, DOWN = 56;
    private static boolean started;

    private Emulator() {
    }

    // The canvas, once its start-up steps have all run.
    static synchronized BrowserCanvas start() throws InterruptedException {
        if (!started) {
            started = true;
            System.setProperty("java.awt.headless", "true");
            new Thread(() -> Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system",
                "unnamed.Browser"})).start();
        }
        // Screens is read only once the emulator has made the MIDlet, so its device is set.
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 200 && !(Screens.ready && Screens.mainView != null); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300);
        return Screens.mainView;
    }

    static void press(BrowserCanvas canvas, int... keys) {
        for (int key : keys) {
            canvas.__keyPressed(key);
            canvas.__keyReleased(key);
        }
    }

    // The screen as the canvas paints it, one int a pixel.
    static int[] screen(BrowserCanvas canvas) {
        int w = canvas.getWidth(), h = canvas.getHeight();
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        canvas.paint(g);
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    static boolean rowHas(int[] px, int width, int y, int x0, int x1, int color) {
        for (int x = x0; x < x1; x++) {
            if (px[y * width + x] == color) {
                return true;
            }
        }
        return false;
    }
}
