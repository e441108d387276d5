/*
 * Works the sound prompt and the main menu by key presses: the prompt's back key leaves sound off,
 * the cursor skips a hidden row, the options page toggles sound and hints and saves the hints flag
 * in rmsFlag, and the info page opens and closes. Each test starts a fresh game, whose record
 * stores GameDriver.start has deleted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void soundPromptBackKeyLeavesSoundOffThroughIntroAndTitle() throws Exception {
        GameDriver game = GameDriver.start();
        assertTrue(game.paintUntilState(3, 3000));
        game.press(GameDriver.RSK);
        assertEquals(0, game.number("activeFrame"));
        assertEquals(4, game.state());
        assertTrue("intro runs into the title", game.paintUntilState(5, 400));
        game.press(GameDriver.FIRE);
        assertEquals(6, game.state());
    }

    @Test
    public void mainMenuCursorSkipsTheHiddenItemBothWays() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMenu();
        // Row 1 is hidden, so DOWN from row 0 lands on row 2 and UP from row 2 returns to row 0.
        game.press(GameDriver.DOWN);
        assertEquals(2, game.number("menuCursor"));
        game.press(GameDriver.UP);
        assertEquals(0, game.number("menuCursor"));
    }

    @Test
    public void optionsToggleSoundAndSaveTheHintsFlag() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMenu();
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(9, game.state());
        // The first options row toggles sound, so activeFrame drops to 0, while the hints flag
        // stays 1 and nothing is written to rmsFlag until the second row is toggled.
        game.press(GameDriver.FIRE);
        assertEquals(0, game.number("activeFrame"));
        assertEquals(1, game.number("alternate"));
        assertFalse(GameDriver.storeHasRecord("rmsFlag"));
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(0, game.number("alternate"));
        assertTrue(GameDriver.storeHasRecord("rmsFlag"));
        // The field is set to 1 before persistFlag(0) is called, so reading 0 afterwards shows
        // that the value came back from the stored flag.
        game.set("alternate", Integer.valueOf(1));
        game.call("persistFlag", Integer.valueOf(0));
        assertEquals("the saved flag reads back", 0, game.number("alternate"));
        game.press(GameDriver.RSK);
        assertEquals(6, game.state());
        // Back leaves options with the cursor on row 2, the row that opened them.
        assertEquals(2, game.number("menuCursor"));
    }

    @Test
    public void infoPageOpensFromItsRowAndBackReturnsThere() throws Exception {
        GameDriver game = GameDriver.start();
        game.toMenu();
        game.press(GameDriver.DOWN);
        game.press(GameDriver.DOWN);
        game.press(GameDriver.FIRE);
        assertEquals(7, game.state());
        game.press(GameDriver.RSK);
        assertEquals(6, game.state());
        assertEquals(3, game.number("menuCursor"));
    }
}
