/*
 * Callback receiving an event id and object, for timer ticks and completion notices.
 */
package game;

public interface TickListener {

    public void onEvent(int eventid, Object eventobj);
}
