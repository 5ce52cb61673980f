package cz.evrovo;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import robocode.BattleResults;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A duel against a rammer whose close shots soon make the shield trial drop it: from then on Ogi
 * fights it with its guns and movement. The battle's debug properties are read from the engine.
 */
class UnshieldedDuelIT {

	private static Arena.Battle battle;

	@BeforeAll
	static void fight() {
		battle = Arena.run("cz.evrovo.Ogi 0.1,sample.RamFire", 10, 800, 600);
	}

	@Test
	void dropsTheShieldAndWinsWithItsGuns() {
		assertEquals(1, battle.values("cz.evrovo.Ogi", "shieldTrial").size());
		BattleResults ogi = battle.result("cz.evrovo.Ogi 0.1");
		assertTrue(ogi.getFirsts() >= 6, "rounds won " + ogi.getFirsts());
		assertTrue(ogi.getBulletDamage() > 0);
	}

	@Test
	void setsTheDefaultDebugPropertiesInTheirFormat() {
		assertFalse(battle.values("cz.evrovo.Ogi", "cpu").isEmpty());
		assertTrue(battle.values("cz.evrovo.Ogi", "cpu").stream().allMatch(v -> v.matches("\\d+")));
		assertTrue(battle.values("cz.evrovo.Ogi", "shield").stream()
				.allMatch(v -> v.matches("\\d+ (down|hit) \\w+ model \\d+ margin .* share [\\d.]+ \\S+")));
		assertTrue(battle.values("cz.evrovo.Ogi", "shieldTrial").get(0)
				.matches("dropped damage [\\d.]+ shots \\d+ lost \\d+ down \\d+ hit \\d+"));
		List<String> gun = battle.values("cz.evrovo.Ogi", "gun");
		assertFalse(gun.isEmpty());
		// time, fired, chosen gun, five aims, origin, reference, direction, power, data, five hit rates, target
		assertTrue(gun.stream().allMatch(v -> v.matches("\\d+,[01],[0-4](,[^,]+){16},sample\\.RamFire")), gun.get(0));
	}
}
