package cz.evrovo.ogi.gun;

import cz.evrovo.ogi.world.Names;

import java.util.HashMap;
import java.util.Map;

/**
 * Chooses bullet power from range, the per-enemy hit-rate record, and, in a
 * duel where energy runs low, an energy race against the target.
 */
public final class BulletPower {

  public static final double DEFAULT = 1.916666666666667;
  static final double CLOSE_RANGE = 200;
  static final double READ_HIT_RATE = 0.55;
  static final int READ_MIN_BULLETS = 20;
  static final int RARE_MIN_BULLETS = 30;
  static final double RARE_HIT_RATE = 0.25;
  static final double RARE_HIT_POWER = 1.45;
  static final double RACE_ENERGY = 20;
  static final double RACE_CLOSE_ENERGY = 40;
  static final double RACE_PRIOR_HITS = 1.5;
  static final double RACE_PRIOR_BULLETS = 10;

  private final Map<String, HitRecord> records = new HashMap<>();

  /** A bullet we fired at this target has ended, hit or not. */
  public void ended(String target, boolean hit) {
    // Records are keyed by Names.base, and every lookup goes through it too.
    String name = Names.base(target);
    HitRecord record = records.get(name);
    if (record == null) {
      record = new HitRecord();
      records.put(name, record);
    }
    record.ended(hit);
  }

  /** Whether the gun hits this target well enough to pay for full power. */
  public boolean readsWell(String name) {
    HitRecord record = records.get(Names.base(name));
    // At least 20 ended bullets are needed before the rate is trusted.
    return record != null && record.ended() >= READ_MIN_BULLETS
        && record.rate() >= READ_HIT_RATE;
  }

  /** Whether enough bullets have ended and our hit rate is below {@code rate}. */
  public boolean hitsBelow(String name, double rate) {
    HitRecord record = records.get(Names.base(name));
    return record != null && record.ended() >= RARE_MIN_BULLETS
        && record.rate() < rate;
  }

  /** Whether either side is low enough to trigger energy race. */
  public static boolean racing(double ourEnergy, double targetEnergy) {
    // Example: we have 30 and the target 15, so racing. We have 45 and the target 15, so not
    // racing.
    return ourEnergy < RACE_ENERGY
        || (targetEnergy < RACE_ENERGY && ourEnergy < RACE_CLOSE_ENERGY);
  }

  /**
   * The power for one bullet, or 0 when none should be fired. Energy caps
   * apply last: no more than a quarter of the target's energy plus 0.1, and
   * never our last 0.1.
   *
   * @param theirHitRate the enemy's measured hit rate
   * @param theirPower the enemy's bullet power
   */
  public double power(String target, double distance, double targetEnergy,
      double ourEnergy, boolean duel, double theirHitRate, double theirPower) {
    double power;
    if (distance < CLOSE_RANGE || readsWell(target)) {
      power = 3;
    } else {
      // A duel target we rarely hit gets lighter bullets.
      power = duel && hitsBelow(target, RARE_HIT_RATE)
          ? RARE_HIT_POWER : DEFAULT;
    }
    // In a duel with low energy, power comes from the energy race.
    if (duel && racing(ourEnergy, targetEnergy)) {
      HitRecord record = records.get(Names.base(target));
      double hits = record == null ? 0 : record.hits();
      double ended = record == null ? 0 : record.ended();
      // Our hit rate, smoothed by a prior.
      power = RacePower.choose((hits + RACE_PRIOR_HITS) / (ended + RACE_PRIOR_BULLETS),
          theirHitRate, theirPower, power);
    }
    // A bullet does at least 4 times its power in damage, so a quarter of the target's energy is
    // enough to finish it. Example: energy 4 caps power at 1.1.
    power = Math.min(power, targetEnergy / 4 + 0.1);
    power = Math.min(power, ourEnergy - 0.1);
    // 0.1 is the smallest bullet power Robocode fires.
    return power >= 0.1 ? power : 0;
  }
}
