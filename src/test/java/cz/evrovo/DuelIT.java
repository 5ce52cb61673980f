package cz.evrovo;

import org.junit.jupiter.api.Test;

import robocode.BattleResults;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The built jar loads in the engine, fights and wins a duel. */
class DuelIT {

	@Test
	void builtRobotWinsADuel() {
		Arena.Battle battle = Arena.run("cz.evrovo.Ogi 0.1,sample.Tracker", 5, 800, 600);
		BattleResults ogi = battle.result("cz.evrovo.Ogi 0.1");
		assertTrue(ogi.getFirsts() >= 3, "rounds won " + ogi.getFirsts());
		assertTrue(ogi.getBulletDamage() > 0);
	}
}
