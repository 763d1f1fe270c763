package bcore.geom;

import bcore.api.BCImage;

/**
 * Both methods edit in.imageData in place; pixel (x, y) is at y * widthStep + x, and p - widthStep
 * is the pixel above.
 */
public class ImageThinner extends ImageOperation {

    public ImageThinner() {

    }

    /**
     * One erosion pass over a label image. A nonzero pixel is set to 0 when its left, right, upper
     * or lower neighbour has a different value, 0 included. Neighbours outside the image do not
     * count. Decisions use the values from before this pass, so one call removes at most one
     * layer. Example: the single row 50 50 100 100 becomes 50 0 0 100. Values other than 0, 50,
     * 100 and 150 are left unchanged and do not update the tracking state.
     */
    public static void thinPass(final BCImage in) {

        // rowA/flagC track value 50, rowB/flagB value 100, rowC/flagA value 150
        boolean[] rowA, rowB, rowC;
        boolean flagA, flagB, flagC;
        int p;

        // A false entry marks the value the pixel above had before this pass, and all three true
        // means it was 0. The flags record the pixel on the left in the same way.
        rowA = new boolean[in.width];
        rowB = new boolean[in.width];
        rowC = new boolean[in.width];

        for (int y = 0; y < in.height; y++) {
            // Each value handled at x == 0 sets the flags again, so a row never compares against
            // the end of the previous row.
            flagA = flagB = flagC = false;

            // widthStep may be larger than width, so each row starts at its own offset instead of
            // continuing from p.
            p = in.widthStep * y;
            for (int x = 0; x < in.width; x++) {

                // The first row has no pixel above, so only the left neighbour is compared.
                if (y == 0) {
                    if (in.imageData[p] == 0) {
                        if (x == 0) {
                            flagA = flagB = flagC = true;
                            rowA[x] = rowB[x] = rowC[x] = true;
                        } else {
                            // A 0 here ends any label run on its left, so the left pixel is
                            // cleared. Its column state is written with the value it had, so the
                            // row below still sees that value and not the 0 just written.
                            if (!flagC) {
                                in.imageData[p - 1] = 0;
                                rowA[x - 1] = false;
                                rowC[x - 1] = rowB[x - 1] = true;
                            }
                            if (!flagB) {
                                in.imageData[p - 1] = 0;
                                rowB[x - 1] = false;
                                rowA[x - 1] = rowC[x - 1] = true;
                            }
                            if (!flagA) {
                                in.imageData[p - 1] = 0;
                                rowC[x - 1] = false;
                                rowB[x - 1] = rowA[x - 1] = true;
                            }
                            flagA = flagB = flagC = true;
                            rowA[x] = rowB[x] = rowC[x] = true;
                        }

                    } else {

                        if (x == 0) {
                            switch (in.imageData[p]) {
                                case 50:
                                    flagA = flagB = true;
                                    flagC = false;
                                    rowA[x] = false;
                                    rowC[x] = rowB[x] = true;
                                    break;
                                case 100:
                                    flagA = flagC = true;
                                    flagB = false;
                                    rowB[x] = false;
                                    rowA[x] = rowC[x] = true;
                                    break;
                                case 150:
                                    flagB = flagC = true;
                                    flagA = false;
                                    rowC[x] = false;
                                    rowA[x] = rowB[x] = true;
                                    break;
                            }
                        } else {
                            switch (in.imageData[p]) {
                                case 50:
                                    // The current pixel is cleared when the pixel on its left had
                                    // any other value, 0 included. A different label on the left
                                    // is cleared too, so both sides of a label boundary go.
                                    if (flagC) {
                                        in.imageData[p] = 0;
                                    }
                                    if (!flagB) {
                                        in.imageData[p - 1] = 0;
                                        rowB[x - 1] = false;
                                        rowA[x - 1] = rowC[x - 1] = true;
                                    }
                                    if (!flagA) {
                                        in.imageData[p - 1] = 0;
                                        rowC[x - 1] = false;
                                        rowA[x - 1] = rowB[x - 1] = true;
                                    }
                                    // The state records 50 even if the pixel was just cleared, so
                                    // later neighbours compare against the value it had.
                                    rowA[x] = false;
                                    rowC[x] = rowB[x] = true;
                                    flagA = flagB = true;
                                    flagC = false;
                                    break;
                                case 100:
                                    if (flagB) {
                                        in.imageData[p] = 0;
                                    }
                                    if (!flagC) {
                                        in.imageData[p - 1] = 0;
                                        rowA[x - 1] = false;
                                        rowC[x - 1] = rowB[x - 1] = true;
                                    }
                                    if (!flagA) {
                                        in.imageData[p - 1] = 0;
                                        rowC[x - 1] = false;
                                        rowB[x - 1] = rowA[x - 1] = true;
                                    }
                                    rowB[x] = false;
                                    rowC[x] = rowA[x] = true;
                                    flagA = flagC = true;
                                    flagB = false;
                                    break;
                                case 150:
                                    if (flagA) {
                                        in.imageData[p] = 0;
                                    }
                                    if (!flagC) {
                                        in.imageData[p - 1] = 0;
                                        rowA[x - 1] = false;
                                        rowC[x - 1] = rowB[x - 1] = true;
                                    }
                                    if (!flagB) {
                                        in.imageData[p - 1] = 0;
                                        rowB[x - 1] = false;
                                        rowC[x - 1] = rowA[x - 1] = true;
                                    }
                                    rowC[x] = false;
                                    rowA[x] = rowB[x] = true;
                                    flagB = flagC = true;
                                    flagA = false;
                                    break;
                            }
                        }
                    }
                } else if (in.imageData[p] == 0) {

                    if (x == 0) {
                        // A nonzero pixel above borders this 0 and is cleared.
                        if (!rowA[x] || !rowB[x] || !rowC[x]) {
                            in.imageData[p - in.widthStep] = 0;
                        }
                        flagA = flagB = flagC = true;
                        rowA[x] = rowB[x] = rowC[x] = true;
                    } else {
                        if (!rowA[x] || !rowB[x] || !rowC[x]) {
                            in.imageData[p - in.widthStep] = 0;
                        }
                        if (!flagC) {
                            in.imageData[p - 1] = 0;
                            rowA[x - 1] = false;
                            rowC[x - 1] = rowB[x - 1] = true;
                        }
                        if (!flagB) {
                            in.imageData[p - 1] = 0;
                            rowB[x - 1] = false;
                            rowA[x - 1] = rowC[x - 1] = true;
                        }
                        if (!flagA) {
                            in.imageData[p - 1] = 0;
                            rowC[x - 1] = false;
                            rowB[x - 1] = rowA[x - 1] = true;
                        }
                        flagA = flagB = flagC = true;
                        rowA[x] = rowB[x] = rowC[x] = true;
                    }

                } else {

                    // The first column has no left neighbour, so only the pixel above is compared.
                    if (x == 0) {
                        switch (in.imageData[p]) {
                            case 50:
                                if (rowA[x]) {
                                    in.imageData[p] = 0;
                                }
                                if (!rowB[x] || !rowC[x]) {
                                    in.imageData[p - in.widthStep] = 0;
                                }
                                rowA[x] = false;
                                rowC[x] = rowB[x] = true;
                                flagA = flagB = true;
                                flagC = false;
                                break;
                            case 100:
                                if (rowB[x]) {
                                    in.imageData[p] = 0;
                                }
                                if (!rowA[x] || !rowC[x]) {
                                    in.imageData[p - in.widthStep] = 0;
                                }
                                rowB[x] = false;
                                rowC[x] = rowA[x] = true;
                                flagA = flagC = true;
                                flagB = false;
                                break;
                            case 150:
                                if (rowC[x]) {
                                    in.imageData[p] = 0;
                                }
                                if (!rowB[x] || !rowA[x]) {
                                    in.imageData[p - in.widthStep] = 0;
                                }
                                rowC[x] = false;
                                rowA[x] = rowB[x] = true;
                                flagB = flagC = true;
                                flagA = false;
                                break;
                        }
                    } else {
                        switch (in.imageData[p]) {
                            case 50:
                                // Cleared when either the pixel above or the pixel on the left had
                                // a value other than 50.
                                if (rowA[x] || flagC) {
                                    in.imageData[p] = 0;
                                }
                                // A different label above is cleared as well; a 0 above is already
                                // 0.
                                if (!rowB[x] || !rowC[x]) {
                                    in.imageData[p - in.widthStep] = 0;
                                }
                                if (!flagB) {
                                    in.imageData[p - 1] = 0;
                                    rowB[x - 1] = false;
                                    rowC[x - 1] = rowA[x - 1] = true;
                                }
                                if (!flagA) {
                                    in.imageData[p - 1] = 0;
                                    rowC[x - 1] = false;
                                    rowB[x - 1] = rowA[x - 1] = true;
                                }
                                rowA[x] = false;
                                rowC[x] = rowB[x] = true;
                                flagA = flagB = true;
                                flagC = false;
                                break;
                            case 100:
                                if (rowB[x] || flagB) {
                                    in.imageData[p] = 0;
                                }
                                if (!rowA[x] || !rowC[x]) {
                                    in.imageData[p - in.widthStep] = 0;
                                }
                                if (!flagC) {
                                    in.imageData[p - 1] = 0;
                                    rowA[x - 1] = false;
                                    rowC[x - 1] = rowB[x - 1] = true;
                                }
                                if (!flagA) {
                                    in.imageData[p - 1] = 0;
                                    rowC[x - 1] = false;
                                    rowB[x - 1] = rowA[x - 1] = true;
                                }
                                rowB[x] = false;
                                rowC[x] = rowA[x] = true;
                                flagA = flagC = true;
                                flagB = false;
                                break;
                            case 150:
                                if (rowC[x] || flagA) {
                                    in.imageData[p] = 0;
                                }
                                if (!rowB[x] || !rowA[x]) {
                                    in.imageData[p - in.widthStep] = 0;
                                }
                                if (!flagC) {
                                    in.imageData[p - 1] = 0;
                                    rowA[x - 1] = false;
                                    rowC[x - 1] = rowB[x - 1] = true;
                                }
                                if (!flagB) {
                                    in.imageData[p - 1] = 0;
                                    rowB[x - 1] = false;
                                    rowC[x - 1] = rowA[x - 1] = true;
                                }
                                rowC[x] = false;
                                rowA[x] = rowB[x] = true;
                                flagB = flagC = true;
                                flagA = false;
                                break;
                        }
                    }
                }
                p++;
            }
        }
    }

    /**
     * One dilation pass. Each 0 pixel with a nonzero 4-neighbour takes that neighbour's value, and
     * nonzero pixels are never changed. When several neighbours qualify the last write wins, so
     * precedence is below, then right, then left, then above. Example: the single row 0 0 70 0 0
     * becomes 0 70 70 70 0.
     */
    public static void fillGaps(final BCImage in) {

        int p; // Current pixel pointer
        short c; // Colour
        boolean[] bgs;
        boolean flag;

        c = 0;

        // Search for the first non-zero colour
        for (int y = 0; y < in.height && c == 0; y++) {
            p = y * in.widthStep;
            for (int x = 0; x < in.width && c == 0; x++) {
                if (in.imageData[p] != 0) {
                    c = (short) in.imageData[p];
                }
                p++;
            }
        }

        // bgs[x] is true when the pixel above in column x was nonzero before this pass; flag does
        // the same for the pixel on the left.
        bgs = new boolean[in.width];

        // Colour pixels (except background) and expand them
        for (int y = 0; y < in.height; y++) {
            flag = false;

            p = y * in.widthStep;
            for (int x = 0; x < in.width; x++) {
                if (y == 0) {
                    if (in.imageData[p] != 0) {
                        if (x == 0) {
                            bgs[x] = true;
                            flag = true;
                        } else {
                            if (!flag) {
                                in.imageData[p - 1] = in.imageData[p];
                                // The left pixel stays marked as 0, so the copied value does not
                                // spread again into the row below.
                                bgs[x - 1] = false;
                            }

                            bgs[x] = true;
                            flag = true;
                        }
                    } else {
                        if (x == 0) {
                            bgs[x] = false;
                            flag = false;
                        } else {
                            if (flag) {
                                in.imageData[p] = in.imageData[p - 1];
                            }

                            bgs[x] = false;
                            flag = false;
                        }
                    }
                } else if (in.imageData[p] != 0) {
                    if (x == 0) {
                        if (!bgs[x]) {
                            in.imageData[p - in.widthStep] = in.imageData[p];
                        }

                        bgs[x] = true;
                        flag = true;
                    } else {
                        if (!bgs[x]) {
                            in.imageData[p - in.widthStep] = in.imageData[p];
                        }
                        if (!flag) {
                            in.imageData[p - 1] = in.imageData[p];
                            bgs[x - 1] = false;
                        }

                        bgs[x] = true;
                        flag = true;
                    }
                } else {
                    if (x == 0) {
                        if (bgs[x]) {
                            in.imageData[p] = in.imageData[p - in.widthStep];
                        }

                        bgs[x] = false;
                        flag = false;
                    } else {
                        if (bgs[x]) {
                            in.imageData[p] = in.imageData[p - in.widthStep];
                        }
                        // A left neighbour overrides the value just copied from above.
                        if (flag) {
                            in.imageData[p] = in.imageData[p - 1];
                        }

                        bgs[x] = false;
                        flag = false;
                    }
                }
                p++;
            }
        }
    }
}
