/*
 * Serializable record of one enemy's position, heading, velocity and energy at a time and round.
 */
package cz.evrovo.ogi.team;

import java.io.Serializable;

public record EnemySighting(
    String name,
    double x,
    double y,
    double heading,
    double velocity,
    double energy,
    long time,
    int round)
    implements Serializable {
  private static final long serialVersionUID = 1L;
}
