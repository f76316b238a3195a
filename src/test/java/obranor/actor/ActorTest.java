/*
 * Checks settleOffsets on negative offsets: (3,5) with offsets of -3 becomes (2,4), where x is the
 * row and y the column.
 */
package obranor.actor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActorTest {

    @Test
    public void aFewPixelsLeftOrUpCarryIntoTheTileOnThatSide() {
        Actor a = new Actor();
        a.setPosition(new Point(3, 5));
        a.setOffsetX(-3);
        a.setOffsetY(-3);
        a.settleOffsets();
        assertEquals("column on the left", 4, a.getPosition().y);
        assertEquals("row above", 2, a.getPosition().x);
    }
}
