/*
 * Tracks, over several turns, the span of bearing offsets from a fixed reference bearing at which
 * a wave's ring overlaps a 36-unit square robot. Each observe call takes the band the ring sweeps
 * between time and time+1. It asks the static turn method for the offsets where that band meets
 * the box, with optional wall clipping, and widens the stored min and max with the result. Once
 * the band is wholly beyond the box, observe marks the range as passed and ignores any later
 * calls.
 */
package cz.evrovo.ogi.wave;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.physics.RobotBox;

import java.util.Arrays;

/**
 * The range of bearing offsets, relative to a reference bearing, over which a wave's
 * ring overlaps a robot while it passes over it.
 */
public final class HitRange {

    /** Robots whose centre is farther than this from every wall skip wall clipping. */
    static final double WALL_CLEARANCE = 120;

    private final Wave wave;
    private final double reference;
    private final int fieldWidth;
    private final int fieldHeight;
    /**
     * min and max start as an empty range (positive infinity above negative infinity), so hits()
     * stays false until some turn adds an offset.
     */
    private double min = Double.POSITIVE_INFINITY;
    private double max = Double.NEGATIVE_INFINITY;
    private boolean passed;

    public HitRange(Wave wave, double reference, int fieldWidth, int fieldHeight) {
        this.wave = wave;
        this.reference = reference;
        this.fieldWidth = fieldWidth;
        this.fieldHeight = fieldHeight;
    }

    /**
     * Advance one turn with the robot at (x, y), widening the range by what the ring
     * covers this turn, until the ring has fully passed the robot.
     */
    public void observe(long time, double x, double y) {
        // Before the fire time the radius would be negative, so those turns add nothing.
        if (passed || time < wave.fireTime()) {
            return;
        }
        // The band is the area the ring crosses during this turn, from its radius now to its
        // radius one turn later.
        double inner = wave.radius(time);
        double outer = wave.radius(time + 1);
        double ox = wave.x();
        double oy = wave.y();

        double x0 = (float) (x - 18.0);
        double y0 = (float) (y - 18.0);
        double width = 36.0;
        // A quick reject using the box point nearest the origin. For example, with the origin at
        // (0,0) and a box at (100,50), the nearest point is about 111.8 away, so no range is
        // computed until outer reaches that distance.
        if (nearestPoint(ox, oy, x0, y0, width) <= outer + 1e-6) {
            double[] turn = turn(ox, oy, inner, outer, new RobotBox(x, y), reference, fieldWidth, fieldHeight);
            if (turn != null) {
                min = Math.min(min, turn[0]);
                max = Math.max(max, turn[1]);
            }
        }
        // With the same box the farthest corner is (136,86), about 160.9 away. The range is passed
        // only once the inner radius exceeds that.
        passed = inner > farthestCorner(ox, oy, x0, y0, width);
    }

    public boolean passed() {
        return passed;
    }

    public boolean hits() {
        return min <= max;
    }

    /**
     * min, max and passed are duplicated and the wave is shared, so the copy can be advanced
     * without changing this range.
     */
    public HitRange copy() {
        HitRange c = new HitRange(wave, reference, fieldWidth, fieldHeight);
        c.min = min;
        c.max = max;
        c.passed = passed;
        return c;
    }

    public Wave wave() {
        return wave;
    }

    public double reference() {
        return reference;
    }

    public double minOffset() {
        return min;
    }

    public double maxOffset() {
        return max;
    }

    /**
     * The bearing offsets from the reference at which the robot box lies between two
     * concentric rings around (ox, oy), clipped against the walls when the robot is near
     * one, or null if there are none.
     */
    public static double[] turn(
            double ox, double oy,
            double inner, double outer,
            RobotBox box,
            double reference,
            int fieldWidth, int fieldHeight
    ) {
        double x0 = box.x();
        double y0 = box.y();
        double x1 = x0 + box.width();
        double y1 = y0 + box.height();
        // Offsets are first measured around the bearing to the box centre, then shifted to the reference.
        double local = Angles.bearing(ox, oy, (x0 + x1) / 2, (y0 + y1) / 2);
        // Starts empty, and each call to include widens it. The band's extreme bearings inside the
        // box are found only at box corners lying within the band or where either circle crosses a
        // box edge.
        double[] range = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
        corner(range, ox, oy, x0, y0, inner, outer, local);
        corner(range, ox, oy, x1, y0, inner, outer, local);
        corner(range, ox, oy, x1, y1, inner, outer, local);
        corner(range, ox, oy, x0, y1, inner, outer, local);
        edges(range, ox, oy, inner, x0, y0, x1, y1, local);
        edges(range, ox, oy, outer, x0, y0, x1, y1, local);
        double cx = (x0 + x1) / 2;
        double cy = (y0 + y1) / 2;
        // Example: in an 800 by 600 field a centre at (400,300) is clear and skips clipping, while
        // one at (100,300) is not.
        boolean clear = cx > WALL_CLEARANCE && cy > WALL_CLEARANCE
                && cx < fieldWidth - WALL_CLEARANCE && cy < fieldHeight - WALL_CLEARANCE;
        double a, b;
        // clipWalls runs only when the box is not clear, and it narrows range in place. A false
        // result drops the whole turn.
        if (range[0] > range[1] || !(clear || clipWalls(range, ox, oy, outer, local, fieldWidth, fieldHeight))) {
            return null;
        }
        // Moves the offsets from the box-centre bearing onto the caller's reference bearing.
        double shift = Angles.normalizeRelative(local - reference);
        a = range[0] + shift;
        b = range[1] + shift;
        range[0] = a;
        range[1] = b;
        return range;
    }

    /**
     * Narrows the range to the stretch between the outermost pieces whose ring point lies
     * inside the field, kept 3 units off the walls. Returns false if nothing is left.
     */
    static boolean clipWalls(
            double[] range, double ox, double oy, double outer, double reference,
            int fieldWidth, int fieldHeight
    ) {
        // This 3-unit margin matches the margin endsInside uses, so the cuts fall where a ring
        // point moves in or out of the tested area.
        double low = 3;
        // Each of the four wall lines can meet the ring at most twice, so there are at most eight
        // cuts.
        double[] cuts = new double[8];
        int n = 0;
        // A point on the ring has x = ox + outer·cos(angle). Setting x to the wall line gives
        // cos(angle) = c. Example: ox=100, outer=200 gives c = -0.485 and cuts near ±2.08 rad.
        n = cutVertical(cuts, n, (low - ox) / outer, range, reference);
        n = cutVertical(cuts, n, (fieldWidth - low - ox) / outer, range, reference);
        n = cutHorizontal(cuts, n, (low - oy) / outer, range, reference);
        n = cutHorizontal(cuts, n, (fieldHeight - low - oy) / outer, range, reference);

        // With no cut strictly inside the range, the whole arc lies on one side of every wall
        // line, so testing its midpoint decides it.
        if (n == 0) {
            return endsInside(ox, oy, outer, reference + (range[0] + range[1]) / 2, fieldWidth, fieldHeight);
        }
        Arrays.sort(cuts, 0, n);

        double lowest = Double.POSITIVE_INFINITY;
        double highest = Double.NEGATIVE_INFINITY;
        double from = range[0];
        // Splits the range at the sorted cuts and tests each piece's midpoint. The result spans
        // from the first inside piece to the last one, so outside gaps between them are kept.
        for (int i = 0; i <= n; i++) {
            double to = i < n ? cuts[i] : range[1];
            if (to > from && endsInside(ox, oy, outer, reference + (from + to) / 2, fieldWidth, fieldHeight)) {
                lowest = Math.min(lowest, from);
                highest = Math.max(highest, to);
            }
            from = to;
        }
        range[0] = lowest;
        range[1] = highest;
        return lowest <= highest;
    }

    private static int cutVertical(double[] cuts, int n, double c, double[] range, double reference) {
        // |c| above 1 means the ring never reaches this wall line.
        if (Math.abs(c) > 1) {
            return n;
        }
        double a = Math.acos(c);
        return addCut(cuts, addCut(cuts, n, a, range, reference), -a, range, reference);
    }

    private static int cutHorizontal(double[] cuts, int n, double s, double[] range, double reference) {
        if (Math.abs(s) > 1) {
            return n;
        }
        double a = Math.asin(s);
        // sin(angle) = s has the two solutions asin(s) and π − asin(s).
        return addCut(cuts, addCut(cuts, n, a, range, reference), Math.PI - a, range, reference);
    }

    private static int addCut(double[] cuts, int n, double angle, double[] range, double reference) {
        double offset = Angles.normalizeRelative(angle - reference);
        // The bounds are strict, so a cut exactly at a range end does not split it.
        if (offset > range[0] && offset < range[1]) {
            cuts[n++] = offset;
        }
        return n;
    }

    private static boolean endsInside(double ox, double oy, double outer, double heading, int fieldWidth,
                                      int fieldHeight) {
        double x = ox + outer * Math.cos(heading);
        double y = oy + outer * Math.sin(heading);
        double r = 3;
        return x - r > 0 && y - r > 0 && x + r < fieldWidth && y + r < fieldHeight;
    }

    private static void corner(double[] range, double ox, double oy, double cx, double cy, double inner, double outer, double reference) {
        double d = Math.hypot(cx - ox, cy - oy);
        if (d >= inner && d <= outer) {
            include(range, ox, oy, cx, cy, reference);
        }
    }

    private static void edges(double[] range, double ox, double oy, double r, double x0, double y0, double x1, double y1, double reference) {
        crossVertical(range, ox, oy, r, x0, y0, y1, reference);
        crossVertical(range, ox, oy, r, x1, y0, y1, reference);
        crossHorizontal(range, ox, oy, r, y0, x0, x1, reference);
        crossHorizontal(range, ox, oy, r, y1, x0, x1, reference);
    }

    private static void crossVertical(double[] range, double ox, double oy, double r, double ex, double y0, double y1, double reference) {
        double dx = ex - ox;
        // A negative h means this circle does not reach the line x = ex. Otherwise it crosses at
        // oy ± √h, and each crossing counts only if it lies on the edge.
        double h = r * r - dx * dx;
        if (h < 0) {
            return;
        }
        double root = Math.sqrt(h);
        if (oy - root >= y0 && oy - root <= y1) {
            include(range, ox, oy, ex, oy - root, reference);
        }
        if (oy + root >= y0 && oy + root <= y1) {
            include(range, ox, oy, ex, oy + root, reference);
        }
    }

    private static void crossHorizontal(double[] range, double ox, double oy, double r, double ey, double x0, double x1, double reference) {
        double dy = ey - oy;
        double h = r * r - dy * dy;
        if (h < 0) {
            return;
        }
        double root = Math.sqrt(h);
        if (ox - root >= x0 && ox - root <= x1) {
            include(range, ox, oy, ox - root, ey, reference);
        }
        if (ox + root >= x0 && ox + root <= x1) {
            include(range, ox, oy, ox + root, ey, reference);
        }
    }

    private static void include(double[] range, double ox, double oy, double px, double py, double reference) {
        double offset = Angles.normalizeRelative(Angles.bearing(ox, oy, px, py) - reference);
        range[0] = Math.min(range[0], offset);
        range[1] = Math.max(range[1], offset);
    }

    private static double nearestPoint(double ox, double oy, double x0, double y0, double width) {
        // The distance is zero when the origin lies inside the box, because both dx and dy clamp
        // to 0.
        double dx = Math.max(0, Math.max(x0 - ox, ox - (x0 + width)));
        double dy = Math.max(0, Math.max(y0 - oy, oy - (y0 + width)));
        return Math.sqrt(dx * dx + dy * dy);
    }

    private static double farthestCorner(double ox, double oy, double x0, double y0, double width) {
        double fx = Math.max(Math.abs(x0 - ox), Math.abs(x0 + width - ox));
        double fy = Math.max(Math.abs(y0 - oy), Math.abs(y0 + width - oy));
        return Math.hypot(fx, fy);
    }

}
