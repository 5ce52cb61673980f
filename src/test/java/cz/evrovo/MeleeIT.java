/*
 * Runs the melee battle file through Arena and checks that the Ogi entry leads the final results
 * and wins at least five rounds.
 */
package cz.evrovo;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The melee of battles/melee.battle: Ogi against six sample robots places first. */
class MeleeIT {

	@Test
	void placesFirstAgainstSixSampleRobots() throws IOException {
		Arena.Battle battle = Arena.run(Paths.get("battles", "melee.battle"));
		// The results are the engine's sorted results, so index 0 is the overall winner.
		assertEquals("cz.evrovo.Ogi 0.1", battle.results[0].getTeamLeaderName());
		int won = battle.result("cz.evrovo.Ogi 0.1").getFirsts();
		assertTrue(won >= 5, "rounds won " + won);
	}
}
