/*
 * Gathers enemy scans and teammate radar reports into shared state, then splits the known enemies
 * among teammates whose reports are at most two ticks old so that the summed sweep cost is lowest.
 * scanned, reported and died feed the maps; watch merges buffered scans, runs assign and keeps the
 * plan for describe. assign solves the split exactly over enemy subsets using cost, which measures
 * each group through arc. sweep turns an arc into a relative radar turn.
 */
package cz.evrovo.ogi.radar;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.trace.Trace;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Cross-team melee scan planning: splits the known enemies among the radars of
 * teammates with fresh reports, minimising the total sweep cost.
 */
public final class TeamRadar {

    public record Watcher(String name, double x, double y, double radarHeading, long time) {}

    public record Arc(double centre, double halfWidth) {}

    /**
     * Cost terms: REACH_WEIGHT scales the ticks before the radar reaches the arc, DISTANCE_WEIGHT
     * scales summed range in units of 1200 px, and GROUP_COST is charged for each enemy beyond the
     * first in a group.
     */
    static final double REACH_WEIGHT = 0.100;
    static final double DISTANCE_WEIGHT = 0.010;
    static final double GROUP_COST = 0.050;
    /**
     * With more than eight enemies the subset tables, sized 2^n, are not built and no plan is
     * made.
     */
    static final int MAX_ENEMIES = 8;
    static final long MAX_REPORT_AGE = 2;

    /**
     * known holds the newest merged scan per enemy, pending holds scans not yet merged, and
     * watchers holds the newest report per teammate; names in dead are refused by scanned and
     * reported.
     */
    private final Map<String, MeleeRadar.Seen> known = new HashMap<>();
    private final List<MeleeRadar.Seen> pending = new ArrayList<>();
    private final Map<String, Watcher> watchers = new HashMap<>();
    private final Set<String> dead = new HashSet<>();
    /**
     * Snapshot of the last watch call, read only by describe.
     */
    private Map<String, List<String>> lastPlan;
    private List<Watcher> lastTeam;
    private long lastPlanTime = -1;

    public void scanned(String enemy, double x, double y, long time) {
        if (!dead.contains(enemy)) pending.add(new MeleeRadar.Seen(enemy, x, y, time));
    }

    public void reported(Watcher watcher) {
        Watcher previous = watchers.get(watcher.name());
        // Using >= lets a second report for the same tick replace the first, while older reports
        // are dropped.
        if (!dead.contains(watcher.name())
                && (previous == null || watcher.time() >= previous.time())) {
            watchers.put(watcher.name(), watcher);
        }
    }

    /**
     * Removes the robot from every collection and blocks later scans and reports for it, whether
     * it was an enemy or a teammate.
     */
    public void died(String robot) {
        dead.add(robot);
        known.remove(robot);
        watchers.remove(robot);
        pending.removeIf(seen -> seen.name().equals(robot));
    }

    /**
     * Merges scans older than {@code now}, then plans the watch among teammates with fresh
     * reports. Returns the enemies assigned to this robot, or null when no plan applies.
     */
    public List<String> watch(long now, String own) {
        Iterator<MeleeRadar.Seen> iterator = pending.iterator();
        while (iterator.hasNext()) {
            MeleeRadar.Seen scan = iterator.next();
            // Scans from the current tick or later stay buffered until a later call.
            if (scan.time() >= now) continue;
            iterator.remove();
            MeleeRadar.Seen previous = known.get(scan.name());
            // Scans with equal times keep the one with the smaller x, then the smaller y, so the
            // merged result does not depend on arrival order.
            if (previous == null || scan.time() > previous.time()
                    || (scan.time() == previous.time()
                            && (scan.x() < previous.x()
                                    || (scan.x() == previous.x() && scan.y() < previous.y())))) {
                known.put(scan.name(), scan);
            }
        }

        List<Watcher> team = new ArrayList<>();
        for (Watcher watcher : watchers.values()) {
            if (now - watcher.time() <= MAX_REPORT_AGE) team.add(watcher);
        }
        // Without a fresh report from this robot itself, no plan is made.
        if (team.stream().noneMatch(watcher -> watcher.name().equals(own))) return null;
        Map<String, List<String>> plan = assign(now, team, new ArrayList<>(known.values()));
        lastPlan = plan;
        lastTeam = team;
        lastPlanTime = now;
        // An empty list, unlike null, means a plan exists but gives this robot no enemy;
        // RadarControl treats both as no team watch.
        return plan == null ? null : plan.getOrDefault(own, List.of());
    }

    public Trace.RadarView describe(long now, String own) {
        // Describes the last plan while it is recent, using the newest known scans.
        if (lastPlan == null || now - lastPlanTime > MAX_REPORT_AGE) return null;
        // Pending scans newer than the merged ones are overlaid on a copy, so describing never
        // changes known.
        Map<String, MeleeRadar.Seen> latest = new HashMap<>(known);
        for (MeleeRadar.Seen scan : pending) {
            MeleeRadar.Seen previous = latest.get(scan.name());
            if (previous == null || scan.time() > previous.time()) latest.put(scan.name(), scan);
        }
        // Sorting by name gives each watcher a stable index i, which enemies reference through
        // watcherOf; -1 marks an enemy that no watcher covers.
        List<Watcher> team = new ArrayList<>(lastTeam);
        team.sort(Comparator.comparing(Watcher::name));

        List<Trace.RadarWatcher> watchers = new ArrayList<>();
        Map<String, Integer> watcherOf = new HashMap<>();
        for (int i = 0; i < team.size(); i++) {
            Watcher w = team.get(i);
            List<MeleeRadar.Seen> assigned = new ArrayList<>();
            double maxRange = 0;
            for (String enemy : lastPlan.getOrDefault(w.name(), List.of())) {
                MeleeRadar.Seen seen = latest.get(enemy);
                if (seen == null) continue;
                assigned.add(seen);
                maxRange = Math.max(maxRange, Math.hypot(seen.x() - w.x(), seen.y() - w.y()));
                watcherOf.put(enemy, i);
            }
            // A watcher with nothing assigned is shown with a NaN centre and a zero half width.
            Arc arc = assigned.isEmpty() ? null : arc(now, w.x(), w.y(), assigned);
            watchers.add(new Trace.RadarWatcher(
                    w.name(), w.x(), w.y(), w.radarHeading(),
                    w.name().equals(own), arc == null ? Double.NaN : arc.centre(),
                    arc == null ? 0 : arc.halfWidth(), maxRange));
        }
        List<Trace.RadarEnemy> enemies = new ArrayList<>();
        for (MeleeRadar.Seen enemy : latest.values()) {
            enemies.add(new Trace.RadarEnemy(
                    enemy.name(), enemy.x(), enemy.y(), now - enemy.time(),
                    watcherOf.getOrDefault(enemy.name(), -1)));
        }
        enemies.sort(Comparator.comparing(Trace.RadarEnemy::name));
        return new Trace.RadarView(watchers, enemies);
    }

    static Map<String, List<String>> assign(
            long now, List<Watcher> input, List<MeleeRadar.Seen> enemies) {
        // Both lists are sorted by name so that bit e of a subset always maps to the same enemy
        // and ties in the search resolve the same way whatever the input order.
        List<Watcher> watchers = new ArrayList<>(input);
        watchers.sort(Comparator.comparing(Watcher::name));
        List<MeleeRadar.Seen> targets = new ArrayList<>(enemies);
        targets.sort(Comparator.comparing(MeleeRadar.Seen::name));
        if (targets.size() > MAX_ENEMIES) return null;

        int n = targets.size();
        // Subsets are bitmasks; with n = 3, all is 7 and each cost row has 8 entries.
        int all = (1 << n) - 1;
        double[][] cost = new double[watchers.size()][1 << n];
        int coverable = 0;
        for (int i = 0; i < watchers.size(); i++) {
            Watcher watcher = watchers.get(i);
            for (int set = 1; set <= all; set++) cost[i][set] = cost(now, watcher, targets, set);
            // An enemy is coverable if at least one watcher can reach it alone, and the final plan
            // only has to cover these.
            for (int e = 0; e < n; e++) {
                if (cost[i][1 << e] < Double.POSITIVE_INFINITY) coverable |= 1 << e;
            }
        }
        double[][] best = new double[watchers.size() + 1][1 << n];
        int[][] choice = new int[watchers.size()][1 << n];
        // Past the last watcher only the empty set costs nothing, so any leftover enemy makes that
        // split infeasible.
        for (int remaining = 1; remaining <= all; remaining++)
            best[watchers.size()][remaining] = Double.POSITIVE_INFINITY;

        // Exact set-partition search: best[i][remaining] is the cheapest split of the
        // remaining enemies among watchers i and later.
        for (int i = watchers.size() - 1; i >= 0; i--) {
            for (int remaining = 0; remaining <= all; remaining++) {
                double bestCost = Double.POSITIVE_INFINITY;
                int bestSet = 0;
                // Enumerates every submask of remaining, 0 included, so a watcher may take
                // nothing; across all masks this is 3^n steps per watcher, 6561 for n = 8.
                for (int set = remaining; ; set = (set - 1) & remaining) {
                    double candidate = cost[i][set] + best[i + 1][remaining ^ set];
                    if (candidate < bestCost) {
                        bestCost = candidate;
                        bestSet = set;
                    }
                    if (set == 0) break;
                }
                best[i][remaining] = bestCost;
                choice[i][remaining] = bestSet;
            }
        }
        // Rebuilding walks the stored choices from watcher 0, starting with the coverable set and
        // removing each chosen set; every watcher gets an entry, possibly empty.
        Map<String, List<String>> plan = new HashMap<>();
        int remaining = coverable;
        for (int i = 0; i < watchers.size(); i++) {
            int set = choice[i][remaining];
            List<String> names = new ArrayList<>();
            for (int e = 0; e < n; e++) {
                if ((set & (1 << e)) != 0) names.add(targets.get(e).name());
            }
            plan.put(watchers.get(i).name(), names);
            remaining ^= set;
        }
        return plan;
    }

    private static double cost(
            long now, Watcher watcher, List<MeleeRadar.Seen> enemies, int set) {
        List<MeleeRadar.Seen> assigned = new ArrayList<>();
        double distance = 0;
        for (int e = 0; e < enemies.size(); e++) {
            if ((set & (1 << e)) == 0) continue;
            MeleeRadar.Seen enemy = enemies.get(e);
            double range = Math.hypot(enemy.x() - watcher.x(), enemy.y() - watcher.y());
            double age = now + 1 - enemy.time();
            // A group is impossible if any member may be beyond 1200 px, allowing 8 px of movement
            // per tick of age; for example 1180 px with age 4 gives 1212.
            if (range + 8.0 * age > 1200) return Double.POSITIVE_INFINITY;
            distance += range;
            assigned.add(enemy);
        }
        Arc arc = arc(now, watcher.x(), watcher.y(), assigned);
        double width = 2.0 * arc.halfWidth();
        // Ticks needed to cross the arc at MAX_TURN per tick, at least one; the tiny epsilon keeps
        // an arc of exactly MAX_TURN from rounding up to two.
        int sweepTurns = Math.max(1,
                (int) Math.ceil(width / MeleeRadar.MAX_TURN - 1.0e-9));
        // Angle the radar must turn before it reaches the nearer arc edge; zero when the heading
        // is already inside the arc.
        double outside = Math.max(
                0.0, Math.abs(Angles.normalizeRelative(
                        arc.centre() - watcher.radarHeading())) - arc.halfWidth());
        double firstScan = outside / MeleeRadar.MAX_TURN;
        int k = assigned.size();
        // Each extra sweep tick costs one per enemy. Example: two enemies at 400 and 600 px in an
        // arc 0.5 rad wide, with the radar already inside, cost 0 + 0 + 0.01*1000/1200 + 0.05 ≈
        // 0.058.
        return k * (sweepTurns - 1) + REACH_WEIGHT * k * firstScan
                + DISTANCE_WEIGHT * distance / 1200.0 + GROUP_COST * (k - 1);
    }

    /** Smallest bearing range containing all assigned bearings plus their lock margins. */
    public static Arc arc(long now, double ownX, double ownY, List<MeleeRadar.Seen> group) {
        int k = group.size();
        double[] start = new double[k];
        double[] width = new double[k];
        // Each enemy becomes an interval starting at its bearing minus its margin and twice the
        // margin wide.
        for (int i = 0; i < k; i++) {
            MeleeRadar.Seen enemy = group.get(i);
            double margin = MeleeRadar.margin(now, ownX, ownY, enemy);
            start[i] = Angles.bearing(ownX, ownY, enemy.x(), enemy.y()) - margin;
            width[i] = 2.0 * margin;
        }
        double bestStart = 0;
        double bestWidth = Double.POSITIVE_INFINITY;
        // The tightest arc begins at one of the interval starts; for each candidate start, the
        // span is the furthest interval end measured forward from it. Example: starts 0.1 and 0.3
        // with widths 0.1 give a span of 0.3 from 0.1, so the centre is 0.25 and the half width
        // 0.15.
        for (int i = 0; i < k; i++) {
            double candidate = 0;
            for (int j = 0; j < k; j++) {
                candidate = Math.max(candidate,
                        Angles.normalizeAbsolute(start[j] - start[i]) + width[j]);
            }
            if (candidate < bestWidth) {
                bestWidth = candidate;
                bestStart = start[i];
            }
        }
        return new Arc(Angles.normalizeAbsolute(bestStart + bestWidth / 2.0), bestWidth / 2.0);
    }

    /**
     * Turns toward the arc centre by the shorter way, then half the width further, so the radar
     * ends on the far edge; a centre 0.2 rad away with half width 0.15 gives 0.35.
     */
    public static double sweep(double radarHeading, Arc arc) {
        double centre = Angles.normalizeRelative(arc.centre() - radarHeading);
        return centre >= 0 ? centre + arc.halfWidth() : centre - arc.halfWidth();
    }
}
