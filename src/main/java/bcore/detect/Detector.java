/*
 * Finds and decodes coded marks in a color image. countGroups runs halve twice, binarizes a
 * one-channel conversion of the second result and hands its regions to findCandidates.
 * findCandidates crops each elongated candidate from the first result, quantizes it and decodes it
 * through collectPoints, Clusterer and PathBuilder. An adaptive threshold of a grayscale
 * conversion is the second try when nothing decodes. Found crops and code lists go to the
 * inherited decodedParts and regions vectors, and most stages add their elapsed time to a
 * TimingStats counter.
 */
package bcore.detect;

import bcore.api.BCImage;
import bcore.decode.Quantizer;
import bcore.decode.RegionDecoder;
import bcore.geom.FloodFill;
import bcore.geom.GeometryUtils;
import bcore.stats.TimingStats;
import bcore.image.Crop;
import bcore.image.Rect;

import java.util.Vector;

public class Detector extends RegionDecoder
{
    /**
     * Compared with a region's bounding-box area, strictly greater, so a 20x20 box is rejected and
     * a 21x20 box passes.
     */
    public static final int MIN_AREA = 20 * 20;

    /**
     * When true, decodeRegion also keeps, in groups, the path segments of each region that yields
     * codes.
     */
    public boolean keepAll;
    public Vector groups;

    public Detector()
    {

        keepAll = false;
        groups = new Vector();

    }

    /**
     * bc_input must be binary; crops are copied from bc_orig. Only the first candidate that
     * decodes is recorded.
     */
    private void findCandidates(BCImage bc_input, BCImage bc_orig)
    {

        long start_time = getTimeMillis();
        dilateBinary(bc_input, 1);
        TimingStats.dilateTime += (getTimeMillis() - start_time);

        // Example: a 320x240 image allows regions of fewer than 19200 points.
        int maxRegionPoints = (bc_input.width * bc_input.height) / 4;

        // This local list of point lists hides the inherited regions field, which holds decoded
        // code lists and is reached through this.regions.
        Vector regions = new Vector();

        start_time = getTimeMillis();
        int nregions = Thresholder.collectRegions(bc_input, regions);
        TimingStats.regionTime += (getTimeMillis() - start_time);
        for(int i = 0; i < nregions; ++i)
        {

            Vector regionPoints = (Vector)regions.elementAt(i);

            Rect bnds = GeometryUtils.boundingBox(regionPoints);
            if(bnds.width * bnds.height  > MIN_AREA && regionPoints.size() < maxRegionPoints )
            {

                Crop crop;
                start_time = getTimeMillis();
                crop = buildModel(regionPoints);
                TimingStats.extractTime += (getTimeMillis() - start_time);

                int cropWidth = crop.size.width;
                int cropHeight = crop.size.height;
                float ratio = (float)(cropWidth) / cropHeight;

                // skip near-square candidates and, for large minimum areas, degenerate ones
                boolean doIt = !(ratio > 0.2 && ratio < 5);
                // Example: a 100x10 crop has ratio 10 and is kept; a 50x40 crop has ratio 1.25 and
                // is skipped.
                if((MIN_AREA > 100) && ( cropWidth < 2 || cropHeight < 2 ))
                    doIt = false;

                if(!doIt)
                    continue;

                BCImage bc_cropped, bc_output;

                //Bigger crop for decoding than for showing candidates
                crop = new Crop(crop.bounds, 2);

                start_time = getTimeMillis();
                bc_cropped = extractRegion(bc_orig, crop);
                TimingStats.cropTime += getTimeMillis() - start_time;

                start_time = getTimeMillis();
                bc_output = preprocess(bc_cropped);
                TimingStats.quantizeTime +=  getTimeMillis() - start_time;

                Vector codes = new Vector();
                start_time = getTimeMillis();

                boolean found = decodeRegion(bc_cropped, bc_output, 0, codes);

                TimingStats.decodeTime += (getTimeMillis() - start_time) ;

                if(!found || crop.size.width <= 0)
                    continue;


                // decodedParts and regions grow together, one crop per code list.
                decodedParts.addElement(crop);
                this.regions.addElement(codes);
                // stop at the first decoded candidate
                return;

            }
        }


    }

    /**
     * The output has the crop's size, depth 8 and the input's channel count, filled from
     * crop.bounds.
     */
    @Override
    protected BCImage extractRegion(BCImage bc_input, Crop crop)
    {
        BCImage bc_output = createImage(createSize(crop.size.width, crop.size.height), 8, bc_input.nChannels);
        copyRegion(bc_input, bc_output, crop.bounds);
        return bc_output;
    }

    /**
     * Each nonzero pixel seeds a flood fill that zeroes its component in the copy. Clusters whose
     * pixelCount is below maxDim are dropped and not counted.
     */
    Vector collectPoints(BCImage bc_input)
    {
        Vector clusters = new Vector();
        int width = bc_input.width;
        int height = bc_input.height;

        int nclusters = 0;

        /*
         * Work on a copy, the flood fill clears the pixels it visits
         */
        BCImage bc_input_copy = copyImage(bc_input);


        for (int i = 0; i < height; ++i)
        {
            int display_index = pixelOffset(bc_input_copy, i, 0);

            for (int j = 0; j < width; ++j, ++display_index)
            {
                // The flood fill zeroes the pixels it visits in the copy, so each component seeds
                // one cluster and the caller's image is unchanged.
                if (0 != bc_input_copy.imageData[display_index])
                {
                    Cluster cluster = new Cluster();
                    FloodFill flood_fill = new FloodFill();

                    flood_fill.floodFill(bc_input_copy, j, i, (short) 0, cluster);

                    // The check comes before counting, so once more than MAX_CODE_SIZE clusters
                    // are kept, the next component found empties the result.
                    if (nclusters > MAX_CODE_SIZE) {
                        clusters.removeAllElements();
                        return clusters;
                    }

                    if (cluster.pixelCount < maxDim) {
                        continue;
                    }

                    clusters.addElement(cluster);

                    nclusters++;

                }
            }
        }

        return clusters;
    }


    @Override
    protected void findRegions(BCImage bc_input, Vector codes)
    {

    }

    @Override
    protected boolean decodeRegion(BCImage bc_input, BCImage bc_output, int camId, Vector codes)
    {

        long start_time = getTimeMillis();
        GeometryUtils.preprocess(bc_output);
        TimingStats.preprocessTime += (getTimeMillis() - start_time);

        start_time = getTimeMillis();
        // Make a point sequence out of the image.
        Vector points = collectPoints(bc_output);

        TimingStats.pointTime += (getTimeMillis() - start_time);

        // too few points to hold a code
        if (points.size() < maxIterations)
        {
            return false;
        }

        start_time = getTimeMillis();
        Clusterer clusterer = new Clusterer(this);
        // setNodes fills the squared distance matrix before the Clusterer is handed to
        // PathBuilder.
        clusterer.setNodes(points);

        PathBuilder builder = new PathBuilder(points, clusterer, this, camId, bc_output);

        if (!keepAll)
        {
            builder.emitCode(null, codes);
        }
        else
        {
            Vector segments = new Vector();
            builder.emitCode(segments, codes);

            // groups only receives segment lists that produced at least one code.
            if (!codes.isEmpty()) {
                groups.addElement(segments);
            }

        }

        TimingStats.clusterTime += (getTimeMillis() - start_time);

        return !codes.isEmpty();
    }

    public int countGroups(BCImage bc_input)
    {
        clearResults();
        groups.removeAllElements();
        long start_time = getTimeMillis();
        BCImage bc_output1, bc_output2,bc_output3;
        // bc_output1 is kept as the source for crops, and bc_output2 feeds both colour
        // conversions.
        bc_output1 = halve(bc_input, 2);

        bc_output2 = halve(bc_output1, 2);
        bc_output3 = createImage(getSize(bc_output2), 8, 1);

        convert(bc_output2, bc_output3, 42);

        TimingStats.colorTime += (getTimeMillis() - start_time);

        start_time = getTimeMillis();
        Thresholder.thresholdInPlace(bc_output3);
        TimingStats.thresholdTime += (getTimeMillis() - start_time);

        start_time = getTimeMillis();
        findCandidates(bc_output3, bc_output1);
        TimingStats.candidateTime += (getTimeMillis() - start_time);

        // Fall back to grayscale with adaptive thresholding
        if(regions.size() == 0)
        {
            // bc_output3 is overwritten with a second conversion of bc_output2, which thresholding
            // left unchanged.
            convert(bc_output2, bc_output3, 6);
            BCImage bc_adaptive_output = createImage(getSize(bc_output2), 8, 1);
            adaptiveThreshold(bc_output3, bc_adaptive_output, 255, 0, 1, 15, 10);
            findCandidates(bc_adaptive_output, bc_output1);
        }


        // The count of decoded code lists in the inherited regions vector.
        return regions.size();


    }

    @Override
    protected BCImage preprocess(BCImage bc_input)
    {
        return new Quantizer(this).quantize(bc_input);
    }
}
