package cz.evrovo.ogi.team;

import java.io.Serializable;
import java.util.List;

/** Everything our robot offers its teammates in one message. */
public record TeamPacket(
    TeammateState state,
    List<EnemySighting> sightings,
    List<TeamShot> shots,
    List<TeamEvent> events)
    implements Serializable {
  /**
   * Every component must stay Serializable, as the whole packet is serialized.
   */
  private static final long serialVersionUID = 1L;
}
