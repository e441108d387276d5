/*
 * The start of the game in its host, MicroEmulator; not part of the game. The canvas starts its
 * loader thread in its constructor, before the emulator has made the MIDlet current, and the
 * emulator finds resources for such a thread only through the current MIDlet, so boot would miss
 * them. This start lets the emulator's per-thread MIDlet context pass on to the threads that a
 * MIDlet starts, then hands on to MicroEmulator's window, or with --headless to its headless start.
 */
import java.lang.reflect.Field;
import java.util.Arrays;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.Main;

public final class EmulatorStart {

    public static void main(String[] args) throws Exception {
        Field contexts = MIDletBridge.class.getDeclaredField("threadMIDletContexts");
        contexts.setAccessible(true);
        contexts.set(null, new InheritableThreadLocal());
        if (args.length > 0 && args[0].equals("--headless")) {
            Headless.main(Arrays.copyOfRange(args, 1, args.length));
        } else {
            Main.main(args);
        }
    }
}
