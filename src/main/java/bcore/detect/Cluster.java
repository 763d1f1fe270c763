/*
 * Holds one connected group of pixels as filled by the flood fill in Detector: its points, center,
 * pixel count and group id. Clusterer uses the centers as graph nodes, and computeEdgeDistance
 * turns the points' bounding box into the largest axis distance from the center.
 */
package bcore.detect;

import bcore.image.ImageOps;
import bcore.image.Point;

import java.util.Vector;

// cluster of points

public class Cluster
{
	// clusters of the same group are not linked as neighbours
	public int groupId;

	public int rank;
	
	public Point center;
	public Vector points;
	
	
	// -1 once the cluster has been removed
	public int pixelCount;
	
	// edge distance     
	public int edgeDistance;


        /**
         * pixelCount starts at 0. edgeDistance stays -1 until computed.
         */
        public Cluster()
        {
            this.center = new Point();
            this.points = new Vector();
            this.pixelCount = 0;
            this.edgeDistance = -1;
            
        }

        // Compute maximum distance from cluster center
        void computeEdgeDistance() {


                int n = this.points.size();

                // An empty point list leaves edgeDistance as it was, which is -1 for a new
                // cluster.
                if(n == 0)
                    return;
                Point front = (Point) this.points.elementAt(0);

                int min_x = front.x;
                int max_x = min_x;
                int min_y = front.y;
                int max_y = min_y;

                int i = 1;
                for (; i < n; ++i) {

                    Point p_o = (Point) this.points.elementAt(i);


                    if (p_o.x < min_x) {
                        min_x = p_o.x;

                    } else if (p_o.x > max_x) {
                        max_x = p_o.x;
                    }
                    if (p_o.y < min_y) {
                        min_y = p_o.y;

                    } else if (p_o.y > max_y) {
                        max_y = p_o.y;
                    }

                }

                // The result is never negative, since center.x - min_x and max_x - center.x add up
                // to the x span. Example: center (10,10) with x 4..13 and y 8..20 gives max(6, 3,
                // 2, 10) = 10.
                edgeDistance = -1;

                edgeDistance = ImageOps.max(edgeDistance, this.center.x - min_x);
                edgeDistance = ImageOps.max(edgeDistance, max_x - this.center.x);
                edgeDistance = ImageOps.max(edgeDistance, this.center.y - min_y);
                edgeDistance = ImageOps.max(edgeDistance, max_y - this.center.y);

        }

}
