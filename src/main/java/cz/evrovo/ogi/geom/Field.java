package cz.evrovo.ogi.geom;

/** The playing field. Coordinates are math-convention, y up. */
public record Field(double width, double height) {

  /** Robocode robots are 36 by 36: movement is bounded by their center. */
  public static final double ROBOT_HALF_SIZE = 18;

  public double clampX(double x) {
    // Keeps a centre where a robot fits. Example: width 800 gives [18, 782].
    return Math.max(ROBOT_HALF_SIZE, Math.min(width - ROBOT_HALF_SIZE, x));
  }

  public double clampY(double y) {
    return Math.max(ROBOT_HALF_SIZE, Math.min(height - ROBOT_HALF_SIZE, y));
  }

  public boolean contains(double x, double y, double margin) {
    // Points exactly at the margin count as inside.
    return x >= margin && y >= margin && x <= width - margin &&
        y <= height - margin;
  }
}
