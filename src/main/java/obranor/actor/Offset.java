package obranor.actor;

/**
 * Holds a footprint id and its width and height in tiles, with no bounds or relation enforced
 * between them.
 */
public class Offset
{

    public Offset()
    {
    }

    public int getTileY()
    {
        return width;
    }

    public int getTileZ()
    {
        return height;
    }

    public int getTileX()
    {
        return id;
    }

    public void setTileX(int value)
    {
        id = value;
    }

    public void setTileZ(int value)
    {
        height = value;
    }

    public void setTileY(int value)
    {
        width = value;
    }

    private int id;
    private int width;
    private int height;
}
