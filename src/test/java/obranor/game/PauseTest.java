package obranor.game;

import static obranor.game.Emulator.canvas;
import static obranor.game.Emulator.canvasInt;
import static obranor.game.Emulator.expect;
import static obranor.game.Emulator.mode;
import static obranor.game.Emulator.press;
import static obranor.game.Emulator.scene;
import static obranor.game.Emulator.waitCanvas;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu over play on stage 1: 返回游戏 / 音乐 开|关 / 回主菜单 / 退出游戏 (MusicTest: 音乐). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    static final int LSK = -6, RSK = -7, FIRE = -5, DOWN = -2;

    @BeforeClass
    public static void boot() throws Exception {
        Emulator.bootToGameMenu();
        Emulator.continueGame(Emulator.record(3, 0, 0, 0, 0, 1, -1,
                Emulator.eventFlagsAfterPrologue(), Emulator.questFlagsAfterPrologue(), new int[0]));
    }

    static void pause() throws Exception {
        press(LSK);
        expect(Boolean.TRUE, () -> canvas("pauseMenuOpen"));
        waitCanvas("wipeState", 2, 20000);
        Emulator.render();
    }

    static void choose(int entry) throws Exception {
        Emulator.moveDownTo("selectedIndex", entry);
        press(FIRE);
    }

    @Test
    public void a_returnToGameResumesPlay() throws Exception {
        pause();
        choose(0);
        expect(Boolean.FALSE, () -> canvas("pauseMenuOpen"));
        assertEquals(8, scene());
        assertEquals(3, mode());
    }

    @Test
    public void b_exitAsksAndNoComesBackToThePausedGame() throws Exception {
        pause();
        choose(3);
        expect(4, () -> scene());
        waitCanvas("wipeState", 2, 20000);
        press(RSK);
        expect(8, () -> scene());
        assertEquals("the pause menu again", Boolean.TRUE, canvas("pauseMenuOpen"));
        Emulator.render();
    }

    @Test
    public void c_mainMenuGoesToTheGameMenu() throws Exception {
        choose(2);
        expect(1, () -> scene());
        assertEquals(5, canvasInt("subState"));
        assertEquals(Boolean.FALSE, canvas("pauseMenuOpen"));
        // From there the cover menu's exit prompt still says no back to the cover menu.
        waitCanvas("slideDone", true, 20000);
        select(3);
        waitCanvas("subState", 3, 20000);
        // coverSlideDone, cleared just after subState 3 is set, is true again once the buttons have
        // slid in.
        waitCanvas("coverSlideDone", false, 20000);
        waitCanvas("coverSlideDone", true, 20000);
        select(3);
        Emulator.waitForScene(4, 20000);
        waitCanvas("wipeState", 2, 20000);
        press(RSK);
        expect(1, () -> scene());
        assertEquals(3, canvasInt("subState"));
        assertEquals(Boolean.FALSE, canvas("pauseMenuOpen"));
    }

    /** Moves a cover or game menu selection down to an entry and chooses it. */
    static void select(int entry) throws Exception {
        Emulator.moveDownTo("itemIndex", entry);
        press(FIRE);
    }
}
