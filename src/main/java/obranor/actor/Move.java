/*
 * Holds one named action of an actor: its frame range, the action index Actor passes to
 * ActorManager, the one-shot flag, the finish action and next move name Actor reads when the move
 * stops, and combat values. It has no behaviour beyond getters and setters, and its name is the
 * key in an actor's move table.
 */
package obranor.actor;

class Move
{

    /**
     * Leaves description and nextMove null and actionType at its field default of 0.
     */
    public Move()
    {
        name = "";
        oneShot = false;
        startFrame = 0;
        endFrame = 0;
        looping = false;
        delay = 0;
        finishAction = 0;
        repeatCount = 0;
        scanType = 0;
        range = 0;
        damage = 0;
        cost = 0;
        actionIndex = 0;
    }

    /**
     * Copies only the frames, name, one-shot flag and action type. Action index, finish action,
     * delay and combat values start at defaults, and next move and description stay null.
     */
    public Move(Move source)
    {
        name = "";
        oneShot = false;
        startFrame = 0;
        endFrame = 0;
        looping = false;
        delay = 0;
        finishAction = 0;
        repeatCount = 0;
        scanType = 0;
        range = 0;
        damage = 0;
        cost = 0;
        actionIndex = 0;
        setStartFrame(source.getStartFrame());
        setEndFrame(source.getEndFrame());
        setName(source.getName());
        setOneShot(source.isOneShot());
        // Looping and repeat count are not copied either.
        setActionType(source.getActionType());
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String text)
    {
        description = text;
    }

    public void setActionIndex(int actionIndex)
    {
        this.actionIndex = actionIndex;
    }

    /**
     * Actor passes this to ActorManager.setActionFrame to pick which sprite action plays.
     */
    public int getActionIndex()
    {
        return actionIndex;
    }

    public void setDelay(int delay)
    {
        this.delay = delay;
    }

    public int getDelay()
    {
        return delay;
    }

    public void setActionType(int actionType)
    {
        this.actionType = actionType;
    }

    public int getActionType()
    {
        return actionType;
    }

    public void setFinishAction(int finishAction)
    {
        this.finishAction = finishAction;
    }

    /**
     * Actor acts only on finish actions 1 to 4 when a move that is not one-shot stops; other values
     * do nothing.
     */
    public int getFinishAction()
    {
        return finishAction;
    }

    /**
     * Actor plays the move named by this string when a move with finish action 3 stops.
     */
    public void setNextMove(String nextMove)
    {
        this.nextMove = nextMove;
    }

    public String getNextMove()
    {
        return nextMove;
    }

    public void setLooping(boolean looping)
    {
        this.looping = looping;
    }

    public boolean isLooping()
    {
        return looping;
    }

    public void setScanType(int scanType)
    {
        this.scanType = scanType;
    }

    public int getScanType()
    {
        return scanType;
    }

    public void setRange(int range)
    {
        this.range = range;
    }

    public int getRange()
    {
        return range;
    }

    public void setRepeatCount(int repeatCount)
    {
        this.repeatCount = repeatCount;
    }

    public int getRepeatCount()
    {
        return repeatCount;
    }

    public void setStartFrame(int startFrame)
    {
        this.startFrame = startFrame;
    }

    public int getStartFrame()
    {
        return startFrame;
    }

    public void setEndFrame(int endFrame)
    {
        this.endFrame = endFrame;
    }

    public int getEndFrame()
    {
        return endFrame;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Also the key in Actor's move table, and playAnimation compares it to choose between resuming
     * and restarting.
     */
    public String getName()
    {
        return name;
    }

    public void setOneShot(boolean oneShot)
    {
        this.oneShot = oneShot;
    }

    public boolean isOneShot()
    {
        return oneShot;
    }

    /**
     * Takes damage before cost.
     */
    public void setDamageAndCost(int damage, int cost)
    {
        this.cost = cost;
        this.damage = damage;
    }

    public int getDamage()
    {
        return damage;
    }

    public int getCost()
    {
        return cost;
    }

    public static final int TYPE_NONE = 0x0;
    public static final int TYPE_SOUND = 0x1;
    public static final int TYPE_STOP = 0x2;
    public static final int TYPE_EXIT = 0x3;
    private String name;
    private boolean oneShot;
    private int startFrame;
    private int endFrame;
    private int actionType;
    private boolean looping;
    private int delay;
    private int finishAction;
    /**
     * Null unless set; with finish action 3 it must name a move in the actor's table, since
     * playAnimation looks it up and reads its action index.
     */
    private String nextMove;
    private int repeatCount;
    private int scanType;
    private int range;
    private int damage;
    private int cost;
    private int actionIndex;
    private String description;
}
