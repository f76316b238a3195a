/*
 * Follows the sound player's current track and playing state through one boot. Nothing plays on
 * the first wipe, and track 0 plays after the first key. Track 2 plays once a stage-3 save is
 * continued, and it is rewound under the pause menu. It stays silent while music is off, plays
 * again once music is turned back on, and pauses when the canvas is hidden. Each key waits on a
 * canvas field first, so it lands on the screen the test means.
 */
package obranor.game;

import static obranor.game.Emulator.get;
import static obranor.game.Emulator.press;
import static obranor.game.Emulator.waitCanvas;
import static obranor.game.Emulator.waitForScene;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Music with a null sound device (HOME's .asoundrc): each scene plays its track while it is on. */
public class MusicTest {

    static int track() throws Exception {
        return ((Number) get("app.audio.SoundPlayer", "currentIndex")).intValue();
    }

    /**
     * Any state other than the class's STATE_PLAYING constant counts as not playing.
     */
    static boolean playing() throws Exception {
        return ((Number) Emulator.call("app.audio.SoundPlayer", "playingState")).intValue()
                == ((Number) get("app.audio.SoundPlayer", "STATE_PLAYING")).intValue();
    }

    /**
     * Both conditions must hold together, so a track that is selected but not yet playing keeps
     * the wait going.
     */
    static void waitForTrack(int track) throws Exception {
        Emulator.waitUntil("track " + track + " plays", () -> track() == track && playing(), 20000);
    }

    @Test
    public void eachSceneOnlyPlaysItsTrackWhileMusicIsOn() throws Exception {
        Emulator.boot();
        waitForScene(0, 15000);
        waitCanvas("wipeState", 2, 20000);
        assertEquals("nothing has played yet", false, playing());
        press(-6);
        waitForTrack(0);
        waitCanvas("subState", 2, 15000);
        press(-5);
        waitCanvas("coverSlideDone", true, 20000);
        press(-5);
        waitCanvas("slideDone", true, 20000);
        Emulator.continueGame(Emulator.record(5, 0, 0, 0, 0, 3, -1,
                new byte[] {0, 1, -1, -1, -1, -1, 1, -1, -1}, Emulator.questFlagsAfterPrologue(), new int[0]));
        waitForTrack(2);
        press(-6);
        waitCanvas("wipeState", 2, 20000);
        Emulator.expect("rewound under the pause menu", false, () -> playing());
        // The pause menu's second entry, reached with one down press, sets musicOn to false.
        press(-2);
        press(-5);
        Emulator.expect(Boolean.FALSE, () -> get("GameState", "musicOn"));
        press(-1);
        press(-5);
        // The half second gives a track time to start if the music-off setting were ignored.
        Thread.sleep(500);
        assertEquals("music off: nothing plays", false, playing());
        // The same entry turns music back on, and play on stage 3 brings back track 2.
        press(-6);
        press(-2);
        press(-5);
        press(-1);
        press(-5);
        waitForTrack(2);
        // hideNotify is called directly, as on the canvas leaving the screen; it both pauses the
        // music and opens the pause menu.
        Emulator.call(Emulator.canvas(), "hideNotify");
        assertEquals("hidden: the music pauses", false, playing());
        assertEquals("and the pause menu shows", Boolean.TRUE, Emulator.canvas("pauseMenuOpen"));
    }
}
