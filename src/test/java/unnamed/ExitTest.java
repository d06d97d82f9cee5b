/*
 * Drives the running browser through its options panel to check that minimising pauses the MIDlet
 * and exiting destroys it; the tests run in name order, so minimising is checked before exit ends
 * the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

// Minimise [72] and exit, both from the options panel of the left soft key.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    @Test
    public void a_minimiseHidesTheBrowser() throws Exception {
        BrowserCanvas canvas = Emulator.start();
        Browser browser = (Browser) MIDletBridge.getCurrentMIDlet();
        assertFalse(browser.paused);
        Emulator.options(canvas, 72);
        Emulator.press(canvas, Emulator.FIRE);
        // Gives the pause time to take effect before the flag is read.
        Thread.sleep(300);
        assertTrue(browser.paused);
    }

    @Test
    public void b_exitDestroysTheMidlet() throws Exception {
        BrowserCanvas canvas = Emulator.start();
        Emulator.options(canvas, 28);
        Emulator.press(canvas, Emulator.FIRE);
        Thread.sleep(300);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Browser);
    }
}
