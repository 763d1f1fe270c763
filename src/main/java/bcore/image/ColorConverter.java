/*
 * Converts a three-channel image into a one-channel image, either luma or HSL-style saturation,
 * picked by a numeric colour-space code. Each row starts at its own pixelOffset, and both
 * converters read three entries and write one per pixel.
 */
package bcore.image;

import bcore.api.BCImage;

public class ColorConverter extends BmpLoader
{
    public static void convert(BCImage bc_input, BCImage bc_output, int color_space)
    {
        switch(color_space)
        {
            case 6: // grayscale
                toLuma(bc_input, bc_output);
                break;
            case 42: // HSL
                toSaturation(bc_input, bc_output); // saturation is the one we are caring for here
                break;
            // Any other code prints a message and ends the whole process via System.exit(0).
            default:
                System.out.println("Color Coversion type not supported\n");
                System.exit(0);
                break;

        }
    }

    private static void toLuma(BCImage bc_input, BCImage bc_output)
    {

        for(int i = 0; i < bc_input.height;++i)
        {
            int src_index = pixelOffset(bc_input,i, 0);
            int dst_index = pixelOffset(bc_output,i,0);
            for(int j = 0; j < bc_input.width; ++j)
            {
                // pixels are stored as B, G, R
                // 0.299 * Red + 0.587 * Green + 0.114 * Blue

                int red, green, blue, luma;

                blue = bc_input.imageData[src_index++];
                green = bc_input.imageData[src_index++];
                red = bc_input.imageData[src_index++];

                // The weights sum to 1024, so the shift divides by 1024: white (255, 255, 255)
                // gives 261120 >> 10 = 255.
                luma = ( red * 306 + green * 601 + blue * 117 ) >> 10;

                // Luma stays within 0 to 255 when the inputs do, since the weights total 1024.
                bc_output.imageData[dst_index++] = (short)(luma);

            }
        }

    }

    private static void toSaturation(BCImage bc_input, BCImage bc_output)
    {

        for(int i = 0; i < bc_input.height;++i)
        {

            int src_index = pixelOffset(bc_input,i, 0);
            int dst_index = pixelOffset(bc_output,i,0);
            for(int j = 0; j < bc_input.width; ++j)
            {


                int red, green, blue;
                int minRGB, maxRGB, saturation;

                red = bc_input.imageData[src_index++];
                green = bc_input.imageData[src_index++];
                blue = bc_input.imageData[src_index++];

                // Only the largest and smallest channels are used, so the order the three values
                // are read in does not change the result.
                if (blue > green) {
                    if (blue > red) {
                        maxRGB = blue;
                        if (green > red) minRGB = red;
                        else minRGB = green;
                    } else {
                        minRGB = green;
                        maxRGB = red;
                    }
                } else {
                    if (green > red) {
                        maxRGB = green;
                        if (blue > red) minRGB = red;
                        else minRGB = blue;
                    } else {
                        maxRGB = red;
                        minRGB = blue;
                    }
                }

                //Saturation
                saturation = maxRGB == 0 ? 0 :  (maxRGB - minRGB) * 255 / maxRGB;

                bc_output.imageData[dst_index++] = (short)(saturation);

            }
        }


    }

}
