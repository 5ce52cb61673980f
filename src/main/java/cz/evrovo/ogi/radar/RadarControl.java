/*
 * Turns the phase, the known enemies and the gun state into one radar command per tick. In melee
 * it uses the team watch plan when TeamRadar assigns this robot enemies, and otherwise the
 * MeleeRadar policy. In the team endgame it sweeps an arc around the target, and in a duel it
 * locks onto a target scanned within the last tick. The sweeping flag persists between calls so
 * that each Command can report the tick on which gun cover switches.
 */
package cz.evrovo.ogi.radar;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.world.EnemyState;
import cz.evrovo.ogi.world.Phase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Radar authority for one robot. It combines the local spinning policy with the cross-team
 * watch plan.
 */
public final class RadarControl {

    static final boolean FAST_FIRST_SWEEP = true;

    /**
     * radarTurn is a relative turn that may be infinite to request a continuous spin; sweepChanged
     * is true only on a call where gunCarries differs from the previous melee call.
     */
    public record Command(double radarTurn, boolean gunCarries, boolean sweepChanged) {}

    private final MeleeRadar melee = new MeleeRadar();
    private final TeamRadar team;
    private boolean sweeping;

    public RadarControl(TeamRadar team) {
        this.team = team;
    }

    public boolean sweeping() {
        return sweeping;
    }

    /** Choose this tick's radar turn and whether gun cover should be carried by the spin. */
    public Command steer(long now, String own, double x, double y, double radarHeading,
                         Phase phase, int alive, int teammates, Collection<EnemyState> enemies,
                         EnemyState target, boolean recentGunAim, boolean synchronizedGun) {
        if (phase == Phase.MELEE) {
            List<MeleeRadar.Seen> seen = new ArrayList<>();
            for (EnemyState enemy : enemies) {
                seen.add(new MeleeRadar.Seen(enemy.name(), enemy.x(), enemy.y(), enemy.time()));
            }
            double turn;
            // With no target and every enemy already seen, the radar simply spins forward; a team
            // plan or a MeleeRadar choice is only worked out when there is a target or an enemy is
            // still unseen.
            if (target != null || MeleeRadar.spinning(seen, alive)) {
                List<MeleeRadar.Seen> meeting = teamWatch(
                        now, own, teammates, seen, alive, target, recentGunAim);
                turn = meeting != null
                        ? TeamRadar.sweep(radarHeading, TeamRadar.arc(now, x, y, meeting))
                        : melee.turn(now, x, y, radarHeading, seen, alive,
                        target == null ? null : target.name(), recentGunAim);
            } else {
                turn = Double.POSITIVE_INFINITY;
            }
            // Gun cover rides on the spin only while the radar is still searching and the gun is
            // synchronized; comparing against the stored flag before overwriting it yields
            // sweepChanged.
            boolean wantSweep = MeleeRadar.spinning(seen, alive) && synchronizedGun;
            boolean changed = wantSweep != sweeping;
            sweeping = wantSweep;
            return new Command(turn, sweeping, changed);
        }
        // Team endgame: sweep the arc around the single target.
        if (phase == Phase.TEAM_ENDGAME && target != null) {
            return new Command(TeamRadar.sweep(radarHeading, TeamRadar.arc(now, x, y,
                    List.of(new MeleeRadar.Seen(target.name(), target.x(), target.y(), target.time())))),
                    false, false);
        }
        // Only a target scanned at most one tick ago is locked; an older scan falls through to the
        // full negative spin below.
        if (phase == Phase.DUEL && target != null && now - target.time() <= 1) {
            double bearing = Angles.bearing(x, y, target.x(), target.y());
            double lockTurn = Angles.robocodeTurn(radarHeading, bearing);
            return new Command(-2.0 * lockTurn, false, false);
        }
        return new Command(Double.NEGATIVE_INFINITY, false, false);
    }

    private List<MeleeRadar.Seen> teamWatch(
            long now, String own, int teammates, List<MeleeRadar.Seen> seen,
            int alive, EnemyState target, boolean recentGunAim) {
        // Null means no team plan, and steer then falls back to MeleeRadar.
        if (team == null || teammates == 0) return null;
        // The team plan is skipped while the gun needs a fresher scan of its target.
        boolean ambiguousAfterRotation = recentGunAim && target != null
                && now - target.time() > 1;
        if (MeleeRadar.spinning(seen, alive) || ambiguousAfterRotation) return null;
        // watch also merges buffered scans and stores the plan that describe reports, so it is
        // only called once the cheaper checks above have passed.
        List<String> watched = team.watch(now, own);
        if (watched == null || watched.isEmpty()) return null;

        List<MeleeRadar.Seen> relevant = new ArrayList<>();
        for (MeleeRadar.Seen enemy : seen) {
            if (watched.contains(enemy.name())) relevant.add(enemy);
        }
        return relevant.isEmpty() ? null : relevant;
    }
}
