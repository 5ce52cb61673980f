package cz.evrovo.ogi.radar;

import cz.evrovo.ogi.geom.Angles;

import java.util.List;

/**
 * Single-robot radar policy. While any opponent is unseen in melee the radar keeps
 * spinning in its current direction. Once all opponents are known it turns toward the
 * robot within range that was seen longest ago, overshooting by a lock margin.
 */
public final class MeleeRadar {

    /** An enemy robot the radar can lock onto: position, and the tick it was observed. */
    public record Seen(String name, double x, double y, long time) {}

    /** The largest relative radar sweep Robocode allows in one tick. */
    static final double MAX_TURN = Math.PI / 4.0;

    /** Current spin direction; follows the sign of the last non-zero offset to the chosen robot. */
    private int direction = 1;

    /** True while the radar must keep spinning, i.e. some enemy has not yet been scanned. */
    public static boolean spinning(List<Seen> enemies, int alive) {
        // Compares counts only, so a list holding as many entries as there are living enemies
        // counts as complete, whatever the names.
        return enemies.size() < alive;
    }

    /**
     * Desired relative radar turn. If not every living enemy is known, spin in the current
     * direction. Otherwise turn toward the enemy within 1200 px that was seen longest ago;
     * when the gun is about to fire and the target's scan is older than one tick, the
     * target is chosen instead.
     */
    public double turn(long now, double ownX, double ownY, double radarHeading,
                       List<Seen> enemies, int alive, String target, boolean recentGunAim) {
        if (enemies.size() < alive) {
            // An unbounded turn keeps the radar spinning; Robocode caps the actual sweep at its
            // per-tick limit.
            return direction * Double.POSITIVE_INFINITY;
        }

        Seen best = null;
        for (Seen enemy : enemies) {
            // This is checked before the range filter, so a stale gun target wins even beyond 1200
            // px and ends the search.
            if (recentGunAim && enemy.name().equals(target) && now - enemy.time() > 1) {
                best = enemy;
                break;
            }
            if (Math.hypot(enemy.x() - ownX, enemy.y() - ownY) > 1200) continue;
            // Strict comparison: among equally old scans the first in list order is kept.
            if (best == null || enemy.time() < best.time()) {
                best = enemy;
            }
        }
        // Every enemy is out of range, so spin instead of locking.
        if (best == null) {
            return direction * Double.POSITIVE_INFINITY;
        }

        double offset = Angles.normalizeRelative(
                Angles.bearing(ownX, ownY, best.x(), best.y()) - radarHeading);
        // A zero offset keeps the previous direction, so the margin still gets a sign.
        if (offset != 0.0) {
            direction = offset > 0.0 ? 1 : -1;
        }
        return offset + direction * margin(now, ownX, ownY, best);
    }

    /**
     * Extra radar turn beyond the enemy's last known bearing, covering how far it may have
     * moved since the scan, bounded by Robocode's one-tick turn limit.
     */
    static double margin(long now, double ownX, double ownY, Seen enemy) {
        // Floored at 1 px so the atan below never divides by zero.
        double distance = Math.max(
                Math.hypot(enemy.x() - ownX, enemy.y() - ownY), 1.0);
        double age = now + 1 - enemy.time();
        // Example: scanned one tick ago at 400 px gives age 2, lockError 34 and margin
        // atan(34/400) ≈ 0.085 rad.
        double lockError = 8.0 * age + 18.0;
        return Math.min(MAX_TURN, Math.atan(lockError / distance));
    }
}
