/*
 * Root of the static helper chain: named integer constants, a shared ResourceLoader slot, and int
 * helpers for squaring, min, max and squared point distance. Subclasses such as ImageOps expose
 * these statics to image code, which reads resourceLoader through them to open files.
 */
package bcore.image;

/**
 * This class holds the basic math methods and constants.
 */

public class MathBase
	{
	public static final double PI_VALUE = 3.141592653589793;
	public static final int LIMIT_56 = 56;
	public static final int LIMIT_9 = 9;
	public static final int LIMIT_3 = 3;
	public static final int LIMIT_12 = 12;
	public static final int LIMIT_32768 = 32768;
	/**
	 * The sign bit alone, equal to Integer.MIN_VALUE.
	 */
	public static final int MIN_INT_FLAG = 0x80000000;
	public static final int LIMIT_40 = 40;
	public static final int LIMIT_41 = 41;
	public static final int LIMIT_42 = 42;
	public static final int LIMIT_43 = 43;
	public static final int LIMIT_46 = 46;
	public static final int LIMIT_47 = 47;
	public static final int LIMIT_48 = 48;
	public static final int LIMIT_49 = 49;
	public static final int LIMIT_50 = 50;
	public static final int LIMIT_6 = 6;
	public static final int CODE_0 = 0;
	public static final int CODE_1 = 1;
	public static final int CODE_0_ALT = 0;
	public static final int CODE_2 = 2;
	public static final int LIMIT_36 = 36;
	public static final int FLAG_1 = 1;
	public static final int LIMIT_8 = 8;
	public static final int LIMIT_38 = 38;

    // the loader used to open resources
    public static ResourceLoader resourceLoader = null;

	public MathBase()
		{
		}

	public static int square(int value)
		{
		return (value * value);
		}

	/**
	 * Returns left when the two inputs are equal.
	 */
	public static int max(int left, int right)
		{
		if (left < right)
			{ return (right); }
		return (left);
		}

	/**
	 * Squared Euclidean distance avoids a square root and stays exact in int: (0,0) to (3,4) gives
	 * 9 + 16 = 25.
	 */
	public static int distanceSquared(Point pt1, Point pt2)
		{
		return (square(pt1.x - pt2.x) + square(pt1.y - pt2.y));
		}

    /**
     * Returns right when the two inputs are equal.
     */
    public static int min(int left, int right)
        {
        return (left < right? left : right);
        }

	}
