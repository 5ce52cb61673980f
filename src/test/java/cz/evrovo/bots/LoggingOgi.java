package cz.evrovo.bots;

import cz.evrovo.Ogi;
import cz.evrovo.ogi.gun.VirtualGuns;
import cz.evrovo.ogi.team.TeamPacket;

import robocode.Bullet;
import robocode.MessageEvent;

/**
 * Ogi with its gun and movement logs on. It sets the debug property "fired" to the shots handed to
 * fired() so far, and "packets" to the teammates' packets received so far with the sightings,
 * shots and events in them.
 */
public class LoggingOgi extends Ogi {

	private static int fired;
	private static final int[] packets = new int[4];

	protected boolean logsGun() {
		return true;
	}

	protected void fired(Bullet bullet, VirtualGuns.Plan plan) {
		setDebugProperty("fired", Integer.toString(++fired));
	}

	public void onMessageReceived(MessageEvent e) {
		if (e.getMessage() instanceof TeamPacket p) {
			packets[0]++;
			packets[1] += p.sightings().size();
			packets[2] += p.shots().size();
			packets[3] += p.events().size();
			setDebugProperty("packets", packets[0] + " " + packets[1] + " " + packets[2] + " " + packets[3]);
		}
		super.onMessageReceived(e);
	}
}
