package bcore.image;

import bcore.api.BCImage;

public class PixelWriter extends ImageUtil
{
    /**
     * pixels needs at least width*height entries. Each output row starts at its own widthStep
     * offset, three values per pixel.
     */
    public static void writePixels(int[] pixels, BCImage bc_output)
    {

        int pixelIndex = 0;
        int imageIndex = 0;
        for(int i = 0; i < bc_output.height; ++i)
        {
            imageIndex = pixelOffset(bc_output, i, 0);
            for(int j = 0; j < bc_output.width; ++j)
            {

                // Write the three low bytes of the pixel, lowest byte first;
                // the top byte is dropped.

                int pixel = pixels[pixelIndex++];

                bc_output.imageData[imageIndex++] = (short) (pixel & 0xFF); // Blue
                // Only the low byte is kept after each shift, so a set top bit does not change the
                // three written values.
                pixel = pixel >> 8;
                bc_output.imageData[imageIndex++] = (short) (pixel & 0xFF); // Green
                pixel = pixel >> 8;
                bc_output.imageData[imageIndex++] = (short) (pixel & 0xFF); // Red

            }
        }

    }
}
