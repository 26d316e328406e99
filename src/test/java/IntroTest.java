/*
 * Follows the intro from launch to the viewer by probing the centre pixel against each picture's
 * top-left colour, read from introData.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Picture 0 fades in and out, then picture 1 with sparkles, then the viewer. */
public class IntroTest {
    private static int[] pictures = new int[2];

    /**
     * Scans the 176 x 208 screen for a pixel unlike picture 1; the first one found counts as a
     * sparkle only if fadePhase is 2 and the centre still shows picture 1.
     */
    private static boolean sparkleShows() {
        for (int y = 0; y < 208; y++) {
            for (int x = 0; x < 176; x++) {
                if (Phone.pixel(x, y) != pictures[1]) {
                    return Phone.state("fadePhase") == 2 && Phone.pixel(88, 104) == pictures[1];
                }
            }
        }
        return false;
    }

    @Test
    public void picturesFadeInAndOutThenViewerStarts() {
        Phone.start();
        // Read as soon as the canvas appears, so picture 0 is expected not yet faded in.
        int fading = Phone.pixel(88, 104);
        for (int i = 0; i < 2; i++) {
            pictures[i] = Phone.colourOf(((byte[][]) Phone.field("introData"))[i]);
        }
        assertNotEquals("picture 0 still faded", pictures[0], fading);
        Phone.waitForPixel("picture 0", 88, 104, pictures[0]);
        Phone.waitFor("picture 0 to fade out", () -> Phone.pixel(88, 104) != pictures[0]);
        Phone.waitForPixel("picture 1", 88, 104, pictures[1]);
        Phone.waitFor("a sparkle on picture 1", IntroTest::sparkleShows);
        Phone.waitForStage(0);
        Phone.waitForBar();
        assertEquals(0, Phone.state("stageIndex"));
    }
}
