package cz.evrovo.ogi.gun;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.physics.EngineRobot;
import cz.evrovo.ogi.physics.RobotMotion;

/**
 * The range of guess factors a target can reach while the bullet flies,
 * found by simulating it orbiting the shooter in both directions with wall
 * smoothing.
 */
final class EscapeRange {

  private static final double WALL_STICK = 120;
  private static final double SMOOTH_STEP = 0.05;
  private static final double DRIVE_DISTANCE = 100;
  private static final int MAX_TURNS = 200;

  /** Target half-width used to widen the reachable angles. */
  static final double HALF_WIDTH = 22.91831180523293;

  private EscapeRange() {}

  /**
   * Guess factors the target can be at when the bullet arrives, as
   * {low, high}: the bearing-offset hull of both orbits, widened by the
   * target's half-width and divided by the escape angle.
   */
  static double[] guessFactors(double ox, double oy, long fireTime, long scanTime,
      double x, double y, double heading, double velocity, double speed,
      double reference, int direction, double escape, Field field) {
    double low = Double.POSITIVE_INFINITY;
    double high = Double.NEGATIVE_INFINITY;
    for (int orbit = -1; orbit <= 1; orbit += 2) {
      EngineRobot r = new EngineRobot();
      r.x = x;
      r.y = y;
      r.bodyHeading = Angles.toRobocode(heading);
      r.velocity = velocity;
      for (int k = 0; k < MAX_TURNS; ++k) {
        // Multiplying by direction makes positive offsets lie along the target's direction of
        // travel.
        double offset = direction * Angles.normalizeRelative(
            Angles.bearing(ox, oy, r.x, r.y) - reference);
        low = Math.min(low, offset);
        high = Math.max(high, offset);
        // The offset is recorded before this test, so the position where the bullet arrives is
        // included.
        if ((scanTime + k - fireTime) * speed >= Math.hypot(r.x - ox, r.y - oy)) {
          break;
        }
        step(r, ox, oy, orbit, field);
      }
    }
    // Half the angle the target's width covers. Distances below HALF_WIDTH are capped at PI / 4.
    double half = Math.atan(HALF_WIDTH / Math.max(Math.hypot(x - ox, y - oy), HALF_WIDTH));
    // The results can fall outside [-1, 1] when the escape angle is narrower than the reachable
    // angles.
    return new double[]{(low - half) / escape, (high + half) / escape};
  }

  // One orbit step: circle direction, nudged off any wall the orbit ran into.
  private static void step(EngineRobot r, double ox, double oy, int orbit,
      Field field) {
    double want = Angles.bearing(ox, oy, r.x, r.y) + orbit * Math.PI / 2;
    // Rotates the wanted heading in 0.05 steps, up to a full circle, until a point 120 ahead lies
    // inside the field.
    for (int i = 0; i < 2 * Math.PI / SMOOTH_STEP; ++i) {
      if (field.contains(r.x + WALL_STICK * Math.cos(want),
          r.y + WALL_STICK * Math.sin(want), Field.ROBOT_HALF_SIZE)) {
        break;
      }
      want += orbit * SMOOTH_STEP;
    }
    double turn = Angles.normalizeRelative(Angles.toRobocode(want) - r.bodyHeading);
    double distance = DRIVE_DISTANCE;
    // A turn over 90 degrees is done as the smaller opposite turn while driving backward.
    if (Math.abs(turn) > Math.PI / 2) {
      turn = Angles.normalizeRelative(turn + Math.PI);
      distance = -distance;
    }
    r.bodyTurnRemaining = turn;
    r.distanceRemaining = distance;
    RobotMotion.move(r, (int) field.width(), (int) field.height(), 0);
  }
}
