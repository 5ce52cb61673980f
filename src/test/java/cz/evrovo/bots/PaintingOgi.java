package cz.evrovo.bots;

import cz.evrovo.Ogi;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

import robocode.StatusEvent;

/**
 * Ogi doing the UI's part itself, as Robocode's battle view does once painting is turned on: each
 * turn it paints its overlay into an offscreen image and sets the debug property "painted" to the
 * pixels drawn. Every 25 turns it paints again with the info glance toggled by its key 'i', and
 * sets "keyed" to the pixels drawn without and then with the key pressed.
 */
public class PaintingOgi extends Ogi {

	private BufferedImage image;

	public void onStatus(StatusEvent e) {
		super.onStatus(e);
		if (image == null) {
			image = new BufferedImage((int) getBattleFieldWidth(), (int) getBattleFieldHeight(),
					BufferedImage.TYPE_INT_RGB);
		}
		int drawn = paint();
		setDebugProperty("painted", Integer.toString(drawn));
		if (e.getTime() % 25 == 0) {
			press('i');
			setDebugProperty("keyed", drawn + " " + paint());
			press('i');
		}
	}

	private void press(char key) {
		onKeyPressed(new KeyEvent(new Component() {}, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_UNDEFINED, key));
	}

	/** paints the overlay on a cleared image; the pixels drawn */
	private int paint() {
		Graphics2D g = image.createGraphics();
		onPaint(g);
		g.dispose();
		int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
		int drawn = 0;
		for (int p : pixels) {
			drawn += p == 0 ? 0 : 1;
		}
		Arrays.fill(pixels, 0);
		return drawn;
	}
}
