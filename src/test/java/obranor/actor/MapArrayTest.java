/*
 * Loads a 5-by-4 map from an int array, then checks how its codes decode into cells and how
 * checkMove treats the map's last row.
 */
package obranor.actor;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class MapArrayTest {
    static final int W = 5, H = 4;
    MapArray map;

    /**
     * Packs a position as x * (H + 1) + y, the form the load codes use; cell(2,3) is 13, so the
     * code 13 * 40000 + 7 = 520007 puts 7 in that cell.
     */
    static int cell(int x, int y) {
        return x * (H + 1) + y;
    }

    @Before
    public void load() {
        map = new MapArray();
        map.load(new int[] {1, W, H, 0, 0, 0,
            2, cell(2, 3) * 40000 + 7, -cell(1, 1),
            4, cell(3, 2) * 40000 + 21003, 1, -(cell(0, 2) * 40000), 0});
    }

    @Test
    public void loadDecodesLayerAndEntryCodes() {
        assertEquals(W, map.getWidth());
        assertEquals(H, map.getHeight());
        assertEquals(7, map.cell(map.getHeaderSize() + 2 * H + 3));
        assertEquals(-1, map.cell(map.getHeaderSize() + 1 * H + 1));
        assertEquals(21003, map.getCellValue(MapArray.KIND_CELL, 3, 2, 0));
        assertEquals(1, map.getCellValue(MapArray.KIND_CELL, 3, 2, 1));
        assertEquals(-1, map.getCellValue(MapArray.KIND_CELL, 0, 2, 0));
        assertEquals(0, map.getCellValue(MapArray.KIND_CELL, 0, 2, 1));
        assertEquals(-100, map.getCellValue(MapArray.KIND_CELL, W, 0, 0));
    }

    @Test
    public void diagonalMovesTowardLargerXReachTheLastRow() {
        Occupant mover = new Actor();
        // From row W - 2, a diagonal step into row W - 1 returns 0, while from row W - 1 itself
        // the step returns 1.
        assertEquals(0, map.checkMove(mover, (byte) 7, new Point(W - 2, 0), 1, 1, 1));
        assertEquals(0, map.checkMove(mover, (byte) 5, new Point(W - 2, 1), 1, 1, 1));
        assertEquals(1, map.checkMove(mover, (byte) 7, new Point(W - 1, 0), 1, 1, 1));
    }
}
