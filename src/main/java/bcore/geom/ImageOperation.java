/*
 * Resamples images by nearest-neighbour lookup. warpFixed and warpPerspective map each destination
 * pixel through a row-major 3x3 projective matrix into the source: the first in fixed point per
 * pixel, the second incrementally along each row. warpQuad, warpQuadGray and transformQuad sample
 * a source quadrilateral instead. Its edge q[0]-q[3] maps to column 0, and its edge q[1]-q[2] is
 * approached toward the right, both interpolated per destination row. transformQuad writes two
 * derived colour channels instead of copying pixels.
 */
package bcore.geom;

import bcore.api.BCImage;
import bcore.image.ImageOps;
import bcore.image.Point;

public class ImageOperation extends ImageOps 
{
	/**
	 * Fixed-point scale 2^50 used by warpPerspective.
	 */
	private final static long FIXED_ONE = 1L << 50;
	
	/**
	 * Integer point p1 + (p2 - p1) * n / len. Example: x from 10 to 30 with n = 1, len = 4 gives
	 * (40 + 20) / 4 = 15.
	 */
	private static Point interpolate(Point p1, Point p2, int n, int len)
	{
		Point p = new Point();

		p.x = p2.x - p1.x;
		p.y = p2.y - p1.y;
		p.x = (p1.x * len + p.x * n) / len;
		p.y = (p1.y * len + p.y * n) / len;
		return p;
	}

	public static void warpFixed(BCImage src, BCImage dst, float[] warpMat)
	{
		long[] a = new long[9];
		
		for( int i = 0; i < 9; i++) {
			// Matrix entries become fixed point scaled by 2^20, with the cast dropping the
			// fraction toward zero.
			a[i] = (long)(warpMat[i] * 0x100000);
		}		
		
		long[] tx = new long[dst.width];
		long[] ty = new long[dst.width];
		long[] tz = new long[dst.width];
		
		// Column terms are precomputed once so each pixel only adds the row terms.
		for( int x = 0; x < dst.width; ++x ) {
			tz[x] = a[6] * x;
			tx[x] = a[0] * x;
			ty[x] = a[3] * x;
		}
		
		for( int y = 0; y < dst.height; ++y ) {
			int dptr = y*dst.widthStep;
				
			long x_s = a[1] * y + a[2];
			long y_s = a[4] * y + a[5];
			long z_s = a[7] * y + a[8];
			
			for( int x = 0; x < dst.width; ++x ) {
				
				// The denominator is scaled by 2^20, so z is about 2^20 / w, and the >> 40 below
				// leaves numerator / w. Example: for the identity matrix z = 2^20 and srcX = x. A
				// zero denominator makes the long division throw ArithmeticException.
				long z = (1L << 40) / (tz[x] + z_s);
				
				long srcX = ((tx[x] + x_s) * z) >> 40;
				long srcY = ((ty[x] + y_s) * z) >> 40;
				
				// Samples outside src take its nearest edge pixel; each image is read and written
				// at its own channel count.
				srcX = srcX < 0 ? 0 : srcX >= src.width ? src.width - 1 : srcX;
				srcY = srcY < 0 ? 0 : srcY >= src.height ? src.height - 1 : srcY;
				int sptr = (int)(srcX * src.nChannels + src.widthStep * srcY);
				for( int c = 0; c < dst.nChannels; ++c ) {
					dst.imageData[dptr + c] = src.imageData[sptr + c];
				}
			
				dptr += dst.nChannels;	
			}
		} 
	}
	
	
	public static void transformQuad(BCImage src, BCImage dst, Point[] quad)
	{
		Point[] q = quad;
		Point p = new Point();

		// A single-channel source ends the whole JVM with status 0.
		if( src.nChannels == 1 ) 
		{
			System.exit(0);
		}

		for(int y = 0; y < dst.height; y++) 
		{
			Point d1 = interpolate(q[0], q[3], y, dst.height);
			Point d2 = interpolate(q[1], q[2], y, dst.height);
			int dptr = y * dst.widthStep;
			Point d = new Point();

			d.x = d2.x - d1.x;
			d.y = d2.y - d1.y;

			for(int x = 0; x < dst.width; x++, dptr += 3 )
			{

				p.x = d1.x + d.x * x / dst.width;
				p.y = d1.y + d.y * x / dst.width;

				if( p.x >= 0 && p.x < src.width && p.y >= 0 && p.y < src.height ) 
				{
					int sptr = p.x * 3 + src.widthStep * p.y;
					int r = src.imageData[sptr];
					int g = src.imageData[sptr + 1];
					int b = src.imageData[sptr + 2];
					int y2;
					int scaled;
					int co;
					int cg;

					// Channel 0 of dst is never written; source points outside src leave the dst
					// pixel unchanged. Example: r = g = b = 100 gives y2 = 350, so co = 44800 /
					// 350 = 128 and cg = 128.
					y2 = r + g + b;  /* (y) */
					y2 += (y2 < 50 ? 150 : 50); /* larger offset for dark pixels */
					scaled = y2 << 7;
					co = ((b - g) * 111 + scaled) / y2;  /* (co) */
					cg = (r*128 - (b + g)*64 + scaled) / y2; /* (cg) */

					dst.imageData[dptr + 1] = (short)co;
					dst.imageData[dptr + 2] = (short)cg;
				}
			}
		}
	}

	/**
	 * Returns a + b * c / d per component, multiplying before the integer division.
	 */
	private static Point addScaled( Point a, Point b, int c, int d )
	{
		Point p = new Point();
		p.x = a.x + (b.x * c) / d;
		p.y = a.y + (b.y * c) / d;
		return p;
	}

	
	public static void warpPerspective( BCImage src, BCImage dst, float[] warpMat )
	{
		int channels = dst.nChannels;

		// A single-channel destination prints a message and ends the JVM with status 1.
		if( channels == 1 )
		{
			System.out.println( "Single channel cropping not supported in symbian_WarpPerspective\n");
			System.exit(1);
		}

		int width = dst.width;
		int height = dst.height;

		float[] a = new float[9];
			
		for(int i=0; i<9; i++) {
			a[i] = warpMat[i];
		}
		
		for( int y = 0; y < height; y++ )
		{
			int dptr = y * dst.widthStep;

			// z_s1 is the row's denominator at column 0 in fixed point, z_s2 its change per column
			// times that value, and z_s3 its square.
			long z_s1 = (long)( (a[7]*y + a[8]) * FIXED_ONE);
			long z_s2 = (long)( z_s1 * a[6]);
			long z_s3 = (long)( (a[7]*y + a[8]) * z_s1);
			
			long x_fixed = (long) ( (a[0]*z_s1 - (a[1]*y + a[2]) * a[6]*FIXED_ONE));
			long y_fixed = (long)( (a[3]*z_s1 - (a[4]*y + a[5]) * a[6]*FIXED_ONE));
				
			// Source position for column 0, truncated to integers for the first copied pixel.
			long src_x = ((long)((a[1] * y + a[2]) * FIXED_ONE)) / z_s1;
			long src_y = ((long)((a[4] * y + a[5]) * FIXED_ONE)) / z_s1;
					
			int xi = (int)src_x;
			int yi = (int)src_y;

			int pSrc = xi * channels + src.widthStep * yi;
			dst.imageData[dptr] = src.imageData[pSrc];
			dst.imageData[dptr+1] = src.imageData[pSrc + 1];
			dst.imageData[dptr+2] = src.imageData[pSrc + 2];

			dptr += channels;

			// per-pixel increments of the x and y error terms
			long x_step = x_fixed + (src_x - xi) * z_s2;
			long y_step = (src_y - yi) * z_s2 + y_fixed;

			long x_limit = z_s3 + z_s2;
			long y_limit = z_s3 + z_s2;

			// The fractional offset of the column-1 source position from xi and yi, scaled by the
			// limit. Each inner loop steps xi or yi until that offset is back within range.
			long delta_x = (long) (x_limit * ((a[0]+a[1]*y + a[2]) / (a[6]+a[7]*y + a[8]) - xi));
			long delta_y = (long) (y_limit * ((a[3]+a[4]*y + a[5]) / (a[6]+a[7]*y + a[8]) - yi));

			// The signs of the step terms fix, for the whole row, whether xi and yi move down
			// (clamped at 0) or up (clamped at the last column or row).
			if( x_step <= 0 && y_step <= 0 )
			{
				for( int x = 1; x < width; x++ )
				{
					while( delta_x <= 0 )
					{
						delta_x += x_limit;
						x_step += z_s2;
						xi--;
					}

					while( delta_y <= 0 )
					{
						delta_y += y_limit;
						y_step += z_s2;
						yi--;
					}

					if( xi < 0 )
					{
						xi = 0; // check boundary
					}
					if( yi < 0 )
					{
						yi = 0; // check boundary
					}

					pSrc = xi*channels + src.widthStep*yi;
					dst.imageData[dptr] = src.imageData[pSrc];
					dst.imageData[dptr+1] = src.imageData[pSrc + 1];
					dst.imageData[dptr+2] = src.imageData[pSrc + 2];

					delta_x += x_step;
					delta_y += y_step;
					x_limit += z_s2;
					y_limit += z_s2;
					dptr += channels;
				}
			}
			else if( x_step <= 0 && y_step >= 0 )
			{
				for( int x = 1; x < width; x++ )
				{
					while( delta_x <= 0 )
					{
						delta_x += x_limit;
						x_step += z_s2;
						xi--;
					}

					while( y_limit <= delta_y )
					{
						delta_y -= y_limit;
						y_step -= z_s2;
						yi++;
					}

					if( xi < 0 )
					{
						xi = 0; // check boundary
					}
					if( yi >= src.height )
					{
						yi = src.height-1;
					}

					pSrc = xi*channels + src.widthStep*yi;
					dst.imageData[dptr] = src.imageData[pSrc];
					dst.imageData[dptr+1] = src.imageData[pSrc + 1];
					dst.imageData[dptr+2] = src.imageData[pSrc + 2];

					delta_x += x_step;
					delta_y += y_step;
					x_limit += z_s2;
					y_limit += z_s2;
					dptr += channels;
				}
			}
			else if( x_step >= 0 && y_step <= 0 )
			{
				for( int x = 1; x < width; x++ )
				{
					while( x_limit <= delta_x )
					{
						delta_x -= x_limit;
						x_step -= z_s2;
						xi++;
					}

					while( delta_y <= 0 )
					{
						delta_y += y_limit;
						y_step += z_s2;
						yi--;
					}

					if( xi >= src.width )
					{
						xi = src.width-1;
					}
					if( yi < 0 )
					{
						yi = 0; // check boundary
					}

					pSrc = xi*channels + src.widthStep*yi;
					dst.imageData[dptr] = src.imageData[pSrc];
					dst.imageData[dptr+1] = src.imageData[pSrc + 1];
					dst.imageData[dptr+2] = src.imageData[pSrc + 2];

					delta_x += x_step;
					delta_y += y_step;
					x_limit += z_s2;
					y_limit += z_s2;
					dptr += channels;
				}
			}
			else if( x_step >= 0 && y_step >= 0 )
			{
				for( int x = 1; x < width; x++ )
				{
					while( x_limit <= delta_x )
					{
						delta_x -= x_limit;
						x_step -= z_s2;
						xi++;
					}

					while( y_limit <= delta_y )
					{
						delta_y -= y_limit;
						y_step -= z_s2;
						yi++;
					}

					if( xi >= src.width )
					{
						xi = src.width-1;
					}
					if( yi >= src.height )
					{
						yi = src.height-1;
					}

					pSrc = xi*channels + src.widthStep*yi;
					dst.imageData[dptr] = src.imageData[pSrc];
					dst.imageData[dptr+1] = src.imageData[pSrc + 1];
					dst.imageData[dptr+2] = src.imageData[pSrc + 2];

					delta_x += x_step;
					delta_y += y_step;
					x_limit += z_s2;
					y_limit += z_s2;
					dptr += channels;
				}
			}
		}
	}
	
	/**
	 * Copies three values per pixel from the sampled source point and delegates single-channel
	 * sources to warpQuadGray; points outside src leave dst unchanged.
	 */
	public static void warpQuad(BCImage src, BCImage dst, Point[] quad)
	{
		Point[] q = quad;
		Point p = new Point();

		if( src.nChannels == 1 ) 
		{
			ImageOperation.warpQuadGray( src, dst, quad );
			return;
		}

		for(int y = 0; y < dst.height; y++) 
		{
			Point d1 = interpolate(q[0], q[3], y, dst.height);
			Point d2 = interpolate(q[1], q[2], y, dst.height);
			int dptr = y * dst.widthStep;
			Point d = new Point();

			d.x = d2.x - d1.x;
			d.y = d2.y - d1.y;

			for(int x = 0; x < dst.width; x++, dptr += 3 )
			{

				p.x = d1.x + d.x * x / dst.width;
				p.y = d1.y + d.y * x / dst.width;
		
				if( p.x >= 0 && p.x < src.width && p.y >= 0 && p.y < src.height ) 
				{
					int sptr = p.x * 3 + src.widthStep * p.y;
					short r = src.imageData[sptr];
					short g = src.imageData[sptr + 1];
					short b = src.imageData[sptr + 2];

					dst.imageData[dptr] = r;
					dst.imageData[dptr + 1] = g;
					dst.imageData[dptr + 2] = b;
				}
			}
		}
	}
	
	/**
	 * Same quad sampling as warpQuad, with one value per pixel in both images.
	 */
	public static void warpQuadGray(BCImage src, BCImage dst, Point[] quad)
	{
		Point[] q = quad;
		Point p = new Point();

		for(int y = 0; y < dst.height; y++) 
		{
			Point d1 = interpolate(q[0], q[3], y, dst.height);
			Point d2 = interpolate(q[1], q[2], y, dst.height);
			int dptr = y * dst.widthStep;
			Point d = new Point();

			d.x = d2.x - d1.x;
			d.y = d2.y - d1.y;

			for(int x = 0; x < dst.width; x++, dptr ++ )
			{
				p.x = d1.x + d.x * x / dst.width;
				p.y = d1.y + d.y * x / dst.width;

				if( p.x >= 0 && p.x < src.width && p.y >= 0 && p.y < src.height ) 
				{
					int sptr = p.x + src.widthStep * p.y;
					dst.imageData[dptr] = src.imageData[sptr];
				}
			}
		}
	}
}
