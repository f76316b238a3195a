package obranor.actor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ActorTest {

    @Test
    public void aFewPixelsLeftCarryIntoTheColumnOnTheLeft() {
        Actor a = new Actor();
        a.setPosition(new Point(3, 5));
        a.setOffsetX(-3);
        a.settleOffsets();
        assertEquals(4, a.getPosition().y);
    }

    @Test
    public void aFewPixelsUpCarryIntoTheRowAbove() {
        Actor a = new Actor();
        a.setPosition(new Point(3, 5));
        a.setOffsetY(-3);
        a.settleOffsets();
        assertEquals(2, a.getPosition().x);
    }
}
