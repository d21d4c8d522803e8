package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletStartsAndRunsItsStartUpSteps() throws Exception {
        GameCanvas canvas = Phone.start();
        assertTrue(canvas != null);
        assertTrue("splash", Phone.waitFor(0x920000, 10000));
        assertTrue("title", Phone.waitFor(0x10000, 15000));
    }
}
