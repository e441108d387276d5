/*
 * Plays the duels that follow the campaign, each reached through GameDriver.startDuel. In mode 0,
 * FIRE aims at an arm and FIRE again drops it; the platform's fall, with column 4 of row 7 set to
 * 1, leads to the duel's end and the high scores. Mode 1, the bouncer duel, checks the zone key's
 * knock-back, the loss of a segment, and the clock running out at two chosen ticks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class DuelTest {

    @Test
    public void shootingSixArmsOverThePlatformDropsThePlayerToTheGrabAndTheHighScores() throws Exception {
        GameDriver game = GameDriver.startDuel(0);
        short[][] entities = (short[][]) game.get("entities");
        game.press(GameDriver.FIRE);
        assertEquals("aiming", 1, game.number("beamState"));
        // FIRE aims at an arm; FIRE again when it is over the platform, so that its drop lands
        // there. An arm already past it is traded for another with the cursor.
        int picks = 0;
        // Each pass does one of four things: it starts aiming when the beam is idle, fires while
        // column 1 of the aimed arm lies between 244 and 262, swaps with UP an arm already beyond
        // 262 when lastCandidateSlot shows another candidate, and otherwise paints a frame so the
        // arms move on.
        for (int i = 0; i < 3000 && entities[7][4] != 1; i++) {
            int arm = game.number("targetArm");
            boolean aiming = game.number("beamState") == 1 && arm >= 0;
            if (game.number("beamState") == 0) {
                game.press(GameDriver.FIRE);
            } else if (aiming && entities[arm][1] >= 244 && entities[arm][1] <= 262) {
                game.press(GameDriver.FIRE);
                assertEquals("beam", 2, game.number("beamState"));
            } else if (aiming && entities[arm][1] > 262 && game.number("lastCandidateSlot") > 0) {
                game.press(GameDriver.UP);
                // A pick is counted only when UP actually changed the target, and the assertion
                // after the loop needs at least one.
                picks += game.number("targetArm") != arm ? 1 : 0;
            } else {
                game.paint(1);
            }
        }
        assertTrue("the cursor picks another arm", picks > 0);
        assertEquals("platform falls", 1, entities[7][4]);
        assertTrue("duel over", game.paintUntilState(25, 600));
        assertEquals("opponent grabbed", 34, entities[14][3]);
        game.paint(5);
        assertEquals(25, game.state());
        game.press(GameDriver.LSK);
        assertEquals("high scores", 8, game.state());
        assertTrue(((int[]) game.get("bestScores"))[4] > 0);
        assertEquals("fade reset", 0, game.number("duelEndTimer"));
    }

    @Test
    public void inTheBouncerDuelTheZoneKeyKnocksThePlayerBackAndStandingCostsASegment() throws Exception {
        GameDriver game = GameDriver.startDuel(1);
        short[][] entities = (short[][]) game.get("entities");
        // Holding key code 0 serves here only to paint frames, at most 200, until the player
        // stands in action 0 with duelTimer past 30.
        game.holdWhile(0, 200, () -> game.number("currentAction") != 0 || game.number("duelTimer") <= 30);
        assertEquals("standing in a zone", 0, game.number("currentAction"));
        int[] zoneKeys = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9};
        // targetZone counts from 1, so the key for zone n sits at index n-1.
        game.press(zoneKeys[game.number("targetZone") - 1]);
        game.holdWhile(0, 20, () -> game.number("currentAction") != 9);
        assertEquals("knocked back", 9, game.number("currentAction"));
        // Column 3 of row 19 drops from 4 to 3 as the segment goes, and the wait allows up to 1500
        // frames for it.
        game.holdWhile(0, 1500, () -> entities[19][3] == 4);
        assertEquals("a segment lost", 3, entities[19][3]);
    }

    @Test
    public void theBouncerDuelEndsWhenItsClockRunsOutDuringTheKnockBackOrTheCrouch() throws Exception {
        GameDriver game = GameDriver.startDuel(1);
        // At each tick, energy and timeLimit are zeroed so that the duel must end there; after
        // tick 120 the same game goes back into the bouncer duel from the high scores, so that
        // tick 130 is tried in a fresh duel.
        for (int tick : new int[] {120, 130}) {
            game.holdWhile(0, 3000, () -> game.number("duelTimer") != tick);
            assertEquals(tick, game.number("duelTimer"));
            game.set("energy", 0);
            game.set("timeLimit", 0);
            assertTrue("duel over at " + tick, game.paintUntilState(25, 600));
            game.press(GameDriver.LSK);
            assertEquals("high scores", 8, game.state());
            assertTrue(((int[]) game.get("bestScores"))[4] > 0);
            if (tick == 120) {
                game.duelFromHighScores(1);
            }
        }
    }
}
