/*
 * Plays level 0 from a new game and checks its parts one by one: the floor and the saves on load,
 * the hint trigger with its pickups and dialog, the level clock, the door, the checkpoint and
 * continue, pausing and interruptions, death and retry, the exit, the laser and the shock plates.
 * play reaches state 16 through the menus. walkTo and the door test close each hint dialog (state
 * 24) that stops a walk, releasing the direction around FIRE and pressing it again afterwards so
 * that the walk carries on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Level 0 of src/main/resources: start (176,456) on the floor, exit box around (140,456),
 *  a hint trigger at x 200, the checkpoint at x 240 and a door from x 280 to x 340. */
public class PlayTest {

    private static GameDriver play() throws Exception {
        GameDriver game = GameDriver.start();
        game.toPlay();
        assertEquals(16, game.state());
        return game;
    }

    /** Holds a direction until the player stands at x or further, closing hint dialogs on the way. */
    private static void walkTo(GameDriver game, int key, int x) throws Exception {
        game.screen.keyPressed(key);
        // The loop's test depends on the key: RIGHT walks until x reaches the target, and any
        // other key until x falls to it; after 400 frames it gives up without failing.
        for (int i = 0; i < 400 && (key == GameDriver.RIGHT ? game.playerX() < x : game.playerX() > x); i++) {
            game.paint(1);
            if (game.state() == 24) {
                game.screen.keyReleased(key);
                game.press(GameDriver.FIRE);
                game.screen.keyPressed(key);
            }
        }
        game.screen.keyReleased(key);
        game.paint(1);
    }

    @Test
    public void newGameLoadsLevelZeroWithThePlayerStandingOnItsFloor() throws Exception {
        GameDriver game = play();
        assertEquals(0, game.number("levelIndex2"));
        assertEquals(176, game.playerX());
        assertEquals(456, game.playerY());
        // isBlocked must be true at the feet's y and false 16 pixels higher, so the start lies on
        // top of the floor.
        assertTrue("solid under the feet", ((Boolean) game.call("isBlocked", 176, 456)).booleanValue());
        assertTrue("free above them", !((Boolean) game.call("isBlocked", 176, 440)).booleanValue());
        game.paint(20);
        assertEquals("still standing", 456, game.playerY());
        // GameDriver.start deleted every store beforehand, so these three records were written by
        // the new game itself.
        assertTrue(GameDriver.storeHasRecord("level"));
        assertTrue(GameDriver.storeHasRecord("data"));
        assertTrue(GameDriver.storeHasRecord("rmsScore"));
    }

    @Test
    public void walkingIntoTheHintTriggerOpensItsDialogAndFireClosesIt() throws Exception {
        GameDriver game = play();
        game.holdWhile(GameDriver.RIGHT, 100, () -> game.state() == 16);
        assertEquals(24, game.state());
        assertTrue(game.playerX() > 176);
        game.press(GameDriver.FIRE);
        assertEquals(16, game.state());
        assertEquals("marked as seen", 1, ((byte[][]) game.get("eventFlags"))[0][7]);
    }

    @Test
    public void theLevelClockSkipsTheTimeAHintDialogOpenedWalkingLeftStaysOpen() throws Exception {
        GameDriver game = play();
        // Placed at 216 facing right, the player only turns on the first LEFT; holding LEFT then
        // walks back into the trigger at x 200.
        game.call("setPlayerX", Integer.valueOf(216));
        game.press(GameDriver.LEFT); // turns round
        game.holdWhile(GameDriver.LEFT, 100, () -> game.state() == 16);
        assertEquals(24, game.state());
        // Two seconds pass with the dialog open, and the clock read just after must stay below 2,
        // so that time was left out.
        Thread.sleep(2000);
        game.press(GameDriver.FIRE);
        game.paint(2);
        long seconds = ((Long) game.get("elapsedMs")).longValue();
        assertTrue("level clock " + seconds + " s", seconds >= 0 && seconds < 2);
    }

    @Test
    public void aDoorTakesThePlayerToItsOtherEnd() throws Exception {
        GameDriver game = play();
        game.screen.keyPressed(GameDriver.RIGHT);
        // The largest step in x over one frame is kept; a step of 40 or more shows the door's jump
        // from 280 to 340 rather than walking.
        int jump = 0;
        for (int i = 0; i < 400 && game.playerX() < 340; i++) {
            int x = game.playerX();
            game.paint(1);
            if (game.state() == 24) {
                game.screen.keyReleased(GameDriver.RIGHT);
                game.press(GameDriver.FIRE);
                game.screen.keyPressed(GameDriver.RIGHT);
            }
            jump = Math.max(jump, game.playerX() - x);
        }
        game.screen.keyReleased(GameDriver.RIGHT);
        assertTrue("teleported from x 280 to 340, largest step " + jump, jump >= 40);
    }

    @Test
    public void theCheckpointSavesAndContinueResumesThereWithoutTheScene() throws Exception {
        GameDriver game = play();
        walkTo(game, GameDriver.RIGHT, 236);
        game.paint(2);
        RecordStore data = RecordStore.openRecordStore("data", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(data.getRecord(1)));
        data.closeRecordStore();
        // Record 1 of the data store starts with fifteen 4-byte values, so the sixteenth int holds
        // the checkpoint's x.
        saved.skipBytes(15 * 4);
        assertEquals("checkpoint x saved", 240, saved.readInt());
        game.press(GameDriver.RSK);
        assertEquals(18, game.state());
        // Three DOWN presses move the pause cursor to the row that leads to state 17, whose LSK
        // returns to the main menu.
        for (int i = 0; i < 3; i++) {
            game.press(GameDriver.DOWN);
        }
        game.press(GameDriver.FIRE);
        assertEquals(17, game.state());
        game.press(GameDriver.LSK);
        assertEquals(6, game.state());
        game.press(GameDriver.FIRE);
        assertEquals("play menu", 21, game.state());
        // FIRE on the play menu's first row continues from the save, putting the player back at x
        // 240 on level 0 with no story scene before play.
        game.press(GameDriver.FIRE);
        assertTrue(game.paintUntilState(16, 3000));
        assertEquals(240, game.playerX());
        assertEquals(0, game.number("levelIndex2"));
    }

    @Test
    public void pauseStopsPlayAndResumeReturnsToIt() throws Exception {
        GameDriver game = play();
        game.press(GameDriver.RSK);
        assertEquals(18, game.state());
        game.paint(10);
        assertEquals(18, game.state());
        game.press(GameDriver.FIRE);
        assertEquals(16, game.state());
    }

    @Test
    public void deathOffersRetryWhichRestoresTheLastSave() throws Exception {
        GameDriver game = play();
        // bossHealth is set below 100 to show that retry restores it, and zero energy must bring
        // up the retry dialog (22) within 400 frames.
        game.set("bossHealth", Integer.valueOf(76));
        game.set("energy", Integer.valueOf(0));
        assertTrue("retry dialog", game.paintUntilState(22, 400));
        // Column 5 of row 0 in levelStats counts deaths on level 0.
        assertEquals("death counted", 1, ((int[][]) game.get("levelStats"))[0][5]);
        game.press(GameDriver.LSK);
        assertEquals(16, game.state());
        assertEquals(100, game.number("energy"));
        assertEquals("boss starts again", 100, game.number("bossHealth"));
        // The player never reached the checkpoint, so the last save is the start at x 176.
        assertEquals(176, game.playerX());
    }

    @Test
    public void reachingTheExitEndsTheLevelAndLoadsTheNext() throws Exception {
        GameDriver game = play();
        game.walkLeftIntoTheExit();
        assertEquals("victory pose", 70, game.number("currentAction"));
        assertTrue(game.paintUntilState(26, 3000));
        assertEquals(1, game.number("levelIndex2"));
        assertEquals(1, game.number("currentStage"));
        game.press(GameDriver.FIRE);
        assertEquals(16, game.state());
    }

    @Test
    public void anInterruptionTakesPlayToThePauseMenu() throws Exception {
        GameDriver game = play();
        // hideNotify acts as the phone taking the screen away, and the next frame moves play to
        // the pause menu.
        game.screen.hideNotify();
        game.paint(1);
        assertEquals(18, game.state());
        game.press(GameDriver.FIRE);
        assertEquals(16, game.state());
    }

    @Test
    public void theLevelClockRunningOutKillsThePlayer() throws Exception {
        GameDriver game = play();
        // Moving clockStartMs 91 seconds into the past makes the next frame find the level's time
        // used up: energy falls to 0 and the retry dialog follows.
        game.set("clockStartMs", Long.valueOf(System.currentTimeMillis() - 91000)); // 91 s into the level
        game.paint(1);
        assertEquals(0, game.number("energy"));
        assertTrue(game.paintUntilState(22, 300));
    }

    @Test
    public void thePickupsOnTheHintTriggerRaiseEnergyAmmoAndScore() throws Exception {
        GameDriver game = play();
        // Energy starts at 40, and walking into the trigger raises it by 50 to 90; the score of 40
        // in row 0, column 1 of levelStats is two pickups at 20 points each.
        game.set("energy", Integer.valueOf(40));
        game.holdWhile(GameDriver.RIGHT, 100, () -> game.state() == 16);
        assertEquals(90, game.number("energy"));
        assertTrue("ammo refilled", ((int[]) game.get("ammoCounts"))[6] > 0);
        assertEquals("20 points each", 40, ((int[][]) game.get("levelStats"))[0][1]);
    }

    @Test
    public void aPlayerStandingInTheLaserSweepLosesEnergy() throws Exception {
        GameDriver game = play();
        game.set("alternate", Integer.valueOf(0));
        Player[] players = ((SoundManager) game.get("sound")).players; // the headless host has no MIDI: players that play silently
        for (int i = 0; i < players.length; i++) {
            // Each proxy does nothing and answers every call with null, so the game can start
            // sounds without a MIDI device.
            players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class}, (p, m, a) -> null);
        }
        walkTo(game, GameDriver.RIGHT, 244);
        // Reaching the checkpoint at 240 sets currentSound to 4, and the beam later must leave it
        // at 4.
        assertEquals("the save point's sound", 4, game.number("currentSound"));
        game.call("setPlayerX", Integer.valueOf(740)); // under level 0's laser at (740,336), sweeping 300 to 240 degrees
        short[] laser = ((short[][]) game.get("entities"))[4];
        // Column 2 of the laser's row turns 1 when the beam hits, and the loop allows up to 150
        // frames for the sweep to reach the player.
        for (int i = 0; i < 150 && laser[2] == 0; i++) {
            game.paint(1);
        }
        assertEquals("the beam hits the player", 1, laser[2]);
        assertTrue(game.number("energy") < 100);
        assertEquals("the beam's sound plays over the current one", 4, game.number("currentSound"));
        // The last painted frame is read back as ARGB pixels, and each one, masked to its RGB
        // bits, must differ from 0x008000.
        int[] pixels = new int[240 * 320];
        game.frame.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int pixel : pixels) {
            assertTrue("the beam's lines draw no green box", (pixel & 0xFFFFFF) != 0x008000);
        }
    }

    @Test
    public void aLiveShockPlateKnocksThePlayerBackAndCostsEnergy() throws Exception {
        GameDriver game = play();
        game.set("alternate", Integer.valueOf(0));
        // One frame settles the player at 790; holding RIGHT then walks onto the plates until
        // action 103 begins, for at most 20 frames.
        game.call("setPlayerX", Integer.valueOf(790)); // beside level 0's plates at x 800
        game.paint(1);
        game.holdWhile(GameDriver.RIGHT, 20, () -> game.number("currentAction") != 103);
        assertEquals("knocked back", 103, game.number("currentAction"));
        game.paint(10);
        assertTrue(game.number("energy") < 100);
    }
}
