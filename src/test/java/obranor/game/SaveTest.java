/*
 * Continues a level-6 save on stage 3, equips its first bag item and walks out the north exit,
 * which saves as stage 2 is entered. It then reads the record store's first record field by field.
 * Finally it loads that save through the pause and game menus and checks that each saved field
 * comes back. The reads here follow the order the game writes: level, experience, gold, the two
 * food stocks, stage, and so on.
 */
package obranor.game;

import static obranor.game.Emulator.call;
import static obranor.game.Emulator.get;
import static obranor.game.Emulator.num;
import static obranor.game.Emulator.player;
import static obranor.game.Emulator.press;
import static obranor.game.Emulator.stage;
import static obranor.game.Emulator.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A save made in play, read back by 继续游戏 through the emulator's record store. */
public class SaveTest {

    static Vector<?> list(String name) throws Exception {
        return (Vector<?>) get("GameState", name);
    }

    @Test
    public void aSaveComesBackWhenTheGameIsContinued() throws Exception {
        Emulator.bootToGameMenu();
        byte[] quests = Emulator.questFlagsAfterPrologue();
        quests[2] = 1;
        // Level 6, experience 7, gold 321, food stocks 2 and 3, stage 3; 31010 is acquired, and
        // the two trailing arrays become the bag items 31015 and 31025.
        Emulator.continueGame(Emulator.record(6, 7, 321, 2, 3, 3, 0,
                new byte[] {1, 1, -1, -1, -1, -1, 1, -1, -1}, quests,
                new int[] {31010},
                new int[] {31015, 1, 5, 6, 0, 10, 4},
                new int[] {31025, 2, 4, 0, 3, 0, 0}));
        assertEquals(3, stage());
        // Equipping bag entry 0 (31015) moves it to the equipment; the attack read afterwards is
        // what the reload must reproduce.
        call("GameState", "equipItem", (byte) 0);
        assertEquals("equipped at full hp, hp stays full", num(player(), "getMaxHp"), num(player(), "getHp"));
        int attack = num(player(), "getAttack");
        // The well slot is kept to compare after the reload.
        int slot = state("rightWell");
        // The north exit of the village saves on the way to stage 2.
        Emulator.walk('2', 10);
        Emulator.waitUntil("play on stage 2", () -> stage() == 2 && Emulator.mode() == 3, 20000);

        // The record is read before the reload, so the bytes are those written on the exit.
        RecordStore rs = RecordStore.openRecordStore("OBRANOR_SMGhost", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        rs.closeRecordStore();
        assertEquals(6, in.readByte());
        assertEquals(7, in.readInt());
        assertEquals(321, in.readInt());
        assertEquals(2, in.readByte());
        assertEquals(3, in.readByte());
        // The saved stage is 2, the one just entered, not 3.
        assertEquals(2, in.readByte());
        // One byte is passed over unchecked; the next is the preset slot and the one after it is
        // -1.
        in.readByte();
        assertEquals("preset attack skill slot", 0, in.readByte());
        assertEquals(-1, in.readByte());
        // The skip covers 9 bytes, the length of the event-flag array, and 15 more; the equipment
        // count and its first id follow.
        in.skipBytes(9 + 15);
        assertEquals("equipped", 1, in.readInt());
        assertEquals(31015, in.readInt());

        // Pause, take entry 2 to the game menu, then item 1 there, which continues from the save.
        press(-6);
        Emulator.waitCanvas("wipeState", 2, 20000);
        Emulator.moveDownTo("selectedIndex", 2);
        press(-5);
        Emulator.waitCanvas("slideDone", true, 20000);
        Emulator.moveDownTo("itemIndex", 1);
        press(-5);
        Emulator.waitForScene(8, 20000);
        Emulator.playOn();

        assertEquals(2, stage());
        assertEquals(6, num(player(), "getLevel"));
        assertEquals(attack, num(player(), "getAttack"));
        // Hp and mp come back full, whatever they were when the save was made.
        assertEquals("loaded at full hp", num(player(), "getMaxHp"), num(player(), "getHp"));
        assertEquals("and full mp", num(player(), "getMaxMp"), num(player(), "getMp"));
        assertEquals(321, state("gold"));
        assertEquals(7, state("experience"));
        assertEquals(2, state("foodStockA"));
        assertEquals(3, state("foodStockB"));
        assertEquals(1, ((byte[]) get("GameState", "eventFlags"))[0]);
        assertEquals(31015, num(list("equipment").elementAt(0), "getTypeId"));
        assertEquals(1, list("inventory").size());
        assertEquals(31025, num(list("inventory").elementAt(0), "getTypeId"));
        assertTrue((Boolean) call("GameState", "hasAcquiredItem", 31010));
        assertEquals("the five wells of the village", 5, list("wells").size());
        assertEquals(slot, state("rightWell"));
        assertTrue((Boolean) call(call("GameState", "findSkillById", 32001), "isSelected"));
    }
}
