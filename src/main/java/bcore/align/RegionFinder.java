/*
 * Locates one corner-shaped contour in an image and reports its four corners at full resolution.
 * findQuads builds a half-size saturation image with averageSaturation, thresholds it at its own
 * mean, dilates it and traces contours. For each contour that is big enough for the grid,
 * findCorners picks four extreme points, and corners whose angles are far from square are dropped.
 * The first contour that keeps all four ends the search.
 */
package bcore.align;

import bcore.api.BCImage;
import bcore.decode.RegionDecoder;
import bcore.geom.GeometryUtils;
import bcore.geom.ImageProcessor;
import bcore.image.ContourTracer;
import bcore.image.Point;
import bcore.image.Rect;
import bcore.image.Region;

import java.util.Vector;

public class RegionFinder extends ImageProcessor {

    RegionDecoder detector;

	public RegionFinder(RegionDecoder detector) {
    	this.detector = detector;
    }

    
	/*
        cvCvtColor2HalfBGR2Savg

         RGB to saturation image conversion, consequently resizes image to halfsize

        Parameters:
        src - RGB 24 bit 3 channel source image
        dst - 8 bit 1 channel destination image

        returns saturation average
    */
    public int averageSaturation( BCImage src, BCImage dst )
    {
        int r, g, b, minV, v, sum=0, x, y;
        int srcDelta;
        int dstDelta;
        int width = dst.width;
        int height = dst.height;
        int maxV;
    
        // A source without three channels stops the whole process with exit status 1.
        if (src.nChannels != 3) {
		    System.out.println("cvtColorHalfBGR2Savg - illegal function params\n");
    		System.exit(1);
        }
    
        for( y = 0; y < height; y++ ) {
            // Each destination pixel reads the source at twice its coordinates: srcDelta starts
            // two rows down per row and advances 6 per pixel, three from the reads and three in
            // the loop step.
            srcDelta = y * 2 * src.widthStep;
            dstDelta = dst.widthStep * y;
            for( x = 0; x < width; srcDelta+=3, x++, dstDelta++ ) {
                b = src.imageData[srcDelta++];
                g = src.imageData[srcDelta++];
                r = src.imageData[srcDelta++];
    
                // maxV is the largest channel, minV the smallest
                if( r > g ) {
                    if( r > b ) {
                        maxV = r;
                        minV = g > b ? b : g;
                    } else {
                        maxV = b;
                        minV = g;
                    }
                } else if( g > b ) {
                    maxV = g;
                    minV = r > b ? b : r;
                } else {
                    maxV = b;
                    minV = r;
                }
                v = maxV == 0 ? 0 : (maxV - minV) * 255 / maxV;
                sum += v;
                dst.imageData[dstDelta] = (short)v;
            }
        }
    
        // Integer mean over the destination, which findQuads uses as its threshold.
        return sum/(dst.width*dst.height);
    }
    
    /**
     * Picks contour points by farthest-point jumps and returns copies of them in contour order, or
     * an empty vector when the picks do not give four distinct indexes.
     */
    public Vector findCorners(Vector vertices, Rect bounds) {							 
    	int i, j, v, index = 0, next;
    	Vector result = new Vector();
    	Point p1;
    	int maxDist;		
		int prevIndex = 0, index2, prevIndex2;		
		int l = vertices.size();

		// repeatedly jump to the farthest point to find two opposite corners
    	for(i = 0; i < 3; i++) {
    		p1 = (Point)vertices.elementAt(index);    		

			maxDist = 0; next = index;
    		for(j = 0; j < l; j++) {
	    		Point p3 = (Point)vertices.elementAt(j);
    			v = p3.x - p1.x;
    			v = v * v + (p3.y - p1.y) * (p3.y - p1.y);
    			if (v > maxDist) { maxDist = v; next = j; }
            }

    		prevIndex = index;
    		index = next;
    	}

		// the same search started halfway between them finds the other two
		index2 = prevIndex2 = (index + prevIndex) / 2;

    	// The second search starts at the contour position midway between the first pair, e.g.
    	// indexes 10 and 70 give 40.
    	for(i = 0; i < 3; i++) {
    		p1 = (Point)vertices.elementAt(index2);    		
    		
			maxDist = 0; next = index2;
    		for(j = 0; j < l; j++) {
	    		Point p3 = (Point)vertices.elementAt(j);
    			v = p3.x - p1.x;
    			v = v * v + (p3.y - p1.y) * (p3.y - p1.y);
    			if (v > maxDist) { maxDist = v; next = j; }
            }

    		prevIndex2 = index2;
    		index2 = next;
    	}
    	
    	// Only distinct indexes are kept; fewer than four leaves the result empty.
    	Vector indexes = new Vector(); 
    	indexes.addElement(new Integer(prevIndex));
    	if (prevIndex != prevIndex2) indexes.addElement(new Integer(prevIndex2));
    	if (prevIndex != index && prevIndex2 != index) indexes.addElement(new Integer(index));
    	if (prevIndex != index2 && prevIndex2 != index2 && index != index2) 
    		indexes.addElement(new Integer(index2));

    	// emit the corners in the order they appear along the contour
    	if (indexes.size() == 4)
    	for(i = 0; i < 4; i++) {
    		// Selection by smallest index, with vertices.size() as the starting upper bound, so
    		// indexes 40, 5, 90, 22 come out as 5, 22, 40, 90.
    		int count = indexes.size();
    		int pos = 0; v = vertices.size();
    		for (j = 0; j < count; j++) {
    			int k = ((Integer)indexes.elementAt(j)).intValue();
    			if (k < v) { pos = j; v = k; }
    		}

    		p1 = (Point)vertices.elementAt(v);    		
    		result.addElement(
    			createPoint(p1.x, p1.y));
    		indexes.removeElementAt(pos);
    	}
    			
    	return result;    	
    }
    
    /**
     * Appends the four corners of the first fitting contour to vertices, doubled to full-image
     * coordinates, and adds nothing when no contour fits; m holds in turn the half height, the
     * mean saturation and the contour count.
     */
    public void findQuads(BCImage src, Vector vertices, int gridCols, int gridRows) {
		BCImage saturation, binary;
		int m;
		int i, j, v;

		int halfWidth = src.width / 2;
		// Half sizes are rounded down to a multiple of 4: a width of 650 gives 325, then 324.
		halfWidth = halfWidth % 4 != 0 ? halfWidth - halfWidth % 4 : halfWidth;

		int halfHeight = src.height / 2;
		m = halfHeight % 4 != 0 ? halfHeight - halfHeight % 4 : halfHeight;

		saturation = createImage(createSize(halfWidth, m), 8, 1);
        m = averageSaturation(src, saturation);

        binary = createImage(createSize(saturation.width, saturation.height), 8, 1);
		Vector contours = new Vector();

		threshold(saturation, binary, m, 255, 0);

        ImageProcessor.dilateBinary(binary, 1);

		m = ContourTracer.traceContours(binary, contours);

        for(i = 0; i < m; i++) {
            Vector members = ((Region)contours.elementAt(i)).members;
            int maxX = 0, minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE, maxY = 0;
            int l = members.size();
			for(j = 0; j < l; j++) {
                Point p = ((Point)members.elementAt(j));
                if (p.x < minX) minX = p.x;
                if (p.y < minY) minY = p.y;
                if (p.x > maxX) maxX = p.x;
                if (p.y > maxY) maxY = p.y;
            }

			Rect r = createRect(minX, minY, maxX - minX, maxY - minY);

			// Contours under 2 half-size pixels per grid cell in either dimension are skipped.
			if (r.width < gridCols * 2 || r.height < gridRows * 2) continue;
            
            Vector corners = findCorners(
                ((Region)contours.elementAt(i)).members, r);


		    if (corners.size() == 4) {
				v = corners.size();
				// drop corners whose angle is far from a right angle
				for (j = 0; j < v; j++) {
					double cosine = Math.abs(GeometryUtils.cosineAngle(
						(Point)corners.elementAt(j == 0 ? v - 1 : j - 1),
						(Point)corners.elementAt((j + 1) % v),
						(Point)corners.elementAt(j)));

					// Removing an entry shifts the rest down, so j steps back to test the corner
					// now in that slot against its new neighbours.
					if (cosine > 0.1) {	
						corners.removeElementAt(j);
						v--; j--;
					}
				}

				if (corners.size() == 4) {
					for (j = 0; j < 4; j++) {
						Point t = (Point)corners.elementAt(j);
						// Doubling undoes the half-size sampling; the points are fresh copies made
						// by findCorners.
						t.x <<= 1;
						t.y <<= 1;
						vertices.addElement(t);
					}
						
					break;
				}
		    }
	    }

		v = vertices.size() / 4;
		Vector tmpvt = new Vector();
		for (i = v -1; i >= 0; i--) {
			int i2 = (i << 2);			
			for(j = 0; j < 4; j++) {
				Point tmp1 = (Point)vertices.elementAt(i2 + j);
				tmpvt.addElement(createPoint(tmp1.x, tmp1.y));
			}
		}
    }
}
