package cz.evrovo.ogi.wave;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.physics.BulletMotion;

import java.util.ArrayList;
import java.util.List;

/**
 * The predicted path of a bullet - a constant heading at constant speed,
 * plus the turn after which it is known to have left the field.
 */
public record BulletPath(Object id, long fireTime, double x, double y, double dx, double dy, double speed,
        long endTime) {

    public static final double MIXED_ORDER = 0.5;

    /**
     * The bullet fired at {@code time} from (x, y) along {@code heading}, followed until
     * it leaves the field or for at most {@code maxTurns} turns.
     */
    public static BulletPath fired(Object id, long time, double x, double y, double heading, double power,
                                   Field field, int maxTurns) {
        // Unit heading vector; the bullet moves speed times this per turn.
        double dx = Math.cos(heading);
        double dy = Math.sin(heading);
        double speed = BulletMotion.speed(power);
        // Stays infinite along an axis the bullet barely moves on; both components can't be near
        // zero, so at least one wall always limits it.
        double toWall = Double.POSITIVE_INFINITY;
        // The 1e-9 margin keeps near-zero components from producing huge or unstable distances.
        if (dx > 1e-9) {
            toWall = Math.min(toWall, (field.width() - x) / dx);
        } else if (dx < -1e-9) {
            // Moving left or up, the wall is at coordinate zero, so the distance is -x / dx.
            toWall = Math.min(toWall, -x / dx);
        }
        if (dy > 1e-9) {
            toWall = Math.min(toWall, (field.height() - y) / dy);
        } else if (dy < -1e-9) {
            toWall = Math.min(toWall, -y / dy);
        }
        // Turns until the bullet reaches the wall, rounded up and capped at maxTurns.
        long end = time + Math.min(maxTurns, (long) Math.ceil(toWall / speed));
        return new BulletPath(id, time, x, y, dx, dy, speed, end);
    }

    /** Where it is the given turn. Only meaningful for {@code t} in [fireTime, endTime]. */
    public double x(long t) {
        // Plain straight-line extrapolation; outside [fireTime, endTime] it still returns a point.
        return x + (t - fireTime) * speed * dx;
    }

    public double y(long t) {
        return y + (t - fireTime) * speed * dy;
    }

    /**
     * The angular intervals, seen from the wave's origin, over which this bullet's path
     * crosses the wave's rings. Each entry is {from bearing, to bearing, chance}.
     */
    public List<double[]> shadows(Wave wave) {
        // Long.MIN_VALUE puts no lower limit on the turns scanned.
        return shadows(wave, Long.MIN_VALUE);
    }

    public List<double[]> shadows(Wave wave, long from) {
        List<double[]> found = new ArrayList<>();
        // Starts at the first turn after both bullet and wave exist; from lets a caller skip turns
        // it has already scanned.
        for (long t = Math.max(Math.max(fireTime, wave.fireTime()) + 1, from); t <= endTime; t++) {
            // The ring band swept during turn t runs from radius(t - 1) to radius(t).
            double inner = wave.radius(t - 1);
            double outer = wave.radius(t);
            crossings(found, wave, t, inner, outer, 1.0);
            // Crossings that could belong to either of two adjacent turns count half.
            if (t - 1 > wave.fireTime()) {
                // This turn's path piece against the previous band; the condition keeps radius(t -
                // 2) non-negative.
                crossings(found, wave, t, wave.radius(t - 2), inner, MIXED_ORDER);
            }
            if (t - 1 > fireTime) {
                // The previous path piece against this band; needs the bullet to have existed at t
                // - 2.
                crossings(found, wave, t - 1, inner, outer, MIXED_ORDER);
            }
        }
        return found;
    }

    /** What the ring sees of this bullet's path between two given radii, in the given turn. */
    private void crossings(List<double[]> found, Wave wave, long t,
                           double r1, double r2, double chance) {
        // The path piece for turn t runs from the position at t - 1 (q = 0) to the position at t
        // (q = 1).
        double ax = x(t - 1);
        double ay = y(t - 1);
        double fx = ax - wave.x();
        double fy = ay - wave.y();
        double ddx = x(t) - ax;
        double ddy = y(t) - ay;
        // Coefficients of |F + q*D|^2 = c2*q^2 + c1*q + c0, with F measured from the wave origin.
        double c2 = ddx * ddx + ddy * ddy;
        double c1 = 2 * (fx * ddx + fy * ddy);
        double c0 = fx * fx + fy * fy;
        double[] outer = within(c2, c1, c0, r2);
        if (outer == null) {
            return;
        }
        // Only the part of the path travelled this turn, q in [0,1], counts.
        double lo = Math.max(0, outer[0]);
        double hi = Math.min(1, outer[1]);
        if (hi < lo) {
            return;
        }
        double[] inner = within(c2, c1, c0, r1);
        // The inner disc misses this stretch, so all of it lies in the band; otherwise up to two
        // pieces are left, on each side of the inner disc.
        if (inner == null || inner[1] <= lo || inner[0] >= hi) {
            found.add(bearings(wave, ax, ay, ddx, ddy, lo, hi, chance));
            return;
        }
        if (inner[0] > lo) {
            found.add(bearings(wave, ax, ay, ddx, ddy, lo, inner[0], chance));
        }
        if (inner[1] < hi) {
            found.add(bearings(wave, ax, ay, ddx, ddy, inner[1], hi, chance));
        }
    }

    /** The range of q over which |Q0 + q*DQ - origin| lies within the radius, or null. */
    private static double[] within(double c2, double c1, double c0, double r) {
        double disc = c1 * c1 - 4 * c2 * (c0 - r * r);
        // c2 is zero only when the bullet did not move this turn; the segment then has no q range.
        if (disc < 0 || c2 == 0) {
            return null;
        }
        double root = Math.sqrt(disc);
        // With c2 > 0 the smaller root comes first.
        return new double[]{(-c1 - root) / (2 * c2), (-c1 + root) / (2 * c2)};
    }

    private static double[] bearings(Wave wave, double ax, double ay, double dx, double dy,
                                     double from, double to, double chance) {
        // The bearings follow the order along the path, not angular order.
        return new double[]{
                Angles.bearing(wave.x(), wave.y(), ax + from * dx, ay + from * dy),
                Angles.bearing(wave.x(), wave.y(), ax + to * dx, ay + to * dy),
                chance};
    }
}
