/*
 * Checks the exit box: the right soft key opens it (screenState 8), and its buttons answer keys
 * only once boxStep reaches 5. The buttons' colours at two fixed pixels show which button is
 * chosen: tiles 34 and 35 for the first, 33 and 36 for the second. FIRE on the first closes the
 * box back to stage 0; FIRE on the second ends the MIDlet.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** The right soft key opens a box whose first button closes it and whose second quits. */
public class ExitTest {
    private static void expectButtons(int first, int second) {
        Phone.waitForPixel("the first button", 60, 100, Phone.tileColour(first));
        Phone.waitForPixel("the second button", 110, 100, Phone.tileColour(second));
    }

    private static void openBox() {
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(8, Phone.state("screenState"));
    }

    @Test
    public void boxClosesOnItsFirstButtonAndQuitsOnItsSecond() {
        Phone.startViewer();
        openBox();
        // Its keys wait until it has grown.
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitFor("the box grown", () -> Phone.state("boxStep") == 5);
        expectButtons(34, 35);
        Phone.tap(Phone.RIGHT);
        expectButtons(33, 36);
        Phone.tap(Phone.LEFT);
        expectButtons(34, 35);
        Phone.tap(Phone.FIRE);
        Phone.waitForPixel("the box closed", 60, 100, Phone.stageColour(0));
        Phone.waitForBar();

        openBox();
        Phone.waitFor("the box grown", () -> Phone.state("boxStep") == 5);
        // Inside the grown box, the right soft key moves the choice to the second button, as RIGHT
        // does.
        Phone.tap(Phone.SOFT_RIGHT);
        expectButtons(33, 36);
        Phone.tap(Phone.FIRE);
        Phone.waitFor("the MIDlet to quit", Phone::quit);
    }
}
