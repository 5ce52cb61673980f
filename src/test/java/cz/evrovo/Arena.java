package cz.evrovo;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IDebugProperty;
import robocode.control.snapshot.IRobotSnapshot;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs battles headless in the real engine (Debian's robocode) from one working folder under
 * target/: the engine's sample robots, the built robot jar, and loose copies of the robot's classes
 * beside the test robots in cz.evrovo.bots.
 */
final class Arena {

	private static final Path ENGINE_HOME = Paths.get("/usr/share/games/robocode");
	private static RobocodeEngine engine;

	private Arena() {
	}

	/** the battle a battle file describes */
	static Battle run(Path battleFile) throws IOException {
		Properties p = new Properties();
		try (InputStream in = Files.newInputStream(battleFile)) {
			p.load(in);
		}
		return run(p.getProperty("robocode.battle.selectedRobots"),
				Integer.parseInt(p.getProperty("robocode.battle.numRounds")),
				Integer.parseInt(p.getProperty("robocode.battleField.width")),
				Integer.parseInt(p.getProperty("robocode.battleField.height")),
				Long.parseLong(p.getProperty("robocode.battle.rules.inactivityTime")),
				Double.parseDouble(p.getProperty("robocode.battle.gunCoolingRate")));
	}

	static Battle run(String robots, int rounds, int width, int height) {
		return run(robots, rounds, width, height, 450, 0.1);
	}

	private static Battle run(String robots, int rounds, int width, int height, long inactivityTime,
			double coolingRate) {
		RobotSpecification[] specs = engine().getLocalRepository(robots);
		// A robot the engine cannot load is left out of the list, not reported.
		for (String name : robots.replace("*", "").split(",")) {
			assertTrue(Arrays.stream(specs).anyMatch(r -> r.getNameAndVersion().replace("*", "").startsWith(name)
					|| r.getTeamId() != null && r.getTeamId().startsWith(name)), name + " not found");
		}
		Battle battle = new Battle();
		engine.addBattleListener(battle);
		try {
			engine.runBattle(new BattleSpecification(rounds, inactivityTime, coolingRate,
					new BattlefieldSpecification(width, height), specs), true);
		} finally {
			engine.removeBattleListener(battle);
		}
		return battle;
	}

	private static synchronized RobocodeEngine engine() {
		if (engine == null) {
			try {
				Path home = Paths.get("target", "arena").toAbsolutePath();
				copy(ENGINE_HOME.resolve("config"), home.resolve("config"));
				copy(ENGINE_HOME.resolve("robots"), home.resolve("robots"));
				copy(Paths.get("target", "classes"), home.resolve("robots"));
				copy(Paths.get("target", "test-classes", "cz", "evrovo", "bots"),
						home.resolve("robots").resolve("cz").resolve("evrovo").resolve("bots"));
				try (Stream<Path> jars = Files.list(Paths.get("target"))) {
					for (Path jar : (Iterable<Path>) jars.filter(j -> j.toString().endsWith(".jar"))::iterator) {
						Files.copy(jar, home.resolve("robots").resolve(jar.getFileName()),
								StandardCopyOption.REPLACE_EXISTING);
					}
				}
				// Java2D starts a thread and its fonts look up the host on first use, which the robot
				// sandbox forbids; the UI has done both before a robot paints.
				Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
				g.drawString("Ogi", 0, 0);
				g.dispose();
				engine = new RobocodeEngine(home.toFile());
				engine.setVisible(false);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return engine;
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path f : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(f).toString());
				if (Files.isDirectory(f)) {
					Files.createDirectories(target);
				} else {
					Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** what a battle showed: results, and per robot its debug properties and output */
	static final class Battle extends BattleAdaptor {
		BattleResults[] results = new BattleResults[0];
		/** robot name to key to every value set, a repeated value once */
		private final Map<String, Map<String, List<String>>> debug = new LinkedHashMap<>();
		private final Map<String, StringBuilder> output = new HashMap<>();
		/** per team, the bullets (round and id) that hit a robot of another team, and of its own */
		final Map<String, Set<String>> hits = new HashMap<>();
		final Map<String, Set<String>> friendlyHits = new HashMap<>();

		@Override
		public void onTurnEnded(TurnEndedEvent e) {
			IRobotSnapshot[] robots = e.getTurnSnapshot().getRobots();
			for (IBulletSnapshot b : e.getTurnSnapshot().getBullets()) {
				if (b.getState() == BulletState.HIT_VICTIM) {
					IRobotSnapshot owner = robots[b.getOwnerIndex()];
					// a bullet shows HIT_VICTIM for one turn or more: counted once by round, owner and id
					(owner.getTeamIndex() == robots[b.getVictimIndex()].getTeamIndex() ? friendlyHits : hits)
							.computeIfAbsent(owner.getTeamName(), k -> new HashSet<>())
							.add(e.getTurnSnapshot().getRound() + ":" + b.getOwnerIndex() + ":" + b.getBulletId());
				}
			}
			for (IRobotSnapshot r : robots) {
				Map<String, List<String>> keys = debug.computeIfAbsent(r.getName(), k -> new HashMap<>());
				for (IDebugProperty p : r.getDebugProperties()) {
					List<String> values = keys.computeIfAbsent(p.getKey(), k -> new ArrayList<>());
					if (p.getValue() != null && (values.isEmpty() || !values.get(values.size() - 1).equals(p.getValue()))) {
						values.add(p.getValue());
					}
				}
				output.computeIfAbsent(r.getName(), k -> new StringBuilder()).append(r.getOutputStreamSnapshot());
			}
		}

		@Override
		public void onBattleCompleted(BattleCompletedEvent e) {
			results = e.getSortedResults();
		}

		/** the values of a debug property over all robots whose name starts with the prefix */
		List<String> values(String robot, String key) {
			List<String> all = new ArrayList<>();
			debug.forEach((name, keys) -> {
				if (name.startsWith(robot)) {
					all.addAll(keys.getOrDefault(key, List.of()));
				}
			});
			return all;
		}

		String output(String robot) {
			StringBuilder all = new StringBuilder();
			output.forEach((name, text) -> {
				if (name.startsWith(robot)) {
					all.append(text);
				}
			});
			return all.toString();
		}

		/** the result of the robot or team whose name starts with the prefix */
		BattleResults result(String robot) {
			for (BattleResults r : results) {
				if (r.getTeamLeaderName().startsWith(robot)) {
					return r;
				}
			}
			throw new AssertionError(robot + " has no result");
		}
	}
}
