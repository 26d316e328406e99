/*
 * Hides the resource /r by renaming it, launches the MIDlet and waits until the display exists and
 * the host has dropped the MIDlet; finally renames the resource back, even on failure.
 */
import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** A resource that cannot be read quits the MIDlet. */
public class LoadFailureTest {
    @Test
    public void missingResourceQuits() throws Exception {
        File resource = new File(LoadFailureTest.class.getResource("/r").toURI());
        File aside = new File(resource.getPath() + ".aside");
        assertTrue(resource.renameTo(aside));
        try {
            Phone.launch();
            Phone.waitFor("the MIDlet to start and quit", () -> DiamondMIDlet.display != null && Phone.quit());
        } finally {
            assertTrue(aside.renameTo(resource));
        }
    }
}
