package cz.evrovo.ogi.gun;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.physics.BulletMotion;
import cz.evrovo.ogi.trace.Trace;
import cz.evrovo.ogi.wave.HitRange;
import cz.evrovo.ogi.wave.Wave;
import cz.evrovo.ogi.world.Names;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Virtual guns per opponent: every planned shot becomes a wave that is
 * followed until it passes the target, and the gun model learns from it.
 * Guns: guess factor, circular, anti-surfer, random and mirror. Gun models
 * are kept per base name in the shared {@link Memory}.
 */
public final class VirtualGuns {

    /**
     * Indices into GUN_NAMES and into the per-gun rates, so their order must match.
     */
    public static final int GUESS_FACTOR = 0;
    public static final int CIRCULAR = 1;
    public static final int ANTI_SURFER = 2;
    public static final int RANDOM = 3;
    public static final int MIRROR = 4;

    private static final String[] GUN_NAMES = {"gf", "circular", "anti-surfer", "random", "mirror"};

    public static final class Memory {
        final Map<String, GunModel> models = new HashMap<>();
    }

    /** A planned shot with the model's decision and an extra offset. */
    public record Plan(GunModel.Shot shot, GunModel.Aim decision, double power,
                       double originX, double originY, double targetX, double targetY,
                       double offset) {
        public long time() {
            return shot.time();
        }

        /** The bullet's actual bearing: the decided aim plus the offset */
        public double aim() {
            return decision.aim() + offset;
        }
    }

    /**
     * real is true when our actual bullet followed this plan.
     */
    private record GunWave(Plan plan, HitRange range, boolean real) {
    }

    private static final class Target {
        final RobotHistory history = new RobotHistory();
        final List<GunWave> waves = new ArrayList<>();
        final GunModel model;
        /**
         * Kept so that a target without lateral motion reuses its last direction.
         */
        int direction = 1;
        Plan plan;

        Target(GunModel model) {
            this.model = model;
        }
    }

    private final Field field;
    private final Memory memory;
    private final Map<String, Target> targets = new HashMap<>();
    /** waves that passed their targets during the last update() */
    private final List<GunModel.Pass> passed = new ArrayList<>();

    public VirtualGuns(Field field) {
        this(field, new Memory());
    }

    public VirtualGuns(Field field, Memory memory) {
        this.field = field;
        this.memory = memory;
    }

    /** Report a scan. */
    public void scanned(String name, long time, double x, double y, double heading, double velocity) {
        // RobotHistory ignores duplicate and out-of-order times.
        target(name).history.add(time, x, y, heading, velocity);
    }

    /** Forget the dead robot's target state */
    public void robotDied(String name) {
        // Pending waves for this robot are dropped unlearned. The model stays in memory under the
        // base name.
        targets.remove(name);
    }

    /** Size of the data behind {@code name}'s gun model */
    public int dataSize(String name) {
        // Models are keyed by base name, so robots that share a base name share one model.
        GunModel model = memory.models.get(Names.base(name));
        return model == null ? 0 : model.dataSize();
    }

    /** Hit rate of a gun against {@code name}; NaN without a model */
    public double hitRate(String name, int gun) {
        GunModel model = memory.models.get(Names.base(name));
        return model == null ? Double.NaN : model.hitRate(gun);
    }

    /** The plan made on the turn before now. */
    public Optional<Plan> planFor(String name, long now) {
        return plan(name, now - 1);
    }

    /** Mark the real wave planned at planTime as virtual once its bullet is gone. */
    public void shotDown(String name, long planTime) {
        Target t = targets.get(name);
        if (t != null) {
            // Only that real wave changes. It keeps its plan and range and still teaches the
            // model, now as virtual.
            t.waves.replaceAll(w -> w.real && w.plan.time() == planTime
                    ? new GunWave(w.plan, w.range, false) : w);
        }
    }

    /** The plan made at time, if any. */
    public Optional<Plan> plan(String name, long time) {
        Target t = targets.get(name);
        return t == null || t.plan == null || t.plan.time() != time ? Optional.empty() : Optional.of(t.plan);
    }

    /** Waves that passed during the last update(), learning already done */
    public List<GunModel.Pass> passed() {
        return Collections.unmodifiableList(passed);
    }

    /**
     * Launch waves for the previous turn's plans and close waves that passed
     * their targets.
     *
     * @param firedAt the target our real bullet was fired at on the previous turn
     */
    public void update(long now, double ourX, double ourY, String firedAt) {
        // Cleared on every call, so passed() covers only the latest update.
        passed.clear();
        for (var e : targets.entrySet()) {
            Target t = e.getValue();
            // Only a plan made exactly one turn earlier launches a wave. It starts from our actual
            // position now, not the planned origin.
            if (t.plan != null && t.plan.time() == now - 1) {
                // Only the target named firedAt gets a real wave. A null firedAt makes every wave
                // virtual.
                t.waves.add(wave(t.plan, now, ourX, ourY, e.getKey().equals(firedAt)));
            }
            // Waves advance only on turns with a fresh scan of their target, so each range sees
            // only scanned positions.
            if (t.history.isEmpty() || t.history.time() != now) {
                continue;
            }
            Iterator<GunWave> it = t.waves.iterator();
            while (it.hasNext()) {
                GunWave w = it.next();
                w.range.observe(now, t.history.x(), t.history.y());
                if (w.range.passed()) {
                    it.remove();
                    // The model learns before the pass is published.
                    var pass = new GunModel.Pass(e.getKey(), w.plan.time(), w.real, w.range.reference(),
                            w.range.wave().maxEscapeAngle(), w.range.hits(), w.range.minOffset(), w.range.maxOffset());
                    t.model.learn(w.plan.shot(), w.plan.decision(), pass);
                    passed.add(pass);
                }
            }
        }
    }

    private GunWave wave(Plan p, long now, double ourX, double ourY, boolean real) {
        var wave = new Wave("us", ourX, ourY, now, p.power());
        // Bearing from the actual fire point to the target position stored in the plan.
        double reference = Angles.bearing(ourX, ourY, p.targetX(), p.targetY());
        return new GunWave(p, new HitRange(wave, reference, (int) field.width(), (int) field.height()), real);
    }

    /**
     * Plan this turn's shot at the opponent and return the bearing the
     * gun should take.
     *
     * @param searchNeighbours whether to compute the escape range guess factors
     */
    public double aim(String name, long now, double nextX, double nextY, double power, boolean searchNeighbours,
                      double circularAim) {
        // Defaults: no offset, a random draw of 0.5, and NaN so the mirror gun has no say.
        return aim(name, now, nextX, nextY, power, searchNeighbours, circularAim,
                0, 0.5, Double.NaN);
    }

    /**
     * @param randomDraw the random gun's draw for this turn
     * @param mirrorAim the mirror gun's bearing, or NaN when it has nothing to say
     */
    public double aim(String name, long now, double nextX, double nextY, double power, boolean searchNeighbours,
                      double circularAim, double offset, double randomDraw, double mirrorAim) {
        return aim(name, now, nextX, nextY, power, searchNeighbours, circularAim,
                offset, randomDraw, mirrorAim, true);
    }

    /**
     * @param alone whether this is the only opponent left
     */
    public double aim(String name, long now, double nextX, double nextY, double power, boolean searchNeighbours,
                      double circularAim, double offset, double randomDraw, double mirrorAim, boolean alone) {
        Target t = target(name);
        if (t.history.isEmpty()) {
            // Clears any stale plan so plan() and planFor() return empty.
            t.plan = null;
            return Double.NaN;
        }
        double speed = BulletMotion.speed(power);
        double[] features = new double[TargetingFeatures.COUNT];
        int direction = TargetingFeatures.compute(nextX, nextY, t.history, speed,
                field, t.direction, features);
        // Stored as the fallback for the next turn without lateral motion.
        t.direction = direction;

        // Uses the last scanned target position, which may be older than now.
        double reference = Angles.bearing(nextX, nextY, t.history.x(), t.history.y());
        // 8 is a robot's top speed.
        double escape = Math.asin(8.0 / speed);

        var guess = searchNeighbours
                ? EscapeRange.guessFactors(nextX, nextY, now + 1,
                    t.history.time(), t.history.x(), t.history.y(),
                    t.history.heading(), t.history.velocity(),
                    speed, reference, direction, escape, field)
                : new double[]{Double.NaN, Double.NaN};

        var shot = new GunModel.Shot(name, now, features, direction, reference, escape,
                searchNeighbours, circularAim, guess[0], guess[1],
                randomDraw, mirrorAim, alone);
        // The model decides without the offset. The offset only shifts the bearing returned to the
        // gun.
        t.plan = new Plan(shot, t.model.aim(shot), power, nextX, nextY, t.history.x(), t.history.y(), offset);
        return t.plan.aim();
    }

    /**
     * The anti-surfer model's peaks for the plan made at time, converted from
     * guess factors to bearings; empty unless that plan chose the anti-surfer gun.
     */
    public double[][] alternatives(String name, long time, double minShare, int max, double spacing) {
        Optional<Plan> plan = plan(name, time);
        if (plan.isEmpty() || plan.get().decision().gun() != ANTI_SURFER) {
            return new double[0][];
        }
        GunModel.Shot shot = plan.get().shot();
        // Never null here, because a plan was found for this name.
        double[][] found = targets.get(name).model.antiSurferPeaks(shot, minShare, max, spacing);
        for (double[] c : found) {
            // Rewrites each entry in place from guess factor to bearing. A factor of 0.5 with
            // direction -1 and an escape of 0.2 rad gives reference - 0.1.
            c[0] = shot.reference() + shot.direction() * c[0] * shot.escape();
        }
        return found;
    }

    /** Replace the offset of the plan made at time; the gun's decision is kept. */
    public void offsetPlan(String name, long time, double offset) {
        Target t = targets.get(name);
        if (t == null || t.plan == null || t.plan.time() != time) {
            return;
        }
        Plan p = t.plan;
        t.plan = new Plan(p.shot(), p.decision(), p.power(), p.originX(), p.originY(),
                p.targetX(), p.targetY(), offset);
    }

    public static String gunName(int gun) {
        return GUN_NAMES[gun];
    }

    /** Add a view of every plan made on this or the previous turn to the trace. */
    public void describe(long now, Trace trace) {
        for (var e : targets.entrySet()) {
            Target t = e.getValue();
            // Shows plans made this turn or last turn.
            if (t.plan == null || t.plan.time() < now - 1) {
                continue;
            }
            trace.add(view(e.getKey(), t));
        }
    }

    /** Bearings and model weights over bins for the target's pending plan; null without plan or coverage */
    public double[][] planCoverage(String name, int bins) {
        Target t = targets.get(name);
        if (t == null || t.plan == null) {
            return null;
        }
        var shot = t.plan.shot();
        double[] weights = t.model.coverage(shot.features(), bins);
        if (weights == null) {
            return null;
        }
        double[] bearings = new double[bins];
        for (int b = 0; b < bins; b++) {
            // Needs at least two bins. With 5 bins the guess factors are -1, -0.5, 0, 0.5 and 1.
            double gf = -1 + 2.0 * b / (bins - 1);
            bearings[b] = shot.reference() + shot.direction() * gf * shot.escape();
        }
        return new double[][]{bearings, weights};
    }

    public Optional<Trace.GunView> planView(String name, long now) {
        Target t = targets.get(name);
        return t == null || t.plan == null || t.plan.time() != now ? Optional.empty() : Optional.of(view(name, t));
    }

    private Trace.GunView view(String name, Target t) {
        Plan p = t.plan;
        // Same order as the gun constants.
        double[] rates = {hitRate(name, GUESS_FACTOR), hitRate(name, CIRCULAR), hitRate(name, ANTI_SURFER),
                hitRate(name, RANDOM), hitRate(name, MIRROR)};
        GunModel model = memory.models.get(Names.base(name));
        double[] bulletRates = new double[rates.length];
        int[] bulletTries = new int[rates.length];
        for (int g = 0; g < rates.length; g++) {
            // NaN and 0 tries when no model exists yet.
            bulletRates[g] = model == null ? Double.NaN : model.bulletHitRate(g);
            bulletTries[g] = model == null ? 0 : model.bulletTries(g);
        }
        return new Trace.GunView(name, p.time(), p.originX(), p.originY(), p.targetX(), p.targetY(),
                p.shot().reference(), p.shot().escape(), p.power(), p.shot().direction(),
                p.decision().aims().clone(), p.decision().gun(), GUN_NAMES, rates, t.model.dataSize(),
                bulletRates, bulletTries, model != null && model.hardToHit());
    }

    private Target target(String name) {
        // one gun model per base name
        return targets.computeIfAbsent(name, n -> new Target(memory.models
                .computeIfAbsent(Names.base(n), k -> new GunModel(GunParameters.DEFAULT))));
    }
}
