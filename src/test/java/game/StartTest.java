package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theMidletStartsRunsItsStartUpStepsAndReachesTheMainMenu() throws Exception {
        Phone.start();
        assertTrue("splash", Phone.sawSplash);
        assertTrue("title", Phone.sawTitle);
        assertTrue("main menu after a key", Phone.sawMainMenu);
    }
}
