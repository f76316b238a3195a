/*
 * Calls the rule methods of a running game directly, on a level-10 save continued on stage 1. The
 * tests cover damage from a hit, level thresholds, the direction a skill scans, the bag limit and
 * preset skills. Units and skills come through copy() on GameData entries. The tests share one
 * session without a fixed order, and several of them change state that others may meet, such as
 * level, experience, the bag and presets.
 */
package obranor.game;

import static obranor.game.Emulator.call;
import static obranor.game.Emulator.get;
import static obranor.game.Emulator.num;
import static obranor.game.Emulator.player;
import static obranor.game.Emulator.set;
import static obranor.game.Emulator.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under fighting, items and skills, called on the running game's own objects. */
public class RulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.bootToGameMenu();
        Emulator.continueGame(Emulator.record(10, 0, 0, 0, 0, 1, -1,
                Emulator.eventFlagsAfterPrologue(), Emulator.questFlagsAfterPrologue(), new int[0]));
    }

    static Object template(int id) throws Exception {
        return call(call("GameData", "getUnit", id), "copy");
    }

    @Test
    public void aHitTakesItsDamageAtLeastOneAndKillsAtZero() throws Exception {
        Object charger = template(21003);
        int hp = num(charger, "getHp");
        // Damage 0 still takes 1 hp; the pair 20,-2 then takes 18 more, leaving hp-19.
        call(charger, "handle", player(), "chopat", 0, 0);
        assertEquals("at least 1", hp - 1, num(charger, "getHp"));
        assertEquals("behit", 3, num(charger, "getState"));
        call(charger, "handle", player(), "chopat", 20, -2);
        assertEquals(hp - 19, num(charger, "getHp"));
        // Damage equal to the starting hp is more than what remains, so the unit reaches state 4
        // instead of 3.
        call(charger, "handle", player(), "chopat", hp, 0);
        assertEquals("dying", 4, num(charger, "getState"));
        // 21005 ignores hits: its hp still equals that of a fresh copy.
        Object girl = template(21005);
        call(girl, "handle", player(), "chopat", 50, 0);
        assertEquals("villagers ignore hits", num(template(21005), "getHp"), num(girl, "getHp"));
    }

    @Test
    public void levelUpNeedsTheThresholdAndKeepsTheSurplus() throws Exception {
        int level = num(player(), "getLevel");
        // The threshold follows 8*L*L + 12*L; at level 10 that is 800 + 120 = 920.
        int threshold = state("levelThreshold");
        assertEquals(8 * level * level + 12 * level, threshold);
        set("GameState", "experience", threshold - 1);
        // One point short of the threshold, levelUp leaves the level unchanged.
        call("GameState", "levelUp");
        assertEquals(level, num(player(), "getLevel"));
        set("GameState", "experience", threshold + 3);
        // threshold+3 gives exactly one level and keeps the surplus of 3; from level 10 the new
        // threshold is 968 + 132 = 1100.
        call("GameState", "levelUp");
        assertEquals(level + 1, num(player(), "getLevel"));
        assertEquals(3, state("experience"));
        assertEquals(8 * (level + 1) * (level + 1) + 12 * (level + 1), state("levelThreshold"));
    }

    @Test
    public void aMoveBandScanLooksTheWayTheUnitFaces() throws Exception {
        // The player stands at (4,11) on stage 1; a charger is put beside him, to the west.
        Object world = get("GameCanvas", "gameData");
        Object charger = template(21003);
        call(charger, "setPosition", Emulator.point(4, 10));
        // The charger is given a position, placed on the grid and added to the actors, so a scan
        // can find it beside the player.
        call(world, "placeActorOnMap", call("GameData", "getGrid"), charger, Emulator.point(4, 10));
        call(world, "addActor", charger);
        // chopat sits in the player's slot 4; its scan type is forced to 3 and restored in
        // finally, since the player is shared with the other tests.
        Object chop = call(call(player(), "getSlot", 4), "find", "chopat");
        int scanType = num(chop, "getScanType");
        call(chop, "setScanType", 3);
        try {
            call(player(), "setDirection", (byte) 4);
            // Under scan type 3, facing 4, toward the charger, lets the cast reach it, and facing
            // 0 does not.
            assertTrue("west", (Boolean) call(player(), "canCast", "chopat", (byte) 4, 1, 0));
            call(player(), "setDirection", (byte) 0);
            assertFalse("east", (Boolean) call(player(), "canCast", "chopat", (byte) 0, 1, 0));
        } finally {
            call(chop, "setScanType", scanType);
        }
    }

    @Test
    public void theBagHoldsFifteen() throws Exception {
        Vector<?> bag = (Vector<?>) get("GameState", "inventory");
        // The bag is filled with 31020 entries up to 15; linking a further item to the player then
        // leaves the size at 15 and sets message 2.
        while (bag.size() < 15) {
            call("GameState", "addInventoryItem", call(call("GameData", "getSkill", 31020), "copy"));
        }
        Object sword = call(call("GameData", "getSkill", 31015), "copy");
        call(sword, "link", player());
        assertEquals(15, bag.size());
        assertEquals("bag full message", 2, state("messageId"));
    }

    @Test
    public void onePresetPerKindAndTheBoostIsTakenBack() throws Exception {
        // toggleSkill takes an index (1, 4, 5), not a skill id. Index 1 presets 32002, which
        // raises max hp by 15%, and index 4 presets 32005, which raises defense by 15%.
        Object hpSkill = call("GameState", "findSkillById", 32002);
        Object defSkill = call("GameState", "findSkillById", 32005);
        assertTrue("unlocked at level 10", (Boolean) call(defSkill, "isUnlocked"));
        int maxHp = num(player(), "getMaxHp");
        int defense = num(player(), "getDefense");
        call("GameState", "toggleSkill", (byte) 1);
        assertTrue((Boolean) call(hpSkill, "isSelected"));
        // For example, a max hp of 200 becomes 230, and deselecting it gives 230*100/115 = 200;
        // the assertions use the same integer formula, so a lost point from division is expected.
        assertEquals(maxHp * 115 / 100, num(player(), "getMaxHp"));
        call("GameState", "toggleSkill", (byte) 4);
        assertTrue((Boolean) call(defSkill, "isSelected"));
        assertFalse("one preset per kind", (Boolean) call(hpSkill, "isSelected"));
        assertEquals(maxHp * 115 / 100 * 100 / 115, num(player(), "getMaxHp"));
        assertEquals(defense * 115 / 100, num(player(), "getDefense"));
        // Toggling the selected index again deselects it and takes the defense boost back.
        call("GameState", "toggleSkill", (byte) 4);
        assertFalse((Boolean) call(defSkill, "isSelected"));
        assertEquals(defense * 115 / 100 * 100 / 115, num(player(), "getDefense"));
        // 32006 at index 5 stays unselected when toggled because it is not unlocked.
        Object locked = call("GameState", "findSkillById", 32006);
        call("GameState", "toggleSkill", (byte) 5);
        assertFalse("a locked skill cannot be preset", (Boolean) call(locked, "isSelected"));
    }
}
