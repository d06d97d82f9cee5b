// Stand-in for the multime framework: wraps the MIDlet's Display with the members this program
// calls.
package multime;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class FakeDisplay {
    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(FakeMIDlet midlet) {
        return new FakeDisplay(Display.getDisplay(midlet));
    }

    public void setCurrent(Displayable next) {
        display.setCurrent(next);
    }

    public void setCurrent(Alert alert, Displayable next) {
        display.setCurrent(alert, next);
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public void callSerially(Runnable r) {
        display.callSerially(r);
    }

    public boolean vibrate(int millis) {
        return display.vibrate(millis);
    }

    public boolean flashBacklight(int millis) {
        return display.flashBacklight(millis);
    }

    public int numColors() {
        return display.numColors();
    }

    public int numAlphaLevels() {
        return display.numAlphaLevels();
    }
}
