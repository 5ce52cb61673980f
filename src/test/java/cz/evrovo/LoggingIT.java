package cz.evrovo;

import java.util.List;

import cz.evrovo.ogi.gun.GunLog;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A team of LoggingOgi, which turns the logs on, in a melee against sample robots: every log
 * appears, a gunshot line reads back, fired() is called, and the teammates' packets arrive.
 */
class LoggingIT {

	@Test
	void logsWhenASubclassTurnsThemOn() {
		Arena.Battle battle = Arena.run("cz.evrovo.bots.LoggingTeam*,sample.SpinBot,sample.Tracker,sample.Crazy", 2, 800, 600);
		String robot = "cz.evrovo.bots.LoggingOgi";
		for (String key : List.of("gunshot", "gunpass", "meleescan", "meleeaim", "meleefire", "meleeend",
				"meleedeath", "meleemove", "fired")) {
			assertFalse(battle.values(robot, key).isEmpty(), key);
		}
		String line = battle.values(robot, "gunshot").get(0);
		GunLog.LoggedShot shot = GunLog.shot(line);
		assertEquals(Long.parseLong(line.substring(0, line.indexOf(','))), shot.shot().time());
		assertTrue(line.endsWith("," + shot.shot().target()) && shot.shot().target().startsWith("sample."));
		assertTrue(shot.aloneLogged());
		String[] packets = battle.values(robot, "packets").stream().reduce((a, b) -> b).orElse("0 0 0 0").split(" ");
		for (String count : packets) {
			assertTrue(Integer.parseInt(count) > 0, String.join(" ", packets));
		}
	}
}
