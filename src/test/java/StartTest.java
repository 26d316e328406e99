/*
 * Samples the splash while screenState is 9: it records the loading bar's width along row 125 and
 * how close to white (88, 40) gets, then waits for the intro to start.
 */
import java.util.TreeSet;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The splash with a loading bar that grows step by step, then a fade to white. */
public class StartTest {
    private static int barWidth() {
        int width = 0;
        while (width < 160 && Phone.pixel(16 + width, 125) == 0xffff66) {
            width++;
        }
        return width;
    }

    @Test
    public void loadingBarGrowsToFullAndSplashFadesToWhite() {
        // Launch runs the whole load inside startApp, so it gets its own thread and the splash can
        // be sampled meanwhile.
        new Thread(Phone::launch).start();
        Phone.waitForCanvas();
        TreeSet<Integer> widths = new TreeSet<>();
        int whitest = 0;
        while (Phone.state("screenState") == 9) {
            widths.add(barWidth());
            int rgb = Phone.pixel(88, 40);
            // A pixel's whiteness is its lowest channel, so 0xf0e0d8 gives 0xd8; the highest value
            // seen must reach 0xd0.
            whitest = Math.max(whitest, Math.min(rgb >> 16, Math.min(rgb >> 8 & 0xff, rgb & 0xff)));
        }
        assertEquals("full bar", 144, (int) widths.last());
        assertTrue("bar widths seen: " + widths, widths.size() >= 5);
        assertTrue("splash faded to " + Integer.toHexString(whitest), whitest >= 0xd0);
        Phone.waitFor("the intro", () -> Phone.state("introIndex") == 0 && Phone.state("fadePhase") > 0);
    }
}
