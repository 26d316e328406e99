/*
 * Drives pan mode in one viewer with the cursor on slot 4; the methods run in name order, and the
 * first ends at 1:1. An arrow counts as shown when its fixed edge pixel differs from stage 0's
 * colour.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Pan mode on slot 4 moves the view, with blinking arrows where it can still go. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PanTest {
    private static int stage;

    @BeforeClass
    public static void start() {
        Phone.startViewer();
        Phone.moveCursorTo(4);
        stage = Phone.stageColour(0);
    }

    private static void expectArrow(String where, int x, int y) {
        Phone.waitFor("the " + where + " arrow", () -> Phone.pixel(x, y) != stage);
    }

    /** Past the frame that moved the view, the arrow stays away for a whole blink. */
    private static void expectNoArrow(String where, int x, int y) {
        // Three frames, 135 ms, let the frame that moved the view pass; then 20 checks one frame
        // apart, about 900 ms, must all see the stage colour.
        Phone.frames(3);
        for (int frame = 0; frame < 20; frame++) {
            assertEquals("no " + where + " arrow in frame " + frame, stage, Phone.pixel(x, y));
            Phone.frames(1);
        }
    }

    @Test
    public void fullyZoomedOutPanOnlyFlashes() {
        // Key 9 from 1:1 gives zoom 11056, where FIRE on slot 4 only sets shineRequested and
        // screenState stays at 3.
        Phone.tap(Canvas.KEY_NUM9);
        Phone.waitFor("zoom out", () -> Phone.state("zoom") == 11056 && Phone.state("screenState") == 3);
        Phone.tap(Phone.FIRE);
        assertTrue("the slot flashes", Phone.flag("shineRequested"));
        Phone.frames(10);
        assertEquals(3, Phone.state("screenState"));
        Phone.tap(Canvas.KEY_NUM7);
        Phone.waitFor("1:1", () -> Phone.state("zoom") == 10000 && Phone.state("screenState") == 3);
    }

    @Test
    public void panModeMovesTheViewWithArrowsShowingTheWayOpen() {
        // Five taps of key 7 zoom in to 5000, each waiting for the bar, so the view can move on
        // every side.
        for (int i = 0; i < 5; i++) {
            Phone.tap(Canvas.KEY_NUM7);
            Phone.waitForBar();
        }
        Phone.tap(Phone.FIRE);
        assertEquals(7, Phone.state("screenState"));
        expectArrow("right", 170, 95);
        expectArrow("left", 5, 95);
        expectArrow("top", 88, 5);
        expectArrow("bottom", 88, 176);

        // While RIGHT is held, scrollStep grows until viewX stops at 151; the release resets the
        // step to 1, and then only the left arrow remains.
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("the right edge", () -> Phone.state("viewX") == 151);
        assertTrue("faster while held", Phone.state("scrollStep") > 2);
        Phone.release(Phone.RIGHT);
        assertEquals(1, Phone.state("scrollStep"));
        expectNoArrow("right", 170, 95);
        expectArrow("left", 5, 95);

        Phone.tap(Phone.FIRE);
        Phone.waitForBar();
        assertEquals(151, Phone.state("viewX"));
        // From the right edge, two UPs and FIRE move the view to (97, 115).
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        Phone.waitForBar();
        assertEquals(97, Phone.state("viewX"));
        assertEquals(115, Phone.state("viewY"));
    }
}
