/*
 * Saves and loads through the menus: save picks a slot on the in-game save screen, and load picks
 * one on the main menu's load screen. One test saves a changed game inside interior 101, starts a
 * new game, loads the save and checks stage, gold, bag, flags, shop goods and the hero's cell. The
 * others check an empty slot and the automatic save to slot 5.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest {

    /** From the in-game menu, 保存进度 and FIRE on the given slot. */
    static void save(GameCanvas canvas, int slot) throws Exception {
        // Entry 1 of the in-game menu is the save screen.
        Phone.gameMenu(1);
        assertEquals(GameCanvas.STATE_SAVE, canvas.screenState);
        canvas.selectedIndex = 0;
        for (int i = 0; i < slot; i++) {
            Phone.action(Phone.DOWN);
        }
        Phone.fire();
    }

    /** From the main menu, 读取进度 and FIRE on the given slot. */
    static void load(GameCanvas canvas, int slot) throws Exception {
        // Entry 1 of the main menu is the load screen, and the cursor starts on slot 0.
        Phone.mainMenu(1);
        assertEquals(GameCanvas.STATE_LOAD, canvas.screenState);
        for (int i = 0; i < slot; i++) {
            Phone.action(Phone.DOWN);
        }
        Phone.fire();
    }

    @Test
    public void aSavedGameLoadsBackWithItsStageGoldBagAndFlags() throws Exception {
        GameCanvas canvas = Phone.newGame();
        MapTest.step(9, 39, Phone.UP);
        assertTrue(Phone.waitFor(GameCanvas.STATE_MAP, 5000));
        Phone.settle();
        canvas.gold = 123;
        // Three units of kind 0.
        canvas.bagItems = new int[][]{{0x300, 0, 0, 0}};
        canvas.setFlag(3, 1, true);
        int[][] goods = canvas.shopGoods;
        save(canvas, 2);
        // The slot's title is string 626 followed by string 652.
        assertEquals(canvas.readString(626) + canvas.readString(652), canvas.saveSlots[2][0]);
        Phone.back();
        Phone.back();

        Phone.newGame();
        // The new game resets gold to 0, so the 123 below can only come from the load.
        assertEquals(0, canvas.gold);
        load(canvas, 2);
        assertTrue(Phone.waitFor(GameCanvas.STATE_MAP, 5000));
        assertEquals(75, canvas.chapter);
        assertEquals(101, canvas.interiorMap);
        assertEquals(123, canvas.gold);
        assertArrayEquals(new int[][]{{0x300, 0, 0, 0}}, canvas.bagItems);
        assertArrayEquals(goods, canvas.shopGoods);
        assertTrue(canvas.hasFlag(3, 1));
        // The hero is back on the interior's arrival cell.
        MapTest.assertHeroAt(canvas, 3, 8);
    }

    @Test
    public void anEmptySlotLoadsNothing() throws Exception {
        GameCanvas canvas = Phone.start();
        load(canvas, 4);
        // Slot 4 is empty, so FIRE leaves the load screen showing.
        assertNull(canvas.saveSlots[4]);
        assertEquals(GameCanvas.STATE_LOAD, canvas.screenState);
    }

    @Test
    public void walkingTimeSavesToSlot5() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // Slots are read again so that the null check sees what is stored.
        canvas.loadSaveSlots();
        assertNull(canvas.saveSlots[5]);
        // One tickStep short of timeLimit, so the next tick reaches the limit and the game saves
        // to slot 5.
        canvas.elapsedTicks = canvas.timeLimit - canvas.tickStep;
        assertTrue(Phone.waitUntil(() -> {
            canvas.loadSaveSlots();
            return canvas.saveSlots[5] != null;
        }, 5000));
        // After the save, elapsedTicks is below the limit again.
        assertFalse(canvas.elapsedTicks >= canvas.timeLimit);
    }
}
