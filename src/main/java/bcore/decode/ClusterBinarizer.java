/*
 * Turns a three-channel image into a one-channel map of four pixel classes. binarize first builds
 * two brightness-normalised colour-difference values per pixel. clusterPixels then runs up to
 * three rounds of four-centre k-means on those pairs and writes 50, 100 or 150 for centres 1 to 3,
 * leaving pixels of centre 0 as created. Centre 0 starts at (128, 128), the value a grey pixel
 * maps to.
 */
package bcore.decode;

import bcore.api.BCImage;
import bcore.geom.ImageProcessor;

public class ClusterBinarizer extends ImageProcessor {

    private static final int CHANNEL_COUNT = 3;
    RegionDecoder base;

    public ClusterBinarizer(RegionDecoder base, int mode) {
        this.base = base;
    }

    /**
     * Writes two brightness-normalised colour-difference values into channels 1 and 2 of a 3-channel image.
     */
    private BCImage extractChroma(BCImage src) {
        // Output channel 0 is never written, and the source is read as three interleaved values
        // per pixel.
        BCImage out = createImage(getSize(src), 8, 3);
        for (int y = 0; y < src.height; y++) {
            int srcRow = pixelOffset(src, y, 0);
            int outRow = pixelOffset(out, y, 0);
            for (int x = 0; x < src.width; x++) {
                int srcIdx = srcRow + 1;
                short s = src.imageData[srcRow];
                int srcIdx2 = srcIdx + 1;
                short s2 = src.imageData[srcIdx];
                srcRow = srcIdx2 + 1;
                short s3 = src.imageData[srcIdx2];
                int total = s3 + s2 + s;
                // For very dark pixels, adding 150 instead of 50 pulls both values toward 128:
                // (0,0,20) gives divisor 170 and first value 23980/170 = 141, where divisor 70
                // would give 159.
                int divisor = total < 50 ? total + 150 : total + 50;
                int bias = divisor * 128;
                int outIdx = outRow + 1;
                int outRow2 = outIdx + 1;
                // Both values are centred on 128. Grey (100,100,100) gives divisor 350 and (128,
                // 128); (200,0,0) gives 128 and 57600/250 = 230.
                out.imageData[outIdx] = (short) ((((s3 - s2) * 111) + bias) / divisor);
                out.imageData[outRow2] = (short) (((s * 128) - ((s2 + s3) * 64) + bias) / divisor);
                outRow = outRow2 + 1;
            }
        }
        return out;
    }

    private void clusterPixels(BCImage src, BCImage dst) {
        Centroid[] centroids = new Centroid[4];
        int i = 0;
        while (i < 4) {
            centroids[i] = new Centroid();
            i++;
        }
        // Centre 0 is neutral at (128,128); the other starting centres use the chroma coefficients
        // divided by 12 with integer division, so 111/12 = 9 and 64/12 = 5 give (137,123) and
        // (119,123), and 128/12 = 10 gives (128,138).
        centroids[0].setCenter(128 / 1, 128 / 1);
        centroids[1].setCenter((111 / 12 + 128) / 1, (128 - 64 / 12) / 1);
        centroids[2].setCenter((128 - 111 / 12) / 1, (128 - 64 / 12) / 1);
        centroids[3].setCenter(128 / 1, (128 / 12 + 128) / 1);
        // Each of at most three passes assigns every pixel to its nearest centre, with ties going
        // to the lowest index, then moves the centres; the loop stops early once no centre moves.
        for (int iter = 0; iter < 3; iter++) {
            for (int y = 0; y < src.height; y++) {
                int idx = src.widthStep * y;
                for (int x = 0; x < src.width; x++) {
                    // Skips channel 0 and reads channels 1 and 2, the values extractChroma wrote.
                    idx++;
                    int idx2 = idx + 1;
                    int u = src.imageData[idx];
                    int idx3 = idx2 + 1;
                    int v = src.imageData[idx2];
                    int best = Integer.MAX_VALUE;
                    int bestCentroid = 0;
                    for (int k = 0; k < 4; k++) {
                        int d = centroids[k].distanceSquared(u, v);
                        if (d < best) {
                            best = d;
                            bestCentroid = k;
                        }
                    }
                    centroids[bestCentroid].accumulate(u, v, 1);
                    idx = idx3;
                }
            }
            boolean changed = false;
            for (int k = 0; k < 4; k++) {
                if (centroids[k].updateCenter()) {
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
        }
        // Final labelling uses the centres left by the last pass and writes one output value per
        // pixel.
        for (int y = 0; y < src.height; y++) {
            int srcRow = pixelOffset(src, y, 0);
            int dstRow = pixelOffset(dst, y, 0);
            for (int x = 0; x < src.width; x++) {
                srcRow++;
                int srcRow2 = srcRow + 1;
                int u = src.imageData[srcRow];
                int srcRow3 = srcRow2 + 1;
                int v = src.imageData[srcRow2];
                int best = Integer.MAX_VALUE;
                int bestCentroid = 0;
                for (int k = 0; k < 4; k++) {
                    int d = centroids[k].distanceSquared(u, v);
                    if (d < best) {
                        best = d;
                        bestCentroid = k;
                    }
                }
                switch (bestCentroid) {
                    case 1:
                        dst.imageData[dstRow] = 50;
                        dstRow++;
                        srcRow = srcRow3;
                        break;
                    case 2:
                        dst.imageData[dstRow] = 100;
                        dstRow++;
                        srcRow = srcRow3;
                        break;
                    case 3:
                        dst.imageData[dstRow] = 150;
                        dstRow++;
                        srcRow = srcRow3;
                        break;
                    // Centre 0 writes nothing, so those pixels keep whatever value createImage
                    // gave them.
                    default:
                        dstRow++;
                        srcRow = srcRow3;
                        break;
                }
            }
        }
    }

    public BCImage binarize(BCImage image) {
        BCImage chroma = extractChroma(image);
        BCImage result = createImage(getSize(image), 8, 1);
        clusterPixels(chroma, result);
        return result;
    }
}
