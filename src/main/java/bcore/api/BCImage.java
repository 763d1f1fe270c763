/*
 * Image record with size, row stride, channel count and short samples; all start at -1 or null.
 */
package bcore.api;

public class BCImage {

	public int width = -1;

	public int height = -1;
	public int widthStep = -1;

	public int nChannels = -1;

	public short[] imageData = null;
}
