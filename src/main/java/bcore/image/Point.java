/*
 * Mutable integer coordinate ordered by x, then y, so (1, 9) sorts before (2, 0).
 */
package bcore.image;

public class Point implements ValueProvider
{

    public int x;
    public int y;

    @Override
    public int compareTo(Object obj)
    {

        Point point = (Point)obj;

        if (x < point.x)
            return -1;
        if (x > point.x)
            return 1;

        if (y < point.y)
            return -1;
        if (y > point.y)
            return 1;

        return 0;
    }



}
