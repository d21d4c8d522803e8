package game;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

/** Starts the real MIDlet once per test JVM in MicroEmulator's headless phone, and plays it. */
class Phone {

    static GameCanvas canvas;

    /** What the start-up showed: the splash, the title, and the main menu after a key. */
    static boolean sawSplash, sawTitle, sawMainMenu;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.Game"});
            long end = System.currentTimeMillis() + 20000;
            while (Game.canvas == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            canvas = Game.canvas;
            sawSplash = waitFor(GameCanvas.STATE_SPLASH, 10000);
            sawTitle = waitFor(GameCanvas.STATE_TITLE, 15000);
            press(canvas.getKeyCode(Canvas.FIRE));
            sawMainMenu = waitFor(GameCanvas.STATE_MAIN_MENU, 5000);
        }
        return canvas;
    }

    /** Waits until the screen state is reached; the phone paints the frames meanwhile. */
    static boolean waitFor(int state, long millis) throws Exception {
        if (waitUntil(() -> canvas.screenState == state, millis)) {
            return true;
        }
        System.err.println("state " + Integer.toHexString(canvas.screenState) + ", not " + Integer.toHexString(state));
        return false;
    }

    /** Waits until the condition holds; the phone paints the frames meanwhile. */
    static boolean waitUntil(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** From the main menu, 开始新游戏, then through the opening scene to free walking. */
    static GameCanvas newGame() throws Exception {
        start().frameCount = 0;
        mainMenu(0);
        while (canvas.screenState != GameCanvas.STATE_MAP || canvas.heroMoving) {
            assertTrue(waitFor(GameCanvas.STATE_SPEECH, 15000) || canvas.screenState == GameCanvas.STATE_MAP);
            if (canvas.screenState == GameCanvas.STATE_SPEECH) {
                fire();
            }
        }
        return canvas;
    }

    /** Opens entry index of the main menu. */
    static GameCanvas mainMenu(int index) throws Exception {
        start();
        synchronized (canvas) {
            canvas.showMenu(GameCanvas.STATE_MAIN_MENU, 0);
            canvas.selectedIndex = 0;
        }
        for (int i = 0; i < index; i++) {
            action(DOWN);
        }
        fire();
        return canvas;
    }

    /** From the map, opens entry index of the in-game menu. */
    static void gameMenu(int index) throws Exception {
        back();
        assertTrue(waitFor(GameCanvas.STATE_GAME_MENU, 2000));
        canvas.selectedIndex = 0;
        for (int i = 0; i < index; i++) {
            action(DOWN);
        }
        fire();
    }

    /** Waits until the hero's step has ended. */
    static void settle() throws Exception {
        Thread.sleep(150);
        for (int i = 0; i < 100 && canvas.heroMoving; i++) {
            Thread.sleep(20);
        }
    }

    /** Walks to a cell by setting the hero there, as loadStage places him. */
    static void walkTo(int col, int row) throws Exception {
        synchronized (canvas) {
            canvas.setSprite(0, col, row, 0, 0, 1);
            canvas.setPosition(canvas.cellGrid[0], 0);
            canvas.refreshSprites(col, row);
        }
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void action(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    static void fire() {
        press(canvas.softKeyLeft);
    }

    static void back() {
        press(canvas.softKeyRight);
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
}
