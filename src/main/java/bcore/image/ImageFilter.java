/*
 * Applies per-pixel thresholds and a mean (box) blur to BCImage sample arrays, writing into a
 * destination the caller supplies. boxBlur builds a summed-area table with integralImage and reads
 * four of its entries per output pixel. adaptiveThreshold first blurs into dst, then compares each
 * source sample with that local mean and overwrites dst in place. smooth only passes its work to
 * boxBlur. Bad arguments print a message and stop the process with System.exit instead of
 * throwing.
 */
package bcore.image;

import bcore.api.BCImage;

/**
 * Thresholding and smoothing algorithms working on a single source image.
 */

public class ImageFilter extends ColorConverter
	{
	public ImageFilter()
		{
		}

	/**
	 * Type 0 writes maxVal where a sample exceeds thresh and 0 otherwise, and type 1 swaps the two
	 * outputs. Rows are walked with each image's own widthStep, so src and dst may differ in row
	 * padding.
	 */
	static public void threshold(BCImage src, BCImage dst,int thresh,int maxVal, int thresholdType)
		{
		if (thresholdType != 0 && thresholdType != 1)
			{
			System.out.println("Only BC_THRESH_BINARY and BC_THRESH_BINARY_INV supported\n");
			System.exit(0);
			}
		if (src.width != dst.width || src.height != dst.height || src.nChannels != dst.nChannels)
			{
			System.out.println("mat1 == mat2 only supported\n");
			System.exit(0);
			}
		int y;
		int x;
		int index = 0;
		int srcIdx = 0;
		if (thresholdType == 0)
			{
			for (y = 0; y < src.height; y++)
				{
				index = dst.widthStep * y;
				srcIdx = src.widthStep * y;
				for (x = 0; x < src.width; x++)
					{
					// The test is strictly greater: with thresh 127 and maxVal 255, a sample of
					// 128 becomes 255 and a sample of 127 becomes 0.
					dst.imageData[index++] = (short) ((src.imageData[srcIdx++] > thresh) ? maxVal : 0);
					}
				}
			}
		else if (thresholdType == 1)
			{
			for (y = 0; y < src.height; y++)
				{
				index = dst.widthStep * y;
				srcIdx = src.widthStep * y;
				for (x = 0; x < src.width; x++)
					{
					dst.imageData[index++] = (short) ((src.imageData[srcIdx++] > thresh) ? 0 : maxVal);
					}
				}
			}
		}

	/**
	 * boxBlur writes the windSize-wide local mean into dst, so src must be a different image to
	 * keep its samples for the comparison that follows.
	 */
	static public void adaptiveThreshold(BCImage src, BCImage dst,int maxVal, int method, int thresholdType, int windSize, int constant)
		{
		int x;
		int y;
		int index;
		if (src == dst)
			{
			System.out.println("Illegal adaptive thresholding inputs, src and dst connot be same\n");
			System.exit(0);
			}

		if (method != 0)
			{
			System.out.println("Illegal adaptive thresholding method\n");
			System.exit(0);
			}
		if (windSize <= 1 || (windSize & 1) == 0)
			{
			System.out.println("CV_StsOutOfRange, Neighborhood size must be >=3 and odd (3, 5, 7, ...)\n");
			System.exit(0);
			}
		int idx = 0;
		// The lookup is indexed by sample minus mean plus 255. For 8-bit samples that index is 0
		// to 510, which fits in the 768 entries.
		short[] tabNeg = new short[256 + 512];

		boxBlur(src, dst, windSize);
		if (thresholdType == 0)
			{
			for (idx = 0; idx < 256 + 512; idx++)
				{
				// The output is maxVal when src > mean - constant. With constant 5 and mean 100, a
				// sample of 96 gives a difference of -4, which is above -5, so it becomes maxVal;
				// a sample of 95 gives -5 and becomes 0.
				tabNeg[idx] = (short) ((idx - 255 > -constant) ? maxVal : 0);
				}
			}
		else if (thresholdType == 1)
			{
			for (idx = 0; idx < 256 + 512; idx++)
				{
				tabNeg[idx] = (short) ((idx - 255 > -constant) ? 0 : maxVal);
				}
			}
		else
			{
			System.out.println("illegal threshold_type\n");
			System.exit(0);
			}
		for (y = 0; y < src.height; y++)
			{
			index = src.widthStep * y;
			for (x = 0; x < src.width; x++)
				{
				// One index addresses both arrays, so src and dst need the same widthStep.
				dst.imageData[index] = (short) (tabNeg[src.imageData[index] - dst.imageData[index] + 255]);
				index++;
				}
			}
		}

	static public int[] integralImage(BCImage src)
		{
		// the returned sum table has (1+width)*(1+height) entries and a row
		// step of 1+width
		int x;
		int y;
		int pixelsum = 0;
		int w = (src.width);
		int h = (src.height);
		int[] dstSum = new int[(w + 1) * (h + 1)];

		if (src.nChannels != 1)
			{
			System.out.println("Only single Channel image supported in integral image\n");
			System.exit(0);
			}
		// setting first row and column
		for (y = 0; y < h + 1; y++)
			dstSum[(w + 1) * y] = 0;
		for (x = 0; x < w + 1; x++)
			dstSum[x] = 0;
		int idx = 0;
		int sidx = 0;
		int srcIdx = 0;
		for (y = 0; y < h; y++)
			{
			srcIdx = y * src.widthStep;
			pixelsum = 0;
			// idx starts at column 1 of row y+1. Each entry adds the running row sum to the entry
			// directly above it. For the 2x2 image [1,2;3,4], table row 1 becomes 0,1,3 and row 2
			// becomes 0,4,10.
			idx = ((y + 1) * (w + 1) + 1);
			for (x = 0; x < w; x++)
				{
				pixelsum += src.imageData[srcIdx];
				sidx = idx - (w + 1);
				dstSum[idx] = dstSum[sidx] + pixelsum;
				idx++;
				srcIdx++;
				}
			}
		return dstSum;
		}

	static public void boxBlur(BCImage src, BCImage dst, int kSize)
		{
		int x;
		int y;
		if (kSize % 2 != 1)
			{
			System.out.println("kernel size " + kSize + " is not odd in imageMean\n");
			System.exit(0);
			}
		// k2 is the half-width of the window: kSize 3 gives 1.
		int k2 = (kSize - 1) / 2;
		int[] sum = integralImage(src);
		int w = src.width;
		int h = src.height;
		int ptA;
		int ptB;
		int ptC;
		int ptD;
		int topOffset;
		int Y1;
		int Y2;
		int bottomOffset;

		// From here on, w and h are the dimensions of the sum table, one larger than the image in
		// each direction.
		w += 1;
		h += 1;
		int index = 0;
		for (y = 0; y < h - 1; y++)
			{
			index = dst.widthStep * y;
			// starting and ending row
			Y1 = y - k2;
			Y2 = y + 1 + k2;
			// Windows are clipped at the borders, and dy*dx counts only the pixels left inside.
			// With kSize 3, pixel (0,0) averages 2x2 = 4 pixels, not 9.
			if (Y1 < 0)
				{
				Y1 = 0;
				}
			if (Y2 > h - 1)
				{
				Y2 = h - 1;
				}
			bottomOffset = w * Y2;
			topOffset = w * Y1;
			int dy = Y2 - Y1;
			for (x = 0; x < w - 1; x++)
				{
				int X1 = x - k2;
				int X2 = x + k2 + 1;
				if (X1 < 0)
					{
					X1 = 0;
					}
				if (X2 > w - 1)
					{
					X2 = w - 1;
					}
				int dx = X2 - X1;
				ptA = topOffset + X1;
				ptB = topOffset + X2;
				ptC = bottomOffset + X1;
				ptD = bottomOffset + X2;

				// D - C - B + A is the window total by inclusion-exclusion. The integer division
				// truncates the mean.
				dst.imageData[index++] = (short) ((sum[ptD] - sum[ptC] - sum[ptB] + sum[ptA]) / (dy * dx));
				}
			}
		}

	/**
	 * Only type 1 with equal window sizes is carried out, as a box blur of that size.
	 */
	static public void smooth(BCImage src, BCImage dst, int smoothtype,int windSizeX, int windSizeY)
		{
		if (1 != smoothtype && 2 != smoothtype || windSizeX != windSizeY)
			{
			System.out.println("Either type not equal to 1 for BC_BLUR or windowSizeX is not equal to windowSizeX\n");
			System.exit(0);
			}
		if (smoothtype == 1)
			{
			boxBlur(src, dst, windSizeX);
			}
		else
			{
			System.out.println("Smooth other than image blur not implemented");
			System.exit(0);
			}
		}
	}
