package cz.evrovo.ogi.geom;

/**
 * Robocode angles run clockwise from north. The math convention runs
 * counter-clockwise from east, with y growing up. Both are in radians.
 */
public final class Angles {

  public static final double TWO_PI = 2 * Math.PI;

  private Angles() {
  }

  /** Converts a Robocode (north = 0, clockwise) angle to a math angle. */
  public static double fromRobocode(double robocodeAngle) {
    // The mapping is its own inverse, so both directions use the same formula.
    return normalizeAbsolute(Math.PI / 2 - robocodeAngle);
  }

  /** Converts a math angle to a Robocode (north = 0, clockwise) angle. */
  public static double toRobocode(double mathAngle) {
    return normalizeAbsolute(Math.PI / 2 - mathAngle);
  }

  /** Normalizes an angle to {@code [0, 2*PI)}. */
  public static double normalizeAbsolute(double angle) {
    // Java's % keeps the sign of the dividend, so negative remainders are shifted up.
    double a = angle % TWO_PI;
    return a < 0 ? a + TWO_PI : a;
  }

  /** Normalizes an angle to {@code [-PI, PI)}. */
  public static double normalizeRelative(double angle) {
    // Shift, wrap and shift back: PI itself maps to -PI.
    return normalizeAbsolute(angle + Math.PI) - Math.PI;
  }

  /** Math-convention angle from {@code (x1, y1)} to {@code (x2, y2)}. */
  public static double bearing(double x1, double y1, double x2, double y2) {
    return Math.atan2(y2 - y1, x2 - x1);
  }

  /**
   * Robocode turn from math angle {@code from} to math angle {@code to},
   * wrapped to half a circle. Positive turns clockwise.
   */
  public static double robocodeTurn(double from, double to) {
    // Negated because math angles grow counter-clockwise while Robocode turns are clockwise.
    return -normalizeRelative(to - from);
  }
}
