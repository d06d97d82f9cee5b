package unnamed;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the browser in MicroEmulator in this JVM, as its users start it, and reads the screen.
 */
final class Emulator {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = 53, DOWN = 56, UP = 50;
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

    // The screen shown, once the display has switched to one of this type.
    static <T> T shown(Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100 && !type.isInstance(Screens.display.getCurrent()); i++) {
            Thread.sleep(20);
        }
        return type.cast(Screens.display.getCurrent());
    }

    // The screen shown once the display has moved on from the one given.
    static <T> T next(Displayable previous, Class<T> type) throws InterruptedException {
        for (int i = 0; i < 100 && Screens.display.getCurrent() == previous; i++) {
            Thread.sleep(20);
        }
        return shown(type);
    }

    // Runs the command with this label on the screen, as its soft key would.
    static void command(Displayable screen, String label) throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(screen)).commandAction((Command) c, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " in " + commands.invoke(screen));
    }

    // Picks the list's selected entry, as its select key would.
    static void select(javax.microedition.lcdui.List list) throws Exception {
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(list)).commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    // Opens the options panel and moves to the item with this text.
    static void options(BrowserCanvas canvas, int item) {
        press(canvas, LEFT_SOFT);
        for (int i = 0; i < 20 && !canvas.footer.entry.itemText(canvas.footer.selectedIndex).equals(BrowserPage.getText(item)); i++) {
            press(canvas, DOWN);
        }
    }

    // Waits while the page loads.
    static void loaded(BrowserCanvas canvas) throws InterruptedException {
        for (int i = 0; i < 200 && (canvas.currentPage.isLoading() || canvas.currentPage.entry == null); i++) {
            Thread.sleep(20);
        }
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
