package cz.evrovo.ogi.team;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Buffers teammate messages by the turn they describe and hands them on in turn order once that
 * turn is flushed.
 */
public final class TeamFeed {

  /** Receives the contents of each flushed turn. */
  public interface Sink {

    void scanned(EnemySighting scan);

    void event(TeamEvent event);

    void zapped(long time);
  }

  private static final class Turn {
    boolean zapped;
    final List<TeamEvent> events = new ArrayList<>();

    /** One scan per enemy: the first one kept. */
    final Map<String, EnemySighting> scans = new TreeMap<>();
  }

  /**
   * Sorted by turn, so flush goes oldest first and stops at the first turn past upTo.
   */
  private final TreeMap<Long, Turn> turns = new TreeMap<>();

  /** Latest turn already handed on to a sink. */
  private long handedOn = Long.MIN_VALUE;

  /**
   * Counts late scans, events and zaps alike.
   */
  private int late;

  public void sighting(final EnemySighting scan) {
    final var turn = this.turn(scan.time());
    // A later scan of the same enemy in the same turn is ignored. Scans are handed on in name
    // order.
    if (turn != null) turn.scans.putIfAbsent(scan.name(), scan);
  }

  public void event(final TeamEvent event) {
    final var turn = this.turn(event.time());
    if (turn != null) turn.events.add(event);
  }

  public void zapped(final long time) {
    final var turn = this.turn(time);
    if (turn != null) turn.zapped = true;
  }

  /**
   * Hands on every turn up to {@code upTo}, oldest first: the zap, then the events, then the scans.
   */
  public void flush(final long upTo, final Sink sink) {
    for (final var it = this.turns.entrySet().iterator(); it.hasNext(); ) {
      final var entry = it.next();
      if (entry.getKey() > upTo) break;

      final var turn = entry.getValue();
      if (turn.zapped) sink.zapped(entry.getKey());
      for (final var ev : turn.events) sink.event(ev);
      for (final var sighting : turn.scans.values()) sink.scanned(sighting);

      it.remove();
    }

    // max keeps an earlier upTo from reopening turns. A flush closes every turn up to upTo, even
    // ones that had no messages.
    this.handedOn = Math.max(this.handedOn, upTo);
  }

  /** Messages that arrived for turns already handed on, and were dropped. */
  public int late() {
    return this.late;
  }

  /**
   * A time equal to handedOn is also late.
   */
  private Turn turn(final long time) {
    // a turn already handed on would never be flushed again
    if (time <= this.handedOn) {
      this.late++;
      return null;
    }

    return this.turns.computeIfAbsent(time, k -> new Turn());
  }
}
