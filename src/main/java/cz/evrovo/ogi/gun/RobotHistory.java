/*
 * Keeps the target's last 32 scans in a ring that overwrites the oldest entry once full, and
 * stores with each scan the latest reversal and deceleration times carried forward from the
 * previous one. Every accessor reads the newest slot, so call them only once isEmpty is false;
 * until copies the oldest-first run of scans up to a time.
 */
package cz.evrovo.ogi.gun;

import cz.evrovo.ogi.geom.Angles;

/**
 * The target's last scans, as a ring. Besides the raw state it tracks when the
 * target last reversed and when it last slowed down.
 */
public final class RobotHistory {

    private static final int CAPACITY = 32;

    private final long[] time = new long[CAPACITY];
    private final double[] x = new double[CAPACITY];
    private final double[] y = new double[CAPACITY];
    private final double[] heading = new double[CAPACITY];
    private final double[] velocity = new double[CAPACITY];
    private final long[] lastReversal = new long[CAPACITY];
    private final long[] lastDeceleration = new long[CAPACITY];

    private int size;
    private int newest = -1;

    public void add(long t, double px, double py, double h, double v) {
        // Scans that are not later than the newest are dropped, so times strictly increase and the
        // interval divisions in acceleration and turnRate never divide by zero.
        if (size > 0 && t <= time[newest]) {
            return;
        }
        // On the first scan both moments equal its own time, so the turnsSince values start at 0.
        long reversal = t;
        long deceleration = t;
        if (size > 0) {
            double before = velocity[newest];
            reversal = lastReversal[newest];
            deceleration = lastDeceleration[newest];
            // A reversal needs two nonzero velocities of opposite sign, so passing through zero,
            // such as 8, 0, -8, records none.
            if (Math.signum(v) != 0 && Math.signum(before) != 0
                    && Math.signum(v) != Math.signum(before)) {
                reversal = t;
            }
            // Speeds are compared, so -6 after 8 counts as slowing.
            if (Math.abs(v) < Math.abs(before)) {
                deceleration = t;
            }
        }
        newest = (newest + 1) % CAPACITY;
        time[newest] = t;
        x[newest] = px;
        y[newest] = py;
        heading[newest] = h;
        velocity[newest] = v;
        lastReversal[newest] = reversal;
        lastDeceleration[newest] = deceleration;
        // Size stops at the capacity while newest keeps wrapping over the oldest slot.
        size = Math.min(size + 1, CAPACITY);
    }

    /** A copy holding only the moments no later than t */
    public RobotHistory until(long t) {
        RobotHistory copy = new RobotHistory();
        // Walks from oldest to newest and stops at the first scan later than t, so the copy keeps
        // the same order along with the carried reversal and deceleration times.
        for (int back = size - 1; back >= 0; back--) {
            int i = (newest - back + CAPACITY) % CAPACITY;
            if (time[i] > t) {
                break;
            }
            copy.newest = (copy.newest + 1) % CAPACITY;
            copy.time[copy.newest] = time[i];
            copy.x[copy.newest] = x[i];
            copy.y[copy.newest] = y[i];
            copy.heading[copy.newest] = heading[i];
            copy.velocity[copy.newest] = velocity[i];
            copy.lastReversal[copy.newest] = lastReversal[i];
            copy.lastDeceleration[copy.newest] = lastDeceleration[i];
            copy.size++;
        }
        return copy;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public long time() {
        return time[newest];
    }

    public double x() {
        return x[newest];
    }

    public double y() {
        return y[newest];
    }

    public double heading() {
        return heading[newest];
    }

    public double velocity() {
        return velocity[newest];
    }

    /** acceleration over the last observed interval; 0 when less than two scans are known */
    public double acceleration() {
        if (size < 2) {
            return 0;
        }
        int previous = (newest - 1 + CAPACITY) % CAPACITY;
        // Change in speed per turn across the scan gap; for example, 6 then 8 two turns apart
        // gives 1.
        return (Math.abs(velocity[newest]) - Math.abs(velocity[previous]))
                / (time[newest] - time[previous]);
    }

    /** heading turn per turn over the last observed interval; 0 when less than two scans are known */
    public double turnRate() {
        if (size < 2) {
            return 0;
        }
        int previous = (newest - 1 + CAPACITY) % CAPACITY;
        // Normalising keeps a turn across the angle wrap small rather than close to a full circle.
        return Angles.normalizeRelative(heading[newest] - heading[previous])
                / (time[newest] - time[previous]);
    }

    public long turnsSinceReversal() {
        return time[newest] - lastReversal[newest];
    }

    public long turnsSinceDeceleration() {
        return time[newest] - lastDeceleration[newest];
    }

    /** Displacement from the position turns ago, at most the history capacity */
    public double displacement(int turns) {
        // Settles on the oldest scan no more than turns older than the newest; with one scan the
        // result is 0.
        int back = newest;
        for (int i = 1; i < size; i++) {
            int candidate = (newest - i + CAPACITY) % CAPACITY;
            if (time[newest] - time[candidate] > turns) {
                break;
            }
            back = candidate;
        }
        return Math.hypot(x[newest] - x[back], y[newest] - y[back]);
    }
}
