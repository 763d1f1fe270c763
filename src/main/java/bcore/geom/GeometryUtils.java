package bcore.geom;

import bcore.api.BCImage;
import bcore.image.Point;
import bcore.image.Rect;

import java.util.Vector;

/**
 * Geometry utilities: angles, distances, triangle areas, bounding boxes
 * and convex hulls of {@link Point}s.
 */
public class GeometryUtils extends ImageProcessor {

	/**
	 * Cosine of the angle <tt>p1</tt>-<tt>p3</tt>-<tt>p2</tt>
	 */
	public static double cosineAngle(Point p1, Point p2, Point p3) {
		// Subtracting p3 first makes both vectors start at the vertex p3.
		double dx1 = p1.x - p3.x;
		double dy1 = p1.y - p3.y;
		double dx2 = p2.x - p3.x;
		double dy2 = p2.y - p3.y;

		// The 1e-10 keeps the denominator above zero when p3 coincides with p1 or p2; the
		// numerator is then 0, so the result is 0 instead of NaN.
		return (dx1 * dx2 + dy1 * dy2) / Math.sqrt((dx1 * dx1 + dy1 * dy1)
				* (dx2 * dx2 + dy2 * dy2) + 1e-10);

	}
	
	/**
	 * Packs a1 into the lowest byte and a4 into the highest, e.g. (1, 2, 3, 4) gives 0x04030201.
	 * Arguments are not masked, so each must be 0..255 or it overlaps its neighbour.
	 */
	public static int packBytes(int a1, int a2, int a3, int a4)
	{
		return (a4<<24) | (a3<<16) | (a2<<8) | (a1);
	}

	public static int squaredDistance(Point p1, Point p2) {
		return (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
	}

	/**
	 * Signed area with the opposite sign of crossProduct(p1, p2, p3). Integer division truncates:
	 * (0,0), (2,0), (0,2) gives -2, and (0,0), (1,0), (0,1) gives 0.
	 */
	public static int triangleArea(Point p1, Point p2, Point p3) {
		return (p2.x * p1.y - p1.x * p2.y + p3.x * p2.y - p2.x * p3.y + p1.x
				* p3.y - p3.x * p1.y) / 2;
	}

	/**
	 * Width and height count both end pixels: points (2,3) and (5,4) give x=2, y=3, width=4,
	 * height=2.
	 */
	public static Rect boundingBox(Vector points) {
		Rect rect = new Rect(0, 0, 0, 0);
		int minX = 0;
		int maxY = 0;
		int maxX = 0;
		int minY = 0;

		if (points.size() > 0) {
			Point p = (Point) points.elementAt(0);
			minY = maxY = p.y;
			minX = maxX = p.x;
			for (int i = 1; i < points.size(); i++) {
				p = (Point) points.elementAt(i);
				if (minX > p.x) {
					minX = p.x;
				}
				if (maxX < p.x) {
					maxX = p.x;
				}
				if (minY > p.y) {
					minY = p.y;
				}
				if (maxY < p.y) {
					maxY = p.y;
				}
			}
		} else {
			minX = minY = 0;
			// With -1 the inclusive +1 below yields width and height 0 for an empty vector.
			maxX = maxY = -1;
		}

		rect.x = minX;
		rect.y = minY;
		rect.width = maxX - minX + 1;
		rect.height = maxY - minY + 1;
		return rect;
	}

	/**
	 * Monotone-chain convex hull of points ordered by x. The hull starts
	 * with the first point.
	 */
	public static Vector convexHull(Vector points) {
		Vector hull = new Vector();

		int i, j, minMin, minMax;
		int mxMin, mxMax, px;

		int n = points.size();
		Point[] P = new Point[n];

		// Copy the points
		for (i = 0; i < n; i++) {
			P[i] = copyPoint((Point) points.elementAt(i));
		}

		// Points sharing the minimum x
		minMin = 0;
		px = P[0].x;
		for (i = 1; i < n; i++) {
			if (P[i].x != px) {
				break;
			}
		}
		minMax = i - 1;
		// All points lie in one column. The result is that column's end points followed by P[0]
		// again.
		if (minMax == n - 1) { // degenerate case: all x-coords == px
			hull.addElement(P[minMin]);
			if ((P[minMax]).y != (P[minMin]).y) { // a nontrivial segment
				hull.addElement(P[minMax]);
			}
			hull.addElement(P[minMin]); // Add the origin vertex
			return hull;
		}

		// Points sharing the maximum x
		mxMax = n - 1;
		int xmax = P[n - 1].x;
		for (i = n - 2; i >= 0; i--) {
			if ((P[i].x) != xmax) {
				break;
			}
		}
		// mxMin is the first index of the maximum-x column, and the lower chain ends there.
		mxMin = i + 1;

		// Compute the lower chain
		hull.addElement(P[0]);
		// topStack is always hull.size() - 1, the index of the last chain vertex.
		int topStack = hull.size() - 1;
		for (i = minMax + 1; i <= mxMin; i++) {

			// Skip points on or left of the line, except its end point
			if ((crossProduct(P[0], P[mxMin], P[i]) >= 0) && i < mxMin) {
				continue;
			}
			// Pop the points that no longer make a left turn
			while ((topStack > 0)
					&& (crossProduct((Point) hull.elementAt(topStack - 1),
							(Point) hull.elementAt(topStack), P[i]) <= 0)) {

				hull.removeElementAt(hull.size() - 1);
				topStack--;
			}
			hull.addElement(P[i]);
			topStack++;
		}

		// Include the last point
		if (mxMax != mxMin) {
			hull.addElement(P[mxMax]);
			topStack++;
		}

		// j marks where the upper chain starts, so its pops never remove lower-chain vertices.
		j = topStack;

		// Compute the upper chain
		for (i = mxMin - 1; i >= minMax; i--) {

			// Skip points on or left of the line, except its end point
			if ((crossProduct(P[mxMax], P[minMax], P[i]) >= 0) && i > minMax) {
				continue;
			}
			// Pop the points that no longer make a left turn
			while ((topStack > j)
					&& (crossProduct((Point) hull.elementAt(topStack - 1),
							(Point) hull.elementAt(topStack), P[i]) <= 0)) {

				hull.removeElementAt(hull.size() - 1);
				topStack--;
			}
			hull.addElement(P[i]);
			topStack++;
		}

		// Close the hull at its first point
		if (minMax != 0) {
			hull.addElement(P[minMin]);
			topStack++;
		}

		return hull;
	}

	/**
	 * Cross product of {@code P1 - P0} and {@code P2 - P0}.
	 * 
	 * @return positive for a counterclockwise turn, negative for a clockwise
	 *         turn, 0 if P2 is collinear with P0 and P1
	 */
	private static int crossProduct(Point P0, Point P1, Point P2) {
		return ((P1.x - P0.x) * (P2.y - P0.y)) - ((P2.x - P0.x) * (P1.y - P0.y));
	}
	
	/**
	 * Runs a thinning pass and then fills gaps in the image.
	 */
	public static void preprocess(BCImage img)
	{
		thinPass(img);
		fillGaps(img);
	}
}
