/*
 * Steps through the stages with slots and digit keys; after each step expectStage checks that a
 * transition has started (screenState 5), that the stage's colour reaches the probe pixel and that
 * the bar stops again.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Slots 0 and 2 and keys 1 and 3 show the previous or next stage, wrapping 0 and 7. */
public class BrowseTest {
    private static void expectStage(int stage) {
        assertEquals("a transition runs", 5, Phone.state("screenState"));
        Phone.waitForStage(stage);
        Phone.waitForBar();
    }

    @Test
    public void slotsAndKeysStepThroughTheEightStages() {
        Phone.startViewer();
        // The cursor starts on slot 1, so one RIGHT puts it on slot 2.
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        expectStage(1);
        Phone.tap(Canvas.KEY_NUM3);
        expectStage(2);
        Phone.tap(Canvas.KEY_NUM1);
        expectStage(1);
        Phone.moveCursorTo(0);
        Phone.tap(Phone.FIRE);
        expectStage(0);
        // Still on slot 0, a second FIRE steps back from stage 0 and wraps to 7.
        Phone.tap(Phone.FIRE);
        expectStage(7);
        Phone.tap(Canvas.KEY_NUM3);
        expectStage(0);
    }
}
