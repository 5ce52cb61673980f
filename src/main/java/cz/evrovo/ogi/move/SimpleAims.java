package cz.evrovo.ogi.move;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.gun.RobotHistory;

/**
 * The simple aims at a firing instant, indexed by the constants below: head-on,
 * linear and circular (iterated against the walls), lateral-velocity leads,
 * averaged lateral leads and pattern replays.
 */
public final class SimpleAims {

    public static final int HEAD_ON = 0;
    public static final int LINEAR = 1;
    public static final int LINEAR_NO_WALLS = 2;
    public static final int CIRCULAR = 3;
    public static final int AVERAGED_SHORT = 4;
    public static final int AVERAGED_LONG = 5;
    public static final int PATTERN = 6;
    public static final int PATTERN_TRUNCATED = 7;
    public static final int LINEAR_NO_ASIN = 8;
    public static final int AVERAGED_SHORTEST = 9;
    public static final int LINEAR_HALF = 10;
    public static final int LINEAR_THREE_QUARTERS = 11;
    public static final int LINEAR_FIVE_QUARTERS = 12;
    public static final int COUNT = 13;

    private static final int MAX_TURNS = 200;

    private static final int SHORTEST_WINDOW = 5;
    private static final int SHORT_WINDOW = 20;
    private static final int LONG_WINDOW = 40;
    private static final int MAX_MATCH = 40;

    private SimpleAims() {
    }

    /**
     * Builds one aim per constant, all as bearings from (ex, ey). bulletSpeed is the distance the
     * bullet covers per turn, since distance / bulletSpeed gives turns. Aims without the data they
     * need fall back to head-on.
     */
    public static double[] aims(double ex, double ey, RobotHistory us, double bulletSpeed, Field field,
                                LateralHistory lateral) {
        double[] aim = new double[COUNT];
        double bearing = Angles.bearing(ex, ey, us.x(), us.y());
        aim[HEAD_ON] = bearing;

        aim[LINEAR] = iterated(ex, ey, us, 0, bulletSpeed, field);
        // The target's speed across the line of fire; the sign shows which side it moves to.
        double lateralVelocity = us.velocity() * Math.sin(us.heading() - bearing);
        // Small-angle lead without asin. It is not clamped, so it can pass the asin limit when the
        // lateral speed exceeds bulletSpeed.
        aim[LINEAR_NO_ASIN] = bearing + lateralVelocity / bulletSpeed;
        aim[LINEAR_NO_WALLS] = lead(bearing, lateralVelocity, bulletSpeed);
        aim[CIRCULAR] = iterated(ex, ey, us, us.turnRate(), bulletSpeed, field);

        // These stay head-on when lateral is null or a replay yields NaN.
        aim[AVERAGED_SHORT] = aim[AVERAGED_LONG] = aim[PATTERN] = aim[PATTERN_TRUNCATED] = bearing;
        aim[LINEAR_HALF] = lead(bearing, lateralVelocity / 2, bulletSpeed);
        aim[LINEAR_THREE_QUARTERS] = lead(bearing, lateralVelocity * 0.75, bulletSpeed);
        aim[LINEAR_FIVE_QUARTERS] = lead(bearing, lateralVelocity * 1.25, bulletSpeed);
        aim[AVERAGED_SHORTEST] = bearing;
        if (lateral != null) {
            aim[AVERAGED_SHORTEST] = lead(bearing, lateral.average(us.time(), SHORTEST_WINDOW), bulletSpeed);
            aim[AVERAGED_SHORT] = lead(bearing, lateral.average(us.time(), SHORT_WINDOW), bulletSpeed);
            aim[AVERAGED_LONG] = lead(bearing, lateral.average(us.time(), LONG_WINDOW), bulletSpeed);
            double distance = Math.hypot(us.x() - ex, us.y() - ey);
            // At least one turn. Distance 400 at bulletSpeed 11 gives 36 turns.
            int turns = (int) Math.max(1, distance / bulletSpeed);
            double replay = lateral.replay(us.time(), MAX_MATCH, turns);
            if (!Double.isNaN(replay)) {
                // The replayed lateral offset is turned into an angle as arc over radius. The
                // floor of 1 keeps zero distance from dividing by zero.
                aim[PATTERN] = bearing + replay / Math.max(distance, 1);
            }
            double truncated = lateral.replayTruncated(us.time(), MAX_MATCH, turns);
            if (!Double.isNaN(truncated)) {
                aim[PATTERN_TRUNCATED] = bearing + truncated / Math.max(distance, 1);
            }
        }
        return aim;
    }

    private static double lead(double bearing, double lateralVelocity, double bulletSpeed) {
        // Clamping the ratio keeps asin defined. A ratio of 1.2 gives asin(1), a quarter turn.
        return bearing + Math.asin(Math.max(-1, Math.min(1, lateralVelocity / bulletSpeed)));
    }

    /**
     * Steps the target at constant speed and turn rate, held inside the field, until the bullet's
     * radius t * bulletSpeed reaches it. After MAX_TURNS the last position is used. A turn rate of
     * 0 gives the linear aim.
     */
    private static double iterated(double ex, double ey, RobotHistory us, double turnRate, double bulletSpeed,
                                   Field field) {
        double x = us.x();
        double y = us.y();
        double heading = us.heading();
        for (int t = 1; t <= MAX_TURNS; t++) {
            heading += turnRate;
            x = field.clampX(x + us.velocity() * Math.cos(heading));
            y = field.clampY(y + us.velocity() * Math.sin(heading));
            if (Math.hypot(x - ex, y - ey) <= t * bulletSpeed) {
                break;
            }
        }
        return Angles.bearing(ex, ey, x, y);
    }
}
