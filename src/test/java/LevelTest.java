/*
 * Loads levels 1 to 3 through the level select and checks their entities against each level's
 * object file. It plays level 1's terminal, which keeps play going in state 28, both before and
 * after its hint was seen, and takes level 3's exit to the end of the campaign and on to the duel
 * on level 4. typesIn reads each file directly, so the loaded rows are compared with what the file
 * stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import org.junit.Test;

public class LevelTest {

    /** Entity types, row by row, as the level's object file stores them. */
    private static int[] typesIn(int level) throws Exception {
        // The file is read as 8 skipped bytes, a door grid given by row and column counts followed
        // by that many shorts, a row count, and then each row as a length n followed by n shorts,
        // the first of which is the type.
        DataInputStream in = new DataInputStream(LevelTest.class.getResourceAsStream("/Ghajini_obs" + level));
        in.skipBytes(8);
        int doorRows = in.readShort(), doorCols = in.readShort();
        in.skipBytes(2 * doorRows * doorCols);
        int[] types = new int[in.readShort()];
        for (int i = 0; i < types.length; i++) {
            int n = in.readShort();
            types[i] = in.readShort();
            // Only the first of the row's n shorts is kept, so the remaining n-1 shorts, 2 bytes
            // each, are skipped.
            in.skipBytes(2 * (n - 1));
        }
        return types;
    }

    @Test
    public void levelSelectLoadsEachUnlockedLevelWithItsObjects() throws Exception {
        for (int level = 1; level <= 3; level++) {
            GameDriver game = GameDriver.startOnLevel(level);
            assertEquals(level, game.number("levelIndex2"));
            short[][] entities = (short[][]) game.get("entities");
            int[] types = typesIn(level);
            // The number of rows and each row's first column must match the file, in order.
            assertEquals(types.length, entities.length);
            for (int i = 0; i < types.length; i++) {
                assertEquals("level " + level + " row " + i, types[i], entities[i][0]);
            }
        }
    }

    @Test
    public void theArmedTerminalOnLevelOneKeepsPlayGoingInState28() throws Exception {
        GameDriver game = GameDriver.startOnLevel(1);
        game.call("setPlayerX", Integer.valueOf(690)); // left of the terminal at x 720
        // Holding RIGHT stops as soon as the state leaves 16, which here is the terminal switching
        // to state 28.
        game.holdWhile(GameDriver.RIGHT, 100, () -> game.state() == 16);
        assertEquals(28, game.state());
        game.paint(1);
        assertEquals("its hint 77, not yet seen at x 200", 24, game.state());
        game.press(GameDriver.FIRE);
        assertEquals(28, game.state());
        int x = game.playerX();
        // Ten frames of RIGHT must move the player, which shows that play still runs in state 28;
        // the pause menu opened by RSK then returns to 28, not 16, on FIRE.
        game.hold(GameDriver.RIGHT, 10);
        assertTrue("walks on", game.playerX() > x);
        game.press(GameDriver.RSK);
        assertEquals(18, game.state());
        game.press(GameDriver.FIRE);
        assertEquals(28, game.state());
    }

    @Test
    public void theTerminalArmedAfterItsHintWasSeenEndsWithLevelOne() throws Exception {
        GameDriver game = GameDriver.startOnLevel(1);
        int startX = game.playerX();
        ((byte[][]) game.get("eventFlags"))[1][2] = 1; // hint 77 seen at x 200
        // With the hint already marked seen, no dialog opens at the terminal, and walking back to
        // the exit beside the start then ends level 1.
        game.call("setPlayerX", Integer.valueOf(690));
        game.holdWhile(GameDriver.RIGHT, 100, () -> game.state() == 16);
        game.paint(1);
        assertEquals("no dialog", 28, game.state());
        game.call("setPlayerX", Integer.valueOf(startX));
        game.walkLeftIntoTheExit();
        assertTrue("level 2 scene", game.paintUntilState(26, 3000));
        game.press(GameDriver.FIRE); // to the loading
        assertTrue(game.paintUntilState(26, 3000));
        game.press(GameDriver.FIRE);
        assertEquals(2, game.number("levelIndex2"));
        // In level 2 the walk right goes on until the first hint dialog stops it.
        game.holdWhile(GameDriver.RIGHT, 200, () -> game.state() == 16);
        assertEquals("level 2's first hint", 24, game.state());
        game.press(GameDriver.FIRE);
        assertEquals(16, game.state());
    }

    @Test
    public void leavingLevelThreeByItsExitEndsTheCampaignOnTheHighScores() throws Exception {
        GameDriver game = GameDriver.startOnLevel(3);
        game.walkLeftIntoTheExit();
        assertTrue("high scores", game.paintUntilState(8, 400));
        assertTrue(((Boolean) game.get("campaignWon")).booleanValue());
        assertEquals(-1, game.number("levelIndex2"));
        assertEquals(3, game.number("currentStage"));
        game.press(GameDriver.LSK);
        assertEquals(6, game.state());
        assertEquals(0, game.number("menuCursor"));
    }

    @Test
    public void afterTheCampaignAnInterruptionOffersTheDuelWhichLoadsLevelFour() throws Exception {
        GameDriver game = GameDriver.startDuel(0);
        assertEquals("duel start", 256, game.playerX());
        assertEquals(128, game.playerY());
        assertEquals(typesIn(4).length, ((short[][]) game.get("entities")).length);
    }
}
