/*
 * Holds the game's static content and map: units, skills and footprints are read from binary
 * streams into hashtables keyed by type id, images are paired with ids, and a MapArray grid holds
 * the cells. The load methods consume each stream in a fixed field order. getSkill and getUnit
 * return the stored templates after copying footprint sizes onto them. updateGrid scans the grid
 * for unoccupied unit and item cells, copies the templates, registers the copies with
 * GameCanvas.gameData and stamps their ids into the covered cells. drawGrid paints the background
 * and the layer after it and records where the cell entries start; drawCells uses that offset to
 * draw the visible part each frame.
 */
package obranor.actor;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import obranor.game.GameCanvas;
import obranor.game.GameState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameData {
    /**
     * Skill and item templates as Actor, keyed by Integer type id; a later entry with the same id
     * replaces the earlier one.
     */
    private static Hashtable skills = new Hashtable();
    /**
     * Unit templates keyed by Integer type id; updateGrid spawns copies of these rather than
     * placing the stored objects.
     */
    private static Hashtable units = new Hashtable();
    /**
     * Offset sizes keyed by Integer id. The same value that selects a footprint also selects an
     * image in getImage, for skills, units and grid tiles alike.
     */
    private static Hashtable footprints = new Hashtable();
    /**
     * Parallel to imageIds: images[i] is the image whose id is imageIds[i]. Both arrays are
     * created once, by the first loadImages call, and sized by that call's count.
     */
    private static Image[] images;
    private static int[] imageIds;
    /**
     * Count from the latest loadImages header; loadGrid also overwrites it.
     */
    public static int imageCount = 1;
    /**
     * Number of leading image entries already loaded; a later loadImages call skips that many
     * entries. loadGrid resets and recounts it.
     */
    public static int loadedImages = 0;
    /**
     * The map. drawGrid reads the background id at index 0, then one int per cell for the layer;
     * after that come entries of ENTRY_SIZE ints per cell, which updateGrid and drawCells read.
     */
    private static MapArray grid = new MapArray();
    /**
     * Clip size restored after each unit or item draw in drawCells; the fixed 88, 104 used there
     * is half of these defaults.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;

    /**
     * Index into GameState.wells for the current updateGrid pass; it is -1 between passes.
     */
    private static byte wellSlot = -1;
    /**
     * Grid index where the per-cell entries start. drawGrid sets it from drawLayer's result and
     * drawCells reads it, so it stays 0 until drawGrid has run.
     */
    private static int gridOffset = 0;

    /**
     * Returns the shared map itself, so changes made through it affect every method here.
     */
    public static MapArray getGrid() {
        return grid;
    }

    /**
     * Reads the unit count, then each unit's fields in stream order, so any change to the writer's
     * layout must be mirrored here field for field. Each unit ends with registryCount registries.
     * A registry with a non-negative instance id is only noted and later shared through shareSlot;
     * one with a negative id carries its own moves and is stored with putSlot. Units are stored by
     * type id, so a duplicate id keeps the last one read.
     */
    public static void loadUnits(DataInputStream dis) throws IOException {
        int unitCount = dis.readInt();
        for (int i = 0; i < unitCount; i++) {
            Unit unit = new Unit();
            unit.setName(dis.readUTF());
            unit.setAnimId(dis.readByte());
            unit.setTypeId(dis.readInt());
            unit.setRow(dis.readInt());
            unit.setAnimName(dis.readUTF());
            unit.setComputerControlled(dis.readBoolean());
            unit.setStunDuration(dis.readInt());
            // base HP
            unit.setBaseHp(dis.readInt());
            // base MP
            unit.setBaseMp(dis.readInt());
            // movement
            unit.setStep(dis.readInt());
            // is dead
            unit.setDead(dis.readBoolean());
            // label
            unit.setLabel(dis.readUTF());
            //=== range
            unit.setRange(dis.readInt());
            //==== registry count
            int registryCount = dis.readInt();
            // Sized to the registry count before any slot is filled.
            unit.allocateSlots(registryCount);
            // Fixed attack, defence and experience factor by type id; ids not listed keep whatever
            // a new Unit starts with.
            switch (unit.getTypeId()) {
                case GameState.ID_PLAYER:
                    unit.setBaseAttack(30);
                    unit.setBaseDefense(10);
                    break;
                case GameState.ID_ANIMAL:
                    unit.setBaseAttack(1);
                    unit.setBaseDefense(1);
                    unit.setExperienceFactor(2);
                    break;
                case GameState.ID_BEAST:
                    unit.setBaseAttack(20);
                    unit.setBaseDefense(5);
                    unit.setExperienceFactor(8);
                    break;
                case GameState.ID_ENEMY_GUARD:
                    unit.setBaseAttack(35);
                    unit.setBaseDefense(5);
                    unit.setExperienceFactor(5);
                    break;
                case GameState.ID_HARASSER:
                    unit.setBaseAttack(25);
                    unit.setBaseDefense(15);
                    unit.setExperienceFactor(4);
                    break;
                case GameState.ID_SUICIDE_ATTACKER:
                    unit.setBaseAttack(42);
                    unit.setBaseDefense(0);
                    unit.setExperienceFactor(6);
                    break;
                case GameState.ID_TREE_DEMON:
                    unit.setBaseAttack(60);
                    unit.setBaseDefense(16);
                    unit.setExperienceFactor(20);
                    break;
                case GameState.ID_WATER_DEMON:
                    unit.setBaseAttack(80);
                    unit.setBaseDefense(30);
                    unit.setExperienceFactor(30);
                    break;
                case GameState.ID_FINAL_BOSS:
                    unit.setBaseAttack(100);
                    unit.setBaseDefense(40);
                    unit.setExperienceFactor(40);
                    break;
            }
            // Deferred shares: for each n below slotIndex, slots[n] holds the registry index and
            // registryIds[n] the instance id. For example, entries (index 0, id -1 with moves) and
            // (index 1, id 0) give putSlot for the first and shareSlot(1, 0) only after the loop.
            int[] slots = new int[registryCount];
            int[] registryIds = new int[registryCount];
            int slotIndex = 0;
            for (int j = 0; j < registryCount; j++) {
                // A Registry object is created for every entry, but only one with a negative
                // instance id is filled with moves and kept.
                Registry registry = new Registry();
                registry.setIndex(dis.readInt());
                int instanceId = dis.readInt();
                if (instanceId >= 0) {
                    slots[slotIndex] = registry.getIndex();
                    registryIds[slotIndex++] = instanceId;
                }
                else {
                    //=== move count
                    int moveCount = dis.readInt();
                    for (int k = 0; k < moveCount; k++) {
                        Move move = new Move();
                        move.setActionIndex(dis.readInt());
                        move.setName(dis.readUTF());
                        move.setOneShot(dis.readBoolean());
                        move.setStartFrame(dis.readInt());
                        move.setEndFrame(dis.readInt());
                        move.setActionType(dis.readInt());
                        move.setLooping(dis.readBoolean());
                        // Only looping moves carry repeat count, scan type and range, and only
                        // finish action 3 carries a next move name. The stream layout depends on
                        // both flags.
                        if (move.isLooping()) {
                            move.setRepeatCount(dis.readInt());
                            move.setScanType(dis.readInt());
                            move.setRange(dis.readInt());
                        }
                        move.setFinishAction(dis.readInt());
                        if (move.getFinishAction() == 3)
                            move.setNextMove(dis.readUTF());
                        // Unit moves end with a delay; loadSkills reads no delay field, so the two
                        // layouts differ by this int.
                        move.setDelay(dis.readInt());
                        registry.add(move);
                    }
                    unit.putSlot(registry);
                }
            }
            for (int i2 = 0; i2 < slotIndex; i2++) {
                unit.shareSlot(slots[i2], registryIds[i2]);
            }
            units.put(new Integer(unit.getTypeId()), unit);
        }
    }

    /**
     * Reads the skill count, then for each skill its label, sprite id, type id, tag and a move
     * list. The move list uses the unit move layout minus the trailing delay. Sizes are set at
     * load time only if loadFootprints ran first; getSkill applies them again on every lookup.
     */
    public static void loadSkills(DataInputStream dis) throws IOException {
        int skillCount = dis.readInt();
        for (int i = 0; i < skillCount; i++) {
            Actor skill = new Actor();
            skill.setLabel(dis.readUTF());
            skill.setSpriteId(dis.readByte());
            skill.setTypeId(dis.readInt());
            skill.setTag(dis.readUTF());
            //=== move count
            int moveCount = dis.readInt();
            for (int j = 0; j < moveCount; j++) {
                Move move = new Move();
                move.setActionIndex(dis.readInt());
                move.setName(dis.readUTF());
                move.setOneShot(dis.readBoolean());
                move.setStartFrame(dis.readInt());
                move.setEndFrame(dis.readInt());
                move.setActionType(dis.readInt());
                move.setLooping(dis.readBoolean());
                if (move.isLooping()) {
                    move.setRepeatCount(dis.readInt());
                    move.setScanType(dis.readInt());
                    move.setRange(dis.readInt());
                }
                move.setFinishAction(dis.readInt());
                if (move.getFinishAction() == 3)
                    move.setNextMove(dis.readUTF());
                skill.addMove(move);
            }
            // Id ranges map to a fixed category byte; ids outside all ranges keep the Actor's
            // initial category.
            if (skill.getTypeId() >= GameState.ITEM_FRAGMENT_1 && skill.getTypeId() <= GameState.ITEM_FRAGMENT_5)
                skill.setCategory((byte) -1);
            else if (skill.getTypeId() >= 31015 && skill.getTypeId() <= 31019)
                skill.setCategory((byte) 1);
            else if (skill.getTypeId() >= 31020 && skill.getTypeId() <= 31024)
                skill.setCategory((byte) 0);
            else if (skill.getTypeId() >= 31025 && skill.getTypeId() <= 31029)
                skill.setCategory((byte) 2);
            else if (skill.getTypeId() >= 31030 && skill.getTypeId() <= 31034)
                skill.setCategory((byte) 3);
            else if (skill.getTypeId() == GameState.FOOD_RATION_A)
                skill.setCategory((byte) 4);
            else if (skill.getTypeId() == GameState.FOOD_RATION_B)
                skill.setCategory((byte) 5);
            else if (skill.getTypeId() == GameState.ITEM_GOLD)
                skill.setCategory((byte) 6);
            // A missing footprint leaves the size as the new Actor had it.
            Offset footprint = getFootprint(skill.getTypeId());
            if (footprint != null) {
                skill.setSizeY(footprint.getHeight());
                skill.setSizeX(footprint.getWidth());
            }
            // A repeated type id replaces the earlier skill.
            skills.put(new Integer(skill.getTypeId()), skill);
        }
    }

    /**
     * Reads the count, then id, height and width for each footprint; a repeated id replaces the
     * earlier entry.
     */
    public static void loadFootprints(DataInputStream dis) throws IOException {
        int footprintCount = dis.readInt();
        for (int i = 0; i < footprintCount; i++) {
            Offset footprint = new Offset();
            footprint.setId(dis.readInt());
            footprint.setHeight(dis.readInt());
            footprint.setWidth(dis.readInt());
            // Keyed by the id, which is matched against skill and unit type ids. The width and
            // height are in cells.
            footprints.put(new Integer(footprint.getId()), footprint);
        }
    }

    /**
     * Reads the entry count, then an id and a resource path per entry, creating each image with
     * Image.createImage. Entries below loadedImages are read and dropped, so repeated calls over
     * the same list load only new images. With loadedImages 3 and a count of 5, entries 0 to 2 are
     * skipped and 3 and 4 are loaded, leaving loadedImages at 5. A failing createImage throws
     * IOException out of the call, with loadedImages counting only the images loaded so far.
     */
    public static void loadImages(DataInputStream dis) throws IOException {
        imageCount = dis.readInt();
        //=== number of images
        if (images == null) images = new Image[imageCount];
        if (imageIds == null) imageIds = new int[imageCount];
        for (int i = 0; i < imageCount; i++) {
            if (i < loadedImages)// already loaded by an earlier call: skip the entry
            {
                dis.readInt();
                dis.readUTF();
                continue;
            }
            int imageId = dis.readInt();
            String resPath = dis.readUTF();
            images[i] = Image.createImage(resPath);
            imageIds[i] = imageId;
            loadedImages++;
        }
    }

    /**
     * Linear search through imageIds that returns the first match, or null when no id matches.
     * imageIds must already exist, so loadImages has to run first.
     */
    public static Image getImage(int imageId) {
        Image image = null;
        for (int i = 0; i < imageIds.length; i++) {
            if (imageIds[i] == imageId) {
                image = images[i];
                break;
            }
        }
        return image;
    }

    /**
     * Returns the stored template itself, not a copy, after copying the size of the footprint with
     * the same id onto it; returns null for an unknown id. updateGrid copies it before placing an
     * item.
     */
    public static Actor getSkill(int id) {
        Object skill = skills.get(new Integer(id));
        if (skill == null) return null;
        Actor actor = (Actor) skill;
        Enumeration footprintsEnumeration = footprints.elements();
        while (footprintsEnumeration.hasMoreElements()) {
            Offset footprint = (Offset) footprintsEnumeration.nextElement();
            if (footprint.getId() == id) {
                actor.setSizeY(footprint.getHeight());
                actor.setSizeX(footprint.getWidth());
            }
        }
        return actor;
    }

    /**
     * Null when no footprint has this id.
     */
    public static Offset getFootprint(int tileKey) {
        return (Offset) footprints.get(new Integer(tileKey));
    }

    /**
     * Like getSkill, returns the stored Unit rather than a copy, after setting its height and
     * width from the footprint with the same id.
     */
    public static Unit getUnit(int id) {
        Unit returned = (Unit) units.get(new Integer(id));
        Enumeration enm = footprints.elements();
        while (enm.hasMoreElements()) {
            Offset footprint = (Offset) enm.nextElement();
            if (footprint.getId() == id) {
                returned.setHeight(footprint.getHeight());
                returned.setWidth(footprint.getWidth());
            }
        }
        return returned;
    }

    /**
     * Reads a length and that many ints and hands them to grid.load. It also rewrites the image
     * counters: a 300-int grid leaves imageCount at 301 and loadedImages at 300. An IOException is
     * printed and reported as false, and grid.load is then not called.
     */
    public static boolean loadGrid(DataInputStream dis) {
        try {
            int gridLength = dis.readInt();
            int[] gridCells = new int[gridLength];
            imageCount = gridLength + 1;
            loadedImages = 0;
            for (int i = 0; i < gridLength; i++) {
                gridCells[i] = dis.readInt();
                loadedImages++;
            }
            grid.load(gridCells);
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Sleeps the current thread; an interruption is printed and the method returns early.
     */
    private static void pause(long millis) {
        try {
            Thread.currentThread().sleep(millis);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the unit into the grid as kind 1 at its position, with its type id and unique id,
     * covering its height and width.
     */
    public static void placeUnit(Unit unit) {
        grid.place(unit.getTypeId(), unit.getUniqueId(), (byte) 1, unit.getPosition(), unit.getHeight(), unit.getWidth());
    }

    /**
     * Scans every cell entry once, with x over the grid width outside and y over the height
     * inside, reading value, type and occupant. Each unit or item cell with a positive value and
     * no occupant is spawned from its template. Returns true when at least one unit was spawned;
     * items alone leave the result false.
     */
    public static boolean updateGrid() {
        // Skips the header and the layer to reach the first cell entry; index then advances by
        // three per cell.
        int index = grid.getLayerSize() + grid.getHeaderSize();
        Offset footprint = null;
        Unit unitTemplate = null;
        boolean updated = false;
        for (int i = 0; i < grid.getWidth(); i++) {
            for (int j = 0; j < grid.getHeight(); j++) {
                // each cell holds three ints: value, type (1 = unit, 2 = item) and occupant id
                int cellValue = grid.cell(index++), cellType = grid.cell(index++),
                    occupantId = grid.cell(index++);
                if ((cellValue > 0) && (cellType == 1) && (occupantId == 0)) {
                    // The template is positioned and sized before copy(), so the copy starts with
                    // these values; the template keeps them until the next spawn of the same type.
                    footprint = getFootprint(cellValue);
                    unitTemplate = getUnit(cellValue);
                    Point position = new Point(i, j);
                    unitTemplate.setPosition(position);
                    unitTemplate.setSpawnPoint(position);
                    unitTemplate.setWidth(footprint.getWidth());
                    unitTemplate.setHeight(footprint.getHeight());
                    Unit unit = unitTemplate.copy();
                    for (int k = 0; k < unit.getHeight(); k++) {
                        for (int m = 0; m < unit.getWidth(); m++) {
                            // index already points past this cell, so offset - 1 is the occupant
                            // int of the cell k steps along the outer axis and m along the inner
                            // one. With height 10 and ENTRY_SIZE 3, k = 1 and m = 2 add 36, which
                            // reaches cell (i + 1, j + 2).
                            int offset = index + ((m + grid.getHeight() * k) * MapArray.ENTRY_SIZE);
                            // Writing the occupant int, origin cell included, makes the
                            // occupantId == 0 test fail for every covered cell. A unit is
                            // therefore spawned once per footprint and not again on a later pass.
                            grid.setCell(offset - 1, unit.getUniqueId());
                        }
                    }
                    if (unit.isComputerControlled())
                        GameCanvas.gameData.addActor(unit);
                    else
                        GameCanvas.gameData.setPlayer(unit);
                    updated = true;
                }
                else if ((cellValue > 0) && (cellType == 2) && (occupantId == 0)) {
                    // Items take their template from getSkill and use the Actor size fields, width
                    // on sizeX and height on sizeY, as units do.
                    footprint = getFootprint(cellValue);
                    Actor itemTemplate = getSkill(cellValue);
                    itemTemplate.setPosition(new Point(i, j));
                    itemTemplate.setSizeX(footprint.getWidth());
                    itemTemplate.setSizeY(footprint.getHeight());
                    Actor item = itemTemplate.copy();
                    if (cellValue == GameState.ITEM_WELL) {
                        // wellSlot starts at -1, so the first 33000 cell of a pass fills slot 0
                        // of wells. With five members present, the slot is replaced and keeps
                        // the old member's isSpawned() value; otherwise the copy is appended.
                        GameData.wellSlot++;
                        int curId = item.getUniqueId();
                        if (GameState.wells.size() == 5) {
                            Actor oldWell = (Actor) GameState.wells.elementAt(GameData.wellSlot);
                            item.setSpawned(oldWell.isSpawned());
                            GameState.wells.setElementAt(item, GameData.wellSlot);
                        }
                        else
                            GameState.wells.addElement(item);
                    }
                    // Every spawned item, well or not, is registered with gameData.
                    GameCanvas.gameData.registerItem(item);
                    for (int l = 0; l < item.getSizeY(); l++) {
                        for (int n = 0; n < item.getSizeX(); n++) {
                            // Same offset arithmetic as for units. The covered cells take the
                            // copy's getUniqueId() value as occupant, which also keeps this item
                            // from being spawned again.
                            int offset = index + ((n + grid.getHeight() * l) * MapArray.ENTRY_SIZE);
                            grid.setCell(offset - 1, item.getUniqueId());
                        }
                    }
                }
            }
        }
        // Reset so the next pass numbers the well slots from 0 again.
        GameData.wellSlot = -1;
        return updated;
    }

    /**
     * Draws the background id from grid index 0, tiled across the map in steps of its footprint,
     * then the layer that follows, and stores the index after the layer in gridOffset. Each image
     * is centred horizontally over its footprint and bottom-aligned. With tiles of 16 by 16, a
     * footprint 2 cells wide and 1 high and a 40 by 30 image, xOffset is 20 - 16 = 4 and yOffset
     * is 30 - 16 = 14.
     */
    public static void drawGrid(Graphics g, int x, int y) {
        int index = 0, backgroundId = grid.cell(index++);
        if (backgroundId > 0) {
            Offset footprint = getFootprint(backgroundId);
            // row walks the grid width and col walks its height; screen x comes from col and
            // screen y from row, as in drawLayer and drawCells.
            for (int row = 0; row < grid.getWidth(); row += footprint.getHeight()) {
                for (int col = 0; col < grid.getHeight();
                     col += footprint.getWidth()) {
                    Image img = getImage(backgroundId);
                    // A background without an image skips the tile, but the layer below is still
                    // drawn.
                    if (img == null) continue;
                    int footprintWidth = footprint.getWidth() * Point.getTileWidth();
                    int footprintHeight = footprint.getHeight() * Point.getTileHeight();
                    int xOffset = img.getWidth() / 2 - footprintWidth / 2,
                        yOffset = img.getHeight() - footprintHeight;
                    g.drawImage(img, col * Point.getTileWidth() - xOffset +
                                     x, row * Point.getTileHeight() - yOffset +
                                                y, 0);
                }
            }
        }
        gridOffset = drawLayer(g, index, x, y);
    }

    /**
     * Draws one int per cell, in the same order updateGrid reads entries, skipping values of 0 or
     * below, and returns the index just past the layer.
     */
    private static int drawLayer(Graphics g, int index, int x, int y) {
        int cellValue = 0;
        for (int tileIndexX = 0; tileIndexX < grid.getWidth(); tileIndexX++) {
            for (int tileIndexY = 0; tileIndexY < grid.getHeight(); tileIndexY++) {
                cellValue = grid.cell(index++);
                if (cellValue > 0) {
                    Image img = getImage(cellValue);
                    Offset footprint = getFootprint(cellValue);
                    if (img != null) {
                        int footprintWidth = footprint.getWidth() * Point.getTileWidth();
                        int footprintHeight = footprint.getHeight() * Point.getTileHeight();
                        int xOffset = img.getWidth() / 2 - footprintWidth / 2;
                        int yOffset = img.getHeight() - footprintHeight;
                        g.drawImage(img, tileIndexY * Point.getTileWidth() -
                                         xOffset + x,
                                    tileIndexX * Point.getTileHeight() - yOffset +
                                    y, 0);
                    }
                }
            }
        }
        return index;
    }

    public static Actor hoverSkill = null;

    /**
     * Draws the cell entries of the requested range. Type 0 draws a static image anchored as in
     * drawGrid; type 1 draws the unit and type 2 the item whose id is in the occupant int; other
     * types draw nothing. Afterwards hoverSkill, if set, is drawn beside the player.
     */
    public static void drawCells(Graphics g, int x, int y, int sBeginX, int sEndX,
                                 int sBeginY, int sEndY, long currentTime) {
        // widen the visible range by 8 cells and clamp it to the grid
        sBeginX -= 8;
        // Cells up to 8 outside the requested range are visited, so an image whose origin cell
        // lies just off screen can still reach into view.
        sEndX += 8;
        if (sBeginX < 0) sBeginX = 0;
        if (sEndX > grid.getWidth()) sEndX = grid.getWidth();
        sBeginY -= 8;
        sEndY += 8;
        if (sBeginY < 0) sBeginY = 0;
        if (sEndY > grid.getHeight()) sEndY = grid.getHeight();
        for (int tx = sBeginX; tx < sEndX; tx++) {
            for (int ty = sBeginY; ty < sEndY; ty++) {
                // Each tx step covers a whole column of height entries and each ty step one entry.
                // With height 10 and ENTRY_SIZE 3, cell (2, 4) sits at gridOffset + 60 + 12 =
                // gridOffset + 72.
                int index = gridOffset + (grid.getHeight() * MapArray.ENTRY_SIZE * tx + MapArray.ENTRY_SIZE * ty),
                    gridCellValue = grid.cell(index);
                if (gridCellValue > 0) {
                    int cellType = grid.cell(index + 1);
                    Image img = null;
                    Offset footprint = getFootprint(gridCellValue);
                    switch (cellType) {
                        case 0:
                            img = getImage(gridCellValue);
                            if (img == null)
                                break;
                            int footprintWidth = footprint.getWidth() * Point.getTileWidth();
                            int footprintHeight = footprint.getHeight() * Point.getTileHeight();
                            int xOffset = img.getWidth() / 2 - footprintWidth / 2;
                            int yOffset = img.getHeight() - footprintHeight;
                            g.drawImage(img, ty * Point.getTileWidth() - xOffset +
                                             (x), tx * Point.getTileHeight() -
                                                  yOffset + (y), 0);
                            break;
                        case 1:
                            int occupantId = grid.cell(index + 2);
                            // An occupant id with no matching actor draws nothing for that cell.
                            Unit unit = GameCanvas.gameData.getActorById(occupantId);
                            if (unit != null)
                                unit.draw(g, x, y, currentTime);
                            // Restores the full-screen clip after each unit or item, whatever clip
                            // its draw left, so the next cell starts unclipped.
                            g.setClip(0, 0, GameData.screenWidth,
                                      GameData.screenHeight);
                            break;
                        case 2:
                            occupantId = grid.cell(index + 2);
                            Actor skill = GameCanvas.gameData.getItemById(occupantId);
                            if (skill != null)
                                skill.renderSelf(g, x, y, currentTime);
                            g.setClip(0, 0, GameData.screenWidth,
                                      GameData.screenHeight);
                            break;
                    }
                }
            }
        }
        int drawX = 0, drawY = 0;
        if (hoverSkill != null) {
            // Screen x follows the player's position.y and screen y its position.x, plus the
            // player's pixel offsets and size; the x term adds width times 4, while the y term
            // uses height times tile height.
            drawX = GameState.getPlayer().getOffsetX() +
                     GameState.getPlayer().getPosition().y *
                     Point.getTileWidth() + GameState.getPlayer().getWidth() * 4 + x;
            drawY = -GameState.getPlayer().getOffsetY() +
                     GameState.getPlayer().getPosition().x *
                     Point.getTileHeight() + GameState.getPlayer().getHeight() * Point.getTileHeight() + y;
            // Fire sword, Xuanwu and Taiyi are drawn at the player-relative point. Taiji is drawn
            // at the fixed 88, 104, the centre of the default 176 by 208 screen. Any other type id
            // draws nothing.
            if (hoverSkill.getTypeId() == GameState.SKILL_FIRE_SWORD) {
                hoverSkill.renderMoving(g, drawX, drawY, currentTime);
            }
            else if (hoverSkill.getTypeId() == GameState.SKILL_XUANWU)
                hoverSkill.renderMoving(g, drawX, drawY, currentTime);
            else if (hoverSkill.getTypeId() == GameState.SKILL_TAIYI)
                hoverSkill.renderMoving(g, drawX, drawY, currentTime);
            else if (hoverSkill.getTypeId() == GameState.SKILL_TAIJI)
                hoverSkill.renderMoving(g, 88, 104, currentTime);
        }
    }


    /**
     * Checks each cell of a rectangle that starts at origin, with occupyHeight along x and
     * occupyWidth along y, reading the KIND_CELL value. Returns true at the first cell valued -1
     * or above 0; cells valued 0 or below -1 don't block, and an empty rectangle is never blocked.
     */
    public static boolean isBlocked(Occupant item, Point origin, int occupyWidth,
                                   int occupyHeight) {
        for (int tx = 0; tx < occupyHeight; tx++) {
            for (int ty = 0; ty < occupyWidth; ty++) {
                int value = GameData.getGrid().getCellValue(MapArray.KIND_CELL,
                        origin.x + tx, origin.y + ty, 0);
                if (value == -1) {
                    return true;
                }
                if (value > 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
