/*
 * Starts battles by putting the hero next to the enemy at (3, 18) on the opening stage, then
 * drives the fight by keys, reading fighters and commandFlags to know when the hero may act. meet
 * starts every battle, charge holds the canvas lock while it checks that the hero is idle and
 * enters the keys, and strike builds an attack on charge and waits for it to end. Tests cut enemy
 * or hero HP and fill charges directly so that battles end quickly, and read battlerStats,
 * battleRewards and bagItems for the outcome.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest {

    /** Meets the enemy that spawns at (3, 18): from (3, 19) it is a neighbour. */
    static GameCanvas meet() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // Holding the canvas lock keeps frames from running between setting frameCount, placing
        // the hero and pressing UP.
        synchronized (canvas) {
            canvas.frameCount = canvas.frameLimit + 1;
            Phone.walkTo(3, 19);
            Phone.action(Phone.UP);
        }
        assertEquals(GameCanvas.STATE_BATTLE, canvas.screenState);
        // A battle plays track 3, against track 1 on the map and track 0 on the main menu, as the
        // other tests assert.
        assertEquals(3, canvas.currentTrack);
        return canvas;
    }

    /**
     * Charges the hero and, once he stands idle and no enemy's attack holds the menu back, enters
     * the keys before another frame runs.
     */
    static void charge(GameCanvas canvas, Runnable keys) throws Exception {
        assertTrue("the hero never stood ready", Phone.waitUntil(() -> {
            synchronized (canvas) {
                // Row 3 of fighters is the hero, rows 0 to 2 the enemies, and filling value 4 on
                // every poll keeps his charge full until the hero may act.
                canvas.fighters[3][4] = 1000;
                // A zero in value 7 means the hero is idle; both command flags must also be clear,
                // since an enemy's attack holds the menu back.
                if (canvas.fighters[3][7] == 0 && canvas.commandFlags[0] == 0 && canvas.commandFlags[2] == 0) {
                    keys.run();
                    return true;
                }
                return false;
            }
        }, 20000));
    }

    /** Enters an attack, UP and then the key that picks its target, and waits until it has ended. */
    static void strike(GameCanvas canvas, int key) throws Exception {
        charge(canvas, () -> {
            Phone.action(Phone.UP);
            Phone.action(key);
            // Value 7 set to 30 shows that the attack began before any frame ran.
            assertEquals(30, canvas.fighters[3][7]);
        });
        // The result is not checked, so a timeout simply falls through to the caller's own checks.
        Phone.waitUntil(() -> canvas.screenState != GameCanvas.STATE_BATTLE || canvas.fighters[3][7] == 0, 20000);
    }

    @Test
    public void anAttackEnteredByKeysLowersAnEnemysHp() throws Exception {
        GameCanvas canvas = meet();
        int hp = canvas.battlerStats[1][2];
        // a hit misses an enemy that is itself on the move, so the hero tries again
        for (int i = 0; i < 5 && canvas.battlerStats[1][2] == hp; i++) {
            strike(canvas, Phone.UP);
        }
        assertTrue(canvas.battlerStats[1][2] < hp);
    }

    @Test
    public void aWonBattleHandsOverItsRewardsAndReturnsToTheMap() throws Exception {
        GameCanvas canvas = meet();
        // The enemy's sprite index is kept to check later that its map entry is gone.
        int enemy = canvas.enemySpriteIndex;
        // UP aims at enemy 1, LEFT at enemy 2 and RIGHT at enemy 0
        int[] keys = {Phone.UP, Phone.LEFT, Phone.RIGHT};
        int[] targets = {1, 2, 0};
        // With 1 HP each enemy falls to a single hit.
        for (int k = 0; k < 3; k++) {
            canvas.battlerStats[k][2] = 1;
        }
        for (int k = 0; k < 3; k++) {
            // Each target gets up to five strikes, and the loop stops early once the battle is
            // left or the target is down.
            for (int i = 0; i < 5 && canvas.screenState == GameCanvas.STATE_BATTLE && canvas.battlerStats[targets[k]][2] > 0; i++) {
                strike(canvas, keys[k]);
            }
        }
        assertTrue(Phone.waitFor(GameCanvas.STATE_BATTLE_RESULT, 5000));
        // The first reward value is the whole of the gold.
        assertTrue(canvas.battleRewards[3][0] > 0);
        assertEquals(canvas.battleRewards[3][0], canvas.gold);
        // The second reward value must equal the whole of heroStats[1] after the battle.
        assertEquals(canvas.battleRewards[3][1], canvas.heroStats[1]);
        // Rows 0 to 2 of battleRewards are null for an enemy that dropped nothing.
        int drops = 0;
        for (int k = 0; k < 3; k++) {
            drops += canvas.battleRewards[k] == null ? 0 : 1;
        }
        // drops of one consumable kind stack in one bag entry
        for (int k = 0; k < canvas.bagItems.length; k++) {
            // Stacking kinds count their units and other entries count one, so two stacked drops
            // of kind 0 (0x200) take away 2.
            drops -= (canvas.bagItems[k][0] & 0xFF) < 10 ? canvas.bagItems[k][0] >> 8 : 1;
        }
        assertEquals(0, drops);
        Phone.back();
        assertEquals(GameCanvas.STATE_MAP, canvas.screenState);
        assertEquals(1, canvas.currentTrack);
        // Back on the map, the defeated enemy's cellGrid entry is cleared.
        assertTrue(Phone.waitUntil(() -> canvas.cellGrid[enemy] == null, 5000));
    }

    @Test
    public void aLostBattleEndsOnTheGameOverScreenAndThenTheMainMenu() throws Exception {
        GameCanvas canvas = meet();
        // With 1 HP and full enemy charges, the first enemy hit should end the battle.
        canvas.heroStats[2] = 1;
        for (int k = 0; k < 3; k++) {
            canvas.fighters[k][4] = 1000;
        }
        assertTrue(Phone.waitFor(GameCanvas.STATE_GAME_OVER, 20000));
        Phone.back();
        assertEquals(GameCanvas.STATE_MAIN_MENU, canvas.screenState);
        assertEquals(0, canvas.currentTrack);
    }

    @Test
    public void aPotionInBattleHealsUpToTheMaximum() throws Exception {
        GameCanvas canvas = meet();
        // One unit of kind 1, which heals up to the maximum as in BagAndShopTest.
        canvas.bagItems = new int[][]{{0x101}};
        int max = canvas.heroStats[3];
        // Under the lock of charge, HP is halved, the first FIRE opens the battle items and the
        // second uses the first entry.
        charge(canvas, () -> {
            canvas.heroStats[2] = max / 2;
            Phone.fire();
            assertEquals(GameCanvas.STATE_BATTLE_ITEMS, canvas.screenState);
            Phone.fire();
            assertEquals(max, canvas.heroStats[2]);
        });
    }

    @Test
    public void enemiesCanBeDealtTheLastItemOfTheTopTier() throws Exception {
        // start, not newGame, so that the replaced itemMasks are already in place when meet deals
        // out the enemies' items.
        GameCanvas canvas = Phone.start();
        int[] masks = canvas.itemMasks;
        // A mask with only bit 23 set.
        canvas.itemMasks = new int[]{1 << 23};
        try {
            meet();
            for (int k = 0; k < 3; k++) {
                if (canvas.fighters[k] != null) {
                    // For each enemy present, bits 8 to 15 of its first item value must equal 4 <<
                    // 8 | 5 << 11, which is 0x2C00.
                    assertEquals(4 << 8 | 5 << 11, canvas.battlerItems[k][1][0] & 0xFF00);
                }
            }
        } finally {
            // The MIDlet is shared by every test in the JVM, so the original masks must be
            // restored.
            canvas.itemMasks = masks;
        }
    }
}
