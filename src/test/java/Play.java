import org.microemu.app.Main;
import org.microemu.device.ui.EventDispatcher;

/**
 * Starts a MIDlet in a MicroEmulator window (args as for org.microemu.app.Main). The game loop
 * only waits for its paint, so MicroEmulator's uncapped paint rate would run it many times too
 * fast: this caps painting at a phone's pace first (-Dfps=N, default 20).
 */
public class Play {
    public static void main(String[] args) {
        EventDispatcher.maxFps = Integer.getInteger("fps", 20);
        Main.main(args);
    }
}
