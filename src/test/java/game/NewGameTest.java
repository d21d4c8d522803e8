/*
 * Checks the state right after a new game: stage 75, flag (0, 0) set and the hero at (7, 44). Then
 * checks that a direction key moves him one cell unless water blocks it, and that the map view
 * opens centred on him and pans by key.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void aNewGameEndsTheOpeningSceneInFreeWalkingOnStage75() throws Exception {
        GameCanvas canvas = Phone.newGame();
        assertEquals(75, canvas.chapter);
        assertTrue(canvas.hasFlag(0, 0));
        // The hero starts at column 7, row 44.
        assertEquals(7, canvas.cellGrid[0][0]);
        assertEquals(44, canvas.cellGrid[0][1]);
    }

    @Test
    public void aDirectionKeyMovesTheHeroToTheNeighbouringCellUnlessItIsBlocked() throws Exception {
        GameCanvas canvas = Phone.newGame();
        // (7, 44) is an even row: LEFT goes up-left to (7, 43)
        Phone.action(Phone.LEFT);
        Phone.settle();
        assertEquals(7, canvas.cellGrid[0][0]);
        assertEquals(43, canvas.cellGrid[0][1]);
        // the water tile at (3, 40) refuses the hero
        Phone.walkTo(4, 39);
        Phone.action(Phone.DOWN);
        Phone.settle();
        assertEquals(4, canvas.cellGrid[0][0]);
        assertEquals(39, canvas.cellGrid[0][1]);
    }

    @Test
    public void theMapViewOpensCentredOnTheHeroAndPans() throws Exception {
        GameCanvas canvas = Phone.newGame();
        Phone.gameMenu(2);
        assertEquals(GameCanvas.STATE_MAP_VIEW, canvas.screenState);
        // The hero's cell column times the cell width, plus the map offset, falls at the middle of
        // the screen.
        assertEquals(canvas.screenWidth / 2, canvas.mapX + canvas.playerPos[0] * canvas.cellWidth);
        int y = canvas.mapY;
        Phone.action(Phone.UP);
        // UP moves the map down by 20 pixels.
        assertEquals(y + 20, canvas.mapY);
        Phone.back();
        assertEquals(GameCanvas.STATE_GAME_MENU, canvas.screenState);
    }
}
