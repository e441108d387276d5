/*
 * Drives level 0 in play with hint dialogs off and checks each control by what it does to the
 * screen's fields: jumping and landing, crouching, cloaking with its power drain, the sweep's
 * cost, and knocking down guards. Power lives in slot 5 of ammoCounts, and the cloak shows as the
 * paused flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The player's controls in play on level 0, with hint dialogs off. */
public class ControlsTest {
    /**
     * Raw key codes of the star and pound keys, passed straight to keyPressed.
     */
    private static final int STAR = 42, POUND = 35;

    /**
     * Each test gets a new screen at the start of level 0, and alternate set to 0 keeps hint
     * dialogs from stopping a walk.
     */
    private static GameDriver play() throws Exception {
        GameDriver game = GameDriver.start();
        game.toPlay();
        game.set("alternate", Integer.valueOf(0));
        return game;
    }

    private static int power(GameDriver game) {
        return ((int[]) game.get("ammoCounts"))[5];
    }

    @Test
    public void upJumpsThePlayerWhoLandsBackOnTheFloor() throws Exception {
        GameDriver game = play();
        game.press(GameDriver.UP);
        int top = game.playerY();
        for (int i = 0; i < 30; i++) {
            game.paint(1);
            top = Math.min(top, game.playerY());
        }
        // The player starts standing at y 456, so any smaller top shows a rise; after 30 frames
        // the player must be back at 456 in action 0.
        assertTrue("rose, top " + top, top < 456);
        assertEquals(456, game.playerY());
        assertEquals(0, game.number("currentAction"));
    }

    @Test
    public void downCrouchesAndUpStandsAgain() throws Exception {
        GameDriver game = play();
        game.press(GameDriver.DOWN);
        game.paint(3);
        assertEquals(5, game.number("currentAction"));
        game.press(GameDriver.UP);
        game.paint(5);
        assertEquals(0, game.number("currentAction"));
    }

    @Test
    public void starCloaksThePlayerWhilePowerDrainsAndAgainUncloaks() throws Exception {
        GameDriver game = play();
        game.press(STAR);
        assertTrue("no power, no cloak", !((Boolean) game.get("paused")).booleanValue());
        ((int[]) game.get("ammoCounts"))[5] = 200;
        game.press(STAR);
        assertTrue(((Boolean) game.get("paused")).booleanValue());
        int before = power(game);
        // Power was set by hand to 200 so that the second press could cloak; 20 frames must take
        // off at least 20 power.
        game.paint(20);
        assertTrue("power drains", power(game) <= before - 20);
        game.press(STAR);
        assertTrue(!((Boolean) game.get("paused")).booleanValue());
    }

    @Test
    public void poundSweepsForHiddenGuardsAtACostOf120Power() throws Exception {
        GameDriver game = play();
        ((int[]) game.get("ammoCounts"))[5] = 200;
        game.press(POUND);
        // 200 less the sweep's cost of 120 leaves 80.
        assertEquals(80, power(game));
    }

    @Test
    public void theGuardBeforeTheGunmanDropsPowerThatCloaksThePlayerPastHim() throws Exception {
        GameDriver game = play();
        // The field is read with number rather than playerX, because a BooleanSupplier cannot
        // throw the checked exception that call declares; shifted down by 8 bits, it gives the x
        // compared with 400 and 560.
        game.holdWhile(GameDriver.RIGHT, 200, () -> game.number("playerX") >> 8 < 400);
        for (int i = 0; i < 10 && power(game) == 0; i++) {
            game.press(GameDriver.FIRE); // the knock-down finds the step behind the guard: it drops
            game.paint(4);
        }
        // Slot 5 starts empty in a new game, so 300 is all the guard dropped.
        assertEquals(300, power(game));
        game.press(STAR);
        game.holdWhile(GameDriver.RIGHT, 200, () -> game.number("playerX") >> 8 < 560);
        assertTrue("cloaked", ((Boolean) game.get("paused")).booleanValue());
        assertTrue("past the gunman at x 520", game.playerX() >= 560);
    }

    @Test
    public void fireNextToAGuardKnocksItDown() throws Exception {
        GameDriver game = play();
        game.call("setPlayerX", Integer.valueOf(530));
        short[] guard = ((short[][]) game.get("entities"))[0];
        // Column 5 of the guard's row holds its action, and the loop stops at the dying action 28
        // or after ten presses.
        for (int i = 0; i < 10 && guard[5] != 28; i++) {
            game.press(GameDriver.FIRE);
            game.paint(4);
        }
        assertEquals("the guard's dying action", 28, guard[5]);
        game.paint(60);
        assertEquals("then it is removed", -1, guard[12]);
    }
}
