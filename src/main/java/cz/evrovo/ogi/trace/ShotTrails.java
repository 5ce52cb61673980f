package cz.evrovo.ogi.trace;

import cz.evrovo.ogi.physics.BulletMotion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

/**
 * Our fired bullets together with the aiming plan they were fired on, until they are past their
 * target.
 */
public final class ShotTrails {

  /** How far past the target a trail is still shown. */
  private static final double PAST_TARGET = 20;

  /**
   * The latest aiming plan. The next fired call takes it and then clears it.
   */
  private Planned planned;

  /**
   * The aiming of the turn before a bullet is fired.
   */
  public record Planned(
      long time,
      String target,
      double targetX,
      double targetY,
      double reference,
      double escape,
      double[] bearings,
      double[] values,
      double[] aims) {}

  /**
   * A fired bullet; its current position and its target's are read through the suppliers, which
   * may give {@code null}.
   */
  private record Trail(
      double x,
      double y,
      long fireTime,
      double power,
      Planned plan,
      Supplier<double[]> bullet,
      Supplier<double[]> target) {

    /**
     * Distance flown: 5 turns at speed 14 gives 70.
     */
    double radius(final long now) {
      return (now - this.fireTime) * BulletMotion.speed(this.power);
    }
  }

  private final List<Trail> trails = new ArrayList<>();

  public void planned(final Planned planned) {
    this.planned = planned;
  }

  /** Keeps the bullet only if it was planned on the previous turn. */
  public void fired(
      final long now,
      final double x,
      final double y,
      final double power,
      final Supplier<double[]> bullet,
      final Supplier<double[]> target) {
    // A plan from any other turn is discarded, and the bullet is not kept.
    if (this.planned != null && this.planned.time() == now - 1)
      this.trails.add(new Trail(x, y, now, power, this.planned, bullet, target));

    // Cleared either way, so one plan serves at most one bullet.
    this.planned = null;
  }

  public void describe(final long now, final Trace trace) {
    final var finished = this.trails.iterator();

    while (finished.hasNext()) {
      final var t = finished.next();
      final var radius = t.radius(now);
      final var target = t.target().get();
      final var p = t.plan();
      // The farther of the planned target and the target's current position; a null supplier
      // result counts as 0.
      final var reach =
          Math.max(
              Math.hypot(p.targetX() - t.x(), p.targetY() - t.y()),
              target == null ? 0 : Math.hypot(target[0] - t.x(), target[1] - t.y()));

      // A trail is dropped 20 past its reach, or once it passes the field diagonal (1000 on an 800
      // by 600 field).
      if (radius > reach + PAST_TARGET || radius > Math.hypot(trace.fieldWidth(), trace.fieldHeight()))
        finished.remove();
      else {
        final var bullet = t.bullet().get();
        // Our own waves carry no hit interval or shadows, hence NaN and null.
        trace.add(
            new Trace.WaveView(
                t.x(),
                t.y(),
                radius,
                false,
                t.power(),
                p.reference(),
                p.escape(),
                Double.NaN,
                Double.NaN,
                p.bearings(),
                p.values(),
                null,
                p.aims(),
                bullet == null ? Double.NaN : bullet[0],
                bullet == null ? Double.NaN : bullet[1]));
      }
    }
  }
}
