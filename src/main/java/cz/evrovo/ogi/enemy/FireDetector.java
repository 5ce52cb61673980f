package cz.evrovo.ogi.enemy;

import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.physics.BulletMotion;
import cz.evrovo.ogi.physics.RobotMotion;

import java.util.Optional;

/**
 * Classifies each enemy's energy drop between scans as a fired shot, a wall
 * hit, a ram, or a bullet hit, and tracks that enemy's gun heat - reconstructed
 * from the shots alone - to learn the turn it could fire.
 */
public final class FireDetector {

  /**
   * Tolerance for comparing energies and wall positions.
   */
  private static final double EPSILON = 1e-6;
  private static final double MAX_VELOCITY = 8;
  private static final double MAX_WALL_DAMAGE =
      RobotMotion.wallHitDamage(MAX_VELOCITY);
  private static final int MAX_RAMS = 4;
  /**
   * The gun counts as cool once its heat is below half the cooling rate.
   */
  private static final double COOL_FRACTION = 0.5;

  private final String enemy;
  private final double coolingRate;
  private final int fieldWidth;
  private final int fieldHeight;

  private boolean seen;
  private long lastTime;
  private double lastX;
  private double lastY;
  private double lastVelocity;
  private double lastEnergy;
  private double knownLoss;
  private boolean nearOthers;

  // Gun heat reconstructed from the shots, valid from heatTime on. The enemy's
  // gun starts hot at 3.0.
  private long heatTime;
  private double heat = 3;

  public FireDetector(String enemy, double coolingRate,
      int fieldWidth, int fieldHeight) {
    this.enemy = enemy;
    this.coolingRate = coolingRate;
    this.fieldWidth = fieldWidth;
    this.fieldHeight = fieldHeight;
  }

  /** One of our bullets hit this enemy. */
  public void ourBulletHit(double power) {
    knownLoss += BulletMotion.damage(power);
  }

  /** One of this enemy's bullets hit us. */
  public void hitUs(double power) {
    // A hit on us gives the shooter energy back, which offsets the losses expected this interval.
    knownLoss -= BulletMotion.hitBonus(power);
  }

  /** We rammed this enemy. */
  public void rammed() {
    // Each ram costs 0.6 energy.
    knownLoss += 0.6;
  }

  /**
   * Another robot is near, so a drop that matches whole rams is taken as rams
   * rather than a shot.
   */
  public void nearOtherRobot() {
    nearOthers = true;
  }

  /** This enemy lost 0.1 energy to a zap. */
  public void zapped() {
    knownLoss += 0.1;
  }

  /**
   * Records the enemy's scanned state and classifies the energy change since
   * the previous scan.
   *
   * @return the inferred shot, empty for hits, walls, rams, robots and noise
   */
  public Optional<DetectedShot> scanned(long time, double x, double y,
      double velocity, double energy) {
    // The first scan has no earlier energy to compare against, so nothing is classified.
    Optional<DetectedShot> shot = seen
        ? classify(time, x, y, velocity, energy) : Optional.empty();
    seen = true;
    lastTime = time;
    lastX = x;
    lastY = y;
    lastVelocity = velocity;
    lastEnergy = energy;
    // Known losses and nearness belong to one scan interval only.
    knownLoss = 0;
    nearOthers = false;
    return shot;
  }

  private Optional<DetectedShot> classify(long time, double x, double y,
      double velocity, double energy) {
    // Energy lost beyond the causes already accounted for.
    double drop = lastEnergy - energy - knownLoss;
    // A disabled enemy cannot fire. A gain or a drop within tolerance is not a shot.
    if (lastEnergy == 0 || drop <= EPSILON) {
      return Optional.empty();
    }

    long latest = time - 1;
    // The shot needs a cool gun. If it could not cool within the window, the drop is not a shot.
    long fireTime = Math.max(lastTime, firstCoolTurn(lastTime));
    if (fireTime > latest) {
      return Optional.empty();
    }

    // With another robot near, a drop of exactly 1 to 4 rams (0.6 each) counts as rams.
    if (nearOthers && isRamDamage(drop)) {
      return Optional.empty();
    }

    // A robot that stopped at a wall took wall damage: a drop the hit alone
    // can explain carries no shot, otherwise the shot is what remains after
    // the estimated wall damage.
    double power = drop;
    // A new wall stop means it is stopped at a wall now, and last scan it was either moving or not
    // at a wall.
    boolean wallStop = velocity == 0
        && atWall(x, y) && (lastVelocity != 0 || !atWall(lastX, lastY));
    // Over a gap of more than one turn the impact speed is unknown, so any drop up to top-speed
    // wall damage is taken as the hit.
    if (wallStop && time > lastTime + 1 && drop <= MAX_WALL_DAMAGE + EPSILON) {
      return Optional.empty();
    }
    if (wallStop) {
      double speed = Math.abs(lastVelocity);
      // The impact speed lies within one turn's braking (2) below or acceleration (1) above the
      // last speed.
      double minDamage = RobotMotion.wallHitDamage(Math.max(0, speed - 2));
      double maxDamage = RobotMotion.wallHitDamage(Math.min(MAX_VELOCITY, speed + 1));
      if (drop <= maxDamage + EPSILON) {
        return Optional.empty();
      }
      power -= Math.max(minDamage, RobotMotion.wallHitDamage(speed));
    }

    // An enemy left at zero energy may have fired below the minimum power.
    boolean spentAll = energy == 0 && drop <= 3.0 + EPSILON;
    // A drop outside the bullet range [0.1, 3] is not a shot, unless the enemy spent all its
    // energy.
    if (!spentAll && (power < 0.1 - EPSILON || power > 3.0 + EPSILON)) {
      return Optional.empty();
    }
    // Clamp to [0.1, 3] to absorb the tolerance.
    power = spentAll ? Math.min(power, 3) : Math.min(Math.max(power, 0.1), 3);

    // Interpolate the origin between the two scans at the fire turn.
    double fraction = (double) (fireTime - lastTime) / (time - lastTime);
    double originX = lastX + fraction * (x - lastX);
    double originY = lastY + fraction * (y - lastY);
    shotFired(fireTime, power);
    return Optional.of(new DetectedShot(enemy, fireTime, fireTime, latest,
        power, originX, originY, time));
  }

  private void shotFired(long fireTime, double power) {
    // Firing adds 1 + power / 5 heat, and the first cooling step is applied for heatTime. Example:
    // power 2 with cooling 0.1 gives 1.3.
    double h = 1 + power / 5 - coolingRate;
    if (h < 0) {
      h = 0;
    }
    heatTime = fireTime + 1;
    heat = h;
  }

  /** Turns from {@code now} until the enemy's gun could next fire. */
  public long coolIn(long now) {
    // Returns 0 when the gun is already cool at now.
    return firstCoolTurn(now) - now;
  }

  /** Whether the enemy's gun is cool at the given turn. */
  public boolean coolAt(long time) {
    return firstCoolTurn(time) <= time;
  }

  private long firstCoolTurn(long from) {
    long t = heatTime;
    double h = heat;
    // Steps heat forward from heatTime to at least from, then on until cool. coolingRate must be
    // positive, or the loop never ends.
    while (t < from || h >= COOL_FRACTION * coolingRate) {
      h -= coolingRate;
      if (h < 0) {
        h = 0;
      }
      t++;
    }
    return t;
  }

  private static boolean isRamDamage(double drop) {
    for (int rams = 1; rams <= MAX_RAMS; ++rams) {
      if (Math.abs(drop - rams * 0.6) < EPSILON) {
        return true;
      }
    }
    return false;
  }

  private boolean atWall(double x, double y) {
    // A robot centre 18 from an edge, half its size, is touching the wall.
    double min = Field.ROBOT_HALF_SIZE;
    return Math.abs(x - min) < EPSILON
        || Math.abs(x - (fieldWidth - min)) < EPSILON
        || Math.abs(y - min) < EPSILON
        || Math.abs(y - (fieldHeight - min)) < EPSILON;
  }
}
