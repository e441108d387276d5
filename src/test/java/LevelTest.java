import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import org.junit.Test;

public class LevelTest {

    /** Entity types, row by row, as the level's object file stores them. */
    private static int[] typesIn(int level) throws Exception {
        DataInputStream in = new DataInputStream(LevelTest.class.getResourceAsStream("/Ghajini_obs" + level));
        in.skipBytes(8);
        int doorRows = in.readShort(), doorCols = in.readShort();
        in.skipBytes(2 * doorRows * doorCols);
        int[] types = new int[in.readShort()];
        for (int i = 0; i < types.length; i++) {
            int n = in.readShort();
            types[i] = in.readShort();
            in.skipBytes(2 * (n - 1));
        }
        return types;
    }

    /** Through the play menu's level select, with progress saved up to level 3: play on that level. */
    private static GameDriver select(int level) throws Exception {
        GameDriver game = GameDriver.start();
        game.toMenu();
        game.set("currentStage", Byte.valueOf((byte) 3)); // as saved after level 3 was reached
        game.set("levelIndex2", Integer.valueOf(3));
        game.press(GameDriver.FIRE);
        assertEquals(21, game.state());
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(13, game.state());
        for (int i = 0; i < level; i++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
        assertEquals(20, game.state());
        game.press(GameDriver.LSK);
        assertTrue("level " + level + " scene", game.paintUntilState(26, 3000));
        game.press(GameDriver.FIRE);
        assertEquals(16, game.state());
        return game;
    }

    @Test
    public void levelSelectLoadsEachUnlockedLevelWithItsObjects() throws Exception {
        for (int level = 1; level <= 3; level++) {
            GameDriver game = select(level);
            assertEquals(level, game.number("levelIndex2"));
            short[][] entities = (short[][]) game.get("entities");
            int[] types = typesIn(level);
            assertEquals(types.length, entities.length);
            for (int i = 0; i < types.length; i++) {
                assertEquals("level " + level + " row " + i, types[i], entities[i][0]);
            }
        }
    }

    @Test
    public void leavingLevelThreeByItsExitEndsTheCampaignOnTheHighScores() throws Exception {
        GameDriver game = select(3);
        game.walkLeftIntoTheExit();
        assertTrue("high scores", game.paintUntilState(8, 400));
        assertTrue(((Boolean) game.get("wallHang")).booleanValue());
        assertEquals(-1, game.number("levelIndex2"));
        assertEquals(3, game.number("currentStage"));
        game.press(GameDriver.LSK);
        assertEquals(6, game.state());
        assertEquals(0, game.number("menuCursor"));
    }
}
