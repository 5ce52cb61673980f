package cz.evrovo.ogi.shield;

import cz.evrovo.ogi.enemy.DetectedShot;
import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.physics.EngineRobot;
import cz.evrovo.ogi.shield.ShieldAim.Bullet;
import cz.evrovo.ogi.shield.ShieldPlanner.Plan;
import cz.evrovo.ogi.wave.Wave;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import static cz.evrovo.ogi.geom.Angles.bearing;
import static cz.evrovo.ogi.geom.Angles.fromRobocode;
import static cz.evrovo.ogi.geom.Angles.normalizeRelative;
import static cz.evrovo.ogi.geom.Angles.robocodeTurn;
import static java.lang.Math.abs;
import static java.lang.Math.hypot;
import static java.lang.Math.min;
import static java.lang.Math.signum;
import static java.lang.Math.sin;

/** Tracks the shots coming at us and plans shots of ours to shield against them: one {@link ShieldAim} and a power
 *  average per shooter in {@link Memory}, the shots on their way, and the plan committed for the next tick.
 *  {@link #plan} plans against the first unanswered shot, {@link #fired} marks it answered, and each resolved shot
 *  leaves a summary to be taken with {@link #takeEvent}. */
public final class Shield {

    /** State kept across rounds, per shooter: the aim model and the sum and count of detected powers. */
    public static final class Memory {
        /**
         * Keyed by shooter name and shared by every Shield built on the same Memory, so the
         * learning carries across rounds.
         */
        final Map<String, ShieldAim> aims = new HashMap<>();
        /**
         * Per shooter {sum of powers, count}; the count is at least 1 once an entry exists, so the
         * average never divides by zero.
         */
        final Map<String, double[]> powers = new HashMap<>();
    }

    /**
     * Each put drops the entry exactly this many ticks older, so with one call per tick the maps
     * hold the last 64 ticks.
     */
    private static final int HISTORY = 64;

    /** A shot is dropped once its wave is this far past us. */
    private static final double PASSED = 40;

    /** Power differences up to this count as the same power. */
    private static final double POWER_TOLERANCE = 0.01;

    /** Margin asked for while the aim has too few observations to measure one. */
    private static final double UNKNOWN_MARGIN = 1e-4;

    private final Field field;
    private final double coolingRate;
    private final Memory memory;
    /**
     * Our state by tick: x, y, heading, velocity, and the lateral direction at that tick.
     */
    private final Map<Long, double[]> ours = new HashMap<>();
    /** Our lateral direction around the enemy, kept while we stand still. */
    private double direction = 1;
    private double[] lastEnemy;
    /**
     * NaN until the first scan; until then plan asks for the incoming shot's own power.
     */
    private double enemyEnergy = Double.NaN;
    private final Map<String, Map<Long, double[]>> enemies = new HashMap<>();
    /** What went into each incoming shot: enough to rebuild its aim bases and to sort the hits out. */
    private final List<Target> targets = new ArrayList<>();
    private Plan committed;
    private Target committedTarget;
    /**
     * The tick the committed plan is due; -1 when nothing is committed.
     */
    private long committedFor = -1;
    private long lastDetected = -1;
    /** Power of the newest detected shot. */
    private double lastPower = Double.NaN;
    private String event;

    public Shield(Field field, double coolingRate) {
        this(field, coolingRate, new Memory());
    }

    public Shield(Field field, double coolingRate, Memory memory) {
        this.field = field;
        this.coolingRate = coolingRate;
        this.memory = memory;
    }

    public void ourState(long time, double x, double y, double heading, double velocity) {
        if (lastEnemy != null) {
            // lateral velocity around the last enemy position; at a standstill the last direction stays
            double lateral = velocity * sin(heading - Angles.bearing(lastEnemy[0], lastEnemy[1], x, y));
            // The threshold keeps rounding noise from flipping the direction.
            if (abs(lateral) > 1e-9) direction = signum(lateral);
        }
        ours.put(time, new double[] {x, y, heading, velocity, direction});
        ours.remove(time - HISTORY);
    }

    public void scanned(String name, long time, double x, double y, double heading, double velocity, double energy) {
        Map<Long, double[]> scans = enemies.get(name);
        if (scans == null) enemies.put(name, scans = new HashMap<>());
        scans.put(time, new double[] {x, y, heading, velocity});
        scans.remove(time - HISTORY);
        // The newest scan of any shooter, not only of the one that fires.
        lastEnemy = new double[] {x, y};
        enemyEnergy = energy;
    }

    public void shotDetected(DetectedShot shot) {
        lastDetected = shot.detectedAt();
        lastPower = shot.power();
        double[] powers = memory.powers.get(shot.shooter());
        // Every detected shot feeds the power average, even one that is not tracked below.
        if (powers == null) memory.powers.put(shot.shooter(), powers = new double[2]);
        powers[0] += shot.power();
        powers[1]++;
        // A shot becomes a target only with an exact fire time, and only while the shooter's scans
        // a tick before and at that time and our state a tick before it are all still held.
        if (!shot.exactTime()) return;
        Map<Long, double[]> scans = enemies.get(shot.shooter());
        if (scans == null) return;
        double[] before = scans.get(shot.fireTime() - 1), origin = scans.get(shot.fireTime()), ourPrev = ours.get(shot.fireTime() - 1);
        if (before == null || origin == null || ourPrev == null) return;
        Wave wave = new Wave(shot.shooter(), shot.x(), shot.y(), shot.fireTime(), shot.power());
        // the shooter a tick before and at the fire time, we a tick before it
        Bullet bullet = ShieldAim.bullet(before, origin, ourPrev, ourPrev[4], wave.maxEscapeAngle());
        ShieldAim aim = aim(shot.shooter());
        // Prediction and model are taken before this shot is learned from, so the event reports
        // what the aim said at detection.
        targets.add(new Target(wave, bullet, aim.predict(bullet), aim.model(),
            hypot(ourPrev[0] - shot.x(), ourPrev[1] - shot.y())));
    }

    /** The plan committed for this tick, if any. */
    public Optional<Plan> due(long now) {
        return committedFor == now ? Optional.of(committed) : Optional.empty();
    }

    /** Marks the committed target as shot at, when its plan was due this tick. */
    public void fired(long now) {
        if (committedFor != now) return;
        committedTarget.history.append('f');
        committedTarget.shot = true;
        committedTarget.margin = committed.margin();
        committedTarget.power = committed.power();
    }

    /** Drops the shots whose waves have passed us, then plans against the first unanswered one that can be planned
     *  for; a ready plan with a positive margin is committed for the next tick. Null when there is nothing to plan. */
    public Plan plan(EngineRobot me, long now, double[] moves, double bodyTurn, double maxPower) {
        // A commitment lives for one tick only, so due and fired must run before this in the same
        // tick.
        committedFor = -1;
        // Unanswered shots are dropped too, once the wave radius exceeds our distance from its
        // origin by 40.
        targets.removeIf(t -> t.wave.radius(now) > hypot(me.x - t.wave.x(), me.y - t.wave.y()) + PASSED);
        for (Target t : targets) {
            if (t.shot) continue;
            // Gun heat above one tick of cooling means the gun is still hot next tick.
            if (me.gunHeat > coolingRate + 1e-9) {
                // the gun cannot fire next tick: only turn it towards the shooter
                t.state = "hot";
                t.history.append('h');
                double heading = bearing(me.x, me.y, t.wave.x(), t.wave.y());
                // Power NaN and cross turn -1, neither cool nor ready, so this plan is never
                // committed.
                return new Plan(0, moves[0], bodyTurn, robocodeTurn(fromRobocode(me.gunHeading), heading),
                    Double.NaN, heading, Double.NaN, -1, false, false);
            }
            double power = t.wave.power();
            // scaled by our energy against the shooter's
            double target = Double.isNaN(enemyEnergy) ? power : power * me.energy / (enemyEnergy + power);
            Optional<Plan> plan = ShieldPlanner.plan(t.wave, t.expected, me, now, moves, bodyTurn,
                min(maxPower, power), target, aim(t.wave.shooter()).neededMargin(ShieldAim.MATCH, UNKNOWN_MARGIN),
                field, coolingRate);
            if (plan.isEmpty()) {
                t.state = "unreachable";
                t.history.append('u');
                // An unreachable shot lets the next one be tried.
                continue;
            }
            // History letters: h hot, t turn, m margin, c committed, u unreachable, f fired.
            t.state = !plan.get().cool() ? "hot" : !plan.get().ready() ? "turn" : plan.get().margin() <= 0 ? "margin" : "committed";
            t.history.append(t.state.charAt(0));
            // a plan that is not ready or has no margin is returned but not committed
            if (plan.get().ready() && plan.get().margin() > 0) {
                committed = plan.get();
                committedTarget = t;
                committedFor = now + 1;
            }
            // The first plannable shot ends the search, so later shots wait for later ticks.
            return plan.get();
        }
        return null;
    }

    /** Whether any shot has not been answered yet. */
    public boolean hasTargets() {
        return targets.stream().anyMatch(t -> !t.shot);
    }

    public boolean isCommitted(long now) {
        return committedFor == now + 1;
    }

    /** One of our bullets hit one of theirs: learn from it and drop the shot. */
    public void bulletHitBullet(String shooter, long time, double x, double y, double heading, double power) {
        // A bullet hit is looked for 1.5 bullet speeds short of the wave radius, and a hit on us
        // right at the radius.
        resolve(shooter, time, x, y, heading, power, 1.5, "down");
    }

    /** We were hit: learn from the bullet and drop the shot. */
    public void hitByBullet(String shooter, long time, double x, double y, double heading, double power) {
        resolve(shooter, time, x, y, heading, power, 0, "hit");
    }

    /** Average detected power of this shooter, {@code fallback} before any shot was seen. */
    public double typicalPower(String name, double fallback) {
        double[] powers = memory.powers.get(name);
        return powers == null ? fallback : powers[0] / powers[1];
    }

    /** Power of the newest detected shot, else the typical one. */
    public double nextPower(String name, double fallback) {
        return Double.isNaN(lastPower) ? typicalPower(name, fallback) : lastPower;
    }

    /** Ticks since the newest detected shot, {@code now} when there was none. */
    public long sinceLastShot(long now) {
        return lastDetected < 0 ? now : now - lastDetected;
    }

    public String takeEvent() {
        String e = event;
        // Only the newest summary is kept; one not taken before the next resolve is lost.
        event = null;
        return e;
    }

    private void resolve(String shooter, long time, double x, double y, double heading, double power,
        double movesBack, String outcome) {
        Iterator<Target> it = targets.iterator();
        while (it.hasNext()) {
            Target t = it.next();
            // A shot matches by shooter, by power within 0.01, and by distance from its origin
            // within one bullet speed of the expected radius. The oldest match is resolved and the
            // rest stay; with no match nothing is learned.
            double expected = t.wave.radius(time) - movesBack * t.wave.speed();
            if (!t.wave.shooter().equals(shooter)) continue;
            if (abs(t.wave.power() - power) > POWER_TOLERANCE) continue;
            if (abs(hypot(x - t.wave.x(), y - t.wave.y()) - expected) > t.wave.speed()) continue;
            ShieldAim aim = aim(shooter);
            // Learned from whether or not we shot at it.
            aim.observe(t.bullet, heading);
            // summary of the resolved shot for the caller
            event = String.format(Locale.ROOT, "%d %s %s model %d margin %.2e error %.2e"
                    + " distance %.0f power %.2f next %d %.3e share %.2f %s",
                t.wave.fireTime(), outcome, t.shot ? "shot" : t.state, t.model, t.margin,
                normalizeRelative(heading - t.expected), t.distance, t.power,
                aim.model(), aim.offset(), aim.matchedShare(),
                t.history.length() == 0 ? "-" : t.history.toString());
            // The resolved target can no longer be fired at or be due.
            if (t == committedTarget) committedFor = -1;
            it.remove();
            return;
        }
    }

    private ShieldAim aim(String name) {
        ShieldAim aim = memory.aims.get(name);
        if (aim == null) memory.aims.put(name, aim = new ShieldAim());
        return aim;
    }

    /** One incoming shot: the wave, our bearings for every aim model, what the model in use predicted, which one
     *  that was and how far away we were. */
    private static final class Target {
        final Wave wave;
        final Bullet bullet;
        final double expected;
        final int model;
        final double distance;
        boolean shot;
        double margin = Double.NaN;
        double power = Double.NaN;
        String state = "unplanned";
        final StringBuilder history = new StringBuilder();

        Target(Wave wave, Bullet bullet, double expected, int model, double distance) {
            this.wave = wave;
            this.bullet = bullet;
            this.expected = expected;
            this.model = model;
            this.distance = distance;
        }
    }
}
