/*
 * Drives the game through Emulator in the village at stage 3 to check the merchant's menu, buying,
 * selling and a chapter-three conversation. boot continues a constructed save once for the whole
 * class. leaveTheShop brings each test back to play beside the merchant. The tests run in name
 * order and share game state, so a later test sees the gold, bag and position an earlier one left.
 * For example, c fills the bag to 15 and d_sellingPaysThePrice sells one of those items.
 */
package obranor.game;

import static obranor.game.Emulator.canvasInt;
import static obranor.game.Emulator.expect;
import static obranor.game.Emulator.get;
import static obranor.game.Emulator.mode;
import static obranor.game.Emulator.num;
import static obranor.game.Emulator.press;
import static obranor.game.Emulator.scene;
import static obranor.game.Emulator.set;
import static obranor.game.Emulator.state;
import static obranor.game.Emulator.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 3, the village (04.map): the merchant at (8,34) and 铁牛 at (6,34) near the entry (8,32). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {
    /**
     * Key codes handed to press. UP moves the merchant's action menu, and LEFT and RIGHT move the
     * shop cursor.
     */
    static final int RSK = -7, FIRE = -5, UP = -1, LEFT = -3, RIGHT = -4;

    static Vector<?> bag() throws Exception {
        // Reads the live GameState field, so its size changes as items are bought or sold.
        return (Vector<?>) get("GameState", "inventory");
    }

    /**
     * The merchant's goods as GameState holds them. c shows that leaving the shop empties this
     * list.
     */
    static Vector<?> stock() throws Exception {
        return (Vector<?>) get("GameState", "shopStock");
    }

    static int price(Object item) throws Exception {
        // The item's price as num reads it through getPrice. Buying and selling gold are checked
        // against this value.
        return num(item, "getPrice");
    }

    /** Walks into the merchant and picks a menu entry (0 对话, 1 购买, 2 出售, 3 取消). */
    static void merchant(int entry) throws Exception {
        walk('6', 10);
        expect(5, () -> mode());
        // Checks that the unit reached is the merchant's type and not the neighbour's, 21007,
        // before choosing an entry.
        assertEquals(21006, state("npcType"));
        Emulator.moveDownTo("actionIndex", entry);
        press(FIRE);
    }

    /** Each test starts in play beside the merchant, whatever shop or message one before left open. */
    @Before
    public void leaveTheShop() throws Exception {
        // Presses RSK on every poll while the shop scene (13) is open, because one press may only
        // close a message. It returns once the game is back in play (scene 8, mode 3), or fails
        // after 20 seconds.
        Emulator.waitUntil("play", () -> {
            if (scene() == 13) {
                press(RSK);
            }
            return scene() == 8 && mode() == 3;
        }, 20000);
    }

    @BeforeClass
    public static void boot() throws Exception {
        // Continues from a record built with the prologue's event and quest flags, so the village
        // starts without replaying earlier stages.
        Emulator.bootToGameMenu();
        Emulator.continueGame(Emulator.record(5, 0, 2000, 0, 0, 3, -1,
                Emulator.eventFlagsAfterPrologue(), Emulator.questFlagsAfterPrologue(), new int[0],
                new int[] {31020, 1, 4, 0, 0, 30, 0}));
        assertEquals(3, Emulator.stage());
    }

    @Test
    public void a_theMerchantsMenuMovesAndCancels() throws Exception {
        walk('6', 10);
        expect(5, () -> mode());
        // From the first entry, UP wraps to the last, so the menu cursor is circular.
        press(UP);
        expect("wraps to 取消", 3, () -> canvasInt("actionIndex"));
        Emulator.render();
        press(FIRE);
        expect(3, () -> mode());
    }

    @Test
    public void b_buyingPaysThePriceOrTwiceForEquipment() throws Exception {
        merchant(1);
        expect(13, () -> scene());
        assertEquals(15, stock().size());
        Emulator.render();
        set("GameState", "gold", 100000);
        // Entry 0 goes to a food count, not the bag, so its purchase is checked through foodStockA
        // and the gold it costs.
        int ration = price(stock().elementAt(0));
        int rations = state("foodStockA");
        int carried = bag().size();
        // The first FIRE opens a confirmation and the second accepts it. Each purchase below needs
        // this pair.
        press(FIRE);
        Emulator.render();
        press(FIRE);
        expect(rations + 1, () -> state("foodStockA"));
        assertEquals(100000 - ration, state("gold"));
        press(RIGHT);
        press(RIGHT);
        expect(2, () -> state("cursor"));
        Object item = stock().elementAt(2);
        int gold = state("gold");
        press(FIRE);
        press(FIRE);
        // Entry 2 costs twice its price. It is appended to the bag and removed from the stock,
        // which drops from 15 to 14.
        expect(gold - 2 * price(item), () -> state("gold"));
        assertEquals(carried + 1, bag().size());
        assertEquals(item, bag().lastElement());
        assertEquals(14, stock().size());
    }

    @Test
    public void c_tooLittleGoldOrAFullBagRefuseThePurchase() throws Exception {
        merchant(1);
        expect(13, () -> scene());
        int carried = bag().size();
        set("GameState", "gold", 1);
        press(FIRE);
        // With 1 gold the purchase is refused with message 3, and neither gold nor bag change.
        expect("not enough gold", 3, () -> state("messageId"));
        assertEquals(1, state("gold"));
        assertEquals(carried, bag().size());
        Emulator.render();
        press(RSK);
        // RSK closes only the message and leaves the shop open, so the next check runs in the same
        // shop.
        expect(-1, () -> state("messageId"));
        assertEquals(13, scene());
        set("GameState", "gold", 100000);
        // Fills the bag to 15 with copies of one GameData skill, while gold is high enough that
        // only the full bag can refuse.
        while (bag().size() < 15) {
            Emulator.call("GameState", "addInventoryItem", Emulator.call(Emulator.call("GameData", "getSkill", 31025), "copy"));
        }
        press(FIRE);
        expect("bag full", 2, () -> state("messageId"));
        assertEquals(15, bag().size());
        // The first RSK closes the bag-full message and the second leaves the shop.
        press(RSK);
        press(RSK);
        expect(8, () -> scene());
        assertEquals(3, mode());
        assertEquals(0, stock().size());
        assertEquals(0, ((Vector<?>) Emulator.canvas("shopItems")).size());
    }

    @Test
    public void d_sellingPaysThePrice() throws Exception {
        merchant(2);
        expect(13, () -> scene());
        int carried = bag().size();
        // The sell list has one entry per bag item.
        assertEquals(carried, ((Vector<?>) Emulator.canvas("shopItems")).size());
        Object first = bag().elementAt(0);
        int gold = state("gold");
        press(FIRE);
        press(FIRE);
        // Selling pays the price once, with no doubling.
        expect(gold + price(first), () -> state("gold"));
        assertEquals(carried - 1, bag().size());
        press(RSK);
        expect(8, () -> scene());
    }

    @Test
    public void d_sellingTheLastEntryMovesTheCursorBack() throws Exception {
        // Adds an item so the bag holds at least two and a new last entry remains after the sale.
        Emulator.call("GameState", "addInventoryItem", Emulator.call(Emulator.call("GameData", "getSkill", 31025), "copy"));
        merchant(2);
        expect(13, () -> scene());
        int carried = bag().size();
        press(LEFT);
        expect("wraps to the last entry", carried - 1, () -> state("cursor"));
        press(FIRE);
        press(FIRE);
        expect(carried - 1, () -> bag().size());
        // After the last entry is sold, the cursor steps back to the new last index instead of
        // pointing past the end.
        assertEquals(carried - 2, state("cursor"));
        press(FIRE);
        expect("the new last entry asks to be sold", true, () -> Emulator.canvas("confirmOpen"));
    }

    @Test
    public void e_talkingToTieNiuPlaysChapterThreeSetsItsFlagAndSaves() throws Exception {
        walk('2', 2);
        // Starting beside the merchant, these steps reach the other villager, whose npcType is
        // 21007.
        walk('6', 10);
        expect(5, () -> mode());
        assertEquals(21007, state("npcType"));
        press(FIRE);
        expect(2, () -> mode());
        assertEquals(3, state("chapter"));
        Emulator.render();
        Emulator.waitUntil("the chapter ends and play goes on", () -> {
            // FIRE is pressed only while mode is 2 and freshStart is set, to advance the chapter.
            // The wait ends when play (mode 3) resumes, or fails after 30 seconds.
            if (mode() == 2 && (Boolean) get("GameState", "freshStart")) {
                press(FIRE);
            }
            return mode() == 3;
        }, 30000);
        assertEquals(1, ((byte[]) get("GameState", "eventFlags"))[0]);
        // Reads record 1 of the game's record store as raw bytes to confirm the flag was written
        // by the save and not only held in memory.
        RecordStore rs = RecordStore.openRecordStore("OBRANOR_SMGhost", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals("saved with eventFlags[0] = 1", 1, saved[15]);
        assertTrue("铁牛 went home", Emulator.unitAt(6, 34) == null);
    }
}
