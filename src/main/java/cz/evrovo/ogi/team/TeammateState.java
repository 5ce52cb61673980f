/*
 * Serializable snapshot a teammate shares: position, heading, velocity, energy, next position and
 * radar heading, time, round and painted flag.
 */
package cz.evrovo.ogi.team;

import java.io.Serializable;

/** One teammate's own body. */
public record TeammateState(
    String name,
    double x,
    double y,
    double heading,
    double velocity,
    double energy,
    double nextX,
    double nextY,
    double nextRadarHeading,
    long time,
    int round,
    boolean painted)
    implements Serializable {
  private static final long serialVersionUID = 1L;
}
