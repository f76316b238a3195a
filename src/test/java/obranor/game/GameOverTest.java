/*
 * Continues a level-1 save on stage 1 and walks the player north into a death, then checks that
 * fire on the resulting scene leads to scene 1 with subState 5, the state PauseTest's main-menu
 * test also reaches.
 */
package obranor.game;

import static obranor.game.Emulator.call;
import static obranor.game.Emulator.canvasInt;
import static obranor.game.Emulator.player;
import static obranor.game.Emulator.press;
import static obranor.game.Emulator.scene;
import static obranor.game.Emulator.walk;
import static obranor.game.Emulator.waitForScene;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void deathShowsGameOverAndFireGoesBackToTheGameMenu() throws Exception {
        Emulator.bootToGameMenu();
        Emulator.continueGame(Emulator.record(1, 0, 0, 0, 0, 1, -1,
                Emulator.eventFlagsAfterPrologue(), Emulator.questFlagsAfterPrologue(), new int[0]));
        walk('8', 10);
        // Key '5' is pressed over and over until nothing stands at (6,11), so that unit is not in
        // the way of the second walk north.
        Emulator.waitUntil("the animal leaves the map", () -> {
            press('5');
            return Emulator.unitAt(6, 11) == null;
        }, 20000);
        // With hp at 1, the second walk north ends in the death whose scene the next line waits
        // for.
        call(player(), "setHp", 1);
        walk('8', 10);
        waitForScene(9, 15000);
        Emulator.render();
        Thread.sleep(300);
        press(-5);
        Emulator.expect(1, () -> scene());
        assertEquals(5, canvasInt("subState"));
    }
}
