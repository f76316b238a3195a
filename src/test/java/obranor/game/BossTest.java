/*
 * Plays the stage-5 boss fight in the emulator from a level-15 save. The player walks to the boss,
 * attacks until it falls, picks up the item it drops and leaves to stage 4. Each wait polls the
 * running game, so the fight's timing can vary without breaking the test.
 */
package obranor.game;

import static obranor.game.Emulator.call;
import static obranor.game.Emulator.get;
import static obranor.game.Emulator.mode;
import static obranor.game.Emulator.num;
import static obranor.game.Emulator.player;
import static obranor.game.Emulator.playerCell;
import static obranor.game.Emulator.press;
import static obranor.game.Emulator.stage;
import static obranor.game.Emulator.walk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BossTest {

    @Test
    public void theStageFiveBossFightsDropsItsQuestItemAndOpensTheExit() throws Exception {
        Emulator.bootToGameMenu();
        byte[] events = {1, 1, 1, -1, -1, -1, 1, -1, -1};
        Emulator.continueGame(Emulator.record(15, 0, 0, 0, 0, 5, -1, events,
                Emulator.questFlagsAfterPrologue(), new int[0]));
        assertEquals(5, stage());
        // Quest flag 8 is 0 in the save, so a 1 here shows that the stage set it on loading.
        assertEquals("its chapter first", 1, ((byte[]) get("GameState", "questFlags"))[8]);
        walk('4', 5);
        Object boss = call(get("GameCanvas", "gameData"), "findActorByType", 21013);
        int hp = num(player(), "getHp");
        // Each poll walks up to 30 tiles with '2' and stops once the boss fills the cell one row
        // above the player.
        Emulator.waitUntil("the player walks up to the boss", () -> {
            walk('2', 30);
            return Emulator.unitAt(playerCell()[0] - 1, playerCell()[1]) == boss;
        }, 20000);
        // Taken before attacking; the drop is looked for three rows below this cell.
        int[] at = playerCell();
        Emulator.waitUntil("the boss falls", () -> {
            press('5');
            return num(boss, "getState") >= 4;
        }, 30000);
        assertTrue("the boss hit back", num(player(), "getHp") < hp);
        Emulator.waitUntil("31011 drops three rows below the player", () -> {
            Object grid = call("GameData", "getGrid");
            return ((Number) call(grid, "getCellValue", get("MapArray", "KIND_CELL"), at[0] + 3, at[1], 0)).intValue() == 31011;
        }, 20000);
        walk('8', 3);
        assertTrue((Boolean) call("GameState", "hasAcquiredItem", 31011));
        assertEquals(1, ((byte[]) get("GameState", "eventFlags"))[3]);
        walk('8', 30);
        Emulator.waitUntil("stage 4", () -> stage() == 4 && mode() == 3, 20000);
        assertArrayEquals(new int[] {2, 79}, playerCell());
    }
}
