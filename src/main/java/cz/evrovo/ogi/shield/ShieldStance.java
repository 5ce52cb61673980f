package cz.evrovo.ogi.shield;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.physics.EngineRobot;
import cz.evrovo.ogi.physics.RobotMotion;

public final class ShieldStance {

  /**
   * We retreat once the enemy is closer than this, plus {@link #DISTANCE_PER_SPEED} per unit of our
   * next bullet's speed.
   */
  static final double MIN_DISTANCE = 38;

  /**
   * With a next bullet speed of 11 the retreat distance is 38 + 3.4 * 11 = 75.4.
   */
  static final double DISTANCE_PER_SPEED = 3.4;

  /** How far we may drift before re-anchoring. */
  static final double HOME_DRIFT = 2;

  /** Offset from home below which we count as being back on it. */
  static final double HOME_SLACK = 0.05;

  /** Length of a retreat move. */
  private static final double RETREAT_DISTANCE = 100;

  /** How far ahead a retreat heading is checked against the walls. */
  static final double RETREAT_LOOKAHEAD = 60;

  /** Wall margin the checked point of a retreat heading must stay inside. */
  static final double RETREAT_MARGIN = 30;

  private final Field field;
  private final double coolingRate;

  /**
   * bodyTurn is a Robocode turn; moves holds one signed distance when retreating, otherwise one
   * per ShieldPlanner.STEPS entry.
   */
  public record Stance(double bodyTurn, double[] moves) {}

  /**
   * NaN means no home; the next stance that does not retreat anchors it. homeY is read only while
   * homeX is set.
   */
  private double homeX = Double.NaN;
  private double homeY = Double.NaN;

  public ShieldStance(final Field field, final double coolingRate) {
    this.field = field;
    this.coolingRate = coolingRate;
  }

  /**
   * Retreats from an enemy that is too close; otherwise turns perpendicular to it and offers moves
   * around the home spot.
   */
  public Stance next(
      final EngineRobot me,
      final double enemyX,
      final double enemyY,
      final double nextBulletSpeed) {
    final var heading = Angles.fromRobocode(me.bodyHeading);

    // too close: back off along a heading that keeps clear of the walls
    if (Math.hypot(enemyX - me.x, enemyY - me.y) < MIN_DISTANCE + DISTANCE_PER_SPEED * nextBulletSpeed) {
      final var away = retreatHeading(me.x, me.y, enemyX, enemyY);
      var toward = RETREAT_DISTANCE;

      var turn = Angles.robocodeTurn(heading, away);

      // a turn past 90 degrees is shorter the other way round, driving backwards
      if (Math.abs(turn) > Math.PI / 2) {
        turn = Angles.robocodeTurn(heading, away + Math.PI);
        toward = -toward;
      }

      // leaving home; the next stance re-anchors
      this.homeX = Double.NaN;
      return new Stance(turn, new double[] {toward});
    }

    // Anchoring happens here and not on retreat, so home is always where we stood on a non-retreat
    // tick.
    if (Double.isNaN(this.homeX) || Math.hypot(me.x - this.homeX, me.y - this.homeY) > HOME_DRIFT) {
      this.homeX = me.x;
      this.homeY = me.y;
    }

    final var bearing = Angles.bearing(me.x, me.y, enemyX, enemyY);

    var turn = Angles.robocodeTurn(heading, bearing + Math.PI / 2);

    // perpendicular to the enemy on whichever side needs less turning
    if (Math.abs(turn) > Math.PI / 2) {
      turn = Angles.robocodeTurn(heading, bearing - Math.PI / 2);
    }

    return new Stance(turn, this.moves(me, turn));
  }

  private double[] moves(final EngineRobot me, final double bodyTurn) {
    // the moves start from where this tick's turn leaves us
    final var afterTurn = me.copy();
    afterTurn.bodyTurnRemaining = bodyTurn;

    RobotMotion.move(
        afterTurn, (int) this.field.width(), (int) this.field.height(), this.coolingRate);

    final var h = Angles.fromRobocode(afterTurn.bodyHeading);

    // offset of home along our heading
    var home =
        (this.homeX - afterTurn.x) * Math.cos(h) + (this.homeY - afterTurn.y) * Math.sin(h);

    // back on home: snap to it and re-anchor here
    if (Math.abs(home) < HOME_SLACK) {
      home = 0.0;
      this.homeX = me.x;
      this.homeY = me.y;
    }

    final var moves = new double[ShieldPlanner.STEPS.length];
    // Every candidate is offset from home, so the planner's steps pull back towards home rather
    // than from where we are.
    for (var i = 0; i < moves.length; i++) moves[i] = home + ShieldPlanner.STEPS[i];

    return moves;
  }

  /**
   * The first heading at 0, ±0.1, ±0.2 ... up to ±pi/2 off the direct escape whose lookahead point
   * stays inside the wall margin; the direct escape if none does.
   */
  private double retreatHeading(
      final double x, final double y, final double enemyX, final double enemyY) {
    final var away = Angles.bearing(enemyX, enemyY, x, y);

    // Turn values 0, 0.1 ... 1.5; at 0 the same heading is tested twice, and the positive side is
    // always tried before the negative one.
    for (var turn = 0.0; turn <= Math.PI / 2; turn += 0.1)
      for (var side = 1; side >= -1; side -= 2) {
        final var h = away + side * turn;
        final var ex = x + RETREAT_LOOKAHEAD * Math.cos(h);
        final var ey = y + RETREAT_LOOKAHEAD * Math.sin(h);

        if (ex > RETREAT_MARGIN
            && ex < this.field.width() - RETREAT_MARGIN
            && ey > RETREAT_MARGIN
            && ey < this.field.height() - RETREAT_MARGIN) return h;
      }

    return away;
  }
}
