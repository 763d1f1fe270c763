package bcore.align;

import bcore.api.BCImage;
import bcore.image.ImageUtil;

/**
 * Labels colour pixels with the nearest of the eight code colours, in BCCode1DCCC label order.
 */
public class Sampler {

	private static final int[][] COLORS = {
		{0, 0, 0}, {255, 255, 255}, {255, 0, 0}, {0, 255, 0},
		{0, 0, 255}, {255, 255, 0}, {0, 255, 255}, {255, 0, 255}};

	ColorPoint[] references = new ColorPoint[COLORS.length];

	public Sampler() {
		reset();
	}

	/**
	 * Restores the reference colours.
	 */
	public void reset() {
		for (int i = 0; i < COLORS.length; i++)
			references[i] = new ColorPoint(this, COLORS[i][0], COLORS[i][1], COLORS[i][2], i);
	}

	/**
	 * Src holds b, g, r per pixel; dst gets one label per pixel.
	 */
	public void convert(BCImage src, BCImage dst) {
		ColorPoint pixel = new ColorPoint(this, 0, 0, 0);
		for (int y = 0; y < src.height; y++) {
			int sofs = ImageUtil.pixelOffset(src, y, 0);
			int dofs = ImageUtil.pixelOffset(dst, y, 0);
			for (int x = 0; x < src.width; x++, sofs += 3) {
				pixel.blue = src.imageData[sofs];
				pixel.green = src.imageData[sofs + 1];
				pixel.red = src.imageData[sofs + 2];
				ColorPoint best = references[0];
				float bestDist = Float.MAX_VALUE;
				for (int i = 0; i < references.length; i++) {
					float d = pixel.distanceTo(references[i]);
					if (d < bestDist) { bestDist = d; best = references[i]; }
				}
				dst.imageData[dofs + x] = (short) best.label;
			}
		}
	}
}
