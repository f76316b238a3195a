/*
 * Starts a new game from the game menu and checks where the story leaves the player.
 * NAME_ASCENDING runs b after a on the same session, so b begins at cell (4,11) on stage 1. One
 * key press moves one tile, and longer walks stop at a wall and at the map's top edge without
 * changing stage.
 */
package obranor.game;

import static obranor.game.Emulator.get;
import static obranor.game.Emulator.mode;
import static obranor.game.Emulator.scene;
import static obranor.game.Emulator.stage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.bootToGameMenu();
    }

    @Test
    public void a_newGameLoadsTellsTheStoryAndStartsPlay() throws Exception {
        Emulator.newGameToPlay();
        assertEquals(8, scene());
        assertEquals(3, mode());
        assertEquals("chapter 1 ends by moving the player to stage 1", 1, stage());
        assertEquals(1, ((byte[]) get("GameState", "questFlags"))[1]);
        assertNotNull(Emulator.call("GameState", "getPlayer"));
    }

    @Test
    public void b_aKeyWalksOneTileAndAWallBlocks() throws Exception {
        int[] start = Emulator.playerCell();
        assertEquals(4, start[0]);
        assertEquals(11, start[1]);
        Emulator.walk('4', 1);
        assertEquals(4, Emulator.playerCell()[0]);
        assertEquals(10, Emulator.playerCell()[1]);
        // Key -3 moves the same way as '4', lowering the column; of ten steps from column 10, only
        // two succeed, stopping at 8 beside the wall at (4,7).
        Emulator.walk(-3, 10);
        assertEquals("the wall at (4,7) blocks", 8, Emulator.playerCell()[1]);
        // '2' lowers the row, so ten steps from row 4 stop at row 0.
        Emulator.walk('2', 10);
        assertEquals("the map's top edge blocks", 0, Emulator.playerCell()[0]);
        assertEquals(1, stage());
    }
}
