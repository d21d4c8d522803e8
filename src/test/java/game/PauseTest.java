/*
 * Checks pausing two ways: by replacing the canvas on the Display, and through the emulator's own
 * pauseApp and startApp. In both, a direction key does nothing while paused, and once the game
 * resumes the hero moves again, and in the first test the map track is restored.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void hidingPausesTheMapAndShowingResumesItWithItsTrack() throws Exception {
        GameCanvas canvas = Phone.newGame();
        Display display = Display.getDisplay(Game.instance);
        // a held key moves the hero on the map ticks, unless the game is paused
        int left = canvas.getKeyCode(Phone.LEFT);
        // A press without a release holds LEFT down.
        canvas.keyPressed(left);
        // Showing another screen hides the canvas.
        display.setCurrent(new Form("call"));
        assertTrue(Phone.waitUntil(() -> canvas.paused, 5000));
        // The map's track 1 is kept in resumeTrack while paused.
        assertEquals(1, canvas.resumeTrack);
        int row = canvas.cellGrid[0][1];
        canvas.keyPressed(canvas.getKeyCode(Phone.RIGHT));
        // Half a second with RIGHT pressed must leave the row unchanged.
        Thread.sleep(500);
        assertEquals(row, canvas.cellGrid[0][1]);
        // Clearing the track shows that resuming sets it back to track 1 by itself.
        canvas.currentTrack = -1;
        display.setCurrent(canvas);
        // The LEFT still held moves the hero to a lower row once he can walk again.
        assertTrue(Phone.waitUntil(() -> canvas.cellGrid[0][1] < row, 5000));
        canvas.keyReleased(left);
        assertFalse(canvas.paused);
        assertEquals(1, canvas.currentTrack);
    }

    @Test
    public void theEmulatorsPauseAndResumeGoOnWhereTheGameWas() throws Exception {
        GameCanvas canvas = Phone.newGame();
        MIDletBridge.getMIDletAccess(Game.instance).pauseApp();
        Phone.action(Phone.LEFT);
        // Paused, the key leaves the hero at (7, 44).
        MapTest.assertHeroAt(canvas, 7, 44);
        MIDletBridge.getMIDletAccess(Game.instance).startApp();
        assertTrue(Phone.waitUntil(() -> !canvas.paused, 5000));
        Phone.action(Phone.LEFT);
        Phone.settle();
        // After startApp the same key moves him to (7, 43).
        MapTest.assertHeroAt(canvas, 7, 43);
    }
}
