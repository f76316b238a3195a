package obranor.game;

import static obranor.game.Emulator.canvasInt;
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

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Stage 3, the village (04.map): the merchant at (8,34) and 铁牛 at (6,34) near the entry (8,32). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {
    static final int RSK = -7, FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4;

    static Vector<?> bag() throws Exception {
        return (Vector<?>) get("GameState", "inventory");
    }

    static Vector<?> stock() throws Exception {
        return (Vector<?>) get("GameState", "encounterList");
    }

    static int price(Object item) throws Exception {
        return num(item, "computePower");
    }

    /** Walks into the merchant and picks a menu entry (0 对话, 1 购买, 2 出售, 3 取消). */
    static void merchant(int entry) throws Exception {
        walk('6', 10);
        assertEquals(5, mode());
        assertEquals(21006, state("byteValue"));
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        assertEquals(entry, canvasInt("actionIndex"));
        press(FIRE);
    }

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.bootToGameMenu();
        Emulator.continueGame(Emulator.record(5, 0, 2000, 0, 0, 3, -1,
                Emulator.eventFlagsAfterPrologue(), Emulator.questFlagsAfterPrologue(), new int[0],
                new int[] {31020, 1, 4, 0, 0, 30, 0}));
        assertEquals(3, Emulator.stage());
    }

    @Test
    public void a_theMerchantsMenuMovesAndCancels() throws Exception {
        walk('6', 10);
        assertEquals(5, mode());
        press(UP);
        assertEquals("wraps to 取消", 3, canvasInt("actionIndex"));
        Emulator.render();
        press(FIRE);
        assertEquals(3, mode());
    }

    @Test
    public void b_buyingPaysThePriceOrTwiceForEquipment() throws Exception {
        merchant(1);
        assertEquals(13, scene());
        assertEquals(15, stock().size());
        Emulator.render();
        int gold = state("gold");
        int ration = price(stock().elementAt(0));
        press(FIRE);
        Emulator.render();
        press(FIRE);
        assertEquals(1, state("foodStockA"));
        assertEquals(gold - ration, state("gold"));
        press(RIGHT);
        press(RIGHT);
        Object item = stock().elementAt(2);
        gold = state("gold");
        press(FIRE);
        press(FIRE);
        assertEquals(gold - 2 * price(item), state("gold"));
        assertEquals(2, bag().size());
        assertEquals(item, bag().elementAt(1));
        assertEquals(14, stock().size());
    }

    @Test
    public void c_tooLittleGoldOrAFullBagRefuseThePurchase() throws Exception {
        set("GameState", "gold", 1);
        press(FIRE);
        assertEquals("not enough gold", 3, state("nextMode"));
        assertEquals(1, state("gold"));
        assertEquals(2, bag().size());
        Emulator.render();
        press(RSK);
        assertEquals(-1, state("nextMode"));
        assertEquals(13, scene());
        set("GameState", "gold", 100000);
        while (bag().size() < 15) {
            Emulator.call("GameState", "addInventoryItem", Emulator.call(Emulator.call("GameData", "getSkill", 31025), "copy"));
        }
        press(FIRE);
        assertEquals("bag full", 2, state("nextMode"));
        assertEquals(15, bag().size());
        press(RSK);
        press(RSK);
        assertEquals(8, scene());
        assertEquals(3, mode());
        assertEquals(0, stock().size());
        assertEquals(0, ((Vector<?>) Emulator.canvas("items")).size());
    }

    @Test
    public void d_sellingPaysThePrice() throws Exception {
        merchant(2);
        assertEquals(13, scene());
        assertEquals(15, ((Vector<?>) Emulator.canvas("items")).size());
        Object first = bag().elementAt(0);
        int gold = state("gold");
        press(FIRE);
        press(FIRE);
        assertEquals(gold + price(first), state("gold"));
        assertEquals(14, bag().size());
        press(RSK);
        assertEquals(8, scene());
    }

    @Test
    public void e_talkingToTieNiuPlaysChapterThreeSetsItsFlagAndSaves() throws Exception {
        walk('2', 2);
        walk('6', 10);
        assertEquals(5, mode());
        assertEquals(21007, state("byteValue"));
        press(FIRE);
        assertEquals(2, mode());
        assertEquals(3, state("chapter"));
        Emulator.render();
        Emulator.waitUntil("the chapter ends and play goes on", () -> {
            if (mode() == 2 && (Boolean) get("GameState", "freshStart")) {
                press(FIRE);
            }
            return mode() == 3;
        }, 30000);
        assertEquals(1, ((byte[]) get("GameState", "eventFlags"))[0]);
        RecordStore rs = RecordStore.openRecordStore("OBRANOR_SMGhost", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals("saved with eventFlags[0] = 1", 1, saved[15]);
        assertTrue("铁牛 went home", Emulator.unitAt(6, 34) == null);
    }
}
