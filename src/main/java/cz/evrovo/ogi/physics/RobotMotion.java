package cz.evrovo.ogi.physics;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;

/** One engine turn of a robot's movement, in the order the engine applies it. */
public final class RobotMotion {

    /** The body's fastest turn, at a standstill. */
    public static final double MAX_TURN_RATE = Math.toRadians(10);
    private static final double GUN_TURN_RATE = Math.toRadians(20);
    private static final double RADAR_TURN_RATE = Math.toRadians(45);
    private static final double MAX_VELOCITY = 8;
    private static final double ACCELERATION = 1;
    private static final double DECELERATION = 2;
    private static final double RAM_DAMAGE = 0.6;
    private static final double NEAR = 1e-5;

    private RobotMotion() {
    }

    public static double wallHitDamage(double velocity) {
        return Math.max(Math.abs(velocity) / 2 - 1, 0);
    }

    /** Advances the robot one turn: gun heat, body, gun and radar turns, velocity and move, walls. */
    public static void move(EngineRobot r, int fieldWidth, int fieldHeight, double coolingRate) {
        r.gunHeat = Math.max(0, r.gunHeat - coolingRate);

        // The turn rate comes from the velocity before this turn's acceleration.
        double turn = clamp(r.bodyTurnRemaining, Math.toRadians(10 - 0.75 * Math.abs(r.velocity)));
        r.bodyHeading = Angles.normalizeAbsolute(r.bodyHeading + turn);
        if (turn == r.bodyTurnRemaining) {
            r.bodyHeading = nearQuarter(r.bodyHeading);
        }
        r.bodyTurnRemaining -= turn;
        r.gunHeading += turn;
        r.radarHeading += turn;
        if (r.adjustGunForBodyTurn) {
            r.gunTurnRemaining -= turn;
        }
        if (r.adjustRadarForBodyTurn) {
            r.radarTurnRemaining -= turn;
        }

        double gunTurn = clamp(r.gunTurnRemaining, GUN_TURN_RATE);
        r.gunHeading = Angles.normalizeAbsolute(r.gunHeading + gunTurn);
        r.gunTurnRemaining -= gunTurn;
        r.radarHeading += gunTurn;
        if (r.adjustRadarForGunTurn) {
            r.radarTurnRemaining -= gunTurn;
        }

        double radarTurn = clamp(r.radarTurnRemaining, RADAR_TURN_RATE);
        r.radarHeading = Angles.normalizeAbsolute(r.radarHeading + radarTurn);
        r.radarTurnRemaining -= radarTurn;

        r.velocity = velocity(r.velocity, r.distanceRemaining);
        r.distanceRemaining -= r.velocity;
        r.x += r.velocity * Math.sin(r.bodyHeading);
        r.y += r.velocity * Math.cos(r.bodyHeading);
        walls(r, fieldWidth, fieldHeight);
    }

    /** The robot drove into another this turn: it goes back to where it stood and stops. */
    public static void ram(EngineRobot r) {
        r.x -= r.velocity * Math.sin(r.bodyHeading);
        r.y -= r.velocity * Math.cos(r.bodyHeading);
        r.velocity = 0;
        r.distanceRemaining = 0;
        r.energy -= RAM_DAMAGE;
    }

    /** The next velocity: speeds up by 1, slows by 2, and never faster than lets it stop at the distance. */
    static double velocity(double velocity, double distance) {
        if (distance < 0) {
            return -velocity(-velocity, -distance);
        }
        double goal = Math.min(MAX_VELOCITY, stoppingVelocity(distance));
        if (velocity >= 0) {
            return Math.max(velocity - DECELERATION, Math.min(goal, velocity + ACCELERATION));
        }
        // Reversing brakes for the part of the turn it takes to reach 0 and speeds up for the rest.
        double braking = Math.min(1, -velocity / DECELERATION);
        double change = braking * DECELERATION + (1 - braking) * ACCELERATION;
        return Math.max(velocity - ACCELERATION, Math.min(goal, velocity + change));
    }

    /** The fastest speed from which braking by 2 a turn ends exactly at the distance. */
    private static double stoppingVelocity(double distance) {
        // n turns of braking cover n(n + 1) at most; the first speed takes up the rest.
        double turns = Math.max(1, Math.ceil((Math.sqrt(4 * distance + 1) - 1) / 2));
        return (turns - 1) * DECELERATION + (distance - turns * (turns - 1)) / turns;
    }

    /** A centre past a wall line is set back along its heading onto the line; the robot stops there. */
    private static void walls(EngineRobot r, int fieldWidth, int fieldHeight) {
        Field field = new Field(fieldWidth, fieldHeight);
        double overX = r.x - field.clampX(r.x);
        double overY = r.y - field.clampY(r.y);
        if (overX == 0 && overY == 0) {
            return;
        }
        double sin = Math.sin(r.bodyHeading);
        double cos = Math.cos(r.bodyHeading);
        // how far back along the heading; in a corner the side wall decides
        double back = overX != 0 && sin != 0 ? overX / sin : 0;
        if (back == 0 && cos != 0) {
            back = overY / cos;
        }
        r.x = field.clampX(r.x - back * sin);
        r.y = field.clampY(r.y - back * cos);
        r.energy -= wallHitDamage(r.velocity);
        r.velocity = 0;
        r.distanceRemaining = 0;
    }

    /** A body turn that ends within 1e-5 of a quarter turn ends on it; gun and radar are left as they are. */
    private static double nearQuarter(double heading) {
        double quarter = Math.rint(heading / (Math.PI / 2)) * (Math.PI / 2);
        return Math.abs(heading - quarter) < NEAR ? Angles.normalizeAbsolute(quarter) : heading;
    }

    private static double clamp(double value, double limit) {
        return Math.max(-limit, Math.min(limit, value));
    }
}
