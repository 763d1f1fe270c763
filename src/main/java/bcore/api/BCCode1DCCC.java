/*
 * Holds the fields of one decoded code, in the form the decoder returns an array of: char cell and
 * data arrays, two char counters, a size, a char level, and four corner points split across
 * parallel X and Y arrays. Eight color constants are numbered 0 to 7.
 */
package bcore.api;

public class BCCode1DCCC {
	public static final char	BLACK	= 0;
	public static final char	WHITE	= 1;
	public static final char	RED	= 2;
	public static final char	GREEN	= 3;
	public static final char	BLUE	= 4;
	public static final char	YELLOW	= 5;
	public static final char	CYAN	= 6;
	public static final char	MAGENTA	= 7;

	public BCCode1DCCC() {

	}

	public char[] _cells = null;
	public char[] _data = null;
	public char _numFiles = 0;
	public char _fileIdx = 0;

	public int _sizex = 0;
	public int _sizey = 0;
	public char _rslevel = 0;

	public int[] _regionPointsX = new int[4];
	public int[] _regionPointsY = new int[4];
}
