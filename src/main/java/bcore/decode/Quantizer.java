/*
 * Sorts the pixels of an image into four groups by clustering them in a 128 by 128 histogram of
 * their second and third stored values. quantize calls buildHistogram and then clusterBins.
 * clusterBins runs up to three rounds of count-weighted k-means with four centroids and labels
 * each non-empty bin with its nearest centroid. quantize then writes one value per pixel from its
 * bin's label. The histogram and label arrays belong to the instance and are refilled on each
 * call.
 */
package bcore.decode;

import bcore.api.BCImage;
import bcore.image.ImageOps;

import java.util.Arrays;

public class Quantizer extends ImageOps {
	private static final int levelCount = 3;
	int[] histogram = null;
	short[] binLabels = null;
	final int dimension;
	final int shiftBits;
	final int bitsPerAxis;
	RegionDecoder config;

	public Quantizer (RegionDecoder config) {
		this.dimension = 128;
		this.bitsPerAxis = 7;
		this.shiftBits = 6;
		this.config = config;
		this.histogram = new int[this.dimension * this.dimension];
		this.binLabels = new short[this.dimension * this.dimension];
	}

	private void buildHistogram (BCImage img) {
		// 8 / 7 is 1 in integer division, so values from 0 to 255 halve into the 0 to 127 range of
		// a histogram axis.
		int shift = 8 / this.bitsPerAxis;

		if (2 < 1 || 2 > 4) {
			System.out
					.println("Num bins " + this.dimension + " not supported by quantization\n");
			System.exit(0);
		}

		int h = img.height;
		int w = img.width;

		// Counts start from zero for each image.
		Arrays.fill(this.histogram, 0);

		for (int y = 0; y < h; y++) {
			int ptr = pixelOffset(img, y, 0);

			for (int x = 0; x < w; x++) {
				/* Get pixels */
				{
					/* Skip the first channel */
					ptr++;
					// Each pixel takes three entries; the two kept values pick row and column,
					// e.g. 200 and 31 give bin 100 * 128 + 15 = 12815.
					int r = img.imageData[ptr++] >> shift;
					int g = img.imageData[ptr++] >> shift;

					this.histogram[(r << this.bitsPerAxis) + g]++;
				}
			}
		}
	}

	private void clusterBins () {
		Centroid[] centroids = new Centroid[4];

		for (int i = 0; i < centroids.length; i++) {
			centroids[i] = new Centroid();
		}
		// The starting centers are all integers: centroid 0 at (64, 64), centroid 1 at (68, 61),
		// centroid 2 at (59, 61), centroid 3 at (64, 69).
		centroids[0].setCenter(this.dimension / 2, this.dimension / 2);

		centroids[1].setCenter((111 / 12 + this.dimension) / 2, (this.dimension - 64 / 12) / 2);
		centroids[2].setCenter((this.dimension - 111 / 12) / 2, (this.dimension - 64 / 12) / 2);
		centroids[3].setCenter(this.dimension / 2, (this.dimension / 12 + this.dimension) / 2);

		// At most three rounds, ending early when no centroid's updateCenter returns true.
		for (int i = 0; i < 3; i++) {
			/* Assign clusters for each bin */
			int index = 0;

			for (int y = 0; y < this.dimension; y++) {
				for (int x = 0; x < this.dimension; x++, index++) {
					if (this.histogram[index] == 0) {
						continue;
					}
					int minDist = Integer.MAX_VALUE;
					int minI = 0;

					for (int k = 0; k < centroids.length; k++) {
						// centerX is matched to the row y and centerY to the column x; only a
						// strictly smaller distance wins, so ties go to the lower centroid index.
						int dist = (centroids[k].centerX - y) * (centroids[k].centerX - y) + (centroids[k].centerY - x) * (centroids[k].centerY - x);

						if (dist < minDist) {
							minDist = dist;
							minI = k;
						}
					}
					// Sums are weighted by the bin's pixel count.
					centroids[minI].sumX += this.histogram[index] * y;
					centroids[minI].sumY += this.histogram[index] * x;
					centroids[minI].count += this.histogram[index];
				}
			}

			/* Update cluster centers */
			int anyNew = 0;

			for (int k = 0; k < centroids.length; k++) {
				if (centroids[k].updateCenter()) {
					anyNew = 1;
				}
			}
			if (anyNew == 0) {
				break;
			}
		}

		/* Assign all the histogram bins to a centroid */
		int index = 0;

		for (int y = 0; y < this.dimension; y++) {
			for (int x = 0; x < this.dimension; x++, index++) {
				// Empty bins keep whatever label they had before, but no pixel of this image falls
				// in one.
				if (this.histogram[index] == 0) {
					continue;
				}
				int minDist = Integer.MAX_VALUE;
				int minI = 0;

				for (int k = 0; k < centroids.length; k++) {
					int dist = (centroids[k].centerX - y) * (centroids[k].centerX - y) + (centroids[k].centerY - x) * (centroids[k].centerY - x);

					if (dist < minDist) {
						minDist = dist;
						minI = k;
					}
				}
				this.binLabels[index] = (short) minI;
			}
		}
	}

	public BCImage quantize (BCImage src) {
		BCImage dst = this.createImage(getSize(src), 8, 1);

		int w;
		int h;
		w = src.width;
		h = src.height;

		buildHistogram(src);
		clusterBins();

		int shift = 8 / this.bitsPerAxis;

		if (2 < 1 || 2 > 4) {
			System.out
					.println("Num bins " + this.dimension + " not supported by quantization\n");
			System.exit(0);
		}

		for (int y = 0; y < h; y++) {
			int ptr0 = pixelOffset(src, y, 0);
			int ptr = pixelOffset(dst, y, 0);

			for (int x = 0; x < w; x++) {
				int r;
				int g;

				/* Skip the first channel */
				ptr0++;
				r = src.imageData[ptr0++] >> shift;
				g = src.imageData[ptr0++] >> shift;
				// Same bin index as buildHistogram, so the label always belongs to a bin this
				// image filled.
				int val = this.binLabels[(r << this.bitsPerAxis) + g];

				// Labels 1 to 3 become 50, 100 and 150; label 0 writes nothing and only moves ptr
				// on.
				switch (val) {
					case 1:
						dst.imageData[ptr++] = 50;
						break;
					case 2:
						dst.imageData[ptr++] = 100;
						break;
					case 3:
						dst.imageData[ptr++] = 150;
						break;
					default:
						ptr++;
						break;
				}
			}
		}
		return dst;
	}
}
