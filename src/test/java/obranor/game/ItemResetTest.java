/*
 * Continues a level-10 save on stage 6 whose acquired items include 31012, and checks that the
 * grid cell (13,20) where that item lies reads 0, so an item already taken is not placed again on
 * reload.
 */
package obranor.game;

import static obranor.game.Emulator.call;
import static obranor.game.Emulator.get;
import static obranor.game.Emulator.stage;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemResetTest {

    @Test
    public void aQuestItemAlreadyTakenDoesNotComeBackOnReload() throws Exception {
        Emulator.bootToGameMenu();
        byte[] events = {1, 1, 1, 1, 1, 1, 0, -1, -1};
        Emulator.continueGame(Emulator.record(10, 0, 0, 0, 0, 6, -1, events,
                Emulator.questFlagsAfterPrologue(), new int[] {31012}));
        assertEquals(6, stage());
        Object grid = call("GameData", "getGrid");
        assertEquals("the 31012 cell (13,20) is clear", 0,
                ((Number) call(grid, "getCellValue", get("MapArray", "KIND_CELL"), 13, 20, 0)).intValue());
    }
}
