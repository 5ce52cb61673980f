package cz.evrovo.ogi.shield;

import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.physics.BulletMotion;
import cz.evrovo.ogi.physics.EngineRobot;
import cz.evrovo.ogi.physics.RobotMotion;
import cz.evrovo.ogi.wave.BulletPath;
import cz.evrovo.ogi.wave.Wave;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import static cz.evrovo.ogi.geom.Angles.bearing;
import static cz.evrovo.ogi.geom.Angles.fromRobocode;
import static cz.evrovo.ogi.geom.Angles.normalizeRelative;
import static cz.evrovo.ogi.geom.Angles.robocodeTurn;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.hypot;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;

/** Plans a shot of ours through an incoming wave's expected bullet: for every offered move and every tick before the
 *  wave reaches us, bullets are aimed at sample points along the expected bullet's path, and each is measured by how
 *  far the shadow it casts on the wave reaches around the expected heading. */
public final class ShieldPlanner {

    /** The small move offered either way; also the least bullet power. */
    public static final double WIGGLE = 0.1;
    /** The offered moves: plain driving, then the wiggle either way. */
    public static final double[] STEPS = {0, WIGGLE, -WIGGLE};
    /** Rank of each move in {@link #STEPS}; the lower ranks are asked first. */
    private static final int[] RANKS = {0, 1, 1};
    /** The least margin that counts as sure. */
    public static final double SURE_MARGIN = 2e-5;
    /** Margins past this are not told apart. */
    private static final double ENOUGH_MARGIN = 3e-3;
    private static final double CLEARANCE = 2;
    private static final int MARGIN_TURNS = 3;
    /** Fractions of a tick at which the expected bullet is sampled, the middle first. */
    private static final double[] POINTS = {0.5, 0.25, 0.75, 0.05, 0.95};
    private static final Comparator<double[]> BY_START = Comparator.comparingDouble(iv -> iv[0]);

    /** A move with its gun turn, bullet power and heading, the margin measured of it, the tick the bullets cross,
     *  and whether the gun is then cool and on the heading. */
    public record Plan(int move, double distance, double bodyTurn, double gunTurn, double power, double heading, double margin,
        long crossTurn, boolean cool, boolean ready) {
    }

    private ShieldPlanner() {
    }

    /** The best plan against the wave's expected bullet; empty when no plan could be made at all. */
    public static Optional<Plan> plan(Wave wave, double expected, EngineRobot me, long now, double[] moves,
        double bodyTurn, double maxPower, double targetPower, double neededMargin, Field field, double coolingRate) {
        // our shot leaves next tick at the earliest
        long fireTime = now + 1;
        // Unit vector of the expected bullet's heading.
        double ux = cos(expected), uy = sin(expected);
        // from a robot's center to its edge along the expected heading, plus a little
        double clearance = Field.ROBOT_HALF_SIZE / max(abs(ux), abs(uy)) + CLEARANCE;
        double enemySpeed = wave.speed();
        double maxSpeed = BulletMotion.speed(WIGGLE); // the fastest bullet, fired at the least power
        // maxPower is held between 0.1 and 3.
        double minSpeed = BulletMotion.speed(max(WIGGLE, min(maxPower, 3))); // the slowest bullet allowed
        List<Plan> plans = new ArrayList<>();
        for (int move = 0; move < moves.length; move++) {
            double step = moves[move];
            // Each move is simulated on a copy, so me stays as it was.
            EngineRobot moved = me.copy();
            moved.distanceRemaining = step;
            moved.bodyTurnRemaining = bodyTurn;
            RobotMotion.move(moved, (int) field.width(), (int) field.height(), coolingRate);
            // Cool only when the heat is exactly 0 after this tick.
            boolean cool = moved.gunHeat == 0;
            // our distance from the wave's origin along the expected heading
            double along = (moved.x - wave.x()) * ux + (moved.y - wave.y()) * uy;
            // Ticks start from the second one after our shot and run while the wave front is still
            // clearance short of us along the heading; there are none when it is already that
            // close.
            for (long t = fireTime + 1; wave.radius(t) <= along - clearance; t++) {
                // after a tick where some sample point is too close even for the slowest bullet, stop
                boolean beyond = false;
                for (double point : POINTS) {
                    // where the expected bullet is at this fraction of tick t
                    double s = (t - wave.fireTime() - 1 + point) * enemySpeed;
                    double cx = wave.x() + s * ux, cy = wave.y() + s * uy;
                    double distance = hypot(cx - moved.x, cy - moved.y);
                    // Our bullet has t - fireTime ticks of travel by the end of tick t and one
                    // fewer by its start, which bounds its speed both ways.
                    double slowest = max(distance / (t - fireTime), minSpeed);
                    double fastest = t - fireTime > 1 ? min(distance / (t - fireTime - 1), maxSpeed) : maxSpeed;
                    if (slowest > fastest) {
                        // no allowed bullet speed meets the point at tick t
                        beyond |= distance / (t - fireTime - 1) < minSpeed;
                        continue;
                    }
                    // the speed meeting the point in the middle of the tick, kept within the allowed range
                    double speed = max(slowest, min(fastest, distance / (t - fireTime - 0.5)));
                    // The inverse of speed = 20 - 3 × power, so speed 14 gives power 2.
                    double power = (20 - speed) / 3;
                    double heading = bearing(moved.x, moved.y, cx, cy);
                    // The turn is measured from our current gun heading.
                    double gunTurn = robocodeTurn(fromRobocode(me.gunHeading), heading);
                    EngineRobot aimed = me.copy();
                    aimed.distanceRemaining = step;
                    aimed.bodyTurnRemaining = bodyTurn;
                    aimed.gunTurnRemaining = gunTurn;
                    // A second run with the gun turn shows whether the gun reaches the heading
                    // within the tick.
                    RobotMotion.move(aimed, (int) field.width(), (int) field.height(), coolingRate);
                    boolean onHeading = abs(normalizeRelative(fromRobocode(aimed.gunHeading) - heading)) < 1e-9;
                    BulletPath path = new BulletPath(null, fireTime, moved.x, moved.y,
                        cos(heading), sin(heading), BulletMotion.speed(power), t + MARGIN_TURNS);
                    double margin = margin(path.shadows(wave, t - MARGIN_TURNS), expected);
                    // Ready needs both a cool gun and the gun on the heading.
                    plans.add(new Plan(move, step, bodyTurn, gunTurn, power, heading, margin, t, cool, cool && onHeading));
                }
                if (beyond) break;
            }
        }
        // a ready plan with a sure and needed margin, the lower move ranks first; then a ready one with a sure margin;
        // then the ready one with the widest positive margin
        Plan best = null;
        // The search stops at the first rank with a qualifying plan, so a rank-0 move wins over a
        // wider margin at rank 1.
        for (int rank = 0; rank <= RANKS[RANKS.length - 1] && best == null; rank++) {
            for (Plan p : plans) {
                if (p.ready() && p.margin() >= SURE_MARGIN && p.margin() >= neededMargin && rank(p) == rank
                        && better(p, best, targetPower)) {
                    best = p;
                }
            }
        }
        if (best == null) {
            for (Plan p : plans) {
                // The same choice, without the needed margin and without ranks.
                if (p.ready() && p.margin() >= SURE_MARGIN && better(p, best, targetPower)) best = p;
            }
        }
        if (best == null) {
            for (Plan p : plans) {
                if (p.ready() && p.margin() > 0 && (best == null || p.margin() > best.margin())) best = p;
            }
        }
        if (best == null) {
            // nothing ready with a margin: the widest margin of all
            for (Plan p : plans) {
                // The result may be neither ready nor positive; the result is empty only when no
                // plan was made.
                if (best == null || p.margin() > best.margin()) best = p;
            }
        }
        return Optional.ofNullable(best);
    }

    private static boolean better(Plan p, Plan q, double targetPower) {
        if (q == null) return true;
        // a power within the target first
        boolean pBelow = p.power() <= targetPower, qBelow = q.power() <= targetPower;
        // A plan within the target power beats one above it.
        if (pBelow != qBelow) return pBelow;
        // then the larger margin up to the cap, then the lower power
        double pm = min(p.margin(), ENOUGH_MARGIN), qm = min(q.margin(), ENOUGH_MARGIN);
        // Margins 5e-3 and 4e-3 both cap at 3e-3, so the lower power wins.
        return pm != qm ? pm > qm : p.power() < q.power();
    }

    /** The move's rank, lower asked first; moves past {@link #RANKS} count as rank 0. */
    private static int rank(Plan p) {
        return p.move() < RANKS.length ? RANKS[p.move()] : 0;
    }

    /** How far the heading lies inside the merged sure shadows, to their nearer edge: positive inside a shadow,
     *  negative outside all of them, negative infinity when there is no sure shadow. */
    static double margin(List<double[]> shadows, double heading) {
        List<double[]> sure = new ArrayList<>();
        for (double[] s : shadows) {
            if (s[2] < 1) continue; // only fully sure shadows
            // Edges are taken relative to the heading, so the heading sits at 0.
            double from = normalizeRelative(s[0] - heading), to = normalizeRelative(s[1] - heading);
            // A span of half a turn or more is dropped, since its side is ambiguous.
            if (abs(to - from) < PI) sure.add(new double[] {min(from, to), max(from, to)});
        }
        if (sure.isEmpty()) return Double.NEGATIVE_INFINITY;
        sure.sort(BY_START);
        double nearest = Double.NEGATIVE_INFINITY, lo = sure.get(0)[0], hi = sure.get(0)[1];
        // i = size flushes the last merged interval.
        for (int i = 1; i <= sure.size(); i++) {
            if (i < sure.size() && sure.get(i)[0] <= hi) {
                hi = max(hi, sure.get(i)[1]);
                continue;
            }
            if (lo <= 0 && hi >= 0) return min(-lo, hi); // the heading inside the shadow: how far in
            // Outside an interval the margin is minus the distance to its nearer edge, so [0.002,
            // 0.005] gives -0.002.
            nearest = max(nearest, -min(abs(lo), abs(hi)));
            if (i < sure.size()) {
                lo = sure.get(i)[0];
                hi = sure.get(i)[1];
            }
        }
        return nearest;
    }
}
