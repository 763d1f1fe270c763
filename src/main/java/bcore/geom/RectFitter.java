/*
 * Finds the smallest-area rectangle, possibly rotated, that encloses a set of points. boundingRect
 * copies the points through createPoint, sorts the copy with VectorSorter, passes it to
 * GeometryUtils.convexHull and runs minAreaRect on the returned polygon. It returns a default Crop
 * when there are fewer than three input points or hull points. minAreaRect reads its input as a
 * closed polygon in vertex order and uses rotating calipers: four support lines at right angles
 * turn edge by edge around the polygon while the area they bound is tracked.
 */
package bcore.geom;

import bcore.image.Crop;
import bcore.image.Point;

import java.util.Vector;

public class RectFitter extends ImageProcessor {

    public RectFitter() {

    }

    public bcore.image.Crop boundingRect(final Vector points) {

        int total;
        Vector<bcore.image.Point> pv;
        Point point;
        Vector contour;
        bcore.image.Crop outputRect;

        total = points.size();

        if (total > 2) {
            pv = new Vector<>();

            for (int i = 0; i < total; i++) {
                point = (Point) points.elementAt(i);
                pv.addElement(createPoint(point.x, point.y));
            }

            VectorSorter.sort(pv);

            contour = GeometryUtils.convexHull(pv);

            if (contour.size() > 2) {
                outputRect = minAreaRect(contour);
            } else {
                outputRect = new Crop();
            }
        } else {
            outputRect = new Crop();
        }

        return outputRect;
    }

    /**
     * The corners of the result are cast to int coordinates.
     */
    bcore.image.Crop minAreaRect(Vector points) {

        int n;
        int total;
        int left, bottom, right, top;
        int leftIdx, bottomIdx, rightIdx, topIdx;
        int prev_dx, prev_dy;
        float base_a = 0.0F,
                base_b;
        float minarea;
        float edge_len;
        float[] buf;
        float[] anchor_mat;
        float[] inv_vect_length;
        int[] seq = {-1, -1, -1, -1};
        Point[] vect;
        Point[] rect;
        Point p0;
        Point p;

        total = points.size();
        vect = new Point[total];
        for (n = 0; n < total; n++) {
            vect[n] = new Point();
        }
        buf = new float[8];
        anchor_mat = new float[8];
        inv_vect_length = new float[total];

        p0 = (Point) points.elementAt(0);
        right = p0.x;
        top = p0.y;
        rightIdx = 0;
        topIdx = 0;
        leftIdx = 0;
        bottomIdx = 0;
        bottom = top;
        left = right;

        // Edge vectors, their inverse lengths and the extreme points of the hull
        for (n = 0; n < total; n++) {
            // Strict comparisons keep the first vertex on ties, so two vertices sharing the
            // smallest x leave leftIdx at the earlier one. p0 is vertex n here and moves to the
            // next vertex at the end of the loop.
            if (p0.x < left) {
                left = p0.x;
                leftIdx = n;
            }
            if (p0.x > right) {
                right = p0.x;
                rightIdx = n;
            }
            if (p0.y > bottom) {
                bottom = p0.y;
                bottomIdx = n;
            }
            if (p0.y < top) {
                top = p0.y;
                topIdx = n;
            }

            // Edge n runs from vertex n to vertex n + 1, and the last edge wraps back to vertex 0.
            p = (Point) points.elementAt(n + 1 < total ? n + 1 : 0);
            int dx = p.x - p0.x;
            int dy = p.y - p0.y;
            vect[n].x = dx;
            vect[n].y = dy;
            edge_len = (float) Math.sqrt(dy * dy + dx * dx);
            // A repeated vertex gives a zero-length edge, and a tiny length avoids dividing by
            // zero, so its inverse length becomes 1e6.
            if (edge_len == 0.0F) {
                edge_len = 1e-06F;
            }
            inv_vect_length[n] = 1.0F / edge_len;
            p0 = p;
        }

        // The hull orientation gives the initial caliper direction
        prev_dx = vect[total - 1].x;
        // The sign of the first nonzero cross product of consecutive edges sets the starting
        // direction to (1, 0) or (-1, 0). If every cross product is 0, the direction stays (0, 0).
        prev_dy = vect[total - 1].y;
        for (n = 0; n < total; n++) {
            int dx = vect[n].x;
            int dy = vect[n].y;
            int orient = prev_dx * dy - prev_dy * dx;
            if (orient != 0) {
                base_a = orient > 0 ? 1.0F : -1.0F;
                break;
            }
            prev_dy = dy;
            prev_dx = dx;
        }

        // Each caliper starts at an extreme vertex (top, right, bottom, left), and its direction
        // is (base_a, base_b) turned by zero, one, two or three quarter turns.
        seq[0] = topIdx;
        seq[1] = rightIdx;
        seq[2] = bottomIdx;
        seq[3] = leftIdx;

        minarea = Float.MAX_VALUE;
        base_b = 0.0F;

        // Rotating calipers: keep the orientation with the smallest area
        for (int k = 0; k < total; k++) {
            int main_element;

            // Each dp is the dot product of a caliper's current edge with that caliper's
            // direction. Multiplied by the inverse edge length it gives the cosine of the turn
            // that caliper needs to lie along its edge, so the largest cosine marks the smallest
            // turn.
            float dp0 = vect[seq[0]].x * base_a + vect[seq[0]].y * base_b;
            float dp1 = -base_b * vect[seq[1]].x + vect[seq[1]].y * base_a;
            float dp2 = -base_a * vect[seq[2]].x - vect[seq[2]].y * base_b;
            float dp3 = vect[seq[3]].x * base_b - vect[seq[3]].y * base_a;

            float cos0 = dp0 * inv_vect_length[seq[0]];
            float max_cos = dp1 * inv_vect_length[seq[1]];
            if (max_cos > cos0) {
                main_element = 1;
            } else {
                max_cos = cos0;
                main_element = 0;
            }
            float cos2 = dp2 * inv_vect_length[seq[2]];
            if (cos2 > max_cos) {
                main_element = 2;
                max_cos = cos2;
            }
            if (inv_vect_length[seq[3]] * dp3 > max_cos) {
                main_element = 3;
            }

            // The new direction is the winning edge's unit vector turned back into caliper 0's
            // frame. For example, if caliper 1 wins with edge (0, 1), case 1 gives base (1, 0).
            int pindex = seq[main_element];
            float lead_x = inv_vect_length[pindex] * vect[pindex].x;
            float lead_y = vect[pindex].y * inv_vect_length[pindex];

            switch (main_element) {
                case 0:
                    base_b = lead_y;
                    base_a = lead_x;
                    break;
                case 1:
                    base_b = -lead_x;
                    base_a = lead_y;
                    break;
                case 2:
                    base_a = -lead_x;
                    base_b = -lead_y;
                    break;
                case 3:
                    base_a = -lead_y;
                    base_b = lead_x;
                    break;
                default:
                    break;
            }

            // The caliper that now lies on its edge moves to the next vertex, wrapping to 0 after
            // the last.
            seq[main_element]++;
            seq[main_element] = seq[main_element] == total ? 0 : seq[main_element];

            // Width projects the span between the right and left caliper vertices onto the
            // direction, and height projects the span between bottom and top onto its
            // perpendicular. With direction (1, 0) these are plain x and y differences.
            float width = (((Point) points.elementAt(seq[1])).x - ((Point) points.elementAt(seq[3])).x) * base_a
                    + (((Point) points.elementAt(seq[1])).y - ((Point) points.elementAt(seq[3])).y) * base_b;
            float height = -(((Point) points.elementAt(seq[2])).x - ((Point) points.elementAt(seq[0])).x) * base_b
                    + (((Point) points.elementAt(seq[2])).y - ((Point) points.elementAt(seq[0])).y) * base_a;
            float area = width * height;

            // With <= a tie keeps the later orientation. buf stores the left and top caliper
            // vertices, the direction, both side lengths and the area for the corner step.
            if (area <= minarea) {
                buf[0] = seq[3];
                buf[1] = base_a;
                buf[2] = width;
                buf[3] = base_b;
                buf[4] = height;
                buf[5] = seq[0];
                buf[6] = area;
                minarea = area;
            }
        }

        rect = new Point[4];

        // Intersect the two best caliper lines to get the first corner
        float ax = buf[1];
        // The left caliper's line has normal (ax, ay) and the top caliper's line has normal (bx,
        // by). Each dist is its line's offset along that normal, and Cramer's rule solves for the
        // point lying on both lines.
        float ay = buf[3];
        float bx = -buf[3];
        float by = buf[1];
        float dist_a = ((Point) points.elementAt((int) buf[0])).x * ax + ((Point) points.elementAt((int) buf[0])).y * ay;
        float dist_b = ((Point) points.elementAt((int) buf[5])).x * bx + ((Point) points.elementAt((int) buf[5])).y * by;
        // For a unit direction det is ax * ax + ay * ay = 1. It is 0 only when the direction
        // stayed (0, 0), and then a tiny value replaces it to avoid dividing by zero.
        float det = ax * by - bx * ay;
        float idet = 1.0F / (det == 0.0F ? 1e-07F : det);

        // anchor_mat holds the corner where the two lines meet, then the width side vector along
        // (ax, ay), then the height side vector along (bx, by).
        anchor_mat[0] = (dist_a * by - dist_b * ay) * idet;
        anchor_mat[1] = (dist_b * ax - dist_a * bx) * idet;
        anchor_mat[2] = ax * buf[2];
        anchor_mat[3] = ay * buf[2];
        anchor_mat[4] = buf[4] * bx;
        anchor_mat[5] = buf[4] * by;

        // Corners go anchor, anchor plus the width side, anchor plus both sides, then anchor plus
        // the height side. Each coordinate is cast to int, which truncates toward zero, so 2.7
        // becomes 2 and -2.7 becomes -2.
        rect[0] = createPoint((int) anchor_mat[0], (int) anchor_mat[1]);
        rect[1] = createPoint((int) (anchor_mat[0] + anchor_mat[2]), (int) (anchor_mat[1] + anchor_mat[3]));
        rect[2] = createPoint((int) (anchor_mat[0] + anchor_mat[2] + anchor_mat[4]),
                (int) (anchor_mat[1] + anchor_mat[3] + anchor_mat[5]));
        rect[3] = createPoint((int) (anchor_mat[0] + anchor_mat[4]), (int) (anchor_mat[1] + anchor_mat[5]));

        return new Crop(rect, 1);

    }

}
