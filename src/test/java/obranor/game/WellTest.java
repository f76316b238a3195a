/*
 * Continues a constructed stage-3 save, walks into a well and checks the switch to stage 7. It
 * also checks the arrival cell, the stored return point at (9,32) and that stage 3 was saved
 * beforehand. It boots its own game, so it does not depend on VillageTest.
 */
package obranor.game;

import static obranor.game.Emulator.get;
import static obranor.game.Emulator.mode;
import static obranor.game.Emulator.playerCell;
import static obranor.game.Emulator.stage;
import static obranor.game.Emulator.state;
import static obranor.game.Emulator.walk;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class WellTest {

    @Test
    public void aWellSavesAndLeadsUnderground() throws Exception {
        Emulator.bootToGameMenu();
        byte[] events = {0, 1, 1, 1, 1, 1, 1, 0, -1};
        Emulator.continueGame(Emulator.record(8, 0, 0, 0, 0, 3, -1, events,
                Emulator.questFlagsAfterPrologue(), new int[0]));
        assertEquals(3, stage());
        // Ten steps with key 8 from the continued position reach the well.
        walk('8', 10);
        Emulator.waitUntil("play under the wells", () -> stage() == 7 && mode() == 3, 20000);
        assertArrayEquals(new int[] {70, 13}, playerCell());
        Object back = get("GameState", "returnPoint");
        assertEquals(9, ((Number) get(back, "x")).intValue());
        assertEquals(32, ((Number) get(back, "y")).intValue());
        RecordStore rs = RecordStore.openRecordStore("OBRANOR_SMGhost", false);
        assertEquals("saved on stage 3 first", 3, rs.getRecord(1)[11]);
        rs.closeRecordStore();
        // Two more steps try the way back out, which stays shut with message 11 while stage 7
        // still has enemies.
        walk('8', 2);
        assertEquals("the way out is closed while enemies are left", 11, state("messageId"));
        assertEquals(7, stage());
    }
}
