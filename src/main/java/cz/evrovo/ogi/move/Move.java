package cz.evrovo.ogi.move;

import cz.evrovo.ogi.geom.Angles;

/** A movement command in the form the game consumes: drive distance and turn to the right. */
public record Move(double distance, double rightTurn) {

  /**
   * The move that drives the robot currently at {@code (x, y)} facing {@code heading} towards
   * {@code (px, py)}. Targets behind the robot are reached driving backwards.
   */
  public static Move to(double x, double y, double heading, double px, double py) {
    double distance = Math.hypot(px - x, py - y);
    double turn = Angles.normalizeRelative(Angles.bearing(x, y, px, py) - heading);
    // Beyond 90°, reversing needs the smaller turn. A target 150° off becomes a -30° turn, driven
    // backwards.
    if (Math.abs(turn) > Math.PI / 2) {
      turn = Angles.normalizeRelative(turn + Math.PI);
      distance = -distance;
    }
    // rightTurn holds the relative bearing negated.
    return new Move(distance, -turn);
  }
}
