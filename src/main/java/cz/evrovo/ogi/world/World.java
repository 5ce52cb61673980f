package cz.evrovo.ogi.world;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.team.EnemySighting;
import cz.evrovo.ogi.team.TeammateState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The robot's knowledge of the field, assembled from enemy sightings, teammate
 * reports and observed deaths.
 */
public final class World {

    /** A teammate we know about, with the turn it was observed at. */
    public record Teammate(String name, double x, double y,
                           double heading, double velocity, double energy, long time) {
    }

    private final Map<String, EnemyState> enemies = new HashMap<>();
    private final Map<String, Teammate> teammates = new HashMap<>();
    private final Set<String> dead = new HashSet<>();

    /** Ignores dead robots and sightings not newer than the stored one. */
    public void observeEnemy(EnemySighting s) {
        EnemyState previous = enemies.get(s.name());
        // Rejecting equal or older times guarantees a positive elapsed time for the division
        // below.
        if (dead.contains(s.name()) || previous != null && s.time() <= previous.time()) return;
        // Heading change per turn: a change of 0.3 over 3 turns gives 0.1, and a first sighting
        // gets 0.
        double turnRate = previous == null ? 0
            : Angles.normalizeRelative(s.heading() - previous.heading()) / (s.time() - previous.time());
        enemies.put(s.name(), new EnemyState(
            s.name(), s.x(), s.y(), s.heading(), s.velocity(), turnRate, s.energy(), s.time()));
    }

    /** Ignores dead robots and observations older than the stored one. */
    public void observeTeammate(Teammate teammate) {
        Teammate old = teammates.get(teammate.name());
        // Unlike enemies, an equal time replaces the stored entry, so the last call for that turn
        // wins.
        if (!dead.contains(teammate.name()) && (old == null || teammate.time() >= old.time())) teammates.put(teammate.name(), teammate);
    }

    /** A report describes a just-executed move, visible to us next turn. */
    public void teammateReported(TeammateState s) {
        // Stamped one turn later, a report outranks a direct observation made in the current turn.
        observeTeammate(new Teammate(
            s.name(), s.nextX(), s.nextY(), s.heading(), s.velocity(), s.energy(), s.time() + 1));
    }

    public void robotDied(String name) {
        enemies.remove(name);
        teammates.remove(name);
        // Nothing here removes names from dead, so this robot stays ignored for the life of this
        // World.
        dead.add(name);
    }

    public boolean dead(String name) { return dead.contains(name); }

    public int enemyCount() { return enemies.size(); }

    /**
     * This is the map's live view, not a copy.
     */
    public Collection<EnemyState> enemies() { return enemies.values(); }

    public Optional<EnemyState> enemy(String name) {
        return Optional.ofNullable(enemies.get(name));
    }

    /** Teammates observed within maxAge turns. */
    public List<Teammate> recentTeammates(long now, long maxAge) {
        List<Teammate> result = new ArrayList<>();
        for (Teammate t : teammates.values()) {
            // The age limit is inclusive: maxAge 0 keeps only entries from turn now.
            if (now - t.time() <= maxAge) result.add(t);
        }
        return result;
    }

    public Optional<EnemyState> closestEnemy(double x, double y, long now, long maxAge) {
        EnemyState best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (EnemyState e : enemies.values()) {
            double d = e.distanceTo(x, y);
            // Stale enemies are skipped; of equal distances, the one the map yields first is kept.
            if (now - e.time() <= maxAge && d < bestDistance) { best = e; bestDistance = d; }
        }
        return Optional.ofNullable(best);
    }
}
