package cz.evrovo.ogi.enemy;

/**
 * A shot inferred from a single enemy's energy drop. The true fire turn lies
 * between {@code earliestFireTime} and {@code latestFireTime}; it is known
 * exactly only when {@link #exactTime()} is true.
 *
 * @param power estimated bullet power
 * @param x estimated shot origin x
 * @param y estimated shot origin y
 * @param detectedAt turn the energy drop was seen
 */
public record DetectedShot(
    String shooter,
    long fireTime,
    long earliestFireTime,
    long latestFireTime,
    double power,
    double x,
    double y,
    long detectedAt) {

  /** True when the shot turn is not an estimate. */
  public boolean exactTime() {
    // Equal bounds leave one possible fire turn. Otherwise fireTime is one estimate inside the
    // wider window.
    return earliestFireTime == latestFireTime;
  }
}
