/*
 * Static helpers for building, copying and flipping BCImage buffers and for creating small
 * geometry values. Images created here get each row padded up to a multiple of four samples. A
 * pixel sits at row times widthStep plus column times nChannels, and flip, copyRegion and copyData
 * all rely on that layout.
 */
package bcore.image;

import bcore.api.BCImage;

//reusable image utility
public class ImageUtil extends TimeUtil
	{
	public static int pixelOffset(BCImage img,int y,int x)
		{ return(img.widthStep * y + img.nChannels * x); }

	public static BCImage copyImage(BCImage src)
		{
		// createImage recomputes widthStep from width and channels, so the flat copy matches only
		// when src uses the same padding.
		BCImage dest = createImage(getSize(src), 8, src.nChannels);

		final int len = src.widthStep * src.height;
		for (int i = 0; i < len; i++)
			{
			dest.imageData[i] = src.imageData[i];
			}
		return(dest);
		}

	public static BCImage createImage(Dimensions size,int nBitsPerElt,
		int nChannels)
		{
		// ignore the bpp for now
		BCImage img = new BCImage();
		img.width = size.width;
		img.height = size.height;
		img.nChannels = nChannels;

		// Rows are rounded up to four samples: width 5 with 3 channels gives 15, padded to 16.
		img.widthStep = ((img.width * img.nChannels + 3) / 4) * 4;
		img.imageData = new short[img.widthStep * img.height];

		return(img);
		}

    public static Rect createRect(int x, int y, int width, int height)
    {
        Rect rect = new Rect();

        rect.x = x;
        rect.y = y;
        rect.width = width;
        rect.height = height;

        return(rect);
    }
    public static Dimensions createSize(int width, int height)
    	{ return(new Dimensions(width,height)); }

    public static Dimensions getSize(BCImage src)
        { return(createSize(src.width, src.height)); }

	public static Point createPoint(int x,int y)
		{
		Point loc = new Point();
		loc.x = x;
		loc.y = y;
		return(loc);
		}
	public static Point copyPoint(Point src)
		{
		Point dest = new Point();
		dest.x = src.x;
		dest.y = src.y;
		return(dest);
		}

    public static void flip(BCImage src,BCImage dest,int flipKind)
        {
        // both src and dest assumed to be the same size and channels
        if (flipKind == 0)
            {
			// Mode 0 reverses the row order, copying whole rows including their padding. It reads
			// dest with src.widthStep, so both images need the same stride.
			int dstRow = src.height - 1;
			for (int srcRow = 0; srcRow < src.height; srcRow++, dstRow--)
				{
				// these are the starting byte offsets
				int srcOffset = srcRow * src.widthStep;
				int dstOffset = dstRow * src.widthStep;
				System.arraycopy(src.imageData, srcOffset,
					dest.imageData, dstOffset, src.widthStep);
				}
            }
        else if (flipKind == 1)
            {
            // Mode 1 mirrors each row pixel by pixel and keeps the channel order inside each
            // pixel.
            int step = src.nChannels;
			for (int srcRow = 0; srcRow < src.height; srcRow++)
				{
				// these are the starting byte offsets
				int srcOffset = srcRow * src.widthStep;
				// dstOffset starts at the last pixel of the same row and moves back one pixel for
				// each source pixel.
				int dstOffset = srcRow * src.widthStep + (src.width - 1)*step;
				
				if (step == 1)
					{
	                for (int x = 0; x < src.width; x++,dstOffset--,srcOffset++)
    	                dest.imageData[dstOffset] = src.imageData[srcOffset];
					}
				else
					{
                	for (int x = 0; x < src.width; x++,dstOffset -=step,srcOffset+=step)
                		{
    	                for (int c = 0; c < step; c++)
    	                    dest.imageData[dstOffset+c] = src.imageData[srcOffset+c];
    	                }
					}
				}
            }
        else
        	{
           System.out.println("bcvFlip mode not suported");
           System.exit(1);
        	}
        }

	public static void copyRegion(BCImage src,BCImage dest,Rect roi)
		{
		// The roi is copied to the top-left of dest, one row at a time. dest must be at least
		// roi.width by roi.height and have the same channel count, or arraycopy goes out of
		// bounds.
		final int srcEndY = roi.y + roi.height;
		final int numBytes = roi.width* src.nChannels;
		for (int srcY = roi.y,destY = 0;srcY < srcEndY;srcY++,destY++)
			{
			// these are the starting byte offsets
			int srcOffset = pixelOffset(src,srcY,roi.x);
			int dstOffset = pixelOffset(dest,destY,0);
			System.arraycopy(src.imageData,srcOffset,dest.imageData,
				dstOffset,numBytes);
			}
		}
	public static void copyData(BCImage src,BCImage dest)
		{
		// assumes src,dest same dims
		int numBytes = src.widthStep * src.height;
		// Copies the whole padded buffer, so dest needs at least src.widthStep*src.height samples.
		System.arraycopy(src.imageData,0,dest.imageData,0,numBytes);
		}
	}
