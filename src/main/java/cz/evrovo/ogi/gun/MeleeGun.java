package cz.evrovo.ogi.gun;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.physics.RobotMotion;
import cz.evrovo.ogi.world.Names;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

/// A nearest-neighbour gun for melee.
///
/// Every scan opens a record of the enemy's following path, kept relative to its heading and aligned
/// by time. To fire, it finds the records whose situation features best match each enemy's latest scan,
/// rotates their relative motion into the enemy's present frame, iterates to where the bullet would
/// meet it, and lets the candidate bearings vote with a compact angular kernel. The learned records
/// live in [Memory].
public final class MeleeGun {
    /// Feature vector: current speed, acceleration, turn, distance to the wall ahead, distance to
    /// the *nearest other enemy*, that enemy's bearing relative to this one (cosine and sine), the
    /// number of enemies minus one, turns since reversal and since deceleration, average speed over
    /// the recent trail, and distance from the field centre.
    public static final int FEATURES = 12;

    /**
     * Scans further apart than this many turns are not treated as consecutive: acceleration and
     * turn then read as zero, and no deceleration is noted.
     */
    static final int MAX_SCAN_GAP = 8;
    /**
     * Turns at which the since-reversal and since-deceleration features saturate at 1. For
     * example, 30 turns reads as 0.5.
     */
    static final double SINCE_RANGE = 60.0;
    /**
     * Length in turns of the position trail behind the average-speed feature.
     */
    static final int TRAVEL_TURNS = 16;
    /// Records of one base name with their feature rows, kept in a ring; when full, the oldest record
    /// is evicted.
    static final class Store {
        final int capacity;
        final double[] features;
        final long[] times;
        final int[] last;
        final Record[] records;
        int start;
        int size;

        Store(int capacity) {
            this.capacity = capacity;
            this.features = new double[capacity * FEATURES];
            this.times = new long[capacity];
            this.last = new int[capacity];
            this.records = new Record[capacity];
        }

        /**
         * Appends at the ring's end. An evicted record may still be open and sampling, so it gets
         * slot -1. Otherwise its next sample would overwrite last[] of the record that reuses its
         * slot.
         */
        void add(Record r, double[] f) {
            if (size == capacity) {
                records[start].slot = -1;
                records[start] = null;
                start = (start + 1) % capacity;
                size--;
            }
            int i = (start + size) % capacity;
            System.arraycopy(f, 0, features, i * FEATURES, FEATURES);
            times[i] = r.time;
            // -1 marks a record with no future yet, and aim skips it.
            last[i] = r.samples == 0 ? -1 : r.turns[r.samples - 1];
            records[i] = r;
            r.store = this;
            r.slot = i;
            size++;
        }
    }

    /// The durable half of the gun: the recorded paths and their features.
    public static final class Memory {
        /// Store per base name, so team clones share one.
        final Map<String, Store> records = new HashMap<>();
    }

    /// One observed future: samples in turns since the scan, stored as the distance moved forward and
    /// to the left in the frame of the enemy's direction of travel at that scan.
    static final class Record {
        final long time;
        final double x;
        final double y;
        final double frame;
        int samples;
        int[] turns = new int[8];
        float[] forward = new float[8];
        float[] left = new float[8];
        Store store;
        int slot = -1;

        Record(long time, double x, double y, double frame) {
            this.time = time;
            this.x = x;
            this.y = y;
            this.frame = frame;
        }

        /**
         * Times only ever increase, so turns stays strictly increasing. The arrays double when
         * full.
         */
        void add(long t, double px, double py) {
            if (samples == turns.length) {
                turns = Arrays.copyOf(turns, 2 * samples);
                forward = Arrays.copyOf(forward, 2 * samples);
                left = Arrays.copyOf(left, 2 * samples);
            }
            double dx = px - x;
            double dy = py - y;
            double c = Math.cos(frame);
            double s = Math.sin(frame);
            turns[samples] = (int) (t - time);
            // Components along the frame direction (cos, sin) and along its left normal.
            forward[samples] = (float) (dx * c + dy * s);
            left[samples] = (float) (-dx * s + dy * c);
            // Mirrors the latest turn into the store so aim can filter by reach without reading
            // the record. This stops once the record is evicted.
            if (slot >= 0) store.last[slot] = turns[samples];
            samples++;
        }

        /// Linearly interpolate the relative future at [k] turns, or null when the record does not reach it.
        double[] at(double k) {
            if (samples == 0 || k > turns[samples - 1]) return null;
            // The path starts at the scan point at turn 0, so k below the first sample
            // interpolates from the origin. Example: with forward 10 at turn 2 and 40 at turn 5,
            // k=3 gives share 1/3 and forward 20.
            double t0 = 0;
            double f0 = 0;
            double l0 = 0;
            for (int i = 0; i < samples; i++) {
                if (turns[i] >= k) {
                    // A share of 1 guards against a zero-length interval.
                    double share = turns[i] == t0 ? 1.0 : (k - t0) / (turns[i] - t0);
                    return new double[]{f0 + share * (forward[i] - f0), l0 + share * (left[i] - l0)};
                }
                t0 = turns[i];
                f0 = forward[i];
                l0 = left[i];
            }
            return null;
        }
    }

    /// Latest scan of one robot plus transient reversal/deceleration memory and its open records.
    private static final class Enemy {
        long time = Long.MIN_VALUE;
        double x;
        double y;
        double frame;
        double velocity;
        double heading;
        double[] features;
        double sign;
        long reversal;
        long deceleration;
        final Deque<double[]> trail = new ArrayDeque<>();
        /// Records still within the horizon, newest last.
        final Deque<Record> open = new ArrayDeque<>();
    }

    private final Field field;
    private final Memory memory;
    private final MeleeGunParameters parameters;
    /// Indices of the features with a non-zero weight — the rest never enter a distance, so the
    /// per-fire scan measures only these.
    private final int[] weighted;
    private final Map<String, Enemy> enemies = new HashMap<>();
    private String aimedAt;
    private boolean tracing;
    private Traced traced;
    private final List<double[]> tracedPositions = new ArrayList<>();

    /// The intermediate of one [#aim] call: every candidate's bearing, density, share, weight,
    /// predicted position and owner, with the owners' last known positions.
    public record Traced(double originX, double originY, double[] bearings, double[] density, double[] chance,
            double[] weights, double[] xs, double[] ys, String[] enemies,
            Map<String, double[]> enemyX, double aim, String aimedAt) {
    }

    public MeleeGun(Field field, Memory memory, MeleeGunParameters parameters) {
        this.field = field;
        this.memory = memory;
        this.parameters = parameters;
        double[] weightValues = parameters.weights();
        this.weighted = IntStream.range(0, FEATURES).filter(i -> weightValues[i] != 0).toArray();
    }

    /// Ingest one newly observed enemy tick.
    public void scanned(String name, long time, double x, double y, double heading, double velocity,
            double closestX, double closestY, int enemies) {
        Enemy e = this.enemies.computeIfAbsent(name, n -> new Enemy());
        // Repeated or older scans are dropped, which keeps every record's sample turns strictly
        // increasing.
        if (time <= e.time) return;
        // Existing records take this position before the new record opens, so no record holds a
        // sample at turn 0. Records older than horizon turns stop sampling and leave the open
        // list.
        Iterator<Record> it = e.open.iterator();
        while (it.hasNext()) {
            Record r = it.next();
            if (time - r.time > parameters.horizon()) {
                it.remove();
                continue;
            }
            r.add(time, x, y);
        }
        // When moving backwards the frame turns by pi, so it follows the direction of travel. At
        // zero velocity the heading is used.
        double frame = velocity < 0 ? heading + Math.PI : heading;
        double[] features = new double[FEATURES];
        features[0] = Math.abs(velocity) / 8.0;
        boolean recent = time - e.time <= MAX_SCAN_GAP;
        double gap = recent ? time - e.time : 1;
        double acceleration = recent ? (Math.abs(velocity) - Math.abs(e.velocity)) / gap : 0;
        // Maps acceleration from -2..1 per turn onto 0..1, so zero reads as 2/3.
        features[1] = clamp((acceleration + 2) / 3);
        // Heading change per turn, signed by the velocity so it is measured relative to travel. No
        // turn reads as 0.5.
        double turn = recent ? Angles.normalizeRelative(heading - e.heading) / gap * Math.signum(velocity) : 0;
        features[2] = clamp((turn / RobotMotion.MAX_TURN_RATE + 1) / 2);
        // wallAhead lies in 0..wallRange, so this needs no clamp.
        features[3] = wallAhead(x, y, frame) / parameters.wallRange();
        double closest = Math.hypot(closestX - x, closestY - y);
        features[4] = clamp(closest / parameters.neighbourRange());
        // The neighbour's bearing relative to the frame is kept as shifted cosine and sine, so it
        // stays continuous across plus and minus pi.
        double towards = Angles.bearing(x, y, closestX, closestY) - frame;
        features[5] = (Math.cos(towards) + 1) / 2;
        features[6] = (Math.sin(towards) + 1) / 2;
        features[7] = clamp((enemies - 1) / 8.0);
        // On first sighting both clocks start now, so features 8 and 9 begin at 0.
        if (e.time == Long.MIN_VALUE) {
            e.reversal = time;
            e.deceleration = time;
        }
        double sign = Math.signum(velocity);
        // A stop (sign 0) keeps the previous sign, so stop-then-reverse still counts as a
        // reversal.
        if (sign != 0 && e.sign != 0 && sign != e.sign) e.reversal = time;
        if (sign != 0) e.sign = sign;
        if (recent && Math.abs(velocity) < Math.abs(e.velocity)) e.deceleration = time;
        features[8] = clamp((time - e.reversal) / SINCE_RANGE);
        features[9] = clamp((time - e.deceleration) / SINCE_RANGE);
        e.trail.addLast(new double[]{time, x, y});
        while (e.trail.peekFirst()[0] < time - TRAVEL_TURNS) e.trail.pollFirst();
        double[] first = e.trail.peekFirst();
        double travelTurns = time - first[0];
        // With only the current entry there is no travel to measure, and the current speed is
        // reused.
        features[10] = travelTurns <= 0 ? features[0]
                : clamp(Math.hypot(x - first[1], y - first[2]) / (8.0 * travelTurns));
        // Distance from the centre over the half-diagonal: 0 at the centre, 1 at a corner.
        features[11] = clamp(Math.hypot(x - field.width() / 2, y - field.height() / 2)
                / Math.hypot(field.width() / 2, field.height() / 2));
        e.time = time;
        e.x = x;
        e.y = y;
        e.frame = frame;
        e.velocity = velocity;
        e.heading = heading;
        e.features = features;
        Record r = new Record(time, x, y, frame);
        e.open.add(r);
        // The store is sized by the parameters of whichever gun creates it first.
        memory.records.computeIfAbsent(Names.base(name), n -> new Store(parameters.maxRecords())).add(r, features);
    }

    /// Forget this enemy's current state.
    public void robotDied(String name) {
        // Recorded paths stay in memory. Only the scan state and open records go.
        this.enemies.remove(name);
    }

    /// The enemy whose candidate contributed most to the aim chosen on the most recent [#aim] call,
    /// or null when that call found no aim.
    public String aimedAt() {
        return aimedAt;
    }

    /// Keep the next [#aim] call's intermediate density, as [#traced] exposes it.
    public void tracing(boolean on) {
        tracing = on;
    }

    /// The intermediate of the most recent [#aim] call, or null when tracing was off.
    public Traced traced() {
        return traced;
    }

    /// Aim at the bearing where the predicted positions of the enemies are densest, or NaN when there
    /// is no prediction.
    public double aim(long fireTime, double ox, double oy, double speed) {
        tracedPositions.clear();
        List<double[]> candidates = new ArrayList<>();
        List<String> owners = new ArrayList<>();
        for (var entry : enemies.entrySet()) {
            var e = entry.getValue();
            Store store = memory.records.get(Names.base(entry.getKey()));
            // Skips enemies with no stored records, no scan yet, or a scan older than maxAge turns
            // at fireTime.
            if (store == null || e.features == null || fireTime - e.time > parameters.maxAge()) continue;
            // Floored at 1 so the distance power and the flight time stay finite.
            double enemyDistance = Math.max(Math.hypot(e.x - ox, e.y - oy), 1);
            int neighbours = parameters.neighbours();
            Record[] nearest = new Record[neighbours];
            double[] distances = new double[neighbours];
            int found = 0;
            // Turns from the scan until a bullet covers today's distance. This is only a first
            // estimate of k.
            double reach = fireTime - e.time + enemyDistance / speed;
            double[] w = parameters.weights();
            double[] ef = e.features;
            for (int n = 0; n < store.size; n++) {
                int slot = (store.start + n) % store.capacity;
                int last = store.last[slot];
                // Records with no samples never match. Unless everyRound is set, only records
                // opened before this enemy's latest scan count.
                if (last < 0 || (!parameters.everyRound() && store.times[slot] >= e.time)) continue;
                // Drops paths ending before the first flight estimate. Later iterations may still
                // run past a kept path's end.
                if (parameters.reachingOnly() && last < reach) continue;
                // Abandon the distance as soon as it cannot beat the table's worst entry.
                double limit = found < neighbours ? Double.POSITIVE_INFINITY : distances[found - 1];
                double dist = 0;
                int base = slot * FEATURES;
                for (int k = 0; k < weighted.length && dist < limit; k++) {
                    int i = weighted[k];
                    double diff = store.features[base + i] - ef[i];
                    dist += w[i] * diff * diff;
                }
                // The negated form also rejects NaN.
                if (!(dist < limit)) continue;
                var r = store.records[slot];
                // The table stays sorted ascending. When it is full, the worst entry is
                // overwritten and the new one slides down, stopping after any equal distances.
                int i = found < neighbours ? found++ : found - 1;
                while (i > 0 && distances[i - 1] > dist) {
                    distances[i] = distances[i - 1];
                    nearest[i] = nearest[i - 1];
                    i--;
                }
                distances[i] = dist;
                nearest[i] = r;
            }
            // Rotates the stored forward/left motion into the enemy's frame at its latest scan.
            double c = Math.cos(e.frame);
            double s = Math.sin(e.frame);
            for (int n = 0; n < found; n++) {
                Record r = nearest[n];
                double elapsed = fireTime - e.time;
                double k = elapsed + enemyDistance / speed;
                double px = Double.NaN;
                double py = Double.NaN;
                // Three fixed-point steps on flight time: each predicted point's distance gives a
                // new k. A path ending before k discards the candidate.
                for (int iteration = 0; iteration < 3; iteration++) {
                    double[] point = r.at(k);
                    if (point == null) {
                        px = Double.NaN;
                        break;
                    }
                    px = e.x + point[0] * c - point[1] * s;
                    py = e.y + point[0] * s + point[1] * c;
                    k = elapsed + Math.hypot(px - ox, py - oy) / speed;
                }
                // Predictions within 18 of a wall are dropped.
                if (Double.isNaN(px) || !field.contains(px, py, Field.ROBOT_HALF_SIZE)) continue;
                // The floor of 19 bounds the kernel half-width. At distance 400, atan(18/400) is
                // about 0.045 rad, and times kernelWidth 2 gives about 0.09.
                double usableDistance = Math.max(Math.hypot(px - ox, py - oy), 19);
                // Feature distances are weighted squared sums, hence the root. Softening keeps an
                // exact match finite, and farther enemies weigh less; with DEFAULT, 400^0.245 is
                // about 4.3.
                double weight = 1 / (Math.sqrt(distances[n]) + parameters.distanceSoftening())
                        / Math.pow(enemyDistance, parameters.enemyDistancePower());
                candidates.add(new double[]{Angles.bearing(ox, oy, px, py),
                        parameters.kernelWidth() * Math.atan(18 / usableDistance), weight});
                owners.add(entry.getKey());
                if (tracing) tracedPositions.add(new double[]{px, py});
            }
        }
        double best = Double.NaN;
        double bestWeight = 0;
        aimedAt = null;
        double[] density = tracing ? new double[candidates.size()] : null;
        double[] chance = tracing ? new double[candidates.size()] : null;
        double[] own = tracing ? ownWeights(candidates, owners) : null;
        // Each candidate bearing sums triangular kernels from every candidate whose half-width
        // covers it, falling from full weight at zero offset to 0 at the edge. Only a strictly
        // larger sum wins, so ties keep the earlier bearing, and no candidates leaves NaN.
        for (int i = 0; i < candidates.size(); i++) {
            double bearing = candidates.get(i)[0];
            double sum = 0;
            double strongest = 0;
            String owner = null;
            for (int j = 0; j < candidates.size(); j++) {
                // With singleEnemy set, only the same enemy's candidates vote.
                if (parameters.singleEnemy() && !owners.get(j).equals(owners.get(i))) continue;
                var other = candidates.get(j);
                double off = Math.abs(relative(bearing - other[0]));
                if (off < other[1]) {
                    double contribution = other[2] * (1 - off / other[1]);
                    sum += contribution;
                    // Each contribution is divided by its owner's total weight, so every enemy
                    // counts equally in chance.
                    if (chance != null) chance[i] += contribution / own[j];
                    if (contribution > strongest) {
                        // aimedAt goes to the owner of the single largest contribution at the
                        // winning bearing.
                        strongest = contribution;
                        owner = owners.get(j);
                    }
                }
            }
            if (density != null) density[i] = sum;
            if (sum > bestWeight) {
                bestWeight = sum;
                best = bearing;
                aimedAt = owner;
            }
        }
        this.traced = density == null ? null
                : trace(ox, oy, candidates, owners, density, chance, best);
        return best;
    }

    /// For each candidate, the total candidate weight of its owning enemy.
    private static double[] ownWeights(List<double[]> candidates, List<String> owners) {
        Map<String, Double> sums = new HashMap<>();
        for (int j = 0; j < candidates.size(); j++)
            sums.merge(owners.get(j), candidates.get(j)[2], Double::sum);
        double[] own = new double[candidates.size()];
        for (int j = 0; j < own.length; j++) own[j] = sums.get(owners.get(j));
        return own;
    }

    private Traced trace(double ox, double oy, List<double[]> candidates, List<String> owners,
            double[] density, double[] chance, double aim) {
        // tracedPositions was filled in step with candidates during the same call, so index i
        // matches.
        int n = candidates.size();
        double[] bearings = new double[n];
        double[] weights = new double[n];
        double[] xs = new double[n];
        double[] ys = new double[n];
        Map<String, double[]> at = new HashMap<>();
        for (int i = 0; i < n; i++) {
            bearings[i] = candidates.get(i)[0];
            weights[i] = candidates.get(i)[2];
            xs[i] = tracedPositions.get(i)[0];
            ys[i] = tracedPositions.get(i)[1];
            var e = enemies.get(owners.get(i));
            at.put(owners.get(i), new double[]{e.x, e.y});
        }
        return new Traced(ox, oy, bearings, density, chance, weights, xs, ys, owners.toArray(new String[0]), at, aim, aimedAt);
    }

    static double relative(double angle) {
        // Wraps into [-pi, pi) for inputs in [-3pi, 3pi). Example: 3pi/2 gives -pi/2.
        double a = angle + Math.PI;
        a = a >= 2 * Math.PI ? a - 2 * Math.PI : a < 0 ? a + 2 * Math.PI : a;
        return a - Math.PI;
    }

    /**
     * Distance along the heading to the walls inset by 18, capped at wallRange. It is floored at 0
     * when already inside the margin, and near-zero direction components are skipped rather than
     * divided by. Example: at x=100 in width 800, heading along +x gives 682, which DEFAULT caps
     * at 560.
     */
    private double wallAhead(double x, double y, double heading) {
        double c = Math.cos(heading);
        double s = Math.sin(heading);
        double limit = parameters.wallRange();
        double margin = Field.ROBOT_HALF_SIZE;
        if (c > 1e-9) limit = Math.min(limit, (field.width() - margin - x) / c);
        else if (c < -1e-9) limit = Math.min(limit, (margin - x) / c);
        if (s > 1e-9) limit = Math.min(limit, (field.height() - margin - y) / s);
        else if (s < -1e-9) limit = Math.min(limit, (margin - y) / s);
        return Math.max(0, limit);
    }

    private static double clamp(double v) {
        // Limits to [0, 1].
        return Math.max(0, Math.min(1, v));
    }

}
