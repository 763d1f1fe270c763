/*
 * Holds one sampled RGB color with an integer label, -1 when none is given, and measures the
 * straight-line RGB distance to another color.
 */
package bcore.align;

/*
 * A sampled color
 */
class ColorPoint {

    private final Sampler sampler;

    public int red;
	public int green;
	public int blue;
	public int label;

	public ColorPoint(Sampler sampler, int r, int g, int b) {
        this.sampler = sampler;
	  	red = r;
		green = g;
		blue = b;
		label = -1;
	}

	public ColorPoint(Sampler sampler, int r, int g, int b, int l) {
        this.sampler = sampler;
   		red = r;
		green = g;
		blue = b;
		label = l;
	}

	/**
	 * Only the red term is computed in double.
	 */
	float distanceTo(ColorPoint other) {		
		return (float) Math.sqrt(
		((double)1 * (other.red - red) * (other.red - red))
		+ ((other.green - green) * (other.green - green))
		+ ((other.blue - blue) * (other.blue - blue)));
	}
};
