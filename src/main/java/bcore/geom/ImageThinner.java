/*
 * Erodes and dilates labelled regions of an image in place, one pixel per call, scanning imageData
 * row by row from the top and left to right within each row. thinPass handles pixels labelled 50,
 * 100 or 150 and clears (sets to 0) a labelled pixel whose 4-neighbour inside the image is 0 or
 * carries another of these labels. fillGaps gives each pixel that was 0 a value copied from a
 * nonzero 4-neighbour. Both methods write only the current pixel, the one to its left and the one
 * above it. They record each pixel's value before the pass in per-column flags for the row above
 * and a single flag for the left pixel, so changes made earlier in the same pass never cascade.
 */
package bcore.geom;

import bcore.api.BCImage;

public class ImageThinner extends ImageOperation {

    public ImageThinner() {

    }

    /**
     * Runs one erosion step. A labelled pixel is cleared when the pixel above or to its left, as
     * it was before the pass, is not the same label. The pixel also clears its upper or left
     * neighbour when that neighbour carries a different label, so a boundary between two labels
     * loses a pixel on both sides. The image edge never causes a clear. Values other than 0, 50,
     * 100 and 150 match no case, so they leave the flags unchanged.
     */
    public static void thinPass(final BCImage in) {

        // notAboveK[x] is false when the pixel in column x of the previous row held label K before
        // this pass, and notLeftK does the same for the pixel on the left. A flag keeps that
        // pre-pass label even after its pixel is cleared. A cleared pixel therefore still counts
        // as its label for its right and lower neighbours.
        boolean[] notAbove50, notAbove100, notAbove150;
        boolean notLeft150, notLeft100, notLeft50;
        int p;

        // These start all false, and every first-row branch for 0, 50, 100 and 150 sets column x
        // before the second row reads it.
        notAbove50 = new boolean[in.width];
        notAbove100 = new boolean[in.width];
        notAbove150 = new boolean[in.width];

        for (int y = 0; y < in.height; y++) {
            notLeft150 = notLeft100 = notLeft50 = false;

            // Each row starts at y * widthStep, so any padding between width and widthStep is
            // never read or written, and p then steps by one per column.
            p = in.widthStep * y;
            for (int x = 0; x < in.width; x++) {

                // In the first row nothing lies above, so a pixel is compared only with its left
                // neighbour and no write reaches a previous row.
                if (y == 0) {
                    if (in.imageData[p] == 0) {
                        if (x == 0) {
                            // A first-column zero has no left neighbour to clear, so it only
                            // records 0 in every flag.
                            notLeft150 = notLeft100 = notLeft50 = true;
                            notAbove50[x] = notAbove100[x] = notAbove150[x] = true;
                        } else {
                            // The left pixel held label 50 and this one is 0, so the left pixel is
                            // cleared while its column keeps label 50 for the next row. For
                            // example, the row 50 50 0 becomes 50 0 0. The next two blocks do the
                            // same for 100 and 150, and at most one fires after a 0, 50, 100 or
                            // 150 pixel.
                            if (!notLeft50) {
                                in.imageData[p - 1] = 0;
                                notAbove50[x - 1] = false;
                                notAbove150[x - 1] = notAbove100[x - 1] = true;
                            }
                            if (!notLeft100) {
                                in.imageData[p - 1] = 0;
                                notAbove100[x - 1] = false;
                                notAbove50[x - 1] = notAbove150[x - 1] = true;
                            }
                            if (!notLeft150) {
                                in.imageData[p - 1] = 0;
                                notAbove150[x - 1] = false;
                                notAbove100[x - 1] = notAbove50[x - 1] = true;
                            }
                            notLeft150 = notLeft100 = notLeft50 = true;
                            notAbove50[x] = notAbove100[x] = notAbove150[x] = true;
                        }

                    } else {

                        // At the first pixel of the image no neighbour has been seen yet, so a
                        // label here is only recorded and never cleared.
                        if (x == 0) {
                            switch (in.imageData[p]) {
                                case 50:
                                    notLeft150 = notLeft100 = true;
                                    notLeft50 = false;
                                    notAbove50[x] = false;
                                    notAbove150[x] = notAbove100[x] = true;
                                    break;
                                case 100:
                                    notLeft150 = notLeft50 = true;
                                    notLeft100 = false;
                                    notAbove100[x] = false;
                                    notAbove50[x] = notAbove150[x] = true;
                                    break;
                                case 150:
                                    notLeft100 = notLeft50 = true;
                                    notLeft150 = false;
                                    notAbove150[x] = false;
                                    notAbove50[x] = notAbove100[x] = true;
                                    break;
                            }
                        } else {
                            switch (in.imageData[p]) {
                                case 50:
                                    // In the first row a labelled pixel is cleared when the pixel
                                    // to its left did not hold the same label, whether that pixel
                                    // was 0 or another label.
                                    if (notLeft50) {
                                        in.imageData[p] = 0;
                                    }
                                    // A left neighbour with another label is cleared as well, so
                                    // the row 100 50 becomes 0 0 once x = 1 is processed.
                                    if (!notLeft100) {
                                        in.imageData[p - 1] = 0;
                                        notAbove100[x - 1] = false;
                                        notAbove50[x - 1] = notAbove150[x - 1] = true;
                                    }
                                    if (!notLeft150) {
                                        in.imageData[p - 1] = 0;
                                        notAbove150[x - 1] = false;
                                        notAbove50[x - 1] = notAbove100[x - 1] = true;
                                    }
                                    // Label 50 is recorded for this pixel even when it was just
                                    // cleared, so the pixels to its right and below see the image
                                    // as it was before the pass.
                                    notAbove50[x] = false;
                                    notAbove150[x] = notAbove100[x] = true;
                                    notLeft150 = notLeft100 = true;
                                    notLeft50 = false;
                                    break;
                                case 100:
                                    if (notLeft100) {
                                        in.imageData[p] = 0;
                                    }
                                    if (!notLeft50) {
                                        in.imageData[p - 1] = 0;
                                        notAbove50[x - 1] = false;
                                        notAbove150[x - 1] = notAbove100[x - 1] = true;
                                    }
                                    if (!notLeft150) {
                                        in.imageData[p - 1] = 0;
                                        notAbove150[x - 1] = false;
                                        notAbove100[x - 1] = notAbove50[x - 1] = true;
                                    }
                                    notAbove100[x] = false;
                                    notAbove150[x] = notAbove50[x] = true;
                                    notLeft150 = notLeft50 = true;
                                    notLeft100 = false;
                                    break;
                                case 150:
                                    if (notLeft150) {
                                        in.imageData[p] = 0;
                                    }
                                    if (!notLeft50) {
                                        in.imageData[p - 1] = 0;
                                        notAbove50[x - 1] = false;
                                        notAbove150[x - 1] = notAbove100[x - 1] = true;
                                    }
                                    if (!notLeft100) {
                                        in.imageData[p - 1] = 0;
                                        notAbove100[x - 1] = false;
                                        notAbove150[x - 1] = notAbove50[x - 1] = true;
                                    }
                                    notAbove150[x] = false;
                                    notAbove50[x] = notAbove100[x] = true;
                                    notLeft100 = notLeft50 = true;
                                    notLeft150 = false;
                                    break;
                            }
                        }
                    }
                } else if (in.imageData[p] == 0) {

                    if (x == 0) {
                        // The pixel above held some label before the pass, and a label touching 0
                        // is cleared, so it is set to 0 before this zero is recorded in all flags.
                        if (!notAbove50[x] || !notAbove100[x] || !notAbove150[x]) {
                            in.imageData[p - in.widthStep] = 0;
                        }
                        notLeft150 = notLeft100 = notLeft50 = true;
                        notAbove50[x] = notAbove100[x] = notAbove150[x] = true;
                    } else {
                        if (!notAbove50[x] || !notAbove100[x] || !notAbove150[x]) {
                            in.imageData[p - in.widthStep] = 0;
                        }
                        if (!notLeft50) {
                            in.imageData[p - 1] = 0;
                            notAbove50[x - 1] = false;
                            notAbove150[x - 1] = notAbove100[x - 1] = true;
                        }
                        if (!notLeft100) {
                            in.imageData[p - 1] = 0;
                            notAbove100[x - 1] = false;
                            notAbove50[x - 1] = notAbove150[x - 1] = true;
                        }
                        if (!notLeft150) {
                            in.imageData[p - 1] = 0;
                            notAbove150[x - 1] = false;
                            notAbove100[x - 1] = notAbove50[x - 1] = true;
                        }
                        notLeft150 = notLeft100 = notLeft50 = true;
                        notAbove50[x] = notAbove100[x] = notAbove150[x] = true;
                    }

                } else {

                    // In the first column below the first row only the pixel above is compared,
                    // and the left image edge never clears anything.
                    if (x == 0) {
                        switch (in.imageData[p]) {
                            case 50:
                                // This pixel is cleared when the pixel above was not label 50
                                // before the pass, whether it was 0 or another label.
                                if (notAbove50[x]) {
                                    in.imageData[p] = 0;
                                }
                                // The pixel above held label 100 or 150, so it is cleared too.
                                if (!notAbove100[x] || !notAbove150[x]) {
                                    in.imageData[p - in.widthStep] = 0;
                                }
                                notAbove50[x] = false;
                                notAbove150[x] = notAbove100[x] = true;
                                notLeft150 = notLeft100 = true;
                                notLeft50 = false;
                                break;
                            case 100:
                                if (notAbove100[x]) {
                                    in.imageData[p] = 0;
                                }
                                if (!notAbove50[x] || !notAbove150[x]) {
                                    in.imageData[p - in.widthStep] = 0;
                                }
                                notAbove100[x] = false;
                                notAbove150[x] = notAbove50[x] = true;
                                notLeft150 = notLeft50 = true;
                                notLeft100 = false;
                                break;
                            case 150:
                                if (notAbove150[x]) {
                                    in.imageData[p] = 0;
                                }
                                if (!notAbove100[x] || !notAbove50[x]) {
                                    in.imageData[p - in.widthStep] = 0;
                                }
                                notAbove150[x] = false;
                                notAbove50[x] = notAbove100[x] = true;
                                notLeft100 = notLeft50 = true;
                                notLeft150 = false;
                                break;
                        }
                    } else {
                        // In the general case the pixel is compared with both the pixel above and
                        // the one on the left. It is cleared if either differs, and whichever
                        // neighbour carries another label is cleared as well.
                        switch (in.imageData[p]) {
                            case 50:
                                // For example, with 50 above and 100 on the left, notAbove50 is
                                // false but notLeft50 is true, so this pixel is cleared. The
                                // notLeft100 test then clears the left pixel, and the pixel above
                                // stays because it matches.
                                if (notAbove50[x] || notLeft50) {
                                    in.imageData[p] = 0;
                                }
                                if (!notAbove100[x] || !notAbove150[x]) {
                                    in.imageData[p - in.widthStep] = 0;
                                }
                                if (!notLeft100) {
                                    in.imageData[p - 1] = 0;
                                    notAbove100[x - 1] = false;
                                    notAbove150[x - 1] = notAbove50[x - 1] = true;
                                }
                                if (!notLeft150) {
                                    in.imageData[p - 1] = 0;
                                    notAbove150[x - 1] = false;
                                    notAbove100[x - 1] = notAbove50[x - 1] = true;
                                }
                                notAbove50[x] = false;
                                notAbove150[x] = notAbove100[x] = true;
                                notLeft150 = notLeft100 = true;
                                notLeft50 = false;
                                break;
                            case 100:
                                if (notAbove100[x] || notLeft100) {
                                    in.imageData[p] = 0;
                                }
                                if (!notAbove50[x] || !notAbove150[x]) {
                                    in.imageData[p - in.widthStep] = 0;
                                }
                                if (!notLeft50) {
                                    in.imageData[p - 1] = 0;
                                    notAbove50[x - 1] = false;
                                    notAbove150[x - 1] = notAbove100[x - 1] = true;
                                }
                                if (!notLeft150) {
                                    in.imageData[p - 1] = 0;
                                    notAbove150[x - 1] = false;
                                    notAbove100[x - 1] = notAbove50[x - 1] = true;
                                }
                                notAbove100[x] = false;
                                notAbove150[x] = notAbove50[x] = true;
                                notLeft150 = notLeft50 = true;
                                notLeft100 = false;
                                break;
                            case 150:
                                if (notAbove150[x] || notLeft150) {
                                    in.imageData[p] = 0;
                                }
                                if (!notAbove100[x] || !notAbove50[x]) {
                                    in.imageData[p - in.widthStep] = 0;
                                }
                                if (!notLeft50) {
                                    in.imageData[p - 1] = 0;
                                    notAbove50[x - 1] = false;
                                    notAbove150[x - 1] = notAbove100[x - 1] = true;
                                }
                                if (!notLeft100) {
                                    in.imageData[p - 1] = 0;
                                    notAbove100[x - 1] = false;
                                    notAbove150[x - 1] = notAbove50[x - 1] = true;
                                }
                                notAbove150[x] = false;
                                notAbove50[x] = notAbove100[x] = true;
                                notLeft100 = notLeft50 = true;
                                notLeft150 = false;
                                break;
                        }
                    }
                }
                p++;
            }
        }
    }

    /**
     * Runs one dilation step. Every pixel that was 0 before the pass takes a value from a
     * 4-neighbour that was nonzero before the pass, and pixels that were nonzero are never
     * written. When several neighbours qualify, later writes in scan order win, so the pixel below
     * beats the right one, which beats the left one, which beats the one above.
     */
    public static void fillGaps(final BCImage in) {

        int p; // Current pixel pointer
        short c; // Colour
        boolean[] aboveNonzero;
        boolean leftNonzero;

        c = 0;

        // Search for the first non-zero colour
        for (int y = 0; y < in.height && c == 0; y++) {
            p = y * in.widthStep;
            for (int x = 0; x < in.width && c == 0; x++) {
                if (in.imageData[p] != 0) {
                    c = in.imageData[p];
                }
                p++;
            }
        }

        // aboveNonzero[x] is true when the pixel above in column x was nonzero before this pass;
        // leftNonzero does the same for the pixel on the left.
        aboveNonzero = new boolean[in.width];

        // Colour pixels (except background) and expand them
        for (int y = 0; y < in.height; y++) {
            leftNonzero = false;

            p = y * in.widthStep;
            for (int x = 0; x < in.width; x++) {
                // In the first row there is nothing above, so values move only between horizontal
                // neighbours.
                if (y == 0) {
                    if (in.imageData[p] != 0) {
                        if (x == 0) {
                            aboveNonzero[x] = true;
                            leftNonzero = true;
                        } else {
                            // The left pixel was 0, so it takes this colour. Its column flag stays
                            // false, so in the next row it still counts as a gap: a zero below
                            // does not copy from it, and a nonzero pixel below may overwrite it.
                            if (!leftNonzero) {
                                in.imageData[p - 1] = in.imageData[p];
                                aboveNonzero[x - 1] = false;
                            }

                            aboveNonzero[x] = true;
                            leftNonzero = true;
                        }
                    } else {
                        if (x == 0) {
                            aboveNonzero[x] = false;
                            leftNonzero = false;
                        } else {
                            // This 0 takes the colour of the left pixel, which was nonzero before
                            // the pass. The flags still record 0 here, so the colour spreads only
                            // one pixel.
                            if (leftNonzero) {
                                in.imageData[p] = in.imageData[p - 1];
                            }

                            aboveNonzero[x] = false;
                            leftNonzero = false;
                        }
                    }
                } else if (in.imageData[p] != 0) {
                    if (x == 0) {
                        // The pixel above was 0 before the pass, so it receives this colour.
                        if (!aboveNonzero[x]) {
                            in.imageData[p - in.widthStep] = in.imageData[p];
                        }

                        aboveNonzero[x] = true;
                        leftNonzero = true;
                    } else {
                        if (!aboveNonzero[x]) {
                            in.imageData[p - in.widthStep] = in.imageData[p];
                        }
                        if (!leftNonzero) {
                            in.imageData[p - 1] = in.imageData[p];
                            aboveNonzero[x - 1] = false;
                        }

                        aboveNonzero[x] = true;
                        leftNonzero = true;
                    }
                } else {
                    if (x == 0) {
                        if (aboveNonzero[x]) {
                            in.imageData[p] = in.imageData[p - in.widthStep];
                        }

                        aboveNonzero[x] = false;
                        leftNonzero = false;
                    } else {
                        // Above is tried first and left second, so with 3 above and 5 on the left
                        // this pixel becomes 5. A nonzero pixel to the right or below can still
                        // overwrite it later in the pass.
                        if (aboveNonzero[x]) {
                            in.imageData[p] = in.imageData[p - in.widthStep];
                        }
                        if (leftNonzero) {
                            in.imageData[p] = in.imageData[p - 1];
                        }

                        // Both flags record the pre-pass 0 even when the pixel was just filled,
                        // which stops the fill from spreading more than one pixel per pass.
                        aboveNonzero[x] = false;
                        leftNonzero = false;
                    }
                }
                p++;
            }
        }
    }
}
