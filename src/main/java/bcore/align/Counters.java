/*
 * Seven integer tallies, all starting at zero, kept with a Sampler reference.
 */
package bcore.align;

class Counters {
    private final Sampler sampler;

	public int total;
	public int errors;
	public int misses;
	public int retries;
	public int skips;
	public int drops;
	public int passes;

	public Counters(Sampler sampler) {
		this.sampler = sampler;
		total = 0;
		misses = 0;
        skips = 0;
		errors = 0;
        retries = 0;
		drops = 0;
		passes = 0;
    }
};
