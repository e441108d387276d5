import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void loadingThatEndsBeforeTheSplashStillGivesWayToTheSoundPrompt() throws Exception {
        GameDriver game = GameDriver.start();
        assertEquals(2, game.state());
        // Without paints the loader thread runs to its end while the splash is still up.
        for (int i = 0; i < 1000 && game.number("loadProgress") < 99; i++) {
            Thread.sleep(10);
        }
        assertEquals(99, game.number("loadProgress"));
        assertTrue("logo", game.paintUntilState(1, 200));
        assertTrue("sound prompt", game.paintUntilState(3, 5));
    }
}
