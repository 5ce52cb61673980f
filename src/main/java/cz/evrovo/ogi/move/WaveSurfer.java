package cz.evrovo.ogi.move;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.physics.BulletMotion;
import cz.evrovo.ogi.physics.EngineRobot;
import cz.evrovo.ogi.physics.RobotMotion;
import cz.evrovo.ogi.wave.BulletPath;
import cz.evrovo.ogi.wave.HitRange;
import cz.evrovo.ogi.wave.Wave;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * Wave surfing: picks the orbit option with the least predicted danger over the
 * nearest enemy waves, and evades enemies that drive at us.
 */
public final class WaveSurfer {

    /**
     * The sign of an option is the orbit direction; magnitude 2 marks a retreat.
     */
    static final int ORBIT_LEFT = 1;
    static final int ORBIT_RIGHT = -1;
    static final int STOP = 0;
    /** A deeper tilt, pulling away. */
    static final int RETREAT_LEFT = 2;
    static final int RETREAT_RIGHT = -2;

    private static final int[] OPTIONS = {ORBIT_LEFT, ORBIT_RIGHT, STOP};
    /** Options against a rammer, retreats included. */
    private static final int[] RAM_OPTIONS = {ORBIT_LEFT, ORBIT_RIGHT,
            RETREAT_LEFT, RETREAT_RIGHT, STOP};
    private static final int[] HELD_OPTIONS = {ORBIT_LEFT, ORBIT_RIGHT, STOP, RETREAT_LEFT, RETREAT_RIGHT};

    static final double PREFERRED_DISTANCE = 325.0;
    private static final double MAX_TILT = 0.5;

    // Wall smoothing.
    private static final double WALL_STICK = 120;
    private static final double WALL_MARGIN = 25;
    private static final double SMOOTH_STEP = 0.05;
    /**
     * How far the stick's tip moves per smoothing step: 2 * 120 * sin(0.025), about 6.
     */
    private static final double SMOOTH_CHORD = 2 * WALL_STICK * Math.sin(SMOOTH_STEP / 2);
    private static final double DRIVE_DISTANCE = 100;

    private static final int MAX_PREDICTED_TURNS = 120;
    /** Floor of the end distance in the closing factor. */
    private static final double MIN_CLOSING_DISTANCE = 36;
    private static final double CLOSE_FIGHT = 250;
    /** Tilt gain when retreating. */
    private static final double RETREAT_GAIN = 2;

    private static final double RETREAT_TILT = 1.2;

    private static final double RAM_OVERSHOOT = 100;
    private static final double CONTACT_DANGER = BulletMotion.damage(3);

    /** Turns a ram contact is scored over. */
    private static final int RAM_HORIZON = 20;
    private static final double SURE_HIT_DISTANCE = 50;

    // Owner key of the probe shot's shadows.
    private static final Object PROBE = new Object();

    /**
     * Picked by now modulo the table length, so the branch point of planned paths cycles over 3,
     * 6, 10 and 15.
     */
    private static final int[] SWITCH_TURNS = {3, 6, 10, 15};

    private final EnemyWaves waves;
    private final Field field;
    private final double coolingRate;
    private int lastOption = ORBIT_LEFT;
    /** A planned path: one option held for some turns, then another. */
    record Path(int first, int turns, int then) {
        static Path held(int option) {
            return new Path(option, Integer.MAX_VALUE, option);
        }

        int at(int turn) {
            return turn < turns ? first : then;
        }

        /**
         * Shifts the plan by one turn as time advances. At one turn left it becomes then held.
         */
        Path next() {
            return first == then ? this
                    : turns > 1 ? new Path(first, turns - 1, then) : held(then);
        }

        boolean sameAs(Path o) {
            return first == o.first && turns == o.turns && then == o.then;
        }
    }

    private Path lastPath;
    private Wave lastSurfed;
    private double preferredDistance = PREFERRED_DISTANCE;

    private record Predicted(Path path, double danger, EngineRobot end,
                             HitRange nextRange, long time) implements Comparable<Predicted> {
        @Override
        public int compareTo(Predicted o) {
            // Orders by danger alone, so sorting puts the least dangerous first.
            return Double.compare(danger, o.danger);
        }
    }

    public WaveSurfer(EnemyWaves waves) {
        this.waves = waves;
        this.field = waves.field();
        this.coolingRate = waves.coolingRate();
    }

    public void preferredDistance(double distance) {
        this.preferredDistance = distance;
    }

    /** The orbit command around the most urgent in-air wave, or empty if none. */
    public Optional<Move> command(EngineRobot me, long now) {
        EnemyWave surfed = nearest(me, now, null);
        if (surfed == null) {
            // Drops the plan so a later wave does not resume it.
            lastPath = null;
            return Optional.empty();
        }
        EnemyWave secondary = nearest(me, now, surfed);
        return Optional.of(surf(surfed, secondary, me, now));
    }

    /** A move for the gun-cooling gap, surfed off the next wave to leave, if any. */
    public Optional<Move> gunHeatCommand(EngineRobot me, String name, long now) {
        EnemyWave wave = waves.nextWave(name, now);
        return wave == null ? Optional.empty() : Optional.of(surf(wave, null, me, now));
    }

    private Move surf(EnemyWave surfed, EnemyWave secondary, EngineRobot me, long now) {
        EngineRobot rammer = rammer(surfed.wave.shooter(), now);
        if (rammer == null) {
            Path best = surfPaths(surfed, secondary, me, now);
            lastOption = best.first();
            lastPath = best;
            lastSurfed = surfed.wave;
            return orbit(me, surfed.wave.x(), surfed.wave.y(), best.first());
        }
        // Against a rammer, hold one option and orbit the rammer itself.
        int best = Arrays.stream(RAM_OPTIONS).anyMatch(o -> o == lastOption)
                ? lastOption : Integer.signum(lastOption);
        // The current option is scored first and bounds the others. The strict comparison below
        // keeps it on ties.
        double bestDanger = danger(surfed, secondary, me, now, Path.held(best),
                Double.POSITIVE_INFINITY);
        for (int option : RAM_OPTIONS) {
            if (option == best) {
                continue;
            }
            double d = danger(surfed, secondary, me, now, Path.held(option), bestDanger);
            if (d < bestDanger) {
                best = option;
                bestDanger = d;
            }
        }
        lastOption = best;
        // No plan is kept against a rammer, so plannedPositions returns null.
        lastPath = null;
        return orbit(me, rammer.x, rammer.y, best);
    }

    /** The positions the last planned path leads through, one per turn. */
    public double[][] plannedPositions(EngineRobot me, int turns) {
        if (lastPath == null) {
            // lastSurfed is set whenever lastPath is, so step always has an origin below.
            return null;
        }
        EngineRobot r = me.copy();
        double[][] positions = new double[turns][];
        for (int i = 0; i < turns; i++) {
            step(r, lastSurfed, null, lastPath.at(i));
            positions[i] = new double[] {r.x, r.y};
        }
        return positions;
    }

    private Path surfPaths(EnemyWave w, EnemyWave next, EngineRobot me, long now) {
        // The incumbent is the last plan advanced one turn, or the current direction held.
        Path best = lastPath != null ? lastPath.next() : Path.held(Integer.signum(lastOption));
        double bestDanger = danger(w, next, me, now, best, Double.POSITIVE_INFINITY);
        int switchTurn = SWITCH_TURNS[(int) (now % SWITCH_TURNS.length)];
        var predicted = new ArrayList<Predicted>();
        double[] exposed = exposed(w);
        for (int first : HELD_OPTIONS) {
            EngineRobot r = me.copy();
            HitRange range = w.range.copy();
            HitRange nextRange = next == null ? null : next.range.copy();
            long t = now + 1;
            int stopTurn = 0;
            double stopExposure = Double.POSITIVE_INFINITY;
            for (int turn = 0; t <= now + MAX_PREDICTED_TURNS && !range.passed(); turn++) {
                // Only orbit and stop plans branch. The branch is taken from the state before this
                // turn's step, so the new path holds first for exactly `turn` turns.
                if (turn == switchTurn && Math.abs(first) <= 1) {
                    for (int then : OPTIONS) {
                        if (then != first) {
                            predicted.add(predict(w, me, r.copy(), range.copy(),
                                    nextRange == null ? null : nextRange.copy(),
                                    t, now, new Path(first, turn, then)));
                        }
                    }
                }
                step(r, w.wave, null, first);
                range.observe(t, r.x, r.y);
                if (nextRange != null) {
                    nextRange.observe(t, r.x, r.y);
                }
                // The turn where braking leaves the least exposure; stopping there
                // is a plan of its own.
                if (Math.abs(first) == 1 && !range.passed()) {
                    double e = stopExposure(w, r, exposed);
                    if (e < stopExposure) {
                        stopExposure = e;
                        stopTurn = turn + 1;
                    }
                }
                t++;
            }
            // Held and branched candidates carry only this wave's danger; the following wave is
            // added when they are evaluated.
            predicted.add(new Predicted(Path.held(first),
                    w.damage(range) * closing(w, me, r, null, now), r, nextRange, t));
            // A stop turn equal to the switch turn would repeat the branch to STOP added above.
            if (stopTurn > 0 && stopTurn != switchTurn) {
                predicted.add(predict(w, me, me.copy(), w.range.copy(),
                        next == null ? null : next.range.copy(), now + 1, now,
                        new Path(first, stopTurn, 0)));
            }
        }
        // Evaluate candidates in order of their danger over this wave, adding the
        // following wave's danger, and stop once none can beat the best.
        predicted.sort(null);
        for (Predicted p : predicted) {
            // The break relies on the following wave's added danger never being negative.
            if (p.danger() >= bestDanger) {
                break;
            }
            if (p.path().sameAs(best)) {
                continue; // already evaluated
            }
            double d = next == null ? p.danger()
                    : p.danger() + following(next, me, p.end(), p.nextRange(), p.time(), now, null);
            if (d < bestDanger) {
                best = p.path();
                bestDanger = d;
            }
        }
        return best;
    }

    /** The wave's danger profile, with bins covered by bullet shadows reduced. */
    private static double[] exposed(EnemyWave w) {
        double[] profile = w.prediction.profile();
        double[] exposed = Arrays.copyOf(profile, profile.length);
        // With bins 0 to 46, bin i stands for guess factor (i - 23) / 23, so bin 0 is -1 and bin
        // 46 is +1.
        int middle = 23;
        for (List<double[]> list : w.shadows.values()) {
            for (double[] s : list) {
                for (int i = DangerModel.bin(s[0]); i <= DangerModel.bin(s[1]); i++) {
                    double gf = (double) (i - middle) / middle;
                    if (s[0] <= gf && gf <= s[1]) {
                        // Only bins whose centre lies inside a shadow are reduced. Overlapping
                        // shadows do not stack; the strongest reduction wins.
                        exposed[i] = Math.min(exposed[i], profile[i] * (1 - s[2]));
                    }
                }
            }
        }
        return exposed;
    }

    /** The exposure summed over the bins the robot covers if it brakes now. */
    private double stopExposure(EnemyWave w, EngineRobot r, double[] exposed) {
        double brake = 0;
        // Braking loses 2 per turn, so |v| = 8 covers 6 + 4 + 2 = 12 before stopping.
        for (double v = Math.abs(r.velocity) - 2; v > 0; v -= 2) {
            brake += v;
        }
        double heading = Angles.fromRobocode(r.bodyHeading)
                + (r.velocity < 0 ? Math.PI : 0);
        double x = field.clampX(r.x + brake * Math.cos(heading));
        double y = field.clampY(r.y + brake * Math.sin(heading));
        double distance = Math.hypot(x - w.wave.x(), y - w.wave.y());
        double gf = w.direction
                * Angles.normalizeRelative(Angles.bearing(w.wave.x(), w.wave.y(), x, y)
                        - w.range.reference())
                / w.escape;
        // Half the robot's 36 width, seen from the wave, as a guess factor span.
        double half = Math.atan(18.0 / distance) / w.escape;
        double sum = 0;
        for (int i = DangerModel.bin(gf - half); i <= DangerModel.bin(gf + half); i++) {
            sum += exposed[i];
        }
        return sum;
    }

    private Predicted predict(EnemyWave w, EngineRobot start, EngineRobot r, HitRange range,
                              HitRange nextRange, long t, long now, Path path) {
        // Continues the given state from turn t. Path turns are counted from now + 1.
        for (; t <= now + MAX_PREDICTED_TURNS && !range.passed(); t++) {
            step(r, w.wave, null, path.at((int) (t - now - 1)));
            range.observe(t, r.x, r.y);
            if (nextRange != null) {
                nextRange.observe(t, r.x, r.y);
            }
        }
        return new Predicted(path, w.damage(range) * closing(w, start, r, null, now), r, nextRange, t);
    }

    /** The anti-ram command against a bot that drives at us, or empty if it does not. */
    public Optional<Move> evade(EngineRobot me, String name, long now) {
        EngineRobot rammer = rammer(name, now);
        if (rammer == null) {
            return Optional.empty();
        }
        // Start from the last option, so ties keep the current direction.
        int best = Arrays.stream(RAM_OPTIONS).anyMatch(o -> o == lastOption)
                ? lastOption : Integer.signum(lastOption);
        double bestDanger = evasion(me, rammer, best);
        for (int option : RAM_OPTIONS) {
            if (option == best) {
                continue;
            }
            double d = evasion(me, rammer, option);
            if (d < bestDanger) {
                best = option;
                bestDanger = d;
            }
        }
        lastOption = best;
        lastPath = null;
        return Optional.of(orbit(me, rammer.x, rammer.y, best));
    }

    private double evasion(EngineRobot start, EngineRobot rammer, int option) {
        EngineRobot r = start.copy();
        EngineRobot e = rammer.copy();
        boolean contact = false;
        for (int t = 0; t < RAM_HORIZON; t++) {
            contact |= step(r, null, e, option);
        }
        return ramDanger(r, e, contact);
    }

    /** The least danger over the options, with a probe shot's shadows applied. */
    public double dangerWithShot(EngineRobot me, long now, long fireTime,
                                 double x, double y, double heading, double power) {
        EnemyWave nearest = nearest(me, now, null);
        if (nearest == null) {
            return Double.NaN;
        }
        EnemyWave secondary = nearest(me, now, nearest);
        // The probe's shadows must be removed before returning; every danger call in between sees
        // them.
        waves.shadowAll(BulletPath.fired(PROBE, fireTime, x, y, heading, power, field, 150));
        double least = Double.POSITIVE_INFINITY;
        for (int option : rammer(nearest.wave.shooter(), now) == null ? OPTIONS : RAM_OPTIONS) {
            // Passing the running least lets danger stop early. A cut-off value is at least the
            // bound, so it never lowers the minimum.
            least = Math.min(least, danger(nearest, secondary, me, now, Path.held(option), least));
        }
        waves.unshadow(PROBE);
        return least;
    }

    /** The in-air enemy wave that reaches us soonest, other than the excepted one. */
    private EnemyWave nearest(EngineRobot me, long now, EnemyWave except) {
        EnemyWave best = null;
        double bestTime = Double.POSITIVE_INFINITY;
        for (EnemyWave w : waves.inAir()) {
            if (w == except) {
                continue;
            }
            double distance = Math.hypot(me.x - w.wave.x(), me.y - w.wave.y());
            double turns = (distance - w.wave.radius(now)) / w.wave.speed();
            // Negative turns mean the front has passed our centre. Down to -1 the wave is still
            // kept as one that can hit.
            if (turns > -1 && turns < bestTime) {
                best = w;
                bestTime = turns;
            }
        }
        return best;
    }

    /**
     * The danger to us over the wave along the path; with a following wave, the
     * path's end is scored against that one too.
     */
    private double danger(EnemyWave w, EnemyWave next, EngineRobot start, long now,
                          Path path, double bound) {
        EngineRobot r = start.copy();
        HitRange range = w.range.copy();
        HitRange nextRange = next == null ? null : next.range.copy();
        // A rammer is simulated closing in on us along the path.
        EngineRobot rammer = rammer(w.wave.shooter(), now);
        boolean contact = false;
        long t = now + 1;
        for (; t <= now + MAX_PREDICTED_TURNS && !range.passed(); t++) {
            contact |= step(r, w.wave, rammer, path.at((int) (t - now - 1)));
            range.observe(t, r.x, r.y);
            if (nextRange != null) {
                nextRange.observe(t, r.x, r.y);
            }
        }
        if (next == null) {
            if (rammer != null) {
                // Without a following wave the rammer is simulated for at least RAM_HORIZON turns,
                // even if the wave passes sooner.
                for (; t <= now + RAM_HORIZON; t++) {
                    contact |= step(r, w.wave, rammer, path.at((int) (t - now - 1)));
                }
            }
            return w.damage(range) * closing(w, start, r, rammer, now) + ramDanger(r, rammer, contact);
        }
        // With a following wave, contact counts as a flat CONTACT_DANGER here. The proximity term
        // is left to following().
        double danger = w.damage(range) * closing(w, start, r, rammer, now)
                + (contact ? CONTACT_DANGER : 0);
        // Once the bound is reached the caller only compares, so the partial sum suffices.
        if (danger >= bound) {
            return danger;
        }
        // The rammer carries over only into a wave fired by the same enemy.
        EngineRobot nextRammer = next.wave.shooter().equals(w.wave.shooter()) ? rammer : null;
        return danger + following(next, start, r, nextRange, t, now, nextRammer);
    }

    /** The least danger over the next wave out of a path's end position. */
    private double following(EnemyWave next, EngineRobot start, EngineRobot r,
                             HitRange nextRange, long t, long now, EngineRobot rammer) {
        double least = Double.POSITIVE_INFINITY;
        for (int option : rammer == null ? OPTIONS : RAM_OPTIONS) {
            EngineRobot robot = r.copy();
            HitRange range = nextRange.copy();
            EngineRobot chaser = rammer == null ? null : rammer.copy();
            boolean touched = false;
            long turn = t;
            for (; turn <= now + MAX_PREDICTED_TURNS && !range.passed(); turn++) {
                touched |= step(robot, next.wave, chaser, option);
                range.observe(turn, robot.x, robot.y);
            }
            if (chaser != null) {
                for (; turn <= now + RAM_HORIZON; turn++) {
                    touched |= step(robot, next.wave, chaser, option);
                }
            }
            least = Math.min(least, next.damage(range) * closing(next, start, robot, chaser, now) + ramDanger(robot, chaser, touched));
        }
        return least;
    }

    /**
     * The ratio of the start distance to the end distance from the shooter (or
     * the rammer); applies only in close fights or against a rammer.
     */
    private double closing(EnemyWave w, EngineRobot start, EngineRobot end, EngineRobot rammer, long now) {
        double[] enemy = waves.enemyAt(w.wave.shooter(), now);
        if (enemy == null) {
            return 1;
        }
        double before = Math.hypot(start.x - enemy[0], start.y - enemy[1]);
        if (rammer == null && before >= CLOSE_FIGHT) {
            return 1;
        }
        double ex = rammer == null ? enemy[0] : rammer.x;
        double ey = rammer == null ? enemy[1] : rammer.y;
        // The floor caps the factor: a start of 200 and an end of 10 gives 200 / 36, about 5.6.
        // Ending at 100 from 200 doubles the danger.
        double after = Math.max(MIN_CLOSING_DISTANCE, Math.hypot(end.x - ex, end.y - ey));
        return before / after;
    }

    private static double ramDanger(EngineRobot end, EngineRobot rammer, boolean contact) {
        if (rammer == null) {
            return 0;
        }
        double d = Math.max(MIN_CLOSING_DISTANCE, Math.hypot(end.x - rammer.x, end.y - rammer.y));
        // The hit chance is (50 / d) squared, capped at 1. At d = 100 it is 0.25; at 50 or less it
        // is 1.
        double chance = Math.min(1, SURE_HIT_DISTANCE / d * (SURE_HIT_DISTANCE / d));
        return (contact ? CONTACT_DANGER : 0) + chance * BulletMotion.damage(3);
    }

    /** Whether the named enemy is treated as a rammer. */
    public boolean antiRam(String name, long now) {
        return rammer(name, now) != null;
    }

    /** The named enemy as a simulated robot, if it drives at us. */
    private EngineRobot rammer(String name, long now) {
        double[] enemy = waves.drivesAtUs(name) ? waves.enemyAt(name, now) : null;
        if (enemy == null) {
            return null;
        }
        EngineRobot e = new EngineRobot();
        e.x = enemy[0];
        e.y = enemy[1];
        e.bodyHeading = Angles.toRobocode(enemy[2]);
        e.velocity = enemy[3];
        e.energy = 100.0;
        return e;
    }

    /** Drives the simulated rammer one turn toward the given point. */
    private void chase(EngineRobot e, double x, double y) {
        double turn = Angles.normalizeRelative(
                Angles.toRobocode(Angles.bearing(e.x, e.y, x, y)) - e.bodyHeading);
        // The target is overshot by DRIVE_DISTANCE so the rammer does not slow down short of it.
        double distance = Math.hypot(x - e.x, y - e.y) + DRIVE_DISTANCE;
        // Facing more than a quarter turn away, it drives backwards instead of turning around.
        if (Math.abs(turn) > Math.PI / 2) {
            turn = Angles.normalizeRelative(turn + Math.PI);
            distance = -distance;
        }
        e.bodyTurnRemaining = turn;
        e.distanceRemaining = distance;
        RobotMotion.move(e, (int) field.width(), (int) field.height(), coolingRate);
    }

    /**
     * Advances the robot one turn on its option; returns true when the simulated
     * rammer hits us this turn.
     */
    private boolean step(EngineRobot r, Wave origin, EngineRobot rammer, int option) {
        Move cmd = rammer == null
                ? orbit(r, origin.x(), origin.y(), option)
                : orbit(r, rammer.x, rammer.y, option);
        double x = r.x;
        double y = r.y;
        r.distanceRemaining = cmd.distance();
        r.bodyTurnRemaining = cmd.rightTurn();
        RobotMotion.move(r, (int) field.width(), (int) field.height(), coolingRate);
        if (rammer == null) {
            return false;
        }
        // The rammer chases where we stood before this turn's move.
        chase(rammer, x, y);
        double size = 36.0;
        // Contact means the centres are closer than one robot width (36) on both axes.
        if (Math.abs(rammer.x - r.x) < size && Math.abs(rammer.y - r.y) < size) {
            RobotMotion.ram(rammer);
            return true;
        }
        return false;
    }

    /**
     * The move command for an option around the given center: tilted toward the
     * preferred distance, wall-smoothed, and reversed when facing backwards. STOP
     * keeps the turn but does not drive.
     */
    Move orbit(EngineRobot r, double cx, double cy, int option) {
        double x = r.x;
        double y = r.y;
        double away = Angles.bearing(cx, cy, x, y);
        double distance = Math.hypot(x - cx, y - cy);
        // STOP keeps the last orbit direction, or left if that was STOP too.
        int direction = Integer.signum(option == STOP ? (lastOption == STOP ? ORBIT_LEFT : lastOption) : option);

        boolean retreat = option == RETREAT_LEFT || option == RETREAT_RIGHT;
        double gain = retreat ? RETREAT_GAIN : 1;
        double limit = retreat ? RETREAT_TILT : MAX_TILT;
        // Too close gives a positive tilt that bends the heading away from the centre. At 200 of
        // 325 the tilt is about 0.38, or 0.77 when retreating.
        double tilt = Math.max(-limit, Math.min(limit, gain * (preferredDistance - distance) / preferredDistance));
        double heading = smoothed(field, x, y, away + direction * (Math.PI / 2 - tilt),
                distance > preferredDistance ? -direction : direction);

        double turn = Angles.normalizeRelative(heading - Angles.fromRobocode(r.bodyHeading));
        double drive = DRIVE_DISTANCE;
        if (Math.abs(turn) > Math.PI / 2) {
            turn = Angles.normalizeRelative(turn + Math.PI);
            drive = -drive;
        }
        return new Move(option == STOP ? 0 : drive, -turn);
    }

    /** Turns the heading away from the walls until a stick of WALL_STICK stays inside the margin. */
    static double smoothed(Field field, double x, double y, double heading, int direction) {
        // About 126 steps of 0.05 make one full circle, which bounds the search. If no heading
        // fits, the last heading is returned.
        double steps = Math.PI * 2 / SMOOTH_STEP;
        for (int i = 0; i < steps; i++) {
            double ex = x + WALL_STICK * Math.cos(heading);
            double ey = y + WALL_STICK * Math.sin(heading);
            if (field.contains(ex, ey, WALL_MARGIN)) {
                break;
            }
            heading -= direction * SMOOTH_STEP;
            double outside = Math.max(Math.max(WALL_MARGIN - ex, ex - (field.width() - WALL_MARGIN)),
                    Math.max(WALL_MARGIN - ey, ey - (field.height() - WALL_MARGIN)));
            // Skip the steps that cannot bring the stick back inside yet.
            int skip = (int) ((outside - 1) / SMOOTH_CHORD);
            // The bound on i keeps the skipped steps within one full circle too.
            for (; skip > 0 && i + 1 < steps; i++, skip--) {
                heading -= direction * SMOOTH_STEP;
            }
        }
        return heading;
    }
}
