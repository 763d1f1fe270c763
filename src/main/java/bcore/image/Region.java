/*
 * Groups a region's members, flags and bounds; members starts empty.
 */
package bcore.image;

import java.util.Vector;

public class Region
{
    public Vector members;
    public int flags;
    public Rect bounds;

    public Region()
    {
        this.members = new Vector();
        this.bounds = new Rect();
    }
}
