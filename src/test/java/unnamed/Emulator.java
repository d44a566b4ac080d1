package unnamed;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in this JVM in MicroEmulator's headless mode on the 240x400 device of device/device.xml,
 * with its classes from the system class loader (tests see its static state), an in-memory record store
 * and the jar manifest's properties for MIDlet.getAppProperty. The working directory must be the project's.
 */
public final class Emulator {
    /** The device's Canvas key codes. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Null until the first start; afterwards start only restarts the MIDlet in the same emulator.
     */
    private static Common common;

    private Emulator() {
    }

    /**
     * Starts the MIDlet of MIDlet-1 in the jar's manifest and returns after its startApp. Called again, it
     * destroys the running MIDlet, if any, and starts a new instance: record stores are kept, static fields too.
     */
    public static synchronized void start(String jar) throws IOException {
        start(jar, new String[0]);
    }

    /** As start(jar), with name-value pairs (such as "Score-Url", url) set over the manifest's properties at the first start. */
    public static synchronized void start(String jar, String... properties) throws IOException {
        if (common == null) {
            // The manifest, overrides included, is handed to the emulator as a temporary JAD so
            // that getAppProperty sees it.
            File jad = File.createTempFile("midlet", ".jad");
            jad.deleteOnExit();
            String midlet1;
            try (JarFile jarFile = new JarFile(jar); OutputStream out = new FileOutputStream(jad)) {
                Manifest manifest = jarFile.getManifest();
                // Names and values alternate; an odd trailing name is ignored.
                for (int i = 0; i + 1 < properties.length; i += 2) {
                    // Only reached at the first start: later starts keep the properties of the
                    // first.
                    manifest.getMainAttributes().putValue(properties[i], properties[i + 1]);
                }
                manifest.write(out);
                midlet1 = manifest.getMainAttributes().getValue("MIDlet-1");
            }
            Headless.main(new String[] {"--classpath", new File(".").getCanonicalFile().toURI().toString(),
                    "--device", "device/device.xml", "--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", jad.getPath(), midlet1.substring(midlet1.lastIndexOf(',') + 1).trim()});
            common = (Common) MIDletBridge.getMicroEmulator();
            // Any display height but 400 means the device file was not the one loaded.
            if (DeviceFactory.getDevice().getDeviceDisplay().getFullHeight() != 400) {
                throw new IllegalStateException("device/device.xml not found in " + new File(".").getAbsolutePath());
            }
        } else {
            common.initMIDlet(true);
        }
        if (!isRunning()) {
            throw new IllegalStateException("the MIDlet did not start, see the log");
        }
    }

    /**
     * Starts the game again after it has exited, as a new run of the application would: the game's singletons are
     * dropped first, so that only what it saved in the record stores carries over.
     */
    public static void restart(String jar) throws Exception {
        // The singletons are cleared only once the old MIDlet is gone, so none is dropped under a
        // running game.
        waitFor("the exit", 10000, () -> !isRunning());
        for (Class<?> singleton : new Class<?>[] {GameScreen.class, GameCanvas.class, PngLoader.class,
                EffectManager.class, ScoreSubmitter.class}) {
            // Each listed class must have a static field named "instance", or this throws
            // NoSuchFieldException.
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        start(jar);
    }

    /** Runs the game's action as its menu rows do: on the event thread between two frames, so it races no paint or update. */
    public static void act(int cmd, int arg) throws InterruptedException {
        GameScreen game = GameScreen.getInstance();
        onEventThread(() -> {
            // Waits for the flag that marks the gap between frames, clears it while the action
            // runs so no frame starts, then sets it again.
            while (!game.painting) {
                Thread.yield();
            }
            game.painting = false;
            game.handleAction(cmd, arg, 0, true);
            game.painting = true;
        });
    }

    /** Whether the MIDlet runs: false once it has called notifyDestroyed. */
    public static boolean isRunning() {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // After notifyDestroyed the current MIDlet is the Launcher, not null, so both cases count
        // as not running.
        return midlet != null && !(midlet instanceof Launcher);
    }

    /** Polls the condition until it holds; fails with an AssertionError after the timeout. */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the clock, so one that holds at the deadline still
            // passes; polling is every 10 ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Key and pointer events (screen coordinates) go to the event thread as on the device; each returns once handled. */
    public static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        // The empty task runs after the key event queued before it, so this returns once that
        // event is handled.
        onEventThread(() -> { });
    }

    public static void release(int keyCode) throws InterruptedException {
        display().keyReleased(keyCode);
        onEventThread(() -> { });
    }

    public static void pointerPress(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        onEventThread(() -> { });
    }

    public static void pointerDrag(int x, int y) throws InterruptedException {
        display().pointerDragged(x, y);
        onEventThread(() -> { });
    }

    public static void pointerRelease(int x, int y) throws InterruptedException {
        display().pointerReleased(x, y);
        onEventThread(() -> { });
    }

    /** A tap: held over a game frame (the game reads the press position on its next 50 ms tick), then released. */
    public static void tap(int x, int y) throws InterruptedException {
        pointerPress(x, y);
        // 150 ms covers three of the game's 50 ms ticks. The release is skipped if the press ended
        // the MIDlet, since display() would throw.
        Thread.sleep(150);
        if (isRunning()) {
            pointerRelease(x, y);
        }
        // Gives the game a tick to take the release before the next event.
        Thread.sleep(150);
    }

    /** A private int field of the open menu, such as its cursor row or scroll position. */
    public static int menuInt(String name) {
        try {
            java.lang.reflect.Field field = ListMenu.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(GameScreen.getInstance().menu);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A copy of the screen once the events and repaints queued so far are handled; null before the first paint. */
    public static BufferedImage screen() throws InterruptedException {
        // A one-element array, because the lambda cannot assign a local.
        BufferedImage[] copy = new BufferedImage[1];
        onEventThread(() -> {
            J2SEMutableImage shown = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
            if (shown != null) {
                // A copy, so later paints do not change the returned image.
                copy[0] = new BufferedImage(shown.getWidth(), shown.getHeight(), BufferedImage.TYPE_INT_RGB);
                copy[0].getGraphics().drawImage(shown.getImage(), 0, 0, null);
            }
        });
        return copy[0];
    }

    /** Runs the task on the event thread after the events queued before it; returns at once if the MIDlet exits. */
    private static void onEventThread(Runnable task) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        display().getDisplay().callSerially(() -> {
            task.run();
            done.countDown();
        });
        // 10 s in all. Once the MIDlet exits the task may never run, so the wait ends then without
        // it.
        long end = System.currentTimeMillis() + 10000;
        while (!done.await(10, TimeUnit.MILLISECONDS) && isRunning()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the event thread is busy for 10 s");
            }
        }
    }

    private static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Throws rather than return null, so a step after the exit fails with a clear message.
        if (!isRunning() || access.getDisplayAccess() == null) {
            throw new IllegalStateException("the MIDlet is not running or has no Display");
        }
        return access.getDisplayAccess();
    }
}
