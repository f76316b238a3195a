/*
 * Represents one placed map object, such as an item, a well or a skill effect, that covers a sizeX
 * by sizeY block of grid cells and draws itself through ActorManager by the name of its current
 * move. Each render replays the current move or falls back to "stand" or "spew", stores the frame
 * ActorManager reports, and passes renderActor's result to onMoveFinished, which may remove the
 * actor, deactivate it or chain another move. link reacts when the other occupant is the player,
 * updating GameState counters and flags and clearing handled pickups from the GameData grid.
 * setGame must be called before anything that removes the actor, because removal unregisters it
 * from that game.
 */
package obranor.actor;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import app.animation.ActorManager;
import obranor.game.GameCanvas;
import obranor.game.GameState;

public class Actor implements Occupant, Entity
{

    public static final byte STATE_NONE = -1;
    public static final byte STATE_IDLE = 0x0;
    public static final byte STATE_WALK = 0x1;
    public static final byte STATE_ATTACK = 0x2;
    public static final byte STATE_HIT = 0x3;
    public static final byte STATE_CAST = 0x4;
    public static final byte STATE_RUN = 0x5;
    public static final byte STATE_DEAD = 0x6;
    private static final byte INIT_MODE = 0x0;
    private String label;
    private byte spriteId;
    private int typeId;
    private String tag;
    private int sizeX;
    private int sizeY;
    /**
     * Set by setFacing and read only by updateTarget, where even values 0 to 6 are the four axes
     * and odd values the diagonals between them.
     */
    private byte direction;
    private GameState game;
    private Move currentMove;
    /**
     * position.x is the grid row and position.y the column: renderSelf multiplies y by the tile
     * width for the horizontal pixel and x by the tile height for the vertical one.
     */
    private Point position;
    /**
     * Cell where the footprint was last written; settleOffsets and refreshTiles use it to find the
     * block to clear.
     */
    private Point lastPosition;
    private Hashtable moves;
    /**
     * 0 means no id has been drawn yet; see getUniqueId.
     */
    private int uniqueId;
    private boolean active;
    /**
     * Frame ActorManager reported after the last render, fed back by playAnimation so a replayed
     * move resumes there.
     */
    public int frameIndex;
    /**
     * Pixel offset inside the current tile, added to the horizontal draw position; settleOffsets
     * folds whole tiles of it into position.y.
     */
    private int offsetX;
    /**
     * Pixel offset inside the current tile, added to the vertical draw position; settleOffsets
     * folds whole tiles of it into position.x.
     */
    private int offsetY;
    /**
     * Picks the stat roll: 0 rolls HP as the main stat, 1 ATK, 2 DEF, 3 MP, and 6 rolls gold
     * instead; the default -1 matches none of them.
     */
    private byte category;
    /**
     * Slots 0 to 3 hold ATK, DEF, HP and MP, in the order rollStats writes them.
     */
    private int attributes[];
    private int level;
    /**
     * Ranges 0 to 2 once rollTier runs; 0 scales the base roll to 80 percent and 2 to 120 percent.
     */
    private byte tier;
    /**
     * Set only by rollStats for category 6 and paid out by link for the gold item.
     */
    private int goldAmount;
    private boolean alive;
    /**
     * Result of the last renderActor call in renderMoving; it starts true so the first call seeds
     * a target.
     */
    private boolean animationFinished;
    /**
     * Pixel target for the drifting skill draw; -100 in both means no target is held.
     */
    public int targetY;
    public int targetX;

    /**
     * Turning alive on also restarts the "spew" move, so that name must be in moves; turning it
     * off leaves the current move running.
     */
    public void setAlive(boolean flag)
    {
        alive = flag;
        if(flag)
            playAnimation("spew");
    }

    public boolean isAlive()
    {
        return alive;
    }

    /**
     * Same flag as isAlive; setSpawned likewise goes through setAlive.
     */
    public boolean isSpawned()
    {
        return alive;
    }

    public void setSpawned(boolean flag)
    {
        setAlive(flag);
    }

    public Actor()
    {
        spriteId = 0;
        sizeX = 1;
        sizeY = 1;
        currentMove = null;
        position = new Point();
        lastPosition = new Point();
        moves = new Hashtable();
        active = true;
        frameIndex = 0;
        category = -1;
        attributes = (new int[] {
            0, 0, 0, 0
        });
        level = 1;
        tier = 0;
        goldAmount = 0;
        alive = false;
        animationFinished = true;
        targetX = -100;
        targetY = -100;
    }

    public void setCategory(byte newCategory)
    {
        category = newCategory;
    }

    public byte getCategory()
    {
        return category;
    }

    public int getTargetX()
    {
        return targetX;
    }

    public int getTargetY()
    {
        return targetY;
    }

    public void setSpriteId(byte newSpriteId)
    {
        spriteId = newSpriteId;
    }

    /**
     * Draws an id from GameState on the first call and keeps it. link reads the field itself,
     * which holds 0 until this has run once.
     */
    public int getUniqueId()
    {
        if(uniqueId == 0)
            uniqueId = GameState.nextUniqueId();
        return uniqueId;
    }

    public int getTypeId()
    {
        return typeId;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String newLabel)
    {
        label = newLabel;
    }

    public void setTypeId(int newTypeId)
    {
        typeId = newTypeId;
    }

    public void setGame(GameState newGame)
    {
        game = newGame;
    }

    public void addMove(Move newMove)
    {
        // Moves are keyed by name, so adding a second move with the same name replaces the first.
        moves.put(newMove.getName(), newMove);
    }

    public void setMoves(Hashtable newMoves)
    {
        // Keeps the given table itself, so actors made by copy share one table and addMove on
        // either affects both.
        moves = newMoves;
    }

    public Move findMove(String s)
    {
        // Returns null when no move has that name.
        return (Move)moves.get(s);
    }

    /**
     * Returns the live Point, so changing it moves the actor, and actors made by copy share the
     * same Point.
     */
    public Point getPosition()
    {
        return position;
    }

    public String getTag()
    {
        return tag;
    }

    public void setTag(String newTag)
    {
        tag = newTag;
    }

    /**
     * Keeps the caller's Point rather than a copy, while lastPosition gets a snapshot so old and
     * new cells match until position changes.
     */
    public void setPosition(Point point)
    {
        position = point;
        lastPosition = position.copy();
    }

    public void setOffsetX(int newOffsetX)
    {
        offsetX = newOffsetX;
    }

    public void setOffsetY(int newOffsetY)
    {
        offsetY = newOffsetY;
    }

    public void setSizeX(int newSizeX)
    {
        sizeX = newSizeX;
    }

    public void setSizeY(int newSizeY)
    {
        sizeY = newSizeY;
    }

    public int getSizeY()
    {
        return sizeY;
    }

    public int getSizeX()
    {
        return sizeX;
    }

    public byte getTier()
    {
        return tier;
    }

    public void setTier(byte newTier)
    {
        tier = newTier;
    }

    public int getLevel()
    {
        return level;
    }

    public void setLevel(int newLevel)
    {
        level = newLevel;
    }

    public int[] getStats()
    {
        return attributes;
    }

    /**
     * Copies element by element into this actor's own array, so an array longer than four throws
     * and a shorter one leaves the remaining slots unchanged.
     */
    public void setStats(int attr[])
    {
        for(int i = 0; i < attr.length; i++)
            attributes[i] = attr[i];

    }

    /**
     * Counts every nonzero slot, negative ones included, while getPrice counts only positive
     * slots.
     */
    public int countActiveStats()
    {
        int count = 0;
        for(int i = 0; i < attributes.length; i++)
            if(attributes[i] != 0)
                count++;

        return count;
    }

    /**
     * The copy shares this actor's position Point and moves table, and only the stats go into its
     * own array. Offsets, current move, alive flag, goldAmount and uniqueId keep constructor
     * defaults.
     */
    public Actor copy()
    {
        Actor actor = new Actor();
        actor.setSpriteId(spriteId);
        actor.setPosition(position);
        actor.setTypeId(typeId);
        actor.setTag(tag);
        actor.setLabel(label);
        actor.setSizeX(sizeX);
        actor.setSizeY(sizeY);
        actor.setMoves(moves);
        actor.setGame(game);
        actor.setCategory(category);
        actor.setTier(tier);
        actor.setLevel(level);
        actor.setStats(attributes);
        return actor;
    }

    /**
     * The category picks which stat gets the base roll, and each of the other three may get a bonus
     * from it. rollTier runs first because the base roll is scaled by tier.
     */
    public void rollStats(byte scale)
    {
        rollTier();
        int ATK = 0;
        int DEF = 0;
        int HP = 0;
        int MP = 0;
        // Each bonus is rolled separately from the main stat's value, so with HP 50 each of the
        // other three is independently 0 or 5 to 9.
        switch(category)
        {
        case 0: // '\0'
            HP = rollBaseStat();
            ATK = rollBonus(HP);
            DEF = rollBonus(HP);
            MP = rollBonus(HP);
            break;

        case 1: // '\001'
            ATK = rollBaseStat();
            DEF = rollBonus(ATK);
            HP = rollBonus(ATK);
            MP = rollBonus(ATK);
            break;

        case 2: // '\002'
            DEF = rollBaseStat();
            ATK = rollBonus(DEF);
            HP = rollBonus(DEF);
            MP = rollBonus(DEF);
            break;

        case 3: // '\003'
            MP = rollBaseStat();
            ATK = rollBonus(MP);
            DEF = rollBonus(MP);
            HP = rollBonus(MP);
            break;

        case 6: // '\006'
            // scale is a divisor and must not be 0. The remainder can be negative, so scale 4
            // gives 17 to 23. link adds this value to gold for type id 31041.
            goldAmount = 5 * scale + (GameState.random.nextInt() % scale);
            break;
        }
        // Any other category, including STATE_DEAD, leaves all four stats at 0.
        attributes[0] = ATK;
        attributes[1] = DEF;
        attributes[2] = HP;
        attributes[3] = MP;
    }

    /**
     * The remainder lies in -99 to 99 and abs maps it to 0 to 99; values 0 to 60 give tier 0, 61
     * to 90 tier 1 and 91 to 99 tier 2.
     */
    private void rollTier()
    {
        int ROLL = Math.abs(GameState.random.nextInt() % 100);
        if(ROLL <= 60)
            tier = 0;
        else
        if(ROLL <= 90)
            tier = 1;
        else
            tier = 2;
    }

    /**
     * A roll of 0 to 20 after abs gives max/10 plus 0 to max/10 - 1, so max 25 gives 2 or 3; any
     * other roll, or max under 10, gives 0.
     */
    private int rollBonus(int max)
    {
        int ROLL = Math.abs(GameState.random.nextInt() % 100);
        if(ROLL <= 20)
        {
            int BONUS = max / 10;
            if(BONUS > 0)
                BONUS += Math.abs(GameState.random.nextInt() % BONUS);
            return BONUS;
        } else
        {
            return 0;
        }
    }

    /**
     * The base steps up in level bands of up to 4, 5 to 8, 9 to 12, 13 to 16 and 17 to 20, with
     * the largest values for category 0, then 1, then 2 and 3; levels above 20 and any other
     * category give 0. Category 0 at level 10 gives 50.
     */
    private int rollBaseStat()
    {
        int base = 0;
        switch(category)
        {
        case 0: // '\0'
            if(level > 16)
            {
                if(level <= 20)
                    base = 90;
            } else
            if(level > 12)
            {
                if(level <= 16)
                    base = 70;
            } else
            if(level > 8)
            {
                if(level <= 12)
                    base = 50;
            } else
            if(level > 4)
            {
                if(level <= 8)
                    base = 30;
            } else
            {
                base = 10;
            }
            break;

        case 1: // '\001'
            if(level > 16)
            {
                if(level <= 20)
                    base = 25;
            } else
            if(level > 12)
            {
                if(level <= 16)
                    base = 20;
            } else
            if(level > 8)
            {
                if(level <= 12)
                    base = 15;
            } else
            if(level > 4)
            {
                if(level <= 8)
                    base = 10;
            } else
            {
                base = 5;
            }
            break;

        case 2: // '\002'
        case 3: // '\003'
            if(level > 16)
            {
                if(level <= 20)
                    base = 20;
            } else
            if(level > 12)
            {
                if(level <= 16)
                    base = 16;
            } else
            if(level > 8)
            {
                if(level <= 12)
                    base = 12;
            } else
            if(level > 4)
            {
                if(level <= 8)
                    base = 8;
            } else
            {
                base = 4;
            }
            break;
        }
        int vary = 0;
        // The base moves by up to n-1 either way, where n is level % 10, and keeps its old value
        // if the result is not positive. Levels 10 and 20 never vary. For category 1 at level 7, 10
        // becomes 4 to 16.
        if(level % 10 != 0)
            vary = base + GameState.random.nextInt() % (level % 10);
        // A base of 0, as at level 23, can still become 1 or 2 here.
        if(vary > 0)
            base = vary;
        // Tier 1 keeps the base; integer division truncates, so 15 becomes 12 at tier 0 and 18 at
        // tier 2.
        switch(tier)
        {
        case 0: // '\0'
            base = (base * 8) / 10;
            break;

        case 2: // '\002'
            base = (base * 12) / 10;
            break;
        }
        return base;
    }

    /**
     * Food rations cost 30 plus ten per player level, so 60 at player level 3; the wooden sword is
     * fixed at 10.
     */
    public int getPrice()
    {
        if(typeId == GameState.FOOD_RATION_A || typeId == GameState.FOOD_RATION_B)
            return 30 + GameState.getPlayer().getLevel() * 10;
        if(typeId == GameState.ITEM_WOODEN_SWORD)
            return 10;
        // Other items cost level * 100 plus the stat sum times 50 plus 10 for each positive stat
        // after the first. Level 2 with stats 5, 0, 10, 0 gives 200 + 15 * 60 = 1100.
        int power = level * 100;
        int statsum = 0;
        int bonus = 0;
        int statCount = 0;
        for(int i = 0; i < attributes.length; i++)
        {
            statsum += attributes[i];
            if(attributes[i] > 0)
                statCount++;
        }

        if(statCount > 0)
            bonus += statCount - 1;
        power += statsum * (50 + bonus * 10);
        return power;
    }

    /**
     * Replaying the current move keeps its frame so it advances, while any other name restarts at
     * frame 0. The name must be in moves, or currentMove becomes null and getActionIndex throws.
     */
    public void playAnimation(String name)
    {
        if(currentMove != null && currentMove.getName().equals(name))
        {
            // frameIndex is stored after each draw, so passing it lets the animation continue
            // instead of restarting.
            ActorManager.setActionFrame(spriteId, currentMove.getActionIndex(), frameIndex);
        } else
        {
            currentMove = findMove(name);
            ActorManager.setActionFrame(spriteId, currentMove.getActionIndex(), 0);
        }
    }

    /**
     * Moves whole tiles out of the pixel offsets into position, changing that Point in place; only
     * an offset strictly above 8 or below 0 triggers, and any remainder is dropped. offsetX 20
     * adds 2 to position.y and resets the offset to 0, while offsetX -10 adds -10/8 - 1 = -2 and
     * sets it to 8.
     */
    public void settleOffsets()
    {
        boolean flag = false;
        Point old = position.copy();
        if(offsetX > Point.getTileWidth())
        {
            position.y += offsetX / Point.getTileWidth();
            offsetX = 0;
            flag = true;
        } else
        if(offsetX < 0)
        {
            position.y += offsetX / Point.getTileWidth() - 1;
            offsetX = Point.getTileWidth();
            flag = true;
        }
        if(offsetY > Point.getTileHeight())
        {
            position.x += offsetY / Point.getTileHeight();
            offsetY = 0;
            flag = true;
        } else
        if(offsetY < 0)
        {
            position.x += offsetY / Point.getTileHeight() - 1;
            offsetY = Point.getTileHeight();
            flag = true;
        }
        if(flag)
            lastPosition = old;
    }

    /**
     * Draws at the grid cell plus offsets and scroll and does nothing while inactive. Without a
     * current move, a live well starts "spew" and any other actor starts "stand"; renderActor's
     * result is then handed to onMoveFinished as whether the move stopped.
     */
    public void renderSelf(Graphics g, int scrollX, int scrollY, long currentTime)
    {
        if(!active)
            return;
        if(currentMove == null)
        {
            if(typeId == GameState.ITEM_WELL && alive)
                playAnimation("spew");
            else
                playAnimation("stand");
        } else
        {
            playAnimation(currentMove.getName());
        }
        // drawX is the footprint's horizontal centre and drawY its bottom edge. Column 3 with sizeX
        // 2 and no offset or scroll gives drawX = 24 + 8 = 32.
        int drawX = position.y * Point.getTileWidth() + (sizeX * Point.getTileWidth()) / 2 + offsetX + scrollX;
        int drawY = position.x * Point.getTileHeight() + sizeY * Point.getTileHeight() + offsetY + scrollY;
        boolean finished = ActorManager.renderActor(g, spriteId, -drawX, -drawY);
        frameIndex = ActorManager.getFrameIndex(spriteId);
        onMoveFinished(currentMove, finished);
    }

    public void setFacing(byte orientation)
    {
        direction = orientation;
    }

    /**
     * Seeds the target from the draw point on the first call, shifting y by direction, then steps
     * it 16 pixels along the facing direction on each call.
     */
    public void updateTarget(int drawX, int drawY)
    {
        if(targetX == -100)
            targetX = drawX;
        if(targetY == -100)
            switch(direction)
            {
            case 0: // '\0'
                targetY = drawY + 8;
                break;

            case 2: // '\002'
                targetY = drawY - 8;
                break;

            case 4: // '\004'
                targetY = drawY + 8;
                break;

            case 6: // '\006'
                targetY = drawY + 16;
                break;

            default:
                targetY = drawY;
                break;
            }
        // Leaving the 1 to 175 by 1 to 207 area, or drifting 88 or more across or 80 or more down
        // from the draw point, clears hoverSkill and resets to -100 so the next call seeds again.
        // Facing 0 seeded at drawX 50, with drawX unchanged, steps to 66, 82 and so on up to 146,
        // and the seventh call resets.
        if(targetX <= 0 || targetX >= 176 || targetY <= 0 || targetY >= 208 || Math.abs(targetX - drawX) >= 88 || Math.abs(targetY - drawY) >= 80)
        {
            GameData.hoverSkill = null;
            targetX = -100;
            targetY = -100;
            return;
        }
        // 0 moves right, 2 up the screen, 4 left, 6 down, and each odd value combines its two even
        // neighbours.
        switch(direction)
        {
        case 0: // '\0'
            targetX += 16;
            break;

        case 1: // '\001'
            targetX += 16;
            targetY -= 16;
            break;

        case 2: // '\002'
            targetY -= 16;
            break;

        case 3: // '\003'
            targetX -= 16;
            targetY -= 16;
            break;

        case 4: // '\004'
            targetX -= 16;
            break;

        case 5: // '\005'
            targetX -= 16;
            targetY += 16;
            break;

        case 6: // '\006'
            targetY += 16;
            break;

        case 7: // '\007'
            targetX += 16;
            targetY += 16;
            break;
        }
    }

    /**
     * Draws at pixel coordinates the caller gives instead of the grid cell, and does nothing while
     * inactive.
     */
    public void renderMoving(Graphics g, int drawX, int drawY, long currentTime)
    {
        if(!active)
            return;
        if(currentMove == null)
            playAnimation("stand");
        else
            playAnimation(currentMove.getName());
        // Type id 32003 (SKILL_TAIYI) is drawn at the drifting target, which advances only while
        // the previous renderActor call returned true.
        if(typeId == GameState.SKILL_TAIYI)
        {
            if(animationFinished)
                updateTarget(drawX, drawY);
            animationFinished = ActorManager.renderActor(g, spriteId, -targetX, -targetY);
        } else
        {
            animationFinished = ActorManager.renderActor(g, spriteId, -drawX, -drawY);
        }
        frameIndex = ActorManager.getFrameIndex(spriteId);
        onMoveFinished(currentMove, animationFinished);
        // onMoveFinished can clear active through finish action 2 or chain another move, so active
        // is checked again before the fallback.
        if(!active)
            return;
        if(currentMove == null)
            playAnimation("stand");
    }

    private void onIdle()
    {
    }

    /**
     * Runs after every render with renderActor's result; when it is false only the empty onIdle
     * runs. A stopped move must be non-null, since its finish action is read.
     */
    private void onMoveFinished(Move move, boolean stopped)
    {
        if(stopped)
        {
            // For moves that are not one-shot, on stopping: finish action 1 removes the actor from
            // grid and game, 2 deactivates it, 3 plays the move named by its next move, and 4
            // removes it and unregisters it again.
            if(!move.isOneShot())
            {
                switch(move.getFinishAction())
                {
                case 1: // '\001'
                    removeFromMap();
                    break;

                case 2: // '\002'
                    active = false;
                    break;

                case 3: // '\003'
                    playAnimation(move.getNextMove());
                    break;

                case 4: // '\004'
                    removeFromMap();
                    game.unregisterItem(this);
                    break;
                }
            }
            // These three skill types clear hoverSkill whenever their move stops, one-shot or not.
            switch(typeId)
            {
            default:
                break;

            case GameState.SKILL_FIRE_SWORD: 
            case GameState.SKILL_XUANWU: 
            case GameState.SKILL_TAIJI: 
                GameData.hoverSkill = null;
                break;
            }
        } else
        {
            onIdle();
        }
    }

    /**
     * Moves the footprint from lastPosition to position, rewriting only layers 0 to 2. Each tile
     * is read from the old top-left cell before that block is cleared, since clearing first would
     * copy 0. Layer 0 passes -1 as the last fillRect argument, where layers 1 and 2 pass the tile.
     */
    private void refreshTiles()
    {
        if(lastPosition.y != position.y || lastPosition.x != position.x)
        {
            for(int LAYER = 0; LAYER < MapArray.ENTRY_SIZE; LAYER++)
            {
                int TILE = lookupTile(MapArray.KIND_CELL, lastPosition.x, lastPosition.y, LAYER);
                switch(LAYER)
                {
                case 0: // '\0'
                    GameData.getGrid().fillRect(MapArray.KIND_CELL, lastPosition.x, lastPosition.y, LAYER, 0, sizeY, sizeX, 0);
                    GameData.getGrid().fillRect(MapArray.KIND_CELL, position.x, position.y, LAYER, TILE, sizeY, sizeX, -1);
                    break;

                case 1: // '\001'
                    GameData.getGrid().fillRect(MapArray.KIND_CELL, lastPosition.x, lastPosition.y, LAYER, 0, sizeY, sizeX, 0);
                    GameData.getGrid().fillRect(MapArray.KIND_CELL, position.x, position.y, LAYER, TILE, sizeY, sizeX, TILE);
                    break;

                case 2: // '\002'
                    GameData.getGrid().fillRect(MapArray.KIND_CELL, lastPosition.x, lastPosition.y, LAYER, 0, sizeY, sizeX, 0);
                    GameData.getGrid().fillRect(MapArray.KIND_CELL, position.x, position.y, LAYER, TILE, sizeY, sizeX, TILE);
                    break;
                }
            }

            // Snapshot, so the next call sees no movement until position changes again.
            lastPosition = position.copy();
        }
    }

    /**
     * Returns -100 for a cell outside the grid. With grid height 20, cell (2, 3) starts (40 + 3 +
     * 1) * 5 - 5 = 215 entries past the layer table and header, and the layer is added to that.
     */
    private int lookupTile(Byte kind, int cellX, int cellY, int LAYER)
    {
        if(cellX >= GameData.getGrid().getWidth() || cellY >= GameData.getGrid().getHeight() || cellX < 0 || cellY < 0)
            return -100;
        // cells follow the layer table and header, five entries per cell
        int BASE = GameData.getGrid().getLayerSize() + GameData.getGrid().getHeaderSize() + (cellX * GameData.getGrid().getHeight() + cellY + 1) * 5 - 5;
        return GameData.getGrid().cell(BASE + LAYER);
    }

    public byte getKind()
    {
        return 1;
    }

    /**
     * Only an occupant whose getTypeId() is 21001 triggers anything. Handled pickups queue mode 5
     * with this actor selected and are removed from the map, while type id 33000 and unknown ids
     * stay.
     */
    public void link(Occupant other)
    {
        if(other.getTypeId() == GameState.ID_PLAYER)
        {
            boolean handled = true;
            // Type ids 31015 to 31034 go into the inventory, which takes at most 15 entries; when
            // it is full, message 2 shows and the early return leaves the item on the map.
            if(typeId >= 31015 && typeId <= 31034)
            {
                if(GameState.inventory.size() >= 15)
                {
                    GameState.messageId = 2;
                    GameState.messageTimer = 0L;
                    return;
                }
                GameState.addInventoryItem(this);
            } else
            {
                switch(typeId)
                {
                default:
                    handled = false;
                    break;

                // Each fragment records the item and sets its event flag; fragments 1 and 2 also
                // save the game, and fragments 2 and 3 also clear the following flag.
                case GameState.ITEM_FRAGMENT_1: 
                    GameState.addAcquiredItem(this);
                    GameState.eventFlags[1] = 1;
                    GameState.saveGame();
                    break;

                case GameState.ITEM_FRAGMENT_2: 
                    GameState.addAcquiredItem(this);
                    GameState.eventFlags[3] = 1;
                    GameState.eventFlags[4] = 0;
                    GameState.messageId = 4;
                    GameState.messageTimer = 0L;
                    GameState.saveGame();
                    break;

                case GameState.ITEM_FRAGMENT_3: 
                    GameState.addAcquiredItem(this);
                    GameState.eventFlags[5] = 1;
                    GameState.eventFlags[6] = 0;
                    GameState.messageId = 4;
                    GameState.messageTimer = 0L;
                    break;

                case GameState.ITEM_FRAGMENT_4: 
                    GameState.addAcquiredItem(this);
                    // Setting this flag turns off the type id 33000 branch below.
                    GameState.eventFlags[7] = 1;
                    GameState.messageId = 4;
                    GameState.messageTimer = 0L;
                    break;

                case GameState.ITEM_FRAGMENT_5: 
                    GameState.addAcquiredItem(this);
                    GameState.eventFlags[8] = 1;
                    GameState.messageId = 4;
                    GameState.messageTimer = 0L;
                    break;

                case GameState.FOOD_RATION_A: 
                    GameState.foodStockA++;
                    break;

                case GameState.FOOD_RATION_B: 
                    GameState.foodStockB++;
                    break;

                case GameState.ITEM_GOLD: 
                    // Adds goldAmount from the category 6 roll, which stays 0 if that roll never
                    // ran.
                    GameState.gold += goldAmount;
                    break;

                case GameState.ITEM_WELL: 
                    // Keeping handled false leaves the well on the map; the player enters only
                    // while event flag 7 is 0 and the well is alive.
                    handled = false;
                    if(GameState.eventFlags[7] == 0 && alive)
                    {
                        GameState.saveGame();
                        GameState.returnPoint = GameState.getPlayer().getPosition();
                        GameState.getPlayer().setPosition(new Point(70, 13));
                        GameState.getPlayer().setDirection(Unit.DIR_2);
                        GameState.getPlayer().stand();
                        GameState.stage = 7;
                        GameState.enteredWell = GameState.findWellSlot(uniqueId);
                        GameCanvas.resetScroll();
                    }
                    break;
                }
            }
            // Handled pickups show message 5 with this actor as the picked item and are cleared
            // from the grid and unregistered.
            if(handled)
            {
                GameState.messageId = 5;
                GameState.pickedUpItem = this;
                GameState.messageTimer = 0L;
                removeFromMap();
            }
        }
    }

    /**
     * Always returns 0; the actor's own category comes from getCategory.
     */
    public byte getState()
    {
        return 0;
    }

    /**
     * Same as removeFromMap, so setGame must have been called first.
     */
    public void reset()
    {
        removeFromMap();
    }

    public boolean isReady()
    {
        return false;
    }

    public boolean isHittable()
    {
        return true;
    }

    /**
     * isHittable accepts hits, but this body ignores them.
     */
    public void handle(Entity source, String skillName, int attackPower, int randPower)
    {
    }

    /**
     * Overwrites the whole footprint in every layer, layer 1 with -1 and the others with 0, then
     * unregisters the actor from its game.
     */
    public void removeFromMap()
    {
        for(int LAYER = 0; LAYER < MapArray.ENTRY_SIZE; LAYER++)
        {
            int TILE = 0;
            if(LAYER == 1)
                TILE = -1;
            GameData.getGrid().fillRect(MapArray.KIND_CELL, position.x, position.y, LAYER, TILE, sizeY, sizeX, TILE);
        }

        game.unregisterItem(this);
    }
}
