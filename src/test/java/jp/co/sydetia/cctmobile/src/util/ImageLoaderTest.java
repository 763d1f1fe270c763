/*
 * Checks that a code picture survives the trip through an Android bitmap: ImageLoader must give
 * the same b, g, r bytes that CodeImages builds straight from the ARGB pixels, and the decoder
 * must read the payload back.
 */
package jp.co.sydetia.cctmobile.src.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import bcore.CodeImages;
import bcore.api.BCCode1DCCC;
import bcore.api.BCDecoder1DCCC;
import bcore.api.BCImage;

import jp.co.sydetia.cctmobile.src.Scans;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

	@Test
	public void aBitmapOfACodeKeepsItsColoursAndDecodes() {
		byte[] payload = Scans.part(2, 1, "through a bitmap".getBytes());
		Bitmap bitmap = Scans.picture(payload);
		int side = bitmap.getWidth();
		BCImage image = new ImageLoader().LoadJpgImage_jni(bitmap);

		// Recomputing gives the pixels the bitmap was made from, since argb tries its paddings in
		// the same fixed seed order on each call.
		int[] argb = CodeImages.argb(payload, CodeImages.LEVEL, CodeImages.CELL_PX, CodeImages.MARGIN);
		assertArrayEquals(CodeImages.bcImage(argb, side, side).imageData, image.imageData);
		BCCode1DCCC[] codes = new BCDecoder1DCCC().DecodeImage(image);
		assertEquals(1, codes.length);
		assertEquals("through a bitmap", new String(codes[0]._data));
		assertEquals(2, codes[0]._numFiles);
	}
}
