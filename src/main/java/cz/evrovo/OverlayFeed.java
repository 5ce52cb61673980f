package cz.evrovo;

import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.gun.CircularAim;
import cz.evrovo.ogi.gun.MeleeGun;
import cz.evrovo.ogi.gun.VirtualGuns;
import cz.evrovo.ogi.move.EnemyWaves;
import cz.evrovo.ogi.move.MeleeMovement;
import cz.evrovo.ogi.radar.TeamRadar;
import cz.evrovo.ogi.team.TeamShot;
import cz.evrovo.ogi.trace.HitRates;
import cz.evrovo.ogi.trace.Overlay;
import cz.evrovo.ogi.trace.PositionTrails;
import cz.evrovo.ogi.trace.ShotTrails;
import cz.evrovo.ogi.trace.Trace;
import cz.evrovo.ogi.world.BattleKind;
import cz.evrovo.ogi.world.EnemyState;
import cz.evrovo.ogi.world.Names;
import cz.evrovo.ogi.world.Phase;
import cz.evrovo.ogi.world.World;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import robocode.Bullet;
import robocode.Rules;

/**
 * The trace overlay's only writer: it gathers what the modules would show — guns, waves, bullet
 * trails, the team radar — into a {@link Trace} per paint pass, then hands that snapshot to
 * {@link Overlay}.
 */
final class OverlayFeed {
  private static final int INFO_MIN_BULLETS = 5; // enemy info table: sample needed before a rate shows
  private static final int TRACED_BINS = 47; // coverage bins drawn for a planned shot
  private static final int MELEE_AIM_SHOWN = 20; // ticks a melee aim snapshot stays on screen
  private static final String MELEE_GUN = "melee";
  private final Field field;
  private final World world;
  private final VirtualGuns guns;
  private final MeleeGun meleeGun;
  private final MeleeMovement meleeMovement;
  private final EnemyWaves waves;
  private final TeamRadar teamRadar;
  private final HitRates hitRates;
  private final Trace trace = new Trace();
  private final ShotTrails shotTrails = new ShotTrails();
  private final PositionTrails positionTrails = new PositionTrails();
  /**
   * -1 keeps painting() false until the first paint pass.
   */
  private long paintedAt = -1; // the last turn that was painted
  private final EnumSet<Trace.State> states = EnumSet.noneOf(Trace.State.class);
  private Trace.MeleeAimView meleeAimView; // latest melee aim snapshot taken on a painted turn
  private String lastShotTarget, lastShotGun; // target and gun of our last shot, for the trace's "last shot" row
  private final List<TeamShot> teamShots = new ArrayList<>(); // teammates' shots, traced until they land
  private final List<Bullet> shieldShots = new ArrayList<>(); // our live shield shots, drawn as power marks
  private final Map<String, Long> paintingTeammates = new HashMap<>(); // painting teammates and their latest report time
  private int members; // current team size; 0 outside a team round
  private final List<HitMark> hits = new ArrayList<>(); // recent bullet hits on us, kept for 100 ticks
  private final double[] taken = new double[4]; // damage taken, split by hit class
  private double dealt, duel = Double.NaN; // damage dealt; duel = our energy lead once one enemy is left (NaN until then)

  private record HitMark(long time, double x, double y, double fromX, double fromY, int closer) {}

  OverlayFeed(Field field, World world, VirtualGuns guns, MeleeGun meleeGun, MeleeMovement meleeMovement,
      EnemyWaves waves, TeamRadar teamRadar, HitRates hitRates) {
    this.field = field;
    this.world = world;
    this.guns = guns;
    this.meleeGun = meleeGun;
    this.meleeMovement = meleeMovement;
    this.waves = waves;
    this.teamRadar = teamRadar;
    this.hitRates = hitRates;
  }

  Trace trace() { return trace; }

  /** True on the turn being painted — lets a producer skip trace-only work otherwise. */
  boolean painting(long now) { return paintedAt == now; }

  /** A new turn is opening; clears the per-turn state flags. */
  void turnStarted() { states.clear(); }

  /** Show this state flag on the STATES row. */
  void state(Trace.State state) { states.add(state); }

  /** The melee gun's fresh aim snapshot — captured only on the painting turn, where it is shown. */
  void meleeAimed(long now) {
    if (painting(now) && meleeGun.traced() != null) {
      meleeAimView = meleeAimView(now, meleeGun.traced());
    }
  }

  /** On a painted turn, record the planned shot at {@code target} with the gun's coverage. */
  void planned(EnemyState target, long now, double ox, double oy, double speed, boolean melee) {
    if (painting(now)) shotTrails.planned(tracedPlan(target, now, ox, oy, speed, melee));
  }

  /** The gun just fired {@code bullet} at {@code aimedAt}; its trail is traced on a painted turn. */
  void fired(long now, Bullet bullet, String aimedAt, boolean melee, int gun) {
    // Kept on every shot, painted or not, so the "last shot" row stays current.
    lastShotTarget = aimedAt;
    lastShotGun = melee ? MELEE_GUN : VirtualGuns.gunName(gun);
    if (painting(now)) {
      // The suppliers are polled later; they return null once the bullet is inactive or the target
      // is no longer in the world.
      shotTrails.fired(now, bullet.getX(), bullet.getY(), bullet.getPower(),
          () -> bullet.isActive() ? new double[]{bullet.getX(), bullet.getY()} : null,
          () -> world.enemy(aimedAt).map(e -> new double[]{e.x(), e.y()}).orElse(null));
    }
  }

  /** A shield bullet fired on a painted turn is drawn as a power mark while it flies. */
  void shieldFired(long now, Bullet bullet) {
    // A null bullet is ignored.
    if (bullet != null && painting(now)) shieldShots.add(bullet);
  }

  /** A round begins: remember the team size and set up the overlay. */
  void roundStarted(BattleKind kind, int size) {
    members = size;
    Overlay.battle(kind);
    Overlay.team(size);
  }

  /** A teammate's report arrived: its paint flag and its report time. */
  void teammateReported(String name, long time, boolean painted) {
    if (painted) paintingTeammates.merge(name, time, Math::max); // an older report never rewinds the time
    else paintingTeammates.remove(name);
  }

  /** Mark a bullet that hit us. {@code origin} is the matched enemy wave; without it the
   *  {@code shooter}'s last seen position (or the hit point itself) is used. */
  void hitUs(long time, double x, double y, String shooter, double power, EnemyWaves.HitOrigin origin) {
    // Only recorded while the overlay is painting (this or the previous turn).
    if (paintedAt < time - 1) return;
    // Example: with paintedAt = 40 a hit at time 41 is kept and one at 42 is dropped.
    HitMark hit;
    if (origin != null) {
      hit = new HitMark(time, x, y, origin.x(), origin.y(), origin.closer());
    } else {
      // With no sighting of the shooter, the mark starts at the hit point and has zero length.
      double[] from = world.enemy(shooter).map(e -> new double[]{e.x(), e.y()}).orElse(new double[]{x, y});
      // -1 stands for a hit with no matched wave.
      hit = new HitMark(time, x, y, from[0], from[1], -1);
    }
    hits.add(hit);
    // Example: a power 3 hit adds 4*3 + 2*(3-1) = 16 damage.
    taken[Trace.hitClass(hit.closer())] += Rules.getBulletDamage(power);
  }

  /** Our bullet of {@code power} hit an enemy. */
  void hitEnemy(long time, double power) {
    // Same window as hitUs: the painted turn or the one after it.
    if (paintedAt >= time - 1) dealt += Rules.getBulletDamage(power);
  }

  /** Queue a teammate's shot to be traced. */
  void teamShot(TeamShot shot, long time) {
    if (paintedAt >= time - 1) teamShots.add(shot);
  }

  /** The turn's paint pass: fills the trace from the modules and draws it. */
  void paint(Graphics2D g, long now, double x, double y, double energy, BattleKind kind, Phase phase,
      int enemies, String me, double radarTurn, Collection<Bullet> ourBullets) {
    // Set first so painting(now) holds for every producer called during the rest of this pass.
    paintedAt = now;
    Overlay.duel(enemies == 1);
    trace.start(now, field.width(), field.height());
    positionTrails.ours(now, x, y);
    for (EnemyState e : world.enemies()) positionTrails.enemy(e.name(), e.time(), e.x(), e.y());
    positionTrails.describe(now, trace);
    guns.describe(now, trace);
    waves.describe(now, trace);
    shotTrails.describe(now, trace);
    trace.lastShot(lastShotTarget, lastShotGun);
    trace.meleeHitRate(hitRates.meleeRate());
    if (teamRadar != null) trace.radar(teamRadar.describe(now, me));
    if (phase == Phase.MELEE || phase == Phase.TEAM_ENDGAME) trace.move(meleeMovement.traced());
    // Example: a snapshot taken at tick 100 is shown through tick 120.
    if (meleeAimView != null && now - meleeAimView.time() <= MELEE_AIM_SHOWN) trace.meleeAim(meleeAimView);
    trace.powers(powerView(now, x, y, ourBullets));
    trace.info(infoView(now, phase));
    trace.closest(closestView(now, x, y));
    // Our energy lead when a battle that didn't start as a duel comes down to one enemy, taken once.
    if (Double.isNaN(duel) && kind != BattleKind.DUEL && phase == Phase.DUEL) {
      for (EnemyState e : world.enemies()) duel = energy - e.energy();
    }
    trace.hits(hitsView(now));
    trace.states(stateView(x, y, phase, radarTurn));
    if (members > 0) trace.painters(paintersView(now, me)); // team rounds only
    Overlay.paint(g, trace);
  }

  /** The PAINTERS row: us plus every living teammate that reported painting within the last two ticks. */
  private Trace.PaintersView paintersView(long now, String me) {
    // Sorted and free of duplicates; we are always in it, even when no teammate paints.
    TreeSet<Integer> seen = new TreeSet<>();
    seen.add(Names.number(me));
    paintingTeammates.forEach((name, time) -> {
      // Example: at now = 30, reports from tick 28 on count.
      if (time >= now - 2 && !world.dead(name)) seen.add(Names.number(name));
    });
    return new Trace.PaintersView(Names.number(me), members, seen.stream().mapToInt(Integer::intValue).toArray());
  }

  /** The turn's state flags plus the radar's searching flag and the melee gang role. */
  private Trace.StateView stateView(double x, double y, Phase phase, double radarTurn) {
    // The gang role is only read in melee phases.
    int role = phase == Phase.MELEE || phase == Phase.TEAM_ENDGAME ? meleeMovement.pullRole() : MeleeMovement.NO_PULL;
    // Read in every phase but used only for the buddy role.
    double[] pulled = meleeMovement.pullTarget();
    // A copy, so the flags added below never leak into the turn's own set; copying an EnumSet
    // works even when it is empty.
    EnumSet<Trace.State> on = EnumSet.copyOf(states);
    // An infinite radar turn is the searching signal.
    if (Double.isInfinite(radarTurn)) on.add(Trace.State.SEARCHING);
    if (role == MeleeMovement.GANGED) on.add(Trace.State.GANGED);
    if (role == MeleeMovement.HELPER) on.add(Trace.State.GANG_BUDDY);
    return new Trace.StateView(x, y, List.copyOf(on), role == MeleeMovement.GANGED,
        role == MeleeMovement.HELPER ? pulled[0] : Double.NaN, role == MeleeMovement.HELPER ? pulled[1] : Double.NaN);
  }

  /** The info table: per enemy its gun cooldown, hit rates and, in melee, the time since it was seen. */
  private Trace.InfoView infoView(long now, Phase phase) {
    List<Trace.EnemyInfo> rows = new ArrayList<>();
    for (EnemyState e : world.enemies()) {
      rows.add(new Trace.EnemyInfo(e.x(), e.y(), waves.coolIn(e.name(), now),
          // Team rounds hide the rate columns.
          members > 0 ? Double.NaN : hitRates.rate(e.name(), INFO_MIN_BULLETS),
          members > 0 ? Double.NaN : waves.hitsOnUsPerShot(e.name(), INFO_MIN_BULLETS),
          // The sighting age is shown in melee only.
          phase == Phase.MELEE ? now - e.time() : -1L));
    }
    return new Trace.InfoView(rows);
  }

  /**
   * Each enemy joined to its closest robot: us, a recent teammate or, outside team rounds, another
   * enemy. Ties go to us.
   */
  private Trace.ClosestView closestView(long now, double x, double y) {
    List<double[]> friendly = new ArrayList<>(); // closest-robot candidates: us + recent teammates
    // The third slot counts the enemies closest to that friendly robot.
    friendly.add(new double[]{x, y, 0});
    for (World.Teammate t : world.recentTeammates(now, Ogi.MAX_TEAMMATE_AGE)) friendly.add(new double[]{t.x(), t.y(), 0});
    List<EnemyState> enemies = new ArrayList<>(world.enemies());
    double[][] pairs = new double[enemies.size()][];
    for (int i = 0; i < enemies.size(); i++) {
      EnemyState e = enemies.get(i);
      double[] f = null;
      double fd = Double.POSITIVE_INFINITY;
      for (double[] c : friendly) {
        double d = Math.hypot(c[0] - e.x(), c[1] - e.y());
        // Strict less-than keeps the earlier candidate on ties, and we are first.
        if (d < fd) { fd = d; f = c; }
      }
      boolean isSelf = true;
      // Enemy-to-enemy pairs are only considered outside team rounds.
      for (int j = 0; j < enemies.size() && members == 0; j++) {
        EnemyState other = enemies.get(j);
        double d = Math.hypot(other.x() - e.x(), other.y() - e.y());
        if (j != i && d < fd) {
          fd = d;
          // Only two entries here; isSelf becomes false, so the counter slot is never touched.
          f = new double[]{other.x(), other.y()};
          isSelf = false;
        }
      }
      // Increments the same array that is returned among the friendly robots, so the count shows
      // there.
      if (isSelf) f[2] += 1; // count the enemies closest to this friendly robot
      pairs[i] = new double[]{e.x(), e.y(), f[0], f[1], isSelf ? 1 : 0};
    }
    return new Trace.ClosestView(pairs, friendly.toArray(new double[0][]));
  }

  /** Drop hits 100 ticks old or older and build the hits panel with the damage totals. */
  private Trace.HitsView hitsView(long now) {
    // Example: a hit at time 10 is dropped at now = 110.
    hits.removeIf(h -> now - h.time() >= Overlay.HIT_TURNS);
    List<Trace.Hit> rows = new ArrayList<>();
    for (HitMark h : hits) rows.add(new Trace.Hit(h.x(), h.y(), h.fromX(), h.fromY(), now - h.time(), h.closer()));
    // The totals are cloned so later hits do not change a snapshot already handed out.
    return new Trace.HitsView(rows, taken.clone(), dealt, duel);
  }

  /** The bullet-power marks: our flying bullets, shield and teammates' shots, and each enemy's shot power. */
  private Trace.PowerView powerView(long now, double ourX, double ourY, Collection<Bullet> ourBullets) {
    List<Trace.PowerMark> ours = new ArrayList<>();
    for (Bullet bullet : ourBullets) if (bullet.isActive()) ours.add(new Trace.PowerMark(bullet.getX(), bullet.getY(), bullet.getPower()));
    List<Trace.PowerMark> traced = new ArrayList<>(); // our shield shots + teammates' shots, dropped once they end
    for (Iterator<Bullet> it = shieldShots.iterator(); it.hasNext(); ) {
      Bullet s = it.next();
      // A shield shot is dropped from the list as soon as it is no longer active.
      if (s.isActive()) traced.add(new Trace.PowerMark(s.getX(), s.getY(), s.getPower())); else it.remove();
    }
    var livingMates = world.recentTeammates(now, Ogi.MAX_TEAMMATE_AGE);
    for (var it = teamShots.iterator(); it.hasNext(); ) {
      TeamShot shot = it.next();
      // Example: power 2 flies 20 - 3*2 = 14 per tick, so 70 after 5 ticks.
      double travelled = Rules.getBulletSpeed(shot.power()) * (now - shot.fireTime());
      // x takes the cosine and y the sine, so this heading is measured from the x axis, not the
      // compass.
      double bx = shot.x() + travelled * Math.cos(shot.heading()),
          by = shot.y() + travelled * Math.sin(shot.heading());
      // A shot ends when it leaves the field or reaches any robot but its shooter.
      boolean landed = !field.contains(bx, by, 0) || Math.abs(ourX - bx) <= 18 && Math.abs(ourY - by) <= 18;
      for (EnemyState e : world.enemies()) landed |= Math.abs(e.x() - bx) <= 18 && Math.abs(e.y() - by) <= 18;
      for (var m : livingMates) {
        // The shooter is skipped, or every shot would land at once on the teammate that fired it.
        landed |= !m.name().equals(shot.shooter()) && Math.abs(m.x() - bx) <= 18 && Math.abs(m.y() - by) <= 18;
      }
      if (landed) it.remove(); else traced.add(new Trace.PowerMark(bx, by, shot.power()));
    }
    List<Trace.PowerMark> enemies = new ArrayList<>();
    for (EnemyState e : world.enemies()) {
      double p = waves.shotPower(e.name());
      // NaN means no shot power known for that enemy, so no mark is drawn.
      if (!Double.isNaN(p)) enemies.add(new Trace.PowerMark(e.x(), e.y(), p));
    }
    return new Trace.PowerView(ours, traced, enemies);
  }

  /** The melee aim's bearings and chances, as [bearings][chances], for the enemy it aimed at only;
   *  null without a snapshot. */
  private static double[][] aimedOnly(MeleeGun.Traced t) {
    if (t == null) return null;
    int n = 0;
    // A first pass sizes the arrays; a null aimedAt matches nothing and yields empty arrays.
    for (String e : t.enemies()) n += e.equals(t.aimedAt()) ? 1 : 0;
    double[][] w = new double[2][n];
    int k = 0;
    for (int i = 0; i < t.enemies().length; i++) {
      if (t.enemies()[i].equals(t.aimedAt())) {
        w[0][k] = t.bearings()[i];
        w[1][k++] = t.chance()[i];
      }
    }
    return w;
  }

  /** Distill melee's private aim snapshot into the trace-only view the renderer draws. */
  private static Trace.MeleeAimView meleeAimView(long now, MeleeGun.Traced t) {
    List<String> names = new ArrayList<>(t.enemyX().keySet());
    // Natural name order, so an enemy keeps its number between snapshots.
    names.sort(null); // stable enemy numbering
    int[] enemy = new int[t.enemies().length];
    // -1 for an enemy that has no position in the snapshot.
    for (int i = 0; i < enemy.length; i++) enemy[i] = names.indexOf(t.enemies()[i]);
    double[] ex = new double[names.size()], ey = new double[names.size()];
    for (int k = 0; k < names.size(); k++) {
      ex[k] = t.enemyX().get(names.get(k))[0];
      ey[k] = t.enemyX().get(names.get(k))[1];
    }
    return new Trace.MeleeAimView(now, t.originX(), t.originY(), t.aim(), t.xs(), t.ys(), t.density(),
        t.weights(), enemy, ex, ey, t.aimedAt() == null ? -1 : names.indexOf(t.aimedAt()));
  }

  /** The planned shot for the trace: the gun's coverage plus head-on, linear and circular reference aims. */
  private ShotTrails.Planned tracedPlan(EnemyState target, long now, double ox, double oy, double speed,
      boolean melee) {
    EnemyState aimed = target;
    double[][] weights; // null when there is no coverage to draw
    if (melee) {
      String name = meleeGun.aimedAt();
      // Falls back to the given target when the melee gun's choice is not in the world.
      if (name != null) aimed = world.enemy(name).orElse(target); // the melee gun's chosen target
      weights = aimedOnly(meleeGun.traced());
    } else {
      weights = guns.planCoverage(target.name(), TRACED_BINS);
    }
    double headOn = Angles.bearing(ox, oy, aimed.x(), aimed.y());
    // Reference aims: head-on, linear (the target with no turn rate) and circular.
    EnemyState straight = new EnemyState(aimed.name(), aimed.x(), aimed.y(), aimed.heading(),
        aimed.velocity(), 0, aimed.energy(), aimed.time());
    double[] aims = new double[3];
    aims[Trace.HEAD_ON] = headOn;
    // Aimed for the next tick, when the bullet would leave.
    aims[Trace.LINEAR] = CircularAim.aim(ox, oy, straight, speed, now + 1, field);
    aims[Trace.CIRCULAR] = CircularAim.aim(ox, oy, aimed, speed, now + 1, field);
    return new ShotTrails.Planned(now, aimed.name(), aimed.x(), aimed.y(), headOn,
        Math.asin(8.0 / speed), weights == null ? null : weights[0], weights == null ? null : weights[1],
        aims);
  }
}
