package cz.evrovo.ogi.gun;

import java.util.Arrays;
import java.util.Locale;

/**
 * Tunable knobs of the gun: the per-feature distance weights, the neighbour scale and count, the
 * weight of virtual passes, and the tries the guess-factor gun needs before it can be preferred
 * over the circular gun.
 */
public record GunParameters(double[] weights, double neighbourScale, int maxNeighbours,
                            double virtualWeight, double minTries) {

    /**
     * Features 7 and 9 have weight 0, so the kd-tree ignores them entirely.
     */
    public static final GunParameters DEFAULT = new GunParameters(
            new double[]{12, 3, 4.2, 1.75, 0.17, 2.1, 2.1, 0, 2.1, 0}, 1, 100, 0.125, 0);

    /** The same weights as {@link #DEFAULT}, with virtual passes at full weight. */
    public static final GunParameters ANTI_SURFER = new GunParameters(
            new double[]{12, 3, 4.2, 1.75, 0.17, 2.1, 2.1, 0, 2.1, 0}, 1, 100, 1, 0);

    /**
     * There is one weight per feature; shots carry ten features.
     */
    public GunParameters {
        if (weights.length != 10) {
            throw new IllegalArgumentException("expected 10 weights, got "
                    + weights.length);
        }
        if (maxNeighbours < 1) {
            throw new IllegalArgumentException("maxNeighbours must be positive: " + maxNeighbours);
        }
        // The array is copied in and out, so callers cannot change a record's weights after
        // construction.
        weights = weights.clone();
    }

    public double[] weights() {
        return weights.clone();
    }

    /**
     * Overridden because the record default would compare the weights array by reference.
     * Double.compare treats NaN as equal to NaN and tells -0.0 from 0.0.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof GunParameters p && Arrays.equals(weights, p.weights)
                && Double.compare(neighbourScale, p.neighbourScale) == 0
                && maxNeighbours == p.maxNeighbours
                && Double.compare(virtualWeight, p.virtualWeight) == 0
                && Double.compare(minTries, p.minTries) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(weights) + Double.hashCode(neighbourScale)
                + 7 * maxNeighbours + 11 * Double.hashCode(virtualWeight)
                + 13 * Double.hashCode(minTries);
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT,
                "weights=%s neighbourScale=%s maxNeighbours=%d virtualWeight=%s minTries=%s",
                Arrays.toString(weights), neighbourScale, maxNeighbours, virtualWeight, minTries);
    }
}
