package game;

import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.mainMenu(5);
        Thread.sleep(500);
        assertNotSame(Game.instance, MIDletBridge.getCurrentMIDlet());
    }
}
