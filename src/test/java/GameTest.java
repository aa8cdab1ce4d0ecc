/*
 * Starts GameMIDlet once in MicroEmulator's Headless. Each test then gets a fresh BattleScreen,
 * which is painted directly onto an off-screen 128 by 160 image one frame per call, with keys
 * pressed and released around each paint.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's Headless once, then drives a new screen frame by frame.
 */
public abstract class GameTest {

	/**
	 * SOFT_LEFT and SOFT_RIGHT are the codes Screen maps to 17 and 18; the rest go through
	 * getGameAction.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	// What the started program shows, before any test ends it
	static final Object STARTED;

	static {
		Headless.main(new String[] { "--appclassloader", "system", "GameMIDlet" });
		// setCurrent takes effect on the emulator's event thread
		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Waits up to 100 times 50 ms, five seconds, for the opening screen to appear.
		for (int i = 0; i < 100 && display.getCurrent() == null; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		STARTED = display.getCurrent();
	}

	final Graphics graphics = Image.createImage(128, 160).getGraphics();
	BattleScreen screen;

	/**
	 * The program as it starts on a phone with no save, or with the save left by the test.
	 */
	BattleScreen restart(boolean keepSave) throws Exception {
		if (!keepSave) {
			try {
				RecordStore.deleteRecordStore("save");
			} catch (Exception e) {
			}
		}
		// The shared arrays are static and outlive each test, so they go back to their starting
		// values before the constructor reads the save.
		GameUtil.settings = new byte[2];
		GameUtil.saveData = new int[] { 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 1 };
		return screen = new BattleScreen(new GameMIDlet());
	}

	/**
	 * One frame with key pressed (0 none) and released after it.
	 */
	void frame(int key) {
		if (key != 0) {
			screen.keyPressed(key);
		}
		// The press lands before the paint so wasKeyPressed sees it, and the release comes after.
		frames(1);
		if (key != 0) {
			screen.keyReleased(key);
		}
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			GameUtil.frameCount++;
			screen.paint(graphics);
		}
	}

	/**
	 * A new game from the menu, then level levelProgress + 1 from the sea map, loaded and started.
	 */
	void startBattle(int levelProgress) throws Exception {
		restart(false);
		screen.screenState = 3;
		frame(SELECT);
		// SELECT on menu item 0 starts a new game at the sea map; levelProgress is then set
		// directly, skipping the cleared-level check.
		screen.levelProgress = (byte) levelProgress;
		sail();
	}

	/**
	 * From the sea map: the chosen level loaded and started.
	 */
	void sail() {
		frame(SELECT);
		// 14 frames of loading, then the start delay of 10
		frames(24);
		frame(SELECT);
	}
}
