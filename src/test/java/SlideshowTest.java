/*
 * Tests the slideshow in one viewer with the cursor left on slot 1; the methods run in name order,
 * so the second starts on whichever stage the first stopped at. Each stop is confirmed by waiting
 * 60 frames, longer than the 35-frame step, and finding the stage unchanged.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** FIRE on slot 1 shows a new stage every 35 frames until FIRE, LEFT or RIGHT. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SlideshowTest {
    @BeforeClass
    public static void start() {
        Phone.startViewer();
    }

    @Test
    public void digitKeysDoNothingDuringTheSlideshow() {
        Phone.tap(Phone.FIRE);
        Phone.waitForStage(1);
        Phone.waitForBar();
        // Keys 7 and 1 come while the show runs: the zoom stays at 1:1 and the stage does not go
        // back to 0.
        Phone.tap(Canvas.KEY_NUM7);
        Phone.tap(Canvas.KEY_NUM1);
        assertEquals(10000, Phone.state("zoom"));
        assertNotEquals("key 1 went back", 0, Phone.state("stageIndex"));
        stop();
    }

    /** FIRE stops the slideshow after four frames of the pressed slot; then slot 1 shows its start icon. */
    private static void stop() {
        Phone.tap(Phone.FIRE);
        Phone.waitForSlot("the slideshow's start icon", 1, 4);
        Phone.waitForBar();
    }

    @Test
    public void slideshowRunsAndStops() {
        int stage = Phone.state("stageIndex");
        Phone.tap(Phone.FIRE);
        Phone.waitForStage(stage + 1);
        Phone.waitForStage(stage + 2);
        Phone.waitForBar();
        stop();
        Phone.frames(60);
        assertEquals(stage + 2, Phone.state("stageIndex"));

        Phone.tap(Phone.FIRE);
        Phone.waitForStage(stage + 3);
        Phone.waitForBar();
        // RIGHT also stops the show, and moves the cursor from slot 1 to slot 2.
        Phone.tap(Phone.RIGHT);
        Phone.frames(60);
        assertEquals(stage + 3, Phone.state("stageIndex"));
        assertEquals(2, Phone.state("cursor"));
    }
}
