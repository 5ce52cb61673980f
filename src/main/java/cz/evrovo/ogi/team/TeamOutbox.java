/*
 * Buffers sightings, shots and events for teammates; take wraps them with the given state into one
 * packet and empties the buffers.
 */
package cz.evrovo.ogi.team;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects what we tell our teammates until it is taken as one packet.
 */
public final class TeamOutbox {

  private final List<EnemySighting> sightings = new ArrayList<>();
  private final List<TeamShot> shots = new ArrayList<>();
  private final List<TeamEvent> events = new ArrayList<>();

  public void sighting(final EnemySighting sighting) {
    this.sightings.add(sighting);
  }

  public void shot(final TeamShot shot) {
    this.shots.add(shot);
  }

  public void event(final TeamEvent event) {
    this.events.add(event);
  }

  public TeamPacket take(final TeammateState state) {
    // List.copyOf gives unmodifiable copies, so the clear below leaves the packet's lists intact;
    // it also rejects null elements.
    final var packet =
        new TeamPacket(
            state, List.copyOf(this.sightings), List.copyOf(this.shots), List.copyOf(this.events));
    // Each buffered item therefore goes into one packet only.
    this.clear();
    return packet;
  }

  public void clear() {
    this.sightings.clear();
    this.shots.clear();
    this.events.clear();
  }
}
