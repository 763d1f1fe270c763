package bcore.image;

import java.util.Vector;

/**
 * A candidate code region: its four corners and their axis-aligned bounding box, whose origin is
 * kept at 0 or more. The int argument scales every coordinate.
 */
public class Crop
{
	public Point[] corners = new Point[4];
	public Rect bounds = new Rect();
	public Dimensions size = new Dimensions(0, 0);

	/**
	 * The empty region: no corners and width 0.
	 */
	public Crop()
	{
	}

	public Crop(Point[] points, int scale)
	{
		for (int i = 0; i < 4; i++)
			corners[i] = ImageUtil.createPoint(points[i].x * scale, points[i].y * scale);
		int minX = corners[0].x, maxX = minX, minY = corners[0].y, maxY = minY;
		for (int i = 1; i < 4; i++)
		{
			minX = Math.min(minX, corners[i].x);
			maxX = Math.max(maxX, corners[i].x);
			minY = Math.min(minY, corners[i].y);
			maxY = Math.max(maxY, corners[i].y);
		}
		minX = Math.max(minX, 0);
		minY = Math.max(minY, 0);
		bounds = new Rect(minX, minY, maxX - minX, maxY - minY);
		size = new Dimensions(bounds.width, bounds.height);
	}

	public Crop(Vector points, int scale)
	{
		this(new Point[] {(Point) points.elementAt(0), (Point) points.elementAt(1),
			(Point) points.elementAt(2), (Point) points.elementAt(3)}, scale);
	}

	public Crop(Rect rect, int scale)
	{
		this(new Point[] {ImageUtil.createPoint(rect.x, rect.y),
			ImageUtil.createPoint(rect.x + rect.width, rect.y),
			ImageUtil.createPoint(rect.x + rect.width, rect.y + rect.height),
			ImageUtil.createPoint(rect.x, rect.y + rect.height)}, scale);
	}

	/**
	 * True when the two bounding boxes share some area.
	 */
	public boolean overlaps(Crop other)
	{
		Rect a = bounds, b = other.bounds;
		return a.x < b.x + b.width && b.x < a.x + a.width
			&& a.y < b.y + b.height && b.y < a.y + a.height;
	}
}
