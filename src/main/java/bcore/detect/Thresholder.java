/*
 * Binarizes an 8-bit single-channel image against a smoothed copy of itself and turns a binary
 * image into point regions. applyThreshold writes to a second image, while thresholdInPlace
 * overwrites the input. Both use the same rule: a darker-than-average pixel goes to 0 below 76,
 * any other pixel goes to 0 below 38, and everything else goes to 255. Detector runs
 * thresholdInPlace before collectRegions.
 */
package bcore.detect;

import bcore.api.BCImage;
import bcore.geom.ImageProcessor;
import bcore.image.ContourTracer;
import bcore.image.Region;

import java.util.Vector;

/*
 * Thresholding against the local mean intensity over a
 * BLOCK_SIZE x BLOCK_SIZE window.
 */

public class Thresholder extends ImageProcessor
{
    public static final int BLOCK_SIZE = 15;

    /**
     * bc_output must match bc_input in size; it first receives the local averages, which the loop
     * then replaces pixel by pixel.
     */
    public static void applyThreshold(BCImage bc_input, BCImage bc_output)
    {

        //Average intensity filter, written into the output image
        smooth(bc_input, bc_output, 1, BLOCK_SIZE, BLOCK_SIZE);


        for(int i = 0; i < bc_input.height;++i)
        {

            int src_index = pixelOffset(bc_input,i, 0);
            int dst_index = pixelOffset(bc_output,i,0);
            for(int j = 0; j < bc_input.width; ++j)
            {

                int gray, avg_gray;

                gray = bc_input.imageData[src_index];
                // The average at this index is read before the same index is overwritten, and no
                // other index is written, so later averages stay intact.
                avg_gray = bc_output.imageData[dst_index              ];

                /*
                 * Pixel more than 10% darker than its local average:
                 * < 76 : 0 | otherwise 255
                 */

                if(avg_gray * 10 > gray * 11)
                {

                    // Example: average 100 and gray 80 give 1000 > 880, so this branch applies and
                    // 80 maps to 255; gray 70 would map to 0.
                    if(gray < 76 )
                        bc_output.imageData[dst_index] = 0;
                    else
                        bc_output.imageData[dst_index] = 255;
                }
                /*
                 * Otherwise a lower cutoff:
                 * < 38 : 0 | otherwise 255
                 */
                else {

                    if(gray < 38)
                        bc_output.imageData[dst_index] = 0;
                    else
                        bc_output.imageData[dst_index] = 255;
                }

                // Both indices move one entry per pixel, so the images are treated as one channel.
                ++src_index;
                ++dst_index;
            }
        }

    }

    public static int collectRegions(BCImage bc_input, Vector regions)
    {
        Vector contours = new Vector();
        int ncontours = 0;
        // Returns regions.size(), which also counts any entries regions held before the call.
        ncontours = ContourTracer.traceContours(bc_input, contours);

        for(int i = 0; i < ncontours;++i)
        {
            regions.addElement(((Region)contours.elementAt(i)).members);
        }

        return regions.size();
    }

    /*
     * Same thresholding as applyThreshold, done in place on the input,
     * with the local averages kept in a separate image.
     */
    public static void thresholdInPlace(BCImage bc_input)
    {
        // Averages are computed in full from the untouched input before any pixel is overwritten.
        BCImage bc_avg = createImage(getSize(bc_input), 8, 1);
        smooth(bc_input, bc_avg, 1, BLOCK_SIZE, BLOCK_SIZE);

        for(int i = 0; i < bc_input.height;++i)
        {

            int src_index = pixelOffset(bc_input,i, 0);
            int dst_index = pixelOffset(bc_avg,i,0);
            for(int j = 0; j < bc_input.width; ++j)
            {

                int gray, avg_gray;

                gray = bc_input.imageData[src_index];
                avg_gray = bc_avg.imageData[dst_index              ];

                /*
                 * Pixel more than 10% darker than its local average:
                 * < 76 : 0 | otherwise 255
                 */
                if(avg_gray * 10 > gray * 11)
                {

                    if(gray < 76 )
                        bc_input.imageData[src_index] = 0;
                    else
                        bc_input.imageData[src_index] = 255;
                }
                /*
                 * Otherwise a lower cutoff:
                 * < 38 : 0 | otherwise 255
                 */
                else {

                    if(gray < 38)
                        bc_input.imageData[src_index] = 0;
                    else
                        bc_input.imageData[src_index] = 255;
                }

                ++src_index;
                ++dst_index;


            }
        }

    }

}
