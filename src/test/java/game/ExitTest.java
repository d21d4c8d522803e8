package game;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.start();
        assertSame(Game.instance, MIDletBridge.getCurrentMIDlet());
        Phone.mainMenu(5);
        Thread.sleep(500);
        assertNotSame(Game.instance, MIDletBridge.getCurrentMIDlet());
    }
}
