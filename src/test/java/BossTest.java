import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {

    /** Keys alone, reacting to what the game shows: fire at a guard that squares up in front, cloak
     *  (*) past the gunman with the first guard's power and drop the cloak for the guards behind it,
     *  run through the laser, wait before the shock plates while they are live, take the second
     *  door, and hit the boss whenever it is in reach. */
    @Test
    public void levelThreeIsPlayedByKeysFromItsStartThroughTheBossToTheEnding() throws Exception {
        GameDriver game = GameDriver.startOnLevel(3);
        game.set("alternate", Integer.valueOf(0)); // hints off, as the options menu sets them
        for (int i = 0; i < 3000 && game.state() == 16; i++) {
            int x = game.playerX();
            boolean cloaked = ((Boolean) game.get("paused")).booleanValue();
            int[] plates = ((int[][]) game.get("platePatterns"))[game.number("patternIndex")];
            game.screen.keyReleased(GameDriver.RIGHT);
            game.screen.keyReleased(GameDriver.LEFT);
            if (game.playerY() > 720) { // in the arena
                if (((Boolean) game.get("bossInReach")).booleanValue()) {
                    game.press(GameDriver.FIRE);
                } else {
                    game.screen.keyPressed(game.number("bossX") > x ? GameDriver.RIGHT : GameDriver.LEFT);
                    game.paint(1);
                }
            } else if (!cloaked && ((int[]) game.get("ammoCounts"))[5] > 0 && x < 500 || cloaked && x > 545) {
                game.press(42); // *
            } else if (!cloaked && game.number("attackTargetIdx") >= 0) {
                game.press(GameDriver.FIRE);
            } else if (x > 840 && (plates[0] | plates[1]) != 0) {
                game.paint(1);
            } else {
                game.screen.keyPressed(GameDriver.RIGHT);
                game.paint(1);
            }
        }
        assertTrue("boss health " + game.get("bossHealth"), game.number("bossHealth") < 0);
        assertEquals("ending", 30, game.state());
        game.paint(250);
        game.press(GameDriver.LSK);
        assertEquals(6, game.state());
        assertEquals(0, game.number("menuCursor"));
    }
}
