/*
 * Walks the hero to set cells and presses a direction to exercise what the opening stage's cells
 * do: talking, chests, switches, doors and gates. step places him with Phone.walkTo and then
 * presses one direction, and assertHeroAt reads his cell from cellGrid[0]. Each test checks the
 * screen state, dialog lines, bag, gold, flags or cellData that follow.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest {

    /**
     * The direction pressed after placing the hero acts on the neighbouring cell, or moves him
     * there if it is free.
     */
    static void step(int col, int row, int action) throws Exception {
        Phone.walkTo(col, row);
        Phone.action(action);
    }

    /**
     * cellGrid[0] is the hero: value 0 is his column and value 1 his row.
     */
    static void assertHeroAt(GameCanvas canvas, int col, int row) {
        assertEquals(col, canvas.cellGrid[0][0]);
        assertEquals(row, canvas.cellGrid[0][1]);
    }

    @Test
    public void talkingPlaysTheScriptAndReturnsToWalking() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // LEFT from (4, 36) talks to a neighbour, and the hero stays on his cell.
        step(4, 36, Phone.LEFT);
        assertEquals(GameCanvas.STATE_SPEECH, canvas.screenState);
        assertTrue(canvas.dialog.lines[1].indexOf(canvas.readString(300).substring(0, 4)) >= 0);
        assertHeroAt(canvas, 4, 36);
        // Every line of speech must fit the dialog's width in the game font.
        for (int i = 0; i < canvas.dialog.lines.length; i++) {
            assertTrue(canvas.font.stringWidth(canvas.dialog.lines[i]) <= canvas.dialog.width);
        }
        Phone.fire();
        assertEquals(GameCanvas.STATE_MAP, canvas.screenState);
    }

    @Test
    public void aChestGivesItsRewardOnceAndNothingWhenTheBagIsFull() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // The chest left of (2, 38) gives one unit of kind 0, stored as 0x100.
        step(2, 38, Phone.LEFT);
        assertEquals(GameCanvas.STATE_MAP_MESSAGE, canvas.screenState);
        assertEquals("得到药草x1!", canvas.dialog.lines[0]);
        Phone.fire();
        assertEquals(GameCanvas.STATE_MAP, canvas.screenState);
        assertEquals(1, canvas.bagItems.length);
        assertEquals(0x100, canvas.bagItems[0][0]);
        // An opened chest gives nothing the second time: no message, and the bag keeps one entry.
        step(2, 38, Phone.LEFT);
        assertEquals(GameCanvas.STATE_MAP, canvas.screenState);
        assertEquals(1, canvas.bagItems.length);
        // a full bag refuses the money chest, which stays closed
        canvas.bagItems = new int[99][];
        for (int i = 0; i < 99; i++) {
            canvas.bagItems[i] = new int[]{20, 0, 0, 0};
        }
        // The money chest above (1, 37) stays closed, since flag (1, 1) is still unset and no gold
        // was added.
        step(1, 37, Phone.UP);
        assertEquals("物品已满!", canvas.dialog.lines[0]);
        assertFalse(canvas.hasFlag(1, 1));
        assertEquals(0, canvas.gold);
    }

    @Test
    public void anEquipmentRewardNamesItsBonus() throws Exception {
        GameCanvas canvas = Phone.newGame();
        int[] herb = canvas.itemData[0];
        // Entry 0 becomes a kind 11 piece with 2 in the bits from 16 up, which the message names
        // as +2; the finally restores it for the other tests in the shared JVM.
        canvas.itemData[0] = new int[]{11 | 2 << 16, 10, 0, 0};
        try {
            step(2, 38, Phone.LEFT);
            // The expected name is the text before ':' in the string itemTiers[0][0] points to.
            String name = canvas.readString(canvas.itemTiers[0][0]);
            StringBuffer text = new StringBuffer();
            // The lines are joined because a longer message wraps onto several lines.
            for (int i = 0; i < canvas.dialog.lines.length; i++) {
                text.append(canvas.dialog.lines[i]);
            }
            assertEquals("得到" + name.substring(0, name.indexOf(':')) + "剑+2!", text.toString());
        } finally {
            canvas.itemData[0] = herb;
        }
    }

    @Test
    public void theSwitchTogglesAndASealSwitchNeedsItsPieces() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // The switch above (6, 37) sets flag (3, 1) and puts -13 at the end of cellData[36][6];
        // cellData is indexed by row, then column.
        step(6, 37, Phone.UP);
        assertTrue(canvas.hasFlag(3, 1));
        assertEquals(-13, canvas.cellData[36][6][canvas.cellData[36][6].length - 1]);
        step(6, 37, Phone.UP);
        assertFalse(canvas.hasFlag(3, 1));
        // The seal switch above (8, 35) asks for a key piece and leaves flag (3, 126) unset.
        step(8, 35, Phone.UP);
        assertEquals(GameCanvas.STATE_MAP_MESSAGE, canvas.screenState);
        assertEquals("需要天枢之匙!", canvas.dialog.lines[0]);
        assertFalse(canvas.hasFlag(3, 126));
        // compacting the switch's cell takes out its pairs and the reference after them
        Phone.fire();
        step(6, 37, Phone.UP);
        assertTrue(canvas.hasFlag(3, 1));
        // compactCell takes the column first, then the row, the reverse of cellData's order.
        canvas.compactCell(6, 36);
        assertEquals(1, canvas.cellData[36][6].length);
    }

    @Test
    public void aDoorLeadsInAndItsExitLeadsBack() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // The door leads into interior 101, with the hero at (3, 8).
        step(9, 39, Phone.UP);
        assertTrue(Phone.waitFor(GameCanvas.STATE_MAP, 5000));
        assertEquals(101, canvas.interiorMap);
        assertHeroAt(canvas, 3, 8);
        // One step UP, then DOWN out through the exit, brings him back to the door's cell on stage
        // 75.
        Phone.action(Phone.UP);
        Phone.settle();
        Phone.action(Phone.DOWN);
        assertTrue(Phone.waitUntil(() -> canvas.screenState == GameCanvas.STATE_MAP && canvas.interiorMap == 0, 5000));
        assertEquals(75, canvas.chapter);
        assertHeroAt(canvas, 9, 39);
    }

    @Test
    public void anOpenGateChangesTheStageAndAClosedOneDoesNot() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // The closed gate above (8, 31) only speaks, and the chapter stays 75.
        step(8, 31, Phone.UP);
        assertEquals(GameCanvas.STATE_SPEECH, canvas.screenState);
        assertEquals(75, canvas.chapter);
        Phone.fire();
        Phone.settle();
        // Through the open gate above (5, 31), mapToLoad and previousMap are both 75 and the hero
        // stands at (5, 30).
        step(5, 31, Phone.UP);
        assertTrue(Phone.waitFor(GameCanvas.STATE_MAP, 5000));
        assertEquals(75, canvas.mapToLoad);
        assertEquals(75, canvas.previousMap);
        assertHeroAt(canvas, 5, 30);
    }
}
