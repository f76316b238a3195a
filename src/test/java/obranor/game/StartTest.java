package obranor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void bootsThroughTheSplashScreensToTheMusicPrompt() throws Exception {
        Emulator.boot();
        Object canvas = Emulator.canvas();
        assertEquals("obranor.game.GameCanvas", canvas.getClass().getName());
        assertEquals(-1, Emulator.scene());
        long start = System.currentTimeMillis();
        Emulator.waitForScene(0, 15000);
        assertTrue("three 1.5 s splash screens", System.currentTimeMillis() - start > 3000);
        // The cover load runs in one try block: the last image, the sprites and the fonts are
        // there only if nothing before them failed.
        assertNotNull(Emulator.get(canvas, "titleImage"));
        Object[] sprites = (Object[]) Emulator.get("app.animation.ActorManager", "actorImages");
        assertNotNull(sprites[24]);
        assertNotNull(Emulator.get(canvas, "titleFont"));
        // A freshly loaded actor set to action 0 shows that action's first frame and offsets. The
        // sample sprite is a test resource, so the game's loader is shown the test classes.
        Emulator.call(Emulator.midlet.getClass().getClassLoader(), "addURL",
                new java.net.URL(StartTest.class.getResource("/sprite-sample.dat"), "."));
        java.lang.reflect.Constructor<?> fresh =
                Emulator.type("app.animation.ActorAnimation").getDeclaredConstructor();
        fresh.setAccessible(true);
        Object actor = fresh.newInstance();
        Emulator.call(actor, "loadSpriteData", "/sprite-sample.dat", 0);
        Emulator.call(actor, "setAction", 0);
        assertEquals(1, Emulator.get(actor, "frameImage"));
        assertEquals(5, Emulator.get(actor, "offsetX"));
    }
}
