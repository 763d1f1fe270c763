package bcore.decode;

import bcore.api.BCImage;
import bcore.geom.ImageProcessor;

/**
 * Labels each pixel by the nearest of four chroma clusters: 50, 100 or 150 for clusters 1 to 3.
 * Pixels in cluster 0 are not written.
 */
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
        // Reads three interleaved input channels. Channel 0 of the output is never written.
        BCImage out = createImage(getSize(src), 8, 3);
        for (int y = 0; y < src.height; y++) {
            int srcRow = pixelOffset(src, y, 0);
            int outRow = pixelOffset(out, y, 0);
            for (int x = 0; x < src.width; x++) {
                short[] srcData = src.imageData;
                int srcIdx = srcRow + 1;
                short s = srcData[srcRow];
                short[] srcData2 = src.imageData;
                int srcIdx2 = srcIdx + 1;
                short s2 = srcData2[srcIdx];
                short[] srcData3 = src.imageData;
                srcRow = srcIdx2 + 1;
                short s3 = srcData3[srcIdx2];
                int total = s3 + s2 + s;
                // Dark pixels get a larger offset so near-black noise cannot swing the ratios. For
                // non-negative samples the divisor never drops below 100.
                int total2 = total < 50 ? total + 150 : total + 50;
                int bias = total2 * 128;
                int outIdx = outRow + 1;
                short[] outData = out.imageData;
                int outRow2 = outIdx + 1;
                // Both values are centred on 128. Grey (100,100,100) gives total2 350 and (128,
                // 128); (200,0,0) gives 128 and 57600/250 = 230.
                outData[outIdx] = (short) ((((s3 - s2) * 111) + bias) / total2);
                out.imageData[outRow2] = (short) (((s * 128) - ((s2 + s3) * 64) + bias) / total2);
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
        // Seeds one neutral centre at (128,128) and three at 1/12 of the extractChroma
        // coefficients: (137,123), (119,123) and (128,138).
        centroids[0].setCenter(128 / 1, 128 / 1);
        centroids[1].setCenter((111 / 12 + 128) / 1, (128 - 64 / 12) / 1);
        centroids[2].setCenter((128 - 111 / 12) / 1, (128 - 64 / 12) / 1);
        centroids[3].setCenter(128 / 1, (128 / 12 + 128) / 1);
        // Runs at most three k-means passes. Centres stay fixed within a pass, and the loop stops
        // early once none moves.
        for (int iter = 0; iter < 3; iter++) {
            for (int y = 0; y < src.height; y++) {
                int idx = src.widthStep * y;
                for (int x = 0; x < src.width; x++) {
                    // Skips channel 0, since only channels 1 and 2 are clustered.
                    idx++;
                    int idx2 = idx + 1;
                    int u = src.imageData[idx];
                    int idx3 = idx2 + 1;
                    int v = src.imageData[idx2];
                    int best = Integer.MAX_VALUE;
                    int bestCentroid = 0;
                    for (int k = 0; k < 4; k++) {
                        int d = centroids[k].distanceSquared(u, v);
                        // The strict comparison sends ties to the lower-numbered cluster.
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
            for (int k2 = 0; k2 < 4; k2++) {
                if (centroids[k2].updateCenter()) {
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
        }
        for (int y2 = 0; y2 < src.height; y2++) {
            int srcRow = pixelOffset(src, y2, 0);
            int dstRow = pixelOffset(dst, y2, 0);
            for (int x2 = 0; x2 < src.width; x2++) {
                srcRow++;
                int srcRow2 = srcRow + 1;
                int u = src.imageData[srcRow];
                int srcRow3 = srcRow2 + 1;
                int v = src.imageData[srcRow2];
                int best2 = Integer.MAX_VALUE;
                int bestCentroid2 = 0;
                for (int k3 = 0; k3 < 4; k3++) {
                    int d2 = centroids[k3].distanceSquared(u, v);
                    if (d2 < best2) {
                        best2 = d2;
                        bestCentroid2 = k3;
                    }
                }
                switch (bestCentroid2) {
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
