/*
 * Drives the game's MIDlet through the Phone helper and checks its start-up: one test asserts that
 * splash, title and main menu were all seen, while the other pauses and resumes the MIDlet
 * mid-splash and still expects the title.
 */
package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void theMidletStartsRunsItsStartUpStepsAndReachesTheMainMenu() throws Exception {
        Phone.start();
        assertTrue("splash", Phone.sawSplash);
        assertTrue("title", Phone.sawTitle);
        assertTrue("main menu after a key", Phone.sawMainMenu);
    }

    @Test
    public void aPauseDuringTheSplashStillReachesTheTitle() throws Exception {
        GameCanvas canvas = Phone.start();
        // the splash's own steps again; the pause holds step -3 until the splash tick has come
        canvas.setSteps(new int[]{-1, -2, -3});
        assertTrue(Phone.waitFor(GameCanvas.STATE_SPLASH, 5000));
        // Pausing only after the splash state is reached puts the pause inside the splash rather
        // than before it.
        MIDletBridge.getMIDletAccess(Game.instance).pauseApp();
        Thread.sleep(2000);
        MIDletBridge.getMIDletAccess(Game.instance).startApp();
        assertTrue(Phone.waitFor(GameCanvas.STATE_TITLE, 15000));
    }
}
