/*
 * Picking the title menu entry one up from the start moves to state 14; over the following second
 * the frame counter must stand still and the emulator must no longer report a GameMIDlet.
 */
package pridatix;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static pridatix.Phone.*;

public class ExitTest {
    @Test
    public void exitEntryEndsTheProgram() throws Exception {
        titleMenu();
        press(UP);
        press(FIRE);
        assertEquals(14, state());
        Thread.sleep(500);
        int counted = GameCanvas.frameCounter;
        Thread.sleep(500);
        assertEquals("the frame loop has ended", counted, GameCanvas.frameCounter);
        assertEquals("the MIDlet is gone", false, org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
    }
}
