import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {

    @Test
    public void hitsInReachDefeatTheLevelThreeBossAndTheEndingLeadsBackToTheMenu() throws Exception {
        GameDriver game = GameDriver.startOnLevel(3);
        game.set("alternate", Integer.valueOf(0));
        // In the arena below y 720 in front of the boss, where level 3's second door leads.
        game.call("setPlayerX", Integer.valueOf(690));
        game.call("setPlayerY", Integer.valueOf(760));
        game.paint(3);
        game.set("bossHealth2", Integer.valueOf(20)); // as after most of the fight
        for (int i = 0; i < 600 && game.state() == 16; i++) {
            game.press(GameDriver.FIRE);
        }
        assertTrue("boss health " + game.get("bossHealth2"), game.number("bossHealth2") < 0);
        assertEquals("ending", 30, game.state());
        game.paint(250);
        game.press(GameDriver.LSK);
        assertEquals(6, game.state());
        assertEquals(0, game.number("menuCursor"));
    }
}
