/*
 * Collects the views describing one turn for display: start sets the turn number and field size
 * and wipes everything from the previous turn, so it has to run before any view is added. Waves
 * and gun views accumulate in lists in the order added; each other view sits in a single slot that
 * a later setter overwrites. Getters return the stored objects and the live lists themselves. The
 * static helpers sort a closer count into a class and render a gun view as a CSV line.
 */
package cz.evrovo.ogi.trace;

import java.util.ArrayList;
import java.util.List;

/**
 * The views describing one turn of the robot, collected for display.
 */
public final class Trace {

  public static final int HEAD_ON = 0;

  public static final int LINEAR = 1;
  public static final int CIRCULAR = 2;

  private long time;
  private double fieldWidth;
  private double fieldHeight;

  /**
   * A wave, ours or an enemy's; bulletX/bulletY are NaN when there is no bullet to show.
   */
  public record WaveView(
      double x,
      double y,
      double radius,
      boolean enemy,
      double power,
      double reference,
      double escape,
      double hitLow,
      double hitHigh,
      double[] bearings,
      double[] values,
      boolean[] shadowed,
      double[] aims,
      double bulletX,
      double bulletY) {
  }

  /**
   * gunLine writes one column per aims entry and per hitRates entry, so the line's column count
   * follows those array lengths.
   */
  public record GunView(
      String target,
      long time,
      double originX,
      double originY,
      double targetX,
      double targetY,
      double reference,
      double escape,
      double power,
      int direction,
      double[] aims,
      int chosen,
      String[] gunNames,
      double[] hitRates,
      int data,
      double[] bulletRates,
      int[] bulletTries,
      boolean hardToHit) {}

  public record MoveView(
      double x,
      double y,
      double[][] candidates,
      double destinationX,
      double destinationY,
      double[][] fears,
      double mates,
      double crowding,
      double pull,
      double pullX,
      double pullY) {}

  public record ClosestView(
      double[][] enemies,
      double[][] ours) {}

  /**
   * closer is the count that hitClass sorts into one of four classes.
   */
  public record Hit(double x, double y, double fromX, double fromY, long age, int closer) {}

  /** 3 for a negative {@code closer}, 0 for zero, 1 below 3, otherwise 2. */
  public static int hitClass(final int closer) {
    // Example: -2 gives 3, 0 gives 0, 1 and 2 give 1, 3 and above give 2.
    return closer < 0 ? 3 : closer == 0 ? 0 : closer < 3 ? 1 : 2;
  }

  public record HitsView(List<Hit> hits, double[] taken, double dealt, double duel) {
  }

  public record MeleeAimView(
      long time,
      double originX,
      double originY,
      double aim,
      double[] xs,
      double[] ys,
      double[] density,
      double[] weights,
      int[] enemy,
      double[] enemyX,
      double[] enemyY,
      int aimedAt) {}

  /** Trail points as {x, y, turns ago}. */
  public record PositionView(
      double[][] ours,
      double[][] enemies) {}

  public record EnemyInfo(
      double x,
      double y,
      long coolIn,
      double ourRate,
      double theirRate,
      long scanAge) {}

  public record InfoView(List<EnemyInfo> enemies) {
  }

  /** What the robot is doing right now. */
  public enum State {
    SHIELD("shield"),
    ANTI_RAM("anti-ram"),
    LONG_ORBIT("long-orbit"),
    RAM("ram"),
    SAVING_ENERGY("saving-energy"),
    SEARCHING("searching"),
    GANGED("ganged"),
    GANG_BUDDY("gang-buddy");
    /**
     * label is the hyphenated lower-case text for display, separate from name(), which stays the
     * upper-case constant.
     */
    private final String label;

    State(final String label) {
      this.label = label;
    }

    public String label() {
      return this.label;
    }
  }

  public record StateView(
      double x,
      double y,
      List<State> states,
      boolean ganged,
      double helpX,
      double helpY) {
  }

  public record PaintersView(
      int me,
      int members,
      int[] painted) {
  }

  public record PowerMark(double x, double y, double power) {
  }

  public record PowerView(
      List<PowerMark> ours, List<PowerMark> others, List<PowerMark> enemies) {
  }

  public record RadarView(List<RadarWatcher> watchers, List<RadarEnemy> enemies) {
  }

  public record RadarWatcher(
      String name,
      double x,
      double y,
      double radarHeading,
      boolean me,
      double arcCentre,
      double arcHalfWidth,
      double reach) {
  }

  public record RadarEnemy(String name, double x, double y, long age, int watcher) {
  }

  /**
   * One gun view as a CSV line: time, fired, chosen, the aims, origin, reference, direction, power,
   * data, the hit rates and the target.
   */
  public static String gunLine(final GunView g, final boolean fired) {
    // 256 is only a starting capacity; the builder grows as needed for long aim or rate arrays.
    final var b = new StringBuilder(256);
    b.append(g.time()).append(',').append(fired ? 1 : 0).append(',').append(g.chosen());
    // Doubles pass through StringBuilder.append(double), so they appear in Double.toString form,
    // such as 0.25 or NaN, regardless of locale.
    for (final var aim : g.aims()) b.append(',').append(aim);
    b.append(',').append(g.originX())
        .append(',').append(g.originY())
        .append(',').append(g.reference())
        .append(',').append(g.direction())
        .append(',').append(g.power())
        .append(',').append(g.data());
    for (final var rate : g.hitRates()) b.append(',').append(rate);
    // The target goes last and unquoted, after all the variable-length columns.
    return b.append(',').append(g.target()).toString();
  }

  /**
   * Both lists are created once and only ever cleared, so the references waves() and guns() hand
   * out stay attached to this trace.
   */
  private final List<WaveView> waves = new ArrayList<>();
  private final List<GunView> guns = new ArrayList<>();
  /**
   * One slot per view kind; a setter replaces whatever was there and start resets each to null.
   */
  private RadarView radar;
  private MoveView move;
  private ClosestView closest;
  private HitsView hits;
  private PositionView positions;
  private MeleeAimView meleeAim;
  private PowerView powers;
  private InfoView info;
  private StateView states;
  private PaintersView painters;
  private String lastShotTarget;
  private String lastShotGun;
  /**
   * NaN stands for no rate set this turn; start puts it back.
   */
  private double meleeHitRate = Double.NaN;

  /**
   * Run once at the top of each turn; anything added before it belongs to the previous turn and is
   * discarded here.
   */
  public void start(final long turn, final double width, final double height) {
    this.time = turn;
    this.fieldWidth = width;
    this.fieldHeight = height;
    // Cleared in place, so a list obtained earlier from waves() or guns() is emptied as well.
    this.waves.clear();
    this.guns.clear();
    this.radar = null;
    this.move = null;
    this.closest = null;
    this.hits = null;
    this.positions = null;
    this.meleeAim = null;
    this.powers = null;
    this.info = null;
    this.states = null;
    this.painters = null;
    this.lastShotTarget = null;
    this.lastShotGun = null;
    this.meleeHitRate = Double.NaN;
  }

  public long time() {
    return this.time;
  }

  /**
   * ShotTrails uses the field width and height from here to drop trails whose radius passes the
   * field diagonal.
   */
  public double fieldWidth() {
    return this.fieldWidth;
  }

  public double fieldHeight() {
    return this.fieldHeight;
  }

  /**
   * Waves and guns may be added any number of times per turn and keep their insertion order.
   */
  public void add(final WaveView wave) {
    this.waves.add(wave);
  }

  public void add(final GunView gun) {
    this.guns.add(gun);
  }

  public void radar(final RadarView radar) {
    this.radar = radar;
  }

  public void meleeAim(final MeleeAimView view) {
    this.meleeAim = view;
  }

  public MeleeAimView meleeAim() {
    return this.meleeAim;
  }

  public void info(final InfoView info) {
    this.info = info;
  }

  public InfoView info() {
    return this.info;
  }

  public void states(final StateView states) {
    this.states = states;
  }

  public void painters(final PaintersView painters) {
    this.painters = painters;
  }

  public PaintersView painters() {
    return this.painters;
  }

  public StateView states() {
    return this.states;
  }

  public void powers(final PowerView powers) {
    this.powers = powers;
  }

  public PowerView powers() {
    return this.powers;
  }

  public void positions(final PositionView positions) {
    this.positions = positions;
  }

  public PositionView positions() {
    return this.positions;
  }

  public void move(final MoveView view) {
    this.move = view;
  }

  public MoveView move() {
    return this.move;
  }

  public void closest(final ClosestView view) {
    this.closest = view;
  }

  public ClosestView closest() {
    return this.closest;
  }

  public void hits(final HitsView view) {
    this.hits = view;
  }

  public HitsView hits() {
    return this.hits;
  }

  /**
   * Target and gun are stored as a pair; start resets both to null.
   */
  public void lastShot(final String target, final String gun) {
    this.lastShotTarget = target;
    this.lastShotGun = gun;
  }

  public void meleeHitRate(final double rate) {
    this.meleeHitRate = rate;
  }

  public String lastShotTarget() {
    return this.lastShotTarget;
  }

  public String lastShotGun() {
    return this.lastShotGun;
  }

  public double meleeHitRate() {
    return this.meleeHitRate;
  }

  /**
   * Returns the live list, not a copy, so the caller sees later additions and the clearing done by
   * start.
   */
  public List<WaveView> waves() {
    return this.waves;
  }

  public List<GunView> guns() {
    return this.guns;
  }

  public RadarView radar() {
    return this.radar;
  }
}
