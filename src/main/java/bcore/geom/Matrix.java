/*
 * Dense double matrix stored row by row in data, whose row and column counts are set only by
 * allocate, so the no-argument constructor leaves data null until allocate runs. transpose and
 * multiply return new matrices. invert runs Gauss-Jordan elimination with partial pivoting on this
 * matrix in place, applying every row swap and row operation to an identity matrix that becomes
 * the inverse. pivotRow both picks and performs the swap, so invert must repeat that swap on the
 * result before eliminating.
 */
package bcore.geom;

import java.lang.reflect.Array;

public class Matrix {

    public double[][] data = null;
    private int cols;
    private int rows;

    public Matrix() {

    }

    public Matrix(final int r, final int c) {
        allocate(r, c);
    }

    /**
     * Moves the row at or below col with the largest nonzero absolute value in column col into row
     * col. It returns -1 when all those entries are 0, the swapped-in row index when a swap
     * happened, and 0 when row col was already the best. A swapped index is always greater than
     * col, so 0 never means a swap.
     */
    private int pivotRow(final int col) {

        int prow;
        double max,
                absValue;

        prow = col;
        max = -1.0;

        for (int r = col; r < getRows(); r++) {
            absValue = Math.abs(get(r, col));
            if ((absValue > max) && (absValue != 0)) {
                max = absValue;
                prow = r;
            }
        }

        if (get(prow, col) == 0) {
            prow = -1;
        } else if (prow != col) { // Swap the two rows
            double[] row1 = getRow(prow);
            setRow(prow, getRow(col));
            setRow(col, row1);
        } else {
            prow = 0;
        }

        return prow;
    }

    double get(final int r, final int c) {
        return data[r][c];
    }

    public Matrix transpose() {

        Matrix result = new Matrix(getCols(), getRows());
        for (int r = 0; r < getRows(); r++) {
            for (int c = 0; c < getCols(); c++) {
                result.set(c, r, get(r, c));
            }
        }
        return result;
    }

    /**
     * this is rows x cols, and A needs at least this.cols rows. The result is this.rows x A.cols,
     * and each entry is summed in place starting from 0.
     */
    public Matrix multiply(final Matrix A) {

        int rowsProduct, colsProduct, colsRow;
        Matrix result;

        rowsProduct = this.rows;
        colsProduct = A.getCols();
        colsRow = this.cols;

        result = new Matrix(rowsProduct, colsProduct);

        for (int r = 0; r < rowsProduct; r++) {
            for (int c = 0; c < colsProduct; c++) {
                result.set(r, c, 0.0);
                for (int rc = 0; rc < colsRow; rc++) {
                    result.set(r, c, result.get(r, c) + get(r, rc) * A.get(rc, c));
                }
            }
        }

        return result;
    }

    void set(final int r, final int c, final double s) {
        this.data[r][c] = s;
    }

    void setRow(final int row, final double[] set) {

        for (int i = 0; i < getCols(); i++) {
            this.data[row][i] = set[i];
        }

    }

    /**
     * Returns a copy, which lets pivotRow and invert swap rows without two rows sharing one array.
     */
    double[] getRow(final int row_id) {

        double result[] = new double[getCols()];

        for (int i = 0; i < getCols(); i++) {
            result[i] = this.data[row_id][i];
        }

        return result;
    }

    /**
     * Only square matrices are handled, since the row count bounds every loop. This matrix is
     * overwritten during elimination. A column with no nonzero pivot prints a message and ends the
     * JVM with System.exit(1).
     */
    public Matrix invert() {

        int maxRows;
        double maxPivot;
        int prow;
        Matrix result;

        maxRows = getRows();

        // Create a result identity matrix
        result = new Matrix(maxRows, getCols());
        result.setIdentity();

        // Swipe over each row and column of the source matrix
        for (int col = 0; col < maxRows; col++) {

            // Fix the pivot row, if needed
            prow = pivotRow(col);
            if (prow == -1) {
                System.out.println("Inversion of a singular matrix");
                System.exit(1);
            }
            // pivotRow swapped the rows of this matrix; the result takes the same swap.
            if (prow != 0) {
                double row1[] = result.getRow(col);
                result.setRow(col, result.getRow(prow));
                result.setRow(prow, row1);
            }

            // Remove all nonzero elements in that column
            maxPivot = get(col, col);

            // Dividing the pivot row by its pivot makes that entry 1, and the same division on
            // result keeps both matrices under identical row operations.
            for (int k = 0; k < maxRows; k++) {
                this.set(col, k, get(col, k) / maxPivot);
                result.set(col, k, result.get(col, k) / maxPivot);
            }

            // Subtracting multiples of the pivot row zeroes column col in every other row. After
            // the last column this matrix is the identity and result holds the inverse.
            for (int i = 0; i < maxRows; i++) {
                if (i != col) {
                    maxPivot = get(i, col);
                    for (int k = 0; k < maxRows; k++) {
                        this.set(i, k, this.get(i, k) - this.get(col, k) * maxPivot);
                        result.set(i, k, result.get(i, k) - result.get(col, k) * maxPivot);
                    }
                }
            }
        }

        return result;

    }

    /**
     * Replaces data with a fresh zero-filled r x c array, dropping any previous contents.
     */
    public void allocate(final int r, final int c) {
        cols = c;
        rows = r;

        int[] sizes = {
                r,
                c
        };
        data = (double[][]) Array.newInstance(Double.TYPE, sizes);
    }

    int getCols() {
        return cols;
    }

    int getRows() {
        return rows;
    }

    void setIdentity() {

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                data[r][c] = (r == c) ? 1 : 0;
            }
        }
    }
}
