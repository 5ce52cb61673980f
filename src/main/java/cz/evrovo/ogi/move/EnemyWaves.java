package cz.evrovo.ogi.move;

import cz.evrovo.ogi.enemy.DetectedShot;
import cz.evrovo.ogi.enemy.FireDetector;
import cz.evrovo.ogi.enemy.Neighbours;
import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.gun.RobotHistory;
import cz.evrovo.ogi.gun.TargetingFeatures;
import cz.evrovo.ogi.physics.BulletMotion;
import cz.evrovo.ogi.physics.EngineRobot;
import cz.evrovo.ogi.physics.RobotMotion;
import cz.evrovo.ogi.trace.Trace;
import cz.evrovo.ogi.wave.BulletPath;
import cz.evrovo.ogi.wave.HitRange;
import cz.evrovo.ogi.wave.Wave;
import cz.evrovo.ogi.world.Names;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Enemy bullet waves flying at us, our own bullets as shadows on them, and what is learned
 * about each enemy's fire:
 * <ul>
 *   <li>{@link #scanned} records a scan and turns a detected energy drop into a wave;</li>
 *   <li>{@link #ourState} records our position, which {@link #update} follows each wave against;</li>
 *   <li>{@link #learnHit} matches a bullet that hit us to its wave and trains the model;</li>
 *   <li>{@link #meleeDanger} simulates a planned move against the waves that can still reach us.</li>
 * </ul>
 */
public final class EnemyWaves {

    /** At most this many waves get the detailed view each turn: the waves that can reach us soonest. */
    static final int DESCRIBED = 2;

    /** Under this chance of being meant for us a wave is left out of the melee danger. */
    static final double MIN_AIM_CHANCE = 0.1;

    /** Only a wave at least this likely to be meant for us is described in detail. */
    static final double DESCRIBED_AIM_CHANCE = 0.25;

    /**
     * Chance of being meant for us is 1 / (1 + closer)^AIM_EXPONENT, closer being the robots
     * standing nearer the shooter than we do.
     */
    static final double AIM_EXPONENT = 2.0;

    /** How many turns away from the aim time another robot's recorded position may be. */
    private static final int AIM_SCAN_TURNS = 16;
    /** Power assumed for an enemy not yet seen firing. */
    private static final double FIRST_POWER = 2.0;

    /** Prior behind {@link #hitRateOnUs}: pseudo-hits against pseudo-bullets. */
    private static final double PRIOR_HITS = 1.0;
    /**
     * With no record the rate is 1/10 = 0.1; after 20 fired, 3 landed and 2 stopped it is (3 + 1)
     * / (18 + 10) ≈ 0.14.
     */
    private static final double PRIOR_SHOTS = 10.0;

    /** How many turns ahead our bullets' paths are followed for shadows. */
    static final int MAX_SHADOW_TURNS = 150;

    /**
     * What is learned about each enemy: the danger models, the ram detectors, the lateral
     * velocity histories, the last fire powers and the fire records.
     */
    public static final class Memory {
        /**
         * Models and fire records are keyed by base name, the other maps by full name; all of them
         * outlive a battle when the same Memory is passed on.
         */
        final Map<String, DangerModel> models = new HashMap<>();
        final Map<String, RamDetector> ramDetectors = new HashMap<>();
        final Map<String, LateralHistory> lateral = new HashMap<>();
        final Map<String, Double> lastPowers = new HashMap<>();
        final Map<String, int[]> fireRecords = new HashMap<>();
    }

    /**
     * A bullet that hit us matches a wave only when their powers differ by no more than this.
     */
    private static final double POWER_TOLERANCE = 0.01;

    /** Melee lookahead horizon in turns. */
    static final int MELEE_HORIZON = 30;

    private final Field field;
    private final double coolingRate;
    private final Memory memory;

    /**
     * Where a bullet that hit us came from: the firing position and time, and how many robots
     * stood closer to the shooter than we did.
     */
    public record HitOrigin(double x, double y, long fireTime, int closer) { }
    private final Map<String, FireDetector> detectors = new HashMap<>();
    private final Neighbours neighbours = new Neighbours();
    private final List<EnemyWave> waves = new ArrayList<>();
    private final List<EnemyWave> spent = new ArrayList<>();
    private final List<BulletPath> ourBullets = new ArrayList<>();
    /** Teammates' bullets that may still pass us. */
    private final List<HitRange> teamBullets = new ArrayList<>();
    /**
     * The last detected power per full name, kept for this instance only, unlike the lastPowers in
     * Memory.
     */
    private final Map<String, Double> shotPowers = new HashMap<>();
    /** Our recorded states by time: x, y, heading, velocity. */
    private final Map<Long, double[]> ourStates = new HashMap<>();
    /** Our recorded path. */
    private final RobotHistory ours = new RobotHistory();
    /**
     * Enemy states by time: x, y, heading, velocity. Each put drops only the entry exactly 64
     * turns older.
     */
    private final Map<String, Map<Long, double[]>> enemyPositions = new HashMap<>();
    /** Teammates' recorded positions by time. */
    private final Map<String, Map<Long, double[]>> teammatePositions = new HashMap<>();
    /** Whether this is a team battle: then the robots closer to a shooter are counted among our teammates. */
    private boolean teamBattle;
    /**
     * The last orbit direction per shooter, fed back into the features; 1 until a wave sets it.
     */
    private final Map<String, Integer> lastDirection = new HashMap<>();
    /** Whether newly detected waves train the model. */
    private boolean learning = true;

    public EnemyWaves(Field field, double coolingRate) {
        this(field, coolingRate, new Memory());
    }

    /**
     * Passing one Memory into several instances carries what was learned from one to the next.
     */
    public EnemyWaves(Field field, double coolingRate, Memory memory) {
        this.field = field;
        this.coolingRate = coolingRate;
        this.memory = memory;
    }

    Field field() {
        return field;
    }

    double coolingRate() {
        return coolingRate;
    }

    /**
     * The live list, not a copy.
     */
    List<EnemyWave> inAir() {
        return waves;
    }

    /** Casts a bullet's shadow on every wave in the air. */
    void shadowAll(BulletPath b) {
        for (EnemyWave w : waves) {
            addShadows(w, b);
        }
    }

    /** Removes a bullet's shadows from the waves in the air. */
    void unshadow(Object id) {
        for (EnemyWave w : waves) {
            w.shadows.remove(id);
        }
    }

    /** Records our state at {@code time}, trims old states and feeds each enemy's lateral velocity history. */
    public void ourState(long time, double x, double y, double heading, double velocity) {
        ourStates.put(time, new double[] {x, y, heading, velocity});
        // Only about 64 turns of our states stay, so waves and teammates' bullets can be caught up
        // no further back than that.
        ourStates.remove(time - 64);
        ours.add(time, x, y, heading, velocity);
        enemyPositions.forEach((name, positions) -> {
            var e = positions.get(time);
            if (e != null) {
                // Our velocity across the line from that enemy. Moving at 8 at right angles to it
                // gives 8, straight toward or away gives 0. This only happens when the enemy has a
                // record for this exact turn.
                memory.lateral.computeIfAbsent(name, n -> new LateralHistory())
                        .add(time, velocity * Math.sin(heading - Angles.bearing(e[0], e[1], x, y)));
            }
        });
    }

    /** Sets whether newly detected waves train the model. */
    public void learning(boolean learning) {
        this.learning = learning;
    }

    /** Records a scanned enemy and checks its energy for a shot. */
    public Optional<DetectedShot> scanned(String name, long time, double x, double y,
                                           double heading, double velocity, double energy) {
        seen(name, time, x, y, heading, velocity, true);
        // Follows the new wave up to this scan's own turn.
        return energySeen(name, time, x, y, velocity, energy, time);
    }

    /** Records an enemy's position; with {@code ours} set it also feeds the enemy's ram detector. */
    public void seen(String name, long time, double x, double y,
                     double heading, double velocity, boolean ours) {
        neighbours.seen(name, time, x, y);
        var positions = enemyPositions.computeIfAbsent(name, n -> new HashMap<>());
        positions.put(time, new double[] {x, y, heading, velocity});
        positions.remove(time - 64);
        if (!ours) {
            return;
        }
        // Our state from this turn, else from the one before.
        var us = ourStates.containsKey(time) ? ourStates.get(time) : ourStates.get(time - 1);
        if (us != null) {
            double distance = Math.hypot(us[0] - x, us[1] - y);
            double approach = velocity * Math.cos(heading - Angles.bearing(x, y, us[0], us[1]));
            ramDetector(name).observe(distance, approach);
        }
    }

    /** Checks an enemy's energy for a shot and adds a wave for it, followed up to {@code followedTo}. */
    public Optional<DetectedShot> energySeen(String name, long time, double x, double y,
                                             double velocity, double energy, long followedTo) {
        FireDetector detector = detector(name);
        if (neighbours.nearOther(name, time)) {
            // This is said before the scan is judged, so this turn's check knows another robot was
            // near.
            detector.nearOtherRobot();
        }
        Optional<DetectedShot> shot = detector.scanned(time, x, y, velocity, energy);
        shot.ifPresent(s -> {
            // This is stored even when addWave makes no wave for the shot.
            shotPowers.put(name, s.power());
            addWave(s, followedTo);
        });
        return shot;
    }

    /** Marks this as a team battle. */
    public void teamBattle() {
        teamBattle = true;
    }

    /** Records a teammate's position. */
    public void teammateSeen(String name, long time, double x, double y) {
        neighbours.seen(name, time, x, y);
        var positions = teammatePositions.computeIfAbsent(name, n -> new HashMap<>());
        positions.put(time, new double[] {x, y});
        positions.remove(time - 64);
    }

    /**
     * A teammate's bullet: followed against our recorded states up to {@code now} and kept
     * while it may still pass us.
     */
    public void teammateFired(String shooter, long fireTime, double x, double y,
                              double heading, double power, long now) {
        var range = new HitRange(new Wave(shooter, x, y, fireTime, power),
                heading, (int) field.width(), (int) field.height());
        // Stops before now; update(now) takes over from there.
        for (long t = fireTime; t < now; t++) {
            var s = ourStates.get(t);
            if (s != null) {
                range.observe(t, s[0], s[1]);
            }
        }
        // A bullet already past us is never stored.
        if (!range.passed()) {
            teamBullets.add(range);
        }
    }

    public void ourBulletHit(String name, double power) {
        detector(name).ourBulletHit(power);
    }

    public void enemyHit(String name, double power) {
        detector(name).hitUs(power);
    }

    public void rammed(String name) {
        detector(name).rammed();
    }

    public void zapped() {
        detectors.values().forEach(FireDetector::zapped);
    }

    /** A bullet hit us: updates the shooter's detector and learns from the wave it came from. */
    public void hitByBullet(String shooter, long time, double x, double y,
                             double heading, double power) {
        detector(shooter).hitUs(power);
        learnHit(shooter, time, x, y, heading, power);
    }

    /**
     * Matches a bullet that hit us to its wave and trains the model with the guess factor it
     * came at; returns where it came from, or {@code null} when no wave matches.
     */
    public HitOrigin learnHit(String shooter, long time, double x, double y,
                               double heading, double power) {
        // Counted as landed even when no wave matches.
        fireRecord(shooter)[1]++;
        EnemyWave w = learn(shooter, time, x, y, heading, power, 0);
        return w == null ? null
                : new HitOrigin(w.wave.x(), w.wave.y(), w.wave.fireTime(), w.closer);
    }

    /**
     * A bullet of ours met one of theirs: matches it to its wave with the wave taken 1.5
     * bullet moves back.
     */
    public void bulletHitBullet(String shooter, long time, double x, double y,
                                double heading, double power) {
        fireRecord(shooter)[2]++;
        // The wave radius expected at the meeting point is reduced by 1.5 times the bullet speed.
        learn(shooter, time, x, y, heading, power, 1.5);
    }

    // Shadows: the parts of an enemy wave that our own bullets pass through.

    public void ourBulletFired(Object id, long time, double x, double y,
                               double heading, double power) {
        var b = BulletPath.fired(id, time, x, y, heading, power, field, MAX_SHADOW_TURNS);
        ourBullets.add(b);
        for (EnemyWave w : waves) {
            addShadows(w, b);
        }
    }

    public void ourBulletEnded(Object id) {
        // Shadows are taken off waves in the air only; spent waves keep theirs.
        ourBullets.removeIf(b -> b.id().equals(id));
        for (EnemyWave w : waves) {
            w.shadows.remove(id);
        }
    }

    /** How often {@code name}'s bullets land in us, smoothed with a prior. */
    public double hitRateOnUs(String name) {
        int[] r = memory.fireRecords.getOrDefault(Names.base(name), new int[3]);
        // The max(0, ...) keeps the shot count from going negative when more bullets were stopped
        // than counted fired.
        return (r[1] + PRIOR_HITS) / (Math.max(0, r[0] - r[2]) + PRIOR_SHOTS);
    }

    /** Turns until {@code name}'s gun is cool, or {@code -1} when there is no detector for it. */
    public long coolIn(String name, long now) {
        FireDetector detector = detectors.get(name);
        return detector == null ? -1 : detector.coolIn(now);
    }

    /** The power of {@code name}'s last detected shot, or {@code NaN} when none was seen. */
    public double shotPower(String name) {
        return shotPowers.getOrDefault(name, Double.NaN);
    }

    /**
     * The fraction of {@code name}'s bullets, not counting those stopped by ours, that land in
     * us; {@code NaN} while there are fewer than {@code minShots} of them.
     */
    public double hitsOnUsPerShot(String name, int minShots) {
        int[] r = memory.fireRecords.getOrDefault(Names.base(name), new int[3]);
        int shots = Math.max(0, r[0] - r[2]);
        return shots < minShots ? Double.NaN : r[1] / (double) shots;
    }

    /** The power of {@code name}'s newest wave, or {@link #FIRST_POWER}. */
    public double lastPower(String name) {
        return memory.lastPowers.getOrDefault(name, FIRST_POWER);
    }

    /** [fired waves, landed in us, stopped by our bullets], per enemy base name. */
    private int[] fireRecord(String name) {
        return memory.fireRecords.computeIfAbsent(Names.base(name), n -> new int[3]);
    }

    /** Whether {@code name} seems to drive at us. */
    public boolean drivesAtUs(String name) {
        RamDetector detector = memory.ramDetectors.get(name);
        return detector != null && detector.drivesAtUs();
    }

    /** Drops a dead robot's detector and positions. */
    public void robotDied(String name) {
        // Memory, lastDirection and shotPowers are left as they are, so what was learned about the
        // robot stays.
        detectors.remove(name);
        enemyPositions.remove(name);
        teammatePositions.remove(name);
    }

    /**
     * Drops ended bullets and follows waves and teammates' bullets to our state at {@code now},
     * dropping those that passed.
     */
    public void update(long now) {
        // Ended bullets are dropped even on a turn without our state.
        ourBullets.removeIf(b -> b.endTime() < now);
        var us = ourStates.get(now);
        // Without our state for this turn, no wave or bullet is followed; the next recorded turn
        // continues from there.
        if (us == null) {
            return;
        }
        advance(waves, now, us);
        // Spent waves stay followed until they pass, and those that learn get their visit too.
        advance(spent, now, us);
        Iterator<HitRange> it = teamBullets.iterator();
        while (it.hasNext()) {
            HitRange range = it.next();
            range.observe(now, us[0], us[1]);
            if (range.passed()) {
                it.remove();
            }
        }
    }

    private void advance(List<EnemyWave> list, long now, double[] us) {
        Iterator<EnemyWave> it = list.iterator();
        while (it.hasNext()) {
            EnemyWave w = it.next();
            w.range.observe(now, us[0], us[1]);
            if (w.range.passed()) {
                if (w.range.hits() && w.learns) {
                    // Visit the middle of the hit range as a guess factor.
                    double middle = (w.range.minOffset() + w.range.maxOffset()) / 2;
                    model(w.wave.shooter()).visit(w.features, w.direction * middle / w.escape);
                }
                it.remove();
            }
        }
    }

    /**
     * The wave {@code shooter} would fire now if its gun is cool, shadowed like a real one but
     * not learning; {@code null} when the data for it is missing or stale.
     */
    EnemyWave nextWave(String shooter, long now) {
        FireDetector d = detectors.get(shooter);
        double[] enemy = enemyAt(shooter, now);
        var us = ourStates.get(now);
        RobotHistory seen = ours.until(now);
        // No wave unless we have a detector, an enemy position, our state and a history ending
        // exactly at now, and the gun is cool.
        if (d == null || enemy == null || us == null
                || seen.isEmpty() || seen.time() != now || !d.coolAt(now)) {
            return null;
        }
        // Taken as leaving on the next turn, at the last known power.
        Wave wave = new Wave(shooter, enemy[0], enemy[1], now + 1,
                memory.lastPowers.getOrDefault(shooter, FIRST_POWER));
        double reference = Angles.bearing(wave.x(), wave.y(), us[0], us[1]);
        double[] features = new double[TargetingFeatures.COUNT];
        int direction = TargetingFeatures.compute(wave.x(), wave.y(), seen,
                wave.speed(), field, lastDirection.getOrDefault(shooter, 1), features);
        double[] aims = SimpleAims.aims(enemy[0], enemy[1], seen, wave.speed(), field, memory.lateral.get(shooter));
        double[] simple = new double[SimpleAims.COUNT];
        for (int g = 0; g < simple.length; g++) {
            // An aim 0.2 to the right of the reference, with escape 0.8 and direction 1, gives
            // 0.25.
            simple[g] = direction * Angles.normalizeRelative(aims[g] - reference) / wave.maxEscapeAngle();
        }
        HitRange range = new HitRange(wave, reference, (int) field.width(), (int) field.height());
        EnemyWave w = new EnemyWave(wave, range, direction, features,
                model(shooter).predict(features, simple), false);
        for (BulletPath b : ourBullets) {
            addShadows(w, b);
        }
        return w;
    }

    /** Where {@code name} was at {@code now}, accepting a record up to 8 turns old. */
    double[] enemyAt(String name, long now) {
        Map<Long, double[]> positions = enemyPositions.get(name);
        if (positions == null) {
            return null;
        }
        // This checks now and the 8 turns before it, newest first.
        for (long t = now; t >= now - 8; t--) {
            double[] p = positions.get(t);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** The guess-factor interval a shadow covers on a wave, sorted. */
    static double[] shadowRange(double reference, int direction, double escape, double from, double to) {
        double g1 = direction * Angles.normalizeRelative(from - reference) / escape;
        // g2 comes from g1 plus the normalized span, so an arc that crosses ±π keeps its true
        // width. With reference 0, from 0.1, to 0.2, escape 0.5 and direction -1, the result is
        // [-0.4, -0.2].
        double g2 = g1 + direction * Angles.normalizeRelative(to - from) / escape;
        return new double[] {Math.min(g1, g2), Math.max(g1, g2)};
    }

    private void addShadows(EnemyWave w, BulletPath b) {
        List<double[]> found = new ArrayList<>();
        for (double[] angles : b.shadows(w.wave)) {
            double[] range = shadowRange(w.range.reference(), w.direction, w.escape,
                    angles[0], angles[1]);
            found.add(new double[] {range[0], range[1], angles[2]});
        }
        // A bullet that casts no shadow leaves no entry for that wave.
        if (!found.isEmpty()) {
            w.shadows.put(b.id(), found);
        }
    }

    private void addWave(DetectedShot shot, long followedTo) {
        // Counted as fired even when no wave is made below.
        fireRecord(shot.shooter())[0]++;
        // The shot is taken as aimed on the turn before it, when our state for that turn is known.
        long aimed = ourStates.containsKey(shot.fireTime() - 1)
                ? shot.fireTime() - 1 : shot.fireTime();
        var us = ourStates.get(aimed);
        RobotHistory seen = ours.until(aimed);
        // Without our state and a history ending at the aim turn there is no wave, and
        // lastDirection and lastPowers are not updated.
        if (us != null && !seen.isEmpty() && seen.time() == aimed) {
            Wave wave = new Wave(shot.shooter(), shot.x(), shot.y(), shot.fireTime(), shot.power());
            double reference = Angles.bearing(wave.x(), wave.y(), us[0], us[1]);
            double[] features = new double[TargetingFeatures.COUNT];
            int direction = TargetingFeatures.compute(wave.x(), wave.y(), seen,
                    wave.speed(), field, lastDirection.getOrDefault(shot.shooter(), 1), features);
            lastDirection.put(shot.shooter(), direction);
            memory.lastPowers.put(shot.shooter(), shot.power());
            var from = enemyPositions.getOrDefault(shot.shooter(), Map.of())
                    .getOrDefault(aimed, new double[] {wave.x(), wave.y()});
            double[] aims = SimpleAims.aims(from[0], from[1], seen, wave.speed(), field,
                    memory.lateral.get(shot.shooter()));
            double[] simple = new double[SimpleAims.COUNT];
            for (int g = 0; g < simple.length; g++) {
                simple[g] = direction * Angles.normalizeRelative(aims[g] - reference)
                        / wave.maxEscapeAngle();
            }
            HitRange range = new HitRange(wave, reference, (int) field.width(), (int) field.height());
            // Catches the wave up with our states from firing time to followedTo.
            for (long t = shot.fireTime(); t < followedTo; t++) {
                var s = ourStates.get(t);
                if (s != null) {
                    range.observe(t, s[0], s[1]);
                }
            }
            EnemyWave w = new EnemyWave(wave, range, direction, features,
                    model(shot.shooter()).predict(features, simple), learning);
            w.closer = closer(shot.shooter(), from[0], from[1], us, aimed);
            // 0 closer gives 1, 1 gives 0.25, 2 gives about 0.11, and 3 gives 0.0625, below
            // MIN_AIM_CHANCE.
            w.aimedAtUs = 1 / Math.pow(1 + w.closer, AIM_EXPONENT);
            for (BulletPath b : ourBullets) {
                addShadows(w, b);
            }
            waves.add(w);
        }
    }

    /** How many other robots stood closer to the shooter than we did at time {@code t}. */
    private int closer(String shooter, double x, double y, double[] us, long t) {
        double ours = Math.hypot(us[0] - x, us[1] - y);
        int closer = 0;
        // In a team battle our teammates are counted, else the other enemies.
        var others = teamBattle ? teammatePositions : enemyPositions;
        for (var e : others.entrySet()) {
            if (e.getKey().equals(shooter)) {
                continue;
            }
            double[] p = null;
            // Turns are searched nearest first: t, then t-1 before t+1, and so on out to 16 turns
            // either way.
            for (int k = 0; k <= AIM_SCAN_TURNS && p == null; k++) {
                p = e.getValue().get(t - k);
                if (p == null) {
                    p = e.getValue().get(t + k);
                }
            }
            // Strictly closer; a robot at our own distance is not counted.
            if (p != null && Math.hypot(p[0] - x, p[1] - y) < ours) {
                closer++;
            }
        }
        return closer;
    }

    /** Whether a wave may be meant for us and can still reach us. */
    private static boolean meleeRelevant(EnemyWave w, EngineRobot me, long now) {
        return w.aimedAtUs >= MIN_AIM_CHANCE && reachable(w.wave, me, now);
    }

    /**
     * Expected damage from the waves and teammates' bullets that can reach us while we drive
     * toward ({@code px}, {@code py}) for up to {@link #MELEE_HORIZON} turns; enemy waves are
     * scaled by their chance of being meant for us.
     */
    public double meleeDanger(EngineRobot me, long now, double px, double py) {
        // Both counting passes must use the same tests as the filling passes below, so that
        // relevant[k] pairs with ranges[k]. Enemy waves take indices 0 to n-1 and teammates'
        // bullets take n to n+f-1.
        int n = 0;
        for (EnemyWave w : waves) {
            if (meleeRelevant(w, me, now)) {
                n++;
            }
        }
        int f = 0;
        for (HitRange b : teamBullets) {
            if (reachable(b.wave(), me, now)) {
                f++;
            }
        }
        if (n + f == 0) {
            return 0;
        }
        // Copies of the hit ranges, followed along the simulated path below.
        EnemyWave[] relevant = new EnemyWave[n];
        HitRange[] ranges = new HitRange[n + f];
        int i = 0;
        for (EnemyWave w : waves) {
            if (meleeRelevant(w, me, now)) {
                relevant[i] = w;
                // Copies, so the simulation never advances the real ranges.
                ranges[i++] = w.range.copy();
            }
        }
        for (HitRange b : teamBullets) {
            if (reachable(b.wave(), me, now)) {
                ranges[i++] = b.copy();
            }
        }
        EngineRobot r = me.copy();
        boolean open = true;
        // Ends early once every range has passed.
        for (long t = now + 1; t <= now + MELEE_HORIZON && open; t++) {
            // The move is re-aimed at (px, py) every turn from the simulated position.
            Move cmd = Move.to(r.x, r.y, Angles.fromRobocode(r.bodyHeading), px, py);
            r.distanceRemaining = cmd.distance();
            r.bodyTurnRemaining = cmd.rightTurn();
            RobotMotion.move(r, (int) field.width(), (int) field.height(), coolingRate);
            open = false;
            for (HitRange range : ranges) {
                if (!range.passed()) {
                    range.observe(t, r.x, r.y);
                    open |= !range.passed();
                }
            }
        }
        double sum = 0;
        for (int k = 0; k < n; k++) {
            sum += relevant[k].aimedAtUs * relevant[k].damage(ranges[k]);
        }
        // A teammate's bullet counts in full when its line crosses our hull.
        for (int k = n; k < n + f; k++) {
            // The offsets must straddle zero.
            if (ranges[k].minOffset() <= 0 && ranges[k].maxOffset() >= 0) {
                sum += BulletMotion.damage(ranges[k].wave().power());
            }
        }
        return sum;
    }

    private static boolean reachable(Wave wave, EngineRobot me, long now) {
        double gap = Math.hypot(me.x - wave.x(), me.y - wave.y()) - wave.radius(now);
        // A wave of speed 14 counts while the gap is under (14 + 8) * 30 + 18 = 678.
        return gap < (wave.speed() + 8) * MELEE_HORIZON + 18;
    }

    private EnemyWave learn(String shooter, long time, double x, double y,
                             double heading, double power, double movesBack) {
        Iterator<EnemyWave> it = waves.iterator();
        while (it.hasNext()) {
            EnemyWave w = it.next();
            if (!w.wave.shooter().equals(shooter)
                    || Math.abs(w.wave.power() - power) > POWER_TOLERANCE) {
                continue;
            }
            double travelled = Math.hypot(x - w.wave.x(), y - w.wave.y());
            double expected = w.wave.radius(time) - movesBack * w.wave.speed();
            // Written as a negation so a NaN distance is rejected too.
            if (!(Math.abs(travelled - expected) <= w.wave.speed())) {
                continue;
            }
            // The first matching wave in list order wins. It moves to spent whether it trains or
            // not.
            if (w.learns) {
                model(shooter).learn(w.features, w.prediction, w.guessFactor(heading));
            }
            it.remove();
            spent.add(w);
            return w;
        }
        return null;
    }

    /**
     * Writes every wave into the trace; the {@link #DESCRIBED} soonest to reach us that are
     * likely meant for us also get their danger profile, shadows and simple aims.
     */
    public void describe(long now, Trace trace) {
        List<EnemyWave> detailed = new ArrayList<>();
        if (!ours.isEmpty()) {
            List<EnemyWave> candidates = new ArrayList<>();
            for (EnemyWave w : waves) {
                if (w.aimedAtUs >= DESCRIBED_AIM_CHANCE && w.prediction != null
                        && turnsToReach(w, now) > -1) {
                    candidates.add(w);
                }
            }
            // The soonest to reach us come first.
            candidates.sort((a, b) -> Double.compare(turnsToReach(a, now), turnsToReach(b, now)));
            detailed.addAll(candidates.subList(0, Math.min(DESCRIBED, candidates.size())));
        }
        for (EnemyWave w : waves) {
            boolean hits = w.range.hits();
            double reference = w.range.reference();
            double hitLow = hits ? reference + w.range.minOffset() : Double.NaN;
            double hitHigh = hits ? reference + w.range.maxOffset() : Double.NaN;
            double[] bearings = null, values = null, aims = null;
            boolean[] shadowed = null;
            if (detailed.contains(w)) {
                double[] profile = w.prediction.profile();
                bearings = new double[profile.length];
                values = profile.clone();
                shadowed = new boolean[profile.length];
                for (int i = 0; i < profile.length; i++) {
                    // Index 23 is guess factor 0; index 0 is -1 and index 46 is +1.
                    double gf = (i - 23) / 23.0;
                    bearings[i] = reference + w.direction * gf * w.escape;
                    for (List<double[]> intervals : w.shadows.values()) {
                        for (double[] s : intervals) {
                            shadowed[i] |= gf >= s[0] && gf <= s[1];
                        }
                    }
                }
                double[] simple = w.prediction.simple();
                // Only the head-on, linear and circular aims are shown.
                aims = new double[] {
                        simpleAim(w, simple, SimpleAims.HEAD_ON),
                        simpleAim(w, simple, SimpleAims.LINEAR),
                        simpleAim(w, simple, SimpleAims.CIRCULAR)};
            }
            trace.add(new Trace.WaveView(w.wave.x(), w.wave.y(), w.wave.radius(now), true,
                    w.wave.power(), reference, w.escape, hitLow, hitHigh,
                    bearings, values, shadowed, aims, Double.NaN, Double.NaN));
        }
    }

    /** Turns until the wave reaches us; negative once we are inside it. */
    private double turnsToReach(EnemyWave w, long now) {
        return (Math.hypot(ours.x() - w.wave.x(), ours.y() - w.wave.y()) - w.wave.radius(now))
                / w.wave.speed();
    }

    private static double simpleAim(EnemyWave w, double[] simple, int gun) {
        // A missing profile, a gun beyond it, or a NaN aim gives NaN.
        return simple != null && gun < simple.length && !Double.isNaN(simple[gun])
                ? w.range.reference() + w.direction * simple[gun] * w.escape : Double.NaN;
    }

    /** The fire detector for {@code name}, created on first use. */
    private FireDetector detector(String name) {
        return detectors.computeIfAbsent(
                name, n -> new FireDetector(n, coolingRate, (int) field.width(), (int) field.height()));
    }

    /** The danger model for {@code name}'s base name, created on first use. */
    DangerModel model(String name) {
        // Robots sharing a base name share one model.
        return memory.models.computeIfAbsent(Names.base(name),
                n -> new DangerModel(DangerParameters.DEFAULT));
    }

    private RamDetector ramDetector(String name) {
        return memory.ramDetectors.computeIfAbsent(name, n -> new RamDetector());
    }
}
