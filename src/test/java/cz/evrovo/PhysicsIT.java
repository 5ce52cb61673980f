/*
 * Runs PhysicsProbe against SpinBot for five rounds and checks the counts it reports in its
 * "physics" property.
 */
package cz.evrovo;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** RobotMotion against the engine's own turns, through the PhysicsProbe robot. */
class PhysicsIT {

	@Test
	void predictsEveryTurnTheEngineMoves() {
		Arena.Battle battle = Arena.run("cz.evrovo.bots.PhysicsProbe*,sample.SpinBot", 5, 800, 600);
		List<String> physics = battle.values("cz.evrovo.bots.PhysicsProbe", "physics");
		// The probe's counters are static and only grow, so the last recorded value holds the
		// battle's totals.
		String[] last = physics.get(physics.size() - 1).split(" ");
		assertTrue(Integer.parseInt(last[0]) > 1000, "turns checked " + last[0]);
		assertTrue(Integer.parseInt(last[1]) > 0, "wall hits checked " + last[1]);
		// No mismatch may remain. On failure, the mismatches the probe printed become the message.
		assertEquals("0", last[2], battle.output("cz.evrovo.bots.PhysicsProbe"));
	}
}
