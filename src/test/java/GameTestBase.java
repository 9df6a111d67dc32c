import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game in this JVM in MicroEmulator's Headless mode, with the device in
 * src/main/resources/device/device.xml (canvas 128x144) and an in-memory record store.
 *
 * <pre>
 * start();                                  // returns once GameCanvas is current
 * waitUntil(() -> GameCanvas.gameState == 1, 5000);
 * tap(-5);                                 // FIRE; arrows -1..-4, digits 48..57
 * tap(SOFT_LEFT); waitTicks(10);           // left soft key: the Command shown there
 * restart();                                // same record stores, fresh statics
 * </pre>
 *
 * Keys go through MicroEmulator's input method as a real key would (on the AWT thread): the
 * canvas gets keyPressed/keyReleased on the emulator's event thread. A soft key (-6 left, -7
 * right) that shows a Command calls the CommandListener at once on the AWT thread instead of
 * keyPressed (its release still reaches keyReleased); with no Command it is a plain key.
 * press and release return once the event thread has handled the event. A tick is one painted
 * frame: the game loop repaints once per step; painting is not capped here (Play caps it).
 *
 * Static fields: the game keeps its state in statics, and the MIDlet's classes are the test's
 * classes (loaded by the system class loader), so tests read GameCanvas.x directly. A JVM
 * keeps them, unlike a phone: surefire runs each test class in a new JVM (reuseForks=false),
 * and restart() stops the old game thread (Thread.stop: Java 17) and sets every non-final
 * static of the classes in target/classes back to its value after class initialisation, as a
 * new VM would (objects other than arrays are not copied). Within one test class, tests share
 * the emulator, the running game and the record stores: call start() in @Before, or write
 * tests that follow on from each other. start() in @Before gives each test a fresh game;
 * startOnEmptyStores() gives one that loads from empty stores.
 */
public abstract class GameTestBase {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static Common emulator;
    static volatile long ticks;
    static final Map<Field, Object> initialStatics = new HashMap<>();

    /**
     * Starts GameMIDlet (the emulator on first use; later calls restart it) and returns once its
     * first screen is current.
     */
    protected static synchronized void start() throws Exception {
        if (emulator != null) {
            restart();
            return;
        }
        new Headless(); // makes the Common with a no-window display
        EventDispatcher.maxFps = 200; // a pace like a phone's, a few times faster, as Play does
        emulator = (Common) MIDletBridge.getMicroEmulator();
        emulator.initParams(new ArrayList<>(Arrays.asList("--usesystemclassloader",
                "--rms", "memory", "--device", "device/device.xml", "GameMIDlet")),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent())
                .addDisplayRepaintListener(image -> ticks++);
        saveStatics();
        started();
    }

    /** Ends the MIDlet as a phone would (destroyApp, then its threads die) and starts it anew. */
    protected static void restart() throws Exception {
        emulator.notifyDestroyed(MIDletBridge.getMIDletContext());
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (isGameThread(t)) {
                stopThread(t);
            }
        }
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            e.getKey().set(null, copy(e.getValue()));
        }
        started();
    }

    static void started() throws Exception {
        MIDlet old = midlet();
        emulator.initMIDlet(true);
        waitUntil(() -> midlet() != old && current() != null, 10000);
        sync();
    }

    /** A fresh game that loads from empty record stores (they outlive restarts), as on a new phone. */
    protected static void startOnEmptyStores() throws Exception {
        start();
        emulator.getRecordStoreManager().deleteStores();
        restart();
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        DisplayAccess display = access == null ? null : access.getDisplayAccess();
        return display == null ? null : display.getCurrent();
    }

    /** The soft key (SOFT_LEFT or SOFT_RIGHT) that shows the command with this label. */
    public static int softKey(String label) {
        for (Object o : DeviceFactory.getDevice().getSoftButtons()) {
            SoftButton b = (SoftButton) o;
            if (b.getCommand() != null && b.getCommand().getLabel().trim().equals(label)) {
                return b.getName().equals("SOFT1") ? SOFT_LEFT : SOFT_RIGHT;
            }
        }
        throw new AssertionError("no soft key shows " + label + ", in state " + GameCanvas.gameState);
    }

    public static void press(int keyCode) throws Exception {
        J2SEButton b = button(keyCode);
        serially(() -> input().buttonPressed(b, '\0'));
        sync();
    }

    /** MicroEmulator passes a release on 50 ms later (to tell it from auto-repeat); this waits. */
    public static void release(int keyCode) throws Exception {
        J2SEButton b = button(keyCode);
        serially(() -> input().buttonReleased(b, '\0'));
        Thread.sleep(80);
        sync();
    }

    /** Presses, holds for two ticks (at most 500 ms: a key may leave the canvas), releases. */
    public static void tap(int keyCode) throws Exception {
        press(keyCode);
        long end = ticks + 2, deadline = System.currentTimeMillis() + 500;
        while (ticks < end && System.currentTimeMillis() < deadline) {
            Thread.sleep(1);
        }
        release(keyCode);
    }

    public static void waitTicks(int n) throws InterruptedException {
        long end = ticks + n;
        waitUntil(() -> ticks >= end, 10000 + 100L * n);
    }

    /** Polls cond every millisecond; fails the test if it is not true within timeoutMs. */
    public static void waitUntil(BooleanSupplier cond, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms, in state " + GameCanvas.gameState);
            }
            Thread.sleep(1);
        }
    }

    /** Returns once the display's event thread has handled every event queued so far. */
    public static void sync() throws InterruptedException {
        serially(() -> { });
    }

    /**
     * Runs r on the display's event thread, between paints, as a phone delivers keys (a soft key
     * calls commandAction at once; on the AWT thread it could race a paint).
     */
    static void serially(Runnable r) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet()).callSerially(() -> { r.run(); done.countDown(); });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("event thread busy for 10 s");
        }
    }

    static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    static J2SEButton button(int keyCode) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getKeyCode() == keyCode) {
                return (J2SEButton) o;
            }
        }
        throw new IllegalArgumentException("no key with code " + keyCode + " on this device");
    }

    /** A thread the MIDlet started: its run method is in the game's (default) package. */
    static boolean isGameThread(Thread t) {
        StackTraceElement[] s = t.getStackTrace();
        return s.length >= 2 && s[s.length - 1].getClassName().equals("java.lang.Thread")
                && s[s.length - 2].getClassName().indexOf('.') < 0 && t != Thread.currentThread();
    }

    @SuppressWarnings("deprecation")
    static void stopThread(Thread t) throws InterruptedException {
        t.stop(); // works up to Java 19; the game loop has no exit of its own
        t.join(2000);
    }

    /** Initialises every class next to the MIDlet class and keeps its non-final statics. */
    static void saveStatics() throws Exception {
        File dir = new File(GameMIDlet.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        for (String f : dir.list()) {
            if (!f.endsWith(".class")) {
                continue;
            }
            for (Field field : Class.forName(f.substring(0, f.length() - 6)).getDeclaredFields()) {
                int m = field.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m)) {
                    field.setAccessible(true);
                    initialStatics.put(field, copy(field.get(null)));
                }
            }
        }
    }

    static Object copy(Object v) {
        if (v == null || !v.getClass().isArray()) {
            return v;
        }
        int n = Array.getLength(v);
        Object c = Array.newInstance(v.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) {
            Array.set(c, i, copy(Array.get(v, i)));
        }
        return c;
    }

    /** Waits for the title (after logo, loading and trademark screens); a key opens the main menu. */
    protected static void toMenu() throws Exception {
        waitUntil(() -> GameCanvas.gameState == 3, 10000);
        tap(-5);
        waitUntil(() -> GameCanvas.gameState == 4, 2000);
        waitUntil(() -> GameCanvas.frameCounter <= 0, 2000); // the menu slides in, then Select shows
        waitTicks(2);
    }

    /** Plays on through intros until the stage is in play: Start on a title card, then Skip. */
    protected static void skipIntros() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (GameCanvas.gameState != 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no play, in state " + GameCanvas.gameState);
            }
            if (GameCanvas.gameState == 100 && GameCanvas.delayTimer == 10) {
                tap(SOFT_LEFT); // Start
            } else if (GameCanvas.gameState == 100 && GameCanvas.delayTimer > 12) {
                press(SOFT_RIGHT); // Skip, let go at once: held on into play it would be Pause
                release(SOFT_RIGHT);
            }
            Thread.sleep(5);
        }
    }

    /** From the main menu: Play Game, New Game, the stage picked in stage select, intro skipped. */
    protected static void playStage(int stage) throws Exception {
        tap(SOFT_LEFT);
        if (GameCanvas.savedGameFound == 1) {
            tap(-2);
        }
        tap(SOFT_LEFT);
        for (int i = 1; i < stage; i++) {
            tap(-2);
        }
        tap(SOFT_LEFT);
        waitUntil(() -> GameCanvas.gameState == 100, 5000);
        skipIntros();
    }

    static int feetX() {
        return GameCanvas.playerX + 64;
    }

    static int feetY() {
        return GameCanvas.playerY + 54;
    }

    /** Stands the player's feet at (x, y) on the stage, between two frames. */
    static void standAt(int x, int y) throws Exception {
        serially(() -> {
            GameCanvas.playerX = (short) (x - 64);
            GameCanvas.playerY = (short) (y - 54);
            GameCanvas.actionState = 0;
        });
        waitTicks(3);
    }

    /**
     * Walks right onto the save point at x 52. The save starts a run that a release would cut
     * short, so the key is held until that run has ended.
     */
    static void walkOntoSavePoint() throws Exception {
        press('6');
        waitUntil(() -> LevelMap.sprites[10][1] == -900, 10000);
        waitTicks(20);
        release('6');
    }

    /** Holds a key until cond holds (at most 600 ticks), then lets go. */
    static void holdUntil(int key, BooleanSupplier cond) throws Exception {
        press(key);
        try {
            long end = ticks + 600;
            waitUntil(() -> cond.getAsBoolean() || ticks > end, 20000);
            if (!cond.getAsBoolean()) {
                throw new AssertionError("held key " + key + " at feet " + feetX() + "," + feetY());
            }
        } finally {
            release(key);
        }
    }
}
