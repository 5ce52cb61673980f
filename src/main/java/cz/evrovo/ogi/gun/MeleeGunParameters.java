/*
 * Holds the melee gun's tuning: one weight per feature, the neighbour count, feature ranges,
 * weighting terms, kernel width, age and horizon limits, store capacity and three switches. The
 * constructor checks the counts and copies the weights array, and the accessor hands out copies
 * too. Because a record compares arrays by identity, equals, hashCode and toString are rewritten
 * to use the weights' contents.
 */
package cz.evrovo.ogi.gun;

import java.util.Arrays;
import java.util.Locale;

/// Parameters for the learned melee gun.
public record MeleeGunParameters(
        double[] weights,
        int neighbours,
        double wallRange,
        double neighbourRange,
        double distanceSoftening,
        double enemyDistancePower,
        double kernelWidth,
        int maxAge,
        int horizon,
        int maxRecords,
        boolean everyRound,
        boolean reachingOnly,
        boolean singleEnemy) {

    /**
     * The tenth weight is zero, so MeleeGun's weighted index list leaves turns since deceleration
     * out of every neighbour distance.
     */
    public static final MeleeGunParameters DEFAULT = new MeleeGunParameters(
            new double[]{2.8, 1.4, 7.84, 22.4, 1.96, 0.5, 0.25, 0.5, 0.2, 0, 2, 2},
            24, 560, 1680, 0.8, 0.245, 2, 32, 140, 1500, true, true, false);

    /**
     * Differs from DEFAULT only in the reversal weight, distance softening, enemy distance power
     * and kernel width.
     */
    public static final MeleeGunParameters TEAM = new MeleeGunParameters(
            new double[]{2.8, 1.4, 7.84, 22.4, 1.96, 0.5, 0.25, 0.5, 0.14, 0, 2, 2},
            24, 560, 1680, 1.6, 0.686, 2.8, 32, 140, 1500, true, true, false);

    public MeleeGunParameters(
            double[] weights,
            int neighbours,
            double wallRange,
            double neighbourRange,
            double distanceSoftening,
            double enemyDistancePower,
            double kernelWidth,
            int maxAge,
            int horizon,
            int maxRecords,
            boolean everyRound,
            boolean reachingOnly,
            boolean singleEnemy) {
        // MeleeGun reads weights by feature index, so any other length would misalign or overrun.
        if (weights.length != MeleeGun.FEATURES)
            throw new IllegalArgumentException("expected " + MeleeGun.FEATURES + " weights, got " + weights.length);
        // A maxAge of zero is allowed: aim then uses only enemies scanned on the fire turn itself.
        if (neighbours < 1 || maxAge < 0 || horizon < 1 || maxRecords < 1)
            throw new IllegalArgumentException(
                    "neighbours, horizon and maxRecords must be positive, maxAge not negative: " +
                            neighbours + ", " + horizon + ", " + maxRecords + ", " + maxAge);
        // The copy keeps later writes to the caller's array from changing these parameters.
        this.weights = weights.clone();
        this.neighbours = neighbours;
        this.wallRange = wallRange;
        this.neighbourRange = neighbourRange;
        this.distanceSoftening = distanceSoftening;
        this.enemyDistancePower = enemyDistancePower;
        this.kernelWidth = kernelWidth;
        this.maxAge = maxAge;
        this.horizon = horizon;
        this.maxRecords = maxRecords;
        this.everyRound = everyRound;
        this.reachingOnly = reachingOnly;
        this.singleEnemy = singleEnemy;
    }

    /**
     * A fresh copy on each call, so callers cannot alter the stored weights.
     */
    public double[] weights() {
        return weights.clone();
    }

    @Override
    public boolean equals(Object o) {
        // Double.compare treats NaN as equal to itself and tells 0.0 from -0.0, matching the
        // bit-based hashing below.
        return o instanceof MeleeGunParameters p
                && Arrays.equals(weights, p.weights) && neighbours == p.neighbours
                && Double.compare(wallRange, p.wallRange) == 0
                && Double.compare(neighbourRange, p.neighbourRange) == 0
                && Double.compare(distanceSoftening, p.distanceSoftening) == 0
                && Double.compare(enemyDistancePower, p.enemyDistancePower) == 0
                && Double.compare(kernelWidth, p.kernelWidth) == 0
                && maxAge == p.maxAge && horizon == p.horizon && maxRecords == p.maxRecords
                && everyRound == p.everyRound && reachingOnly == p.reachingOnly
                && singleEnemy == p.singleEnemy;
    }

    @Override
    public int hashCode() {
        // Packs every component, with booleans as 0 or 1 and the weights as their content hash, so
        // equal parameters hash alike.
        return Arrays.hashCode(new double[]{Arrays.hashCode(weights), neighbours, wallRange,
                neighbourRange, distanceSoftening, enemyDistancePower, kernelWidth, maxAge, horizon, maxRecords,
                everyRound ? 1 : 0, reachingOnly ? 1 : 0, singleEnemy ? 1 : 0});
    }

    @Override
    public String toString() {
        // Locale.ROOT keeps the text the same under any default locale.
        return String.format(Locale.ROOT,
                "weights=%s neighbours=%d wallRange=%s neighbourRange=%s distanceSoftening=%s enemyDistancePower=%s kernelWidth=%s maxAge=%d horizon=%d maxRecords=%d everyRound=%s reachingOnly=%s singleEnemy=%s",
                Arrays.toString(weights), neighbours, wallRange, neighbourRange, distanceSoftening,
                enemyDistancePower, kernelWidth, maxAge, horizon, maxRecords, everyRound, reachingOnly, singleEnemy);
    }
}
