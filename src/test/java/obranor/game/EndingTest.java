/*
 * Continues a stage-10 save that already holds item 31014, walks the player out of the stage and
 * follows the ending: scene 10, its closing text at loadPhase 2, then the cover menu.
 */
package obranor.game;

import static obranor.game.Emulator.canvasInt;
import static obranor.game.Emulator.scene;
import static obranor.game.Emulator.walk;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {

    @Test
    public void leavingStageTenWithItsItemPlaysTheEndingThenTheCover() throws Exception {
        Emulator.bootToGameMenu();
        byte[] events = {1, 1, 1, 1, 1, 1, 1, 1, 1};
        Emulator.continueGame(Emulator.record(20, 0, 0, 0, 0, 10, -1, events,
                Emulator.questFlagsAfterPrologue(), new int[] {31014}));
        walk('8', 60);
        Emulator.waitForScene(10, 20000);
        // One render here makes a drawing fault in the ending screen fail the test.
        Emulator.render();
        Emulator.waitUntil("the closing text", () -> canvasInt("loadPhase") == 2, 20000);
        Emulator.waitForScene(1, 180000);
        assertEquals(3, canvasInt("subState"));
        assertEquals(1, scene());
    }
}
