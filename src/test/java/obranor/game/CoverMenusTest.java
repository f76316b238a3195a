/*
 * Walks the screens before play through key presses on one booted emulator: the music prompt, the
 * cover intro and menu, help, about, the exit prompt, the game menu with its settings, and the
 * overwrite prompt. The tests run in name order and share the game's state, each starting where
 * the previous one left off, so none can run alone. Before pressing keys, each test waits on the
 * canvas's wipeState, slideDone or coverSlideDone flags.
 */
package obranor.game;

import static obranor.game.Emulator.canvasInt;
import static obranor.game.Emulator.expect;
import static obranor.game.Emulator.get;
import static obranor.game.Emulator.press;
import static obranor.game.Emulator.scene;
import static obranor.game.Emulator.waitCanvas;
import static obranor.game.Emulator.waitForScene;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens before play, reached from the keys in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CoverMenusTest {
    /**
     * Key codes as the canvas receives them; digit keys are sent as their characters.
     */
    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2;

    @BeforeClass
    public static void boot() throws Exception {
        // Scene 0 is the music prompt, the first screen after boot.
        Emulator.boot();
        waitForScene(0, 15000);
    }

    /** Moves the menu selection down to an entry. */
    static void select(int entry) throws Exception {
        Emulator.moveDownTo("itemIndex", entry);
    }

    @Test
    public void a_musicPromptTurnsMusicOnAndGoesToTheCover() throws Exception {
        waitCanvas("wipeState", 2, 20000);
        press('7');
        assertEquals("an unused key changes nothing", 0, scene());
        press(LSK);
        expect(1, () -> scene());
        assertEquals(Boolean.TRUE, get("GameState", "musicOn"));
    }

    @Test
    public void b_coverIntroGoesToTheMenuOnAnyKey() throws Exception {
        waitCanvas("subState", 2, 15000);
        press('1');
        expect(3, () -> canvasInt("subState"));
    }

    @Test
    public void c_coverMenuMovesTheSelection() throws Exception {
        waitCanvas("coverSlideDone", true, 20000);
        assertEquals(0, canvasInt("itemIndex"));
        press(DOWN);
        expect(1, () -> canvasInt("itemIndex"));
        // '2' moves the selection back up and '8' moves it down; UP from entry 0 and '8' from
        // entry 3 both wrap, which shows there are four entries.
        press('2');
        expect(0, () -> canvasInt("itemIndex"));
        press(UP);
        expect("wraps to the last entry", 3, () -> canvasInt("itemIndex"));
        press('8');
        expect(0, () -> canvasInt("itemIndex"));
    }

    @Test
    public void d_helpTurnsItsFourPagesAndGoesBack() throws Exception {
        select(1);
        press(FIRE);
        waitForScene(2, 20000);
        waitCanvas("wipeState", 2, 20000);
        assertEquals(1, canvasInt("page"));
        // LSK and '8' turn forward and '2' turns back; RSK leaves help for the cover menu.
        press(LSK);
        expect(2, () -> canvasInt("page"));
        press('8');
        expect(3, () -> canvasInt("page"));
        press('2');
        expect(2, () -> canvasInt("page"));
        press(RSK);
        expect(1, () -> scene());
        assertEquals(3, canvasInt("subState"));
    }

    @Test
    public void e_aboutTurnsItsTwoPagesAndGoesBack() throws Exception {
        waitCanvas("coverSlideDone", true, 20000);
        select(2);
        press(FIRE);
        waitForScene(3, 20000);
        waitCanvas("wipeState", 2, 20000);
        // DOWN also turns pages here, from 1 to 2.
        press(DOWN);
        expect(2, () -> canvasInt("page"));
        press(RSK);
        expect(1, () -> scene());
        assertEquals(3, canvasInt("subState"));
    }

    @Test
    public void f_exitPromptNoGoesBackToTheCoverMenu() throws Exception {
        waitCanvas("coverSlideDone", true, 20000);
        select(3);
        press(FIRE);
        waitForScene(4, 20000);
        waitCanvas("wipeState", 2, 20000);
        press(RSK);
        expect(1, () -> scene());
        assertEquals(3, canvasInt("subState"));
    }

    @Test
    public void g_gameMenuSkipsContinueWithoutASaveAndOpensSettings() throws Exception {
        waitCanvas("coverSlideDone", true, 20000);
        select(0);
        press(FIRE);
        waitCanvas("subState", 5, 20000);
        waitCanvas("slideDone", true, 20000);
        // Without a save the game menu's entry 1 is disabled, so one DOWN from entry 0 lands on 2.
        press(DOWN);
        expect("继续游戏 is skipped", 2, () -> canvasInt("itemIndex"));
        // Entry 2 opens settings, which reuses the music prompt as scene 0; RSK there turns off
        // the music that a_ had turned on.
        press(FIRE);
        waitForScene(0, 20000);
        waitCanvas("wipeState", 2, 20000);
        press(RSK);
        expect(1, () -> scene());
        assertEquals(Boolean.FALSE, get("GameState", "musicOn"));
        assertEquals("back to the game menu", 5, canvasInt("subState"));
    }

    @Test
    public void h_gameMenuBackReturnsToTheCoverMenu() throws Exception {
        waitCanvas("slideDone", true, 20000);
        // Entry 3 of the game menu goes back to the cover menu.
        select(3);
        press(FIRE);
        waitCanvas("subState", 3, 20000);
        // coverSlideDone, cleared just after subState 3 is set, is true again once the buttons have
        // slid in.
        waitCanvas("coverSlideDone", false, 20000);
    }

    @Test
    public void i_newGameWithASaveAsksBeforeOverwriting() throws Exception {
        // Only the static flag is set, with no record written.
        Emulator.set("GameState", "hasSave", true);
        waitCanvas("coverSlideDone", true, 20000);
        select(0);
        press(FIRE);
        waitCanvas("slideDone", true, 20000);
        // With a save, a new game opens scene 11 instead of starting; RSK there declines and
        // returns to the game menu.
        press(FIRE);
        waitForScene(11, 20000);
        waitCanvas("wipeState", 2, 20000);
        press(RSK);
        expect(1, () -> scene());
        assertEquals(5, canvasInt("subState"));
        waitCanvas("slideDone", true, 20000);
        press(FIRE);
        waitForScene(11, 20000);
        waitCanvas("wipeState", 2, 20000);
        // This time FIRE accepts, and the game moves on to scene 5.
        press(FIRE);
        waitForScene(5, 20000);
    }
}
