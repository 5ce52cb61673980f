/*
 * Drives a Robocode team robot through duels, melees and team battles. Each turn run() calls
 * act(), which updates the wave and shield trackers and steers the radar, then takes one of three
 * paths: it heads for the center, it plays the shield routine, or it moves, fires along last
 * turn's aim and aims again from the predicted next position. share() then broadcasts our state,
 * sightings and shots to teammates, and execute() ends the turn. Event handlers feed scans,
 * teammate packets, bullet outcomes and deaths into the world model, guns, waves, shield and
 * energy tracker. Components are rebuilt per round in run(), while learning lives in the static
 * BattleMemory.
 */
package cz.evrovo;

import cz.evrovo.ogi.enemy.DetectedShot;
import cz.evrovo.ogi.geom.Angles;
import cz.evrovo.ogi.geom.Field;
import cz.evrovo.ogi.gun.BulletPower;
import cz.evrovo.ogi.gun.CircularAim;
import cz.evrovo.ogi.gun.GunLog;
import cz.evrovo.ogi.gun.GunModel;
import cz.evrovo.ogi.gun.MeleeGun;
import cz.evrovo.ogi.gun.MeleeGunLog;
import cz.evrovo.ogi.gun.MeleeGunParameters;
import cz.evrovo.ogi.gun.MirrorAim;
import cz.evrovo.ogi.gun.VirtualGuns;
import cz.evrovo.ogi.move.EnemyWaves;
import cz.evrovo.ogi.move.MeleeMovement;
import cz.evrovo.ogi.move.Move;
import cz.evrovo.ogi.move.OrbitMovement;
import cz.evrovo.ogi.move.WaveSurfer;
import cz.evrovo.ogi.physics.EngineRobot;
import cz.evrovo.ogi.physics.RobotMotion;
import cz.evrovo.ogi.radar.RadarControl;
import cz.evrovo.ogi.radar.TeamRadar;
import cz.evrovo.ogi.shield.Shield;
import cz.evrovo.ogi.shield.ShieldPlanner;
import cz.evrovo.ogi.shield.ShieldStance;
import cz.evrovo.ogi.team.EnemySighting;
import cz.evrovo.ogi.team.TeamEvent;
import cz.evrovo.ogi.team.TeamFeed;
import cz.evrovo.ogi.team.TeamOutbox;
import cz.evrovo.ogi.team.TeamPacket;
import cz.evrovo.ogi.team.TeamShot;
import cz.evrovo.ogi.team.TeammateState;
import cz.evrovo.ogi.trace.Overlay;
import cz.evrovo.ogi.trace.Trace;
import cz.evrovo.ogi.trace.TurnClock;
import cz.evrovo.ogi.world.BattleKind;
import cz.evrovo.ogi.world.EnemyState;
import cz.evrovo.ogi.world.Phase;
import cz.evrovo.ogi.world.World;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;

import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.MessageEvent;
import robocode.RobotDeathEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.StatusEvent;
import robocode.TeamRobot;

/**
 * Robocode creates a new robot instance each round, so every instance field here holds per-round
 * state; only the static fields carry over between rounds.
 */
public class Ogi extends TeamRobot {

	/**
	 * Age limit, in turns, passed when picking the closest enemy to fight; with no enemy recent
	 * enough, act() falls back to search().
	 */
	private static final long MAX_TARGET_AGE = 8;
	/**
	 * Age limit for teammate positions, used for friendly-fire checks, orbiting, melee movement
	 * and melee scans; it is package-visible, unlike the other limits.
	 */
	static final long MAX_TEAMMATE_AGE = 16;

	/** precision needed to call the gun aimed */
	private static final double AIM_TOLERANCE = 0.005;
	/**
	 * Clearance around a teammate for the friendly-fire check, turned into an angle with
	 * atan2(clearance, distance): a teammate 100 away blocks gun headings within about 0.29 rad of
	 * its bearing.
	 */
	private static final double FRIENDLY_FIRE_CLEARANCE = 30.0;

	/** in a duel, an enemy we hit less often than this is fought at NEAR_DISTANCE */
	private static final double NEAR_HIT_RATE = 0.18;
	/**
	 * Passed once per round to the surfer as its preferred distance, only when the duel hit-rate
	 * check in act() succeeds.
	 */
	private static final double NEAR_DISTANCE = 275.0;

	/** battle learning, held statically so it survives across rounds */
	private static final BattleMemory BATTLE = new BattleMemory();

	/**
	 * The gun counts as "soon" ready when its heat is at most this many turns of cooling; only
	 * then is the mirror aim computed.
	 */
	private static final int AIM_LEAD_TURNS = 4;

	/**
	 * Gun heat window, in cooling turns, in which the melee gun aims and the radar is told the gun
	 * is nearly ready.
	 */
	private static final int MELEE_AIM_TURNS = 2;

	/** distance driven past the target when ramming */
	private static final double RAM_OVERSHOOT = 50.0;

	/** small random offset to the gun aim, scaled down with the distance */
	private static final double AIM_SPREAD = 4.0;

	/** alternative aims considered when picking the one that leaves us in the least wave danger */
	private static final double SHADOW_MIN_SHARE = 0.7;
	/**
	 * Number of alternatives passed to guns.alternatives together with the minimum share and
	 * spacing.
	 */
	private static final int SHADOW_CANDIDATES = 3;
	private static final double SHADOW_SPACING = 0.15;

	/** cap on the turns of our planned path fed to the mirror aim */
	private static final int MIRROR_PLANNED_TURNS = 50;
	/**
	 * Extra reach added to the target distance before dividing by bullet speed, so the planned
	 * path fed to the mirror aim runs a little past the bullet's flight time.
	 */
	private static final double MIRROR_REACH = 100.0;

	private static final boolean SHIELD = true;

	/** precision needed to fire a shield bullet */
	private static final double SHIELD_AIM_TOLERANCE = 1e-9;

	/** fire a normal shot once the shield has not fired for this long */
	private static final long SHIELD_IDLE_TURNS = 60;

	/** fallback bullet power for the shield stance */
	private static final double SHIELD_FIRST_POWER = 2.0;

	/**
	 * Enemy and teammate positions, energies and deaths, filled by scans and team packets.
	 */
	private World world;
	private Field field;
	private OrbitMovement orbit;
	private MeleeMovement meleeMovement;
	private TeamRadar teamRadar;
	private RadarControl radar;
	/**
	 * Last radar turn in the Angles sign convention (negated before it goes to Robocode); NaN
	 * until the first steer, which share() reads as zero turn.
	 */
	private double radarTurn = Double.NaN;
	/**
	 * Decremented in onRobotDeath; enemiesAlive() and phase() derive from it, so a teammate death
	 * can switch the phase.
	 */
	private int teammatesAlive;
	private VirtualGuns guns;
	private MirrorAim mirror;
	private MeleeGun meleeGun;
	private double meleeAim;
	/**
	 * Turn in which the melee gun last produced an aim, -1 when none; fire() trusts meleeAim only
	 * when this equals the previous turn.
	 */
	private long meleeAimTime = -1;
	private EnemyWaves waves;
	private WaveSurfer surfer;
	private Shield shield;
	private ShieldStance stance;
	/** the enemy we shield against this round, null when not shielding */
	private String shieldedEnemy;
	private Random aimSpread;
	private Random randomAim;
	/**
	 * One uniform draw held across turns and redrawn only after a shot, so the guns see the same
	 * random value until the bullet it shaped is fired.
	 */
	private double randomDraw;
	private OverlayFeed overlay;
	private final TurnClock clock = new TurnClock();
	/**
	 * Set by aim() at the end of a turn and read by fire() on the next turn, so a shot is only
	 * fired after a turn that planned one.
	 */
	private boolean plannedShot;
	/**
	 * Makes the near-distance decision once per round, on the first turn with a target outside
	 * shielding.
	 */
	private boolean distanceChosen;
	/**
	 * Energy we should have next turn if only known effects occurred: it starts from the current
	 * energy and is lowered by fired bullets, damage taken and ram damage, and raised by hit
	 * bonuses. NaN until the first check.
	 */
	private double expectedEnergy = Double.NaN;
	private boolean hitWall;
	/**
	 * Turn of the last inactivity check; it ensures the check runs once per turn whether a scan
	 * event or act() comes first.
	 */
	private long energyChecked = -1;
	private final TeamOutbox outbox = new TeamOutbox();
	/** enemy energy tracking */
	private EnergyEvents energy;
	/**
	 * Our predicted position after this turn's orders, NaN when no move was planned this turn;
	 * share() falls back to the current position then.
	 */
	private double[] next = { Double.NaN, Double.NaN };

	public void run() {
		// the battle kind is decided once and kept across rounds
		if (BATTLE.kind == null) {
			// getTeammates() is null outside team battles, so the kind comes from team presence
			// and the opponent count at the first round's start.
			BATTLE.kind = BattleKind.of(getTeammates() != null, getOthers());
		}
		world = new World();
		field = new Field(getBattleFieldWidth(), getBattleFieldHeight());
		// Every random source is seeded from roundSeed(), each through a different transform, so
		// the streams differ from one another and from round to round.
		orbit = new OrbitMovement(field, new Random(roundSeed()));
		meleeMovement = new MeleeMovement(field, new Random(roundSeed() * 7 + 3));
		// logsMovement() is overridable, so subclasses can switch movement logging on.
		meleeMovement.logging(logsMovement());
		teammatesAlive = getTeammates() == null ? 0 : getTeammates().length;
		// Team radar coordination exists only in team battles; callers that use teamRadar outside
		// share() and onMessageReceived check it for null.
		teamRadar = getTeammates() == null ? null : new TeamRadar();
		radar = new RadarControl(teamRadar);
		guns = new VirtualGuns(field, BATTLE.guns);
		mirror = new MirrorAim(field, BATTLE.mirror);
		meleeGun = new MeleeGun(field, BATTLE.meleeGun,
				getTeammates() == null ? MeleeGunParameters.DEFAULT : MeleeGunParameters.TEAM);
		aimSpread = new Random(~roundSeed());
		randomAim = new Random(roundSeed() * 31 + 17);
		randomDraw = randomAim.nextDouble();
		waves = new EnemyWaves(field, getGunCoolingRate(), BATTLE.waves);
		surfer = new WaveSurfer(waves);
		if (getTeammates() != null) {
			// Must follow the EnemyWaves construction and precede building the energy tracker,
			// which wraps the same waves.
			waves.teamBattle();
		}
		// Outside teams the tracker reports straight to the waves; in teams it also uses a team
		// feed and the outbox, so energy events can be shared with teammates.
		energy = getTeammates() == null ? EnergyEvents.direct(waves)
				: EnergyEvents.team(waves, new TeamFeed(), outbox, getRoundNum());
		shield = new Shield(field, getGunCoolingRate(), BATTLE.shield);
		stance = new ShieldStance(field, getGunCoolingRate());
		overlay = new OverlayFeed(field, world, guns, meleeGun, meleeMovement, waves, teamRadar, BATTLE.hitRates);
		// The player count handed to the overlay includes ourselves, hence the +1.
		overlay.roundStarted(BATTLE.kind, getTeammates() == null ? 0 : getTeammates().length + 1);

		// The gun, radar and body turn independently; shieldAct copies the same three flags onto
		// its simulated robot so its plans match the real engine.
		setAdjustGunForRobotTurn(true);
		setAdjustRadarForGunTurn(true);
		setAdjustRadarForRobotTurn(true);
		setColors(Color.WHITE, Color.WHITE, new Color(255, 140, 0));
		setBulletColor(new Color(255, 230, 40));
		setScanColor(new Color(255, 140, 0));

		// Each iteration is one game turn: act() decides orders, share() broadcasts the resulting
		// prediction, the clock records our thinking time, then execute() hands the orders to the
		// engine.
		while (true) {
			act();
			share();
			clock.ended(System.nanoTime());
			execute();
		}
	}

	public void onStatus(StatusEvent e) {
		// Status arrives at the start of each turn, so the clock spans from here to clock.ended()
		// in run(); a negative lastMicros means no full turn has been measured yet.
		clock.started(System.nanoTime());
		if (clock.lastMicros() >= 0) {
			setDebugProperty(TurnClock.PROPERTY, Long.toString(clock.lastMicros()));
		}
	}

	/** seed that differs per round and start position */
	private long roundSeed() {
		// Hashes the round number with the starting pose, so two rounds or two teammates rarely
		// share a seed; it must be called in run() before moving, as the pose changes once the
		// robot moves.
		return Objects.hash(getRoundNum(), getX(), getY(), getHeadingRadians());
	}

	/** getOthers() minus the living teammates */
	private int enemiesAlive() {
		// Example: with 5 other robots of which 2 are living teammates, 3 enemies remain.
		return getOthers() - teammatesAlive;
	}

	/** the battle situation (duel/melee/team endgame) */
	private Phase phase() {
		return Phase.of(enemiesAlive(), teammatesAlive);
	}

	private void act() {
		long now = getTime();
		// Reset every turn so that a path that returns early (search, shield) leaves no stale
		// prediction for share().
		next = new double[] { Double.NaN, Double.NaN };
		overlay.turnStarted();
		// onScannedRobot may already have run the check this turn, since events are delivered
		// before the loop resumes.
		if (energyChecked != now) {
			checkInactivity(now);
		}
		// Our state must reach waves and shield before waves.update and before any targeting,
		// which read it this same turn.
		waves.ourState(now, getX(), getY(), Angles.fromRobocode(getHeadingRadians()), getVelocity());
		shield.ourState(now, getX(), getY(), Angles.fromRobocode(getHeadingRadians()), getVelocity());
		energy.turnStarted(now, teammatesAlive > 0);
		waves.update(now);
		mirror.ours(now, getX(), getY());
		Optional<EnemyState> target = world.closestEnemy(getX(), getY(), now, MAX_TARGET_AGE);
		steerRadar(target.orElse(null), now);
		if (target.isEmpty()) {
			guns.update(now, getX(), getY(), null);
			logPassedWaves();
			// no recent target: head for the center
			search();
			return;
		}
		EnemyState t = target.get();
		Phase phase = phase();
		// The mirror aim only takes fresh scans of this turn, and only in a duel.
		if (phase == Phase.DUEL && t.time() == now) {
			mirror.scanned(t.name(), now, t.x(), t.y());
		}

		// a shielded round does not teach the wave model
		boolean shielding = shielding(t.name());
		// Wave learning is switched every turn, so a round that stops shielding mid-way resumes
		// learning.
		waves.learning(!shielding);
		shieldedEnemy = shielding ? t.name() : null;
		if (shielding) {
			overlay.state(Trace.State.SHIELD);
			shieldAct(t, now);
			return;
		}

		// in a duel against an enemy we rarely hit, prefer a closer distance
		if (!distanceChosen) {
			distanceChosen = true;
			if (phase == Phase.DUEL && BATTLE.power.hitsBelow(t.name(), NEAR_HIT_RATE)) {
				surfer.preferredDistance(NEAR_DISTANCE);
			}
		}

		// 1. move and predict our position next turn, aiming is done from there
		next = move(t, now);

		// 2. fire, then aim for the next shot
		boolean fired = fire(t, now);
		if (fired) {
			randomDraw = randomAim.nextDouble();
		}
		// The name is passed only when we fired, so the guns record a real shot against that
		// target.
		guns.update(now, getX(), getY(), fired ? t.name() : null);
		logPassedWaves();
		aim(t, now, next[0], next[1]);
		guns.planView(t.name(), now).ifPresent(v -> setDebugProperty("gun", Trace.gunLine(v, fired)));
		if (logsGun()) {
			guns.plan(t.name(), now)
					.ifPresent(p -> setDebugProperty(GunLog.SHOT, GunLog.line(p.shot(), p.decision())));
		}
	}

	/** tell the team our state, sightings and shots */
	private void share() {
		if (getTeammates() != null && teammatesAlive > 0) {
			// predicted position after our orders execute
			boolean planned = !Double.isNaN(next[0]);
			double nextX = planned ? next[0] : getX();
			double nextY = planned ? next[1] : getY();
			// The requested radar turn is clamped to the radar's per-turn limit, giving the
			// heading the radar will actually reach after execute.
			double turn = Double.isNaN(radarTurn) ? 0 : Math.max(-Rules.RADAR_TURN_RATE_RADIANS,
					Math.min(Rules.RADAR_TURN_RATE_RADIANS, radarTurn));
			double nextRadar = Angles.normalizeAbsolute(
					Angles.fromRobocode(getRadarHeadingRadians()) + turn);
			TeammateState me = new TeammateState(getName(), getX(), getY(),
					Angles.fromRobocode(getHeadingRadians()), getVelocity(), getEnergy(),
					nextX, nextY, nextRadar, getTime(), getRoundNum(), overlay.painting(getTime()));
			// We register ourselves as a watcher at the next turn as well, so our own team radar
			// accounts for where our radar will point.
			teamRadar.reported(new TeamRadar.Watcher(getName(), nextX, nextY, nextRadar, getTime() + 1));
			try {
				// take(me) bundles our state with the sightings and shots queued this turn.
				broadcastMessage(outbox.take(me));
			} catch (IOException e) {
				out.println("Broadcast failed: " + e.getMessage());
			}
		}
		// Cleared every turn, also outside team battles, so queued sightings and shots never pile
		// up.
		outbox.clear();
	}

	/** detects a turn in which we lost exactly the 0.1 inactivity penalty */
	private void checkInactivity(long now) {
		// Only valid when the previous turn was checked and no wall hit occurred, since wall
		// damage is not entered in the ledger. Example: 50.0 energy last turn and a 2.0 bullet
		// fired give an expected 48.0; reading 47.9 now means exactly the 0.1 penalty was taken.
		if (!Double.isNaN(expectedEnergy) && !hitWall && energyChecked == now - 1) {
			if (Math.abs(getEnergy() - (expectedEnergy - 0.1)) < 1e-6) {
				energy.zapped(now);
			}
		}
		expectedEnergy = getEnergy();
		hitWall = false;
		energyChecked = now;
	}

	/** accounts for the energy of a bullet actually fired */
	private void paid(Bullet bullet) {
		if (bullet != null) {
			// Only bullets the engine returned are charged; a null bullet means nothing was fired
			// and the ledger stays unchanged.
			expectedEnergy -= bullet.getPower();
		}
	}

	/** shield only in one-on-one battles, unless the trial dropped this enemy */
	private boolean shielding(String name) {
		// The battle must have started as a duel, not merely narrowed to one, and the enemy must
		// not have been dropped by the trial.
		return BATTLE.kind == BattleKind.DUEL && phase() == Phase.DUEL && !BATTLE.shieldTrial.dropped(name);
	}

	private void trialVerdict(String verdict) {
		if (verdict != null) {
			setDebugProperty("shieldTrial", verdict);
		}
	}

	public void onDeath(DeathEvent e) {
		// Others still alive at our death means we lost the round while shielding, which the trial
		// records against that enemy.
		if (shieldedEnemy != null && getOthers() > 0) {
			trialVerdict(BATTLE.shieldTrial.roundLost(shieldedEnemy));
		}
	}

	/** shield play: fire due shield bullets, finish a disabled enemy by ramming, otherwise hold
	 * the shield stance and plan the next shield bullet */
	private void shieldAct(EnemyState target, long now) {
		double fired = 0;
		Optional<ShieldPlanner.Plan> due = shield.due(now);
		// A due shield bullet fires only with a cool gun, enough energy and the gun within 1e-9
		// rad of the planned heading; anything looser would miss the incoming bullet it is meant
		// to hit.
		if (due.isPresent() && getGunHeat() == 0
				&& getEnergy() > due.get().power()
				&& Math.abs(Angles.normalizeRelative(due.get().heading()
						- Angles.fromRobocode(getGunHeadingRadians()))) < SHIELD_AIM_TOLERANCE) {
			Bullet bullet = setFireBullet(due.get().power());
			paid(bullet);
			if (bullet != null) {
				// Our shield bullet is registered with the waves like any other shot we fire.
				waves.ourBulletFired(bullet, now, bullet.getX(), bullet.getY(),
						Angles.fromRobocode(bullet.getHeadingRadians()), bullet.getPower());
				shield.fired(now);
				overlay.shieldFired(now, bullet);
				// Remembered so that the finisher and idle-shot branches below do not fire a
				// second bullet this turn.
				fired = bullet.getPower();
			}
		}
		String event = shield.takeEvent();
		if (event != null) {
			setDebugProperty("shield", event);
		}

		double bearing = Angles.bearing(getX(), getY(), target.x(), target.y());
		// Ramming takes over only once no enemy bullets remain for the shield to intercept.
		if (finishesByRamming(target) && !shield.hasTargets()) {
			guns.update(now, getX(), getY(), null);
			setAhead(0);
			// a minimal bullet when the gun points at the disabled enemy
			double gunHeading = Angles.fromRobocode(getGunHeadingRadians());
			// Tolerance shrinks with distance: at 180 it is about 0.05 rad, at 90 about 0.1 rad.
			double within = Math.atan2(9.0, target.distanceTo(getX(), getY()));
			// A 0.1 bullet keeps the disabled enemy's energy from recovering while we close in;
			// ramming movement itself is decided by movement(), which this path does not reach, so
			// the body is stopped here.
			if (fired == 0 && getGunHeat() == 0 && getEnergy() > 0.1
					&& Math.abs(Angles.normalizeRelative(bearing - gunHeading)) < within) {
				Bullet finisher = setFireBullet(0.1);
				paid(finisher);
				overlay.shieldFired(now, finisher);
			}
			setTurnGunRightRadians(Angles.robocodeTurn(gunHeading, bearing));
			return;
		}

		ShieldStance.Stance stance = this.stance.next(ourEngineState(), target.x(), target.y(),
				Rules.getBulletSpeed(shield.nextPower(target.name(), SHIELD_FIRST_POWER)));
		double bodyTurn = stance.bodyTurn();
		double[] moves = stance.moves();
		setTurnRightRadians(bodyTurn);

		// the shield has been idle too long: take a normal shot
		if (fired == 0 && shield.sinceLastShot(now) > SHIELD_IDLE_TURNS) {
			boolean shot = fire(target, now);
			guns.update(now, getX(), getY(), shot ? target.name() : null);
			setAhead(moves[0]);
			aim(target, now, getX(), getY());
			return;
		}

		guns.update(now, getX(), getY(), null);
		EngineRobot me = ourEngineState();
		// These flags mirror the setAdjust calls in run(), so the planner's simulation turns gun
		// and radar the way the engine will.
		me.adjustGunForBodyTurn = true;
		me.adjustRadarForGunTurn = true;
		me.adjustRadarForBodyTurn = true;
		ShieldPlanner.Plan plan = shield.plan(me, now, moves, bodyTurn,
				Math.min(3.0, getEnergy() - 0.1));
		if (plan == null) {
			// no shield shot planned: keep the stance and point the gun at the enemy
			setAhead(moves[0]);
			setTurnGunRightRadians(Angles.robocodeTurn(
					Angles.fromRobocode(getGunHeadingRadians()), bearing));
			return;
		}
		// Once the shield is committed to a plan, the body drives the plan's distance instead of
		// the stance move so the firing spot is reached.
		setAhead(shield.isCommitted(now) ? plan.distance() : moves[0]);
		setTurnGunRightRadians(plan.gunTurn());
	}

	/** gun debug logging, off by default */
	protected boolean logsGun() {
		// Overridable hook; gun, melee-gun and movement logging depend on it.
		return false;
	}

	/** movement debug logging, only in team battles with gun logging on */
	protected boolean logsMovement() {
		return logsGun() && getTeammates() != null;
	}

	/** logs the virtual gun waves that passed their targets */
	private void logPassedWaves() {
		if (!logsGun()) return;
		// guns.update earlier this turn decides which virtual waves have passed.
		for (GunModel.Pass pass : guns.passed()) {
			setDebugProperty(GunLog.PASS, GunLog.line(pass));
		}
	}

	private void steerRadar(EnemyState target, long now) {
		RadarControl.Command c = radar.steer(now, getName(), getX(), getY(),
				Angles.fromRobocode(getRadarHeadingRadians()), phase(), enemiesAlive(), teammatesAlive,
				world.enemies(), target, getGunHeat() <= MELEE_AIM_TURNS * getGunCoolingRate(), getGunHeat() > 3 * getGunCoolingRate());
		turnRadar(c.radarTurn());
		if (c.sweepChanged()) {
			// Adjust is toggled only when the sweep mode changes: while the gun carries the radar,
			// the radar must not be decoupled from gun turns.
			setAdjustRadarForGunTurn(!c.gunCarries());
		}
		if (c.gunCarries()) {
			// the gun carries the radar through the sweep
			setTurnGunRightRadians(-c.radarTurn());
		}
	}

	/** head for the center of the field */
	private void search() {
		// With no enemy ever known there is nothing to search for; the robot stays put while the
		// radar keeps scanning.
		if (world.enemyCount() == 0) {
			return;
		}
		Move m = Move.to(getX(), getY(), Angles.fromRobocode(getHeadingRadians()),
				getBattleFieldWidth() / 2, getBattleFieldHeight() / 2);
		setAhead(m.distance());
		setTurnRightRadians(m.rightTurn());
	}

	private void turnRadar(double turn) {
		radarTurn = turn;
		// radarTurn is kept in the Angles sign convention, so it is negated for Robocode's right
		// turn.
		setTurnRadarRightRadians(-turn);
	}

	/** @return whether a shot was fired this turn */
	private boolean fire(EnemyState target, long now) {
		Optional<VirtualGuns.Plan> plan = guns.planFor(target.name(), now);
		// Each check stops the shot: no plan, no shot planned last turn, a hot gun, or too little
		// energy to pay the plan's power and survive.
		if (plan.isEmpty() || !plannedShot || getGunHeat() > 0 || getEnergy() <= plan.get().power()) {
			return false;
		}
		double gunHeading = Angles.fromRobocode(getGunHeadingRadians());
		// a melee aim from last turn takes precedence over the plan's aim
		double planned = meleeAimTime == now - 1 ? meleeAim : plan.get().aim();
		// The gun must be within 0.005 rad of the intended aim; otherwise we wait for the gun turn
		// set last turn.
		if (Math.abs(Angles.normalizeRelative(planned - gunHeading)) >= AIM_TOLERANCE) {
			return false;
		}
		if (teammateInLineOfFire(target.distanceTo(getX(), getY()), now)) {
			return false;
		}
		Bullet bullet = setFireBullet(plan.get().power());
		paid(bullet);
		if (bullet != null) {
			waves.ourBulletFired(bullet, now, bullet.getX(), bullet.getY(),
					Angles.fromRobocode(bullet.getHeadingRadians()), bullet.getPower());
			boolean melee = meleeAimTime == now - 1;
			// With a melee aim, the shot is credited to the robot the melee gun chose, which may
			// differ from the closest target.
			String aimedAt = melee && meleeGun.aimedAt() != null ? meleeGun.aimedAt() : target.name();
			// The entry lives until a hit, miss or bullet-hit-bullet event removes it, linking the
			// outcome back to the target, plan time and gun.
			inFlight.put(bullet, new FiredShot(aimedAt, plan.get().time(), melee));
			overlay.fired(now, bullet, aimedAt, melee, plan.get().decision().gun());
			outbox.shot(new TeamShot(getName(), bullet.getX(), bullet.getY(),
					Angles.fromRobocode(bullet.getHeadingRadians()), bullet.getPower(), now, getRoundNum()));
			if (melee && logsGun()) {
				setDebugProperty(MeleeGunLog.FIRE, MeleeGunLog.fireLine(meleeAimTime,
						Angles.fromRobocode(bullet.getHeadingRadians()), bullet.getPower(),
						bullet.getX(), bullet.getY()));
			}
		}
		fired(bullet, plan.get());
		// Returns true once the fire call was made; callers redraw randomDraw and tell the guns
		// about the shot.
		return true;
	}

	/** the robot a bullet was aimed at, the plan time it came from and whether the melee gun aimed it */
	private record FiredShot(String target, long planTime, boolean melee) {
	}

	private final Map<Bullet, FiredShot> inFlight = new HashMap<>();

	/** extension point called after each shot */
	protected void fired(Bullet bullet, VirtualGuns.Plan plan) {
	}

	/** aims the gun from our predicted next position */
	private void aim(EnemyState target, long now, double nextX, double nextY) {
		double distance = target.distanceTo(nextX, nextY);
		double power = bulletPower(target, distance);
		if (!finishesByRamming(target) && racing(target)) {
			overlay.state(Trace.State.SAVING_ENERGY);
		}
		// Zero power, as when finishing by ramming, means no shot is planned and fire() will hold
		// next turn.
		plannedShot = power > 0;
		// with no shot planned, aim as for a default power
		double planned = power > 0 ? power : BulletPower.DEFAULT;
		double circular = CircularAim.aim(nextX, nextY, target, Rules.getBulletSpeed(planned), now + 1, field);
		boolean soon = getGunHeat() <= AIM_LEAD_TURNS * getGunCoolingRate();
		// the random offset narrows with distance
		double offset = (2 * aimSpread.nextDouble() - 1) * AIM_SPREAD / Math.max(distance, 1);
		Phase phase = phase();
		double mirrorAim = soon && phase == Phase.DUEL
				? mirrorAim(target.name(), nextX, nextY, distance, now + 1, planned)
				: Double.NaN;
		// The last argument tells the guns whether at most one enemy remains.
		double aim = guns.aim(target.name(), now, nextX, nextY, planned, soon, circular, offset, randomDraw, mirrorAim,
				enemiesAlive() <= 1);
		// The shadowing choice is made only when the gun will be cool next turn, in a duel, with a
		// shot planned and a valid aim.
		if (plannedShot && phase == Phase.DUEL
				&& getGunHeat() <= getGunCoolingRate() + 1e-9 && !Double.isNaN(aim)) {
			aim = shadowingAim(target.name(), now, nextX, nextY, planned, aim, offset);
		}
		meleeAimTime = -1;
		// In a melee with the gun within two cooling turns of firing, the melee gun's aim replaces
		// the virtual-gun aim whenever it yields one.
		if (phase == Phase.MELEE && getGunHeat() <= MELEE_AIM_TURNS * getGunCoolingRate() + 1e-9) {
			meleeGun.tracing(overlay.painting(now));
			double melee = meleeGun.aim(now + 1, nextX, nextY, Rules.getBulletSpeed(planned));
			overlay.meleeAimed(now);
			if (logsGun()) {
				setDebugProperty(MeleeGunLog.AIM, MeleeGunLog.aimLine(now + 1, nextX, nextY,
						Rules.getBulletSpeed(planned), melee, meleeGun.aimedAt()));
			}
			if (!Double.isNaN(melee)) {
				aim = melee;
				// kept so that next turn's shot uses this aim
				meleeAim = melee;
				meleeAimTime = now;
			}
		}
		// While the radar sweep is carried by the gun, the gun turn set by steerRadar must not be
		// overwritten.
		if (!Double.isNaN(aim) && !radar.sweeping()) {
			setTurnGunRightRadians(Angles.robocodeTurn(Angles.fromRobocode(getGunHeadingRadians()), aim));
		}
		if (plannedShot && getGunHeat() <= getGunCoolingRate() + 1e-9) {
			overlay.planned(target, now, nextX, nextY, Rules.getBulletSpeed(planned), meleeAimTime == now);
		}
	}

	/** aim of the mirror model against our planned path, NaN without a fit */
	private double mirrorAim(String name, double nextX, double nextY, double distance, long fireTime, double power) {
		MirrorAim.Fit fit = mirror.fit(name);
		if (fit == null) {
			return Double.NaN;
		}
		double speed = Rules.getBulletSpeed(power);
		// Example: distance 400 and power 2 give speed 20 - 3 * 2 = 14, so ceil(500 / 14) = 36
		// turns; with a lag of 2 the path covers 34 turns, capped at 50.
		int turns = Math.min(MIRROR_PLANNED_TURNS,
				(int) Math.ceil((distance + MIRROR_REACH) / speed) - fit.lag());
		// With one turn or fewer, only our predicted next position is passed on.
		double[][] planned = turns > 1 ? surfer.plannedPositions(ourEngineState(), turns) : null;
		// slot 0 is our predicted next position
		double[][] future = new double[planned == null ? 1 : planned.length][];
		// Slot 0 of the surfer's plan is replaced by next[], since aiming happens from there; the
		// remaining slots are copied as planned.
		future[0] = new double[] { nextX, nextY };
		for (int i = 1; i < future.length; i++) {
			future[i] = planned[i];
		}
		return mirror.aim(fit, fireTime, speed, future);
	}

	/** picks among alternative aims the one that leaves us in the least wave danger */
	private double shadowingAim(String name, long now, double nextX, double nextY, double power, double aim,
			double spread) {
		// Fewer than two candidates leave no real choice, so the given aim stands.
		double[][] candidates = guns.alternatives(name, now, SHADOW_MIN_SHARE, SHADOW_CANDIDATES, SHADOW_SPACING);
		if (candidates.length < 2) {
			return aim;
		}
		EngineRobot me = ourEngineState();
		double gunHeading = Angles.fromRobocode(getGunHeadingRadians());
		double best = aim;
		double bestDanger = surfer.dangerWithShot(me, now, now + 1, nextX, nextY, aim, power);
		// A NaN danger for the current aim means no comparison can be made, so the aim is kept.
		if (Double.isNaN(bestDanger)) {
			return aim;
		}
		for (double[] c : candidates) {
			// Each candidate heading is shifted by the same random spread as the main aim, so both
			// are compared on equal terms.
			double heading = c[0] + spread;
			// skip the current aim and candidates the gun cannot reach this turn
			if (Math.abs(Angles.normalizeRelative(heading - aim)) < SHIELD_AIM_TOLERANCE
					|| Math.abs(Angles.normalizeRelative(heading - gunHeading)) > Rules.GUN_TURN_RATE_RADIANS) {
				continue;
			}
			double danger = surfer.dangerWithShot(me, now, now + 1, nextX, nextY, heading, power);
			if (danger < bestDanger) {
				bestDanger = danger;
				best = heading;
			}
		}
		if (best != aim) {
			// The plan is shifted by the chosen heading minus the unspread aim, so the recorded
			// shot matches where the gun will point.
			guns.offsetPlan(name, now, best - (aim - spread));
		}
		return best;
	}

	/** a disabled enemy in a duel is finished by ramming */
	private boolean finishesByRamming(EnemyState target) {
		// Zero energy in a duel means the enemy is disabled.
		return phase() == Phase.DUEL && target.energy() == 0;
	}

	private double bulletPower(EnemyState target, double distance) {
		if (finishesByRamming(target)) {
			return 0;
		}
		// Power depends on the distance, both energies, whether this is a duel, the enemy's hit
		// rate on us and the power of its last shot.
		return BATTLE.power.power(target.name(), distance, target.energy(), getEnergy(),
				phase() == Phase.DUEL, waves.hitRateOnUs(target.name()), waves.lastPower(target.name()));
	}

	private boolean racing(EnemyState target) {
		return phase() == Phase.DUEL && BulletPower.racing(getEnergy(), target.energy());
	}

	/** learns from how our bullet ended */
	private static void bulletEnded(FiredShot shot, String victim) {
		if (shot != null) {
			// The plan target counts as hit only when the reported victim has the same name;
			// misses pass null and so always count as misses.
			BATTLE.power.ended(shot.target(), shot.target().equals(victim));
			BATTLE.hitRates.aimed(shot.target(), shot.target().equals(victim));
		}
	}

	/** whether a teammate closer than the target is near the gun line */
	private boolean teammateInLineOfFire(double targetDistance, long now) {
		double gunHeading = Angles.fromRobocode(getGunHeadingRadians());
		for (World.Teammate t : world.recentTeammates(now, MAX_TEAMMATE_AGE)) {
			double distance = Math.hypot(t.x() - getX(), t.y() - getY());
			double offset = Math.abs(Angles.normalizeRelative(
					Angles.bearing(getX(), getY(), t.x(), t.y()) - gunHeading));
			// Only teammates nearer than the target count, since a bullet stops at the first robot
			// it hits.
			if (distance < targetDistance && offset < Math.atan2(FRIENDLY_FIRE_CLEARANCE, distance)) {
				return true;
			}
		}
		return false;
	}

	private double[] move(EnemyState target, long now) {
		Move m = movement(target, now);
		setAhead(m.distance());
		setTurnRightRadians(m.rightTurn());
		return predictNext(m);
	}

	private Move movement(EnemyState target, long now) {
		Phase phase = phase();
		// In melee and team endgame, movement weighs every known robot, while in a duel the
		// layered surfing and orbit logic below applies.
		if (phase == Phase.MELEE || phase == Phase.TEAM_ENDGAME) {
			// every known robot: enemies with their energy, recent teammates as non-enemies
			List<MeleeMovement.Robot> robots = new ArrayList<>();
			for (EnemyState e : world.enemies()) {
				robots.add(new MeleeMovement.Robot(e.x(), e.y(), e.energy(), true));
			}
			for (World.Teammate t : world.recentTeammates(now, MAX_TEAMMATE_AGE)) {
				// Teammates enter with zero energy and the non-enemy flag.
				robots.add(new MeleeMovement.Robot(t.x(), t.y(), 0, false));
			}
			if (teammatesAlive > 0) {
				// Gang defence is computed only when teammates remain alive.
				meleeMovement.gangDefence(BATTLE.gangs.turn(getX(), getY(), robots));
			}
			meleeMovement.tracing(overlay.painting(now));
			Move m = meleeMovement.command(now, getX(), getY(), Angles.fromRobocode(getHeadingRadians()),
					getEnergy(), robots, waves, ourEngineState());
			if (meleeMovement.logLine() != null) {
				setDebugProperty(MeleeMovement.LOG, meleeMovement.logLine());
			}
			return m;
		}
		boolean ram = finishesByRamming(target);
		if (ram) {
			overlay.state(Trace.State.RAM);
		}
		// The anti-ram check runs only while painting, and only changes the overlay state.
		if (overlay.painting(now) && surfer.antiRam(target.name(), now)) {
			overlay.state(Trace.State.ANTI_RAM);
		}
		// wave surfing first, then gun heat moves, then evasion, otherwise orbit or ram
		Optional<Move> surf = surfer.command(ourEngineState(), now);
		if (surf.isPresent()) {
			return surf.get();
		}
		// When finishing by ramming, the gun-heat and evasion moves are skipped so the robot heads
		// for the disabled enemy.
		Optional<Move> heat = ram ? Optional.empty() : surfer.gunHeatCommand(ourEngineState(), target.name(), now);
		if (heat.isPresent()) {
			return heat.get();
		}
		Optional<Move> evade = ram ? Optional.empty() : surfer.evade(ourEngineState(), target.name(), now);
		if (evade.isPresent()) {
			return evade.get();
		}
		if (!ram) {
			overlay.state(Trace.State.LONG_ORBIT);
		}
		double heading = ram
				? Angles.bearing(getX(), getY(), target.x(), target.y())
				: orbit.desiredHeading(getX(), getY(), target.x(), target.y(), now,
						world.recentTeammates(now, MAX_TEAMMATE_AGE));
		double body = Angles.fromRobocode(getHeadingRadians());
		double right = Angles.robocodeTurn(body, heading);
		// Ramming drives 50 past the target so the robot does not stop short of contact; orbiting
		// asks for 100 each turn.
		double distance = ram ? target.distanceTo(getX(), getY()) + RAM_OVERSHOOT : 100.0;
		// drive backwards rather than turn more than a quarter circle
		if (Math.abs(right) > Math.PI / 2) {
			right = Angles.robocodeTurn(body, heading + Math.PI);
			distance = -distance;
		}
		return new Move(distance, right);
	}

	/** our position after one turn of the given move */
	private double[] predictNext(Move m) {
		EngineRobot me = ourEngineState();
		me.distanceRemaining = m.distance();
		me.bodyTurnRemaining = m.rightTurn();
		// One simulated turn with the remaining distance and turn set from the move gives the
		// position used for aiming and for the team broadcast.
		RobotMotion.move(me, (int) field.width(), (int) field.height(), getGunCoolingRate());
		return new double[] { me.x, me.y };
	}

	/** our current state for the physics simulation */
	private EngineRobot ourEngineState() {
		// A fresh object is built on each call, so callers may change its fields without touching
		// other simulations.
		EngineRobot me = new EngineRobot();
		me.x = getX();
		me.y = getY();
		me.velocity = getVelocity();
		me.bodyHeading = getHeadingRadians();
		me.gunHeading = getGunHeadingRadians();
		me.radarHeading = getRadarHeadingRadians();
		me.gunHeat = getGunHeat();
		me.energy = getEnergy();
		return me;
	}

	public void onScannedRobot(ScannedRobotEvent e) {
		// Scans can arrive before act() in a turn, and the check must see the energy before this
		// turn's handlers change the ledger further.
		if (energyChecked != e.getTime()) {
			checkInactivity(e.getTime());
		}
		// The converted angle is used with cos for x and sin for y, so it is measured from the +x
		// axis.
		double bearing = Angles.fromRobocode(getHeadingRadians() + e.getBearingRadians());
		double x = getX() + e.getDistance() * Math.cos(bearing);
		double y = getY() + e.getDistance() * Math.sin(bearing);
		if (isTeammate(e.getName())) {
			// Scanned teammates update the world and waves but are never treated as targets.
			world.observeTeammate(new World.Teammate(e.getName(), x, y,
					Angles.fromRobocode(e.getHeadingRadians()), e.getVelocity(), e.getEnergy(), e.getTime()));
			waves.teammateSeen(e.getName(), e.getTime(), x, y);
			return;
		}
		EnemySighting sighting = new EnemySighting(e.getName(), x, y,
				Angles.fromRobocode(e.getHeadingRadians()), e.getVelocity(), e.getEnergy(), e.getTime(),
				getRoundNum());
		enemySeen(sighting, true);
		shield.scanned(e.getName(), e.getTime(), x, y, sighting.heading(), e.getVelocity(), e.getEnergy());
		// an energy drop detected as a shot is passed to the shield
		Optional<DetectedShot> shot = energy.scanned(sighting);
		shot.ifPresent(shield::shotDetected);
		if (shot.isPresent() && shielding(e.getName())) {
			trialVerdict(BATTLE.shieldTrial.fired(e.getName()));
		}
		// Queued for the next broadcast in share().
		outbox.sighting(sighting);
	}

	/** every component gets every enemy sighting, ours and the teammates' */
	private void enemySeen(EnemySighting s, boolean ours) {
		// The world is updated first so that meleeScan sees this sighting along with the other
		// known enemies.
		world.observeEnemy(s);
		if (teamRadar != null) {
			teamRadar.scanned(s.name(), s.x(), s.y(), s.time());
		}
		meleeScan(s);
		guns.scanned(s.name(), s.time(), s.x(), s.y(), s.heading(), s.velocity());
		waves.seen(s.name(), s.time(), s.x(), s.y(), s.heading(), s.velocity(), ours);
	}

	/** feeds the melee gun the scan together with the robot nearest the scanned enemy */
	private void meleeScan(EnemySighting s) {
		// The melee gun is fed only during the melee phase.
		if (phase() != Phase.MELEE) {
			return;
		}
		int enemies = enemiesAlive();
		double x = s.x();
		double y = s.y();
		// The search starts from our own position, so we are a candidate too. Example: an enemy
		// scanned at (100,100), us at (500,500) about 566 away, another enemy at (150,100) 50
		// away, so the latter is passed.
		double cx = getX();
		double cy = getY();
		for (EnemyState other : world.enemies()) {
			if (!other.name().equals(s.name())
					&& Math.hypot(other.x() - x, other.y() - y) < Math.hypot(cx - x, cy - y)) {
				cx = other.x();
				cy = other.y();
			}
		}
		for (World.Teammate t : world.recentTeammates(s.time(), MAX_TEAMMATE_AGE)) {
			if (Math.hypot(t.x() - x, t.y() - y) < Math.hypot(cx - x, cy - y)) {
				cx = t.x();
				cy = t.y();
			}
		}
		meleeGun.scanned(s.name(), s.time(), x, y, s.heading(), s.velocity(), cx, cy, enemies);
		if (logsGun()) {
			setDebugProperty(MeleeGunLog.SCAN, MeleeGunLog.scanLine(s.name(), s.time(), x, y,
					s.heading(), s.velocity(), cx, cy, enemies));
		}
	}

	public void onBulletHit(BulletHitEvent e) {
		// Hit bonus is three times the power, so a 2.0 hit adds 6 to the expected energy.
		expectedEnergy += Rules.getBulletHitBonus(e.getBullet().getPower());
		FiredShot shot = inFlight.remove(e.getBullet());
		logMeleeEnd(shot, 'h', e.getName());
		bulletEnded(shot, e.getName());
		// Hitting a teammate counts as a melee-gun miss.
		meleeEnded(shot, !isTeammate(e.getName()));
		waves.ourBulletEnded(e.getBullet());
		if (!isTeammate(e.getName())) {
			// Energy changes caused by our hits are reported so they are not mistaken for enemy
			// shots.
			energy.hitByUs(e.getName(), e.getBullet().getPower(), e.getTime());
			overlay.hitEnemy(e.getTime(), e.getBullet().getPower());
		}
	}

	public void onHitByBullet(HitByBulletEvent e) {
		// Damage is 4 * power plus 2 * (power - 1) above power 1, so a 3.0 bullet removes 16.
		expectedEnergy -= Rules.getBulletDamage(e.getPower());
		if (!isTeammate(e.getName())) {
			EnemyWaves.HitOrigin origin = waves.learnHit(e.getName(), e.getTime(),
					e.getBullet().getX(), e.getBullet().getY(),
					Angles.fromRobocode(e.getHeadingRadians()), e.getPower());
			overlay.hitUs(e.getTime(), e.getBullet().getX(), e.getBullet().getY(),
					e.getName(), e.getPower(), origin);
			energy.hitUs(e.getName(), e.getPower(), e.getTime());
			shield.hitByBullet(e.getName(), e.getTime(), e.getBullet().getX(), e.getBullet().getY(),
					Angles.fromRobocode(e.getHeadingRadians()), e.getPower());
			// Damage taken while shielding is charged to this enemy's shield trial.
			if (shielding(e.getName())) {
				trialVerdict(BATTLE.shieldTrial.hit(e.getName(), Rules.getBulletDamage(e.getPower())));
			}
		}
	}

	public void onBulletMissed(BulletMissedEvent e) {
		// A miss is an ended shot with no victim, so it teaches the power and hit-rate learning a
		// miss.
		FiredShot shot = inFlight.remove(e.getBullet());
		logMeleeEnd(shot, 'm', null);
		bulletEnded(shot, null);
		meleeEnded(shot, false);
	}

	/** only the melee gun's shots feed the melee hit rate */
	private static void meleeEnded(FiredShot shot, boolean hitEnemy) {
		if (shot != null && shot.melee()) {
			// Shots from the virtual guns do not touch the melee hit rate.
			BATTLE.hitRates.melee(hitEnemy);
		}
	}

	/** how: h(it), m(iss), b(ullet hit bullet) */
	private void logMeleeEnd(FiredShot shot, char how, String robot) {
		if (shot != null && shot.melee() && logsGun()) {
			setDebugProperty(MeleeGunLog.END, MeleeGunLog.endLine(shot.planTime(), how, robot));
		}
	}

	public void onBulletHitBullet(BulletHitBulletEvent e) {
		// A shot-down bullet is neither hit nor miss for the learning; instead the guns are told
		// which plan it came from.
		FiredShot shot = inFlight.remove(e.getBullet());
		if (shot != null) {
			guns.shotDown(shot.target(), shot.planTime());
		}
		logMeleeEnd(shot, 'b', e.getHitBullet().getName());
		waves.ourBulletEnded(e.getBullet());
		// a shot-down enemy bullet reveals its wave
		if (!isTeammate(e.getHitBullet().getName())) {
			waves.bulletHitBullet(e.getHitBullet().getName(), e.getTime(),
					e.getHitBullet().getX(), e.getHitBullet().getY(),
					Angles.fromRobocode(e.getHitBullet().getHeadingRadians()), e.getHitBullet().getPower());
			shield.bulletHitBullet(e.getHitBullet().getName(), e.getTime(),
					e.getHitBullet().getX(), e.getHitBullet().getY(),
					Angles.fromRobocode(e.getHitBullet().getHeadingRadians()), e.getHitBullet().getPower());
			if (shielding(e.getHitBullet().getName())) {
				trialVerdict(BATTLE.shieldTrial.shotDown(e.getHitBullet().getName()));
			}
		}
	}

	public void onHitRobot(HitRobotEvent e) {
		// A robot collision costs each robot 0.6 energy, entered in the ledger so the inactivity
		// check stays exact.
		expectedEnergy -= 0.6;
		if (!isTeammate(e.getName())) {
			energy.rammed(e.getName(), e.getTime());
		}
	}

	public void onHitWall(HitWallEvent e) {
		// Wall damage depends on speed and is not entered in the ledger, so this flag makes the
		// next check skip that turn.
		hitWall = true;
	}

	public void onPaint(Graphics2D g) {
		// onPaint can be called before run() has built the overlay.
		if (overlay != null) {
			overlay.paint(g, getTime(), getX(), getY(), getEnergy(), BATTLE.kind, phase(),
					enemiesAlive(), getName(), radarTurn, inFlight.keySet());
		}
	}

	public void onKeyPressed(KeyEvent e) {
		Overlay.key(e.getKeyChar());
	}

	public void onMessageReceived(MessageEvent e) {
		// Packets from an earlier round are dropped, as are messages of any other type.
		if (!(e.getMessage() instanceof TeamPacket packet) || packet.state().round() != getRoundNum()) {
			// only packets of this round count
			return;
		}
		TeammateState s = packet.state();
		world.teammateReported(s);
		overlay.teammateReported(s.name(), s.time(), s.painted());
		// Teammates report their predicted position and radar heading for the next turn, hence
		// time + 1.
		teamRadar.reported(new TeamRadar.Watcher(s.name(), s.nextX(), s.nextY(),
				s.nextRadarHeading(), s.time() + 1));
		waves.teammateSeen(s.name(), s.time() + 1, s.nextX(), s.nextY());
		for (EnemySighting sighting : packet.sightings()) {
			// Sightings of robots already dead are skipped so they do not come back into the world
			// model.
			if (world.dead(sighting.name())) {
				continue;
			}
			// Sightings from teammates go through the same path as ours, marked as not ours for
			// the waves.
			enemySeen(sighting, false);
			energy.scanned(sighting);
		}
		for (TeamEvent event : packet.events()) {
			energy.reported(event);
		}
		for (TeamShot shot : packet.shots()) {
			// Our receive time is passed along so waves can place a teammate bullet relative to
			// when we learned of it.
			waves.teammateFired(shot.shooter(), shot.fireTime(), shot.x(), shot.y(),
					shot.heading(), shot.power(), e.getTime());
			overlay.teamShot(shot, e.getTime());
		}
	}

	public void onRobotDeath(RobotDeathEvent e) {
		if (isTeammate(e.getName())) {
			// Only teammates are counted here; enemies leave the count through getOthers().
			teammatesAlive--;
		}
		world.robotDied(e.getName());
		if (teamRadar != null) {
			teamRadar.died(e.getName());
		}
		guns.robotDied(e.getName());
		meleeGun.robotDied(e.getName());
		if (logsGun()) {
			setDebugProperty(MeleeGunLog.DEATH, e.getName());
		}
		waves.robotDied(e.getName());
	}
}
