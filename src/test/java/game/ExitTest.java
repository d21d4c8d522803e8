/*
 * Checks that main menu entry 5 ends the MIDlet: within five seconds MicroEmulator's current
 * MIDlet is no longer Game.instance.
 */
package game;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        assertSame(Game.instance, MIDletBridge.getCurrentMIDlet());
        Phone.mainMenu(5);
        assertTrue(Phone.waitUntil(() -> Game.instance != MIDletBridge.getCurrentMIDlet(), 5000));
    }
}
