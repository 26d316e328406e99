import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The viewer shows stage 0 in its frame with the bar, and LEFT/RIGHT move the cursor. */
public class ViewerTest {
    @Test
    public void keySkipsIntroToStageZeroAndCursorWrapsAroundTheBar() {
        Phone.start();
        Phone.waitFor("intro picture 0", () -> Phone.state("screenState") == 2);
        Phone.tap(Phone.FIRE);
        // The intro alone takes about five seconds; the key skips it.
        int stage = Phone.stageColour(0);
        // A 1 s limit, where the intro alone would take about five.
        Phone.waitFor("stage 0 at once", () -> Phone.stagePixel() == stage, 1000);
        Phone.waitForBar();
        // The frame's edge colour at x 0, with black just inside it.
        assertEquals(0xb7bfff, Phone.pixel(0, 100));
        assertEquals(0, Phone.pixel(1, 100));
        Phone.waitForSlot("highlighted", 1, 4);

        Phone.tap(Phone.RIGHT);
        Phone.waitForSlot("highlighted", 2, 1);
        // Each slot has a plain tile and a highlighted tile: slot 1 uses 3 and 4, and slot 2 is
        // highlighted as tile 1.
        assertEquals(Phone.tileColour(3), Phone.slotPixel(1));

        Phone.moveCursorTo(6);
        Phone.tap(Phone.RIGHT);
        // RIGHT from slot 6 wraps to slot 0, and LEFT wraps back.
        Phone.waitForSlot("highlighted", 0, 38);
        assertEquals(Phone.tileColour(28), Phone.slotPixel(6));
        Phone.tap(Phone.LEFT);
        Phone.waitForSlot("highlighted", 6, 29);
        assertEquals(Phone.tileColour(37), Phone.slotPixel(0));
    }
}
