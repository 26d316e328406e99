import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Slot 5 cycles the transitions on FIRE and picks one from its pop-up on UP. */
public class TransitionTest {
    // Highlighted tiles of bounce, slide, panels and spiral.
    private static final int[] TILES = {9, 11, 13, 15};

    private static void expectSlot(int variant) {
        Phone.waitForSlot("transition " + variant, 5, TILES[variant]);
        assertEquals(variant, Phone.state("transitionIndex"));
    }

    @Test
    public void fireCyclesAndPopUpPicksTheTransitionInUse() {
        Phone.startViewer();
        Phone.moveCursorTo(5);
        expectSlot(0);
        for (int variant = 1; variant <= 4; variant++) {
            Phone.tap(Phone.FIRE);
            // variant % 4 makes the fourth FIRE wrap from spiral back to bounce.
            expectSlot(variant % 4);
        }

        Phone.tap(Phone.UP);
        int x = Phone.SLOT_X[5] + 10;
        // The entries stand 21 pixels apart above the slot: slide at 173, panels at 152, spiral at
        // 131. The first UP opens the pop-up on the transition in use.
        Phone.waitForPixel("the pop-up's slide entry", x, 173, Phone.tileColour(10));
        assertEquals(Phone.tileColour(14), Phone.pixel(x, 131));
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        // Three more UPs move up from bounce to spiral.
        Phone.waitForPixel("spiral highlighted", x, 131, Phone.tileColour(15));
        Phone.tap(Phone.DOWN);
        Phone.waitForPixel("panels highlighted", x, 152, Phone.tileColour(13));
        Phone.tap(Phone.UP);
        Phone.tap(Phone.FIRE);
        expectSlot(3);
        int stage = Phone.stageColour(0);
        Phone.waitForPixel("the pop-up closed", x, 131, stage);

        // The spiral draws cell 7, at the right, before cell 4 on the same row at the left.
        int next = Phone.stageColour(1);
        Phone.tap(Canvas.KEY_NUM3);
        boolean[] spiral = {false};
        Phone.waitFor("stage 1", () -> {
            // Latches true if the right cell (150, 70) shows stage 1 while the left cell (20, 70)
            // does not yet.
            spiral[0] |= Phone.pixel(150, 70) == next && Phone.pixel(20, 70) != next;
            return Phone.pixel(20, 70) == next;
        });
        assertTrue("the spiral ran", spiral[0]);
        Phone.waitForBar();

        // FIRE cycles from spiral back to bounce.
        Phone.tap(Phone.FIRE);
        expectSlot(0);
    }
}
