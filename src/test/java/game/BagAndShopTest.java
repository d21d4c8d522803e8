/*
 * Drives the bag and the shop through key presses on the running game: using potions on the
 * in-game item screen, swapping equipment, opening the status slots, and buying and selling at a
 * seller. Every test starts from Phone.newGame, and the shop tests go through shop, which enters
 * an interior and talks the seller up to the shop menu, and then trade, which presses a fixed key
 * sequence through the shop's screens. Tests set canvas fields such as bagItems, gold and
 * heroStats directly before the keys are pressed, then read the same fields back.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BagAndShopTest {

    /** Walks through the door at (col, row - 1) and talks to the seller up to the shop menu. */
    static GameCanvas shop(int col, int row) throws Exception {
        GameCanvas canvas = Phone.newGame();
        // UP from (col, row) goes through the door, and the wait gives the interior time to become
        // the walking map again.
        MapTest.step(col, row, Phone.UP);
        assertTrue(Phone.waitFor(GameCanvas.STATE_MAP, 5000));
        // Letting the hero's step end first keeps the later walkTo from being undone by a step
        // still in progress.
        Phone.settle();
        // Inside both interiors used here, LEFT from (4, 4) faces the seller and starts his
        // script.
        MapTest.step(4, 4, Phone.LEFT);
        // The script may run over several speech pages, and each FIRE moves it on until the shop
        // menu takes its place.
        while (canvas.screenState == GameCanvas.STATE_SPEECH) {
            Phone.fire();
        }
        assertEquals(GameCanvas.STATE_SHOP_MENU, canvas.screenState);
        return canvas;
    }

    /** From the shop menu, entry 买点什么 or 卖点什么, then 交易 on the first entry of the grid. */
    static void trade(int menuEntry) {
        // The second entry sits one DOWN below the first, where the cursor starts.
        if (menuEntry == 1) {
            Phone.action(Phone.DOWN);
        }
        // The first FIRE opens the goods grid of the chosen entry and the second opens the
        // commands of its first entry, where 交易 is one DOWN below the top.
        Phone.fire();
        Phone.fire();
        Phone.action(Phone.DOWN);
        Phone.fire();
    }

    @Test
    public void usingPotionsHealsUpToTheMaximumAndUsesOneUnitEach() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // Judging by the stacking count in BattleTest, the low byte holds the kind and the bits
        // above it the number of units, so 0x200 is two units of kind 0 and 0x101 one unit of kind
        // 1.
        canvas.bagItems = new int[][]{{0x200}, {0x101}};
        // heroStats[3] is the maximum HP and heroStats[2] the current HP, which is what the
        // healing asserts compare.
        int max = canvas.heroStats[3];
        canvas.heroStats[2] = 10;
        // Entry 4 of the in-game menu is the item screen.
        Phone.gameMenu(4);
        assertEquals(GameCanvas.STATE_ITEMS, canvas.screenState);
        // FIRE on the first entry opens its commands, and DOWN then FIRE picks the one that uses
        // it.
        Phone.fire();
        Phone.action(Phone.DOWN);
        Phone.fire();
        assertEquals(GameCanvas.STATE_ITEM_MESSAGE, canvas.screenState);
        // Kind 0 heals a third of the maximum, so with a maximum of 90 HP goes from 10 to 40.
        assertEquals(10 + max / 3, canvas.heroStats[2]);
        assertEquals("生命恢复" + max / 3 + "点!", canvas.dialog.lines[0]);
        // One unit is taken from the stack, so 0x200 becomes 0x100.
        assertEquals(0x100, canvas.bagItems[0][0]);
        Phone.fire();
        // two thirds from half the maximum stop at the maximum; the last unit leaves the bag
        canvas.heroStats[2] = max / 2;
        // RIGHT moves the cursor to the second entry, the single unit of kind 1.
        Phone.action(Phone.RIGHT);
        Phone.fire();
        Phone.action(Phone.DOWN);
        Phone.fire();
        // From half the maximum, two thirds more would pass it, so HP stops exactly at the
        // maximum.
        assertEquals(max, canvas.heroStats[2]);
        // Using the only unit removes the entry, which leaves just the kind 0 stack.
        assertEquals(1, canvas.bagItems.length);
    }

    @Test
    public void equippingSwapsThePieceAndRecomputesTheStats() throws Exception {
        GameCanvas canvas = Phone.newGame();
        int[] old = canvas.equipment[1];
        // A kind 11 piece whose second value is 40 above that of the piece in slot 1, so the
        // attack stat should rise by exactly 40.
        int[] sword = {11, old[1] + 40, 0, 0};
        canvas.bagItems = new int[][]{sword};
        int attack = canvas.heroStats[12];
        Phone.gameMenu(4);
        Phone.fire();
        Phone.action(Phone.DOWN);
        Phone.fire();
        assertEquals(GameCanvas.STATE_ITEMS, canvas.screenState);
        // These asserts compare references: the bag's own array moves into the slot and the old
        // piece's array takes its place in the bag.
        assertEquals(sword, canvas.equipment[1]);
        assertEquals(old, canvas.bagItems[0]);
        // heroStats[12] is recomputed from the new equipment, not just raised.
        assertEquals(attack + 40, canvas.heroStats[12]);
    }

    @Test
    public void theStatusShowsTheTextOfTheChosenSlot() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // Entry 3 of the in-game menu is the status screen.
        Phone.gameMenu(3);
        assertEquals(GameCanvas.STATE_STATUS, canvas.screenState);
        // RIGHT moves from slot 0 to slot 1, which selectedIndex then holds.
        Phone.action(Phone.RIGHT);
        Phone.fire();
        assertEquals(GameCanvas.STATE_EQUIPMENT_TEXT, canvas.screenState);
        assertEquals(1, canvas.selectedIndex);
        // The first right soft key closes the text and the second closes the status screen.
        Phone.back();
        Phone.back();
        assertEquals(GameCanvas.STATE_GAME_MENU, canvas.screenState);
    }

    @Test
    public void buyingTakesThePriceAndPutsTheGoodsInTheBag() throws Exception {
        // The door above (9, 39) leads into interior 101, as ConsoleTest and MapTest also show.
        GameCanvas canvas = shop(9, 39);
        int[] piece = canvas.shopGoods[0];
        // With price + 7 gold, buying one piece must leave exactly 7.
        int price = canvas.calcPrice(piece);
        canvas.gold = price + 7;
        trade(0);
        assertEquals(GameCanvas.STATE_AMOUNT_MENU, canvas.screenState);
        // FIRE on the first amount buys one piece.
        Phone.fire();
        assertEquals(7, canvas.gold);
        assertArrayEquals(new int[][]{piece}, canvas.bagItems);
        // The seller's list still holds five entries after the purchase.
        assertEquals(5, canvas.shopGoods.length);
        // the right soft key on the goods ends with the seller's closing script
        Phone.back();
        // The closing script may span several speech pages.
        while (canvas.screenState == GameCanvas.STATE_SPEECH) {
            Phone.fire();
        }
        assertEquals(GameCanvas.STATE_MAP, canvas.screenState);
    }

    @Test
    public void buyingWithoutTheGoldShowsTheRefusalAndChangesNothing() throws Exception {
        GameCanvas canvas = shop(10, 37);
        trade(0);
        assertEquals(GameCanvas.STATE_ITEM_MESSAGE, canvas.screenState);
        // A new game has no gold, so the first good here, whose price equals that of kind 0,
        // cannot be bought.
        assertEquals("凑够" + canvas.calcPrice(new int[]{0}) + "块钱再来!", canvas.dialog.lines[0]);
        assertEquals(0, canvas.gold);
        assertEquals(0, canvas.bagItems.length);
        Phone.fire();
        // FIRE on the refusal returns to the goods grid.
        assertEquals(GameCanvas.STATE_ITEMS, canvas.screenState);
    }

    @Test
    public void sellingGivesATenthAndTakesTheGoodsOut() throws Exception {
        GameCanvas canvas = shop(10, 37);
        // Six units of kind 0 and one kind 11 piece.
        canvas.bagItems = new int[][]{{0x600}, {11, 21, 0, 0}};
        int price = canvas.calcPrice(canvas.bagItems[0]);
        trade(1);
        assertEquals(GameCanvas.STATE_AMOUNT_MENU, canvas.screenState);
        // A stack gets a menu of three amounts.
        assertEquals(3, canvas.menuItems.length);
        // The second amount sells five units, for a tenth of the price each, rounded down over the
        // whole sum: at a price of 30 that is 15 gold, and 0x600 becomes 0x100.
        Phone.action(Phone.DOWN);
        Phone.fire();
        assertEquals(5 * price / 10, canvas.gold);
        assertEquals(0x100, canvas.bagItems[0][0]);
        // RIGHT moves to the kind 11 piece; FIRE, DOWN and FIRE choose 交易, and the final FIRE
        // takes the first amount.
        Phone.action(Phone.RIGHT);
        Phone.fire();
        Phone.action(Phone.DOWN);
        Phone.fire();
        Phone.fire();
        // The piece brings a tenth of its price, rounded down, on top of the gold from the stack.
        assertEquals(5 * price / 10 + canvas.calcPrice(new int[]{11, 21, 0, 0}) / 10, canvas.gold);
        assertEquals(1, canvas.bagItems.length);
    }
}
