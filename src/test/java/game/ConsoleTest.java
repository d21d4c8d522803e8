/*
 * Opens the console by typing canvas.cheatSequence and runs its commands: 05 then 0 adds the
 * amount that follows to gold, 05 then 1 takes it away, and 04 loads the stage whose number
 * follows. run enters a text, presses FIRE and checks that the text is cleared, and the tests
 * check gold, the stage, or the screen the right soft key returns to.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConsoleTest {

    /** Types # 5 3 4 9 * unless the console is open, then the text ('<' is LEFT), and runs it with FIRE. */
    static void run(GameCanvas canvas, String text) {
        // The loop stops as soon as the console is open, so a second run types only its text.
        for (int i = 0; i < canvas.cheatSequence.length && canvas.screenState != GameCanvas.STATE_CONSOLE; i++) {
            Phone.press(canvas.cheatSequence[i]);
        }
        assertEquals(GameCanvas.STATE_CONSOLE, canvas.screenState);
        for (int i = 0; i < text.length(); i++) {
            // Other characters are pressed as their own character codes.
            Phone.press(text.charAt(i) == '<' ? canvas.getKeyCode(Phone.LEFT) : text.charAt(i));
        }
        Phone.fire();
        assertEquals("", canvas.cheatText);
    }

    @Test
    public void theKeysOpenItAndTheRightSoftKeyReturns() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // The right soft key on the map opens the in-game menu, and that is where the console
        // returns.
        Phone.back();
        run(canvas, "12");
        Phone.back();
        assertEquals(GameCanvas.STATE_GAME_MENU, canvas.screenState);
    }

    @Test
    public void goldIsAddedAndTakenAndAMalformedTextChangesNothing() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // 05 0 100 adds 100 to the 0 gold of a new game.
        run(canvas, "050100");
        assertEquals(100, canvas.gold);
        // 05 1 30 takes 30, leaving 70.
        run(canvas, "05130");
        assertEquals(70, canvas.gold);
        // Neither incomplete text changes gold: the 71 below is 70 plus the 1 from 0501.
        run(canvas, "05");
        run(canvas, "0");
        // LEFT deletes the last digit, so this is 0501
        run(canvas, "05012<");
        assertEquals(71, canvas.gold);
        Phone.back();
        assertEquals(GameCanvas.STATE_MAP, canvas.screenState);
    }

    @Test
    public void aStageNumberLoadsThatStage() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // Start inside interior 101 to show that a stage load leaves it.
        MapTest.step(9, 39, Phone.UP);
        assertTrue(Phone.waitFor(GameCanvas.STATE_MAP, 5000));
        assertEquals(101, canvas.interiorMap);
        // 04 then 75 loads stage 75.
        run(canvas, "0475");
        Phone.back();
        assertTrue(Phone.waitFor(GameCanvas.STATE_MAP, 5000));
        assertEquals(75, canvas.chapter);
        assertEquals(0, canvas.interiorMap);
        assertEquals(12, canvas.mapWidth);
        // out of an interior the hero comes back at its door
        MapTest.assertHeroAt(canvas, 9, 39);
    }
}
