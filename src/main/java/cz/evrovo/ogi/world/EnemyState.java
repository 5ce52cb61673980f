/*
 * Immutable snapshot of one enemy's position, motion, energy and the time it was observed.
 */
package cz.evrovo.ogi.world;

/**
 * Latest observed state of an enemy.
 */
public record EnemyState(String name, double x, double y, double heading,
                         double velocity, double turnRate, double energy, long time) {
    /**
     * Straight-line distance from the given point to the enemy.
     */
    public double distanceTo(double originX, double originY) {
        return Math.hypot(x - originX, y - originY);
    }
}
