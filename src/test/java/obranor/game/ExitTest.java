/*
 * Boots to the cover menu, opens the exit prompt and answers yes, then waits for the emulator's
 * current MIDlet to change.
 */
package obranor.game;

import static obranor.game.Emulator.press;
import static obranor.game.Emulator.waitCanvas;
import static obranor.game.Emulator.waitForScene;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitPromptYesEndsTheMidlet() throws Exception {
        Emulator.bootToCoverMenu();
        // UP from entry 0 wraps to entry 3, the exit prompt.
        press(-1);
        press(-5);
        waitForScene(4, 20000);
        waitCanvas("wipeState", 2, 20000);
        press(-5);
        Emulator.waitUntil("the MIDlet ends", () -> MIDletBridge.getCurrentMIDlet() != Emulator.midlet, 20000);
    }
}
