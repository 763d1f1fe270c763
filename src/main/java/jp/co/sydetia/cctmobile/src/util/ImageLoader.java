package jp.co.sydetia.cctmobile.src.util;

import android.graphics.Bitmap;

import bcore.api.BCImage;
import bcore.image.ImageUtil;
import bcore.image.PixelWriter;

/**
 * Turns a bitmap into the decoder's image.
 */
public class ImageLoader {

	/**
	 * A 3-channel BCImage of the bitmap's pixels, b, g, r per pixel.
	 */
	public BCImage LoadJpgImage_jni(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		BCImage image = ImageUtil.createImage(ImageUtil.createSize(width, height), 8, 3);
		PixelWriter.writePixels(pixels, image);
		return image;
	}
}
