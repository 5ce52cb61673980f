package cz.evrovo.ogi.gun;

import cz.evrovo.ogi.physics.BulletMotion;

/**
 * Chooses a firepower at or below the normal one that maximises the modelled
 * ratio of the opponent's energy loss rate to ours.
 */
public final class RacePower {

    /**
     * Must stay ascending, because choose() stops at the first candidate at or above normal.
     */
    static final double[] CANDIDATES = {0.1, 0.2, 0.35, 0.5, 0.75, 1.0, 1.45};

    private RacePower() {}

    /**
     * @param ourHit our hit fraction, measured at the normal power
     * @param theirHit their hit fraction against us, as measured
     * @param theirPower the power their hit fraction was measured at
     * @param normal the full power
     */
    public static double choose(double ourHit, double theirHit, double theirPower, double normal) {
        double best = normal;
        // Normal power wins unless some candidate is strictly better.
        double bestRatio = ratio(normal, ourHit, theirHit, theirPower, normal);
        for (double p : CANDIDATES) {
            if (p >= normal) {
                break;
            }
            double r = ratio(p, ourHit, theirHit, theirPower, normal);
            if (r > bestRatio) {
                bestRatio = r;
                best = p;
            }
        }
        return best;
    }

    /**
     * Their net energy loss per turn divided by ours. Our hit fraction is
     * rescaled from the power it was measured at by the ratio of escape angles.
     */
    static double ratio(double p, double ourHit, double theirHit, double theirPower, double measuredAt) {
        // A lower power gives a faster bullet and a narrower escape angle, which scales the hit
        // fraction up. The result is capped at one.
        double h = Math.min(1.0, ourHit * escape(measuredAt) / escape(p));
        // Each shot costs its power, and a hit returns three times that power. So p * (1 - 3h) is
        // the net cost per shot, spread over the firing period, plus damage taken from their hits.
        double ours = p * (1 - 3 * h) / period(p)
                + theirHit * BulletMotion.damage(theirPower) / period(theirPower);
        double theirs = theirPower * (1 - 3 * theirHit) / period(theirPower)
                + h * BulletMotion.damage(p) / period(p);
        // A non-positive loss for us means we gain energy, and that power is treated as best.
        return ours <= 0 ? Double.POSITIVE_INFINITY : theirs / ours;
    }

    private static double period(double power) {
        // Turns between shots: gun heat of 1 + power / 5 cooling at 0.1 per turn. Power 2 gives 14
        // turns.
        return 10 + 2 * power;
    }

    /** Robocode's escape angle: robots move at most eight units a turn. */
    private static double escape(double power) {
        // Needs a bullet speed above 8, otherwise asin returns NaN.
        return Math.asin(8.0 / BulletMotion.speed(power));
    }
}
