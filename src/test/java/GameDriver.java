import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;
import org.microemu.MIDletBridge;

/**
 * Runs the real game in MicroEmulator's headless host: the first call starts Midlet through
 * EmulatorStart, later calls give the same MIDlet a fresh GameScreen. Frames are painted onto an
 * off-screen 240x320 image and keys go to keyPressed/keyReleased, as the phone would send them.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    private static MIDlet midlet;
    private static GameDriver current;
    final GameScreen screen;
    final Image frame = Image.createImage(240, 320);
    private final Graphics graphics = frame.getGraphics();

    private GameDriver(GameScreen screen) {
        this.screen = screen;
    }

    /** A game just started, with empty record stores. The canvas is not left on the display, so
     *  the emulator paints no frames of its own: only this driver's paints run the game. */
    static synchronized GameDriver start() throws Exception {
        GameScreen screen = null;
        if (midlet == null) {
            EmulatorStart.main(new String[] {"--headless", "--appclassloader", "system", "--resizableDevice", "240", "320", "Midlet"});
            midlet = MIDletBridge.getCurrentMIDlet();
            for (int i = 0; i < 200 && screen == null; i++) {
                screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
                Thread.sleep(10);
            }
            Display.getDisplay(midlet).setCurrent(new Form(""));
        } else {
            current.screen.running = false;
            screen = new GameScreen((Midlet) midlet);
        }
        for (String store : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
            RecordStore open = RecordStore.openRecordStore(store, false);
            try {
                while (true) {
                    open.closeRecordStore(); // the game leaves a store open when a read fails
                }
            } catch (RecordStoreNotOpenException closed) {
                RecordStore.deleteRecordStore(store);
            }
        }
        current = new GameDriver(screen);
        return current;
    }

    /** Through the play menu's level select, with progress saved up to level 3: play on that level. */
    static GameDriver startOnLevel(int level) throws Exception {
        GameDriver game = start();
        game.toMenu();
        game.set("currentStage", Byte.valueOf((byte) 3)); // as saved after level 3 was reached
        game.set("levelIndex2", Integer.valueOf(3));
        game.press(FIRE);
        assertEquals(21, game.state());
        game.press(DOWN);
        game.press(DOWN);
        game.press(FIRE);
        assertEquals(13, game.state());
        for (int i = 0; i < level; i++) {
            game.press(DOWN);
        }
        game.press(FIRE);
        assertEquals(20, game.state());
        game.press(LSK);
        assertTrue("level " + level + " scene", game.paintUntilState(26, 3000));
        game.press(FIRE);
        assertEquals(16, game.state());
        return game;
    }

    /** After level 3's exit, an interruption offers the duel: the mode given, played from its start. */
    static GameDriver startDuel(int mode) throws Exception {
        GameDriver game = startOnLevel(3);
        game.walkLeftIntoTheExit();
        assertTrue(game.paintUntilState(8, 400));
        game.duelFromHighScores(mode);
        return game;
    }

    /** From the high scores, a call opens the duel menu; the mode's row starts the duel. */
    void duelFromHighScores(int mode) throws Exception {
        screen.hideNotify();
        paint(1);
        assertEquals("duel select", 23, state());
        for (int i = 0; i < mode; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertEquals(4, number("levelIndex2"));
        assertTrue(paintUntilState(26, 3000));
        press(FIRE);
        assertEquals(16, state());
    }

    int state() {
        return ((Integer) get("state")).intValue();
    }

    int number(String field) {
        return ((Number) get(field)).intValue();
    }

    Object get(String field) {
        try {
            return field(field).get(screen);
        } catch (Exception e) {
            throw new IllegalStateException(field, e);
        }
    }

    void set(String field, Object value) {
        try {
            field(field).set(screen, value);
        } catch (Exception e) {
            throw new IllegalStateException(field, e);
        }
    }

    Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    int playerX() throws Exception {
        return ((Integer) call("getPlayerX")).intValue();
    }

    int playerY() throws Exception {
        return ((Integer) call("getPlayerY")).intValue();
    }

    void paint(int frames) throws Exception {
        Method paint = GameScreen.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        for (int i = 0; i < frames; i++) {
            graphics.setClip(0, 0, 240, 320);
            paint.invoke(screen, graphics);
            Thread.sleep(1);
        }
    }

    /** Paints until the state is reached; false if it is not within the frames given. */
    boolean paintUntilState(int wanted, int frames) throws Exception {
        for (int i = 0; i < frames && state() != wanted; i++) {
            paint(1);
            if (state() != wanted) {
                Thread.sleep(5);
            }
        }
        return state() == wanted;
    }

    void press(int key) throws Exception {
        screen.keyPressed(key);
        paint(1);
        screen.keyReleased(key);
        paint(1);
    }

    void hold(int key, int frames) throws Exception {
        screen.keyPressed(key);
        paint(frames);
        screen.keyReleased(key);
        paint(1);
    }

    /** Splash, logo, sound prompt (sound on), intro and title: the main menu, cursor on PLAY. */
    void toMenu() throws Exception {
        if (!paintUntilState(3, 3000)) {
            throw new IllegalStateException("no sound prompt, state " + state());
        }
        press(LSK);
        if (!paintUntilState(5, 400)) {
            throw new IllegalStateException("no title, state " + state());
        }
        press(FIRE);
    }

    /** From the main menu of a new game: PLAY, loading, story scene: play on level 0. */
    void toPlay() throws Exception {
        toMenu();
        press(FIRE);
        if (!paintUntilState(26, 3000)) {
            throw new IllegalStateException("no story scene, state " + state());
        }
        press(FIRE);
        paint(2);
    }

    /** After a second of play (the exit counts only then), turns left and walks into the exit box
     *  beside the start, until the victory pose (action 70) begins. */
    void walkLeftIntoTheExit() throws Exception {
        Thread.sleep(1100);
        press(LEFT); // turns round
        holdWhile(LEFT, 100, () -> number("currentAction") != 70);
    }

    /** Holds a key down, painting frames while the condition lasts, at most the frames given. */
    void holdWhile(int key, int frames, BooleanSupplier condition) throws Exception {
        screen.keyPressed(key);
        for (int i = 0; i < frames && condition.getAsBoolean(); i++) {
            paint(1);
        }
        screen.keyReleased(key);
    }

    static boolean storeHasRecord(String name) throws Exception {
        String[] stores = RecordStore.listRecordStores();
        if (stores == null) {
            return false;
        }
        for (String store : stores) {
            if (store.equals(name)) {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                try {
                    return rs.getNumRecords() > 0;
                } finally {
                    rs.closeRecordStore();
                }
            }
        }
        return false;
    }
}
