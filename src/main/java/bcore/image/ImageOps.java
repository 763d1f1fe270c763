/*
 * Adds nothing of its own; callers reach inherited statics such as resourceLoader through it.
 */
package bcore.image;

public class ImageOps extends ImageFilter
	{
	public ImageOps()
		{
		}
	}
