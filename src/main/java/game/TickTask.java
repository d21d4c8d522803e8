/*
 * Timer task that on each run passes eventId, 0 unless set, and a null object to its listener.
 */
package game;

import java.util.TimerTask;

public class TickTask extends TimerTask {

    TickListener listener;
    public int eventId;
    
	public TickTask(TickListener listener) {
        this.listener = listener;
    }
    
    public void run() {
        listener.onEvent(eventId, null);
    }
}
