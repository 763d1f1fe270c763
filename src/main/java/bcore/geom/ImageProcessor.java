/*
 * Pixel operations on BCImage buffers, each addressing imageData through widthStep row offsets:
 * halve subsamples a three-channel image, dilateBinary grows the nonzero pixels of a
 * one-byte-per-pixel binary image in place, and the warp methods map an image through a projective
 * transform. Warping runs in two steps: computeHomography solves for eight coefficients from four
 * point pairs, then warpImage hands the nine-value array to warpFixed. Bad arguments to halve or
 * dilateBinary end the whole process with System.exit rather than throwing.
 */
package bcore.geom;

import bcore.api.BCImage;
import bcore.image.Crop;
import bcore.image.Point;

import java.util.Vector;

public class ImageProcessor extends ImageThinner {
	
	///////////////////////////////////////////////////////////////////
	//////////////////////  Image Operations   //////////////////////////
	///////////////////////////////////////////////////////////////////
	
	/**
	 * Downsamples a 3-channel image by keeping every <tt>ratio</tt>-th
	 * pixel in each direction.
	 */
	public static BCImage halve(BCImage srcImage, int ratio) {
		// The copy loop moves exactly three bytes per pixel, so any other channel count stops the
		// program.
		if (srcImage.nChannels != 3) {
			System.out
					.println("excvHalfImage - illegal function params\n");
			System.exit(1);
		}
		// Integer division drops trailing pixels: a 101x50 source with ratio 2 gives a 50x25
		// output.
		BCImage outImage = createImage(createSize(srcImage.width
				/ ratio, srcImage.height / ratio), 8, 3);

		int gwidth = outImage.width;
		int gheight = outImage.height;

		// After a pixel's three bytes are copied, p already sits on the next pixel, so skip jumps
		// the remaining ratio-1 pixels; ratio 2 gives skip 3.
		int skip = (ratio - 1) * 3;

		int i, j, k;

		for (i = 0; i < gheight; i++) {
			int q = pixelOffset(outImage, i, 0);
			// Source rows are sampled the same way, taking row ratio*i for output row i.
			int p = pixelOffset(srcImage, ratio * i, 0);
			for (j = 0; j < gwidth; j++, p += skip) {
				for (k = 0; k < 3; k++, p++, q++) {
					outImage.imageData[q] = srcImage.imageData[p];
				}
			}
		}
		return outImage;
	}

	/**
	 * Dilates binary image using specified structuring element. Currently we support the
	 * cross element only
	 */
	public static void dilateBinary(BCImage bwImage, int size) {
		// Only the one-pixel neighbourhood is handled; any other size exits with status 0.
		if (size != 1) {
			System.out.print("excvDilateBinary kernel !=1 not supported\n");
			System.exit(0);
		}

		int gwidth, gheight;
		gwidth = bwImage.width;
		gheight = bwImage.height;

		// The horizontal passes write into this copy and the vertical passes read it back into
		// bwImage, so each pass sees unmodified input.
		BCImage tmpImage = copyImage(bwImage);

		int i, j;
		int p, pp, q, pq;

		// Horizontal pass: first and last column of each row
		for (i = 0; i < gheight; i++) {
			p = bwImage.widthStep * i;
			pp = bwImage.widthStep * i + gwidth - 1;
			q = tmpImage.widthStep * i;
			pq = tmpImage.widthStep * i + gwidth - 1;
			if (size == 1) {
				// A border column has one inner neighbour: a zero pixel takes that neighbour's
				// value, and a nonzero pixel copies itself into the neighbour.
				if (bwImage.imageData[p] == 0) {
					tmpImage.imageData[q] = bwImage.imageData[p + 1];
				} else {
					tmpImage.imageData[q + 1] = bwImage.imageData[p];
				}
				if (bwImage.imageData[pp] == 0) {
					tmpImage.imageData[pq] = bwImage.imageData[pp - 1];
				} else {
					tmpImage.imageData[pq - 1] = bwImage.imageData[pp];
				}
			}
		}

		// Horizontal pass: inner columns
		for (i = 0; i < gheight; i++) {
			// Starting at column 1 and stopping at gwidth-2 keeps p-1 and p+1 inside the row.
			p = (i * bwImage.widthStep) + size;
			q = (i * tmpImage.widthStep) + size;

			if (size == 1) {
				for (j = 1; j < gwidth - 1; j++) {
					if (bwImage.imageData[p] == 0) {
						// Neighbours are combined with bitwise OR, so one nonzero neighbour is
						// enough to set the pixel.
						tmpImage.imageData[q] = (short) (bwImage.imageData[p - 1]
								| bwImage.imageData[p + 1]);
					}
					p += 1;
					q += 1;
				}
			}
		}

		// The vertical passes also address bwImage with this row stride.
		int widthstep = tmpImage.widthStep;

		// Vertical pass: first and last row
		for (i = 0; i < gwidth; i++) {
			// p reads and pp writes the same last-row position, in tmpImage and bwImage
			// respectively.
			p = ((gheight - 1) * widthstep) + i;
			pp = ((gheight - 1) * widthstep) + i;
			if (size == 1) {
				if (tmpImage.imageData[i] == 0) {
					bwImage.imageData[i] = tmpImage.imageData[i + widthstep];
				} else {
					// A nonzero top pixel is also written into row 1; the inner-row pass below
					// then rewrites row 1 with the OR of rows 0 and 2, so the result agrees.
					bwImage.imageData[i + widthstep] = bwImage.imageData[i] = tmpImage.imageData[i];
				}
				if (tmpImage.imageData[p] == 0) {
					bwImage.imageData[pp] = tmpImage.imageData[p - widthstep];
				} else {
					bwImage.imageData[pp - widthstep] = bwImage.imageData[pp] = tmpImage.imageData[p];
				}
			}
		}

		// Vertical pass: inner rows
		for (i = size; i < gheight - size; i++) {
			p = bwImage.widthStep * i;
			if (size == 1) {
				for (j = 0; j < gwidth; j++) {
					if (tmpImage.imageData[p] == 0) {
						bwImage.imageData[p] = (short) (tmpImage.imageData[p
								- widthstep] | tmpImage.imageData[p
								+ widthstep]);
					} else {
						bwImage.imageData[p] = tmpImage.imageData[p];
					}
					p += 1;
				}
			}
		}
	}
	
	
	///////////////////////////////////////////////////////////////////
	//////////////////////  Warp Operations   //////////////////////////
	///////////////////////////////////////////////////////////////////
	
	/**
	 * Computes the 3x3 projective transform mapping the 4 points of
	 * <tt>nsrcRectangle</tt> onto the 4 points of <tt>quadCoord</tt>.
	 * The first 8 coefficients are solved by least squares, the ninth is 1.
	 */
	public static void computeHomography(Point[] nsrcRectangle, Point[] quadCoord, float[] homography) {
		// coordinate vectors
		int x[] = new int[4];
		int y[] = new int[4];
		int X[] = new int[4];
		int Y[] = new int[4];

		x[0] = nsrcRectangle[0].x;
		y[0] = nsrcRectangle[0].y;
		x[1] = nsrcRectangle[1].x;
		y[1] = nsrcRectangle[1].y;
		x[2] = nsrcRectangle[2].x;
		y[2] = nsrcRectangle[2].y;
		x[3] = nsrcRectangle[3].x;
		y[3] = nsrcRectangle[3].y;

		X[0] = quadCoord[0].x;
		Y[0] = quadCoord[0].y;
		X[1] = quadCoord[1].x;
		Y[1] = quadCoord[1].y;
		X[2] = quadCoord[2].x;
		Y[2] = quadCoord[2].y;
		X[3] = quadCoord[3].x;
		Y[3] = quadCoord[3].y;
		
		// Each point pair adds two rows from X = (a x + b y + c)/(g x + h y + 1) multiplied out;
		// for (x,y)=(2,3) and (X,Y)=(10,20) the first row is 2, 3, 1, 0, 0, 0, -20, -30 with
		// right-hand side 10.
		Matrix A = new Matrix(8, 8);
		A.set(0, 0, x[0]);
		A.set(0, 1, y[0]);
		A.set(0, 2, 1.0);
		A.set(0, 3, 0.0);
		A.set(0, 4, 0.0);
		A.set(0, 5, 0.0);
		A.set(0, 6, -x[0] * X[0]);
		A.set(0, 7, -y[0] * X[0]);

		A.set(1, 0, 0.0);
		A.set(1, 1, 0.0);
		A.set(1, 2, 0.0);
		A.set(1, 3, x[0]);
		A.set(1, 4, y[0]);
		A.set(1, 5, 1.0);
		A.set(1, 6, -x[0] * Y[0]);
		A.set(1, 7, -y[0] * Y[0]);

		A.set(2, 0, x[1]);
		A.set(2, 1, y[1]);
		A.set(2, 2, 1.0);
		A.set(2, 3, 0.0);
		A.set(2, 4, 0.0);
		A.set(2, 5, 0.0);
		A.set(2, 6, -x[1] * X[1]);
		A.set(2, 7, -y[1] * X[1]);

		A.set(3, 0, 0.0);
		A.set(3, 1, 0.0);
		A.set(3, 2, 0.0);
		A.set(3, 3, x[1]);
		A.set(3, 4, y[1]);
		A.set(3, 5, 1.0);
		A.set(3, 6, -x[1] * Y[1]);
		A.set(3, 7, -y[1] * Y[1]);

		A.set(4, 0, x[2]);
		A.set(4, 1, y[2]);
		A.set(4, 2, 1.0);
		A.set(4, 3, 0.0);
		A.set(4, 4, 0.0);
		A.set(4, 5, 0.0);
		A.set(4, 6, -x[2] * X[2]);
		A.set(4, 7, -y[2] * X[2]);

		A.set(5, 0, 0.0);
		A.set(5, 1, 0.0);
		A.set(5, 2, 0.0);
		A.set(5, 3, x[2]);
		A.set(5, 4, y[2]);
		A.set(5, 5, 1.0);
		A.set(5, 6, -x[2] * Y[2]);
		A.set(5, 7, -y[2] * Y[2]);

		A.set(6, 0, x[3]);
		A.set(6, 1, y[3]);
		A.set(6, 2, 1.0);
		A.set(6, 3, 0.0);
		A.set(6, 4, 0.0);
		A.set(6, 5, 0.0);
		A.set(6, 6, -x[3] * X[3]);
		A.set(6, 7, -y[3] * X[3]);

		A.set(7, 0, 0.0);
		A.set(7, 1, 0.0);
		A.set(7, 2, 0.0);
		A.set(7, 3, x[3]);
		A.set(7, 4, y[3]);
		A.set(7, 5, 1.0);
		A.set(7, 6, -x[3] * Y[3]);
		A.set(7, 7, -y[3] * Y[3]);

		Matrix B = new Matrix(8, 1); // coordinate vector for destination
		B.set(0, 0, X[0]);
		B.set(1, 0, Y[0]);
		B.set(2, 0, X[1]);
		B.set(3, 0, Y[1]);
		B.set(4, 0, X[2]);
		B.set(5, 0, Y[2]);
		B.set(6, 0, X[3]);
		B.set(7, 0, Y[3]);

		// least-squares solution (A^T A)^-1 A^T B holds the projective parameters
		Matrix A_Transpos = A.transpose();
		// With eight equations for eight unknowns, this normal-equation solve gives the exact
		// solution whenever A is invertible.
		Matrix C = A_Transpos.multiply(A).invert();
		Matrix D = A_Transpos.multiply(B);
		Matrix R = C.multiply(D);

		// The coefficients come out in the column order of A (a, b, c, d, e, f, g, h).
		for (int i = 0; i < 8; i++) {
			homography[i] = (float) R.get(i, 0);
		}
		// The ninth coefficient is fixed to 1, which sets the scale of the transform.
		homography[8] = 1.0F;
	}

	/**
	 * Computes the homography from the corners of <tt>dst</tt> to the
	 * quadrangle <tt>dstQuad</tt> and applies it with warpFixed.
	 */
	public static void warpImage(BCImage src, BCImage dst, Point[] dstQuad) {
		// The corners of dst are listed clockwise from (0,0), using width and height rather than
		// width-1, so dstQuad must give its corners in the same order.
		Point[] srcQuad = new Point[] {
				createPoint(0, 0),
				createPoint(dst.width, 0),
				createPoint(dst.width, dst.height),
				createPoint(0, dst.height)
			};

		// computeHomography fills all nine entries.
		float[] map_matrix = new float[9];

		computeHomography(srcQuad, dstQuad, map_matrix);
		warpFixed(src, dst, map_matrix);
	}
	
	/**
	 * Fits a Crop to the given points with a RectFitter.
	 */
	public Crop buildModel(Vector points) {
		// A new RectFitter is created on every call.
		return new RectFitter().boundingRect(points);
	}
}
