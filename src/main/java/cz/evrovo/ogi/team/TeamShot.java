/*
 * Serializable record of one fired bullet: shooter, origin, heading, power, fire time and round.
 */
package cz.evrovo.ogi.team;

import java.io.Serializable;

public record TeamShot(
    String shooter,
    double x,
    double y,
    double heading,
    double power,
    long fireTime,
    int round)
    implements Serializable {
  private static final long serialVersionUID = 1L;
}
