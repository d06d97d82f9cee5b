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
    static void options(BrowserCanvas canvas, int item) throws InterruptedException {
        press(canvas, LEFT_SOFT);
        for (int i = 0; i < 20 && !canvas.footer.entry.itemText(canvas.footer.selectedIndex).equals(BrowserPage.getText(item)); i++) {
            press(canvas, DOWN);
        }
    }

    // Serves the pages given as path, body, path, body ... from this JVM; the result is the base
    // address. A path ending in .png is served as the image placeholder.
    static String serve(String... pages) throws java.io.IOException {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] out = path.endsWith(".png") ? BrowserPage.loadResource("/df.png") : null;
            for (int i = 0; out == null && i < pages.length; i += 2) {
                out = pages[i].equals(path) ? pages[i + 1].getBytes("UTF-8") : null;
            }
            ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
            if (out != null) {
                ex.getResponseBody().write(out);
            }
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Loads an address into the page shown and waits for it.
    static void visit(BrowserCanvas canvas, String address) throws InterruptedException {
        canvas.currentPage.load(address, false, true, null, null);
        loaded(canvas);
    }

    // Waits while the page loads.
    static void loaded(BrowserCanvas canvas) throws InterruptedException {
        for (int i = 0; i < 200 && (canvas.currentPage.isLoading() || canvas.currentPage.entry == null); i++) {
            Thread.sleep(20);
        }
    }

    // Runs the action on the UI thread, between paints, and waits for it; what it throws is
    // thrown here.
    static void ui(Runnable action) throws InterruptedException {
        final Object[] done = new Object[1];
        Screens.display.callSerially(() -> {
            try {
                action.run();
                done[0] = "";
            } catch (RuntimeException e) {
                done[0] = e;
            }
        });
        for (int i = 0; i < 200 && done[0] == null; i++) {
            Thread.sleep(10);
        }
        if (done[0] instanceof RuntimeException) {
            throw (RuntimeException) done[0];
        }
    }

    // Presses and releases each key on the UI thread, as the device does.
    static void press(BrowserCanvas canvas, int... keys) throws InterruptedException {
        for (int key : keys) {
            ui(() -> {
                canvas.__keyPressed(key);
                canvas.__keyReleased(key);
            });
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
