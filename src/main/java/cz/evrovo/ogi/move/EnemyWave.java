/*
 * Holds one enemy wave with its danger prediction and the shadows cast on it, and turns a hit
 * range into expected damage. Guess factors come from the angular offset from the range's
 * reference, divided by the escape angle and signed by direction. damage takes the profile mass
 * over the hit range plus a floor, then scales it by the unshadowed share and the bullet damage.
 */
package cz.evrovo.ogi.move;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.physics.BulletMotion;
import cz.evrovo.ogi.wave.HitRange;
import cz.evrovo.ogi.wave.Wave;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An enemy wave with its danger prediction and the shadows cast on it. */
final class EnemyWave {
    /** Danger added to every position, also where the range misses or the profile is empty. */
    private static final double DANGER_FLOOR = 0.02;
    final Wave wave;
    final HitRange range;
    final int direction;
    final double escape;
    final double[] features;
    final DangerModel.Prediction prediction;
    /**
     * Each array holds a shadow's start and end guess factor, then its coverage, as shadowedShare
     * reads them.
     */
    final Map<Object, List<double[]>> shadows = new HashMap<>();
    final boolean learns;
    double aimedAtUs = 1;
    int closer;

    EnemyWave(Wave wave, HitRange range, int direction, double[] features,
            DangerModel.Prediction prediction, boolean learns) {
        this.learns = learns;
        this.wave = wave;
        this.range = range;
        this.direction = direction;
        escape = wave.maxEscapeAngle();
        this.features = features;
        this.prediction = prediction;
    }

    double guessFactor(double angle) {
        return direction * Angles.normalizeRelative(angle - range.reference()) / escape;
    }

    /** Expected damage of being in the given range, reduced by the shadowed share. */
    double damage(HitRange got) {
        if (!got.hits())
            return DANGER_FLOOR * BulletMotion.damage(wave.power());
        // With direction -1 the two ends come out swapped, so shadowedShare is given them in
        // sorted order.
        double first = direction * got.minOffset() / escape;
        double second = direction * got.maxOffset() / escape;
        double unshadowed = 1 - shadowedShare(Math.min(first, second), Math.max(first, second));
        return (DangerModel.mass(prediction.profile(), first, second) + DANGER_FLOOR)
                * unshadowed * BulletMotion.damage(wave.power());
    }

    private double shadowedShare(double from, double to) {
        if (shadows.isEmpty() || to <= from)
            return 0;
        List<double[]> intervals = new ArrayList<>();
        for (List<double[]> list : shadows.values())
            for (double[] s : list) {
                double f = Math.max(from, s[0]);
                double t = Math.min(to, s[1]);
                if (t > f)
                    intervals.add(new double[]{f, t, s[2]});
            }
        if (intervals.isEmpty())
            return 0;
        // Sorted endpoints split the clipped shadows into pieces, and each piece takes the largest
        // coverage found at its centre. For example, [0,0.2] at 0.5 and [0.1,0.3] at 1 give pieces
        // 0–0.1 at 0.5, 0.1–0.2 at 1 and 0.2–0.3 at 1, so overlapping shadows are not summed.
        double[] cuts = new double[2 * intervals.size()];
        for (int i = 0; i < intervals.size(); i++) {
            cuts[2 * i] = intervals.get(i)[0];
            cuts[2 * i + 1] = intervals.get(i)[1];
        }
        Arrays.sort(cuts);
        double[] profile = prediction.profile();
        double shadowed = 0;
        for (int i = 1; i < cuts.length; i++) {
            if (cuts[i] <= cuts[i - 1])
                continue;
            double center = (cuts[i - 1] + cuts[i]) / 2;
            double coverage = 0;
            for (double[] s : intervals)
                if (s[0] <= center && center <= s[1])
                    coverage = Math.max(coverage, s[2]);
            if (coverage > 0)
                shadowed += coverage * DangerModel.share(profile, cuts[i - 1], cuts[i]);
        }
        double total = DangerModel.share(profile, from, to);
        // The result is capped at 1, and a profile with no mass over the range counts as
        // unshadowed.
        return total > 0 ? Math.min(1, shadowed / total) : 0;
    }
}
