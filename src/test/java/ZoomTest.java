/*
 * Exercises zoom on slot 3 in one viewer; the methods run in name order, so the second starts at
 * 1:1 (10000), where the first ends. A change is awaited until zoom matches and screenState is
 * back at 3. A refusal shows as shineRequested set at once and the zoom unchanged ten frames
 * later.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** Slot 3, keys 7 and 9 and the zoom pop-up; the limits only flash the slot. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ZoomTest {
    @BeforeClass
    public static void start() {
        Phone.startViewer();
        Phone.moveCursorTo(3);
    }

    private static void expectZoom(int zoom) {
        Phone.waitFor("zoom " + zoom, () -> Phone.state("zoom") == zoom && Phone.state("screenState") == 3);
    }

    /** Opens the pop-up and picks entry 1, the zoom that the slot does not show, or 2, reset. */
    private static void pick(int entry) {
        // entry + 1 UPs: the first opens the pop-up and the rest step to the entry, so pick(2)
        // taps UP three times.
        for (int i = 0; i <= entry; i++) {
            Phone.tap(Phone.UP);
        }
        Phone.tap(Phone.FIRE);
    }

    private static void expectRefused(int zoom) {
        assertEquals("the slot flashes", true, Phone.flag("shineRequested"));
        Phone.frames(10);
        assertEquals(zoom, Phone.state("zoom"));
    }

    @Test
    public void limitsAndResetAtOneToOneOnlyFlash() {
        // Nine taps of key 7 step down 1000 at a time, from 10000 to 1000; a tenth tap leaves
        // 1000.
        for (int zoom = 9000; zoom >= 1000; zoom -= 1000) {
            Phone.tap(Canvas.KEY_NUM7);
            expectZoom(zoom);
        }
        Phone.tap(Canvas.KEY_NUM7);
        Phone.frames(10);
        assertEquals(1000, Phone.state("zoom"));
        Phone.tap(Phone.FIRE);
        expectRefused(1000);
        pick(2);
        expectZoom(10000);
        pick(2);
        expectRefused(10000);
        // Key 9 from 1:1 gives 11056. There the first pick of entry 1 is refused and the second
        // returns to 1:1.
        Phone.tap(Canvas.KEY_NUM9);
        expectZoom(11056);
        pick(1);
        expectRefused(11056);
        pick(1);
        expectZoom(10000);
    }

    @Test
    public void slotKeysAndPopUpZoom() {
        Phone.tap(Phone.FIRE);
        expectZoom(9000);
        Phone.tap(Canvas.KEY_NUM7);
        expectZoom(8000);
        Phone.tap(Canvas.KEY_NUM9);
        expectZoom(9000);
        pick(1);
        expectZoom(10000);
        // At 1:1 the slot now shows tile 26, and FIRE zooms out instead of in.
        Phone.waitForSlot("zoom out", 3, 26);
        Phone.tap(Phone.FIRE);
        expectZoom(11056);
        pick(1);
        expectZoom(10000);
        Phone.waitForSlot("zoom in", 3, 23);
    }
}
