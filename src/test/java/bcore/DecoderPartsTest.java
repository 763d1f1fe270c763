/*
 * Tests single decoder stages through their public entries: region search, region sampling, the
 * block codec, the quantizer, flood fill, matrix inversion and the convex hull. Every image is
 * built from ARGB pixels through CodeImages.bcImage, so each stage gets the same 3-channel b, g, r
 * layout the decoder reads.
 */
package bcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bcore.align.CodeDetector;
import bcore.api.BCImage;
import bcore.bch.BchCodec;
import bcore.decode.Quantizer;
import bcore.detect.Cluster;
import bcore.geom.FloodFill;
import bcore.geom.GeometryUtils;
import bcore.geom.Matrix;
import bcore.image.ImageUtil;
import bcore.image.Point;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Cases for the decoder's parts, each through its own public entry.
 */
public class DecoderPartsTest {

	/**
	 * Draws a centred box of one colour on white; a 0 by 0 box leaves the image all white. For
	 * width 200 and boxWidth 120 the fill covers columns 40 to 159.
	 */
	private static BCImage box(int width, int height, int boxWidth, int boxHeight, int colour) {
		int[] argb = new int[width * height];
		Arrays.fill(argb, 0xFFFFFFFF);
		for (int y = (height - boxHeight) / 2; y < (height + boxHeight) / 2; y++)
			Arrays.fill(argb, y * width + (width - boxWidth) / 2, y * width + (width + boxWidth) / 2,
				colour);
		return CodeImages.bcImage(argb, width, height);
	}

	private static Vector regions(int cols, int rows, BCImage image) {
		Vector found = new Vector();
		// An anonymous subclass with an instance initialiser sets the grid shape before
		// findRegions runs, since regions are judged against that shape.
		new CodeDetector() {{
			gridCols = cols;
			gridRows = rows;
			findRegions(image, found);
		}};
		return found;
	}

	@Test
	public void regionsMustHaveTheGridsShape() {
		// A tall box for a tall grid is kept; a square box for a wide grid is not.
		assertEquals(1, regions(20, 40, box(200, 320, 120, 240, 0xFF00FF00)).size());
		assertEquals(0, regions(40, 20, box(300, 300, 240, 240, 0xFF00FF00)).size());
	}

	@Test
	public void decodedRegionKeepsItsSamples() {
		int cell = CodeImages.CELL_PX, margin = CodeImages.MARGIN, side = CodeImages.size(cell, margin);
		int[] argb = CodeImages.argb(new byte[] {1, 1, 'a', 'b', 'c'}, 1, cell, margin);
		CodeDetector detector = new CodeDetector();
		// 273 is what Decoder1DCCC allocates for a 27 by 27 grid: 27 * 27 * 3 / 8 = 2187 / 8,
		// rounded down.
		detector.decodedChars = new char[273];
		detector.errorCapacity = 1;
		assertEquals(1, detector.decodeImage(CodeImages.bcImage(argb, side, side)));
		// Every cell but the two corner squares of the top rows.
		assertEquals(27 * 27 - 18, ((Vector) detector.regions.elementAt(0)).size());
	}

	@Test
	public void encodedBlockDecodesWithAnError() {
		BchCodec codec = new BchCodec(1);
		char[] cells = new char[126];
		// Cells 0 to 109 repeat the pattern 0, 5, 2, 7, 4, 1, 6, 3; the rest stay 0.
		for (int i = 0; i < 110; i++)
			cells[i] = (char) (i * 5 % 8);
		short[] word = new short[48], decoded = new short[48];
		// 126 cells of 3 bits make 378 bits, which fill 48 bytes with the last one partly used.
		codec.encode(cells, 0, word, 0, 0);
		// The 378 bits back into 3-bit cells, one of them changed.
		for (int i = 0; i < 378; i++)
			cells[i / 3] = (char) (cells[i / 3] << 1 & 7 | word[i / 8] >> (7 - i % 8) & 1);
		// Cell 120 holds bits 360 to 362, so flipping two of its bits changes word[45].
		cells[120] ^= 5;
		assertTrue(codec.decodeBlock(cells, 0, decoded, 0, 0));
		assertArrayEquals(Arrays.copyOf(word, 41), Arrays.copyOf(decoded, 41));
	}

	@Test
	public void quantizerForgetsTheLastImage() {
		// All white, then all red; white counts left over would move the red cluster.
		BCImage first = box(40, 40, 0, 0, 0), second = box(20, 20, 20, 20, 0xFFFF0000);
		Quantizer used = new Quantizer(new CodeDetector());
		used.quantize(first);
		assertArrayEquals(new Quantizer(new CodeDetector()).quantize(second).imageData,
			used.quantize(second).imageData);
	}

	@Test
	public void floodFillRejectsSeedOutside() {
		BCImage image = ImageUtil.createImage(ImageUtil.createSize(4, 3), 8, 1);
		// One seed lies left of column 0, the other at y 3, one past the last row of a 3-row
		// image.
		assertEquals(-1, new FloodFill().floodFill(image, -1, 0, (short) 1, new Cluster()));
		assertEquals(-1, new FloodFill().floodFill(image, 0, 3, (short) 1, new Cluster()));
	}

	@Test
	public void permutationMatrixInverts() {
		// Each row has one nonzero entry, so the inverse swaps row and column and takes the
		// reciprocal, e.g. data[0][1] = 2 gives 0.5 at [1][0].
		Matrix m = new Matrix(3, 3);
		m.data[0][1] = 2;
		m.data[1][2] = 4;
		m.data[2][0] = 1;
		assertArrayEquals(new double[][] {{0, 0, 1}, {0.5, 0, 0}, {0, 0.25, 0}}, m.invert().data);
	}

	@Test
	public void hullClosesAtItsFirstPoint() {
		Vector points = new Vector();
		// (0,1) lies on the segment from (0,0) to (0,2) and is left out of the hull; the expected
		// string repeats the first point to close it.
		for (int[] xy : new int[][] {{0, 0}, {0, 1}, {0, 2}, {2, 1}})
			points.addElement(ImageUtil.createPoint(xy[0], xy[1]));
		StringBuilder hull = new StringBuilder();
		for (Object p : GeometryUtils.convexHull(points))
			hull.append(((Point) p).x).append(',').append(((Point) p).y).append(' ');
		assertEquals("0,0 2,1 0,2 0,0 ", hull.toString());
	}
}
