import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DuelTest {

    @Test
    public void withAnArmPickedFireAimsAndFireAgainShootsIt() throws Exception {
        GameDriver game = GameDriver.startDuel();
        game.set("eventId", Integer.valueOf(6)); // the arm ahead, as only the aim's cursor picks one
        game.press(GameDriver.FIRE);
        assertEquals("aiming", 1, game.number("actionTimer"));
        game.press(GameDriver.FIRE);
        assertEquals("beam", 2, game.number("actionTimer"));
        game.paint(4);
        assertEquals(0, game.number("actionTimer"));
        assertEquals("arm hit", 1, ((int[]) game.get("bulletY"))[6]);
    }

    @Test
    public void theDuelsEndWaitsForOkThenShowsTheHighScores() throws Exception {
        GameDriver game = GameDriver.startDuel();
        ((short[][]) game.get("entities"))[14][3] = 34; // the opponent beaten, as the beam leaves it
        assertTrue("duel over", game.paintUntilState(25, 1000));
        game.paint(5);
        assertEquals(25, game.state());
        game.press(GameDriver.LSK);
        assertEquals("high scores", 8, game.state());
        assertTrue(((int[]) game.get("bestScores"))[4] > 0);
        assertEquals("fade reset", 0, game.number("cueIndex"));
    }
}
