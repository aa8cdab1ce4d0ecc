/*
 * Holds the state every screen shares: the two settings and the saved progress, which Screen
 * writes to and reads from the record store in that order. Also supplies random numbers and
 * outlined text.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameUtil {

	/**
	 * 0 sound: 0 on, 1 off; 1 difficulty: 0 easy, 1 normal, 2 hard
	 */
	public static byte[] settings = new byte[2];

	/**
	 * 0 ship, 1 cannon (-1 none), 2 ship health, 3 reload upgrade, 4 coins in hundreds, 5 to 9
	 * levels 1 to 5 cleared, 10 is 1 when there is no game to continue
	 */
	public static int[] saveData = { 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 1 };

	public static int enemyHp, frameCount;

	private static final Random random = new Random();

	/**
	 * A number from min to max, both included.
	 */
	public static int random(int min, int max) {
		// nextRandom is never negative, so the modulo gives 0 to max - min, and random(3, 5) adds
		// 0, 1 or 2 to 3.
		return min + nextRandom() % (max - min + 1);
	}

	public static int nextRandom() {
		return random.nextInt() >>> 1;
	}

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Draws s in colour over a one-pixel outline.
	 */
	public static void drawText(Graphics g, String s, int x, int y, int colour, int outline, int anchor) {
		// The four shifted outline copies go first so the centred copy in colour lands on top.
		g.setColor(outline);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(colour);
		g.drawString(s, x, y, anchor);
	}
}
