/*
 * Mutable cell coordinate; Actor treats x as the grid row and y as the column, and every tile is 8
 * by 8 pixels.
 */
package obranor.actor;

public class Point
{

    public Point(int X, int Y)
    {
        x = 0;
        y = 0;
        x = X;
        y = Y;
    }

    public Point()
    {
        x = 0;
        y = 0;
    }

    public static int getTileWidth()
    {
        return 8;
    }

    public static int getTileHeight()
    {
        return 8;
    }

    public Point copy()
    {
        return new Point(x, y);
    }

    public int x;
    public int y;
}
