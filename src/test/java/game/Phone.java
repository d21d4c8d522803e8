package game;

import javax.microedition.lcdui.Canvas;

/** Starts the real MIDlet once per test JVM in MicroEmulator's headless phone, and plays it. */
class Phone {

    static GameCanvas canvas;

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "game.Game"});
            long end = System.currentTimeMillis() + 20000;
            while (Game.canvas == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            canvas = Game.canvas;
        }
        return canvas;
    }

    /** Waits until the screen state is reached; the phone paints the frames meanwhile. */
    static boolean waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (canvas.screenState != state) {
            if (System.currentTimeMillis() > end) {
                System.err.println("state " + Integer.toHexString(canvas.screenState) + ", not " + Integer.toHexString(state));
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    static void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static void action(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    static void fire() {
        press(canvas.minX);
    }

    static void back() {
        press(canvas.minY);
    }

    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
}
