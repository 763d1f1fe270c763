package bcore.image;

/**
 * Four corner points, each created at construction so entries start non-null.
 */
public class RegionPoints
	{
    public Point[] corners = new Point[4];
    public RegionPoints()
    	{
    	for (int dex = 0; dex < 4; dex++)
    		corners[dex] = new Point();
    	}
	}
