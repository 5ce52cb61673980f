package cz.evrovo.ogi.gun;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Correlates the target position with our own recent positions: for every
 * lag up to {@link #MAX_LAG} turns it fits a linear map from our lagged
 * position to the target's position, picks the lag that explains the target
 * best, and aims at where that map sends our (future) trajectory.
 */
public final class MirrorAim {

    /**
     * The ring holds MAX_LAG + 1 turns, so lags 0 through MAX_LAG always land in distinct slots of
     * the history arrays.
     */
    static final int MAX_LAG = 60;
    static final int MIN_PAIRS = 200;
    static final double MIN_FIT = 0.5;
    private static final int MAX_FLIGHT_TURNS = 150;
    /**
     * The layout is fixed by add(): count, sums of u, v, u², uv and v², sums of the target's x and
     * y, four cross products, and the target's squared norm.
     */
    private static final int SUMS = 13;

    public static final class Memory {
        /** name -> sufficient statistics for one regression per lag */
        final Map<String, double[][]> sums = new HashMap<>();
    }

    /**
     * The best of the per-lag fits: e = a*u + b*v + c.
     *
     * @param lag turns the target's position lags our trajectory by
     */
    public record Fit(double a11, double a12, double a21, double a22,
                      double bx, double by, int lag, double explained) {
        double x(double ux, double uy) {
            return a11 * ux + a12 * uy + bx;
        }

        double y(double ux, double uy) {
            return a21 * ux + a22 * uy + by;
        }
    }

    private final Field field;
    private final Memory memory;

    /**
     * Slots are indexed by time modulo 61. A slot is valid only while ourTime still holds the
     * exact time looked up.
     */
    private final double[] ourX = new double[MAX_LAG + 1];
    private final double[] ourY = new double[MAX_LAG + 1];
    private final long[] ourTime = new long[MAX_LAG + 1];
    private long latest = -1;

    public MirrorAim(Field field) {
        this(field, new Memory());
    }

    public MirrorAim(Field field, Memory memory) {
        this.field = field;
        this.memory = memory;
        // -1 marks slots that were never written.
        Arrays.fill(ourTime, -1L);
    }

    /** Our position after a completed move turn. */
    public void ours(long time, double x, double y) {
        // A time 61 turns later reuses and overwrites this slot.
        int i = index(time);
        ourX[i] = x;
        ourY[i] = y;
        ourTime[i] = time;
        latest = time;
    }

    /**
     * A fresh target scan: for every lag, if our matching history is known,
     * fold the pair into that lag's sufficient statistics.
     */
    public void scanned(String name, long time, double x, double y) {
        double[][] sums = memory.sums.computeIfAbsent(name, n -> new double[MAX_LAG + 1][SUMS]);
        for (int k = 0; k <= MAX_LAG; k++) {
            int i = index(time - k);
            // only where our position at that lag is actually recorded
            if (ourTime[i] == time - k) {
                add(sums[k], ourX[i], ourY[i], x, y);
            }
        }
    }

    /** The lag whose regression explains the target best, once two hundred pairs back it. */
    public Fit fit(String name) {
        double[][] sums = memory.sums.get(name);
        if (sums == null) {
            return null;
        }
        Fit best = null;
        double bestResidual = Double.POSITIVE_INFINITY;
        for (int k = 0; k <= MAX_LAG; k++) {
            double[] s = sums[k];
            // Fewer than MIN_PAIRS samples gives no fit for that lag. This also keeps n well above
            // zero in solve().
            if (s[0] < MIN_PAIRS) {
                continue;
            }
            double[] f = solve(s);
            // Lags compete on residual variance. The explained fraction only gates the winner
            // below.
            if (f != null && f[6] < bestResidual) {
                bestResidual = f[6];
                best = new Fit(f[0], f[1], f[2], f[3], f[4], f[5], k, f[7]);
            }
        }
        // Even the best lag is rejected when it explains less than half the target's variance.
        return best != null && best.explained() >= MIN_FIT ? best : null;
    }

    /**
     * The bearing to the first mapped position the bullet can reach in time.
     * Our positions from the fire time on come from {@code future} (its last
     * entry repeats beyond its end); earlier ones come from our recorded history.
     */
    public double aim(Fit fit, long fireTime, double speed, double[][] future) {
        double originX = future[0][0];
        double originY = future[0][1];
        double x = originX;
        double y = originY;
        for (int n = 1; n <= MAX_FLIGHT_TURNS; n++) {
            // The target at fireTime + n mirrors where we were lag turns earlier. With lag 10 and
            // n 3, then is fireTime - 7, which is read from history.
            long then = fireTime + n - fit.lag();
            double ux;
            double uy;
            if (then >= fireTime) {
                // Indices past the end of future reuse its last entry.
                double[] p = future[(int) Math.min(then - fireTime, future.length - 1)];
                ux = p[0];
                uy = p[1];
            } else {
                // Moments we never recorded are moved forward to one we did record.
                int i = index(known(then));
                ux = ourX[i];
                uy = ourY[i];
            }
            x = field.clampX(fit.x(ux, uy));
            y = field.clampY(fit.y(ux, uy));
            // Stops at the first turn the bullet, after n * speed units, reaches the mapped point.
            // Otherwise it aims at the point for turn 150.
            if (Math.hypot(x - originX, y - originY) <= n * speed) {
                break;
            }
        }
        return Angles.bearing(originX, originY, x, y);
    }

    /** The history moment used where our own trail was never recorded. */
    private long known(long time) {
        // the first recorded moment at or after time, at most the latest one
        long t = Math.min(time, latest);
        while (t < latest && ourTime[index(t)] != t) {
            t++;
        }
        return t;
    }

    private static int index(long time) {
        // floorMod keeps negative times inside 0 to 60.
        return Math.floorMod(time, MAX_LAG + 1);
    }

    private static void add(double[] s, double ux, double uy, double ex, double ey) {
        s[0]++;
        s[1] += ux;
        s[2] += uy;
        s[3] += ux * ux;
        s[4] += ux * uy;
        s[5] += uy * uy;
        s[6] += ex;
        s[7] += ey;
        s[8] += ux * ex;
        s[9] += uy * ex;
        s[10] += ux * ey;
        s[11] += uy * ey;
        s[12] += ex * ex + ey * ey;
    }

    /** {a11, a12, a21, a22, bx, by, residual variance, explained fraction} */
    private static double[] solve(double[] s) {
        double n = s[0];
        double mx = s[1] / n;
        double my = s[2] / n;
        double ex = s[6] / n;
        double ey = s[7] / n;
        double sxx = s[3] / n - mx * mx;
        double sxy = s[4] / n - mx * my;
        double syy = s[5] / n - my * my;
        double det = sxx * syy - sxy * sxy;
        // A determinant that is tiny relative to sxx * syy means our positions lie almost on a
        // line, so the 2x2 covariance cannot be inverted.
        if (det <= 1e-9 * (sxx * syy + 1e-12)) {
            return null; // our trajectory lacks spread in one direction
        }
        double cxX = s[8] / n - mx * ex;
        double cyX = s[9] / n - my * ex;
        double cxY = s[10] / n - mx * ey;
        double cyY = s[11] / n - my * ey;
        // Cramer's rule on the covariance matrix, solved separately for the target's x (a11, a12)
        // and y (a21, a22).
        double a11 = (syy * cxX - sxy * cyX) / det;
        double a12 = (sxx * cyX - sxy * cxX) / det;
        double a21 = (syy * cxY - sxy * cyY) / det;
        double a22 = (sxx * cyY - sxy * cxY) / det;
        // Variance of the target position, with both axes summed.
        double total = s[12] / n - ex * ex - ey * ey;
        // The variance of the fitted positions, which is the part of total the map accounts for.
        double explained = a11 * cxX + a12 * cyX + a21 * cxY + a22 * cyY;
        // Clamped at zero so rounding cannot produce a negative residual.
        double residual = Math.max(0, total - explained);
        // The intercepts make the map send our mean position to the target's mean position.
        return new double[]{a11, a12, a21, a22, ex - a11 * mx - a12 * my,
                ey - a21 * mx - a22 * my, residual, total > 0 ? explained / total : 0};
    }
}
