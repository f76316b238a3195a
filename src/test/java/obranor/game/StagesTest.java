/*
 * Tests stage exits on one continued level-5 save. The first test really walks from stage 1 to
 * stage 0 and back. The second puts the player at a cell, facing a set direction, on each stage
 * and calls checkStageTransition directly. It flips event and quest flags, acquired items and the
 * chosen well on GameState's live arrays to show when each exit stays closed and which messageId
 * it leaves. NAME_ASCENDING keeps a before b, since b starts from the play on stage 1 that a
 * leaves.
 */
package obranor.game;

import static obranor.game.Emulator.call;
import static obranor.game.Emulator.get;
import static obranor.game.Emulator.mode;
import static obranor.game.Emulator.player;
import static obranor.game.Emulator.playerCell;
import static obranor.game.Emulator.press;
import static obranor.game.Emulator.scene;
import static obranor.game.Emulator.set;
import static obranor.game.Emulator.stage;
import static obranor.game.Emulator.state;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StagesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.bootToGameMenu();
        Emulator.continueGame(Emulator.record(5, 0, 0, 0, 0, 1, -1,
                Emulator.eventFlagsAfterPrologue(), Emulator.questFlagsAfterPrologue(), new int[0]));
    }

    /**
     * Mode 3 is awaited as well as the stage number, so the test goes on only once play runs on
     * the new stage.
     */
    static void waitForPlayOn(int stage) throws Exception {
        Emulator.waitUntil("play on stage " + stage, () -> stage() == stage && mode() == 3, 20000);
    }

    @Test
    public void a_walkingThroughAnExitLoadsTheNextStage() throws Exception {
        assertArrayEquals(new int[] {4, 11}, playerCell());
        Emulator.walk('2', 1);
        waitForPlayOn(0);
        // Stage 1's north exit lands on (26,10) of stage 0, and one step back in the other
        // direction lands on (4,11) of stage 1.
        assertArrayEquals(new int[] {26, 10}, playerCell());
        assertEquals("the place name shows", 8, state("messageId"));
        Emulator.render();
        Emulator.walk('8', 1);
        waitForPlayOn(1);
        assertArrayEquals(new int[] {4, 11}, playerCell());
    }

    /** Puts the player on a stage at a cell facing a direction and asks for the exit. */
    static boolean exit(int stage, int row, int col, int dir) throws Exception {
        set("GameState", "stage", (byte) stage);
        set("GameState", "messageId", (byte) -1);
        // messageId was set to -1 just before, so any message read after the call comes from this
        // check.
        call(player(), "setPosition", Emulator.point(row, col));
        call(player(), "setDirection", (byte) dir);
        // On true, the stage and the player's cell already show the destination, which
        // assertMovesTo then checks.
        return (Boolean) call(get("GameCanvas", "gameData"), "checkStageTransition");
    }

    static void assertMovesTo(int stage, int row, int col) throws Exception {
        assertEquals(stage, stage());
        assertArrayEquals(new int[] {row, col}, playerCell());
    }

    /**
     * Some exits open only once a given item is among the acquired ones.
     */
    static void acquire(int id) throws Exception {
        call("GameState", "addAcquiredItem", call(call("GameData", "getSkill", id), "copy"));
    }

    @Test
    public void b_eachExitHasItsBandDirectionAndFlags() throws Exception {
        // The right soft key is pressed until scene 12 comes up, so play is set aside while stages
        // are changed by hand.
        Emulator.waitUntil("play is set aside on the status screen", () -> {
            press(-7);
            return scene() == 12;
        }, 20000);
        // These are the game's own arrays, so writing into them changes the flags that the exit
        // checks read.
        byte[] events = (byte[]) get("GameState", "eventFlags");
        byte[] quests = (byte[]) get("GameState", "questFlags");
        // Stage 0 at (25,10) exits facing direction 6 only; direction 2 is refused.
        assertTrue(exit(0, 25, 10, 6));
        assertMovesTo(1, 4, 11);
        assertFalse("wrong direction", exit(0, 25, 10, 2));
        assertTrue(exit(1, 70, 14, 6));
        assertMovesTo(2, 4, 11);
        assertFalse("outside the band", exit(1, 5, 10, 2));
        assertTrue(exit(1, 4, 9, 2));
        assertMovesTo(0, 26, 10);
        // Stage 2's exit at row 70 needs event flag 1 at 1; at -1 it refuses with message 1.
        events[1] = -1;
        assertFalse(exit(2, 70, 10, 6));
        assertEquals("closed until the guard is beaten", 1, state("messageId"));
        events[1] = 1;
        assertTrue(exit(2, 70, 10, 6));
        assertMovesTo(3, 8, 32);
        assertTrue(exit(2, 4, 10, 2));
        assertMovesTo(1, 68, 11);
        assertTrue(exit(3, 4, 30, 2));
        assertMovesTo(2, 68, 11);
        // Stage 3 at (45,60) facing 0 needs quest flag 7 set to 1.
        quests[7] = 0;
        assertFalse(exit(3, 45, 60, 0));
        quests[7] = 1;
        assertTrue(exit(3, 45, 60, 0));
        assertMovesTo(4, 18, 2);
        // Event flag 4 at -1 closes stage 3's west exit with message 9; at 0 it opens to stage 6.
        events[4] = -1;
        assertFalse(exit(3, 26, 2, 4));
        assertEquals(9, state("messageId"));
        events[4] = 0;
        assertTrue(exit(3, 26, 2, 4));
        assertMovesTo(6, 13, 92);
        events[8] = -1;
        assertFalse(exit(3, 68, 12, 6));
        events[8] = 0;
        assertTrue(exit(3, 68, 12, 6));
        assertMovesTo(9, 4, 13);
        assertTrue(exit(4, 16, 4, 4));
        assertMovesTo(3, 46, 60);
        assertTrue(exit(4, 4, 80, 2));
        assertMovesTo(5, 26, 11);
        // Stage 5's exit at row 68 needs 31011 among the acquired items.
        assertFalse(exit(5, 68, 10, 6));
        assertEquals("closed without 31011", 1, state("messageId"));
        acquire(31011);
        assertTrue(exit(5, 68, 10, 6));
        assertMovesTo(4, 2, 79);
        assertTrue(exit(6, 13, 93, 0));
        assertMovesTo(3, 27, 2);
        // (slot+1)%5 picks another of the five wells, for example slot 4 gives 0.
        int slot = state("rightWell");
        set("GameState", "enteredWell", (byte) ((slot + 1) % 5));
        assertFalse("closed unless the well taken was the right one", exit(7, 4, 10, 2));
        set("GameState", "enteredWell", (byte) slot);
        assertTrue(exit(7, 4, 10, 2));
        assertMovesTo(8, 26, 13);
        // Stage 7's exit at row 68 refuses with message 11 while enemies remain.
        assertFalse("enemies left", exit(7, 68, 10, 6));
        assertEquals(11, state("messageId"));
        assertFalse(exit(8, 26, 10, 6));
        assertEquals("closed without 31013", 1, state("messageId"));
        acquire(31013);
        assertTrue(exit(8, 26, 10, 6));
        assertMovesTo(3, 4, 30);
        assertTrue(exit(9, 4, 10, 2));
        assertMovesTo(3, 68, 16);
        assertTrue(exit(9, 26, 20, 0));
        assertMovesTo(10, 16, 2);
        assertTrue(exit(10, 16, 4, 4));
        assertMovesTo(9, 28, 20);
        // Stage 10's exit at (68,5) stays closed with message 1 while 31014 is not acquired.
        assertFalse(exit(10, 68, 5, 6));
        assertEquals("the end needs 31014", 1, state("messageId"));
    }
}
