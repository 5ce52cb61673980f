package cz.evrovo.ogi.trace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where our robot and every enemy have been over the last few turns.
 */
public final class PositionTrails {

  /** How many turns back a trail reaches. */
  public static final int TURNS = 80;

  /**
   * Each mark is {x, y, time}, oldest first.
   */
  private final Deque<double[]> ours = new ArrayDeque<>();
  private final Map<String, Deque<double[]>> enemies = new HashMap<>();

  public void ours(final long time, final double x, final double y) {
    add(this.ours, time, x, y);
  }

  public void enemy(final String name, final long time, final double x, final double y) {
    add(this.enemies.computeIfAbsent(name, n -> new ArrayDeque<>()), time, x, y);
  }

  /** At most one mark per turn. */
  private static void add(final Deque<double[]> trail, final long time, final double x, final double y) {
    // A mark whose time is not after the last one is ignored, so trails stay ordered and hold one
    // mark per turn.
    if (trail.isEmpty() || trail.peekLast()[2] < time) trail.addLast(new double[] {x, y, time});
  }

  public void describe(final long now, final Trace trace) {
    final var all = new ArrayList<double[]>();
    // Enemy trails are merged without names. Emptied trails stay in the map.
    for (final var trail : this.enemies.values()) all.addAll(points(trail, now));

    trace.positions(
        new Trace.PositionView(points(this.ours, now).toArray(new double[0][]), all.toArray(new double[0][])));
  }

  /** x, y, turns-old - oldest first; marks too old are dropped from the trail. */
  private static List<double[]> points(final Deque<double[]> trail, final long now) {
    while (!trail.isEmpty() && now - trail.peekFirst()[2] >= TURNS) trail.removeFirst();

    // Trimming happens before reading, so describe also prunes. At now = 100 a mark from turn 20
    // is dropped and one from turn 21 kept.
    final var points = new ArrayList<double[]>(trail.size());
    for (final var p : trail) points.add(new double[] {p[0], p[1], now - p[2]});
    return points;
  }
}
