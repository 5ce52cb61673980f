package cz.evrovo.ogi.enemy;

import java.util.HashMap;
import java.util.Map;

/**
 * The robots seen recently, to tell whether one is near a given enemy and so
 * whether that enemy's ram could have been another robot's.
 */
public final class Neighbours {

  public static final int MEMORY = 16;

  public static final double DISTANCE = 150;

  private final Map<String, double[]> seen = new HashMap<>();

  /** Records a robot's name, time and position. */
  public void seen(String name, long time, double x, double y) {
    // Only the latest sighting per name is kept.
    seen.put(name, new double[] {time, x, y});
  }

  /** Whether a robot other than {@code name} was near within the last turns. */
  public boolean nearOther(String name, long time) {
    double[] e = seen.get(name);
    if (e == null) {
      return false;
    }
    for (Map.Entry<String, double[]> other : seen.entrySet()) {
      double[] o = other.getValue();
      // Compares against the enemy's recorded position, skips the enemy itself, and ignores
      // sightings older than MEMORY turns.
      if (!other.getKey().equals(name) && time - o[0] <= MEMORY
          && Math.hypot(o[1] - e[1], o[2] - e[2]) < DISTANCE) {
        return true;
      }
    }
    return false;
  }
}
