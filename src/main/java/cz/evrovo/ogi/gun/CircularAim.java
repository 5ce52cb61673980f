package cz.evrovo.ogi.gun;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.world.EnemyState;

/**
 * The bearing from a stationary shooter to a target moving on a circle:
 * advance the target along its turn until the bullet's flight can cover the
 * distance.
 */
public final class CircularAim {

  private static final int MAX_FLIGHT_TICKS = 150;

  private CircularAim() {}

  /**
   * @param fireTime the turn the bullet is fired
   * @return the gun bearing, landing the bullet on the target along its path
   */
  public static double aim(double shooterX, double shooterY, EnemyState target,
      double bulletSpeed, long fireTime, Field field) {
    double x = target.x();
    double y = target.y();
    double heading = target.heading();
    double velocity = target.velocity();
    // The scan may be older than the fire turn, so the target is advanced those turns first
    // without counting any flight.
    long ticksToFire = Math.max(0, fireTime - target.time());
    for (int tick = 1; tick <= ticksToFire + MAX_FLIGHT_TICKS; ++tick) {
      heading += target.turnRate();
      // Clamping stops the predicted target at the walls while its heading keeps turning.
      x = field.clampX(x + velocity * Math.cos(heading));
      y = field.clampY(y + velocity * Math.sin(heading));
      long flightTicks = tick - ticksToFire;
      // Stops once the bullet's travel reaches the target. After MAX_FLIGHT_TICKS it aims at the
      // last predicted point.
      if (flightTicks > 0
          && Math.hypot(x - shooterX, y - shooterY) <= flightTicks * bulletSpeed) {
        break;
      }
    }
    return Angles.bearing(shooterX, shooterY, x, y);
  }
}
