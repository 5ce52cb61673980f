package cz.evrovo.ogi.team;

import java.io.Serializable;

/**
 * TeamFeed delivers this in the turn given by time; its fields must stay Serializable for
 * TeamPacket.
 */
public record TeamEvent(String enemy, Kind kind, double power, long time, int round)
    implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Kind {
    /** One of our bullets of {@code power} struck this enemy */
    HIT_BY_US,

    /** This enemy hit us with a bullet of {@code power} */
    HIT_US,

    RAM
  }
}
