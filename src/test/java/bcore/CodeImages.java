package bcore;

import bcore.align.CodeDetector;
import bcore.align.RegionFinder;
import bcore.api.BCImage;
import bcore.image.ImageUtil;
import bcore.image.PixelWriter;

import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

/**
 * Draws colour grid codes as ../shared/PROJECT.md describes them, with its own Reed-Solomon
 * encoder over GF(64).
 */
public class CodeImages {

	// Defaults that decode reliably, every turn included: level 1, 8-pixel cells, 16-pixel margin.
	public static final int LEVEL = 1, CELL_PX = 8, MARGIN = 16;

	private static final int GRID = 27, CHUNKS = 5, WORD = 63;
	// Cell colours in label order: black, white, red, green, blue, yellow, cyan, magenta.
	private static final int[] RGB = {0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00,
		0x00FFFF, 0xFF00FF};
	private static final int[] EXP = new int[2 * WORD], LOG = new int[64];

	static {
		for (int i = 0, x = 1; i < WORD; i++, x = (x << 1) ^ ((x & 32) != 0 ? 0x43 : 0)) {
			EXP[i] = EXP[i + WORD] = x;
			LOG[x] = i;
		}
	}

	public static int size(int cellPx, int margin) {
		return GRID * cellPx + 2 * margin;
	}

	/**
	 * ARGB pixels of a code holding payload (byte 0 the part count, byte 1 the part number, then
	 * data) at error-correction level 1, 2 or 3, with a white margin round the grid.
	 */
	public static int[] argb(byte[] payload, int level, int cellPx, int margin) {
		int sum = 0;
		for (byte b : payload)
			sum += b & 0xFF;
		return argb(payload, sum, level, cellPx, margin);
	}

	/**
	 * Same, with the payload sum given, so a test can write a wrong one. Of the first 32 paddings
	 * it keeps one whose outline the decoder's corner search finds in the most quarter turns,
	 * upright first.
	 */
	static int[] argb(byte[] payload, int sum, int level, int cellPx, int margin) {
		int side = size(cellPx, margin), bestFound = -1;
		int[] best = null;
		for (int seed = 0; seed < 32 && bestFound < 4; seed++) {
			int[] pixels = draw(labels(payload, sum, level, seed), cellPx, margin);
			int found = 0;
			for (int t = 0, p[] = pixels; t < 4 && (t == 0 || found > 0); t++, p = turn(p, side)) {
				Vector corners = new Vector();
				new RegionFinder(new CodeDetector()).findQuads(bcImage(p, side, side), corners, GRID, GRID);
				found += corners.isEmpty() ? 0 : 1;
			}
			if (found > bestFound) {
				best = pixels;
				bestFound = found;
			}
		}
		return best;
	}

	/**
	 * The picture turned a quarter turn clockwise.
	 */
	static int[] turn(int[] argb, int side) {
		int[] out = new int[argb.length];
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				out[x * side + side - 1 - y] = argb[y * side + x];
		return out;
	}

	private static int[] labels(byte[] payload, int sum, int level, long seed) {
		int dataSyms = WORD - 8 * level;
		byte[] stream = new byte[CHUNKS * dataSyms * 6 / 8 + 1];
		if (payload.length + 8 >= stream.length)
			throw new IllegalArgumentException("payload too long: " + payload.length);
		// Unused bits get varied values: a run of black cells would break the outline.
		new Random(seed).nextBytes(stream);
		for (int i = 0; i < 4; i++) {
			stream[i] = (byte) (payload.length >> (8 * i));
			stream[4 + i] = (byte) (sum >> (8 * i));
		}
		System.arraycopy(payload, 0, stream, 8, payload.length);

		int[] labels = new int[GRID * GRID];
		for (int r = 24; r < GRID; r++)
			for (int c = 0; c < GRID; c++)
				labels[r * GRID + c] = 3;
		for (int r = 0; r < 3; r++)
			for (int c = 0; c < 3; c++) {
				labels[r * GRID + c] = 2;
				labels[r * GRID + GRID - 1 - c] = 4;
			}
		for (int k = 0; k < CHUNKS; k++) {
			int[] word = new int[WORD];
			for (int s = 0; s < dataSyms; s++) {
				int bit = (k * dataSyms + s) * 6;
				for (int b = 0; b < 6; b++, bit++)
					word[s] = word[s] << 1 | (stream[bit >> 3] >> (7 - (bit & 7))) & 1;
			}
			encode(word, dataSyms);
			for (int s = 0; s < WORD; s++) {
				int cell = 10 * s + 2 * k;
				labels[cellPos(cell)] = word[s] >> 3;
				labels[cellPos(cell + 1)] = word[s] & 7;
			}
		}
		return labels;
	}

	private static int[] draw(int[] labels, int cellPx, int margin) {
		int side = size(cellPx, margin);
		int[] pixels = new int[side * side];
		Arrays.fill(pixels, 0xFFFFFFFF);
		for (int i = 0; i < labels.length; i++)
			for (int y = 0; y < cellPx; y++)
				for (int x = 0; x < cellPx; x++)
					pixels[(margin + i / GRID * cellPx + y) * side + margin + i % GRID * cellPx + x] =
						0xFF000000 | RGB[labels[i]];
		return pixels;
	}

	/**
	 * A 3-channel BCImage, b, g, r per pixel.
	 */
	public static BCImage bcImage(int[] argb, int width, int height) {
		BCImage img = ImageUtil.createImage(ImageUtil.createSize(width, height), 8, 3);
		PixelWriter.writePixels(argb, img);
		return img;
	}

	/**
	 * Grid position, row * 27 + column, of cell index i in the decoder's reading order.
	 */
	private static int cellPos(int i) {
		return i < 63 ? (i / 21) * GRID + i % 21 + 3 : (i - 63 + 3 * GRID);
	}

	/**
	 * Fills word[dataSyms..62] with the parity of word[0..dataSyms-1] (highest power first),
	 * generator roots alpha^0 upward.
	 */
	private static void encode(int[] word, int dataSyms) {
		int parity = WORD - dataSyms;
		int[] gen = {1};
		for (int i = 0; i < parity; i++) {
			int[] next = new int[gen.length + 1];
			for (int j = 0; j < gen.length; j++) {
				next[j] ^= gen[j];
				next[j + 1] ^= mul(gen[j], EXP[i]);
			}
			gen = next;
		}
		int[] rem = word.clone();
		for (int i = 0; i < dataSyms; i++)
			for (int j = 1; j < gen.length && rem[i] != 0; j++)
				rem[i + j] ^= mul(gen[j], rem[i]);
		System.arraycopy(rem, dataSyms, word, dataSyms, parity);
	}

	private static int mul(int a, int b) {
		return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
	}
}
