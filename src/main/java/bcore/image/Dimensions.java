/*
 * Plain mutable width and height pair; the constructor stores both without checks.
 */
package bcore.image;

public class Dimensions
{

    public int width;
    public int height;

    public Dimensions(int width, int height)
    {
        this.width = width;
        this.height = height;
    }


}
