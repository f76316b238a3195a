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

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int value)
    {
        id = value;
    }

    public void setHeight(int value)
    {
        height = value;
    }

    public void setWidth(int value)
    {
        width = value;
    }

    private int id;
    private int width;
    private int height;
}
