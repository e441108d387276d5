import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void loadingFinishesAndTheSplashGivesWayToTheSoundPrompt() throws Exception {
        GameDriver game = GameDriver.start();
        assertEquals(2, game.state());
        assertTrue("logo", game.paintUntilState(1, 200));
        // The logo waits for the loader thread; without paints nothing resets its counter.
        for (int i = 0; i < 1000 && game.number("loadProgress") < 99; i++) {
            Thread.sleep(10);
        }
        assertEquals(99, game.number("loadProgress"));
        game.paint(1);
        assertEquals(3, game.state());
    }
}
