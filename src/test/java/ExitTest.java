/*
 * Opens the exit prompt from the main menu, where five DOWN presses end on row 6 because the menu
 * skips a hidden row. RSK returns to the menu on that row; FIRE and then LSK stop the game loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitPromptBackKeepsTheGameAndLeftSoftKeyEndsIt() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMenu();
        for (int i = 0; i < 5; i++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
        assertEquals(12, game.state());
        game.press(GameDriver.RSK);
        assertEquals(6, game.state());
        assertEquals(6, game.number("menuCursor"));
        game.press(GameDriver.FIRE);
        game.press(GameDriver.LSK);
        assertFalse(((Boolean) game.get("running")).booleanValue());
    }
}
