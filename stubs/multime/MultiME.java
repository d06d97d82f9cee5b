// Stand-in for the multime framework: class registration, resources and record stores for the
// hosted MIDlet, and the global key hooks that hand each key to the canvas.
package multime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.misc.PublicKeys;

public final class MultiME {
    private static final Vector loaded = new Vector();

    private MultiME() {
    }

    public static void classLoaded(String name) {
        if (!loaded.contains(name)) {
            loaded.addElement(name);
        }
    }

    // Returns null when the resource is missing or is no image.
    public static Image createImage(String path, String cls) {
        InputStream in = MultiME.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            return Image.createImage(in);
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public static RecordStore openRecordStore(String name, boolean create, String cls) throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void deleteRecordStore(String name, String cls) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    public static void globalKeyPressed(Canvas canvas, int keyCode) {
        ((PublicKeys) canvas).__keyPressed(keyCode);
    }

    public static void globalKeyReleased(Canvas canvas, int keyCode) {
        ((PublicKeys) canvas).__keyReleased(keyCode);
    }

    public static void globalKeyRepeated(Canvas canvas, int keyCode) {
        ((PublicKeys) canvas).__keyRepeated(keyCode);
    }

    // The framework gets no command of its own here, so every command goes on to the listener.
    public static boolean previewCommandAction(CommandListener listener, Command cmd, Displayable screen) {
        return false;
    }
}
