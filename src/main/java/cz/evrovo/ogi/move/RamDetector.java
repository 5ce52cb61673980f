package cz.evrovo.ogi.move;

/**
 * Detects an enemy that drives at us: an exponential average of its approach while it is
 * within {@link #RANGE}, compared to a threshold.
 */
public final class RamDetector {

    /** distance within which the approach counts */
    static final double RANGE = 200;
    /** averaging weight of one tick */
    static final double WEIGHT = 0.01;
    /** average above which the enemy counts as ramming */
    static final double THRESHOLD = 2;

    /** exponential average of the approach within range, zero outside it */
    private double average;

    /** Accumulates one tick of distance and approach. */
    public void observe(double distance, double approach) {
        // Each tick moves the average 1% towards the sample, and towards 0 outside RANGE. A steady
        // approach of 8 from 0 crosses 2 after about 29 ticks (1 - 0.99^n > 0.25).
        average += WEIGHT * ((distance < RANGE ? approach : 0) - average);
    }

    /** Whether the average exceeds the threshold. */
    public boolean drivesAtUs() {
        return average > THRESHOLD;
    }

    /** The current average. */
    double average() {
        return average;
    }
}
