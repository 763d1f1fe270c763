/*
 * Holds one cluster centre in a two-value space, along with the weighted sums of the points
 * assigned to it, for k-means use: points are accumulated, then updateCenter moves the centre to
 * their mean and clears the sums.
 */
package bcore.decode;

public class Centroid {

    public int sumX;
    public int sumY;
    public int centerX;
    public int centerY;
    public int count;
    public int[] histogram = new int[256];

    public int distanceSquared(int x, int y) {
        int dx = Math.abs(this.centerX - x);
        int dy = Math.abs(this.centerY - y);
        return (dx * dx) + (dy * dy);
    }

    public void setCenter(int x, int y) {
        this.centerX = x;
        this.centerY = y;
        clear();
    }

    public int manhattanDistance(int x, int y) {
        return Math.abs(this.centerX - x) + Math.abs(this.centerY - y);
    }

    public void accumulate(int x, int y, int weight) {
        this.sumX += x * weight;
        this.sumY += y * weight;
        this.count += weight;
    }

    public void clear() {
        this.sumX = 0;
        this.sumY = 0;
        this.count = 0;
    }

    /**
     * Rounds the mean to the nearest value by adding count/2, for example sumX 7 over count 2
     * gives 4; the sums are cleared even when count is 0, and then the centre stays where it is.
     */
    public boolean updateCenter() {
        boolean moved = false;
        if (this.count != 0) {
            int newX = (this.sumX + (this.count / 2)) / this.count;
            int newY = (this.sumY + (this.count / 2)) / this.count;
            if (!(newX == this.centerX && newY == this.centerY)) {
                this.centerX = newX;
                this.centerY = newY;
                moved = true;
            }
        }
        clear();
        return moved;
    }
}
