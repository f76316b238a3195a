package obranor.actor;

/**
 * Holds three independent tile coordinates, with no bounds or relation enforced between them.
 */
public class Offset
{

    public Offset()
    {
    }

    public int getTileY()
    {
        return tileY;
    }

    public int getTileZ()
    {
        return tileZ;
    }

    public int getTileX()
    {
        return tileX;
    }

    public void setTileX(int DX)
    {
        tileX = DX;
    }

    public void setTileZ(int DX)
    {
        tileZ = DX;
    }

    public void setTileY(int DX)
    {
        tileY = DX;
    }

    private int tileX;
    private int tileY;
    private int tileZ;
}
