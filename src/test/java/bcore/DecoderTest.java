/*
 * Draws codes with CodeImages and reads them back through BCDecoder1DCCC, checking the part count,
 * part number and data. The cases cover 24-bit and palette BMP files, loaded from the class path
 * and from a stream that returns short reads, codes in all four quarter turns, cells changed
 * within the correction limit, and images that must give no code. Both BMP tests assign the static
 * ImageOps.resourceLoader before loading.
 */
package bcore;

import static org.junit.Assert.assertEquals;

import bcore.api.BCCode1DCCC;
import bcore.api.BCDecoder1DCCC;
import bcore.api.BCImage;
import bcore.geom.ResourceReader;
import bcore.image.BmpLoader;
import bcore.image.ImageOps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class DecoderTest {

	private static final int CELL = CodeImages.CELL_PX, MARGIN = CodeImages.MARGIN;
	private static final int SIDE = CodeImages.size(CELL, MARGIN);
	// Part 2 of 3; its outline is found in every turn.
	private static final byte[] PAYLOAD = payload(3, 2, "colour grid code test, part two of three");

	/**
	 * Byte 0 is the part count and byte 1 the part number, the header Decoder1DCCC copies into
	 * _numFiles and _fileIdx.
	 */
	private static byte[] payload(int parts, int part, String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		byte[] payload = new byte[data.length + 2];
		payload[0] = (byte) parts;
		payload[1] = (byte) part;
		System.arraycopy(data, 0, payload, 2, data.length);
		return payload;
	}

	private static BCCode1DCCC[] decode(int[] argb, int side) {
		return new BCDecoder1DCCC().DecodeImage(CodeImages.bcImage(argb, side, side));
	}

	/**
	 * Payload bytes are masked to 0 to 255 before comparing, since _data holds chars while Java
	 * bytes are signed.
	 */
	private static void assertDecodes(byte[] payload, BCCode1DCCC[] codes) {
		assertEquals(1, codes.length);
		assertEquals(payload[0], codes[0]._numFiles);
		assertEquals(payload[1], codes[0]._fileIdx);
		char[] data = new char[payload.length - 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (char) (payload[i + 2] & 0xFF);
		assertEquals(new String(data), new String(codes[0]._data));
	}

	/**
	 * A BMP, bottom row first with rows padded to 4 bytes: 24-bit, or 8-bit through a palette of
	 * the picture's colours.
	 */
	private static byte[] bmp(int[] argb, int side, boolean indexed) {
		// Sorting the distinct colours lets binarySearch below find each pixel's palette index;
		// the code pictures use at most eight colours, well inside an 8-bit index.
		int[] palette = indexed ? Arrays.stream(argb).distinct().sorted().toArray() : new int[0];
		// Rows round up to a multiple of 4 bytes: a 250-pixel side at 24 bits is 750 bytes, padded
		// to 752, while the default side of 248 gives 744 and needs no padding.
		int bpp = indexed ? 1 : 3, row = (side * bpp + 3) / 4 * 4, start = 54 + 4 * palette.length;
		byte[] out = new byte[start + row * side];
		// Pairs of byte offset and value for the BMP header: the signature, file size, pixel data
		// start, info header size 40, width, height, one plane, bits per pixel, image size and
		// palette count.
		int[] header = {0, 'B' | 'M' << 8, 2, out.length, 10, start, 14, 40, 18, side, 22, side, 26, 1,
			28, 8 * bpp, 34, row * side, 46, palette.length};
		// Each value goes out as four little-endian bytes; |= lets a two-byte field's zero upper
		// bytes overlap the next field without clearing it.
		for (int h = 0; h < header.length; h += 2)
			for (int b = 0; b < 4; b++)
				out[header[h] + b] |= (byte) (header[h + 1] >> (8 * b));
		for (int i = 0; i < palette.length; i++)
			for (int b = 0; b < 3; b++)
				out[54 + 4 * i + b] = (byte) (palette[i] >> (8 * b));
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++) {
				// BMP rows run from the bottom, so file row y takes picture row side - 1 - y.
				int p = argb[(side - 1 - y) * side + x], o = start + y * row + x * bpp;
				if (indexed)
					out[o] = (byte) Arrays.binarySearch(palette, p);
				else
					for (int b = 0; b < 3; b++)
						out[o + b] = (byte) (p >> (8 * b));
			}
		return out;
	}

	@Test
	public void bmpFromClassPathDecodes() throws Exception {
		// An odd margin makes the rows need padding.
		int side = CodeImages.size(CELL, MARGIN + 1);
		int[] argb = CodeImages.argb(PAYLOAD, 1, CELL, MARGIN + 1);
		ImageOps.resourceLoader = new ResourceReader();
		// The files go beside the test class, whose folder is /bcore on the class path, so
		// loadImage finds them by that name.
		File dir = new File(DecoderTest.class.getResource("DecoderTest.class").toURI()).getParentFile();
		for (boolean indexed : new boolean[] {false, true}) {
			File file = new File(dir, "code" + (indexed ? 8 : 24) + ".bmp");
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(bmp(argb, side, indexed));
			}
			try {
				BCImage image = BmpLoader.loadImage("/bcore/" + file.getName());
				assertDecodes(PAYLOAD, new BCDecoder1DCCC().DecodeImage(image));
			} finally {
				// Deleting in finally removes the file even when decoding fails.
				file.delete();
			}
		}
	}

	@Test
	public void bmpReadInPiecesDecodes() {
		int[] argb = CodeImages.argb(PAYLOAD, 1, CELL, MARGIN);
		for (boolean indexed : new boolean[] {false, true}) {
			byte[] bytes = bmp(argb, SIDE, indexed);
			// A stream that hands out at most 10 bytes a read, as a compressed one may give less
			// than asked.
			ImageOps.resourceLoader = new ResourceReader() {
				@Override
				public InputStream open(String name) {
					return new ByteArrayInputStream(bytes) {
						@Override
						public int read(byte[] b, int off, int len) {
							return super.read(b, off, Math.min(len, 10));
						}
					};
				}
			};
			// This loader ignores the name; every open returns the same bytes.
			assertDecodes(PAYLOAD, new BCDecoder1DCCC().DecodeImage(BmpLoader.loadImage("code.bmp")));
		}
	}

	@Test
	public void turnedCodesDecode() {
		int[] argb = CodeImages.argb(PAYLOAD, CodeImages.LEVEL, CELL, MARGIN);
		// Each pass turns the array a further quarter turn, covering 0, 90, 180 and 270 degrees.
		for (int turn = 0; turn < 4; turn++, argb = CodeImages.turn(argb, SIDE))
			assertDecodes(PAYLOAD, decode(argb, SIDE));
	}

	@Test
	public void changedCellsAreCorrected() {
		int[] argb = CodeImages.argb(PAYLOAD, 1, CELL, MARGIN);
		// Four cells of chunk 0, the one holding the header: cell index i lies at row (i - 63) /
		// 27 + 3, column (i - 63) % 27, and chunk 0 holds the indexes 10s and 10s + 1.
		for (int i : new int[] {210, 311, 420, 531}) {
			int y = MARGIN + ((i - 63) / 27 + 3) * CELL, x = MARGIN + (i - 63) % 27 * CELL;
			// Each chosen cell is repainted magenta, or cyan when it already is magenta, so every
			// one of the four cells truly changes.
			int colour = argb[y * SIDE + x] == 0xFFFF00FF ? 0xFF00FFFF : 0xFFFF00FF;
			for (int dy = 0; dy < CELL; dy++)
				Arrays.fill(argb, (y + dy) * SIDE + x, (y + dy) * SIDE + x + CELL, colour);
		}
		assertDecodes(PAYLOAD, decode(argb, SIDE));
	}

	@Test
	public void noCodeGivesEmptyArray() {
		int sum = 0;
		for (byte b : PAYLOAD)
			sum += b & 0xFF;
		// A sum one too high gives the code a wrong checksum, which must yield no result rather
		// than wrong data.
		assertEquals(0, decode(CodeImages.argb(PAYLOAD, sum + 1, 1, CELL, MARGIN), SIDE).length);

		// A coloured square with no code in it.
		int[] argb = new int[SIDE * SIDE];
		Arrays.fill(argb, 0xFFFFFFFF);
		for (int y = MARGIN; y < SIDE - MARGIN; y++)
			Arrays.fill(argb, y * SIDE + MARGIN, (y + 1) * SIDE - MARGIN, 0xFF00FF00);
		assertEquals(0, decode(argb, SIDE).length);
	}
}
