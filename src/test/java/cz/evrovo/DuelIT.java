package cz.evrovo;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The duel of battles/duel.battle: the built jar loads, shoots the enemy's bullets down and wins. */
class DuelIT {

	@Test
	void shieldsAgainstARobotThatFiresALotAndWins() throws IOException {
		Arena.Battle battle = Arena.run(Paths.get("battles", "duel.battle"));
		int won = battle.result("cz.evrovo.Ogi 0.1").getFirsts();
		assertTrue(won >= 7, "rounds won " + won);
		assertTrue(battle.values("cz.evrovo.Ogi", "shield").stream().anyMatch(s -> s.matches("\\d+ down shot .*")),
				"no bullet shot down");
	}
}
