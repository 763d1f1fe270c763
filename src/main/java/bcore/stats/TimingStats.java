package bcore.stats;

/**
 * Timing totals in milliseconds, added to by every decoder instance.
 */
public class TimingStats
{
	public static long regionSearchTime, extractTime, preprocessTime, decodeTime;
	public static long normalizeTime, samplingTime;
	public static long dilateTime, regionTime, cropTime, quantizeTime, pointTime;
	public static long clusterTime, colorTime, thresholdTime, candidateTime;
}
