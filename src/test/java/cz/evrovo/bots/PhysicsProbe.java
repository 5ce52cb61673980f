package cz.evrovo.bots;

import cz.evrovo.ogi.physics.EngineRobot;
import cz.evrovo.ogi.physics.RobotMotion;

import java.util.Random;

import robocode.AdvancedRobot;
import robocode.BulletHitEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.SkippedTurnEvent;
import robocode.util.Utils;

/**
 * Drives and turns at random and predicts each next turn of its own with RobotMotion.move from its getters;
 * sets the debug property "physics" to "turns checked, wall hits checked, mismatches" and prints
 * each mismatch.
 */
public class PhysicsProbe extends AdvancedRobot {

	private final Random random = new Random();
	/** an event this turn that the prediction does not model */
	private boolean disturbed;
	private boolean hitWall;
	/** a collision this turn; the engine holds the body's turn on the next one */
	private boolean collided;
	private static int checked;
	private static int walls;
	private static int mismatches;
	/** the last turn's mismatch, not counted if the engine reports a skipped turn right after it */
	private String pending;
	private boolean skipped;

	public void run() {
		while (true) {
			steer();
			boolean fired = getGunHeat() == 0 && random.nextInt(8) == 0 && setFireBullet(0.1 + random.nextDouble()) != null;
			EngineRobot predicted = state();
			RobotMotion.move(predicted, (int) getBattleFieldWidth(), (int) getBattleFieldHeight(), getGunCoolingRate());
			long time = getTime();
			// a disabled robot (energy 0) does not move
			disturbed = fired || collided || getEnergy() == 0;
			collided = false;
			hitWall = false;
			execute();
			if (pending != null && !skipped) {
				mismatches++;
				out.println(pending);
			}
			pending = null;
			skipped = false;
			// At a round's first turn the status can still hold a shot ordered in the last round.
			if (time > 0 && getTime() == time + 1 && !disturbed && !collided && getEnergy() > 0) {
				compare(predicted);
			}
			setDebugProperty("physics", checked + " " + walls + " " + mismatches);
		}
	}

	/** new random orders now and then: drive, turn, reverse, stop short, adjust flags */
	private void steer() {
		if (random.nextInt(6) == 0) {
			setAhead((random.nextDouble() - 0.5) * (random.nextBoolean() ? 600 : 20));
		}
		if (random.nextInt(5) == 0) {
			setTurnRightRadians((random.nextDouble() - 0.5) * 2 * Math.PI);
		}
		if (random.nextInt(4) == 0) {
			setTurnGunRightRadians((random.nextDouble() - 0.5) * 2 * Math.PI);
		}
		if (random.nextInt(4) == 0) {
			setTurnRadarRightRadians((random.nextDouble() - 0.5) * 4 * Math.PI);
		}
		if (random.nextInt(20) == 0) {
			// a turn that ends a hair off a quarter turn, where the engine snaps the body onto it
			double quarter = random.nextInt(4) * Math.PI / 2 + (random.nextDouble() - 0.5) * 4e-5;
			setTurnRightRadians(Utils.normalRelativeAngle(quarter - getHeadingRadians()));
			setTurnGunRightRadians(Utils.normalRelativeAngle(quarter - getGunHeadingRadians()));
		}
		if (random.nextInt(30) == 0) {
			setAdjustGunForRobotTurn(random.nextBoolean());
			setAdjustRadarForGunTurn(random.nextBoolean());
			setAdjustRadarForRobotTurn(random.nextBoolean());
		}
	}

	private EngineRobot state() {
		EngineRobot r = new EngineRobot();
		r.x = getX();
		r.y = getY();
		r.velocity = getVelocity();
		r.bodyHeading = getHeadingRadians();
		r.gunHeading = getGunHeadingRadians();
		r.radarHeading = getRadarHeadingRadians();
		r.gunHeat = getGunHeat();
		r.energy = getEnergy();
		r.distanceRemaining = getDistanceRemaining();
		r.bodyTurnRemaining = getTurnRemainingRadians();
		r.gunTurnRemaining = getGunTurnRemainingRadians();
		r.radarTurnRemaining = getRadarTurnRemainingRadians();
		r.adjustGunForBodyTurn = isAdjustGunForRobotTurn();
		r.adjustRadarForGunTurn = isAdjustRadarForGunTurn();
		r.adjustRadarForBodyTurn = isAdjustRadarForRobotTurn();
		return r;
	}

	private void compare(EngineRobot p) {
		checked++;
		EngineRobot now = state();
		StringBuilder wrong = new StringBuilder();
		check(wrong, "x", p.x, now.x);
		check(wrong, "y", p.y, now.y);
		check(wrong, "velocity", p.velocity, now.velocity);
		check(wrong, "bodyHeading", p.bodyHeading, now.bodyHeading);
		check(wrong, "gunHeading", p.gunHeading, now.gunHeading);
		check(wrong, "radarHeading", p.radarHeading, now.radarHeading);
		check(wrong, "bodyTurnRemaining", p.bodyTurnRemaining, now.bodyTurnRemaining);
		check(wrong, "gunTurnRemaining", p.gunTurnRemaining, now.gunTurnRemaining);
		check(wrong, "radarTurnRemaining", p.radarTurnRemaining, now.radarTurnRemaining);
		// An over-driven robot coming to rest has its distance cleared by a flag the getters do not show.
		if (!(p.velocity == 0 && now.distanceRemaining == 0)) {
			check(wrong, "distanceRemaining", p.distanceRemaining, now.distanceRemaining);
		}
		if (p.gunHeat != now.gunHeat) {
			wrong.append(" gunHeat ").append(p.gunHeat).append(" != ").append(now.gunHeat);
		}
		if (hitWall) {
			walls++;
			check(wrong, "energy", p.energy, now.energy);
		}
		if (wrong.length() > 0) {
			pending = "turn " + getTime() + ":" + wrong;
		}
	}

	private static void check(StringBuilder wrong, String name, double predicted, double actual) {
		if (!(Math.abs(predicted - actual) < 1e-9)) {
			wrong.append(' ').append(name).append(' ').append(predicted).append(" != ").append(actual);
		}
	}

	/** a robot late for a turn has its orders applied a turn late */
	public void onSkippedTurn(SkippedTurnEvent e) {
		skipped = true;
	}

	public void onHitWall(HitWallEvent e) {
		hitWall = true;
	}

	public void onHitRobot(HitRobotEvent e) {
		collided = true;
	}

	public void onHitByBullet(HitByBulletEvent e) {
		disturbed = true;
	}

	public void onBulletHit(BulletHitEvent e) {
		disturbed = true;
	}
}
