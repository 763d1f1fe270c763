/*
 * Finds and reads a colour grid code in an image with one value per pixel. locateCode tries many
 * pairs of top-left and bottom-right corners. For each pair, collectSamples first calls
 * decodeRegion, which uses readChunk to gather interleaved chunks of cell samples into a shared
 * char buffer; the codec decodes them into a byte buffer that starts with an eight-byte header
 * holding the payload length and checksum. Only when that header and checksum hold are all grid
 * cells sampled into the caller's vector and the text copied into the RegionDecoder's
 * decodedChars. alignImage, called separately, rotates or mirrors the image so the red corner
 * marker ends up top-left and the blue one top-right.
 */
package bcore.align;

import bcore.api.BCCode1DCCC;
import bcore.api.BCImage;
import bcore.bch.BchCodec;
import bcore.decode.RegionDecoder;
import bcore.geom.GeometryUtils;
import bcore.geom.ImageProcessor;
import bcore.image.Point;
import bcore.image.Rect;

import java.util.Vector;

public class GridSampler extends ImageProcessor {

    private static final int MARGIN = 3;
    private static final int FRAME_HEIGHT = 6;
    private static final int HEADER_BYTES = 8;
    private static final int CHUNK_SIZE = 126;
    /**
     * One codec is shared by every GridSampler; each constructor resets its error capacity, so the
     * most recently built sampler's capacity applies to all instances.
     */
    private static BchCodec codec = null;

    /**
     * Next free slot in charBuffer; decodeRegion resets it to 0 and readChunk advances it by two
     * per cell pair, so chunk b fills slots 126*b to 126*b+125 when chunks are read in order.
     */
    int charIndex;
    private final int passes = 2;
    private final int samplesPerChunk = CHUNK_SIZE;
    int gridMargin = MARGIN;

    private RegionDecoder config;
    private int scheme;
    int totalCells;
    int dataRows;
    int rowStride;
    int columnOffset;
    int dataBitsPerChunk;
    int cellStep;
    int maxBytes;
    char[] charBuffer;

    public GridSampler(RegionDecoder config, int scheme) {
        this.config = config;
        this.scheme = scheme;
        this.gridMargin = MARGIN;
        this.totalCells = this.config.gridCols * this.config.gridRows;

        if (codec == null) {
            codec = new BchCodec(this.config.errorCapacity);
        } else {
            codec.setErrorCapacity(this.config.errorCapacity);
        }
        // For the default 27x27 grid this gives dataRows 21, rowStride 63 (the cells of rows 0-2
        // between the corner squares) and cellStep 729/126 = 5.
        this.dataRows = this.config.gridRows - FRAME_HEIGHT;
        this.rowStride = this.dataRows * MARGIN;
        // With a 27x27 grid, 18 equals 3*27 minus rowStride, so readChunk maps the first cell
        // after the top band (cellIdx 63) to row 3, column 0.
        this.columnOffset = 18;
        this.dataBitsPerChunk = codec.messageSymbols * 6;
        this.cellStep = this.totalCells / CHUNK_SIZE;
        // Largest payload decodeRegion accepts: the bits of cellStep chunks in whole bytes, less
        // the header; with cellStep 5 and 96 bits per chunk, 5*96/8 - 8 = 52.
        this.maxBytes = (this.cellStep * this.dataBitsPerChunk / 8) - HEADER_BYTES;
        // Sized to the cell count, which leaves room for cellStep full chunks of 126 samples (630
        // of 729 slots for 27x27).
        this.charBuffer = new char[this.totalCells];
    }

    /**
     * Accepts a corner pair only if decodeRegion succeeds, so a failing candidate adds nothing to
     * sampleVec.
     */
    boolean collectSamples(int x0, int y0, int x1, int y1, BCImage src, Vector sampleVec, short[] byteBuf) {
        if (!decodeRegion(x0, y0, x1, y1, src, byteBuf)) {
            return false;
        }
        for (int y = 0; y < this.config.gridRows; y++) {
            // Maps the grid row linearly onto y0..y1: row 0 gives y0 and the last row gives y1;
            // with y0 10, y1 270 and 27 rows, row 13 gives 10 + 260*13/26 = 140.
            int py = ((y1 - y0) * y) / (this.config.gridRows - 1);
            int py2 = py + y0;
            if (py2 < 0) {
                py2 = 0;
            }
            if (py2 >= src.height) {
                py2 = src.height - 1;
            }
            int rowBase = pixelOffset(src, py2, 0);
            for (int x = 0; x < this.config.gridCols; x++) {
                // Keeps every cell in row 3 and below, but in rows 0-2 only columns 3 to
                // gridCols-4, which skips the top-left and top-right 3x3 squares; a 27x27 grid
                // adds 729 - 18 = 711 values.
                if (y >= MARGIN || (x >= MARGIN && x <= (this.config.gridCols - MARGIN) - 1)) {
                    int px = ((x1 - x0) * x) / (this.config.gridCols - 1);
                    int px2 = px + x0;
                    if (px2 < 0) {
                        px2 = 0;
                    }
                    if (px2 >= src.width) {
                        px2 = src.width - 1;
                    }
                    // Reads one value per pixel; the Integer holds the raw value at that position.
                    sampleVec.addElement(new Integer(src.imageData[px2 + rowBase]));
                }
            }
        }
        // Returns true whenever the vector holds anything, including elements it held before this
        // call.
        return sampleVec.size() != 0;
    }

    /**
     * Reads chunk 0 to get the header (bytes 0-3 give the payload length, bytes 4-7 the checksum)
     * and then reads more chunks until header plus payload are covered. It then checks the byte
     * sum and copies the payload into config.decodedChars, which must already exist and hold at
     * least expectedLen entries.
     */
    boolean decodeRegion(int x0, int y0, int x1, int y1, BCImage src, short[] outBuf) {
        // Resetting charIndex puts chunk b at charBuffer offset 126*b, the same offset readChunk
        // passes to the codec.
        this.charIndex = 0;
        int height = y1 - y0;
        int width = x1 - x0;
        if (!readChunk(createRect(x0, y0, width, height), 0, src, outBuf)) {
            return false;
        }
        int expectedLen = GeometryUtils.packBytes(outBuf[0], outBuf[1], outBuf[2], outBuf[3]);
        // Rejecting lengths above maxBytes also keeps the number of chunks read at or below
        // cellStep, so charBuffer never overflows.
        if (expectedLen <= 0 || expectedLen > this.maxBytes) {
            return false;
        }
        int checkSum = GeometryUtils.packBytes(outBuf[4], outBuf[5], outBuf[6], outBuf[7]);
        // The checksum is compared below with the plain sum of the payload values; with values of
        // 0..255 that sum lies between 0 and 255*expectedLen.
        if (checkSum < 0 || checkSum > expectedLen * 255) {
            return false;
        }
        // Chunks needed for header plus payload. For example, 20 bytes with dataBitsPerChunk 96 gives
        // (28*8)/96 + 1 = 3.
        int blockCount = (((expectedLen + HEADER_BYTES) * 8) / this.dataBitsPerChunk) + 1;
        // Stops at blockCount or as soon as the decoded bits already cover header plus payload.
        // With 16 bytes and 96 bits per chunk, blockCount is 3, but chunkIdx 2 stops because 192/8
        // = 24 >= 24, so only chunks 0 and 1 are read. Because expectedLen <= maxBytes, the second
        // test fires by chunkIdx = cellStep at the latest.
        int chunkIdx = 1;
        while (true) {
            if (chunkIdx >= blockCount) {
                break;
            } else if (expectedLen > 0 && (this.dataBitsPerChunk * chunkIdx) / 8 >= expectedLen + HEADER_BYTES) {
                break;
            } else if (!readChunk(createRect(x0, y0, width, height), chunkIdx, src, outBuf)) {
                // A failed read aborts unless it is the last expected chunk; in that case
                // codec.encode is called on that chunk's sample slice and byte position, and the
                // checksum below decides the result.
                if (chunkIdx != blockCount - 1) {
                    return false;
                }
                codec.encode(this.charBuffer, this.samplesPerChunk * chunkIdx, outBuf, (this.dataBitsPerChunk * chunkIdx) / 8, (this.dataBitsPerChunk * chunkIdx) % 8);
                break;
            } else {
                chunkIdx++;
            }
        }
        int computedSum = 0;
        for (int i = 0; i < expectedLen; i++) {
            computedSum += outBuf[i + HEADER_BYTES];
        }
        if (checkSum != computedSum) {
            return false;
        }
        // decodedLength and decodedChars are written only after the checksum matches, so a failed
        // attempt leaves the earlier result in place.
        this.config.decodedLength = expectedLen;
        for (int i = 0; i < expectedLen; i++) {
            this.config.decodedChars[i] = (char) outBuf[i + HEADER_BYTES];
        }
        return true;
    }

    /**
     * Tries candidate code corners, starting near the expected margins and alternating outward.
     */
    public boolean locateCode(BCImage src, Vector samples) {
        // Needs at least four pixels per cell in each direction; a 27x27 grid needs an image of at
        // least 108x108.
        if (src.width < this.config.gridCols * 4 || src.height < this.config.gridRows * 4) {
            return false;
        }
        if (this.scheme == 1) {
            System.out.print("Scheme 1 not supported\n");
            return false;
        }
        // Top-left candidates lie 0.5 to 1.4 cells in from the top and left edges, and
        // bottom-right candidates the same distance in from the far edges; width 270 with 27
        // columns gives x0 from 5 to 14 and bottomX from 265 down to 256.
        int maxTopY = (src.height * 14) / (this.config.gridRows * 10);
        int maxTopX = (src.width * 14) / (this.config.gridCols * 10);
        int minTopY = (src.height * 5) / (this.config.gridRows * 10);
        int minTopX = (src.width * 5) / (this.config.gridCols * 10);
        // Three bits per cell plus the header and one spare; 27x27 gives 729*3/8 + 9 = 282 shorts.
        int bufferSize = (((this.config.gridCols * this.config.gridRows) * 3) / 8) + HEADER_BYTES + 1;
        short[] byteBuffer = new short[bufferSize];
        for (int topY = minTopY; topY <= maxTopY; topY++) {
            int centerY = (maxTopY + minTopY + 1) / 2;
            // Visits y0 from the centre outward: for the range 5..14 the centre is 10 and topY 5,
            // 6, 7, 8 give 10, 9, 11, 8, ending at 5, so each value in that range is tried once.
            int y0 = ((topY - minTopY) + 1) % 2 == 0 ? centerY - (((topY - minTopY) + 1) / 2) : centerY + (((topY - minTopY) + 1) / 2);
            for (int topX = minTopX; topX <= maxTopX; topX++) {
                int centerX = (maxTopX + minTopX + 1) / 2;
                int x0 = ((topX - minTopX) + 1) % 2 == 0 ? centerX - (((topX - minTopX) + 1) / 2) : centerX + (((topX - minTopX) + 1) / 2);
                // Bottom corners are scanned linearly inward from the far edges, and the first
                // pair whose chunks decode and whose checksum matches wins; a 10-value range on
                // each axis means up to 10^4 pairs.
                for (int bottomX = src.width - minTopX; bottomX >= src.width - maxTopX; bottomX--) {
                    for (int bottomY = src.height - minTopY; bottomY >= src.height - maxTopY; bottomY--) {
                        if (collectSamples(x0, y0, bottomX, bottomY, src, samples, byteBuffer)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gathers the 126 samples of chunk blockIdx. For even j, cell pairs start at cellStep*j +
     * 2*blockIdx, so with cellStep 5 chunk 1 takes cells 2-3, 12-13, 22-23 and so on, spreading
     * each chunk over the whole grid.
     */
    boolean readChunk(Rect roi, int blockIdx, BCImage src, short[] outBuf) {
        for (int j = 0; j < CHUNK_SIZE; j += 2) {
            int cellIdx = (this.cellStep * j) + (blockIdx * 2);
            for (int sub = 0; sub < 2; sub++) {
                int offset = cellIdx - this.rowStride;
                int row;
                int col;
                // Indices below rowStride lie in the top band: rows 0-2, columns from 3, dataRows
                // cells per row (cellIdx 22 with 21 data rows gives row 1, column 4). Later
                // indices run row by row from row 3, with gridRows cells per row.
                if (offset < 0) {
                    row = cellIdx / this.dataRows;
                    col = (cellIdx - (this.dataRows * row)) + MARGIN;
                } else {
                    row = (offset / this.config.gridRows) + MARGIN;
                    col = (cellIdx - (this.config.gridRows * row)) + this.columnOffset;
                }
                // Same linear grid-to-pixel mapping as collectSamples; y is clamped to the last
                // image row.
                int y = roi.y + ((roi.height * row) / (this.config.gridRows - 1));
                if (y > src.height - 1) {
                    y = src.height - 1;
                }
                int x = roi.x + ((roi.width * col) / (this.config.gridCols - 1));
                int base = pixelOffset(src, y, 0);
                charBuffer[this.charIndex] = (char) src.imageData[x + base];
                this.charIndex++;
                // Below the top band, when col is not one of the last two columns, the second
                // sample of the pair is read from the same row at col+1 and sub is advanced to end
                // the pair. Otherwise the second cell's position is recomputed from cellIdx+1,
                // which may wrap to the next row. Either way each pair writes exactly two samples,
                // so 63 pairs fill 126 slots.
                if (sub == 0 && row >= MARGIN && col < this.config.gridCols - 2) {
                    charBuffer[this.charIndex] = (char) src.imageData[(roi.x + ((roi.width * (col + 1)) / (this.config.gridCols - 1))) + base];
                    this.charIndex++;
                    sub++;
                    cellIdx++;
                }
                cellIdx++;
            }
        }
        // Decodes this chunk's samples into outBuf at bit offset dataBitsPerChunk*blockIdx and returns
        // the codec's result.
        return codec.decodeBlock(this.charBuffer, this.samplesPerChunk * blockIdx, outBuf, (this.dataBitsPerChunk * blockIdx) / 8, (this.dataBitsPerChunk * blockIdx) % 8);
    }

    /**
     * Finds the orientation from the marker counts in the four corners and turns the image upright.
     */
    public boolean alignImage(BCImage img) {
        if (this.config.FRAME_MARGIN == 0) {
            return true;
        }
        // Counts red and blue labels in each 3x3-cell corner square: 0 is top-left, 1 top-right, 2
        // bottom-right and 3 bottom-left. The offsets assume one value per pixel.
        int cellSize = img.width / this.config.gridCols;
        int[] redCount = new int[4];
        int[] blueCount = new int[4];
        // i runs over the pixel rows of the three-cell-high corner squares and j over their pixel
        // columns; cellSize 10 gives 30x30 = 900 pixels per corner.
        for (int i = 0; i < cellSize * MARGIN; i++) {
            int[] cornerBase = {img.widthStep * i, (img.widthStep * i) + ((this.config.gridCols - MARGIN) * cellSize), (img.widthStep * ((this.config.gridRows - MARGIN) * cellSize + i)) + ((this.config.gridCols - MARGIN) * cellSize), ((this.config.gridRows - MARGIN) * cellSize + i) * img.widthStep};
            for (int j = 0; j < cellSize * MARGIN; j++) {
                for (int corner = 0; corner < 4; corner++) {
                    if (img.imageData[cornerBase[corner] + j] == BCCode1DCCC.RED) {
                        redCount[corner] = redCount[corner] + 1;
                    } else if (img.imageData[cornerBase[corner] + j] == BCCode1DCCC.BLUE) {
                        blueCount[corner] = blueCount[corner] + 1;
                    }
                }
            }
        }
        int maxRed = max(max(redCount[0], redCount[1]), max(redCount[2], redCount[3]));
        int redCorner = 0;
        // Takes the first corner whose count equals maxRed. If none does, redCorner reaches 4,
        // no case below matches, and the method returns false.
        while (redCorner < 4 && maxRed != redCount[redCorner]) {
            redCorner++;
        }
        int sampleCount = cellSize * MARGIN * (cellSize * MARGIN);
        // The leading red corner must be at least half red, for example 450 of 900 pixels, and the
        // leading blue corner is held to the same share below.
        if (((double) maxRed) / sampleCount < 0.5d) {
            return false;
        }
        int maxBlue = max(max(blueCount[0], blueCount[1]), max(blueCount[2], blueCount[3]));
        int blueCorner = 0;
        while (blueCorner < 4 && maxBlue != blueCount[blueCorner]) {
            blueCorner++;
        }
        if (((double) maxBlue) / sampleCount < 0.5d) {
            return false;
        }
        // Red top-left with blue top-right is already upright.
        if (redCorner == 0 && blueCorner == 1) {
            return true;
        }
        Point[] target = new Point[4];
        for (int p = 0; p < 4; p++) {
            target[p] = createPoint(0, 0);
        }
        // Scratch image of the same size and channel count, at depth 8, that receives the warped
        // or flipped result.
        BCImage temp = createImage(createSize(img.width, img.height), 8, img.nChannels);
        // Red top-right with blue bottom-right: img is warped onto the four target corners into
        // temp and copied back; a non-square grid ends the process with status 1.
        if (redCorner == 1 && blueCorner == 2) {
            if (this.config.gridCols != this.config.gridRows) {
                System.out.println("Error in AlignImage: case cannot arise for 90 degrees");
                System.exit(1);
            }
            target[0].x = img.width;
            target[0].y = 0;
            target[1].x = img.width;
            target[1].y = img.height;
            target[2].x = 0;
            target[2].y = img.height;
            target[3].x = 0;
            target[3].y = 0;
            warpImage(img, temp, target);
            copyData(temp, img);
            return true;
        } else if (redCorner == 2 && blueCorner == 3) {
            target[0].x = img.width;
            target[0].y = img.height;
            target[1].x = 0;
            target[1].y = img.height;
            target[2].x = 0;
            target[2].y = 0;
            target[3].x = img.width;
            target[3].y = 0;
            flip(img, temp, 0);
            flip(temp, img, 1);
            return true;
        } else if (redCorner == 3 && blueCorner == 0) {
            if (this.config.gridCols != this.config.gridRows) {
                System.out.print("Error in AlignImage: case cannot arise for 270 degrees\n");
                System.exit(0);
            }
            target[0].x = 0;
            target[0].y = img.height;
            target[1].x = 0;
            target[1].y = 0;
            target[2].x = img.width;
            target[2].y = 0;
            target[3].x = img.width;
            target[3].y = img.height;
            warpImage(img, temp, target);
            copyData(temp, img);
            return true;
        } else if (redCorner == 3 && blueCorner == 2) {
            flip(img, temp, 0);
            copyData(temp, img);
            return true;
        } else if (redCorner == 1 && blueCorner == 0) {
            flip(img, temp, 1);
            copyData(temp, img);
            return true;
        } else if (redCorner == 0 && blueCorner == 3) {
            if (this.config.gridCols != this.config.gridRows) {
                System.out.print("Error in AlignImage: case cannot arise for 90 degrees\n");
                System.exit(0);
            }
            target[0].x = 0;
            target[0].y = 0;
            target[1].x = 0;
            target[1].y = img.height;
            target[2].x = img.width;
            target[2].y = img.height;
            target[3].x = img.width;
            target[3].y = 0;
            warpImage(img, temp, target);
            copyData(temp, img);
            return true;
        } else if (redCorner != 3 || blueCorner != 0) {
            return false;
        } else {
            if (this.config.gridCols != this.config.gridRows) {
                System.out.print("Error in AlignImage: case cannot arise for 90 degrees\n");
                System.exit(0);
            }
            target[0].x = img.width;
            target[0].y = 0;
            target[1].x = img.width;
            target[1].y = img.height;
            target[2].x = 0;
            target[2].y = img.height;
            target[3].x = 0;
            target[3].y = 0;
            warpImage(img, temp, target);
            copyData(temp, img);
            return true;
        }
    }
}
