/*
 * Supplies a fixed tolerance of 0.001 and the wall-clock time in milliseconds.
 */
package bcore.image;

/**
 * Time-related utilities
 */
public class TimeUtil extends MathBase {
    public static double getTolerance() { return (1e-3); }

    public static long getTimeMillis()
    {
        return(System.currentTimeMillis());
    }
}
