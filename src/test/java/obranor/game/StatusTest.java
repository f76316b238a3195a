/*
 * Opens the status screen from a level-3 save with three bag items and goes through its tabs in a
 * fixed order, each test starting where the last one left the canvas. The tests cover equipping
 * and the level check, viewing and discarding, the status cursor, the task tab, and the skills
 * tab. The last test returns to play and casts the preset skill. '*' steps currentTab by one and
 * wraps among four tabs, so three presses are one step back: from 1, 1+3=4 wraps to 0.
 */
package obranor.game;

import static obranor.game.Emulator.call;
import static obranor.game.Emulator.canvas;
import static obranor.game.Emulator.canvasInt;
import static obranor.game.Emulator.expect;
import static obranor.game.Emulator.get;
import static obranor.game.Emulator.num;
import static obranor.game.Emulator.player;
import static obranor.game.Emulator.press;
import static obranor.game.Emulator.render;
import static obranor.game.Emulator.scene;
import static obranor.game.Emulator.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The status screen (scene 12), opened from play on stage 1 with a level-3 save and a bag. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StatusTest {
    static final int LSK = -6, RSK = -7, FIRE = -5, DOWN = -2;

    static Vector<?> bag() throws Exception {
        return (Vector<?>) get("GameState", "inventory");
    }

    static Vector<?> equipped() throws Exception {
        return (Vector<?>) get("GameState", "equipment");
    }

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.bootToGameMenu();
        // Of the bag, 31015 can be equipped at level 3, 31020 needs a higher level, and 31025 is
        // the item left after the discard.
        Emulator.continueGame(Emulator.record(3, 0, 100, 0, 0, 1, -1,
                Emulator.eventFlagsAfterPrologue(), Emulator.questFlagsAfterPrologue(), new int[0],
                new int[] {31015, 0, 1, 5, 0, 0, 0},
                new int[] {31020, 0, 9, 0, 0, 20, 0},
                new int[] {31025, 0, 1, 0, 4, 0, 0}));
        // The key is pressed repeatedly rather than once; the loop ends only on scene 12.
        Emulator.waitUntil("the status screen", () -> {
            press(RSK);
            return scene() == 12;
        }, 20000);
        assertEquals(0, canvasInt("currentTab"));
        render();
    }

    @Test
    public void a_itemsTabEquipsAndChecksTheLevel() throws Exception {
        press('*');
        expect(1, () -> canvasInt("currentTab"));
        render();
        int attack = num(player(), "getAttack");
        // Fire opens the item's action menu with entry 0 chosen; a second fire equips 31015,
        // adding 5 to attack and moving it from the bag to the equipment.
        press(FIRE);
        expect(Boolean.TRUE, () -> canvas("menuOpen"));
        assertEquals("装备 preselected", 0, canvasInt("actionIndex"));
        render();
        press(FIRE);
        expect(attack + 5, () -> num(player(), "getAttack"));
        assertEquals(31015, num(equipped().elementAt(0), "getTypeId"));
        assertEquals(2, bag().size());
        // The next item, 31020, is refused with message 7, and the bag keeps both items.
        press(FIRE);
        press(FIRE);
        expect("您的等级不够", 7, () -> state("messageId"));
        assertEquals(2, bag().size());
        render();
        // Fire leaves message 7 up; the right soft key sets it back to -1 and leaves the action
        // menu open.
        press(FIRE);
        assertEquals("only the right soft key clears it", 7, state("messageId"));
        press(RSK);
        expect(-1, () -> state("messageId"));
        assertEquals(Boolean.TRUE, canvas("menuOpen"));
    }

    @Test
    public void b_itemsTabViewsAndDiscards() throws Exception {
        // With the menu still open from the last test, down reaches view and fire shows the
        // detail; fire again returns to the menu.
        press(DOWN);
        press(FIRE);
        expect(Boolean.TRUE, () -> canvas("detailOpen"));
        render();
        press(FIRE);
        expect(Boolean.TRUE, () -> canvas("menuOpen"));
        // Down again reaches discard, which asks first; confirming removes 31020, leaving 31025,
        // and two more fires equip that one.
        press(DOWN);
        press(FIRE);
        expect(Boolean.TRUE, () -> canvas("confirmOpen"));
        render();
        press(FIRE);
        expect(1, () -> bag().size());
        assertEquals(31025, num(bag().elementAt(0), "getTypeId"));
        press(FIRE);
        press(FIRE);
        expect(2, () -> equipped().size());
    }

    @Test
    public void c_statusTabMovesOverTheEquipment() throws Exception {
        press('*');
        press('*');
        press('*');
        expect(0, () -> canvasInt("currentTab"));
        // On the status tab, '6' moves the equipment cursor from 0 to 1 and '4' moves it back.
        press('6');
        expect(1, () -> state("cursor"));
        render();
        press('4');
        expect(0, () -> state("cursor"));
    }

    @Test
    public void d_taskTabDraws() throws Exception {
        press('*');
        press('*');
        press('*');
        expect(3, () -> canvasInt("currentTab"));
        render();
    }

    @Test
    public void e_skillsTabPresetsASkillThatKeyNineCasts() throws Exception {
        press('*');
        press('*');
        press('*');
        expect(2, () -> canvasInt("currentTab"));
        press('6');
        assertEquals("32002 is locked at level 3", 0, state("skillIndex"));
        // Two fires preset 32001, the skill that key 9 casts once play resumes.
        press(FIRE);
        render();
        press(FIRE);
        expect(Boolean.TRUE, () -> call(call("GameState", "findSkillById", 32001), "isSelected"));
        render();
        press(RSK);
        expect(8, () -> scene());
        // The walk north puts the player near the unit at (6,11), the target of the cast.
        Emulator.walk('8', 10);
        Object animal = Emulator.unitAt(6, 11);
        int mp = num(player(), "getMp");
        press('9');
        Emulator.waitUntil("烈焰 hits the animal", () -> num(animal, "getHp") < 30, 20000);
        // The cast costs 16 mp, and presetting 32001 has left 32002 unselected.
        assertEquals(mp - 16, num(player(), "getMp"));
        assertFalse((Boolean) call(call("GameState", "findSkillById", 32002), "isSelected"));
    }
}
