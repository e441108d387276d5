import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {

    @Test
    public void loadingFinishesAndTheSplashGivesWayToTheSoundPrompt() throws Exception {
        GameDriver game = GameDriver.start();
        assertEquals(2, game.state());
        int loaded = 0;
        for (int i = 0; i < 3000 && game.state() != 3; i++) {
            loaded = Math.max(loaded, game.number("loadProgress"));
            game.paint(1);
            Thread.sleep(5);
        }
        assertEquals(99, loaded);
        assertEquals(3, game.state());
    }
}
