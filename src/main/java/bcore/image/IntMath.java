/*
 * Gives the absolute difference of two ints by subtracting the smaller from the larger.
 */
package bcore.image;

public class IntMath
{
	public static int intDistance(int a, int b)
	{
		return a > b ? a - b : b - a;
	}
}
