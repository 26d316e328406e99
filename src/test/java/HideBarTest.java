/*
 * Tests hiding the bar in one viewer that is started once, with the methods run in name order so
 * the second starts with the bar back. The bar counts as hidden when the slot 4 probe shows the
 * stage colour and an icon appears at (11, 196).
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** # or slot 6 slide the bar away and back; the icon left in its place fades after 5 s. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HideBarTest {
    private static int stage;

    @BeforeClass
    public static void start() {
        Phone.startViewer();
        stage = Phone.stageColour(0);
    }

    private static void expectHidden() {
        Phone.waitFor("the bar gone", () -> Phone.slotPixel(4) == stage);
        Phone.waitForBar();
        Phone.waitFor("the slot's icon", () -> Phone.pixel(11, 196) != stage);
    }

    /** Each frame restores what lies under the icon before drawing it again, so one read can miss it. */
    private static boolean iconGone() {
        // Sixty reads 5 ms apart, about 300 ms, must all see the stage colour before the icon
        // counts as gone.
        for (int read = 0; read < 60; read++) {
            if (Phone.pixel(11, 196) != stage) {
                return false;
            }
            Phone.sleep(5);
        }
        return true;
    }

    @Test
    public void hashAndSlotSixHideTheBarAndTheIconFades() {
        Phone.tap(Phone.HASH);
        // Taken right after the tap, so the 5 s check below measures from the hide.
        long hidden = System.currentTimeMillis();
        expectHidden();
        Phone.waitFor("the icon faded", HideBarTest::iconGone);
        assertTrue("faded after 5 s", System.currentTimeMillis() - hidden >= 5000);
        Phone.tap(Phone.HASH);
        // The cursor is still on slot 1, whose tile 4 shows the bar is back; after the slot 6
        // route, tile 29 shows on slot 6.
        Phone.waitForSlot("the bar back", 1, 4);
        Phone.waitForBar();

        Phone.moveCursorTo(6);
        Phone.tap(Phone.FIRE);
        expectHidden();
        Phone.tap(Phone.FIRE);
        Phone.waitForSlot("the bar back", 6, 29);
        Phone.waitForBar();
    }

    @Test
    public void keysWaitWhileTheBarSlides() {
        Phone.tap(Phone.HASH);
        // Key 7 and the right soft key come while the bar slides out; the zoom and screenState
        // checks below show that neither had an effect.
        Phone.tap(Canvas.KEY_NUM7);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForBar();
        Phone.tap(Phone.HASH);
        Phone.tap(Canvas.KEY_NUM9);
        Phone.waitForBar();
        assertEquals(10000, Phone.state("zoom"));
        Phone.frames(5);
        assertEquals("no exit box", 3, Phone.state("screenState"));
    }
}
