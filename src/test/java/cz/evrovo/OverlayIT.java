/*
 * Runs PaintingOgi against SpinBot for two rounds on an 800 by 600 field and checks the pixel
 * counts it reports from painting its own overlay.
 */
package cz.evrovo;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The debug overlay painted by the robot's own feed into an offscreen image, through PaintingOgi. */
class OverlayIT {

	@Test
	void drawsAndAKeyTurnsAGlanceOff() {
		Arena.Battle battle = Arena.run("cz.evrovo.bots.PaintingOgi*,sample.SpinBot", 2, 800, 600);
		String robot = "cz.evrovo.bots.PaintingOgi";
		assertTrue(battle.values(robot, "painted").stream().anyMatch(p -> Integer.parseInt(p) > 0));
		List<String> keyed = battle.values(robot, "keyed");
		assertFalse(keyed.isEmpty());
		// Each keyed value is "without with". Pressing 'i' must draw fewer pixels at least once,
		// as in "1200 900".
		assertTrue(keyed.stream().map(k -> k.split(" "))
				.anyMatch(k -> Integer.parseInt(k[1]) < Integer.parseInt(k[0])), keyed.toString());
		// Exception text in the robot's output fails the test even when pixels were drawn.
		assertFalse(battle.output(robot).contains("Exception"), battle.output(robot));
	}
}
