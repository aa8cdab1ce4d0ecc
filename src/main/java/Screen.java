/*
 * Drives the screens around the battle as a state machine on one canvas. The loop thread repaints
 * every 50 ms, and each drawStateN method handles screenState N for one frame: it reads that
 * frame's key from keyPressed, draws, and moves on through switchScreen. Settings and saveData
 * live in GameUtil; the constructor reads them and saveProgress writes them after each change
 * worth keeping. Shops charge saveData[4] in hundreds of coins, and leaving screenState 4 stops
 * the battle music.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The screens around the battle, the keys, the loop, the save and the music.
 */
public abstract class Screen extends Canvas implements Runnable {

	/**
	 * 12 opening, 3 menu, 11 settings, 6 help, 7 about, 18 exit, 17 sea map, 1 loading, 4 battle,
	 * 9 pause, 10 win, 14 lose, 5 harbour, 16 ships, 15 cannons, 8 repair, 13 reload upgrade
	 */
	public byte screenState = 12;
	public int keyPressed;
	private int heldKey;
	public byte level = 1, levelProgress, loadStep, transitionTimer, harbourChoice, menuChoice;
	public boolean[] levelCleared = new boolean[5];
	public boolean roundOver, restartFlag, loadDone;
	public Image rankImage, resultImage;
	public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private final GameMIDlet midlet;
	private Player player;

	private static final String[] MENU = { "开始游戏", "继续游戏", "游戏设置", "游戏帮助", "关于游戏", "退出游戏" };
	private static final String[] HARBOUR = { "出海作战", "购买战舰", "购买火炮", "修理战舰", "加快装填", "返回菜单" };
	private static final String[] DIFFICULTY = { "简单", "普通", "困难" };
	private static final String[] LEVELS = { "第一关", "第二关", "第三关", "第四关", "第五关" };
	// Prices in hundreds of coins
	private static final int[] SHIP_PRICES = { 20, 40, 80, 120 }, CANNON_PRICES = { 4, 10, 20, 30 };

	public Screen(GameMIDlet midlet) {
		this.midlet = midlet;
		try {
			// The read order must match saveProgress: two setting bytes, then saveData's eleven
			// ints, 46 bytes in all. A read that fails partway keeps the values already copied.
			RecordStore store = RecordStore.openRecordStore("save", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			in.readFully(GameUtil.settings);
			for (int i = 0; i < GameUtil.saveData.length; i++) {
				GameUtil.saveData[i] = in.readInt();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// no save yet: the defaults stand
		}
	}

	protected void keyPressed(int code) {
		// keyPressed keeps the raw code for wasKeyPressed, and heldKey keeps the mapped key for
		// isKeyDown.
		keyPressed = code;
		heldKey = gameKey(code);
	}

	/**
	 * MicroEmulator can deliver a release after the next key's press, so only the held key's
	 * own release clears it.
	 */
	protected void keyReleased(int code) {
		if (gameKey(code) == heldKey) {
			heldKey = 0;
		}
	}

	private int gameKey(int code) {
		// Soft keys have no game action, so -6 and -7 become 17 and 18 before getGameAction maps
		// the arrows to 10 to 13 and FIRE to 14; anything else is 0.
		switch (code) {
			case -6:
			return 17;
			case -7:
			return 18;
		}
		switch (getGameAction(code)) {
			case LEFT:
			return 10;
			case UP:
			return 11;
			case RIGHT:
			return 12;
			case DOWN:
			return 13;
			case FIRE:
			return 14;
		}
		return 0;
	}

	public boolean isKeyDown(byte key) {
		return heldKey == key;
	}

	public boolean wasKeyPressed(byte key) {
		// Zero stands for no key this frame.
		return keyPressed != 0 && gameKey(keyPressed) == key;
	}

	public void run() {
		while (true) {
			// serviceRepaints blocks until the paint finishes, so each frame is fully drawn before
			// the 50 ms sleep and frameCount rises once per frame, at most about 20 a second.
			GameUtil.frameCount++;
			repaint();
			serviceRepaints();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	public void switchScreen(byte s) {
		// Only leaving the battle stops the music; the player is kept, and playMusic starts it
		// again.
		if (screenState == 4 && player != null) {
			try {
				player.stop();
			} catch (Exception e) {
			}
		}
		screenState = s;
	}

	public void requestRepaint() {
		repaint();
	}

	public void saveProgress() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(GameUtil.settings);
			for (int i = 0; i < GameUtil.saveData.length; i++) {
				out.writeInt(GameUtil.saveData[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("save", true);
			// A new store's first record gets ID 1, which the constructor reads and later saves
			// overwrite. A failed save is silently dropped.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * The battle music, looped; made once.
	 */
	public void playMusic() {
		try {
			if (player == null) {
				player = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
				// A loop count of -1 repeats without end.
				player.setLoopCount(-1);
			}
			// Repeated calls leave a tune that is already playing alone.
			if (player.getState() != Player.STARTED) {
				player.start();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * UP and DOWN move the cursor over count rows.
	 */
	private byte moveCursor(int cursor, int count) {
		if (wasKeyPressed((byte) 11)) {
			// Adding count - 1 steps back one row without going negative: UP from 0 of 6 gives 5,
			// and DOWN from 5 gives 6 % 6 = 0.
			cursor += count - 1;
		} else if (wasKeyPressed((byte) 13)) {
			cursor++;
		}
		return (byte) (cursor % count);
	}

	/**
	 * One row a line from y 30, the cursor's row in yellow.
	 */
	private void drawRows(Graphics g, String[] rows, int cursor) {
		for (int i = 0; i < rows.length; i++) {
			// Rows are 16 pixels apart and centred on x 64; a cursor of -1 highlights none.
			GameUtil.drawText(g, rows[i], 64, 30 + i * 16, i == cursor ? 0xffff00 : 0xffffff, 0x315471, Graphics.TOP
					| Graphics.HCENTER);
		}
	}

	protected void drawState12(Graphics g) {
		GameUtil.drawText(g, "是否开启声音?", 64, 60, 0xffffff, 0, Graphics.TOP | Graphics.HCENTER);
		GameUtil.drawText(g, "是", 2, 158, 0xffffff, 0, Graphics.BOTTOM | Graphics.LEFT);
		GameUtil.drawText(g, "否", 126, 158, 0xffffff, 0, Graphics.BOTTOM | Graphics.RIGHT);
		// FIRE or left soft turns sound on (0), and right soft turns it off (1).
		if (wasKeyPressed((byte) 14) || wasKeyPressed((byte) 17)) {
			GameUtil.settings[0] = 0;
			switchScreen((byte) 3);
		} else if (wasKeyPressed((byte) 18)) {
			GameUtil.settings[0] = 1;
			switchScreen((byte) 3);
		}
	}

	protected void drawState3(Graphics g) {
		menuChoice = moveCursor(menuChoice, MENU.length);
		drawRows(g, MENU, menuChoice);
		if (!wasKeyPressed((byte) 14)) {
			return;
		}
		switch (menuChoice) {
			case 0:
			// A new game clears everything, including slot 10 so Continue becomes available, then
			// restores the starting health of 50 and saves at once.
			for (int i = 0; i < GameUtil.saveData.length; i++) {
				GameUtil.saveData[i] = 0;
			}
			GameUtil.saveData[2] = 50;
			levelProgress = 0;
			saveProgress();
			switchScreen((byte) 17);
				break;
			case 1:
			// There is nothing to continue while slot 10 is not 0.
			if (GameUtil.saveData[10] != 0) {
				break;
			}
			// restartFlag without roundOver resumes the battle in progress; otherwise the harbour
			// opens with its key delay reset.
			if (restartFlag && !roundOver) {
				switchScreen((byte) 4);
			} else {
				transitionTimer = 0;
				harbourChoice = 0;
				switchScreen((byte) 5);
			}
				break;
			case 2:
			menuChoice = 0;
			switchScreen((byte) 11);
				break;
			case 3:
			switchScreen((byte) 6);
				break;
			case 4:
			switchScreen((byte) 7);
				break;
			case 5:
			switchScreen((byte) 18);
				break;
		}
	}

	protected void drawState11(Graphics g) {
		menuChoice = moveCursor(menuChoice, 2);
		// LEFT steps the difficulty back (2 is -1 modulo 3), RIGHT and FIRE forward.
		int step = wasKeyPressed((byte) 10) ? 2 : wasKeyPressed((byte) 12) || wasKeyPressed((byte) 14) ? 1 : 0;
		// Any step toggles sound. Difficulty moves by step modulo 3, so LEFT from easy (0) gives
		// (0 + 2) % 3 = 2, hard.
		if (step > 0) {
			switch (menuChoice) {
				case 0:
				GameUtil.settings[0] = (byte) (1 - GameUtil.settings[0]);
					break;
				case 1:
				GameUtil.settings[1] = (byte) ((GameUtil.settings[1] + step) % 3);
					break;
			}
		}
		drawRows(g, new String[] { "声音 " + (GameUtil.settings[0] == 0 ? "开" : "关"),
				"难度 " + DIFFICULTY[GameUtil.settings[1]] }, menuChoice);
		if (wasKeyPressed((byte) 18)) {
			// Settings are saved only on leaving, and the menu cursor goes back to its settings
			// item.
			saveProgress();
			menuChoice = 2;
			switchScreen((byte) 3);
		}
	}

	protected void drawState6(Graphics g) {
		drawRows(g, new String[] { "左右键移动,中键开炮", "击沉敌舰获得金币", "在港口购买和修理战舰", "左软键菜单,右软键暂停" }, -1);
		// Any key, not just FIRE, returns to the menu.
		if (keyPressed != 0) {
			switchScreen((byte) 3);
		}
	}

	protected void drawState7(Graphics g) {
		drawRows(g, new String[] { "关于游戏", "版本 1.0" }, -1);
		if (keyPressed != 0) {
			switchScreen((byte) 3);
		}
	}

	protected void drawState18(Graphics g) {
		drawRows(g, new String[] { "确定退出游戏?" }, -1);
		GameUtil.drawText(g, "是", 2, 158, 0xffffff, 0, Graphics.BOTTOM | Graphics.LEFT);
		GameUtil.drawText(g, "否", 126, 158, 0xffffff, 0, Graphics.BOTTOM | Graphics.RIGHT);
		if (wasKeyPressed((byte) 14) || wasKeyPressed((byte) 17)) {
			midlet.exit();
		} else if (wasKeyPressed((byte) 18)) {
			switchScreen((byte) 3);
		}
	}

	protected void drawState5(Graphics g) {
		GameUtil.drawText(g, "金币 " + GameUtil.saveData[4] * 100, 64, 8, 0xffff00, 0, Graphics.TOP | Graphics.HCENTER);
		// Keys count only once the harbour has been shown for 10 frames.
		if (transitionTimer < 10) {
			transitionTimer++;
		} else {
			harbourChoice = moveCursor(harbourChoice, HARBOUR.length);
		}
		drawRows(g, HARBOUR, harbourChoice);
		if (transitionTimer < 10 || !wasKeyPressed((byte) 14)) {
			return;
		}
		// Each shop opens with its cursor on the first row.
		menuChoice = 0;
		switch (harbourChoice) {
			case 0:
			// Sailing needs both a ship and a cannon; -1 in either slot means none.
			if (GameUtil.saveData[0] >= 0 && GameUtil.saveData[1] >= 0) {
				switchScreen((byte) 17);
			}
				break;
			case 1:
			switchScreen((byte) 16);
				break;
			case 2:
			switchScreen((byte) 15);
				break;
			case 3:
			switchScreen((byte) 8);
				break;
			case 4:
			switchScreen((byte) 13);
				break;
			case 5:
			// roundOver makes a later Continue open the harbour instead of the battle.
			roundOver = true;
			switchScreen((byte) 3);
				break;
		}
	}

	/**
	 * Row menuChoice of a shop, with its price; true when FIRE buys it.
	 */
	private boolean buyRow(Graphics g, String name, int[] prices) {
		menuChoice = moveCursor(menuChoice, prices.length);
		String[] rows = new String[prices.length];
		for (int i = 0; i < rows.length; i++) {
			// Each row is the name, the second character of the matching level name and the price
			// in coins, so 40 hundreds shows as 4000.
			rows[i] = name + LEVELS[i].charAt(1) + " " + prices[i] * 100;
		}
		drawRows(g, rows, menuChoice);
		return pay(true, prices[menuChoice]);
	}

	/**
	 * Right soft goes back to the harbour. FIRE pays price when allowed and the coins suffice.
	 */
	private boolean pay(boolean allowed, int price) {
		// The back key does not return early, but it cannot be FIRE in the same frame, since
		// wasKeyPressed tests one code.
		if (wasKeyPressed((byte) 18)) {
			switchScreen((byte) 5);
		}
		// Coins and price are both in hundreds: 50 coins buy ship 1 at 40 and leave 10.
		if (!allowed || !wasKeyPressed((byte) 14) || GameUtil.saveData[4] < price) {
			return false;
		}
		GameUtil.saveData[4] -= price;
		return true;
	}

	protected void drawState16(Graphics g) {
		if (buyRow(g, "战舰", SHIP_PRICES)) {
			GameUtil.saveData[0] = menuChoice;
			// Column 4 of the ship's table row is its full health, which a purchase restores.
			GameUtil.saveData[2] = BattleScreen.playerTable[menuChoice][4];
			saveProgress();
		}
	}

	protected void drawState15(Graphics g) {
		if (buyRow(g, "火炮", CANNON_PRICES)) {
			GameUtil.saveData[1] = menuChoice;
			saveProgress();
		}
	}

	protected void drawState8(Graphics g) {
		// With no ship (-1), full is 0, so repair is refused.
		int ship = GameUtil.saveData[0], full = ship < 0 ? 0 : BattleScreen.playerTable[ship][4];
		drawRows(g, new String[] { "生命 " + GameUtil.saveData[2] + "/" + full, "价格 500" }, -1);
		if (pay(ship >= 0 && GameUtil.saveData[2] < full, 5)) {
			GameUtil.saveData[2] = full;
			saveProgress();
		}
	}

	protected void drawState13(Graphics g) {
		// Each level costs more: 1000 coins for the first, 2000 for the second, and none past
		// level 2.
		int price = 10 * (GameUtil.saveData[3] + 1);
		drawRows(g, new String[] { "装填 " + GameUtil.saveData[3] + "/2", "价格 " + price * 100 }, -1);
		if (pay(GameUtil.saveData[0] >= 0 && GameUtil.saveData[3] < 2, price)) {
			GameUtil.saveData[3]++;
			saveProgress();
		}
	}

	/**
	 * The sea map: a level is open when it is the first or the one before it is cleared.
	 */
	protected void drawState17(Graphics g) {
		// DOWN opens the next level only when the current one is cleared, so the cursor stops at
		// the first uncleared level.
		if (wasKeyPressed((byte) 11) && levelProgress > 0) {
			levelProgress--;
		} else if (wasKeyPressed((byte) 13) && levelProgress < 4 && GameUtil.saveData[5 + levelProgress] == 1) {
			levelProgress++;
		}
		String[] rows = new String[LEVELS.length];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = LEVELS[i] + (GameUtil.saveData[5 + i] == 1 ? " 已攻克" : "");
		}
		drawRows(g, rows, levelProgress);
		if (wasKeyPressed((byte) 14)) {
			// level counts from 1 while levelProgress counts from 0; state 1 is loading.
			level = (byte) (levelProgress + 1);
			switchScreen((byte) 1);
		} else if (wasKeyPressed((byte) 18)) {
			switchScreen((byte) 5);
		}
	}
}
