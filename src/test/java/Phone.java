import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.fail;

/**
 * Runs DiamondMIDlet in MicroEmulator's Headless, in this JVM, as the host does: keys go in
 * through the emulator and the screen is read from its display image. One emulator per JVM.
 */
final class Phone {
    static final int FIRE = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
            DOWN = Canvas.KEY_NUM8, SOFT_RIGHT = FullCanvas.KEY_SOFTKEY2, HASH = Canvas.KEY_POUND;
    /** x of each of the bar's seven slots, by cursor. */
    static final int[] SLOT_X = {2, 26, 50, 81, 105, 129, 153};

    /**
     * Set by waitForCanvas; field() reads the private fields of this instance.
     */
    static BoardCanvas canvas;

    /** Hands the MIDlet to the emulator, which runs startApp and so the whole load. */
    static void launch() {
        // The system class loader gives the MIDlet the same classes as this test, so
        // DiamondMIDlet.display and BoardCanvas's fields can be read from here. The 176×208 screen
        // matches the pixel coordinates the tests use.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "176", "208", "DiamondMIDlet"});
    }

    static void waitForCanvas() {
        // Also waits for the display image, because pixel() reads it.
        waitFor("the canvas", () -> DiamondMIDlet.display != null && DiamondMIDlet.display.getCurrent() instanceof BoardCanvas
                && ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage() != null);
        canvas = (BoardCanvas) DiamondMIDlet.display.getCurrent();
    }

    static void start() {
        launch();
        waitForCanvas();
    }

    /** Starts the MIDlet, skips the intro with a key and waits for the bar to stop on stage 0. */
    static void startViewer() {
        start();
        // screenState 2 is the intro; a key pressed earlier is not counted as skipping it.
        waitFor("the intro", () -> state("screenState") == 2);
        tap(FIRE);
        waitForBar();
    }

    static void waitForBar() {
        waitFor("the bar to stop", () -> state("screenState") == 3 && state("barPhase") == 1);
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // 15 s by default; fail throws an AssertionError, which ends the test.
        waitFor(what, condition, 15000);
    }

    static void waitFor(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            // Polls every 2 ms.
            sleep(2);
        }
    }

    static void waitForPixel(String what, int x, int y, int rgb) {
        waitFor(what + " at (" + x + ", " + y + ")", () -> pixel(x, y) == rgb);
    }

    static void waitForSlot(String what, int slot, int tile) {
        int rgb = tileColour(tile);
        waitFor(what + " on slot " + slot, () -> slotPixel(slot) == rgb);
    }

    static void waitForStage(int stage) {
        int rgb = stageColour(stage);
        waitFor("stage " + stage, () -> stagePixel() == rgb);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void frames(int count) {
        // Assumes a frame every 45 ms: frames(10) sleeps 450 ms.
        sleep(45L * count);
    }

    private static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the canvas has the key events sent so far: the emulator queues them. */
    private static void sent() {
        AtomicBoolean done = new AtomicBoolean();
        // The Runnable is queued behind the key events, so once it has run they have reached the
        // canvas.
        DiamondMIDlet.display.callSerially(() -> done.set(true));
        waitFor("the key to reach the canvas", done::get);
    }

    /** Waits until the canvas has the key events sent so far and a frame has read them. */
    private static void delivered() {
        sent();
        // A frame clears keyDown. quit() also ends the wait when the key closed the MIDlet, which
        // then runs no more frames.
        waitFor("the frame that reads the key", () -> !flag("keyDown") || quit());
    }

    static void tap(int keyCode) {
        keys().keyPressed(keyCode);
        keys().keyReleased(keyCode);
        delivered();
    }

    static void hold(int keyCode) {
        keys().keyPressed(keyCode);
        delivered();
    }

    static void release(int keyCode) {
        keys().keyReleased(keyCode);
        sent();
    }

    static void moveCursorTo(int slot) {
        while (state("cursor") != slot) {
            tap(RIGHT);
        }
    }

    /** The host has dropped the MIDlet: it shows its launcher, or nothing when startApp quit. */
    static boolean quit() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof DiamondMIDlet);
    }

    static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Drops alpha so that results compare with 0xRRGGBB values.
        return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, y) & 0xffffff;
    }

    static int slotPixel(int slot) {
        // Samples 10 pixels into the slot at y 194.
        return pixel(SLOT_X[slot] + 10, 194);
    }

    static int stagePixel() {
        return pixel(60, 40);
    }

    static int colourOf(Image image) {
        int[] rgb = new int[1];
        // A picture's colour is its top-left pixel.
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static int colourOf(byte[] png) {
        return colourOf(Image.createImage(png, 0, png.length));
    }

    static int stageColour(int stage) {
        // stageData holds PNG bytes, while tiles holds decoded Images.
        return colourOf(((byte[][]) field("stageData"))[stage]);
    }

    static int tileColour(int tile) {
        return colourOf(((Image[]) field("tiles"))[tile]);
    }

    static Object field(String name) {
        try {
            // A renamed or removed field fails here with an AssertionError.
            Field field = BoardCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int state(String name) {
        // The field must be an int; it comes back boxed as Integer.
        return (Integer) field(name);
    }

    static boolean flag(String name) {
        return (Boolean) field(name);
    }
}
