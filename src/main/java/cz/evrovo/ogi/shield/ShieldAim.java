package cz.evrovo.ogi.shield;

import java.util.Arrays;

import static cz.evrovo.ogi.geom.Angles.bearing;
import static cz.evrovo.ogi.geom.Angles.normalizeRelative;
import static java.lang.Math.abs;
import static java.lang.Math.ceil;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;

/** Learns where a shooter aims: several base bearings, each combined with several ways of scaling a constant
 *  offset. The combination under which the most of the recent bullets agree on one offset predicts the next. */
public final class ShieldAim {

    /**
     * Indices 0–3 aim at our position a tick before the fire time; PROJECTED adds 4 for the same
     * bases at our projected position.
     */
    public static final int HEAD_ON = 0;          // from the shooter's position a tick before firing
    public static final int FROM_ORIGIN = 1;      // from the shooter's position at the fire time
    public static final int FROM_NEXT = 2;        // from the shooter's position projected one tick ahead
    public static final int BODY_TURN = 3;        // head-on plus the shooter's last body turn
    public static final int PROJECTED = 4;        // the same bases aimed at our position projected one tick ahead
    /** The shooter's body heading at the fire time. */
    public static final int BODY = 8;

    /** Number of base bearings. */
    public static final int BASES = 9;

    /** How the offset is scaled: not at all, by our last or current lateral direction, or by that direction times
     *  the escape angle. */
    public static final int CONSTANT = 0;
    /**
     * Model m uses base m / 5 and scaling m % 5, so m = 17 is BODY_TURN with SIGNED_CURRENT.
     */
    public static final int SIGNED_LAST = 1;
    public static final int SIGNED_CURRENT = 2;
    public static final int FACTOR_LAST = 3;
    public static final int FACTOR_CURRENT = 4;
    /** Number of offset scalings. */
    public static final int OFFSETS = 5;

    /** Base bearings times offset scalings. */
    public static final int COUNT = BASES * OFFSETS;

    /** Two errors this close count as the same. */
    public static final double MATCH = 2e-5;
    /** How many bullets the match remembers. */
    private static final int MEMORY = 60;
    /**
     * A ring of the absolute misses of the prediction; the oldest entry is overwritten.
     */
    private static final int MISSES = 30;
    /** The share of recent misses the needed margin covers. */
    private static final double COVERED = 0.9;
    /** Safety factor on the covered miss. */
    private static final double MARGIN_FACTOR = 1.25;

    /** One bullet's base bearings, our last and current lateral directions, and its escape angle. */
    public record Bullet(double[] bases, double lastDirection, double currentDirection, double escapeAngle) {
    }

    /**
     * One ring per model of errors in its own offset units; the slot is the observation count
     * modulo MEMORY.
     */
    private final double[][] errors = new double[COUNT][MEMORY];
    /**
     * The escape angle of the bullet in each slot, used for factor tolerances and sizes.
     */
    private final double[] tolerances = new double[MEMORY];
    private final double[] misses = new double[MISSES];
    private int observed;
    private int best;
    private double offset;
    private int matches;

    /** {@code before} and {@code origin} are the shooter's scans a tick before and at the fire time, {@code us} our
     *  state a tick before it. */
    public static Bullet bullet(double[] before, double[] origin, double[] us, double lastDirection, double escapeAngle) {
        double[] bases = new double[BASES];
        // The shooter's position one tick after before, moved along its heading by its velocity.
        double nx = before[0] + before[3] * cos(before[2]);
        double ny = before[1] + before[3] * sin(before[2]);
        double turn = normalizeRelative(origin[2] - before[2]);
        // Two passes: projected 0 fills indices 0–3, and projected 4 fills 4–7 from our position
        // moved one tick.
        for (int projected = 0; projected <= PROJECTED; projected += PROJECTED) {
            double ux = projected == 0 ? us[0] : us[0] + us[3] * cos(us[2]);
            double uy = projected == 0 ? us[1] : us[1] + us[3] * sin(us[2]);
            bases[projected + HEAD_ON] = bearing(before[0], before[1], ux, uy);
            bases[projected + FROM_ORIGIN] = bearing(origin[0], origin[1], ux, uy);
            bases[projected + FROM_NEXT] = bearing(nx, ny, ux, uy);
            bases[projected + BODY_TURN] = bases[projected + HEAD_ON] + turn;
        }
        bases[BODY] = origin[2]; // the shooter's heading at the fire time
        double lateral = us[3] * sin(us[2] - bearing(before[0], before[1], us[0], us[1]));
        // A lateral velocity of exactly 0 counts as -1.
        return new Bullet(bases, lastDirection, lateral > 0 ? 1 : -1, escapeAngle);
    }

    public void observe(Bullet bullet, double actual) {
        // Measured against the model chosen before this bullet; the first miss is against head-on
        // with no offset.
        misses[observed % MISSES] = abs(normalizeRelative(actual - predict(bullet)));
        int slot = observed % MEMORY;
        for (int m = 0; m < COUNT; m++) {
            // errors kept in each model's own offset units
            errors[m][slot] = normalizeRelative(actual - bullet.bases()[m / OFFSETS]) / scale(m, bullet);
        }
        tolerances[slot] = bullet.escapeAngle();
        observed++;
        // pick the model whose remembered errors agree the most, preferring a smaller offset on a tie
        int n = min(observed, MEMORY);
        // The model is chosen afresh from all remembered bullets each time, up to 45 × 60 × 60
        // comparisons.
        best = 0;
        offset = 0;
        matches = 0;
        double bestSize = Double.POSITIVE_INFINITY;
        for (int m = 0; m < COUNT; m++) {
            // factor models compare in escape angle units, so their tolerance is divided by the escape angle
            boolean factor = isFactor(m);
            for (int i = 0; i < n; i++) {
                // An escape angle of 0.8 gives a tolerance of 2.5e-5 offset units.
                double tolerance = factor ? MATCH / tolerances[i] : MATCH;
                int count = 0;
                double sum = 0;
                for (int j = 0; j < n; j++) {
                    // j = i always matches, so count is at least 1.
                    if (abs(errors[m][j] - errors[m][i]) <= tolerance) {
                        count++;
                        sum += errors[m][j];
                    }
                }
                // the offset's size in radians
                double size = abs(sum / count) * (factor ? tolerances[i] : 1);
                // Sizes must differ by more than MATCH to break a tie; otherwise the earlier model
                // stays.
                if (count > matches || count == matches && size < bestSize - MATCH) {
                    matches = count;
                    best = m;
                    // the mean error of the matching bullets
                    offset = sum / count;
                    bestSize = size;
                }
            }
        }
    }

    public double predict(Bullet bullet) {
        // Before any observation this is the head-on bearing with no offset.
        return bullet.bases()[best / OFFSETS] + offset * scale(best, bullet);
    }

    private static double scale(int model, Bullet bullet) {
        return switch (model % OFFSETS) {
            case SIGNED_LAST -> bullet.lastDirection();
            case SIGNED_CURRENT -> bullet.currentDirection();
            case FACTOR_LAST -> bullet.lastDirection() * bullet.escapeAngle();
            case FACTOR_CURRENT -> bullet.currentDirection() * bullet.escapeAngle();
            default -> 1;
        };
    }

    private static boolean isFactor(int model) {
        return model % OFFSETS >= FACTOR_LAST;
    }

    /** The margin that covers the recent misses: their covered share times the factor, at least {@code least};
     *  {@code unknown} while too few misses are known. */
    public double neededMargin(double least, double unknown) {
        int n = min(observed, MISSES);
        // Fewer than 10 known misses return unknown.
        if (n < MISSES / 3) return unknown;
        // With n = 30 the 27th smallest miss is taken, and with n = 10 the 9th, before scaling by
        // 1.25.
        double[] sorted = Arrays.copyOf(misses, n);
        Arrays.sort(sorted);
        // nearest-rank percentile
        return max(least, MARGIN_FACTOR * sorted[min(n - 1, (int) ceil(COVERED * n) - 1)]);
    }

    public int model() {
        return best;
    }

    public double offset() {
        return offset;
    }

    /** Share of the remembered bullets that matched the chosen model. */
    public double matchedShare() {
        // The share is taken over at most the last 60 bullets.
        return observed == 0 ? 0 : (double) matches / min(observed, MEMORY);
    }

    public int observed() {
        return observed;
    }
}
