package obranor.actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The loaders read the shipped data files to their end (gameimg.xconf, which makes images, needs the emulator). */
public class GameDataTest {

    static DataInputStream open(String path) {
        return new DataInputStream(GameDataTest.class.getResourceAsStream(path));
    }

    @BeforeClass
    public static void loadTables() throws Exception {
        GameData.loadFootprints(open("/data/gameiteam.xconf"));
        GameData.loadSkills(open("/data/gamefixity.xconf"));
        GameData.loadBuildings(open("/data/gamehuman.xconf"));
    }

    @Test
    public void unitsItemsAndFootprintsAreLoaded() {
        Unit player = GameData.getBuilding(21001);
        assertFalse("the player is the one non-friendly unit", player.isFriendly());
        for (int dir = 0; dir < 8; dir++) {
            assertNotNull(player.getSlot(dir).find("walk"));
            assertNotNull(player.getSlot(dir).find("chopat"));
        }
        assertTrue(GameData.getBuilding(21003).isFriendly());
        assertNotNull(GameData.getSkill(31005));
        assertEquals(1, GameData.getSkill(31015).getActorState());
        assertNotNull(GameData.getFootprint(21003));
    }

    @Test
    public void everyMapLoads() throws Exception {
        String[] maps = {"01", "02", "04", "05", "06", "07", "08", "09", "10", "11"};
        for (int i = 0; i < maps.length; i++) {
            DataInputStream in = open("/data/" + maps[i] + ".map");
            assertTrue(maps[i], GameData.loadGrid(in));
            assertEquals(maps[i] + " read to its end", -1, in.read());
        }
        assertEquals(72, GameData.getGrid().getWidth());
    }
}
