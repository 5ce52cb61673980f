/*
 * Runs the team battle file, then checks that the Ogi team wins at least seven rounds and that its
 * hits on teammates stay well under its hits on enemies.
 */
package cz.evrovo;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The team battle of battles/team.battle: the Ogi team beats sampleteam.MyFirstTeam and rarely hits its own. */
class TeamIT {

	@Test
	void beatsTheSampleTeamWithoutShootingItsOwn() throws IOException {
		Arena.Battle battle = Arena.run(Paths.get("battles", "team.battle"));
		int won = battle.result("cz.evrovo.OgiTeam 0.1").getFirsts();
		assertTrue(won >= 7, "rounds won " + won);
		// Arena keys hits by the owner's team name as the snapshots give it, which carries this
		// suffix.
		String team = "cz.evrovo.OgiTeam 0.1 (1)";
		int hits = battle.hits.getOrDefault(team, Set.of()).size();
		int own = battle.friendlyHits.getOrDefault(team, Set.of()).size();
		// The limit uses integer division: 25 hits give 2, so at most one friendly hit passes.
		assertTrue(hits > 0 && own < hits / 10, own + " of " + hits + " hits on teammates");
	}
}
