package cz.evrovo.ogi.trace;

import cz.evrovo.ogi.world.BattleKind;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The on-field drawing of a round: paints the snapshot held by a {@link Trace}, deciding nothing.
 *
 * <p>Which glances are offered depends on the battle kind and is fixed when the battle starts; keys
 * toggle the offered glances. In a battle that turns into a duel the duel's set is shown and the
 * earlier set comes back when the duel ends. In a team battle the number keys pick which members'
 * own drawings are shown. */
public final class Overlay {
	private static final Color ENEMY_WAVE = new Color(120, 120, 120), OUR_WAVE = new Color(170, 35, 35);
	private static final Color ENEMY_LINE = new Color(42, 42, 42), OUR_LINE = new Color(55, 14, 14);
	private static final Color HIT_RANGE = new Color(255, 230, 80, 230), AIM_MARK = new Color(200, 200, 200); // hit range arcs and aim marks
	private static final Color BULLET = new Color(255, 230, 40), ENEMY_POWER = new Color(190, 190, 190), OUR_POWER = new Color(235, 90, 90), SHADOW = new Color(50, 255, 50), UNLIKELY = new Color(40, 90, 255), LIKELY = new Color(255, 40, 40);
	private static final Color TEXT = new Color(230, 230, 230), GUN_TEXT = new Color(170, 170, 170), GUN_TEXT_DIM = new Color(105, 105, 105); // plain text, gun table text, the dimmed gun table column
	private static final Color LAYER_ON = new Color(90, 220, 90), LAYER_OFF = new Color(200, 70, 70); // legend lines, lit while shown or while that robot's own
	private static final Color STALE = new Color(255, 80, 80), WAVED = new Color(110, 110, 110); // STALE: an old enemy scan age
	private static final Color SAFE_AREA = new Color(14, 22, 72), RISKY_AREA = new Color(76, 16, 16); // candidate-point dots, quiet and crowded
	private static final double AREA_RADIUS = 8; // a candidate's dot radius
	private static final Color DESTINATION = new Color(200, 100, 20); // the movement destination
	private static final Color FEAR = new Color(255, 190, 90, 80), FEAR_TEXT = new Color(230, 175, 90); // the fear lines and their labels
	/** Line width for fear: 1 for no fear, +8 for certain doom. */
	private static final double FEAR_WIDTH = 8;
	/** Fears under this share are not drawn at all. */
	private static final double MIN_FEAR = 0.02;
	/** A fear this large has its line labeled in percent. */
	private static final double FEAR_LABEL = 0.1;
	private static final Color CLOSEST_OURS = new Color(255, 70, 70, 190), CLOSEST_OTHER = new Color(150, 150, 150, 60); // closest-robot lines: ours strong, the rest faint
	private static final double CLOSEST_LABEL = 30;
	/** Hit classes: by the closest wave, by a wave 1-2 closer, by one 3+ closer, and by an unseen wave. */
	private static final Color[] HIT_CLASSES = {new Color(255, 60, 60), new Color(255, 165, 40), new Color(230, 80, 255), new Color(200, 200, 200)};
	private static final String[] HIT_CLASS_NAMES = {"closest", "1-2 closer", "3+ closer", "unseen"};
	/** For how many turns a hit is marked on the field. */
	public static final int HIT_TURNS = 100;
	/**
	 * This is the half size, so the cross is 10 by 10.
	 */
	private static final double HIT_CROSS = 5;
	private static final BasicStroke DASHED = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] {6, 5}, 0);
	private static final Color OUR_TRAIL = new Color(170, 90, 255), PREDICTED = new Color(220, 220, 220, 150), MELEE_AIM_RAY = new Color(185, 115, 30, 220), ENEMY_SHOT = new Color(175, 25, 25), GUN_HOT = new Color(205, 150, 150), GUN_COOL = new Color(255, 70, 70), THEIR_RATE = new Color(255, 230, 40), OUR_RATE = new Color(110, 230, 110); // our position history, predicted points, melee aim ray, enemy shot powers, hot and cool enemy gun, their and our hit rate
	/** The info labels: their offset to the right of the enemy and the rows relative to it. */
	private static final double LABEL_X = 32, ROW_POWER = 18, ROW_COOL = 6, ROW_THEIRS = -6, ROW_OURS = -18, ROW_SCAN_AGE = -30;
	/** A rate arrow's length and its gap to the number beside it. */
	private static final double ARROW_LENGTH = 7;
	private static final double ARROW_GAP = 3;
	/** The x of each column of a gun table. */
	private static final float[] GUN_COLUMNS = {10, 88, 150};
	private static final double TICK_PER_CHANCE = 60, MIN_TICK = 1.5, RED_CHANCE = 0.4;
	/**
	 * This is the side of a melee sample square.
	 */
	private static final double PREDICTED_SIDE = 18;
	private static final Color OPPONENT_TRAIL = new Color(64, 224, 208); // the enemy's position history
	/**
	 * This is the alpha at age 0, falling to none at age 80.
	 */
	private static final int TRAIL_ALPHA = 220;
	private static final Color PULL = new Color(200, 120, 255), STATE_TEXT = new Color(125, 125, 125), GANG = new Color(255, 79, 48); // movement: the pull, the state words, the gang and its help
	/** The first state row's offset above the robot, and the gap between rows. */
	private static final double STATE_ROW = 30;
	private static final double STATE_ROW_GAP = 12;
	/**
	 * This is the distance from the robot to each corner of the gang diamond.
	 */
	private static final double GANG_DIAMOND = 38;
	private static final float MEMBER_SPACING = 12;
	private static final Color[] WATCHERS = {new Color(0, 200, 255), new Color(255, 90, 200), new Color(150, 255, 80), new Color(255, 170, 40), new Color(170, 120, 255)};
	private static final int CIRCLE_SEGMENTS = 72, ARC_SEGMENTS = 12, WAVE_SEGMENTS = 32;
	/** The profile lines start this much inside the wave's front. */
	private static final double DOTS_BEHIND = 4;
	/**
	 * The range arc sits 4 outside the front so it does not cover the wave's own line.
	 */
	private static final double HIT_RANGE_OUT = 4;
	private static final long STALE_AGE = 3;
	/**
	 * KEYS and NAMES run parallel, and the index constants below must match their positions.
	 */
	private static final char[] KEYS = {'e', 'g', 'm', 'r', 'h', 'a', 'b', 'i', 'c', 'd'};
	private static final String[] NAMES = {"enemy waves", "gun waves", "movement", "team radar", "position history", "melee aim", "bullet powers", "info", "closest robots", "hits on us"};
	/**
	 * These are static, so one set of toggles serves every paint through this class. SHOWN and
	 * OFFERED are sized from KEYS.
	 */
	private static final boolean[] SHOWN = new boolean[KEYS.length];
	/** Which glances this round can use at all; the keys off it are ignored. */
	private static final boolean[] OFFERED = new boolean[KEYS.length];
	private static final int ENEMY_WAVES = 0, GUN_WAVES = 1, MOVE = 2, RADAR = 3, HISTORY = 4, MELEE_AIM = 5, POWERS = 6, INFO = 7, CLOSEST = 8, HITS = 9;
	private static BattleKind kind;
	private static int members;
	/**
	 * Slot 0 is not picked by any digit. Slots 1 to 9 belong to members.
	 */
	private static final boolean[] OWN = {true, true, true, true, true, true, true, true, true, true};
	private static boolean[] beforeDuel;

	private Overlay() {}

	/** A battle is starting: sets which glances are offered and which are shown. Only the first call counts. */
	public static void battle(BattleKind battleKind) {
		// battle() is ignored until reset() clears the kind.
		if (kind != null) {
			return;
		}
		kind = battleKind;
		Arrays.fill(OFFERED, true);
		// Every glance not named here stays offered.
		OFFERED[MOVE] = kind != BattleKind.DUEL;
		OFFERED[MELEE_AIM] = kind != BattleKind.DUEL;
		OFFERED[RADAR] = kind == BattleKind.TEAM;
		OFFERED[CLOSEST] = kind != BattleKind.DUEL;
		SHOWN[ENEMY_WAVES] = kind == BattleKind.DUEL;
		SHOWN[GUN_WAVES] = kind == BattleKind.DUEL;
		SHOWN[MOVE] = kind == BattleKind.MELEE;
		SHOWN[RADAR] = kind == BattleKind.TEAM;
		SHOWN[HISTORY] = true;
		SHOWN[MELEE_AIM] = kind == BattleKind.MELEE;
		SHOWN[POWERS] = true;
		SHOWN[INFO] = true;
		SHOWN[CLOSEST] = kind != BattleKind.DUEL;
		SHOWN[HITS] = kind != BattleKind.DUEL;
	}

	/** A non-duel battle enters or leaves a duel: entering saves the shown set and switches to the
	 * duel's glances, leaving restores the saved set. */
	public static void duel(boolean duel) {
		if (kind == null || kind == BattleKind.DUEL) {
			return;
		}
		// The null check makes a repeated duel entry keep the first saved set rather than
		// overwrite it with the duel's set.
		if (duel && beforeDuel == null) {
			beforeDuel = SHOWN.clone();
			SHOWN[ENEMY_WAVES] = SHOWN[GUN_WAVES] = true;
			SHOWN[MELEE_AIM] = false;
			// In melee the movement glance is hidden for the duel. In a team battle it keeps
			// whatever it was.
			SHOWN[MOVE] &= kind == BattleKind.TEAM;
		}
		else if (!duel && beforeDuel != null) {
			System.arraycopy(beforeDuel, 0, SHOWN, 0, SHOWN.length);
			beforeDuel = null;
		}
	}

	/** All glances on. */
	static void showAll() {
		// Taking the team kind makes duel() act and makes any later battle() call ignored.
		kind = BattleKind.TEAM;
		Arrays.fill(OFFERED, true);
		Arrays.fill(SHOWN, true);
		Arrays.fill(OWN, true);
	}

	static void reset() {
		kind = null;
		beforeDuel = null;
		members = 0;
		Arrays.fill(OFFERED, false);
		Arrays.fill(SHOWN, false);
		Arrays.fill(OWN, true);
	}

	static boolean shown(char key) {
		// A key that is not in KEYS gives false.
		int i = new String(KEYS).indexOf(key);
		return i >= 0 && SHOWN[i];
	}

	static boolean offered(char key) {
		int i = new String(KEYS).indexOf(key);
		return i >= 0 && OFFERED[i];
	}

	/** The number of team members the number keys can pick, capped by the member slots. */
	public static void team(int size) {
		// Slot 0 is never picked by a digit, so at most 9 members can be toggled, by keys 1 to 9.
		members = Math.min(size, OWN.length - 1);
	}

	/** A key press: a letter toggles its glance if offered, a digit toggles a member (0 toggles all
	 * of them). The case of the keys does not matter. */
	public static void key(char c) {
		char k = Character.toLowerCase(c);
		for (int i = 0; i < KEYS.length; i++) {
			if (k == KEYS[i] && OFFERED[i]) { // the offered drawings only
				SHOWN[i] = !SHOWN[i];
			}
		}
		// Without a team size the digits do nothing.
		if (members != 0 && k >= '0' && k <= '9') {
			int n = k - '0';
			if (n == 0) {
				boolean allOn = true;
				for (int m = 1; m <= members; m++) {
					allOn &= OWN[m];
				}
				// If every member is on, all turn off; otherwise all turn on. The range covers
				// slots 1 to members inclusive.
				Arrays.fill(OWN, 1, members + 1, !allOn);
			}
			else if (n <= members) {
				OWN[n] = !OWN[n];
			}
		}
	}

	/** Whether the robot numbered n draws its own glances. */
	static boolean own(int n) {
		// n must lie below OWN.length, since the array is read unchecked.
		return OWN[n];
	}

	/** What this robot paints: its own glances when it is switched on, the shared ones when it is
	 * also the first switched-on painter, and the legend when it is the first painter. Without
	 * painters everything is painted. */
	record Roles(boolean own, boolean shared, boolean legend) {
		static Roles of(Trace.PaintersView p) {
			if (p == null) {
				return new Roles(true, true, true);
			}
			// If no listed painter is switched on, firstOwn stays 0 and the shared glances go only
			// to a robot numbered 0.
			int firstOwn = 0;
			for (int n : p.painted()) {
				// Painters numbered past the slots are never picked as the first switched-on
				// painter.
				if (n < OWN.length && OWN[n]) {
					firstOwn = n;
					break;
				}
			}
			// Robots numbered past the member slots cannot be toggled, so they always draw their
			// own glances.
			boolean own = p.me() >= OWN.length || OWN[p.me()];
			// With no painters listed, every robot draws the legend.
			return new Roles(own, own && firstOwn == p.me(), p.painted().length == 0 || p.painted()[0] == p.me());
		}
	}

	public static void paint(Graphics2D g, Trace trace) {
		// Later drawings cover earlier ones: trails go first, the legend last.
		Roles roles = Roles.of(trace.painters());
		Trace.PositionView positions = trace.positions();
		if (positions != null && SHOWN[HISTORY]) {
			if (roles.shared()) {
				paintTrail(g, positions.enemies(), OPPONENT_TRAIL);
			}
			if (roles.own()) {
				paintTrail(g, positions.ours(), OUR_TRAIL);
			}
		}
		if (roles.shared() && SHOWN[CLOSEST] && trace.closest() != null) {
			paintClosest(g, trace.closest());
		}
		if (roles.shared() && SHOWN[RADAR] && trace.radar() != null) {
			paintRadar(g, trace.radar());
		}
		if (roles.own()) {
			if (SHOWN[MOVE] && trace.move() != null) {
				paintMove(g, trace.move());
			}
			if (SHOWN[HITS] && trace.hits() != null) {
				paintHits(g, trace);
			}
			if (SHOWN[MELEE_AIM] && trace.meleeAim() != null) {
				paintMeleeAim(g, trace.meleeAim());
			}
			// Waves are drawn only by a robot drawing its own glances, and each is filtered by
			// whether it is an enemy's or ours.
			for (Trace.WaveView w : trace.waves()) {
				if (SHOWN[w.enemy() ? ENEMY_WAVES : GUN_WAVES]) {
					paintWave(g, w);
				}
			}
		}
		if (roles.shared() && SHOWN[GUN_WAVES]) {
			paintGuns(g, trace);
		}
		if (roles.shared() && SHOWN[POWERS] && trace.powers() != null) {
			paintPowers(g, trace.powers());
		}
		if (roles.shared() && SHOWN[INFO] && trace.info() != null) {
			paintInfo(g, trace.info());
		}
		if (roles.own() && SHOWN[INFO] && trace.states() != null) {
			paintStates(g, trace.states());
		}
		if (roles.legend()) {
			paintLegend(g, trace);
		}
	}

	private static void paintWave(Graphics2D g, Trace.WaveView w) {
		double r = w.radius();
		// A wave that has not yet left its origin has nothing to draw.
		if (r <= 0) {
			return;
		}
		g.setStroke(new BasicStroke(1));
		g.setColor(w.enemy() ? ENEMY_LINE : OUR_LINE);
		dot(g, w.x(), w.y(), 2.5);
		double ex = w.x() + r * Math.cos(w.reference()), ey = w.y() + r * Math.sin(w.reference());
		g.draw(new Line2D.Double(w.x(), w.y(), ex, ey));
		if (w.aims() == null) {
			g.draw(new Ellipse2D.Double(ex - 4, ey - 4, 8, 8)); // a wave without aim marks gets a ring at the reference end
		}
		// an enemy wave with bearings wears its chances: shadowed bins green, the rest blue (safe) to red (dangerous)
		if (w.enemy() && w.bearings() != null) {
			paintDangerArc(g, w, r);
		}
		else { // otherwise a plain circle, or the escape arc when known
			g.setColor(w.enemy() ? ENEMY_WAVE : OUR_WAVE);
			g.draw(Double.isNaN(w.escape())
				? arc(w.x(), w.y(), r, 0, 2 * Math.PI, CIRCLE_SEGMENTS)
				: arc(w.x(), w.y(), r, w.reference() - w.escape(), w.reference() + w.escape(), WAVE_SEGMENTS));
		}
		// The radius check keeps the profile's radius positive.
		if (!w.enemy() && w.bearings() != null && r > DOTS_BEHIND) { // our wave's profile just inside its front
			paintProfile(g, w, r - DOTS_BEHIND);
		}
		if (!Double.isNaN(w.hitLow())) { // the hit range, just outside the front
			g.setColor(HIT_RANGE);
			g.setStroke(new BasicStroke(2));
			g.draw(arc(w.x(), w.y(), r + HIT_RANGE_OUT, w.hitLow(), w.hitHigh(), ARC_SEGMENTS));
			g.setStroke(new BasicStroke(1));
		}
		if (w.aims() != null) { // each gun's aim on the front
			g.setColor(AIM_MARK);
			for (int i = 0; i < w.aims().length; i++) {
				if (!Double.isNaN(w.aims()[i])) {
					aimMark(g, i, w.x(), w.y(), r, w.aims()[i]);
				}
			}
		}
		// Locale.ROOT keeps the decimal separator a dot whatever the default locale is.
		String power = String.format(Locale.ROOT, "%.1f", w.power());
		if (!w.enemy()) {
			if (!Double.isNaN(w.bulletX())) { // the bullet itself, flying with the wave
				g.setColor(BULLET);
				dot(g, w.bulletX(), w.bulletY(), 3);
				g.setColor(OUR_POWER);
				g.drawString(power, (float) (w.bulletX() + 6), (float) (w.bulletY() + 4));
			}
		}
		else {
			g.setColor(ENEMY_POWER);
			// The label sits 14 beyond the front along the reference bearing, shifted back by
			// about half its size.
			g.drawString(power, (float) (w.x() + (r + 14) * Math.cos(w.reference()) - 8), (float) (w.y() + (r + 14) * Math.sin(w.reference()) - 4));
		}
	}

	/** The enemy's wave as an arc colored by the chance of each bearing: shadowed segments green,
	 * the rest blue to red by their standardized share. */
	private static void paintDangerArc(Graphics2D g, Trace.WaveView w, double radius) {
		double[] shares = shares(w.values());
		double[] b = w.bearings();
		g.setStroke(new BasicStroke(2.5f));
		// Each segment spans two neighbouring bearings and is shaded by the mean of their two
		// shares. Fewer than two bearings draws nothing. The values and shadowed arrays must be at
		// least as long as the bearings.
		for (int i = 0; i + 1 < b.length; i++) {
			// A segment counts as shadowed when either of its end bins is.
			boolean shadowed = w.shadowed() != null && (w.shadowed()[i] || w.shadowed()[i + 1]);
			g.setColor(shadowed ? SHADOW : blend(UNLIKELY, LIKELY, (shares[i] + shares[i + 1]) / 2));
			g.draw(arc(w.x(), w.y(), radius, b[i], b[i + 1], 2));
		}
		g.setStroke(new BasicStroke(1));
	}

	/** One tick per bin from the ring inward, the longer and redder the likelier the bin. */
	private static void paintProfile(Graphics2D g, Trace.WaveView w, double radius) {
		g.setStroke(new BasicStroke(1));
		for (int i = 0; i < w.values().length; i++) {
			double chance = w.values()[i];
			// A chance of 0.4 or more is fully red. For example, 0.1 gives a share of 0.25 and a
			// tick 6 long.
			g.setColor(blend(UNLIKELY, LIKELY, Math.min(1, chance / RED_CHANCE)));
			double a = w.bearings()[i], c = Math.cos(a), s = Math.sin(a);
			// The tick stops at the origin instead of crossing it when it is longer than the
			// radius.
			double inner = Math.max(0, radius - Math.max(MIN_TICK, TICK_PER_CHANCE * chance));
			g.draw(new Line2D.Double(w.x() + radius * c, w.y() + radius * s, w.x() + inner * c, w.y() + inner * s));
		}
	}

	/** Standardized shares in [0, 1]: the mean maps to a half, one standard deviation either side to 0 and 1. */
	private static double[] shares(double[] values) {
		double mean = 0;
		for (double v : values) {
			mean += v;
		}
		// Dividing by at least 1 lets an empty array give mean 0 and an empty result instead of
		// 0/0.
		mean /= Math.max(1, values.length);
		double variance = 0;
		for (double v : values) {
			variance += (v - mean) * (v - mean);
		}
		double sd = Math.sqrt(variance / Math.max(1, values.length));
		double[] shares = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			// The shift is by one population standard deviation, clipped to [0, 1]. For {1, 2, 3}
			// the mean is 2 and the deviation is about 0.816, so the shares come out 0, 0.5 and 1.
			shares[i] = sd > 0 ? Math.max(0, Math.min(1, (values[i] - mean + sd) / (2 * sd))) : 0.5; // one number, or all alike: middle
		}
		return shares;
	}

	/** One gun's aim marker at the bearing it points. */
	private static void aimMark(Graphics2D g, int gun, double cx, double cy, double r, double bearing) {
		double c = Math.cos(bearing), s = Math.sin(bearing);
		double px = cx + r * c, py = cy + r * s;
		// Only guns 0 to 2 have a mark. Others are left unmarked.
		switch (gun) {
			case Trace.HEAD_ON -> { // a circle with a cross through it
				g.draw(new Ellipse2D.Double(px - 4, py - 4, 8, 8));
				g.draw(new Line2D.Double(px - 4 * c, py - 4 * s, px + 4 * c, py + 4 * s));
				g.draw(new Line2D.Double(px + 4 * s, py - 4 * c, px - 4 * s, py + 4 * c));
			}
			case Trace.LINEAR -> {
				// two parallel strokes along the bearing
				for (int side = -1; side <= 1; side += 2) {
					// Each stroke is offset 2.5 to either side of the bearing and spans 10 along
					// it.
					double ox = -2.5 * side * s, oy = 2.5 * side * c;
					g.draw(new Line2D.Double(px + ox - 5 * c, py + oy - 5 * s, px + ox + 5 * c, py + oy + 5 * s));
				}
			}
			case Trace.CIRCULAR -> { // a plain circle
				g.draw(new Ellipse2D.Double(px - 4, py - 4, 8, 8));
			}
			default -> {
			}
		}
	}

	private static void paintMove(Graphics2D g, Trace.MoveView m) {
		// Each fear is {x, y, share}.
		for (double[] f : m.fears()) {
			if (f[2] < MIN_FEAR) {
				continue;
			}
			g.setColor(FEAR);
			// The width is 1 plus 8 times the share, so a share of 0.5 gives a line 5 wide.
			g.setStroke(new BasicStroke((float) (1 + FEAR_WIDTH * f[2]),
				BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
			g.draw(new Line2D.Double(m.x(), m.y(), f[0], f[1]));
			if (f[2] >= FEAR_LABEL) {
				g.setColor(FEAR_TEXT);
				// The label sits 60% of the way along the fear line.
				g.drawString(Math.round(100 * f[2]) + "%", (float) (m.x() + 0.6 * (f[0] - m.x()) + 6), (float) (m.y() + 0.6 * (f[1] - m.y()) + 4));
			}
		}
		g.setStroke(new BasicStroke(1));
		// Each candidate is {x, y, danger}.
		double[][] c = m.candidates();
		// the dots are shaded by the logarithm of their danger, so a wide spread does not push them all to one end
		double[] logs = new double[c.length];
		for (int i = 0; i < c.length; i++) {
			// The floor keeps a zero or negative danger from giving an infinite or undefined
			// logarithm. Without it the spread becomes NaN, and shares() then paints every dot in
			// the middle shade.
			logs[i] = Math.log(Math.max(c[i][2], 1e-300));
		}
		double[] shares = shares(logs);
		for (int i = 0; i < c.length; i++) {
			g.setColor(blend(SAFE_AREA, RISKY_AREA, shares[i]));
			dot(g, c[i][0], c[i][1], AREA_RADIUS);
		}
		if (!Double.isNaN(m.pullX())) { // the pull, when there is one
			g.setColor(PULL);
			g.draw(new Line2D.Double(m.x(), m.y(), m.pullX(), m.pullY()));
		}
		if (!Double.isNaN(m.destinationX())) {
			g.setColor(DESTINATION);
			g.setStroke(DASHED);
			g.draw(new Line2D.Double(m.x(), m.y(), m.destinationX(), m.destinationY()));
			g.setStroke(new BasicStroke(2));
			g.draw(new Ellipse2D.Double(m.destinationX() - AREA_RADIUS - 3, m.destinationY() - AREA_RADIUS - 3, 2 * AREA_RADIUS + 6, 2 * AREA_RADIUS + 6));
			g.setStroke(new BasicStroke(1));
			StringBuilder text = new StringBuilder();
			if (!Double.isNaN(m.mates())) {
				text.append("mates ").append(Math.round(100 * m.mates())).append("%  ");
			}
			text.append(String.format(Locale.ROOT, "crowd \u00d7%.2f", m.crowding()));
			if (!Double.isNaN(m.pull())) {
				text.append(String.format(Locale.ROOT, "  pull \u00d7%.2f", m.pull()));
			}
			String line = text.toString();
			g.setColor(GUN_TEXT);
			// The text is centered above the destination ring.
			g.drawString(line, (float) (m.destinationX() - g.getFontMetrics().stringWidth(line) / 2.0), (float) (m.destinationY() - AREA_RADIUS - 18));
		}
	}

	/** Lines to the closest robots, strong where flagged as ours and faint otherwise, and a "k" count
	 * beside each of our robots. */
	private static void paintClosest(Graphics2D g, Trace.ClosestView v) {
		g.setStroke(new BasicStroke(1.2f));
		// Each entry is {fromX, fromY, toX, toY, flag}, and a positive flag marks ours.
		for (double[] e : v.enemies()) {
			g.setColor(e[4] > 0 ? CLOSEST_OURS : CLOSEST_OTHER);
			g.draw(new Line2D.Double(e[0], e[1], e[2], e[3]));
		}
		g.setStroke(new BasicStroke(1));
		for (double[] o : v.ours()) {
			// The count is truncated to an integer. The label ends CLOSEST_LABEL to the left of
			// the robot.
			String k = "k" + (int) o[2];
			g.setColor(o[2] > 0 ? HIT_CLASSES[0] : STATE_TEXT);
			g.drawString(k, (float) (o[0] - CLOSEST_LABEL - g.getFontMetrics().stringWidth(k)), (float) (o[1] - 4));
		}
	}

	/** The hits on us, fading with age, and the totals in the bottom-right corner. */
	private static void paintHits(Graphics2D g, Trace trace) {
		Trace.HitsView v = trace.hits();
		// each hit: a line to where the bullet came from, a ring there and a cross where it struck
		for (Trace.Hit h : v.hits()) {
			int alpha = (int) Math.round(230 * (1 - h.age() / (double) HIT_TURNS));
			// Ages past HIT_TURNS give a negative alpha, which Color rejects, so those hits are
			// skipped. For example, age 50 gives 230 * 0.5 = 115.
			if (alpha <= 0) {
				continue;
			}
			// hitClass must return 0 to 3, matching HIT_CLASSES and HIT_CLASS_NAMES. The taken
			// array must have at least that many entries.
			g.setColor(withAlpha(HIT_CLASSES[Trace.hitClass(h.closer())], alpha));
			// A negative closer marks a wave that was never seen.
			g.setStroke(h.closer() < 0 ? DASHED : new BasicStroke(1.5f)); // unseen waves dashed
			g.draw(new Line2D.Double(h.x(), h.y(), h.fromX(), h.fromY()));
			g.setStroke(new BasicStroke(1));
			g.draw(new Ellipse2D.Double(h.fromX() - 4, h.fromY() - 4, 8, 8));
			g.setStroke(new BasicStroke(2));
			g.draw(new Line2D.Double(h.x() - HIT_CROSS, h.y() - HIT_CROSS, h.x() + HIT_CROSS, h.y() + HIT_CROSS));
			g.draw(new Line2D.Double(h.x() - HIT_CROSS, h.y() + HIT_CROSS, h.x() + HIT_CROSS, h.y() - HIT_CROSS));
		}
		g.setStroke(new BasicStroke(1));
		// the totals: damage taken per hit class in the class's color, then dealt and the duel balance
		List<String> parts = new ArrayList<>();
		List<Color> colors = new ArrayList<>();
		// Without painters the row is drawn as member 1's, at the bottom.
		int member = trace.painters() == null ? 1 : trace.painters().me();
		if (trace.painters() != null) {
			parts.add("robot " + member + "  ");
			colors.add(TEXT);
		}
		parts.add("taken");
		colors.add(GUN_TEXT);
		for (int i = 0; i < HIT_CLASS_NAMES.length; i++) {
			parts.add(String.format(Locale.ROOT, "  %s %.0f", HIT_CLASS_NAMES[i], v.taken()[i]));
			colors.add(HIT_CLASSES[i]);
		}
		parts.add(String.format(Locale.ROOT, "   dealt %.0f", v.dealt()));
		colors.add(OUR_RATE);
		if (!Double.isNaN(v.duel())) {
			parts.add(String.format(Locale.ROOT, "   duel %+.0f", v.duel()));
			colors.add(TEXT);
		}
		// The parts are measured first so the whole line ends 10 from the right edge.
		float width = 0;
		for (String p : parts) {
			width += g.getFontMetrics().stringWidth(p);
		}
		float x = (float) (trace.fieldWidth() - 10 - width);
		// Each member's totals sit one row higher than the previous member's. Member 3 lands 48
		// above the bottom, and without painters the row is member 1's, at 20.
		float y = (float) (trace.fieldHeight() - 20 - 14 * (member - 1)); // one row per member
		for (int i = 0; i < parts.size(); i++) {
			g.setColor(colors.get(i));
			g.drawString(parts.get(i), x, y);
			x += g.getFontMetrics().stringWidth(parts.get(i));
		}
	}

	/** Melee aim: the sampled points as squares colored by density, each enemy's weighted mean point
	 * with a line from the enemy, and the aim as a ray from the origin. */
	private static void paintMeleeAim(Graphics2D g, Trace.MeleeAimView v) {
		// The density array must run parallel to xs, ys, enemy and weights.
		double[] shares = shares(v.density());
		int enemies = v.enemyX().length;
		double[] sx = new double[enemies], sy = new double[enemies], sw = new double[enemies];
		double half = PREDICTED_SIDE / 2;
		// the squares, bolder for the enemy aimed at, summing each enemy's weighted position meanwhile
		for (int i = 0; i < v.xs().length; i++) {
			g.setColor(withAlpha(blend(UNLIKELY, LIKELY, shares[i]), 210));
			g.setStroke(new BasicStroke(v.enemy()[i] == v.aimedAt() ? 1.5f : 1));
			g.draw(new Rectangle2D.Double(v.xs()[i] - half, v.ys()[i] - half, PREDICTED_SIDE, PREDICTED_SIDE));
			// Each sample's enemy index must lie below the number of enemies, because it indexes
			// the sums.
			int k = v.enemy()[i];
			sx[k] += v.weights()[i] * v.xs()[i];
			sy[k] += v.weights()[i] * v.ys()[i];
			sw[k] += v.weights()[i];
		}
		g.setStroke(new BasicStroke(1));
		double reach = 200;
		for (int k = 0; k < enemies; k++) {
			// An enemy whose samples carry no weight gets no mean point, which avoids a division
			// by zero.
			if (sw[k] <= 0) {
				continue;
			}
			double mx = sx[k] / sw[k], my = sy[k] / sw[k];
			g.setColor(PREDICTED);
			g.draw(new Line2D.Double(v.enemyX()[k], v.enemyY()[k], mx, my));
			g.draw(new Ellipse2D.Double(mx - 4, my - 4, 8, 8));
			if (k == v.aimedAt()) {
				// The ray reaches 20 past the aimed enemy's mean point. If that enemy has no
				// weight, it keeps the default length of 200.
				reach = Math.hypot(mx - v.originX(), my - v.originY()) + 20;
			}
		}
		if (!Double.isNaN(v.aim())) {
			g.setColor(MELEE_AIM_RAY);
			g.draw(new Line2D.Double(v.originX(), v.originY(), v.originX() + reach * Math.cos(v.aim()), v.originY() + reach * Math.sin(v.aim())));
		}
	}

	/** The bullet powers: ours and the others' beside the bullets, the enemies' beside the enemies. */
	private static void paintPowers(Graphics2D g, Trace.PowerView v) {
		g.setColor(BULLET);
		// With gun waves shown our powers are skipped here, because paintWave writes them beside
		// the bullets and the labels would appear twice.
		for (Trace.PowerMark b : SHOWN[GUN_WAVES] ? List.<Trace.PowerMark>of() : v.ours()) { // with gun waves shown, the waves carry our powers
			g.drawString(String.format(Locale.ROOT, "%.1f", b.power()), (float) (b.x() + 6), (float) (b.y() + 4));
		}
		for (Trace.PowerMark b : v.others()) {
			g.drawString(String.format(Locale.ROOT, "%.1f", b.power()), (float) (b.x() + 6), (float) (b.y() + 4));
		}
		g.setColor(ENEMY_SHOT);
		for (Trace.PowerMark e : v.enemies()) {
			g.drawString(String.format(Locale.ROOT, "%.1f", e.power()), (float) (e.x() + LABEL_X), (float) (e.y() + ROW_POWER));
		}
	}

	/** The info beside each enemy: turns until its gun is cool, their and our hit rate with arrows,
	 * and the scan age, red when old. */
	private static void paintInfo(Graphics2D g, Trace.InfoView v) {
		g.setStroke(new BasicStroke(1.2f));
		for (Trace.EnemyInfo e : v.enemies()) {
			float x = (float) (e.x() + LABEL_X), rate = (float) (x + ARROW_LENGTH + ARROW_GAP);
			// A negative cool-down or scan age means unknown, and that row is skipped.
			if (e.coolIn() >= 0) {
				g.setColor(e.coolIn() == 0 ? GUN_COOL : GUN_HOT);
				g.drawString(e.coolIn() + "t", x, (float) (e.y() + ROW_COOL));
			}
			if (!Double.isNaN(e.theirRate())) { // their hit rate, arrow to the left
				g.setColor(THEIR_RATE);
				// The arrow sits 4 below the row's baseline, beside the number drawn at "rate".
				arrow(g, x, e.y() + ROW_THEIRS + 4, false);
				g.drawString(Math.round(100 * e.theirRate()) + "%", rate, (float) (e.y() + ROW_THEIRS));
			}
			if (!Double.isNaN(e.ourRate())) { // our hit rate, arrow to the right
				g.setColor(OUR_RATE);
				arrow(g, x, e.y() + ROW_OURS + 4, true);
				g.drawString(Math.round(100 * e.ourRate()) + "%", rate, (float) (e.y() + ROW_OURS));
			}
			if (e.scanAge() >= 0) {
				g.setColor(e.scanAge() >= STALE_AGE ? STALE : TEXT);
				g.drawString("r" + e.scanAge(), x, (float) (e.y() + ROW_SCAN_AGE));
			}
		}
		g.setStroke(new BasicStroke(1));
	}

	/** The state labels stacked above the robot, a diamond around it when ganged, and a line to the
	 * help position. */
	private static void paintStates(Graphics2D g, Trace.StateView v) {
		g.setColor(STATE_TEXT);
		for (int i = 0; i < v.states().size(); i++) {
			String s = v.states().get(i).label();
			// Each state row is centered, with the first STATE_ROW from the robot and each next
			// one STATE_ROW_GAP further.
			g.drawString(s, (float) (v.x() - g.getFontMetrics().stringWidth(s) / 2.0), (float) (v.y() - STATE_ROW - STATE_ROW_GAP * i));
		}
		g.setColor(GANG);
		g.setStroke(new BasicStroke(2));
		if (v.ganged()) {
			Path2D.Double diamond = new Path2D.Double();
			diamond.moveTo(v.x(), v.y() + GANG_DIAMOND);
			diamond.lineTo(v.x() + GANG_DIAMOND, v.y());
			diamond.lineTo(v.x(), v.y() - GANG_DIAMOND);
			diamond.lineTo(v.x() - GANG_DIAMOND, v.y());
			diamond.closePath();
			g.draw(diamond);
		}
		if (!Double.isNaN(v.helpX())) {
			g.setStroke(new BasicStroke(1.5f));
			g.draw(new Line2D.Double(v.x(), v.y(), v.helpX(), v.helpY()));
		}
		g.setStroke(new BasicStroke(1));
	}

	/** A slim one-headed horizontal arrow pointing right or left. */
	private static void arrow(Graphics2D g, double x, double y, boolean right) {
		double tip = right ? x + ARROW_LENGTH : x, back = right ? -3 : 3;
		g.draw(new Line2D.Double(x, y, x + ARROW_LENGTH, y));
		g.draw(new Line2D.Double(tip, y, tip + back, y + 2.5));
		g.draw(new Line2D.Double(tip, y, tip + back, y - 2.5));
	}

	/** A trail of positions, fading with age to invisibility at 80. */
	private static void paintTrail(Graphics2D g, double[][] points, Color color) {
		for (double[] p : points) {
			int alpha = (int) Math.round(TRAIL_ALPHA * (1 - p[2] / PositionTrails.TURNS));
			// An age over 80 gives a negative alpha, which Color rejects, so such points are
			// skipped. For example, age 40 gives 220 * 0.5 = 110.
			if (alpha > 0) {
				g.setColor(withAlpha(color, alpha));
				dot(g, p[0], p[1], 1.5);
			}
		}
	}

	private static void paintRadar(Graphics2D g, Trace.RadarView radar) {
		List<Trace.RadarWatcher> watchers = radar.watchers();
		for (int i = 0; i < watchers.size(); i++) {
			Trace.RadarWatcher w = watchers.get(i);
			// Watcher colors repeat after five watchers.
			Color color = WATCHERS[i % WATCHERS.length];
			if (!Double.isNaN(w.arcCentre())) {
				// The wedge reaches 30 past the watcher's reach and is filled nearly transparent.
				double radius = w.reach() + 30;
				double from = w.arcCentre() - w.arcHalfWidth(), to = w.arcCentre() + w.arcHalfWidth();
				Path2D wedge = arc(w.x(), w.y(), radius, from, to, ARC_SEGMENTS);
				wedge.lineTo(w.x(), w.y());
				wedge.closePath();
				g.setColor(withAlpha(color, 18));
				g.fill(wedge);
			}
			g.setColor(color);
			g.setStroke(new BasicStroke(w.me() ? 2.5f : 1));
			g.draw(new Line2D.Double(w.x(), w.y(), w.x() + 60 * Math.cos(w.radarHeading()), w.y() + 60 * Math.sin(w.radarHeading())));
		}
		g.setStroke(new BasicStroke(1));
		for (Trace.RadarEnemy e : radar.enemies()) {
			// A negative watcher means no watcher. Otherwise it must index the watcher list.
			if (e.watcher() >= 0) {
				Trace.RadarWatcher w = watchers.get(e.watcher());
				g.setColor(withAlpha(WATCHERS[e.watcher() % WATCHERS.length], 150));
				g.draw(new Line2D.Double(w.x(), w.y(), e.x(), e.y()));
			}
		}
	}

	/** The gun tables in the top-left corner, built as rows from the top down and drawn bottom-up:
	 * the painting robot, then per target its name row, a header row and one row per gun, then the
	 * melee hit rate. The gun of the last shot is drawn in the bullets' color. */
	private static void paintGuns(Graphics2D g, Trace trace) {
		List<String[]> rows = new ArrayList<>();
		List<Color[]> colors = new ArrayList<>();
		if (trace.painters() != null) {
			rows.add(new String[] {"robot " + trace.painters().me()});
			colors.add(new Color[] {TEXT});
		}
		for (Trace.GunView gun : trace.guns()) {
			rows.add(new String[] {gun.target() + "  data " + gun.data() + (gun.hardToHit() ? "  hard to hit" : "")});
			colors.add(new Color[] {TEXT});
			// the column headers, the bullets' header with the first gun's tries
			int bullets = gun.bulletTries()[0];
			rows.add(new String[] {"", "waves", "bullets " + bullets});
			colors.add(new Color[] {GUN_TEXT, GUN_TEXT, GUN_TEXT});
			boolean lastTarget = gun.target().equals(trace.lastShotTarget());
			for (int i = 0; i < gun.gunNames().length; i++) {
				int tries = gun.bulletTries()[i];
				rows.add(new String[] {gun.gunNames()[i], percent(gun.hitRates()[i]),
					percent(gun.bulletRates()[i]) + (tries != bullets && tries > 0 ? " of " + tries : "") }); // a gun with its own try count says so
				boolean byBullets = i == 2 || i == 3; // these guns are lit by their bullet rate, the rest by their wave rate
				// The last shot's gun is lit only in the table of the target that shot went at.
				colors.add(lastTarget && gun.gunNames()[i].equals(trace.lastShotGun())
					? new Color[] {BULLET, BULLET, BULLET}
					: new Color[] {GUN_TEXT, byBullets ? GUN_TEXT_DIM : TEXT, byBullets ? TEXT : GUN_TEXT_DIM});
			}
		}
		// the melee row, in the bullets' color when the melee gun shot last
		if (!Double.isNaN(trace.meleeHitRate())) {
			rows.add(new String[] {"melee", percent(trace.meleeHitRate())});
			Color c = "melee".equals(trace.lastShotGun()) ? BULLET : GUN_TEXT;
			colors.add(new Color[] {c, c});
		}
		for (int i = 0; i < rows.size(); i++) {
			// Rows are listed top down but laid out upward from y 12, 13 apart. With three rows,
			// the first lands at 38 and the last at 12.
			float y = 12 + 13 * (rows.size() - 1 - i);
			for (int k = 0; k < rows.get(i).length; k++) {
				g.setColor(colors.get(i)[k]);
				g.drawString(rows.get(i)[k], GUN_COLUMNS[k], y);
			}
		}
	}

	private static String percent(double rate) {
		// NaN prints as "-". For example, 0.123 prints as "12.3 %".
		return Double.isNaN(rate) ? "-" : String.format(Locale.ROOT, "%.1f %%", 100 * rate);
	}

	/** The key map at the bottom-left corner of the field, one line per offered glance lit by whether
	 * it is shown, and above it the painting members' numbers. */
	private static void paintLegend(Graphics2D g, Trace trace) {
		int row = 0;
		for (int i = 0; i < KEYS.length; i++) {
			if (OFFERED[i]) {
				g.setColor(SHOWN[i] ? LAYER_ON : LAYER_OFF);
				// Legend lines stack upward from 20 above the bottom edge, 14 apart, and only
				// offered glances take a row.
				g.drawString(Character.toUpperCase(KEYS[i]) + ": " + NAMES[i], 10, (float) (trace.fieldHeight() - 20 - 14 * row++));
			}
		}
		Trace.PaintersView p = trace.painters();
		if (p != null) { // the members that paint, lit unless switched off
			float y = (float) (trace.fieldHeight() - 20 - 14 * row);
			for (int n : p.painted()) {
				g.setColor(n < OWN.length && !OWN[n] ? LAYER_OFF : LAYER_ON);
				// Member n is drawn at 10 + 12(n - 1). Members past the slots always show as lit.
				g.drawString(String.valueOf(n), 10 + MEMBER_SPACING * (n - 1), y);
			}
		}
	}

	private static void dot(Graphics2D g, double x, double y, double r) {
		g.fill(new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r));
	}

	/** Linear blend from a to b by the given share. */
	private static Color blend(Color a, Color b, double share) {
		return new Color((int) Math.round(a.getRed() + share * (b.getRed() - a.getRed())),
			(int) Math.round(a.getGreen() + share * (b.getGreen() - a.getGreen())),
			(int) Math.round(a.getBlue() + share * (b.getBlue() - a.getBlue())));
	}

	/**
	 * alpha must lie within 0 to 255.
	 */
	private static Color withAlpha(Color c, int alpha) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
	}

	/**
	 * The angles are in radians. This traces segments + 1 points evenly from "from" to "to" as an
	 * open path, and segments must be at least 1.
	 */
	static Path2D arc(double cx, double cy, double r, double from, double to, int segments) {
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i <= segments; i++) {
			double a = from + (to - from) * i / segments;
			double px = cx + r * Math.cos(a), py = cy + r * Math.sin(a);
			if (i == 0) {
				path.moveTo(px, py);
			}
			else {
				path.lineTo(px, py);
			}
		}
		return path;
	}
}
