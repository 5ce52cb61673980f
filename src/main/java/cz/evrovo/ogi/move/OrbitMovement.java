package cz.evrovo.ogi.move;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.world.World;

import java.util.List;
import java.util.Random;

/**
 * Perpendicular orbiting around the target at a preferred distance, reversing direction at
 * random intervals, heading away from teammates that are too close, and smoothing the heading
 * along walls.
 */
public final class OrbitMovement {

    /** preferred orbit distance */
    private static final double PREFERRED_DISTANCE = 325;

    /** distance tilt of the orbit: at most this far from perpendicular (radians) */
    private static final double MAX_DISTANCE_TILT = 0.5;

    private static final double WALL_MARGIN = 30;

    /** wall smoothing look-ahead along the heading */
    private static final double WALL_STICK = 120;

    /** wall smoothing step of turning away (radians) */
    private static final double WALL_SMOOTH_STEP = 0.1;

    /** a teammate closer than this makes us head straight away from it */
    private static final double TEAMMATE_CLEARANCE = 120;

    private final Field field;
    private final Random random;
    private int direction = 1;
    private long nextSwitch;

    public OrbitMovement(Field field, Random random) {
        this.field = field;
        this.random = random;
    }

    /**
     * The heading along the tilted orbit around the target, or away from a too close teammate,
     * smoothed along walls. The orbit direction is re-drawn at random intervals.
     */
    public double desiredHeading(double x, double y, double targetX, double targetY, long now,
            List<World.Teammate> teammates) {
        if (now >= nextSwitch) {
            direction = random.nextBoolean() ? 1 : -1;
            // The next switch comes 15 to 54 ticks later.
            nextSwitch = now + 15 + random.nextInt(40);
        }
        double heading = orbitHeading(x, y, targetX, targetY);
        // head away from the closest teammate within clearance
        var crowding = closestWithin(x, y, teammates, TEAMMATE_CLEARANCE);
        if (crowding != null) {
            // A close teammate replaces the orbit heading entirely; only wall smoothing still
            // applies.
            heading = Angles.bearing(crowding.x(), crowding.y(), x, y);
        }
        return smoothAlongWalls(x, y, heading);
    }

    private double orbitHeading(double x, double y, double targetX, double targetY) {
        double bearing = Angles.bearing(x, y, targetX, targetY);
        double distance = Math.hypot(targetX - x, targetY - y);
        // At 200px, tilt is (325 - 200) / 325 ≈ 0.38 rad away from the target. At 100px it is
        // clamped to 0.5. Beyond 325px it turns towards the target.
        double tilt = Math.max(-MAX_DISTANCE_TILT, Math.min(MAX_DISTANCE_TILT,
                (PREFERRED_DISTANCE - distance) / PREFERRED_DISTANCE));
        return bearing + direction * (Math.PI / 2 + tilt);
    }

    /** Turns the heading against the orbit direction until the look-ahead point fits the field, else reverses. */
    private double smoothAlongWalls(double x, double y, double heading) {
        // 63 steps of 0.1 rad cover the whole circle.
        for (int i = 0; i < 2 * Math.PI / WALL_SMOOTH_STEP; i++) {
            double h = heading - direction * i * WALL_SMOOTH_STEP;
            if (field.contains(x + WALL_STICK * Math.cos(h), y + WALL_STICK * Math.sin(h), WALL_MARGIN)) {
                return h;
            }
        }
        // No heading fits. The reversed direction persists into later ticks.
        direction = -direction;
        return heading + Math.PI;
    }

    private static World.Teammate closestWithin(double x, double y, List<World.Teammate> teammates,
            double radius) {
        World.Teammate best = null;
        // Starting at radius means only teammates strictly inside it qualify.
        double bestDistance = radius;
        for (var t : teammates) {
            double d = Math.hypot(t.x() - x, t.y() - y);
            if (d < bestDistance) {
                best = t;
                bestDistance = d;
            }
        }
        return best;
    }
}
