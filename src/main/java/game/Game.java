package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

public class Game extends javax.microedition.midlet.MIDlet {
    public static GameCanvas canvas;
    public static Game instance;
    
    public Game()
    {
        // Static handles let other classes reach the midlet and its single canvas.
        instance = this;
        
        canvas = new GameCanvas();
    }

    protected void pauseApp() {
        // A phone that pauses the midlet without hiding the canvas still stops its music.
        canvas.hideNotify();
        canvas.paused = true;
        
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas.gameRunning = false;
    }

    protected void startApp() throws MIDletStateChangeException {
        // The same canvas is shown again each time the midlet resumes.
        if (Display.getDisplay(this).getCurrent() != canvas) {
            Display.getDisplay(this).setCurrent(canvas);
        } else {
            // MicroEmulator hides a canvas that is set current again, so a resume only shows it.
            canvas.showNotify();
        }
    }
}
