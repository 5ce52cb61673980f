package cz.evrovo.ogi.gun;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.physics.RobotMotion;

/**
 * The targeting features shared by every learning component. Most features
 * are normalised to [0; 1] so that weighted distances between them are
 * comparable.
 */
public final class TargetingFeatures {

    public static final int COUNT = 10;

    /** Wall room is measured up to this many escape angles */
    private static final double WALL_LIMIT = 1.5;
    private static final int WALL_STEPS = 60;
    private static final int DISPLACEMENT_TURNS = 10;

    private TargetingFeatures() {}

    /**
     * Fills {@code out} with the features and returns the target's lateral
     * direction, falling back to {@code lastDirection} when it has none.
     */
    public static int compute(double ox, double oy, RobotHistory target, double bulletSpeed, Field field,
                              int lastDirection, double[] out) {
        double distance = Math.hypot(target.x() - ox, target.y() - oy);
        double bearing = Angles.bearing(ox, oy, target.x(), target.y());
        double relative = target.heading() - bearing;
        double lateral = target.velocity() * Math.sin(relative);
        // Positive when the target closes in, provided heading and bearing share one angle
        // convention.
        double advancing = -target.velocity() * Math.cos(relative);
        // A target with no lateral motion keeps the previous direction rather than flipping.
        int direction = lateral > 0 ? 1 : lateral < 0 ? -1 : lastDirection;

        double flightTurns = distance / bulletSpeed;
        double escape = Math.asin(8.0 / bulletSpeed);

        // Not clamped, so flights longer than 100 turns exceed one.
        out[0] = flightTurns / 100.0;
        out[1] = Math.abs(lateral) / 8.0;
        // Maps advancing speeds from -8 to 8 onto 0 to 1.
        out[2] = (advancing / 8.0 + 1) / 2.0;
        // Maps acceleration from -2 to 1 onto 0 to 1, matching Robocode's braking of 2 and
        // acceleration of 1.
        out[3] = clamp((target.acceleration() + 2) / 3.0);
        out[4] = clamp(target.turnsSinceReversal() / flightTurns);
        out[5] = clamp(target.turnsSinceDeceleration() / flightTurns);
        out[6] = wallRoom(ox, oy, distance, bearing, direction, escape, field) / WALL_LIMIT;
        out[7] = wallRoom(ox, oy, distance, bearing, -direction, escape, field) / WALL_LIMIT;
        // 80 is the most a robot can cover in 10 turns at 8 per turn.
        out[8] = clamp(target.displacement(DISPLACEMENT_TURNS) / (8.0 * DISPLACEMENT_TURNS));
        // Signed by lateral direction and by driving direction, so a turn has the same meaning
        // whichever way the target orbits.
        double curve = target.turnRate() * direction * Math.signum(target.velocity());
        out[9] = clamp((curve / RobotMotion.MAX_TURN_RATE + 1) / 2.0);

        return direction;
    }

    /**
     * Room along the orbit around the origin in the given direction before the
     * target would leave the field, measured in escape angles.
     */
    static double wallRoom(double ox, double oy, double distance, double bearing, int direction,
                           double escape, Field field) {
        // 60 steps over 1.5 escape angles, so the result moves in fortieths of an escape angle.
        double step = WALL_LIMIT * escape / WALL_STEPS;
        for (int i = 1; i <= WALL_STEPS; i++) {
            double a = bearing + direction * i * step;
            if (!field.contains(ox + distance * Math.cos(a), oy + distance * Math.sin(a),
                    Field.ROBOT_HALF_SIZE)) {
                // Counts only the steps still inside the field, so this is 0 when the first step
                // already leaves it.
                return (i - 1) * step / escape;
            }
        }
        return WALL_LIMIT;
    }

    private static double clamp(double v) {
        return Math.max(0, Math.min(1, v));
    }
}
