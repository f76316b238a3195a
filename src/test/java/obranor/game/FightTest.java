/*
 * Runs a chain of fights on one continued game in name order, each test starting where the
 * previous one left the player: a melee kill, pickups, a charger's contact hits, rations, the
 * preset skill and a level-up. Positions are read through playerCell as {row, column}, and walks
 * stop where a unit or wall blocks.
 */
package obranor.game;

import static obranor.game.Emulator.call;
import static obranor.game.Emulator.expect;
import static obranor.game.Emulator.get;
import static obranor.game.Emulator.num;
import static obranor.game.Emulator.player;
import static obranor.game.Emulator.playerCell;
import static obranor.game.Emulator.press;
import static obranor.game.Emulator.set;
import static obranor.game.Emulator.state;
import static obranor.game.Emulator.walk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fighting on stage 1 (02.map, below the entry (4,11)), continued from a level-3 save one kill
 * short of level 4, with 烈焰剑法 (32001) preset and one mp ration.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {

    /**
     * The game's live actor collection, looked up again on each call.
     */
    static Object world() throws Exception {
        return get("GameCanvas", "gameData");
    }

    /** The charger boxed in at (8,11), or null once it has left the map. */
    static Object charger() throws Exception {
        return Emulator.unitAt(8, 11);
    }

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.bootToGameMenu();
        Emulator.continueGame(Emulator.record(3, 107, 100, 0, 1, 1, 0,
                Emulator.eventFlagsAfterPrologue(), Emulator.questFlagsAfterPrologue(), new int[0]));
    }

    @Test
    public void a_attackKillsTheAnimalForGoldAndMissesOutOfReach() throws Exception {
        // Walking '8' raises the row, so the player stops one row short of the animal.
        walk('8', 10);
        assertEquals("the animal at (6,11) blocks", 5, playerCell()[0]);
        Object animal = call(world(), "findActorByType", 21002);
        press('5');
        Emulator.waitUntil("the animal leaves the map", () -> call(world(), "findActorByType", 21002) == null, 20000);
        assertTrue(num(animal, "getHp") <= 0);
        assertTrue("gold for the animal", state("gold") > 100);
        // Keeping 107 matters, because the level-up in f_ must come from the charger's kill.
        assertEquals("no experience for the animal", 107, state("experience"));
        int gold = state("gold");
        int hp = num(player(), "getHp");
        // A second attack with nothing in reach must change neither gold nor hp within 300 ms.
        press('5');
        Thread.sleep(300);
        assertEquals(gold, state("gold"));
        assertEquals(hp, num(player(), "getHp"));
    }

    @Test
    public void b_walkingOntoItemsPicksThemUp() throws Exception {
        walk('6', 10);
        assertEquals("the wall at (5,16) stops the walk", 15, playerCell()[1]);
        Vector<?> bag = (Vector<?>) get("GameState", "inventory");
        assertEquals(1, bag.size());
        assertEquals(31015, num(bag.elementAt(0), "getTypeId"));
        assertEquals("the ration goes to its stock", 1, state("foodStockA"));
        assertEquals(31041, num(get("GameState", "pickedUpItem"), "getTypeId"));
        assertEquals("pickup message", 5, state("messageId"));
    }

    @Test
    public void c_chargersPatrolAndHitThePlayerOnContact() throws Exception {
        // Captures the unit at (20,6), so the wait ends once that cell holds another unit or none.
        Object free = Emulator.unitAt(20, 6);
        Emulator.waitUntil("the charger at (20,6) moves", () -> Emulator.unitAt(20, 6) != free, 20000);
        // Four tiles with '4' bring the player from column 15 back to column 11, under the charger
        // boxed in at (8,11).
        walk('4', 4);
        walk('8', 10);
        assertEquals("the charger at (8,11) blocks", 7, playerCell()[0]);
        // Contact damage needs no attack from the player, so hp below max is enough.
        Emulator.waitUntil("the player is hit", () -> num(player(), "getHp") < num(player(), "getMaxHp"), 20000);
    }

    @Test
    public void d_potionsRestoreAThirdOfHpAndMpFromTheirStocks() throws Exception {
        // The charger beside the player holds its next hit off, and a hit under way lands first.
        set(charger(), "lastChop", Long.MAX_VALUE / 2);
        Thread.sleep(1000);
        int hp = num(player(), "getHp");
        int max = num(player(), "getMaxHp");
        int stock = state("foodStockA");
        // The animal may have dropped a ration of either kind where the player walked in c_.
        int mpStock = state("foodStockB");
        press('0');
        expect(stock - 1, () -> state("foodStockA"));
        // A ration heals 30% of max hp, capped at max: with max 50 and hp 20, min(50, 20 + 15) =
        // 35.
        assertEquals(Math.min(max, hp + max * 30 / 100), num(player(), "getHp"));
        set("GameState", "foodStockA", (byte) 0);
        // Low hp makes any heal visible; the stock was just emptied, so no heal may happen.
        call(player(), "setHp", 10);
        press('0');
        assertEquals("an empty stock changes nothing", 10, num(player(), "getHp"));
        // mp 1 plus 30% of max mp stays below max, so this check needs no cap.
        call(player(), "setMp", 1);
        press('#');
        expect(mpStock - 1, () -> state("foodStockB"));
        assertEquals(1 + num(player(), "getMaxMp") * 30 / 100, num(player(), "getMp"));
    }

    @Test
    public void e_keyNineCastsThePresetSkillOrSaysMpIsShort() throws Exception {
        int cost = num(call("GameState", "findSkillById", 32001), "getCost");
        assertEquals(10 + 2 * 3, cost);
        // One mp short: the cast is refused with message 10 and no mp is taken.
        call(player(), "setMp", cost - 1);
        press('9');
        expect(10, () -> state("messageId"));
        assertEquals(cost - 1, num(player(), "getMp"));
        call(player(), "setMp", cost + 5);
        Object charger = charger();
        int chargerHp = num(charger, "getHp");
        press('9');
        Emulator.waitUntil("the skill hits the charger", () -> num(charger, "getHp") < chargerHp, 20000);
        // cost + 5 leaves exactly 5, so the cast took its cost once.
        assertEquals(5, num(player(), "getMp"));
    }

    @Test
    public void f_aKillGivesExperienceAndLevelsUp() throws Exception {
        // Presses '5' on each poll while the charger remains, so it keeps being attacked until it
        // leaves the map.
        Emulator.waitUntil("the charger dies", () -> {
            if (charger() != null) {
                press('5');
            }
            return charger() == null;
        }, 20000);
        Emulator.waitUntil("level 4", () -> num(player(), "getLevel") == 4, 20000);
        // The kill added experience, so a value under 108 means the level-up took experience off
        // rather than leaving the total.
        assertTrue(state("experience") < 108);
        assertEquals("refilled", num(player(), "getMaxHp"), num(player(), "getHp"));
        assertTrue("32002 unlocked at level 4", (Boolean) call(call("GameState", "findSkillById", 32002), "isUnlocked"));
    }
}
