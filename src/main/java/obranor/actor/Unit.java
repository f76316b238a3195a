/*
 * Models one character on a tile map, either the player or a computer-controlled unit, keeping its
 * stats, its tile position with pixel offsets inside the tile, its facing and the move it is
 * playing. On each think() call computer units patrol, wander, chase or chop according to their
 * type, while the player only auto-walks. walk() adds to the pixel offsets, adjustOffsets carries
 * them into the tile position, and updateTile rewrites the unit's cells in the shared GameData
 * grid. Attacks find targets in that grid or in the world's actor list and call handle on each
 * one, which lowers HP and enters the hit or dying state. draw() renders through ActorManager, and
 * when an animation reaches its last frame updateAnim calls updateState, which ends hits and
 * attacks and pays experience, gold and drops on death.
 */
package obranor.actor;

import app.animation.ActorManager;
import obranor.game.GameCanvas;
import obranor.game.GameState;
import javax.microedition.lcdui.Graphics;

/**
 * Moves are looked up per facing through slots, so allocateSlots or setSlots and then putSlot must
 * run before setAction, walk or any cast. world must be set before think, any cast or the end of a
 * dying animation. Grid marks are first written by appear and then moved by updateTile. A clone
 * from copy() shares both the slot array and the position Point with its source.
 */
public class Unit implements Occupant, Entity {
    private String name = "";

    /**
     * Compared with the GameState.ID_ constants to pick the AI routine in think, the NPC checks in
     * link, isHittable and handle, the step-back or removal after an attack, and the death rewards
     * in updateState.
     */
    private int typeId;

    private int row;

    private String animName;

    /**
     * Chooses between the AI paths and the player paths in think, link, the target scans,
     * updateState, standIfIdle and draw.
     */
    private boolean computerControlled;

    /**
     * Handle passed to ActorManager whenever this unit's action, frame or image is changed or
     * rendered.
     */
    private byte animId = 0;

    /**
     * Indexed by facing 0 to 7, and getSlot(direction).find(name) supplies every move. shareSlot
     * can make two facings use one registry, and copy() passes the same array to clones, so a
     * change to a move is seen by all of them.
     */
    private Registry slots[] = null;

    private int cacheIndex = 0;

    /**
     * 0 means not yet assigned. getUniqueId draws a number on first use, and copy() leaves it at 0
     * so each clone gets its own id. appear writes it into the grid pattern, and castOnTile reads
     * an id back from layer 2 of a cell.
     */
    private int uniqueId;

    /**
     * Only set, read and copied through these accessors. The state field is what drives behaviour.
     */
    private boolean dead = false;

    private String label;

    /**
     * Tile distance used by isWithinRange. A unit counts as near only when both axis distances are
     * strictly below it.
     */
    private int range;

    /**
     * Facings as walk and directionTo use them: 0 raises the column (position.y, right on screen),
     * 6 raises the row (position.x, down), 4 lowers the column and 2 lowers the row. Each odd
     * value is the diagonal between its two even neighbours. The same values index slots.
     */
    public static final byte DIR_0 = 0;

    public static final byte DIR_1 = 1;

    public static final byte DIR_2 = 2;

    public static final byte DIR_3 = 3;

    public static final byte DIR_4 = 4;

    public static final byte DIR_5 = 5;

    public static final byte DIR_6 = 6;

    public static final byte DIR_7 = 7;

    /**
     * States 2 to 5 (attack, hit, dying, dead) count as busy: walk, castSkillAt and the non-forced
     * standIfIdle do nothing in them.
     */
    public static final byte STATE_WALK = 0;

    public static final byte STATE_STAND = 1;

    public static final byte STATE_ATTACK = 2;

    public static final byte STATE_HIT = 3;

    public static final byte STATE_DYING = 4;

    public static final byte STATE_DEAD = 5;

    /**
     * updateState turns STATE_6 into STATE_7 after clearing the unit's grid area. STATE_7 then
     * falls to the default branch and stands.
     */
    public static final byte STATE_6 = 6;

    public static final byte STATE_7 = 7;

    public static final byte STATE_APPEAR = 8;

    public static final byte STATE_FAINT = 9;

    /**
     * Kept as a byte. setLevel derives max HP, max MP, attack and defense from the base values and
     * this level.
     */
    private byte level = 1;

    /**
     * The base values are set by setBaseHp, setBaseMp, setBaseAttack and setBaseDefense. Each of
     * these also resets the current value, and the maximum where there is one, back to the base,
     * so they must run before setLevel.
     */
    private int baseHp = 0;

    private int hp = 0;

    private int maxHp = 0;

    private int baseMp = 0;

    private int mp = 0;

    private int maxMp = 0;

    private int baseAttack = 0;

    private int attack = 0;

    private int baseDefense = 0;

    private int defense = 0;

    /**
     * Multiplies the experience added to the world when a computer-controlled unit finishes dying.
     */
    private int experienceFactor = 1;

    /**
     * Footprint in tiles: width spans columns (position.y) and height spans rows (position.x).
     * draw, the scans and the grid fills all use it this way.
     */
    private int width = 1;

    private int height = 1;

    /**
     * Tile of the footprint's top-left cell, with x as the row and y as the column. adjustOffsets
     * edits this object in place, while getPosition hands out copies.
     */
    private Point position = new Point();

    /**
     * Tile whose cells last received this unit's grid marks. updateTile moves the marks whenever
     * position differs from it.
     */
    private Point lastPosition = new Point();

    /**
     * Home tile for patrol, pickDirection and chaseOrReturn. It stays null until setSpawnPoint
     * stores a copy.
     */
    private Point spawnPoint;

    /**
     * Pixel offsets inside the current tile. offsetX runs along the column axis and offsetY along
     * the row axis, and each walk call changes them by step.
     */
    private int offsetX;
    private int offsetY;

    /**
     * Pixels added to the offsets on each walk call that is not blocked.
     */
    private int step = 1;

    private byte state = STATE_STAND;

    private byte direction = DIR_6;

    /**
     * Facing and state before the last change made by setAction. They are only written here.
     */
    private byte prevDirection = direction;

    /**
     * Frame index read back from ActorManager after each render. setAction resets it to 0 when the
     * state or facing changes.
     */
    public int animFrame = 0;

    /**
     * Current move. It is null before the first setAction and after the unit is removed from the
     * world, and draw loads a standing move when it finds null.
     */
    public Move action;

    private Move prevAction;

    private byte prevState = STATE_WALK;

    /**
     * Set when a computer-controlled unit's walk is blocked. chaseOrReturn then keeps the turned
     * facing while it counts waitCount up to waitLimit.
     */
    private boolean stepping = false;

    private int waitLimit = 2;

    private int waitCount = 0;

    private Entity lastAttacker = null;

    /**
     * Set on a player-controlled unit when its hit animation ends with HP left, and isHittable
     * returns false while it is set. draw clears it once stunDuration milliseconds have passed
     * since stunStart.
     */
    private boolean stunned = false;

    private long stunStart = 0;

    /**
     * Milliseconds a player-controlled unit stays stunned after a hit.
     */
    private int stunDuration = 0;

    /**
     * Computer-controlled counterpart of the stun: set when a hit animation ends and cleared by
     * draw 500 ms after hitStart.
     */
    private long hitStart = 0;

    private boolean hitReacting = false;

    /**
     * Only increased, and only by reset.
     */
    private int hitCount = 0;

    /**
     * Used by the target scans, castSkillAt's MP cost, checkTaiyiRange, think and updateState, so
     * it must be set before any of them runs.
     */
    private GameState world;

    /**
     * Name of the last move that hit this unit, stored by handle.
     */
    private String skillName = null;

    /**
     * Hit effect made by spawnEffect on each hit. updateState clears it on every call, and draw
     * renders it while a computer unit is in STATE_HIT.
     */
    public Actor effect = null;

    private long lastTick = 0;
    /**
     * updateAnim lowers this on every last animation frame, and handle zeroes it. A looping move
     * advances the state only once it reaches 0 or below, and isHittable refuses a unit in
     * STATE_HIT whose count is exactly 0.
     */
    private int frameWait = 0;

    /**
     * Set while a computer unit heads back to spawnPoint. It is cleared by handle, by a chop in
     * approachTarget or pressTarget, and when pickDirection finds the unit on its spawn tile.
     */
    private boolean turning = false;

    public boolean blocked = false;

    public boolean ended = false;

    public boolean marked = false;

    public boolean visible = true;

    /**
     * Scroll offsets passed to the last draw call. checkTaiyiRange uses the player's values to
     * turn tile positions into screen positions.
     */
    public int drawOffsetX = 0;

    public int drawOffsetY = 0;

    /**
     * Screen anchor of the floating damage number, taken on the first drawDamage call after a hit.
     * A damageY of 0 means the anchor has not been taken yet.
     */
    private int damageX = 0;

    private int damageY = 0;

    /**
     * Vertical offset of the damage number. drawDamage lowers it by 5 on each call until it passes
     * -30.
     */
    public int damageFade = 0;

    /**
     * Signed amount from the last hit, always negative after handle runs. 0 means there is nothing
     * to draw.
     */
    public int damageNumber = 0;

    /**
     * Time of this unit's last chop. link and the AI routines compare it with the clock to enforce
     * cooldowns of 2, 3, 4 or 5 seconds.
     */
    private long lastChop = 0;

    /**
     * Gives a fresh array with one empty entry per facing 0 to 7, which putSlot and shareSlot then
     * fill.
     */
    public void allocateSlots(int n){
        slots = new Registry[8];
    }
    public void setAnimId(byte animId){
        this.animId = animId;
    }

    public void setRange(int range){
        this.range = range;
    }

    public int getRange(){
        return range;
    }

    public void setCacheIndex(int cacheIndex){
        this.cacheIndex = cacheIndex;
    }

    public void setDead(boolean dead){
        this.dead = dead;
    }

    public boolean isDead(){
        return dead;
    }

    public void setLabel(String label){
        this.label = label;
    }

    public String getLabel(){
        return label;
    }

    /**
     * Ids are drawn lazily, so a unit that never asks keeps 0. appear asks, so every unit that
     * marks the grid gets an id.
     */
    public int getUniqueId(){
        if(uniqueId==0){
            this.uniqueId = GameState.nextUniqueId();
        }
        return this.uniqueId;
    }

    public String getName(){
        return name;
    }

    public void setName(String name){
        this.name = name;
    }

    public int getTypeId(){
        return typeId;
    }

    public void setTypeId(int typeId){
        this.typeId = typeId;
    }

    public void setStep(int step){
        this.step = step;
    }

    public int getStep(){
        return this.step;
    }

    public boolean isComputerControlled(){
        return computerControlled;
    }

    public void setComputerControlled(boolean computerControlled){
        this.computerControlled = computerControlled;
    }

    public int getRow(){
        return row;
    }

    public void setRow(int row){
        this.row = row;
    }

    public String getAnimName(){
        return animName;
    }

    public void setAnimName(String animName){
        this.animName = animName;
    }

    /**
     * Stores the registry at the index it reports for itself. slots must already be allocated, and
     * the index must lie between 0 and 7.
     */
    public void putSlot(Registry slot){
        this.slots[slot.getIndex()]=slot;
    }

    /**
     * Makes facings i and j use one registry. If j is empty it takes i's registry; otherwise i
     * takes j's, so j's wins when both are set. Example: with only slot 0 set, shareSlot(0, 1)
     * puts that registry into slot 1 as well.
     */
    public void shareSlot(int i, int j) {
        Registry tmp = this.slots[j];
        if(tmp==null){
            tmp = this.slots[i];
            this.slots[j]=tmp;
        }else{
            this.slots[i]=tmp;
        }

    }

    public void setSlots(Registry[] slots){
        this.slots = slots;
    }

    public Registry getSlot(int idx){
        return slots[idx];
    }

    /**
     * Zeroes the damage and cost of the named move in each facing's registry. It stops at the
     * first empty slot, so facings after a gap keep their values. Because registries can be
     * shared, clones and linked facings see the change too.
     */
    public void resetMoveByName(String name){
        for (int i = 0; i < slots.length; i++) {
            Registry slot = slots[i];
            if(slot==null){
                return;
            }
            Move move = slot.find(name);
            if(move!=null){
                move.setDamageAndCost(0,0);
            }
        }
    }

    /**
     * Builds a fresh unit from this one as a template. It takes the configuration and base stats,
     * but not the level bonus, state, facing, offsets, world or uniqueId, so the clone starts at
     * level 1, standing and facing DIR_6. The slot array and the position Point are the very
     * objects of the source, while the clone's lastPosition is a copy.
     */
    public Unit copy(){
        Unit clone = new Unit();

        clone.setPosition(this.position);
        clone.setAnimId(this.animId);
        clone.setTypeId(this.typeId);
        clone.setAnimName(this.animName);
        clone.setRow(this.row);
        clone.setName(this.name);
        clone.setComputerControlled(this.computerControlled);
        clone.setSlots(this.slots);
        clone.setWidth(this.width);
        clone.setHeight(this.height);
        if(this.spawnPoint!=null){
            clone.setSpawnPoint(this.spawnPoint);
        }
        clone.setStunDuration(this.stunDuration);
        clone.setBaseHp(this.baseHp);
        clone.setBaseMp(this.baseMp);
        clone.setBaseAttack(this.baseAttack);
        clone.setBaseDefense(this.baseDefense);
        clone.setExperienceFactor(this.experienceFactor);
        clone.setStep(this.step);
        clone.setDead(this.dead);
        clone.setLabel(this.label);
        clone.setRange(this.range);
        clone.setCacheIndex(this.cacheIndex);

        return clone;
    }

    public byte getLevel() {
        return this.level;
    }

    /**
     * Recomputes the stats from the base values and refills HP and MP. Example: level 3 with base
     * HP 100, MP 20, attack 10 and defense 5 gives 160 HP, 30 MP, attack 14 and defense 7.
     */
    public void setLevel(byte level) {
        this.level = level;

        this.maxHp = this.baseHp + 30 * (this.level - 1);
        this.hp = this.maxHp;

        this.maxMp = this.baseMp + 5 * (this.level - 1);
        this.mp = this.maxMp;

        this.attack = this.baseAttack+2 * (this.level - 1);
        this.defense = this.baseDefense + 1 * (this.level - 1);
    }

    public int getBaseHp(){
        return baseHp;
    }

    /**
     * Also drops any level bonus and refills HP to the base. Call setLevel again afterwards to
     * restore the growth.
     */
    public void setBaseHp(int baseHp) {
        this.baseHp = baseHp;
        this.hp = baseHp;
        this.maxHp = baseHp;
    }

    /**
     * Returns the description that setAction stored, which is the name the move was requested by.
     */
    public String getActionName() {
        if (action == null) {
            return null;
        } else {
            return this.action.getDescription();
        }
    }

    public int getMaxHp() {
        return maxHp;
    }

    /**
     * Does not lower the current HP. setHp and heal clamp to the new value later.
     */
    public void setMaxHp(int v) {
        maxHp = v;
    }

    public int getBaseAttack() {
        return baseAttack;
    }

    public int getBaseDefense() {
        return baseDefense;
    }

    public void setBaseDefense(int v) {
        baseDefense = v;
        defense = v;
    }

    public int getAttack() {
        return attack;
    }

    public void setAttack(int attack) {
        this.attack = attack;
    }

    public int getDefense() {
        return defense;
    }

    public void setDefense(int defense) {
        this.defense = defense;
    }

    public void setWorld(GameState world){
        this.world = world;
    }

    /**
     * Changes only the facing. The current move stays until the next setAction, which then
     * compares against this new value.
     */
    public void setDirection(byte dir){
        direction = dir;
    }

    public void setStunDuration(int duration){
        stunDuration = duration;
    }

    public int getStunDuration(){
        return stunDuration;
    }

    /**
     * Only increases hitCount and touches no other state.
     */
    public void reset(){

            hitCount++;

        return;
    }

    public int getHp() {
        return hp;
    }

    /**
     * Clamps only from above, so zero or negative values are kept as given.
     */
    public void setHp(int v) {
        hp = v;
        if (hp > maxHp) {
            hp = maxHp;
        }
    }

    public int getBaseMp(){
        return baseMp;
    }

    public void setBaseMp(int baseMp){
        this.baseMp = baseMp;
        this.mp = baseMp;
        this.maxMp = baseMp;
    }

    public int getMp() {
        return mp;
    }

    /**
     * Like setHp, this clamps only at maxMp.
     */
    public void setMp(int v) {
        mp = v;
        if (mp > maxMp) {
            mp = maxMp;
        }
    }

    public int getMaxMp() {
        return maxMp;
    }

    public void setMaxMp(int v) {
        this.maxMp = v;
    }

    /**
     * Returns a copy, so changing it does not move the unit or its grid marks.
     */
    public Point getPosition() {
        return position.copy();
    }

    public void setBaseAttack(int baseAttack){
        this.baseAttack = baseAttack;
        this.attack = baseAttack;
    }

    public byte getDirection(){
        return direction;
    }

    public void setSpawnPoint(Point spawnPoint){
        this.spawnPoint = spawnPoint.copy();
    }

    public Point getSpawnPoint(){
        // Throws if no spawn point was ever set.
        return spawnPoint.copy();
    }

    /**
     * Stores the given Point itself, not a copy, and sets lastPosition to an equal copy so
     * updateTile sees no move. The grid marks are not touched here.
     */
    public void setPosition(Point pt) {
        position = pt;
        lastPosition = position.copy();
    }

    public void setExperienceFactor(int value){
        experienceFactor = value;
    }

    /**
     * Clearing action makes the next setAction take its null branch. That branch always loads a
     * move and informs ActorManager, even for an unchanged state and facing.
     */
    public void resetState(){
        state = STATE_STAND;
        direction = DIR_0;
        action = null;
    }

    /**
     * Units that are hit, dying or dead cannot start a chop, but attacking units can, which lets
     * one scan hit several targets.
     */
    public boolean isReady(){
        if(this.state==STATE_HIT||this.state==STATE_DYING||this.state==STATE_DEAD){
            return false;
        }
        return true;
    }

    /**
     * Besides the busy states, a stunned unit and the listed NPC types never take damage. A
     * freshly hit unit sits in STATE_HIT with frameWait 0, so it cannot be hit again until
     * updateAnim lowers the count on a last frame. A multi-cell target found on several cells of
     * one scan therefore takes only the first hit.
     */
    public boolean isHittable(){
        if((this.state==STATE_ATTACK)||(this.state==STATE_HIT && this.frameWait == 0)||this.state==STATE_DEAD
                ||this.state==STATE_DYING||this.isStunned()||this.typeId==GameState.ID_WANDERER||this.typeId==GameState.ID_TIENIU||this.typeId==GameState.ID_GIRL||this.typeId==GameState.ID_CHILD||this.typeId==GameState.ID_MERCHANT){
            return false;
        }
        return true;
    }

    /**
     * Layer 1 of the cell tells what occupies it, 1 for an actor and 2 for an item, and layer 2
     * holds the occupant's id. Any other layer-1 value casts nothing.
     */
    private void castOnTile(String skillName,int i ,int j){
        int type= GameData.getGrid().getCellValue(MapArray.KIND_CELL, i, j, 1);
        if(type==1){
            this.castSkillOn(skillName,world.getActorById(GameData.getGrid().getCellValue(MapArray.KIND_CELL, i, j, 2)));
        }else if(type==2){
            this.castSkillOn(skillName,world.getItemById(GameData.getGrid().getCellValue(MapArray.KIND_CELL, i, j, 2)));
        }

    }

    // Carries the pixel offsets over into the tile position; returns the old position when it changed.
    public Point adjustOffsets(Point pos, int[] offset) {
        // This mutates pos in place, and walk passes this.position, so the unit's tile moves
        // here. offsetX carries into y (the column) and offsetY carries into x (the row). With a
        // tile width of 16, offsetX 17 sets offset[0] to 0 and adds 1 to y. offsetX -1 sets
        // offset[0] to 16 and subtracts 1 from y. An offset exactly equal to the tile size does
        // not carry.
        boolean changed = false;
        // Copied before the carry so the caller gets the tile the unit is leaving.
        Point old = pos.copy();

        if (this.offsetX > Point.getTileWidth()) {
            offset[0] = 0;
            pos.y++;
            changed = true;
        } else if (this.offsetX < 0) {
            offset[0] = Point.getTileWidth();
            pos.y--;
            changed = true;
        }

        if (this.offsetY > Point.getTileHeight()) {
            offset[1] = 0;
            pos.x++;
            changed = true;
        } else if (this.offsetY < 0) {
            offset[1] = Point.getTileHeight();
            pos.x--;
            changed = true;
        }

        // null tells walk that the tile did not change.
        return changed ? old : null;
    }

    public byte getState() {
        return state;
    }

    /**
     * Picks one of the eight facings from the signs of the row and column differences. A target on
     * the unit's own tile keeps the current facing. Example: a target one row below in the same
     * column gives DIR_6.
     */
    public byte directionTo(Point pt) {
        byte newDirection = direction;
        if ((pt.y > this.position.y && pt.x < this.position.x)) {
            newDirection = DIR_1;
        } else if ((pt.y > this.position.y && pt.x == this.position.x)) {
            newDirection = DIR_0;
        } else if ((pt.y > this.position.y && pt.x > this.position.x)) {
            newDirection = DIR_7;
        } else if ((pt.y == this.position.y && pt.x > this.position.x)) {
            newDirection = DIR_6;
        } else if ((pt.y < this.position.y && pt.x > this.position.x)) {
            newDirection = DIR_5;
        } else if ((pt.y < this.position.y && pt.x == this.position.x)) {
            newDirection = DIR_4;
        } else if ((pt.y < this.position.y && pt.x < this.position.x)) {
            newDirection = DIR_3;
        } else if ((pt.y == this.position.y && pt.x < this.position.x)) {
            newDirection = DIR_2;
        }
        return newDirection;
    }

    /**
     * Reacts to contact with another occupant. Units that are attacking, hit, dying or dead ignore
     * it, and a null occupant only logs a message.
     */
    public void link(Occupant col){
        if(col==null){
            System.out.println("class:Human: collision is null");
        }else{
            switch (state) {
                case STATE_HIT:
                case STATE_ATTACK:
                case STATE_DYING:
                case STATE_DEAD:
                    break;
                default:
                    // Type 21003 hits the player through this at most once per 3000 ms. Kind 0
                    // collisions with the four listed types record the type in GameState.npcType
                    // and stand this unit.
                    if(this.computerControlled&&col.getTypeId()==GameState.ID_PLAYER){
                        switch(this.typeId){
                            case GameState.ID_BEAST:
                                if(System.currentTimeMillis()-lastChop>3000){
                                    this.castSkillOn("chopat",GameState.getPlayer());
                                    lastChop = System.currentTimeMillis();
                                }
                                break;
                        }

                    }else{
                        switch(col.getKind()){
                            case 0:
                                switch(col.getTypeId()){
                                    case GameState.ID_GIRL:
                                    case GameState.ID_MERCHANT:
                                    case GameState.ID_TIENIU:
                                    case GameState.ID_CHILD:
                                        GameState.npcType=col.getTypeId();
                                        stand();
                                        break;
                                }
                                break;
                        }
                    }
            }
        }
    }

    /**
     * With cast false this only tests for a hit. With cast true it casts on each cell it counts.
     * A -100 cell returns false even after earlier hits.
     */
    private boolean checkMoveTiles(String skillName,boolean cast,Move action){
        boolean collided =false;
        // Example: a move with range 2 and cost 1 scans 3 cells deep.
        int reach = action.getRange()+action.getCost();

        switch(this.direction){
            case DIR_0:
                // DIR_0 checks columns just past the footprint's right edge, from one row above
                // the footprint to one row below it.
                for (int i = -1; i < this.height+1; i++) {
                    for (int j = 0; j < reach; j++) {
                        int m = this.position.x + i;
                        int n = this.position.y + this.getWidth() + j;

                        int type = GameData.getGrid().getCellValue(MapArray.KIND_CELL, m, n, 0);
                        if (type == -100) {
                            return false;
                        }
                        // A cell counts when its layer 1 is 1 and the grid's checkCell returns
                        // false for this unit and the cell's type.
                        if(GameData.getGrid().getCellValue(MapArray.KIND_CELL,m,n,1)==1&&!GameData.getGrid().checkCell(this, type, m, n)){
                            if(cast){
                                this.castOnTile(skillName,m,n);
                            }
                            collided = true;
                        }
                    }
                }
                break;
            case DIR_1:
            case DIR_3:
            case DIR_5:
            case DIR_7:
                for (int i = -1; i < this.width+1; i++) {
                    for (int j = 0; j < reach; j++) {
                        int m = this.position.x + i;
                        int n = this.position.y + i;

                        int type = GameData.getGrid().getCellValue(MapArray.KIND_CELL, m, n, 0);
                        if (type == -100) {
                            return false;
                        }
                        if(GameData.getGrid().getCellValue(MapArray.KIND_CELL,m,n,1)==1&&!GameData.getGrid().checkCell(this, type, m, n)){
                            if(cast){
                                this.castOnTile(skillName,m,n);
                            }
                            collided = true;
                        }
                    }
                }
                break;
            case DIR_2:
                for (int i = -1; i < this.width+1; i++) {
                    for (int j = 0; j < reach; j++) {
                        // DIR_2 checks the rows above the footprint, nearest first, across one
                        // extra column on each side.
                        int m = this.position.x - (j+1);
                        int n = this.position.y + i;

                        int type = GameData.getGrid().getCellValue(MapArray.KIND_CELL, m, n, 0);
                        if (type == -100) {
                            return false;
                        }
                        if(GameData.getGrid().getCellValue(MapArray.KIND_CELL,m,n,1)==1
                                &&!GameData.getGrid().checkCell(this, type, m, n)){
                            if(cast){
                                this.castOnTile(skillName,m,n);
                            }
                            collided = true;
                        }
                    }
                }
                break;
            case DIR_4:
                for (int i = -1; i < this.height+1; i++) {
                    for (int j = 0; j < reach; j++) {
                        int m = this.position.x + i;
                        // DIR_4 checks the columns left of the footprint, nearest first.
                        int n = this.position.y - (j+1);

                        int type = GameData.getGrid().getCellValue(MapArray.KIND_CELL, m, n, 0);
                        if (type == -100) {
                            return false;
                        }
                        if(GameData.getGrid().getCellValue(MapArray.KIND_CELL,m,n,1)==1&&!GameData.getGrid().checkCell(this, type, m, n)){
                            if(cast){
                                this.castOnTile(skillName,m,n);
                            }
                            collided = true;
                        }
                    }
                }
                break;
            case DIR_6:
                for (int i = -1; i < this.width+1; i++) {
                    for (int j = 0; j < reach; j++) {
                        // DIR_6 checks the rows starting right below the footprint's bottom edge.
                        int m = this.position.x + this.getHeight() + j;
                        int n = this.position.y + i;

                        int type = GameData.getGrid().getCellValue(MapArray.KIND_CELL, m, n, 0);
                        if (type == -100) {
                            return false;
                        }
                        if(GameData.getGrid().getCellValue(MapArray.KIND_CELL,m,n,1)==1&&!GameData.getGrid().checkCell(this, type, m, n)){
                            if(cast){
                                this.castOnTile(skillName,m,n);
                            }
                            collided = true;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return collided;
    }

    /**
     * Scans a band one cell wider than the footprint on each side, reach = range + cost cells
     * deep in the facing. Directions are paired 0/1, 2/3, 4/5 and 6/7. A width of 2 gives columns
     * -1 to 2, four cells across.
     */
    private boolean checkDirTiles(String skillName,boolean cast,Move action,byte direction){
        boolean collided =false;
        int reach = action.getRange()+action.getCost();

        // Each facing pair scans the same band that checkMoveTiles scans for its even facing:
        // right of the footprint for 0/1, above for 2/3, left for 4/5 and below for 6/7.
        switch(direction){
            case DIR_0:
            case DIR_1:
                for (int i = -1; i < this.height+1; i++) {
                    for (int j = 0; j < reach; j++) {
                        int m = this.position.x + i;
                        int n = this.position.y + getWidth() + j;

                        int type = GameData.getGrid().getCellValue(MapArray.KIND_CELL, m, n, 0);
                        if (type == -100) {
                            return false;
                        }
                        // Computer-controlled units count only cells whose layer 0 holds 21001.
                        // Other units count any cell whose layer 1 is 1.
                        if(GameData.getGrid().getCellValue(MapArray.KIND_CELL,m,n,1)==1){
                            if(this.isComputerControlled()){
                                if(type == GameState.ID_PLAYER){
                                    collided = true;
                                }
                            }else{
                                collided = true;
                            }

                            // Once collided is true it stays true, so every later occupied cell in
                            // the scan is also cast on. This holds even for computer-controlled
                            // units, past the first 21001 cell.
                            if (collided) {
                                if (cast) {
                                    this.castOnTile(skillName, m, n);
                                }
                            }
                        }
                    }
                }
                break;

            case DIR_2:
            case DIR_3:
                for (int i = -1; i < this.getWidth()+1; i++) {
                    for (int j = 0; j < reach; j++) {
                        int m = this.position.x - (j+1);
                        int n = this.position.y + i;

                        int type = GameData.getGrid().getCellValue(MapArray.KIND_CELL, m, n, 0);
                        if (type == -100) {
                            return false;
                        }
                        if(GameData.getGrid().getCellValue(MapArray.KIND_CELL,m,n,1)==1){
                            if(this.isComputerControlled()){
                                if(type == GameState.ID_PLAYER){
                                    collided = true;
                                }
                            }else{
                                collided = true;
                            }
                            if(collided){
                                if(cast){
                                    this.castOnTile(skillName,m,n);
                                }
                            }
                        }
                    }
                }
                break;

            case DIR_4:
            case DIR_5:
                for (int i = -1; i < this.getHeight()+1; i++) {
                    for (int j = 0; j < reach; j++) {
                        int m = this.position.x + i;
                        int n = this.position.y - (j+1);

                        int type = GameData.getGrid().getCellValue(MapArray.KIND_CELL, m, n, 0);
                        if (type == -100) {
                            return false;
                        }
                        if(GameData.getGrid().getCellValue(MapArray.KIND_CELL,m,n,1)==1){
                            if(this.isComputerControlled()){
                                if(type == GameState.ID_PLAYER){
                                    collided = true;
                                }
                            }else{
                                collided = true;
                            }
                            if(collided){
                                if(cast){
                                    this.castOnTile(skillName,m,n);
                                }
                            }
                        }
                    }
                }
                break;

            case DIR_6:
            case DIR_7:
                for (int i = -1; i < this.getWidth()+1; i++) {
                    for (int j = 0; j < reach; j++) {
                        int m = this.position.x + this.getHeight() + j;
                        int n = this.position.y + i;

                        int type = GameData.getGrid().getCellValue(MapArray.KIND_CELL, m, n, 0);
                        if (type == -100) {
                            return false;
                        }
                        if(GameData.getGrid().getCellValue(MapArray.KIND_CELL,m,n,1)==1){
                            if(this.isComputerControlled()){
                                if(type == GameState.ID_PLAYER){
                                    collided = true;
                                }
                            }else{
                                collided = true;
                            }
                            if(collided){
                                if(cast){
                                    this.castOnTile(skillName,m,n);
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        return collided;
    }

    /**
     * Square-range test used for scan type 1. Unlike the tile scans, it reads positions from the
     * actors themselves rather than from the grid, and it ignores facing.
     */
    private boolean checkTargetsInRange(String skillName,boolean cast,Move action){
        boolean collided =false;
        int reach = action.getRange()+action.getCost();
        // Player-controlled units test every world actor except those in states 2 to 5.
        // Computer-controlled units test only the player. Both use a square of half-size reach, so
        // reach 2 covers a 5 by 5 block.
        if(!this.isComputerControlled()){
            // This loop checks only the target's state. castSkillOn still applies isHittable
            // before any damage is dealt.
            for (byte b = 0; b < this.world.getActorCount(); b++) {
                Unit col = this.world.getActorAt(b);
                if (col.getState()!= STATE_DEAD&&col.getState()!= STATE_DYING
                        &&col.getState()!= STATE_HIT&&col.getState()!= STATE_ATTACK
                        && Math.abs(col.getPosition().x - this.getPosition().x) <= reach
                        &&Math.abs(col.getPosition().y - this.getPosition().y)<=reach) {
                    if(cast){
                        this.castSkillOn(skillName,col);
                    }
                    collided = true;
                }
            }
        }else{
            if (Math.abs(this.world.getPlayer().getPosition().x - this.getPosition().x) <= reach
                   &&Math.abs(this.world.getPlayer().getPosition().y - this.getPosition().y)<=reach) {
                if(cast){
                    this.castSkillOn(skillName,this.world.getPlayer());
                }
                collided = true;
            }
        }

        return collided;
    }

    /**
     * Casts with damage and cost 0. castSkillAt writes those values into the stored move before
     * scanning.
     */
    public void useSkill(String skillName){
        castSkillAt(skillName,0,0);
    }

    /**
     * This mutates the move stored in the slot, which copy() shares with clones. The scan type
     * picks the scan: 0 is directional, 3 is the move band and 1 is the square range. Any other
     * value returns false. No cast is made.
     */
    public boolean canCast(String skillName,byte direction,int damage,int cost){
        Move move = this.getSlot(direction).find(skillName);
        move.setDamageAndCost(damage,cost);
        switch(move.getScanType()){
            case 0:
                return this.checkDirTiles(skillName,false,move,direction);
            case 3:
                return this.checkMoveTiles(skillName,false,move);
            case 1:
                return this.checkTargetsInRange(skillName,false,move);
        }

        return false;
    }


    /**
     * Starts the named move in the current facing and applies it. Scan type 0 hits occupied cells
     * in the facing band and type 1 hits actors inside the square. Any other type only plays the
     * attack move.
     */
    public void castSkillAt(String skillName,int damage,int cost){
        if(state==STATE_HIT||state==STATE_ATTACK||state==STATE_DYING||this.state==STATE_DEAD){
            return;
        }
        // The action is set before the scan because the scan reads range and cost from it.
        // Scan type 1 deducts MP only for "lieyan" and "xuanwu", and only when at least one target
        // was hit.
        setAction(skillName, STATE_ATTACK,this.direction);
        // This writes into the move held in the slot, so shared facings and clones see the new
        // damage and cost.
        action.setDamageAndCost(damage,cost);
        switch(action.getScanType()){
            case 0:
                this.checkDirTiles(skillName,true,action,this.direction);
                break;
            case 1:
                if(this.checkTargetsInRange(skillName,true,action)){
                    // MP drops by the cost of the registered skill read from the world, not by the
                    // cost argument, and only after a target was hit.
                    if(skillName.equals("lieyan")){
                        this.mp-=this.world.findSkillById(GameState.SKILL_FIRE_SWORD).getCost();
                    }else if(skillName.equals("xuanwu")){
                        this.mp-=this.world.findSkillById(GameState.SKILL_XUANWU).getCost();
                    }
                }
                break;
        }

    }

    /**
     * Draws the floating damage number at an anchor that rises 5 pixels per call. The value is
     * split into thousands, hundreds, tens and units; Java division truncates toward zero, so a
     * negative value gives negative parts and Math.abs restores each digit. Example: -123 splits
     * into 0, -1, -2 and -3 and is drawn as frame 10 followed by 1, 2 and 3.
     */
    private void drawDamage(Graphics g,int x,int y){
        if(damageNumber==0){
            return;
        }
        int thousands = damageNumber/1000;
        int hundreds = (damageNumber-thousands*1000)/100;
        int tens = (damageNumber-thousands*1000-hundreds*100)/10;
        int digits = damageNumber-thousands*1000-hundreds*100-tens*10;

        // The anchor is taken on the first call and held while the number rises. A y that gives 0
        // would take it again on each call.
        if(damageY==0){
            damageX=x;
            damageY=y;
        }



        // Seven calls draw the number, at fades 0 down to -30. The next call clears the number,
        // anchor and fade so that a new hit starts fresh.
        if(this.damageFade>=-30){
            if(damageNumber<0){
                GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX,damageY+damageFade,6,7,10,10);

                // Leading zero groups are skipped but inner zeros are drawn: -105 draws 1, 0 and
                // 5, while -5 draws only the 5.
                if(Math.abs(thousands)>0){
                    GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+10,damageY+damageFade,6,7,10,Math.abs(thousands));
                    GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+20,damageY+damageFade,6,7,10,Math.abs(hundreds));
                    GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+30,damageY+damageFade,6,7,10,Math.abs(tens));
                    GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+40,damageY+damageFade,6,7,10,Math.abs(digits));
                }else{
                    if(Math.abs(hundreds)>0){
                        GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+10,damageY+damageFade,6,7,10,Math.abs(hundreds));
                        GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+20,damageY+damageFade,6,7,10,Math.abs(tens));
                        GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+30,damageY+damageFade,6,7,10,Math.abs(digits));
                    }else{
                        if(Math.abs(tens)>0){
                            GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+10,damageY+damageFade,6,7,10,Math.abs(tens));
                            GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+20,damageY+damageFade,6,7,10,Math.abs(digits));
                        }else{
                            if(Math.abs(digits)>0){
                                GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+10,damageY+damageFade,6,7,10,Math.abs(digits));
                            }
                        }
                    }
                }
            }else{
                // A non-negative number starts with frame 11 instead of frame 10, and its digits
                // follow the same layout.
                GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX,damageY+damageFade,6,7,10,11);

                if(Math.abs(thousands)>0){
                    GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+10,damageY+damageFade,6,7,10,Math.abs(thousands));
                    GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+20,damageY+damageFade,6,7,10,Math.abs(hundreds));
                    GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+30,damageY+damageFade,6,7,10,Math.abs(tens));
                    GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+40,damageY+damageFade,6,7,10,Math.abs(digits));
                }else{
                    if(Math.abs(hundreds)>0){
                        GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+10,damageY+damageFade,6,7,10,Math.abs(hundreds));
                        GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+20,damageY+damageFade,6,7,10,Math.abs(tens));
                        GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+30,damageY+damageFade,6,7,10,Math.abs(digits));
                    }else{
                        if(Math.abs(tens)>0){
                            GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+10,damageY+damageFade,6,7,10,Math.abs(tens));
                            GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+20,damageY+damageFade,6,7,10,Math.abs(digits));
                        }else{
                            if(Math.abs(digits)>0){
                                GameCanvas.drawClippedImage(g,GameCanvas.damageDigitsImage,damageX+10,damageY+damageFade,6,7,10,Math.abs(digits));
                            }
                        }
                    }
                }
            }
            damageFade-=5;
        }else{
            damageNumber=0;
            damageX = 0;
            damageY = 0;
            damageFade = 0;
        }
    }





    /**
     * The call is skipped when the target is null, when the target is not isHittable, or when this
     * unit is not ready. Unknown skill names deal attackPower 0, which still becomes 1 damage.
     */
    private void castSkillOn(String skillName,Entity entity){
        if(entity==null||!entity.isHittable()||!this.isReady()){
            return;
        }
        // The attacker enters STATE_ATTACK here. isReady still allows further casts in that state,
        // so every target of one scan can be hit.
        setAction(skillName, STATE_ATTACK,this.direction);

        int attackPower = 0;
        int randPower = 0;

        if(skillName.equals("chopat")){
            // The target must be a Unit here. When the target has type 21003 and isNearlyOpposite
            // holds for its facing, attackPower stays 0, and handle still applies 1 damage.
            if (!(entity.getTypeId()==GameState.ID_BEAST && this.isNearlyOpposite(((Unit)entity).getDirection(), this.direction))) {
                // Example: attack 30 against defense 10, at levels 5 and 3, gives 20 * 12 / 10 =
                // 24. When attack does not exceed defense and the level factor is positive, the
                // result is 0 or less and becomes 1.
                attackPower = (this.attack - ((Unit)entity).getDefense()) * (this.level - ((Unit)entity).getLevel() + 10) / 10;
                if (attackPower <= 0) {
                    attackPower = 1;
                }
                // randPower takes a tenth of attackPower as the modulus. The remainder keeps the
                // sign of nextInt(), so for 24 it is -1, 0 or 1, and below 10 it is always 0.
                randPower = (attackPower / 10) > 0 ? (GameState.random.nextInt() % (attackPower / 10)) : (0);
            }
        }else if(skillName.equals("lieyan")){
            // These skills ignore the target's defense. At level 4, lieyan adds 20 to attack,
            // xuanwu 40, taiyi 60 and wushang 80, and wushang also empties this unit's MP.
            attackPower = (this.attack+5*(this.level));
        }else if(skillName.equals("xuanwu")){
            attackPower = (this.attack+10*(this.level));
        }else if(skillName.equals("taiyi")){
            attackPower = (this.attack+15*(this.level));
        }else if(skillName.equals("wushang")){
            this.mp = 0;
            attackPower = (this.attack+20*(this.level));
        }
        // The name passed on comes from this.action. If the unit was already attacking in the same
        // facing, setAction kept the earlier move, and that move's name is the one used.
        entity.handle(this, this.action.getName(), attackPower, randPower);
    }
    /**
     * Applies a hit from source, and the listed NPC types take nothing. For other units, damage is
     * attackPower plus randPower, stored negated in damageNumber for drawDamage and then added to
     * HP, with at least 1 point lost. Example: 24 plus -1 takes 23 HP, while a total of 0 or less
     * takes 1.
     */
    public void handle(Entity source, String skillName, int attackPower, int randPower) {
        switch(this.typeId){
            case GameState.ID_GIRL:
            case GameState.ID_TIENIU:
            case GameState.ID_CHILD:
            case GameState.ID_MERCHANT:
                return;
            default:
        }

        // A hit ends any return to spawn and zeroes frameWait. isHittable reads that 0 to refuse a
        // second hit during the same hit state.
        this.turning = false;
        this.frameWait = 0;
        this.lastAttacker = source;
        this.skillName = skillName;

        // These copies become the shared GameData.hoverSkill. While it is set, updateState holds
        // STATE_HIT units where they are and updateAnim does not finish one-shot moves.
        if(skillName.equals("lieyan")){
            GameData.hoverSkill = GameData.getSkill(GameState.SKILL_FIRE_SWORD).copy();
        }else if(skillName.equals("xuanwu")){
            GameData.hoverSkill  = GameData.getSkill(GameState.SKILL_XUANWU).copy();
        }else if(skillName.equals("wushang")){
            GameData.hoverSkill  = GameData.getSkill(GameState.SKILL_TAIJI).copy();
        }


        this.damageNumber = -(attackPower + randPower);
        if(this.damageNumber>=0){
            this.damageNumber=-1;
        }
        this.hp += damageNumber;

        // Suicide attackers fall to 0 HP from any hit, whatever the damage.
        if (this.typeId == GameState.ID_SUICIDE_ATTACKER) {
            this.hp = 0;
        }

        // Both branches spawn the hit effect. The unit then either starts dying or plays the behit
        // move in STATE_HIT.
        if (this.hp <= 0) {
        	spawnEffect();
            die();
        } else {
            spawnEffect();
            setAction("behit", STATE_HIT,this.direction);
        }
    }

    // Clamps the position to the grid and moves this unit's cells from the old tile to the new one.
    private void updateTile() {
        // Clamping happens before the marks move, so a step off the map edge leaves the unit on
        // the last row or column while its pixel offset has already wrapped.
        if (this.position.x > GameData.getGrid().getWidth() - 1) {
            this.position.x = GameData.getGrid().getWidth() - 1;
        } else if (this.position.x < 0) {
            this.position.x = 0;
        }

        if (this.position.y > GameData.getGrid().getHeight() - 1) {
            this.position.y = GameData.getGrid().getHeight() - 1;
        } else if (this.position.y < 0) {
            this.position.y = 0;
        }
        if (this.lastPosition.y != this.position.y
                || this.lastPosition.x != this.position.x) {
            // For each of the three layers, the value is read from the old footprint's first cell
            // before that footprint is cleared, then written over the new footprint. The clear
            // must come before the fill, because a one-tile step makes the two footprints overlap
            // and the shared cells must end up marked.
            for (int i = 0; i < 3; i++) {
                int value = GameData.getGrid().getCellValue(MapArray.KIND_CELL,this.lastPosition.x, this.lastPosition.y, i);
                switch (i) {
                    case 0:
                        GameData.getGrid().fillRect(MapArray.KIND_CELL,this.lastPosition.x, this.lastPosition.y, i, 0,
                                this.height, this.width, 0);
                        GameData.getGrid().fillRect(MapArray.KIND_CELL,this.position.x, this.position.y, i, value,
                                this.height, this.width, -1);
                        break;
                    case 1:
                        GameData.getGrid().fillRect(MapArray.KIND_CELL,this.lastPosition.x, this.lastPosition.y, i, 0,
                                this.height, this.width, 0);
                        GameData.getGrid().fillRect(MapArray.KIND_CELL,this.position.x, this.position.y, i, value,
                                this.height, this.width, value);

                        break;
                    case 2:
                        GameData.getGrid().fillRect(MapArray.KIND_CELL,this.lastPosition.x, this.lastPosition.y, i, 0,
                                this.height, this.width, 0);
                        GameData.getGrid().fillRect(MapArray.KIND_CELL,this.position.x, this.position.y, i, value,
                                this.height, this.width, value);

                        break;
                    default:
                        break;
                }
            }
            // Updated only after a move, so the next call compares against the tile that now holds
            // the marks.
            this.lastPosition = this.position.copy();
        }
    }
    public boolean isStunned(){
        return stunned;
    }
    public Entity getLastAttacker() {
        return this.lastAttacker;
    }

    /**
     * A non-forced stand, so a busy unit keeps its current state.
     */
    public void stand(){
        this.standIfIdle(false);
    }
    /**
     * Adds 50 HP, capped at maxHp.
     */
    public void heal(){
    	this.hp+=50;
    	if(this.hp>this.maxHp){
            this.hp = this.maxHp;
        }
    }
    /**
     * With force false, states 2 to 5 are left alone. With force true, the unit stands even
     * mid-action. Player-controlled units also set the shared playerAction.
     */
    public void standIfIdle(boolean force){
        if(
                (!force)&&
                        (this.state==STATE_DYING||this.state==STATE_DEAD||
                                this.state==STATE_HIT||
                                (this.state==STATE_ATTACK))
        ){
            return;
        }
        if(!this.computerControlled){
            GameCanvas.playerAction = 4;
        }
        this.setAction("stand", STATE_STAND,this.direction);
    }


    /**
     * Writes 0 to layers 0 and 2 and -1 to layer 1 across the footprint at the current position.
     * updateState calls it when a player-controlled unit dies.
     */
    public void unmarkTiles(){
        for (int i = 0; i < 3; i++) {
            int value = 0;
            if (i == 1) {
                value = -1;
            }
            GameData.getGrid().fillRect(MapArray.KIND_CELL, this.position.x, this.position.y, i,
                    value, this.height, this.width, value);

        }

    }

    /**
     * Switches to the named move for a state and facing. If a move is already set and neither
     * state nor facing changes, only prevAction is refreshed, and the current move and its
     * animation keep running, so repeated walk calls in one facing do not restart the walk.
     * Otherwise the move is fetched from the facing's slot and its description set to the
     * requested name. animFrame restarts at 0 only when an earlier move existed, and ActorManager
     * is given the new action index.
     */
    public void setAction(String name, byte state, byte direction){
        if(this.action!=null){
            this.prevAction = new Move(this.action);
            if (this.direction != direction || this.state != state) {
                this.animFrame = 0;
                this.prevState = this.state;
                this.prevDirection = this.direction;
                this.state = state;
                this.direction = direction;
                // getSlot(direction) and find(name) must both yield a move here, because the next
                // lines use the result directly.
                this.action = getSlot(direction).find(name);
                this.action.setDescription(name);
                ActorManager.setAction(this.animId,this.action.getActionIndex());
            }
        }else{
            this.state = state;
            this.direction = direction;
            this.action = getSlot(direction).find(name);
            this.action.setDescription(name);
            ActorManager.setAction(this.animId,this.action.getActionIndex());
        }

    }
    /**
     * Takes one step of step pixels in dir. It returns false for a busy unit or a blocked move and
     * true after a step, and with checkCollision true it asks the grid's checkMove before moving.
     */
    private boolean walk(byte dir,boolean checkCollision) {
        if(state==STATE_HIT||state==STATE_ATTACK||state==STATE_DYING||this.state==STATE_DEAD){
            return false;
        }
        this.setAction("walk", STATE_WALK,dir);

        byte result = 0;
        // Fetches the walk move again for the current facing, so action is the walk move even when
        // setAction kept the previous one.
        this.action = getSlot(this.direction).find("walk");
        if(checkCollision)
            result = GameData.getGrid().checkMove(this, dir, this.position,this.width, this.height,1);

        // checkCollision false leaves result 0, so the step is taken without a collision check.
        // When blocked, computer-controlled units turn and start stepping. chaseOrReturn then walks
        // three more times before they steer again.
        if (result != 0) {
            if(this.computerControlled){
                this.turnClockwise();
                this.stepping = true;
                this.waitCount=0;
            }
            return false;
        } else {
            // Example: step 2 in DIR_7 adds 2 to both offsets and moves right and down, while
            // DIR_1 moves right and up.
            switch (this.direction) {
                case DIR_0:
                    if (result == 0) {
                        this.offsetX += this.step;
                    }
                    break;
                case DIR_1:
                    if (result == 0) {
                        this.offsetX += this.step;
                        this.offsetY -= this.step;
                    }
                    break;
                case DIR_2:
                    if (result == 0) {
                        this.offsetY -= this.step;
                    }
                    break;
                case DIR_3:
                    if (result == 0) {
                        this.offsetX -= this.step;
                        this.offsetY -= this.step;
                    }
                    break;
                case DIR_4:
                    if (result == 0) {
                        this.offsetX -= this.step;
                    }
                    break;
                case DIR_5:
                    if (result == 0) {
                        this.offsetX -= this.step;
                        this.offsetY += this.step;
                    }
                    break;
                case DIR_6:
                    if (result == 0) {
                        this.offsetY += this.step;
                    }
                    break;
                case DIR_7:
                    if (result == 0) {
                        this.offsetX += this.step;
                        this.offsetY += this.step;
                    }
                    break;
                default:
                    break;
            }
            // adjustOffsets reads the fields, not this array, and writes the wrapped values into
            // it. Entries it leaves untouched keep the new offsets, and both are copied back
            // below.
            int[] offset = {this.offsetX,this.offsetY};
            Point old = this.adjustOffsets(this.position, offset);
            // Records the tile before the carry, so updateTile moves the marks from there.
            if (old != null) {
            this.lastPosition = old;
            }
            this.offsetX = offset[0];
            this.offsetY = offset[1];
            updateTile();
            return true;
        }
    }
    /**
     * Walks with the collision check and returns whether the step was taken.
     */
    public boolean walkDir(byte wDirection){
        return this.walk(wDirection,true);
    }


    /**
     * Starts the dying move. Rewards and removal happen in updateState when the move's animation
     * ends.
     */
    public void die() {
        // A unit already in STATE_DEAD is not sent back to dying.
        if(this.state!=STATE_DEAD){
            this.setAction("dying", STATE_DYING,this.direction);
        }
    }
    /**
     * Fainting has no branch of its own in updateState, so when the faint move ends the default
     * branch stands the unit.
     */
    public void faint() {
        if(this.state!=STATE_DEAD){
            this.setAction("faint", STATE_FAINT,this.direction);
        }
    }

    /**
     * Unlike die, this restarts dying even from STATE_DEAD, which lets updateState run its death
     * branch again when the move ends.
     */
    public void dyingNow(){
        switch(this.typeId){
            default:
                this.setAction("dying", STATE_DYING,this.direction);
                break;
        }

    }
    /**
     * Plays the appear move and marks the footprint through fillPattern with two patterns that
     * differ only in their first value, typeId in one and -1 in the other. Their third value is
     * this unit's id, drawn here on first use. updateState stands the unit when the appear move
     * ends.
     */
    public void appear() {

        this.setAction("appears", STATE_APPEAR,this.direction);

        int[] pattern ={this.typeId,1,this.getUniqueId()};
        int[] pattern2={-1,1,this.getUniqueId()};

        GameData.getGrid().fillPattern(MapArray.KIND_CELL,
                this.position, this.height, this.width, pattern, pattern2);
    }


    /**
     * Runs when an animation finishes and moves the unit to its next state. Hits end in a forced
     * stand with a short stun, attacks end in a stand, a step back or removal, dying becomes dead
     * with rewards, and most other states stand.
     */
    private void updateState(){
        this.effect=null;
        switch (this.state) {
            case STATE_HIT:
            	// While a hover skill is active the hit state is held, and the next finished
            	// animation checks again.
            	if(GameData.hoverSkill!=null){
                        return;
                }

                if(this.hp>0){
                    // Computer units get the 500 ms hitReacting window. Player units are stunned
                    // for stunDuration, which isHittable honours.
                    if(this.computerControlled){
                        standIfIdle(true);
                        hitReacting = true;
                        hitStart = System.currentTimeMillis();
                    }else{
                        standIfIdle(true);
                        stunned = true;
                        stunStart = System.currentTimeMillis();
                    }
                }
                break;
            case STATE_ATTACK:
                if(this.typeId==GameState.ID_BEAST){
                    byte tmpDir = this.direction;
                    if(this.direction==DIR_0){
                        tmpDir=DIR_4;
                    }else if(this.direction==DIR_4){
                        tmpDir=DIR_0;
                    }
                    // The state is set to STATE_STAND first because walk refuses to move in
                    // STATE_ATTACK. The unit steps back along the 0/4 axis after its attack.
                    this.state=STATE_STAND;
                    this.walk(tmpDir,true);
                }
                else if(this.typeId==GameState.ID_SUICIDE_ATTACKER){
                    // Suicide attackers leave the world after their attack, with action cleared
                    // first.
                    this.action = null;
                    world.removeActor(this,true);
                }else{
                    standIfIdle(true);
                }
                break;
            case STATE_DYING:
                // STATE_DEAD is final. Rewards are paid once, on the way from 4 to 5.
                this.state=STATE_DEAD;
                if(this.computerControlled){
                	// Worked numbers: level 3, experienceFactor 2 and a player at level 4 give 3 *
                	// 2 * (5 - 1) / 5 = 4. A player five or more levels above gives at most 0,
                	// which is raised to 1.
                	int gainedExperience = this.level*this.experienceFactor*(5-(this.world.getPlayer().getLevel()-this.level))/5;
                	if(gainedExperience<=0){
                		gainedExperience=1;
                	}
                	// Animals pay gold and may drop food but give no experience.
                	if(this.typeId!=GameState.ID_ANIMAL){
                        this.world.experience+=gainedExperience;
                    }
                	
                    
                    // randPower lies between 0 and 99 and decides whether an item drops: 36 to 55
                    // for animals is a 20% chance, 56 to 65 for guards 10%, 73 to 77 for harassers
                    // 5%, 12 to 31 for suicide attackers 20%, and 16 to 20 for beasts 5%.
                    int randPower = Math.abs(GameState.random.nextInt())%100;
                	int jLevel = GameState.jitterLevel(this.level);
                	// The gold reward is 5 per level plus a remainder that keeps the sign of
                	// nextInt(). At level 4 it lies between 17 and 23.
                	int money = 5*this.level+(GameState.random.nextInt()%this.level);
                    int recvItemId=0;
                    switch(this.typeId){
                        case GameState.ID_ANIMAL:
                            this.action = null;
                            world.removeActor(this,true);
                            if(randPower>=36&&randPower<56){
                                int dropId;
                                if(Math.abs(GameState.random.nextInt())%2==0){
                                    dropId = GameState.FOOD_RATION_A;
                                }else{
                                    dropId = GameState.FOOD_RATION_B;
                                }
                                this.world.placeItemByIdOnMap(GameData.getGrid(),dropId,this.position,this.offsetX,this.offsetY);
                            }
                            GameState.gold+=money;
                            break;
                        case GameState.ID_ENEMY_GUARD:
                            this.action = null;
                            world.removeActor(this,true);
                            // In stage 2 a guard always drops the first fragment, and this break
                            // leaves the switch before gold is added.
                            if(GameState.stage==2){
                                    this.world.placeItemByIdOnMap(GameData.getGrid(),GameState.ITEM_FRAGMENT_1,this.position,this.offsetX,this.offsetY);
                                    break;
                            }else{
                                if(randPower>=56&&randPower<66){
                                    // Guard item roll: 5% ration A, 5% ration B, 30% tier 1, 20%
                                    // tier 0, 30% tier 2 and 10% tier 3. Each item is chosen for
                                    // the jittered level and rolled with this unit's level.
                                    int itemRoll = Math.abs(GameState.random.nextInt())%100;
                                    if(itemRoll<5){
                                        recvItemId = GameState.FOOD_RATION_A;
                                    }else if(itemRoll<10){
                                        recvItemId = GameState.FOOD_RATION_B;
                                    }else if(itemRoll<40){
                                        recvItemId = GameState.tierIdFor(jLevel, (byte)1);
                                    }else if(itemRoll<60){
                                    	recvItemId = GameState.tierIdFor(jLevel, (byte)0);
                                    }else if(itemRoll<90){
                                    	recvItemId = GameState.tierIdFor(jLevel, (byte)2);
                                    }else if(itemRoll<100){
                                    	recvItemId = GameState.tierIdFor(jLevel, (byte)3);
                                    }
                                    Actor recvItem = GameData.getSkill(recvItemId).copy();
                                    recvItem.setLevel(jLevel);
                                    recvItem.rollStats(level);
                                    world.placeItemOnMap(GameData.getGrid(),recvItem,this.position,this.offsetX,this.offsetY);
                                }
                            }

                            GameState.gold+=money;
                            break;
                        case GameState.ID_HARASSER:
                            this.action = null;
                            world.removeActor(this,true);
                            if(randPower>=73&&randPower<78){
                                // Harasser item roll: 5% for each ration, 40% tier 1, 20% tier 0,
                                // 20% tier 2 and 10% tier 3.
                                int itemRoll = Math.abs(GameState.random.nextInt())%100;
                                if(itemRoll<5){
                                    recvItemId = GameState.FOOD_RATION_A;
                                }else if(itemRoll<10){
                                    recvItemId = GameState.FOOD_RATION_B;
                                }else if(itemRoll<50){
                                	recvItemId = GameState.tierIdFor(jLevel, (byte)1);
                                }else if(itemRoll<70){
                                	recvItemId = GameState.tierIdFor(jLevel, (byte)0);
                                }else if(itemRoll<90){
                                	recvItemId = GameState.tierIdFor(jLevel, (byte)2);
                                }else if(itemRoll<100){
                                	recvItemId = GameState.tierIdFor(jLevel, (byte)3);
                                }
                                Actor recvItem = GameData.getSkill(recvItemId).copy();
                                recvItem.setLevel(jLevel);
                                recvItem.rollStats(level);
                                world.placeItemOnMap(GameData.getGrid(),recvItem,this.position,this.offsetX,this.offsetY);
                            }
                            GameState.gold+=money;
                            break;

                        case GameState.ID_SUICIDE_ATTACKER:
                            this.action = null;
                            world.removeActor(this,true);
                            if(randPower>=12&&randPower<32){
                                // Suicide attacker item roll: 10% tier 1, 45% tier 0 and 45% tier
                                // 2.
                                int itemRoll = Math.abs(GameState.random.nextInt())%100;
                                if(itemRoll<10){
                                	recvItemId = GameState.tierIdFor(jLevel, (byte)1);
                                }else if(itemRoll<55){
                                	recvItemId = GameState.tierIdFor(jLevel, (byte)0);
                                }else if(itemRoll<100){
                                	recvItemId = GameState.tierIdFor(jLevel, (byte)2);
                                }
                                Actor recvItem = GameData.getSkill(recvItemId).copy();
                                recvItem.setLevel(jLevel);
                                recvItem.rollStats(level);
                                world.placeItemOnMap(GameData.getGrid(),recvItem,this.position,this.offsetX,this.offsetY);
                            }
                            GameState.gold+=money;
                            break;
                        case GameState.ID_BEAST:
                            this.action = null;
                            world.removeActor(this,true);
                            // Beasts can drop only tier 3.
                            if(randPower>=16&&randPower<21){
                                Actor recvItem = GameData.getSkill(GameState.tierIdFor(jLevel, (byte)3)).copy();
                                recvItem.setLevel(jLevel);
                                recvItem.rollStats(level);
                                world.placeItemOnMap(GameData.getGrid(),recvItem,this.position,this.offsetX,this.offsetY);
                            }
                            GameState.gold+=money;
                            break;

                        case GameState.ID_TREE_DEMON:
                        case GameState.ID_WATER_DEMON:
                        case GameState.ID_FINAL_BOSS:
                        {
                            // Boss drops land next to the player, not the boss: the fragment two
                            // rows past the player's footprint in the player's column, and the
                            // reward three columns further right. Only the final boss is removed
                            // from the world here, and its fragment lands on its own tile.
                            Point playerPos = this.world.getPlayer().getPosition();
                            Point dropPos = new Point(playerPos.x + this.world.getPlayer().getHeight() + 2, playerPos.y);
                            // A fragment drops only if it has not been acquired before.
                            if(this.typeId==GameState.ID_TREE_DEMON&&!GameState.hasAcquiredItem(GameState.ITEM_FRAGMENT_2)){
                                this.world.placeItemByIdOnMap(GameData.getGrid(),GameState.ITEM_FRAGMENT_2,dropPos,this.offsetX,this.offsetY);
                            }else if(this.typeId==GameState.ID_WATER_DEMON&&!GameState.hasAcquiredItem(GameState.ITEM_FRAGMENT_4)){
                                this.world.placeItemByIdOnMap(GameData.getGrid(),GameState.ITEM_FRAGMENT_4,dropPos,this.offsetX,this.offsetY);
                            }else if(this.typeId==GameState.ID_FINAL_BOSS){
                                this.action = null;
                                world.removeActor(this,true);
                                if(!GameState.hasAcquiredItem(GameState.ITEM_FRAGMENT_5)){
                                    this.world.placeItemByIdOnMap(GameData.getGrid(),GameState.ITEM_FRAGMENT_5,this.position,this.offsetX,this.offsetY);
                                }
                            }
                            Point rewardPos = new Point(playerPos.x + this.world.getPlayer().getHeight() + 2, playerPos.y + 3);
                            // The reward always drops. randPower picks its tier in quarters, and
                            // the gold gets 200 on top.
                            if(randPower<25){
                                recvItemId = GameState.tierIdFor(jLevel, (byte)1);
                            }else if(randPower<50){
                                recvItemId = GameState.tierIdFor(jLevel, (byte)0);
                            }else if(randPower<75){
                                recvItemId = GameState.tierIdFor(jLevel, (byte)2);
                            }else if(randPower<100){
                                recvItemId = GameState.tierIdFor(jLevel, (byte)3);
                            }
                            Actor recvItem = GameData.getSkill(recvItemId).copy();
                            recvItem.setLevel(jLevel);
                            recvItem.rollStats(level);
                            world.placeItemOnMap(GameData.getGrid(),recvItem,rewardPos,this.offsetX,this.offsetY);
                            GameState.gold+=money+200;
                            break;
                        }
                    }
                }else{
                	// Death of a player-controlled unit changes the scene and clears its grid
                	// marks.
                	this.action = null;
                	GameState.setScene((byte)9);
                	this.unmarkTiles();
                }
                break;
            // Dead units stay dead, so their rewards are not paid twice from here.
            case STATE_DEAD:
                break;
            case STATE_6:
                // Clears the footprint area once and moves on to STATE_7, so the clear is not
                // repeated.
                GameData.getGrid().clearArea(this.position,this.height,this.width);
                this.state=STATE_7;
                break;
            case STATE_APPEAR:
                standIfIdle(true);
                break;
            default:
                standIfIdle(true);
                break;
        }
    }

    private void updateAnim(Move action,boolean isLastImage){
        // frameWait goes down on every last frame. Looping moves advance the state once it reaches
        // 0. One-shot moves advance only when getDescription() is "flash" and no hover skill is
        // active.
        if(isLastImage){
            this.frameWait--;
            if (!action.isOneShot()&&(this.frameWait<=0)) {
                this.updateState();
            }else if((action!=null)&&(action.isOneShot())
                        && action.getDescription() != null
                        && action.getDescription().equals("flash")&&GameData.hoverSkill==null){
                    this.updateState();
            }
        }
    }
    /**
     * Copies the shared hit effect and places it on this unit's tile. Its horizontal offset is 4
     * pixels per footprint column minus 8, and it sits one footprint height of tiles higher.
     * Example: width 2, height 2, zero offsets and 16-pixel tiles give offsets 0 and -32.
     */
    private void spawnEffect(){
    	effect = GameData.getSkill(GameState.ITEM_HIT_EFFECT).copy();
        Point pt = new Point(this.position.x,this.position.y);
        if(effect!=null){
            effect.setOffsetX(this.offsetX+this.width*4-8);
            effect.setOffsetY(this.offsetY-this.height*Point.getTileHeight());
            effect.setPosition(pt);
        }
    }


    /**
     * Renders one frame and drives the animation clock. It syncs the move's frame into
     * ActorManager, ends stun or hit reaction by curTime, renders the unit around its footprint,
     * and lets updateAnim advance the state on a last frame. It then draws any active effect, the
     * damage number, the HP bar and the hit effect.
     */
    public void draw(Graphics g,int dx,int dy,long curTime) {

        if (this.action == null) {
            standIfIdle(true);
        }else{
            ActorManager.setActionFrame(this.animId,this.action.getActionIndex(),this.animFrame);
        }

        if(this.computerControlled){
            // hitStart starts at 0, so the first draw always clears hitReacting. Player-controlled
            // stun lasts stunDuration milliseconds from stunStart.
            if(curTime-this.hitStart>500){
                this.hitStart=0;
                this.hitReacting=false;
            }
        }else {
            if (curTime - this.stunStart > this.stunDuration) {
                this.stunStart = 0;
                this.stunned = false;
            }
            if (curTime - this.lastTick > 1000) {
                this.lastTick = curTime;
            }
        }

        this.drawOffsetX=dx;
        this.drawOffsetY=dy;


        // centerX is the horizontal middle of the footprint and centerY its bottom edge, both in
        // screen pixels. Example: 16-pixel tiles, column 3, width 2, offsetX 4 and dx -10 give 48
        // + 16 + 4 - 10 = 58.
        int centerX =
                this.position.y*Point.getTileWidth() + this.width*Point.getTileWidth()/2 + this.offsetX + dx;
        int centerY = this.position.x*Point.getTileHeight()
                + this.height*Point.getTileHeight() + this.offsetY + dy;

        if(!computerControlled&&GameState.activeEffect!=null){
            switch(GameState.activeEffect.getTypeId()){
                case GameState.SKILL_WUDANG:
                case GameState.SKILL_TAIQING:
                    GameState.activeEffect.renderMoving(g,centerX,centerY,curTime);
                    break;
            }

        }

        // isLastImage reports whether this frame ended the animation, which updateAnim needs in
        // order to step frameWait and the state.
        boolean isLastImage = ActorManager.renderActor(g,this.animId,-centerX,-centerY);

        // Read back so that the next draw restores the same frame through setActionFrame.
        animFrame = ActorManager.getFrameIndex(this.animId);
        this.updateAnim(this.action,isLastImage);

        // The clip is reset to a fixed rectangle at the origin before the overlays are drawn.
        g.setClip(0,0,176,208);
        if(!computerControlled&&GameState.activeEffect!=null){
            switch(GameState.activeEffect.getTypeId()){
                case GameState.SKILL_SELFLESS:
                    GameState.activeEffect.renderMoving(g,centerX,centerY-10,curTime);
                    break;
            }

        }


        // Overlay anchor at the left edge of the footprint, 18 pixels above the top of its row.
        // The three boss types use fixed or raised anchors instead.
        int corX =  this.position.y*Point.getTileWidth() + this.offsetX + dx;
        int corY =  this.position.x*Point.getTileHeight() - 18 + this.offsetY + dy;
        switch(this.typeId){
            case GameState.ID_TREE_DEMON:
                corX = 96;
                corY = 32;
                break;
            case GameState.ID_WATER_DEMON:
                corX = 96;
                corY = 48;
                break;
            case GameState.ID_FINAL_BOSS:
                corX = 96;
                corY = corY-30;
                break;
        }
        drawDamage(g,corX,corY);

        if(this.state==STATE_HIT){
            if (this.isComputerControlled()) {
                // Bar width is HP scaled to 20 pixels, so 30 of 120 HP draws 5 pixels. The bar
                // shows only while a computer unit is in STATE_HIT.
                int hpWidth = this.hp * 20 / this.maxHp;


                g.setColor(0xfd0202);
                g.fillRect(corX, corY-6, hpWidth, 3);


            }
            // The hit effect is drawn for each computer unit in STATE_HIT except the three boss
            // types.
            if(this.state==STATE_HIT&&this.effect!=null&&computerControlled){
                switch(this.typeId){
                    case GameState.ID_TREE_DEMON:
                    case GameState.ID_WATER_DEMON:
                    case GameState.ID_FINAL_BOSS:
                        break;
                    default:
                        this.effect.renderSelf(g, dx, dy,curTime);
                }

            }
        }

    }

    /**
     * The bounds are strict: with range 5 the other unit must be at most 4 tiles away on both
     * axes.
     */
    private boolean isWithinRange(Unit unit) {
        if (Math.abs(this.position.y-unit.getPosition().y)<this.range
                &&Math.abs(this.position.x-unit.getPosition().x)<this.range) {
            return true;
        }else{
            return false;
        }
    }
    /**
     * Always lands on an even facing, so after a blocked step a computer unit moves along a
     * straight axis.
     */
    private void turnClockwise(){
        switch (this.direction) {
            case DIR_0:
            case DIR_7:
                this.direction = DIR_6;
                break;
            case DIR_1:
            case DIR_2:
                this.direction = DIR_0;
                break;
            case DIR_3:
            case DIR_4:
                this.direction = DIR_2;
                break;
            case DIR_5:
            case DIR_6:
                this.direction = DIR_4;
                break;
        }
    }
    /**
     * Fires the player's taiyi on this unit when its footprint centre lies within 16 pixels, on
     * both axes, of GameData.hoverSkill's target, so hoverSkill must be set. The centre uses half
     * the footprint height, unlike draw, which anchors at the bottom edge, and it uses the
     * player's last scroll offsets.
     */
    public void checkTaiyiRange() {
        int centerX = this.position.y*Point.getTileWidth() + this.width*Point.getTileWidth()/2 + this.offsetX + this.world.getPlayer().drawOffsetX;
        int centerY = this.position.x*Point.getTileHeight() + this.height*Point.getTileHeight()/2 + this.offsetY + this.world.getPlayer().drawOffsetY;
        if ( centerX >= GameData.hoverSkill.getTargetX() - 16
            &&centerX <= GameData.hoverSkill.getTargetX() + 16
            && centerY >= GameData.hoverSkill.getTargetY() - 16
            &&centerY <= GameData.hoverSkill.getTargetY() + 16) {

            this.world.getPlayer().castSkillOn("taiyi",this);
        }
    }

    private void patrol(){
        // This only ever moves along the 0/4 axis. 1, 6 and 7 become 0, and 2, 3 and 5 become 4.
        // It reverses when blocked or when the column is 6 or more from spawnPoint, which must
        // be set.
        if(!(this.direction==DIR_1
                    ||
                this.direction==DIR_7
                    ||
                this.direction==DIR_6)){
            if(this.direction==DIR_3
                    ||
               this.direction==DIR_5
                   ||
                this.direction==DIR_2){
                this.direction = DIR_4;
            }
        }else{
            this.direction = DIR_0;

        }
        byte dir = this.direction;
        // The test uses the normalised facing. After a reversal, walk checks the new way again,
        // and if that is blocked too it turns the unit instead of moving it.
        if(GameData.getGrid().checkMove(this, this.direction, this.position, this.width, this.height,1)!=0||Math.abs(this.position.y-spawnPoint.y)>=6)
        {
            if(this.direction==DIR_0)
                dir=DIR_4;
            else if(this.direction==DIR_4)
                dir=DIR_0;
        }
        this. walk(dir,true);
    }
    private void chaseOrReturn(byte intendedDirection,int radius){
        // While stepping, this counts waitCount up to waitLimit, then clears stepping on the next
        // call. It walks every call. With radius 12 it turns toward the spawn point once 12 or more
        // tiles away in either axis.
        if (!this.stepping) {
            // A radius of 0 or less turns the leash off, leaving only turning or the intended
            // facing to decide.
            if(radius>0
                    &&(Math.abs(this.position.x-spawnPoint.x)>=radius
                   ||Math.abs(this.position.y-spawnPoint.y)>=radius)){
                this.direction = this.directionTo(this.spawnPoint);
                this.turning = true;
            }else if(this.turning){
                this.direction = this.directionTo(this.spawnPoint);
            }else{
                this.direction = intendedDirection;
            }
        } else if(this.waitCount>=this.waitLimit){
            this.waitCount = 0;
            this.stepping=false;
        } else {
            this.waitCount++;
        }
        // walkDir may turn the unit and set stepping again when its step is blocked.
        this.walkDir(this.direction);
    }

    /**
     * Chooses the unit's next action: player-controlled units only continue auto-walk, and
     * computer units hand over to one routine chosen by typeId.
     */
    public void think(){
        if(this.state==STATE_DYING){
            return;
        }
        // While autoWalk is set, a player-controlled unit keeps walking unless freshStart is set.
        // The first blocked move stands it and clears autoWalk.
        if(!this.isComputerControlled()&&GameState.autoWalk){
            if(!GameState.freshStart)
            this.walkDir(this.direction);
            // The facing is tested again after the step, so the unit stops on the call that brings
            // it next to an obstacle.
            if(GameData.getGrid().checkMove(this, this.direction, this.position, this.width, this.height,1)!=0){
                this.stand();
                GameState.autoWalk = false;
                GameState.freshStart = true;
            }
        }else if(this.computerControlled){
            // Busy computer units skip their turn and resume once updateState stands them.
            if(this.state==STATE_DEAD || this.state==STATE_DYING|| this.state==STATE_HIT||(this.state==STATE_ATTACK)){
                return;
            }
            // Once the player is dying or dead, every computer unit just stands.
            if(this.world.getPlayer().getState()==STATE_DEAD||this.world.getPlayer().getState()==STATE_DYING){
                this.stand();
                return;
            }


            switch (this.typeId) {
                case GameState.ID_BEAST:
                    this.patrol();
                    break;
                case GameState.ID_WANDERER:
                    this.walk(this.pickDirection(5),true);
                    break;
                case GameState.ID_SUICIDE_ATTACKER:
                    this.pressTarget(this.world.getPlayer());
                    break;
                case GameState.ID_TREE_DEMON:
                    this.attemptChop(this.world.getPlayer());
                    break;
                case GameState.ID_WATER_DEMON:
                    this.chopIfClose(this.world.getPlayer());
                    break;
                case GameState.ID_FINAL_BOSS:
                    this.guardTarget(this.world.getPlayer());
                    break;
                case GameState.ID_ENEMY_GUARD:
                    this.approachTarget(this.world.getPlayer());
                    break;
                case GameState.ID_HARASSER:
                    this.harassTarget(this.world.getPlayer());
                    break;
                default:
                    break;
            }

        }

    }
    /**
     * Faces the player and chops when canCast finds a target in that facing and 5 seconds have
     * passed since the last chop; otherwise it forces a stand. canCast also sets the chop move's
     * damage and cost to 0 in that facing's slot.
     */
    private void attemptChop(Unit unit) {
        byte wDirection = this.directionTo(unit.getPosition());
        if(this.canCast("chopat", wDirection,0,0)){
            if(System.currentTimeMillis()-this.lastChop>5000){
                this.direction = wDirection;
                this.castSkillOn("chopat", unit);
                this.lastChop=System.currentTimeMillis();
            }else{
                this.standIfIdle(true);
            }
        }else{
            this.standIfIdle(true);
        }

    }
    /**
     * Follows the same rule and 5-second cooldown as attemptChop.
     */
    private void chopIfClose(Unit unit) {
        byte wDirection = this.directionTo(unit.getPosition());
        if(this.canCast("chopat", wDirection,0,0)){
            if(System.currentTimeMillis()-this.lastChop>5000){
                this.direction = wDirection;
                this.castSkillOn("chopat", unit);
                this.lastChop=System.currentTimeMillis();
            }else{
                this.standIfIdle(true);
            }
        }else{
            this.standIfIdle(true);
        }

    }
    /**
     * Acts only while the player's column is above 4; otherwise the unit keeps its current state.
     * It tests the DIR_6 slot and chops at most every 4 seconds, using its current facing.
     * Otherwise it walks in DIR_6 while the player is more than 6 rows further along, and stands
     * when the player is closer.
     */
    private void guardTarget(Unit unit) {
        if(unit.getPosition().y>4){
            if(this.canCast("chopat", DIR_6,0,0)){
                if(System.currentTimeMillis()-this.lastChop>4000){
                    this.castSkillOn("chopat", unit);
                    this.lastChop = System.currentTimeMillis();
                }else{
                    if(unit.getPosition().x-this.position.x>6){
                        this.walkDir(DIR_6);
                    }else{
                        this.stand();
                    }
                }
            }else{
                if(unit.getPosition().x-this.position.x>6){
                    this.walkDir(DIR_6);
                }else{
                    this.stand();
                }
            }
        }
    }

    /**
     * Does nothing while quest flag 2 is 0. Within range it chops at most every 2 seconds and
     * otherwise chases the player on a 12-tile leash from spawnPoint. Out of range it wanders
     * within 5 tiles of spawnPoint.
     */
    private void approachTarget(Unit unit) {
    	if(GameState.questFlags[2]==0){
    		return;
    	}
        byte wDirection = this.directionTo(unit.getPosition());
        if(this.isWithinRange(unit)){
            if(this.canCast("chopat", wDirection,0,0)){
                if(System.currentTimeMillis()-this.lastChop>2000){
                    this.direction = wDirection;
                    this.castSkillOn("chopat", unit);
                    this.lastChop = System.currentTimeMillis();
                    this.turning = false;
                }else{
                    this.chaseOrReturn(wDirection,12);
                }
            }else{
                this.chaseOrReturn(wDirection,12);
            }
        }else{
            this.walk(this.pickDirection(5),true);
        }
    }

    /**
     * When in range and off cooldown, each call has a 50% chance to chop; otherwise the unit faces
     * the player and stands. Out of range it wanders within 3 tiles of spawnPoint.
     */
    private void harassTarget(Unit unit) {
        byte wDirection = this.directionTo(unit.getPosition());
        if(this.isWithinRange(unit)){
            if(this.canCast("chopat", wDirection,0,0)){
                if(System.currentTimeMillis()-this.lastChop>2000){
                    if(Math.abs(GameState.random.nextInt()%100)<50){
                        this.direction = wDirection;
                        this.castSkillOn("chopat", unit);
                        this.lastChop = System.currentTimeMillis();
                    }else{
                        this.idleInDirection(wDirection);
                    }
                }else{
                    this.idleInDirection(wDirection);
                }
            }else{
                this.idleInDirection(wDirection);
            }
        }else{
            this.walk(this.pickDirection(3),true);
        }
    }

    /**
     * Chops whenever canCast finds the player in that facing, with no cooldown, and the attack
     * then removes the unit in updateState. Otherwise it chases within 12 tiles, or wanders within
     * 5 tiles when out of range.
     */
    private void pressTarget(Unit unit) {
        byte wDirection = this.directionTo(unit.getPosition());
        if(this.isWithinRange(unit)){
            if(this.canCast("chopat", wDirection,0,0)){
                this.direction = wDirection;
                this.castSkillOn("chopat", unit);
                this.lastChop = System.currentTimeMillis();
                this.turning = false;
            }else{
                this.chaseOrReturn(wDirection,12);
            }
        }else{
            this.walk(this.pickDirection(5),true);
        }
    }
    /**
     * The facing is set first, so stand sees no facing change, and a unit that is already standing
     * keeps its current move.
     */
    private void idleInDirection(byte wDirection){
        this.direction = wDirection;
        this.stand();
    }
    /**
     * When blocked, this heads for spawnPoint. Inside the radius square it keeps its facing,
     * and it picks at random once exactly on the spawn point. Outside the square it heads for
     * the spawn point. spawnPoint must be set.
     */
    private byte pickDirection(int radius){
        byte wDirection;
        if(GameData.getGrid().checkMove(this, this.direction, this.position, this.width, this.height,1)!=0){
            wDirection = this.directionTo(this.spawnPoint);
        }else {
            if (Math.abs(this.position.x - this.spawnPoint.x) < radius
                    && Math.abs(this.position.y - this.spawnPoint.y) < radius) {
                if (((this.position.x - this.spawnPoint.x) == 0)
                        && ((this.position.y - this.spawnPoint.y) == 0)) {
                    this.turning=false;
                    wDirection = this.randomDirection();
                } else {
                    wDirection = this.direction;
                }
            } else {

                wDirection = this.directionTo(this.spawnPoint);
            }
        }
        return wDirection;
    }
    /**
     * The remainder lies between -7 and 7, and Math.abs turns it into 0 to 7.
     */
    private byte randomDirection() {
        return (byte)Math.abs((GameState.random.nextInt() % 8));
    }
    // True when wDirection is opposite to facing or one step beside the opposite.
    private boolean isNearlyOpposite(byte facing, byte wDirection) {
        // With facing at 0 this gives 3, 5 and 4, so true for directions 3, 4 and 5.
        byte dir1 = (byte)(facing + 3);
        byte dir2 = (byte)(facing - 3);
        byte dir3 = (byte)(facing - 4);
        // Example of the wrap: facing 6 gives 9, which wraps to 1, plus 3 and 2, so directions 1,
        // 2 and 3 count.
        if (dir1 > 7) {
            dir1 -= 8;
        }
        if (dir2 < 0) {
            dir2 += 8;
        }
        if(dir3<0){
            dir3+=8;
        }
        if (wDirection == dir1 || wDirection == dir2 || wDirection == dir3) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Units report kind 0, the kind that link tests for before its NPC check.
     */
    @Override
    public byte getKind() {
        return 0;
    }

    public int getHeight() {
        return height;
    }
    public void setHeight(int v){
        height = v;
    }
    public int getWidth() {
        return width;
    }

    public void setWidth(int v){
        width = v;
    }

    public int getOffsetX(){
        return offsetX;
    }

    public int getOffsetY(){
        return offsetY;
    }

    
}
