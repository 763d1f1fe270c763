/*
 * Finds candidate code regions in a color image and prepares each one for decoding. preprocess
 * shifts the source's colors in place and has the shared Sampler turn it into a one-channel image.
 * findRegions keeps the RegionFinder quads whose area and side ratio suit the grid. extractRegion
 * warps one quad into a small image, and decodeRegion aligns and reads it with GridSampler.
 */
package bcore.align;

import bcore.api.BCImage;
import bcore.decode.RegionDecoder;
import bcore.geom.GeometryUtils;
import bcore.geom.ImageProcessor;
import bcore.image.Crop;
import bcore.image.Point;
import bcore.stats.TimingStats;

import java.util.Vector;

public class CodeDetector extends RegionDecoder {

	public static final int SAMPLE_SIZE = 8;

	private final int passCount = 2;

	Sampler sampler = new Sampler();

    /**
     * Keeps each pixel's largest channel and lowers the smallest and middle ones, more so the
     * lower the image's mean saturation; works in place on blue, green, red data and returns false
     * with nothing changed when that mean exceeds 200.
     */
    private boolean normalizeColors(BCImage src) {
    	short r, g, b, tmp, minV = 0, maxV = 0;
    	int v, subV, saturationSum = 0, maxDark;
    	int h = src.height;
    	int w = src.width;
    	int ofs = 0, i;
    	int sy;
    	
    	// 1. average saturation, sampled at every second pixel of every second row
    	for(sy = 0; sy < h; sy += 2) {
    		for (i = 0, ofs = src.widthStep * sy; i < w; i += 2, ofs += 6) {
    			b = src.imageData[ofs];
    			g = src.imageData[ofs + 1];
    			r = src.imageData[ofs + 2];
    			// g becomes the largest channel, r the smallest
    			if (r > g) { if (r <= b) r = b;
    				if (g > b) {
    					g = r; r = b;
    				} else {
    					tmp = g; g = r; r = tmp;
    				}
    			} else {
    				if (g <= b) g = b;
    				if (r > b) r = b;
    			}
    			// Saturation on a 0 to 255 scale: channels 200, 150, 50 give 150 * 255 / 200 =
    			// 191, and black counts as 0.
    			saturationSum += g == 0 ? 0 : (g - r) * 255 / g;
    		}
    	}
    	
    	// Only about a quarter of the pixels are sampled, hence the factor 4. The division happens
    	// first, e.g. a sum of 50000 over 100 by 100 pixels gives 5 times 4, which is 20.
    	maxDark = saturationSum / (src.width * src.height) * 4;
    	if (maxDark > 200) return false;
    	
    	// Strength in 1/1024 units of the channel spread, offset by 1024 that is removed below: a
    	// mean of 100 gives 85 * 20 - 1024 = 676, and a mean of 40 or less gives 2560.
    	maxDark = 
    		maxDark > 110 ? ( 80 * 20) :
    		maxDark >  90 ? ( 85 * 20) :
			maxDark >  60 ? ( 90 * 20) :
			maxDark >  40 ? (128 * 20) :
			               3584; 
   	
		maxDark -= 1 << 10;
		
		// 2. lower the saturation of every pixel
		for (sy = 0; sy < h; sy++) {
    		for (i = 0, ofs = src.widthStep * sy; i < w; i++, ofs += 3) {
    			b = src.imageData[ofs];
    			g = src.imageData[ofs + 1];
    			r = src.imageData[ofs + 2];
    			if (r > g) {
    				if (r > b) {
    					maxV = r;
    					minV = g > b ? b : g;
    				} else {
    					maxV = b;
    					minV = g;
    				}
    			} else if (g > b) {
    				maxV = g;
    				minV = r > b ? b : r;
    			} else {
    				maxV = b;
    				minV = r;
    			}
    			
    			// Pixels whose smallest channel is already 0 keep their values.
    			if (minV == 0) continue;
    			// Cut for the smallest channel: channels 200, 120, 80 at strength 676 give 120 *
    			// 676 >> 10 = 79, so 80 drops to 1.
    			subV = (maxV - minV) * maxDark >> 10;
    			// OrigMin keeps the original smallest channel to tell which channel was smallest.
    			// On ties r is tested first, then g.
    			int origMin = minV, scaleV;
    			if (minV > subV) minV -= subV; 
    			else minV = 0;
    			if (r == origMin) {
    				v = g - b;
    				if (maxV != origMin) {
    					scaleV = v < 0 ? -v : v;
    					// If clamping at 0 shortened the cut, the middle channel drops by the gap
    					// between the two larger channels times the share the smallest really
    					// lost, else by that gap times strength / 1024: r 40, g 200, b 100 at 676
    					// clamps r to 0 and lowers b by 100 * 40 / 160 = 25.
    					if (minV != origMin - subV)
    						subV = scaleV * (origMin - minV) / (maxV - origMin);
    					else
    						subV = scaleV * maxDark >> 10;
    				}

    				if (v > 0) {
				    	if (b > subV) src.imageData[ofs] = (short)(b - subV); 
						else src.imageData[ofs] = 0;
				    } else {
					    if (g > subV) src.imageData[ofs + 1] = (short)(g - subV); 
						else src.imageData[ofs + 1] = 0;
					}
				    
					src.imageData[ofs + 2] = (short)minV;
    			} else if (g == origMin) {
    				v = b - r;
					if (maxV != origMin) {
    					scaleV = v < 0 ? -v : v;
    					if (minV != origMin - subV)
    						subV = scaleV * (origMin - minV) / (maxV - origMin);
    					else
    						subV = scaleV * maxDark >> 10;
    				}

					src.imageData[ofs + 1] = (short)minV;
    				if (v > 0) {
				    	if (r > subV) src.imageData[ofs + 2] = (short)(r - subV); 
						else src.imageData[ofs + 2] = 0;
				    } else {
					    if (b > subV) src.imageData[ofs] = (short)(b - subV); 
						else src.imageData[ofs] = 0;
				    }			    
				} else {
    				v = r - g;
					if (maxV != origMin) {
    					scaleV = v < 0 ? -v : v;
    					if (minV != origMin - subV)
    						subV = scaleV * (origMin - minV) / (maxV - origMin);
    					else
    						subV = scaleV * maxDark >> 10;
    				}

					src.imageData[ofs] = (short)minV;
    				if (v > 0) {
				    	if (g > subV) src.imageData[ofs + 1] = (short)(g - subV); 
						else src.imageData[ofs + 1] = 0;
				    } else {
					    if (r > subV) src.imageData[ofs + 2] = (short)(r - subV); 
						else src.imageData[ofs + 2] = 0;
					}
				}
    		}}

		return true;
    }

	/**
	 * Output is 6 by 6 pixels per grid cell, so a 10 by 8 grid gives 60 by 48.
	 */
	@Override
	protected BCImage extractRegion(BCImage src, Crop region) {		
		BCImage dst = createImage(createSize(gridCols * SAMPLE_SIZE * 3 / 4, gridRows * SAMPLE_SIZE * 3 / 4), 8, 3);
			
		Point corners[] = region.corners;

		// When edge 0-1 is the shorter one, the corners rotate to old 3, 0, 1, 2 so the longer
		// edge becomes 0-1; this rewrites region.corners itself.
		if (GeometryUtils.squaredDistance(corners[0], corners[1])
		< GeometryUtils.squaredDistance(corners[0], corners[3])) {
			Point tmp = corners[0]; corners[0] = corners[3];
			corners[3] = corners[2]; corners[2] = corners[1];
			corners[1] = tmp;
		}

		Point ordered[] = new Point[4];
		int i, v;
		int minDist = Integer.MAX_VALUE, index1 = -1;
		int minDist2 = Integer.MAX_VALUE, index2 = -1;
		for(i = 0; i < 4; i++)
			ordered[i] = corners[i];

		// order the corners starting from those nearest to the start and end points
		if (startPoint.x >= 0 && startPoint.y >= 0) {
			for(i = 0; i < 4; i++) {
				v = square(startPoint.x - corners[i].x) + square(startPoint.y - corners[i].y);
				if (v < minDist) { minDist = v; index1 = i; }
				v = square(endPoint.x - corners[i].x) + square(endPoint.y - corners[i].y);
				if (v < minDist2) { minDist2 = v; index2 = i; }
			}

			if (index1 >= 0 && index2 >= 0) {
				// v is the index step from the corner nearest the start to the one nearest the
				// end, and two more steps give the rest: start 0, end 1 give 0, 1, 2, 3; start 1,
				// end 0 give 1, 0, 3, 2.
				v = index2 - index1;
				ordered[0] = corners[index1];
				ordered[1] = corners[index2];
				index1 = (index2 + v) % 4;
				// Java's % keeps the dividend's sign, so a negative result is moved into 0..3.
				if (index1 < 0) index1 += 4;
				ordered[2] = corners[index1];
				index1 = (v + index1) % 4;
				if (index1 < 0) index1 += 4;
				ordered[3] = corners[index1];
			}
		}

		ImageProcessor.warpImage(src, dst, ordered);

		return dst;
	}

	@Override
	protected BCImage preprocess(BCImage src) {
        long t = getTimeMillis();
        normalizeColors(src);
		TimingStats.normalizeTime = getTimeMillis() - t + TimingStats.normalizeTime;

		BCImage labels = createImage(createSize(src.width, src.height), 8, 1);

        t = getTimeMillis();
		sampler.reset();
        sampler.convert(src, labels);
		TimingStats.samplingTime = getTimeMillis() - t + TimingStats.samplingTime;
        return labels;
	}

	@Override
	protected void findRegions(BCImage src, Vector regions) {
		RegionFinder finder;
		Vector vertices;
		int i;

		finder = new RegionFinder(this);
		vertices = new Vector();
		finder.findQuads(src, vertices, gridCols, gridRows);
		
		// Area must exceed 9 pixels per cell and stay under the image less 10 pixels each way: a
		// 10 by 10 grid on 640 by 480 allows 900 to 296100.
		int minSize = gridCols * 9 * gridRows, maxSize = (src.width - 10) * (src.height - 10);
		Vector quad;

		// every four consecutive vertices form one candidate quad
		i = 0;
		while (i < vertices.size()) {
			quad = new Vector();
			quad.addElement(vertices.elementAt(i++));
			quad.addElement(vertices.elementAt(i++));
			quad.addElement(vertices.elementAt(i++));
			quad.addElement(vertices.elementAt(i++));			

			Crop guess = new Crop(quad, 1);			

			// Both ratios are always at least 1, as a code may lie turned.
			float ratio1 = guess.size.width >= guess.size.height ? (float)guess.size.width / guess.size.height :
								(float)guess.size.height / guess.size.width;
			float ratio2 = gridCols >= gridRows ? (float)gridCols / gridRows : (float)gridRows / gridCols;

			// The ratios must lie within a factor of 1.5, strictly: a 20 by 10 grid rejects a 300
			// by 100 quad, as 3 / 2 is exactly 1.5.
			if (guess.size.width * guess.size.height > minSize &&
				guess.size.width * guess.size.height < maxSize &&
				ratio1 / ratio2 < 1.5 && ratio2 / ratio1 < 1.5) {
				regions.addElement(guess);
			}
		}
	}
	
	@Override
	protected boolean decodeRegion(BCImage src, BCImage dst, int index, Vector codes) {
		GridSampler gridSampler = new GridSampler(this, 2);
		
		if (!gridSampler.alignImage(dst)) {
			if (debug) System.out.println("Code region " + index + " cannot be aligned with guides");
			return false;
		}

		if (debug) System.out.println("Code region " + index + " aligned with guides, now sending it for verification");
		return gridSampler.locateCode(dst, codes);
	}
}
