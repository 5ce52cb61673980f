package cz.evrovo.ogi.move;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.physics.EngineRobot;
import cz.evrovo.ogi.trace.Trace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * Risk-minimising movement for melee: every tick, a fresh random sample of nearby destinations
 * is scored, and the safest wins.
 *
 * <p>Every robot adds a part that falls with distance:
 *
 * <ul>
 *   <li>enemies weighted by their energy over ours, more when the point lies on the line
 *       between us and them, less when other robots are closer to them than the point;</li>
 *   <li>teammates repel with a plain inverse-square kernel.</li>
 * </ul>
 *
 * <p>The sum is scaled by crowding against our recent positions and by an optional pull
 * towards a target chosen by one of the pull roles.
 */
public final class MeleeMovement {

    static final int CANDIDATES = 40;

    static final double MIN_REACH = 80;
    static final double MAX_REACH = 220;
    static final double CLOSEST_SHARE = 0.6;
    static final double WALL_MARGIN = 45;

    static final double ARRIVED = 20;

    /** how often positions enter the crowding history */
    public static final int HISTORY_EVERY = 5;

    static final int HISTORY_SIZE = 20;

    /** this many enemies within {@link #GANG_RADIUS} make a robot ganged */
    public static final int GANG_SIZE = 2;

    public static final double GANG_RADIUS = 250;

    /** {@code log} topic for the candidate dump of {@link #command} */
    public static final String LOG = "meleemove";

    /** no pull applies */
    public static final int NO_PULL = 0;

    /** we are ganged: pulled towards the nearest teammate */
    public static final int GANGED = 1;

    /** a teammate is ganged: pulled towards the nearest such teammate */
    public static final int HELPER = 2;

    /** one enemy left and teammates alive: pulled towards that enemy */
    public static final int FINISHER = 3;

    /** A robot as the mode sees it: body centre, energy, and which side it is on. */
    public record Robot(double x, double y, double energy, boolean enemy) {}

    /** Danger over time: the damage waves still in the air will deal at a point. */
    public interface WaveSource {
        double damage(double x, double y);
    }

    /** positions we recently stood at — discourages standing still */
    private final Deque<double[]> history = new ArrayDeque<>();

    private double destinationX = Double.NaN;
    private double destinationY = Double.NaN;

    private double pullX = Double.NaN;
    private double pullY = Double.NaN;
    /** distances to the pull target below this count as this */
    private double pullFloor;
    /** risk factor exponent per 100px of change in distance to the pull target */
    private double pullStrength;
    private int pullRole;

    private final Field field;
    private final Random random;
    private final MeleeMovementParameters parameters;

    private boolean gangDefence;
    private boolean logging;
    private String logLine;
    private boolean tracing;
    private Trace.MoveView traced;

    public MeleeMovement(Field field, Random random) {
        this(field, random, MeleeMovementParameters.DEFAULT);
    }

    public MeleeMovement(Field field, Random random, MeleeMovementParameters parameters) {
        this.field = field;
        this.random = random;
        this.parameters = parameters;
    }

    /** Builds a line of the candidate assessment every {@link #HISTORY_EVERY} ticks. */
    public void logging(boolean on) {
        logging = on;
    }

    /** The line of the last command under {@link #LOG}; null unless one was built. */
    public String logLine() {
        return logLine;
    }

    /** The role the pull of the last command served; see the role constants. */
    public int pullRole() {
        return pullRole;
    }

    /** The pull target of the last command; see {@link #pullRole}. */
    public double[] pullTarget() {
        return new double[] {pullX, pullY};
    }

    /** Collects the assessment of the last command in the shared trace shape. */
    public void tracing(boolean on) {
        tracing = on;
    }

    /** The assessment of the last command; null unless tracing is switched on. */
    public Trace.MoveView traced() {
        return traced;
    }

    /** Enables the teammate pull roles {@link #GANGED} and {@link #HELPER}. */
    public void gangDefence(boolean on) {
        gangDefence = on;
    }

    /**
     * One tick: a move towards the best-scoring of a fresh random sample of destinations within
     * reach of the nearest enemy. The previous destination stays a candidate while it is not yet
     * reached and still inside the field.
     */
    public Move command(long now, double x, double y, double heading, double energy, List<Robot> robots) {
        return command(now, x, y, heading, energy, robots, null, null);
    }

    /** Variant with danger over time — see {@link WaveSource}. */
    public Move command(long now, double x, double y, double heading, double energy,
            List<Robot> robots, EnemyWaves inAir, EngineRobot me) {
        // Remembered before scoring, so on a history tick the current position already counts in
        // crowding.
        remember(now, x, y);
        double closest = Double.POSITIVE_INFINITY;
        for (Robot r : robots) {
            if (r.enemy()) {
                closest = Math.min(closest, Math.hypot(r.x() - x, r.y() - y));
            }
        }
        // One slot beyond CANDIDATES for the kept destination.
        var points = new double[CANDIDATES + 1][];
        int n = 0;
        if (!Double.isNaN(destinationX)
                && Math.hypot(destinationX - x, destinationY - y) > ARRIVED
                && field.contains(destinationX, destinationY, WALL_MARGIN)) {
            // The third element flags the kept destination with 1; fresh samples get 0.
            points[n++] = new double[] {destinationX, destinationY, 1};
        }
        // Without enemies closest stays infinite, so reach is MAX_REACH. With the nearest enemy at
        // 200, reach is 120.
        double reach = Math.min(MAX_REACH, CLOSEST_SHARE * closest);
        for (int i = 0; i < CANDIDATES; i++) {
            // Stratified angles: each of the 40 candidates falls in its own 9° sector, jittered
            // inside it.
            double angle = 2 * Math.PI * (i + random.nextDouble()) / CANDIDATES;
            // When reach is below MIN_REACH, every candidate lies exactly at reach. With an enemy
            // at 100, that is 60.
            double d = Math.min(reach, MIN_REACH + (MAX_REACH - MIN_REACH) * random.nextDouble());
            double px = x + d * Math.cos(angle);
            double py = y + d * Math.sin(angle);
            // Points too close to a wall are dropped, so there can be no candidates at all.
            if (field.contains(px, py, WALL_MARGIN)) {
                points[n++] = new double[] {px, py, 0};
            }
        }
        double[][] candidates = Arrays.copyOf(points, n);
        WaveSource waves = inAir == null ? null : new InAir(inAir, me, now);
        List<double[]> waved = tracing ? new ArrayList<>() : null;
        var best = choose(x, y, energy, robots, candidates, waves, waved);
        double bestX = best[0];
        double bestY = best[1];
        // No candidate scored, so the move heads for the field centre.
        if (Double.isNaN(bestX)) {
            bestX = field.width() / 2.0;
            bestY = field.height() / 2.0;
        }
        destinationX = bestX;
        destinationY = bestY;
        // Built only on ticks that are multiples of HISTORY_EVERY, and null on every other tick.
        logLine = logging && now % HISTORY_EVERY == 0
                ? logLine(now, x, y, heading, energy, robots, candidates, waves) : null;
        traced = tracing ? trace(x, y, energy, robots, waved) : null;
        return Move.to(x, y, heading, bestX, bestY);
    }

    /** Wave danger of the waves in the air as seen by our robot at a given tick. */
    private static final class InAir implements WaveSource {
        private final EnemyWaves waves;
        private final EngineRobot me;
        private final long now;

        InAir(EnemyWaves waves, EngineRobot me, long now) {
            this.waves = waves;
            this.me = me;
            this.now = now;
        }

        @Override
        public double damage(double x, double y) {
            return waves.meleeDanger(me, now, x, y);
        }
    }

    /** Decomposition of the destination's {@link #risk}: per robot its share and side. */
    private Trace.MoveView trace(double x, double y, double energy,
            List<Robot> robots, List<double[]> waved) {
        // the wave finalists as [x, y, risk]
        var shown = new double[waved.size()][];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = new double[] {waved.get(i)[0], waved.get(i)[1], waved.get(i)[2]};
        }
        var distances = distances(robots);
        double way = Angles.bearing(x, y, destinationX, destinationY);
        var parts = new double[robots.size()];
        double sum = 0;
        int enemies = 0;
        for (int i = 0; i < robots.size(); i++) {
            // The shares use the raw parts, without crowding and pull, so they add to 1 over all
            // robots.
            parts[i] = part(i, way, destinationX, destinationY, energy, robots, distances);
            sum += parts[i];
            enemies += robots.get(i).enemy() ? 1 : 0;
        }
        var fears = new double[enemies][];
        // NaN marks that there are no teammates, as opposed to teammates with no share.
        double mates = enemies < robots.size() ? 0 : Double.NaN;
        int k = 0;
        for (int i = 0; i < robots.size(); i++) {
            // Guards the division when no robot contributes.
            double share = sum > 0 ? parts[i] / sum : 0;
            var r = robots.get(i);
            if (r.enemy()) {
                fears[k++] = new double[] {r.x(), r.y(), share};
            } else {
                mates += share;
            }
        }
        return new Trace.MoveView(x, y, shown, destinationX, destinationY, fears, mates,
                crowding(destinationX, destinationY),
                Double.isNaN(pullX) ? Double.NaN : pulled(x, y, destinationX, destinationY),
                pullX, pullY);
    }

    /**
     * Shortlists the candidates — the kept destination first, the rest by risk — and ranks the
     * shortlist by risk and wave damage, each relative to its median over the shortlist.
     */
    private double[] withWaves(double[][] candidates, int n, WaveSource waves, List<double[]> waved) {
        // insertion sort: kept destination first, then ascending risk
        var sorted = Arrays.copyOf(candidates, n);
        for (int i = 1; i < n; i++) {
            double[] c = sorted[i];
            int j = i - 1;
            // A kept candidate (flag at index 3) is never shifted and moves ahead of every fresh
            // one. Fresh candidates sort by ascending risk, and stably.
            while (j >= 0 && sorted[j][3] == 0 && (c[3] > 0 || sorted[j][2] > c[2])) {
                sorted[j + 1] = sorted[j];
                j--;
            }
            sorted[j + 1] = c;
        }
        // k is at least 1, because waveCandidates is positive and choose rejects an empty list.
        int k = Math.min(n, parameters.waveCandidates());
        var risks = new double[k];
        var damage = new double[k];
        for (int i = 0; i < k; i++) {
            risks[i] = sorted[i][2];
            damage[i] = waves.damage(sorted[i][0], sorted[i][1]);
            if (waved != null) {
                waved.add(sorted[i]);
            }
        }
        var riskMedian = median(risks);
        // The floor keeps near-zero wave damage from turning small differences into large ratios.
        var waveMedian = Math.max(parameters.minWaveMedian(), median(damage));
        var best = sorted[0];
        double bestScore = Double.POSITIVE_INFINITY;
        for (int i = 0; i < k; i++) {
            // A candidate at both medians scores 1 + 3 = 4 with the defaults. The kept
            // destination's score is then scaled by keep, 0.9 by default.
            double score = (risks[i] / riskMedian + parameters.waveWeight() * damage[i] / waveMedian)
                    * (sorted[i][3] > 0 ? parameters.keep() : 1);
            if (score < bestScore) {
                bestScore = score;
                best = sorted[i];
            }
        }
        return best;
    }

    /** Median of the values. */
    private static double median(double[] values) {
        var v = values.clone();
        Arrays.sort(v);
        int m = v.length / 2;
        // An even count averages the two middle values.
        return v.length % 2 == 1 ? v[m] : (v[m - 1] + v[m]) / 2;
    }

    public double[] destination() {
        return new double[] {destinationX, destinationY};
    }

    /** Risk of standing at {@code (px, py)}: the robots' parts scaled by crowding and pull. */
    double risk(double x, double y, double px, double py, double energy,
            List<Robot> robots, double[][] distances) {
        double way = Angles.bearing(x, y, px, py);
        double sum = 0;
        for (int i = 0; i < robots.size(); i++) {
            sum += part(i, way, px, py, energy, robots, distances);
        }
        // Crowding is at least 1, and pull is 1 without a target, so both only scale the sum.
        return sum * (crowding(px, py) * pulled(x, y, px, py));
    }

    private double part(int i, double way, double px, double py, double energy,
            List<Robot> robots, double[][] distances) {
        var e = robots.get(i);
        double d2 = (e.x() - px) * (e.x() - px) + (e.y() - py) * (e.y() - py);
        if (!e.enemy()) {
            // Teammates repel by inverse square. d2 is floored at 1, so a point on top of a robot
            // stays finite.
            return parameters.teammateWeight() / Math.max(d2, 1);
        }
        int closer = 0;
        for (int j = 0; j < robots.size(); j++) {
            // Counts robots nearer to this enemy than the point is. Teammates always count;
            // enemies count only when closerCountsEnemies is set.
            if (j != i && (parameters.closerCountsEnemies() || !robots.get(j).enemy())
                    && distances[i][j] * distances[i][j] < d2) {
                closer++;
            }
        }
        // Our energy is floored at 0.1 so zero energy does not divide by zero. With the defaults
        // the ratio is clamped to [0.5, 2].
        double threat = Math.max(parameters.minThreat(), Math.min(
                parameters.maxThreat(), e.energy() / Math.max(energy, 0.1)));
        // 1 when the move runs along the line between the point and the enemy, 0 when it is
        // perpendicular to it.
        double line = Math.abs(Math.cos(way - Angles.bearing(px, py, e.x(), e.y())));
        // With the defaults (exponents 2 and 1) this is threat × (1 + line) / (d² × (1 + closer)).
        return threat * (1 + parameters.perpendicularWeight() * line)
                / (Math.pow(Math.max(d2, 1), parameters.distanceExponent() / 2)
                * Math.pow(1 + closer, parameters.closerExponent()));
    }

    /** Kernel mass of the history around a point: every remembered position is a small hill. */
    private double crowding(double px, double py) {
        double crowd = 1;
        for (var p : history) {
            double d2 = (p[0] - px) * (p[0] - px) + (p[1] - py) * (p[1] - py);
            // With the default weight 400, a remembered position 20px away adds 1, and one 200px
            // away adds 0.01.
            crowd += parameters.historyWeight() / Math.max(d2, 1);
        }
        return crowd;
    }

    /**
     * Pull factor of a destination: exponential in how much farther from the pull target it is
     * than our position, both distances floored at {@link #pullFloor}; 1 without a pull.
     */
    private double pulled(double x, double y, double px, double py) {
        if (Double.isNaN(pullX)) {
            return 1;
        }
        double from = Math.max(pullFloor, Math.hypot(pullX - x, pullY - y));
        double to = Math.max(pullFloor, Math.hypot(pullX - px, pullY - py));
        // With strength 0.5, a destination 100px farther from the target scales risk by e^0.5 ≈
        // 1.65, and one 100px closer by ≈ 0.61. Inside pullFloor, getting closer gains nothing.
        return Math.exp(pullStrength * (to - from) / 100);
    }

    /**
     * Chooses the pull of this command, first match wins:
     *
     * <ol>
     *   <li><b>{@link #FINISHER}</b> — finishing is enabled, our energy is high enough, one enemy
     *       is left and teammates are alive: pull towards that enemy.</li>
     *   <li><b>{@link #GANGED}</b> — with gang defence on, we are ganged: pull towards the nearest
     *       teammate.</li>
     *   <li><b>{@link #HELPER}</b> — with gang defence on, a teammate is ganged: pull towards the
     *       nearest such teammate.</li>
     * </ol>
     */
    private void pull(double x, double y, double energy, List<Robot> robots) {
        // Reset on every command, so a pull from an earlier tick never carries over.
        pullX = Double.NaN;
        pullY = Double.NaN;
        pullRole = NO_PULL;
        if (parameters.finishDistance() > 0 && energy >= parameters.finishEnergy()) {
            Robot last = null;
            int enemies = 0;
            boolean mates = false;
            for (var r : robots) {
                if (r.enemy()) {
                    enemies++;
                    // When enemies ends at 1, last is that single enemy.
                    last = r;
                } else {
                    mates = true;
                }
            }
            // The finishing role requires at least one teammate alive.
            if (enemies == 1 && mates) {
                pullX = last.x();
                pullY = last.y();
                pullFloor = parameters.finishDistance();
                pullStrength = parameters.finishPull();
                pullRole = FINISHER;
                return;
            }
        }
        if (parameters.teamPull() == 0 || !gangDefence) {
            return;
        }
        // Set before a role is known. Without a role pullX stays NaN, and pulled ignores this
        // value.
        pullStrength = parameters.teamPull();
        Robot nearestMate = null;
        Robot nearestGanged = null;
        for (var r : robots) {
            if (r.enemy()) {
                continue;
            }
            if (nearestMate == null || dist(r, x, y) < dist(nearestMate, x, y)) {
                nearestMate = r;
            }
            if (enemiesNear(r.x(), r.y(), robots) >= GANG_SIZE
                    && (nearestGanged == null || dist(r, x, y) < dist(nearestGanged, x, y))) {
                nearestGanged = r;
            }
        }
        // Our own ganging takes precedence over helping a ganged teammate. A floor of 0 means
        // every step towards the teammate counts.
        if (nearestMate != null && enemiesNear(x, y, robots) >= GANG_SIZE) {
            pullX = nearestMate.x();
            pullY = nearestMate.y();
            pullFloor = 0;
            pullRole = GANGED;
        } else if (nearestGanged != null) {
            pullX = nearestGanged.x();
            pullY = nearestGanged.y();
            pullFloor = parameters.helpDistance();
            pullRole = HELPER;
        }
    }

    /** Enemies within {@link #GANG_RADIUS} of a point. */
    static int enemiesNear(double x, double y, List<Robot> robots) {
        int n = 0;
        for (var r : robots) {
            if (r.enemy() && dist(r, x, y) <= GANG_RADIUS) {
                n++;
            }
        }
        return n;
    }

    private static double dist(Robot r, double x, double y) {
        return Math.hypot(r.x() - x, r.y() - y);
    }

    /** Pairwise distances between the robots. */
    private static double[][] distances(List<Robot> robots) {
        // The diagonal stays 0; part skips j == i.
        var d = new double[robots.size()][robots.size()];
        for (int i = 0; i < robots.size(); i++) {
            for (int j = i + 1; j < robots.size(); j++) {
                d[i][j] = d[j][i] = Math.hypot(robots.get(i).x() - robots.get(j).x(),
                        robots.get(i).y() - robots.get(j).y());
            }
        }
        return d;
    }

    public void remember(long now, double x, double y) {
        // Only every 5th tick, so 20 entries span the last 100 ticks.
        if (now % HISTORY_EVERY == 0) {
            history.addFirst(new double[] {x, y});
            if (history.size() > HISTORY_SIZE) {
                // Newest first; the oldest position drops out.
                history.removeLast();
            }
        }
    }

    /**
     * The destination of a {@link #command}: the candidate with the lowest {@link #risk}, the
     * kept destination favoured by {@code keep}. With waves, the choice is made by
     * {@link #withWaves}; the finalists are collected into {@code waved} when it is not null.
     * Returns NaN coordinates when there is no candidate.
     */
    public double[] choose(double x, double y, double energy, List<Robot> robots,
            double[][] candidates, WaveSource waves, List<double[]> waved) {
        var distances = distances(robots);
        // Must run before scoring, because risk reads the pull fields through pulled.
        pull(x, y, energy, robots);
        int n = candidates.length;
        var scored = new double[n][];
        for (int i = 0; i < n; i++) {
            var c = candidates[i];
            // Scored layout: x, y, risk, kept flag.
            scored[i] = new double[] {c[0], c[1], risk(x, y, c[0], c[1], energy, robots, distances),
                    c[2]};
        }
        if (waves == null) {
            double best = Double.POSITIVE_INFINITY;
            // With no candidates the loop never runs, and NaN coordinates are returned.
            double[] chosen = {Double.NaN, Double.NaN};
            for (int i = 0; i < n; i++) {
                double score = scored[i][2] * (scored[i][3] > 0 ? parameters.keep() : 1);
                if (score < best) {
                    best = score;
                    chosen = scored[i];
                }
            }
            return new double[] {chosen[0], chosen[1]};
        }
        // withWaves needs at least one candidate to shortlist.
        if (n == 0) {
            return new double[] {Double.NaN, Double.NaN};
        }
        var best = withWaves(scored, n, waves, waved);
        return new double[] {best[0], best[1]};
    }

    /** One candidate dump: the state, every robot, every candidate with its wave damage, the choice. */
    private String logLine(long now, double x, double y, double heading, double energy,
            List<Robot> robots, double[][] candidates, WaveSource waves) {
        var sb = new StringBuilder(64 * candidates.length + 64 * robots.size() + 128);
        sb.append(now).append(';').append(x).append(';').append(y).append(';').append(heading)
                .append(';').append(energy).append(';').append(gangDefence ? 1 : 0).append(';');
        for (int i = 0; i < robots.size(); i++) {
            var r = robots.get(i);
            sb.append(i == 0 ? "" : " ").append(r.x()).append(',').append(r.y()).append(',')
                    .append(r.energy()).append(',').append(r.enemy() ? 'E' : 'T');
        }
        sb.append(';');
        for (int i = 0; i < candidates.length; i++) {
            var c = candidates[i];
            // The cast writes the kept flag as 0 or 1.
            sb.append(i == 0 ? "" : " ").append(c[0]).append(',').append(c[1]).append(',')
                    .append((int) c[2]).append(',')
                    .append(waves == null ? Double.NaN : waves.damage(c[0], c[1]));
        }
        sb.append(';').append(destinationX).append(',').append(destinationY);
        return sb.toString();
    }
}
