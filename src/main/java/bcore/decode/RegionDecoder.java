/*
 * Drives region-by-region decoding for subclasses that supply the image steps. decodeImage asks
 * findRegions for candidate crops, then for each crop still in play calls extractRegion,
 * preprocess and decodeRegion in that order, adding each step's time to the shared TimingStats
 * totals. A crop that decodes is recorded with its codes, and it and every later crop it overlaps
 * are dropped by setting their width to -1. Results build up in decodedParts and regions until
 * clearResults empties them.
 */
package bcore.decode;

import bcore.api.BCImage;
import bcore.geom.ImageProcessor;
import bcore.image.Crop;
import bcore.image.Point;
import bcore.stats.TimingStats;

import java.util.Vector;

public abstract class RegionDecoder extends ImageProcessor {

    public int ringWidth;
    public int ringHeight;
    public int ringDepth;
    public int startIndex;
    public int errorCapacity;
    public Vector regions = new Vector();
    public Vector decodedParts = new Vector();
    /**
     * GridSampler's layout uses the same 3-cell margin and 6 frame rows.
     */
    public final int FRAME_MARGIN = 3;
    public final int FRAME_BOTTOM = 6;
    /**
     * Null until set elsewhere; GridSampler writes decoded text here, so it must hold at least
     * that sampler's maxBytes entries before decoding.
     */
    public char[] decodedChars = null;
    public int decodedLength = 0;
    public boolean finished = false;
    public int maxIterations = 10;
    public int MAX_CODE_SIZE = 100;
    public int minSymbols = 6;
    public int threshold = 128;
    public boolean debug = false;
    public boolean verbose = false;
    public int minX = -1;
    public int maxX = -1;
    public int minRegionSize = 10;
    public int maxRegionSize = 25;
    public boolean useFallback = true;
    public boolean enabled = true;
    /**
     * Grid size that GridSampler uses for its layout and sampling; the default 27x27 gives 729
     * cells.
     */
    public int gridCols = 27;
    public int gridRows = 27;
    public Point startPoint = createPoint(-1, -1);
    public Point endPoint = createPoint(-1, -1);
    public int bestScore = Integer.MAX_VALUE;
    public boolean hasResult = false;
    public int minDim;
    public int minDimY;
    public int maxDim;
    public boolean trackRegions;
    public boolean isFound;

    protected abstract BCImage extractRegion(BCImage src, Crop region);

    protected abstract void findRegions(BCImage src, Vector regions);

    protected abstract boolean decodeRegion(BCImage src, BCImage dst, int index, Vector codes);

    protected abstract BCImage preprocess(BCImage src);

    public RegionDecoder() {
        this.minDim = this.FRAME_MARGIN;
        this.minDimY = this.FRAME_MARGIN;
        this.maxDim = 5;
        this.trackRegions = true;
        this.isFound = false;
    }

    /**
     * Only crops after idx are tested, since earlier ones have already been handled; crops already
     * at width -1 are skipped.
     */
    private void suppressOverlaps(Vector regs, int idx, int total) {
        Crop ref = (Crop) regs.elementAt(idx);
        for (int i = idx + 1; i < total; i++) {
            Crop other = (Crop) regs.elementAt(i);
            if (other.bounds.width > 0 && ref.overlaps(other)) {
                other.bounds.width = -1;
                regs.setElementAt(other, i);
            }
        }
    }

    /**
     * Returns the total number of decoded regions, including those from earlier calls, because
     * only clearResults empties the lists.
     */
    public int decodeImage(BCImage image) {
        Vector detected = new Vector();
        long t0 = getTimeMillis();
        findRegions(image, detected);
        TimingStats.regionSearchTime = TimingStats.regionSearchTime + (getTimeMillis() - t0);
        for (int i = 0; i < detected.size(); i++) {
            if (this.debug) {
                System.out.println("\n***************************************");
                System.out.println(new StringBuffer().append("\tStarting region ").append(i).append(" for decoding").toString());
                System.out.println("***************************************");
            }
            Crop region = (Crop) detected.elementAt(i);
            // A non-positive width marks a crop to skip, such as one dropped after an overlapping
            // crop decoded.
            if (region.bounds.width <= 0) {
                if (this.debug) {
                    System.out.println("\n***************************************");
                    System.out.println(new StringBuffer().append("\tfinished region ").append(i).append(" for decoding").toString());
                    System.out.println("***************************************");
                }
            } else {
                long t1 = getTimeMillis();
                BCImage patch = extractRegion(image, region);
                TimingStats.extractTime = TimingStats.extractTime + (getTimeMillis() - t1);
                long t2 = getTimeMillis();
                BCImage pre = preprocess(patch);
                TimingStats.preprocessTime = TimingStats.preprocessTime + (getTimeMillis() - t2);
                Vector codes = new Vector();
                long t3 = getTimeMillis();
                boolean ok = decodeRegion(patch, pre, i, codes);
                TimingStats.decodeTime = TimingStats.decodeTime + (getTimeMillis() - t3);
                // The crop and its codes are appended together, so decodedParts and regions stay
                // aligned by index.
                if (ok) {
                    this.decodedParts.addElement(region);
                    this.regions.addElement(codes);
                    suppressOverlaps(detected, i, detected.size());
                    // The decoded crop is dropped too, so a later overlap test cannot pick it up
                    // again.
                    region.bounds.width = -1;
                    detected.setElementAt(region, i);
                }
            }
        }
        return this.decodedParts.size();
    }

    protected void clearResults() {
        this.decodedParts.removeAllElements();
        this.regions.removeAllElements();
    }
}
