/*
 * Exercises PagedText, CurtainTransition and SpriteData directly, drawing into a Graphics stub
 * that records only text. PagedText and CurtainTransition keep static state between calls, so each
 * of their tests starts with reset.
 */
package app.animation;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import app.text.display.PagedText;
import app.transition.CurtainTransition;

/** The app.* pieces that need no emulator: text pages, the curtain and sprite parsing. */
public class AppPartsTest {
    /**
     * Holds only the last frame's text, because it is cleared before each draw call.
     */
    static final StringBuilder drawn = new StringBuilder();

    static final Graphics G = new Graphics() {
        public void drawString(String s, int x, int y, int anchor) {
            drawn.append(s);
        }

        public void fillRect(int x, int y, int w, int h) {
        }

        public void setColor(int color) {
        }
    };

    /** Reveals a text one char per call (no delay), 4 chars a row, 2 rows a page, until it stops. */
    static void revealUntilItStops(String text) {
        // The cap of 50 calls ends the loop even if the state never leaves running.
        for (int i = 0; i < 50 && PagedText.state == PagedText.STATE_RUNNING; i++) {
            drawn.setLength(0);
            PagedText.drawPaged(G, text, 0, 0, 4, 2, 0, false);
        }
    }

    @Test
    public void aTapLeftOverFromTheLastTextDoesNotTurnTheNextTextsFirstPage() {
        PagedText.reset();
        revealUntilItStops("0123456789abcdefghij");
        assertEquals(PagedText.STATE_WAITING, PagedText.state);
        // A tap queued at the end of the first text; reset must drop it, or the second text's
        // first page would turn without its own tap.
        PagedText.requestAdvance();
        PagedText.reset();
        revealUntilItStops("ABCDEFGHIJKLMNOPQRST");
        assertEquals("the first page waits for its own tap", "ABCDEFGH", drawn.toString());
    }

    @Test
    public void aShrinkEndingOnExactlyZeroStaysOpen() {
        CurtainTransition.reset();
        // i == 0 forces at least one shrink call even if reset leaves the state already full.
        for (int i = 0; i < 30 && (i == 0 || CurtainTransition.state != CurtainTransition.STATE_FULL); i++) {
            CurtainTransition.drawBandsShrink(G, 0, 16, 240, 320, true);
        }
        assertEquals(CurtainTransition.STATE_FULL, CurtainTransition.state);
        CurtainTransition.drawBandsShrink(G, 0, 16, 240, 320, true);
        assertEquals("no second shrink", CurtainTransition.STATE_FULL, CurtainTransition.state);
    }

    @Test
    public void spriteDataParsesAStreamThatDeliversOneByteAtATime() throws Exception {
        // Each bulk read yields at most one byte, so parsing succeeds only if readFrom keeps
        // reading until each field is complete.
        DataInputStream trickle = new DataInputStream(new FilterInputStream(
                getClass().getResourceAsStream("/sprite-sample.dat")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        SpriteData sprite = new SpriteData();
        sprite.readFrom(trickle, 0);
        assertEquals(1, sprite.commandLists[1][0]);
        assertEquals(8, sprite.commandListSizes[4]);
        assertEquals(1, sprite.getFrameImage(0, 0));
        assertEquals(1, sprite.actionFlags[0]);
        assertEquals(5, sprite.actionOffsets[0]);
        assertEquals("read to its end", -1, trickle.read());
    }
}
