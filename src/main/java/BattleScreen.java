/*
 * Runs one sea battle between the player's ship near the bottom of a 128-pixel-wide screen and an
 * enemy ship above it, and also draws the loading, pause, win and lose screens. paint picks the
 * screen from screenState; it swallows any exception thrown while drawing and zeroes keyPressed
 * afterwards, so a press is acted on for one paint only. Setup goes drawIntro, loadSprites one
 * phase per frame, then resetGame, initSpawnPoints, loadImages and setState(3). In state 1
 * updateBattle moves both ships and fills two fixed eight-slot static bullet arrays kept in step
 * with their counters. When saveData[2] or GameUtil.enemyHp drops to zero, a timeout lets the ship
 * sink before screen 14 or 10.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen extends Screen {

	// Positions are fixed-point, 100 units per pixel
	public static int playerBaseX = 0, playerBaseY = 0, enemyBaseX = 0, enemyBaseY = 0;

	public BattleScreen(GameMIDlet midlet) {
		super(midlet);
	}

	/**
	 * Battle states: 0 - press to start, 1 - battle, 3 - start delay
	 */
	public byte state = 3, difficulty = 3;
	/**
	 * evadeTimer counts frames the enemy backs away after a volley, reloadTimer counts frames to
	 * the next loaded shot, startDelay counts frames before state 3 takes a key, and endTimer
	 * paces the win and lose screens from 40.
	 */
	public byte evadeTimer = 0, reloadTimer = 0, shotsLoaded, maxShots = 0, startDelay = 0, endTimer = 0;
	public byte coinReward = 0;
	/**
	 * Each counter must equal the number of non-null slots, because the update and draw loops stop
	 * scanning once they have seen that many.
	 */
	public static byte enemyBulletCount = 0, playerBulletCount = 0;
	/**
	 * Eight fixed slots per side; a volley that finds no free slot simply makes no bullet.
	 */
	public static Bullet[] playerBullets = new Bullet[8];
	public static Bullet[] enemyBullets = new Bullet[8];

	/**
	 * scrollX runs 0 to 127 for the background; the two offsets are fixed-point shifts from screen
	 * centre; spawnTimer counts frames to the next enemy volley.
	 */
	public int scrollX = 0, enemyOffsetX = 0, playerOffsetX = 0, spawnTimer;

	/**
	 * enemyWaveCount is the size of the next enemy volley and also how many enemy spawn points it
	 * reads; the timeouts count frames after a ship's defeat.
	 */
	public byte enemyWaveCount, maxWaves, playerTimeout, enemyTimeout;

	public short[] playerSpawnX, playerSpawnY, enemySpawnX, enemySpawnY;
	/**
	 * These point at the current ship's and level's table rows and are read by the movement and
	 * drawing code.
	 */
	public int[] playerStats, enemyStats;

	// Player: 1 y offset, 2 sprite width, 3 sprite height, 5 reload interval,
	// 6 move speed, 7 spray x offset, then x/y pairs of bullet spawn offsets
	public static final int[][] playerTable = {
			{ 14, 6, 18, 21, 50, 50, 250, -16, 5, 6, -6, -6, -6 },
			{ 14, 3, 19, 26, 100, 50, 500, -17, 3, 3, -1, -4, -1, 10, -1, -11, -1 },
			{ 19, 7, 28, 36, 250, 50, 350, -13, 7, 0, 0, -7, 0, 7, 0, -14, 0, 14, 0 },
			{ 22, 6, 31, 46, 400, 50, 300, -9, 6, 5, 0, -3, 0, 13, 0, -11, 0, 21, 0, -19, 0 } };

	/**
	 * Puts one bullet in the first free slot at or after startSlot, at the player base plus spawn
	 * point pointIndex. It returns the slot used, or playerBullets.length when every slot is taken
	 * and no bullet is made. pointIndex must be below the row's spawn point count.
	 */
	private int spawnPlayerBullet(int pointIndex, int type, int angle, int startSlot) {
		// The bullet's second stat is multiplied by 100, the same scale as positions, before it
		// reaches Bullet.
		int slot = startSlot;
		for (; slot < playerBullets.length; slot++) {
			if (playerBullets[slot] != null) {
				continue;
			}
			playerBullets[slot] = new Bullet(playerBaseX + playerSpawnX[pointIndex], playerBaseY
					+ playerSpawnY[pointIndex], (byte) type, bulletStats[type][0], bulletStats[type][1] * 100, angle, true);
			// Raising the counter with the slot keeps the early stop in updateBullets and
			// drawBullets correct.
			playerBulletCount++;
			break;
		}
		// When the loop ran off the end without a free slot, slot equals playerBullets.length.
		return slot;
	}

	/**
	 * Called once loading finishes; it rebuilds every battle value, so a restarted battle starts
	 * from the same state.
	 */
	private void resetGame() {
		// Setting 0, 1 or 2 gives difficulty 3, 4 or 5; any other value keeps the previous
		// difficulty.
		switch (GameUtil.settings[1]) {
			case 0:
			difficulty = 3;
				break;
			case 1:
			difficulty = 4;
				break;
			case 2:
			difficulty = 5;
				break;
		}
		scrollX = enemyOffsetX = playerOffsetX = 0;
		// Both ships start centred; enemyBaseY and playerBaseY are set each frame by the update
		// methods.
		playerBaseX  =  6400;
		enemyBaseX =  6400;
		enemyWaveCount = 0;
		playerTimeout = 0;
		enemyTimeout = 0;

		roundOver = false;
		// The first expiry of this timer fires nothing, since enemyWaveCount is 0, and only picks
		// the first volley size.
		spawnTimer = GameUtil.random(30, 60);
		// Column 4 of the level's row is the enemy's starting health, e.g. 250 on level 3.
		GameUtil.enemyHp = enemyTable[level - 1][4];
		shotsLoaded = 0;
		// Ships 0 to 3 get 2, 4, 5 and 6 shots, which matches each row's spawn point count: a
		// volley uses one spawn point per loaded shot, so a larger value would index past the
		// point arrays.
		switch (GameUtil.saveData[0]) {
			case 0:
			maxShots = 2;
				break;
			case 1:
			maxShots = 4;
				break;
			case 2:
			maxShots = 5;
				break;
			case 3:
			maxShots = 6;
				break;

		}
		// Spawn points and stats must exist before the images, which read the same table rows.
		// setState(3) comes last so the start delay is armed.
		initSpawnPoints();
		loadImages();
		setState((byte) 3);
	}

	/**
	 * Spawn pairs start at column 9, so the point count is (length - 9) / 2; player row 0 has 13
	 * values, giving 2 points, (6,-6) and (-6,-6), stored as 600 and -600.
	 */
	private void initSpawnPoints() {
		playerStats = playerTable[GameUtil.saveData[0]];
		enemyStats = enemyTable[level - 1];

		int playerPointCount = (playerStats.length - 9) / 2;
		playerSpawnX = new short[playerPointCount];
		playerSpawnY = new short[playerPointCount];
		for (int i = 0; i < playerPointCount; i++) {
			playerSpawnX[i] = (short) (playerStats[9 + i * 2] * 100);
			playerSpawnY[i] = (short) (playerStats[9 + i * 2 + 1] * 100);
		}
		// Enemy rows give 2, 4, 6, 6 and 8 points for levels 1 to 5, at least the 2, 4, 5, 6 and 8
		// volley sizes set in spawnEnemyWave.
		int enemyPointCount = (enemyStats.length - 9) / 2;
		enemySpawnX = new short[enemyPointCount];
		enemySpawnY = new short[enemyPointCount];
		for (int i = 0; i < enemyPointCount; i++) {
			enemySpawnX[i] = (short) (enemyStats[9 + i * 2] * 100);
			enemySpawnY[i] = (short) (enemyStats[9 + i * 2 + 1] * 100);
		}
		// Slots are emptied here, and the bullet counters with them.
		for (int i = 0; i < playerBullets.length; i++) {
			playerBullets[i] = null;
		}

		for (int i = 0; i < enemyBullets.length; i++) {
			enemyBullets[i] = null;
		}
		playerBulletCount = enemyBulletCount = 0;

	}

	/**
	 * Enemy counterpart of spawnPlayerBullet: first free slot at or after startSlot, base plus
	 * enemy spawn point, false as the last Bullet argument, and enemyBullets.length returned when
	 * full.
	 */
	private int enemySpawnBullet(int pointIndex, int type, int angle, int startSlot) {
		int slot = startSlot;
		for (; slot < enemyBullets.length; slot++) {
			if (enemyBullets[slot] != null) {
				continue;
			}
			enemyBullets[slot] = new Bullet(enemyBaseX + enemySpawnX[pointIndex],
					enemyBaseY + enemySpawnY[pointIndex], (byte) type, bulletStats[type][0], bulletStats[type][1] * 100, angle, false);
			enemyBulletCount++;
			break;
		}
		return slot;
	}

	/**
	 * Formats for enemy: 2 spriteW, 3 spriteH, 4 initHealth, 5 spawnInterval,
	 * 6 move speed, 7 spray x offset, 8 spray y offset, then x/y pairs of
	 * bullet spawn offsets
	 */
	public static final int[][] enemyTable = {
			{ 10, 4, 13, 15, 50, 50, 250, -11, 4, 5, 2, -5, 2 },
			{ 11, 3, 14, 19, 100, 30, 500, -8, 4, 3, 0, -3, 0, 9, 0, -9, 0 },
			{ 13, 6, 18, 22, 250, 30, 350, -7, 6, 1, 2, 0, 0, 6, 2, -4, 2, 11, 2, -9, 2 },
			{ 13, 4, 17, 29, 400, 30, 300, -8, 4, 3, -1, -1,-1, 7, -1, -5, -1, 11, -1,-9,-1 },
			{ 22, 11, 25, 29, 500, 20, 250, -2, 10, 3, 2, -3,2 , 9, 2, -9, 2, 15, 2, -15, 2, 21, 2, -21, 2 } };

	/**
	 * Stats per bullet type, passed to Bullet
	 */
	public final byte[][] bulletStats = { { 5, 2 }, { 10, 3 }, { 15, 3 }, { 20, 4 } };

	/**
	 * seen counts bullets still alive after their update, and each removal lowers the counter, so
	 * the scan stops right after the last live bullet; with the counter at 2 and bullets in slots
	 * 1 and 4, it stops at slot 4.
	 */
	private static void updateBullets() {
		for (int seen = 0, i = 0; i < playerBullets.length; i++) {
			if (playerBullets[i] != null) {
				playerBullets[i].update();

				if (playerBullets[i].life == 0) {
					playerBullets[i] = null;
					playerBulletCount--;
				} else {
					seen++;
				}
			}

			if (seen >= playerBulletCount) {
				break;
			}
		}

		for (int i = 0, seen = 0; i < enemyBullets.length; i++) {
			if (enemyBullets[i] != null) {
				enemyBullets[i].update();

				if (enemyBullets[i].life == 0) {
					enemyBullets[i] = null;
					enemyBulletCount--;
				} else {
					seen++;
				}
			}

			if (seen >= enemyBulletCount) {
				break;
			}
		}
	}

	/**
	 * Player health lives in saveData[2] and is not clamped here, so it can go below zero;
	 * drawStatusBar shows such values as an empty bar.
	 */
	public static void damagePlayer(byte damage) {

		GameUtil.saveData[2] -= damage;
	}

	/**
	 * GameUtil.enemyHp can go below zero too; updateEnemy and drawEnemy treat any value up to 0 as
	 * defeated.
	 */
	public static void damageEnemy(byte damage) {

		GameUtil.enemyHp -= damage;
	}

	/**
	 * drawIntro calls this with phases 0, 1, 2 and so on, one per frame; phases 5 to 11 load
	 * nothing and only advance the progress bar, and phase 12 sets loadDone.
	 */
	private void loadSprites(int phase) {
		switch (phase) {
			case 0:
			sprayEffects[0] = new Sprite("/espray.png", 4, 41, 7);
			sprayEffects[1] = new Sprite("/espray.png", 4, 28, 5);
				break;
			case 1:
			bulletSprites[0] = new Sprite("/bullet0.png", 6, 5, 5);
			bulletSprites[1] = new Sprite("/bullet1.png", 6, 5, 5);
			bulletSprites[2] = new Sprite("/bullet2.png", 6, 5, 5);
			bulletSprites[3] = new Sprite("/bullet3.png", 6, 5, 5);
				break;
			case 2:
			bulletImages[0] = GameUtil.loadImage("/empty.png");
			bulletImages[1] = GameUtil.loadImage("/b0.png");
			bulletImages[2] = GameUtil.loadImage("/b1.png");
			bulletImages[3] = GameUtil.loadImage("/b2.png");
			bulletImages[4] = GameUtil.loadImage("/b3.png");

			screenImage = GameUtil.loadImage("/screen.png");
				break;
			case 3:

			explosionSprites[0] = new Sprite("/burst.png", 4, 16, 16);
			explosionSprites[1] = new Sprite("/bdownf.png", 4, 11, 8);
			explosionSprites[2] = new Sprite("/bdown.png", 4, 22, 18);

			explosionSprites[3] = new Sprite("/fire.png", 4, 10, 14);
			explosionSprites[4] = new Sprite("/firef.png", 4, 5, 8);
				break;
			case 4:

			ehpImage = GameUtil.loadImage("/ehp.png");
			phpImage = GameUtil.loadImage("/php.png");

			bloodImage = GameUtil.loadImage("/blood.png");
				break;

			case 12:
			loadDone = true;
			default:
				break;
		}
	}

	/**
	 * Ship and enemy sprite files are chosen by ship index and level, with frame sizes from table
	 * columns 2 and 3; levels 1 and 2, 3, and 4 and 5 share background pairs.
	 */
	private void loadImages() {
		frontImage = null;
		backImage = null;

		playerSprite = new Sprite("/player" + GameUtil.saveData[0] + ".png", 1, playerTable[GameUtil.saveData[0]][2],
				playerTable[GameUtil.saveData[0]][3]);

		enemySprite = new Sprite("/enemy" + (level - 1) + ".png", 1, enemyTable[level - 1][2], enemyTable[level - 1][3]);

		switch (level) {
			case 1:
			case 2:
			backImage = GameUtil.loadImage("/back0.png");
			frontImage = GameUtil.loadImage("/front0.png");
				break;
			case 3:
			backImage = GameUtil.loadImage("/back1.png");
			frontImage = GameUtil.loadImage("/front0.png");
				break;
			case 4:
			case 5:
			backImage = GameUtil.loadImage("/back1.png");
			frontImage = GameUtil.loadImage("/front1.png");
		}

	}

	/**
	 * The bar is min(loadStep, 10) * 10 pixels wide, so it is full at 100 pixels from step 10 on;
	 * once loadDone is seen, loadStep is set back to 0 and the battle is reset before screen 4 is
	 * shown.
	 */
	private void drawIntro(Graphics g) {
		if (loadDone) {
			loadStep = 0;
			resetGame();
			restartFlag = true;
			switchScreen((byte) 4);
			return;
		}

		loadSprites(loadStep++);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0xffffff);
		System.out.println(loadStep);
		g.fillRect(12, 100, (loadStep > 10 ? 10 : loadStep) * 10, 5);
	}

	/**
	 * Returns true when a soft key switched the screen, so runState draws nothing more this frame;
	 * 17 goes to screen 3 with menuChoice 1 and 18 to the pause screen 9.
	 */
	private boolean handleKeys() {
		if (keyPressed == 0) {
			return false;
		}

		boolean blockSelect = false;
		if (wasKeyPressed((byte) 17)) {
			switchScreen((byte) 3);
			menuChoice = 1;
			blockSelect = true;

		} else if (wasKeyPressed((byte) 18)) {
			switchScreen((byte) 9);
			blockSelect = true;

		}

		return blockSelect;
	}

	/**
	 * Only state 3 has an entry action: a 10-frame delay before a key can start the battle.
	 */
	private void setState(byte newState) {

		state = newState;
		switch (state) {
			case 3:
			startDelay = 10;
		}
	}

	/**
	 * The pause: any key brings the battle back, waiting for a key to start.
	 */
	private void drawState9(Graphics g) {
		// Both prompts are drawn every frame; a key sets state 0 and returns to screen 4, where a
		// further key leads to state 3 and, after its delay, a key starts play.
		GameUtil.drawText(g, "游戏暂停", 64, 50, 0xffffff, 0xff0000, Graphics.TOP | Graphics.HCENTER);
		GameUtil.drawText(g, "按任意键继续", 64, 70, 0xffffff, 0xff0000, Graphics.TOP | Graphics.HCENTER);
		if (keyPressed != 0) {
			setState((byte) 0);
			switchScreen((byte) 4);
		}
	}

	/**
	 * Level 5 sets no reward here, so coinReward keeps its earlier value.
	 */
	private void drawWin(Graphics g) {

		// The reward is set on every frame, so the coins added and the text below always use the
		// value for the current level. It is shown as coinReward * 100 coins.
		switch (level) {
			case 1:
			coinReward = 10;
				break;
			case 2:
			coinReward = 20;
				break;
			case 3:
			coinReward = 25;
				break;
			case 4:
			coinReward = 35;
		}

		if (keyPressed != 0) {
			// saveData[4 + level] flags a cleared level, e.g. index 5 for level 1, and the coin
			// total in saveData[4] is capped at 999.
			GameUtil.saveData[4 + level] = 1;
			GameUtil.saveData[4] += coinReward;
			if (GameUtil.saveData[4] >= 999) {
				GameUtil.saveData[4] = 999;
			}
			resultImage = null;

			// Winning level 5 sets saveData[10], clears the level flags at indices 5 to 9 and
			// returns to screen 3; earlier levels save and go to screen 5.
			if (level >= 5) {
				roundOver = true;
				GameUtil.saveData[10] = 1;
				for (int i = 5; i < 10; i++) {
					GameUtil.saveData[i] = 0;
				}
				levelProgress = 0;
				saveProgress();
				switchScreen((byte) 3);
				levelCleared[level - 1] = true;

			} else {

				saveProgress();
				transitionTimer = 0;
				harbourChoice = 0;
				switchScreen((byte) 5);

			}
		}
		resultImage = GameUtil.loadImage("/win.png");
		g.drawImage(resultImage, 64, 50, Graphics.HCENTER | Graphics.VCENTER);
		if (level < 5) {
			GameUtil.drawText(g, "战斗获胜，缴获", 64, 80, 0xffffff, 0xff0000, Graphics.TOP | Graphics.HCENTER);

			GameUtil.drawText(g, coinReward * 100 + "枚金币", 64, 100, 0xffffff, 0xff0000, Graphics.TOP
					| Graphics.HCENTER);
		}

		GameUtil.drawText(g, "掠夺获得金钱和美女!", 64, 115, 0xffffff, 0xff0000, Graphics.TOP | Graphics.HCENTER);

		// endTimer starts at 40, so the rank image loads on the first frame and is drawn from 34
		// down, about 12 frames later since endTimer drops every second frame until -50.
		if (endTimer == 40) {
			switch (level) {
				case 1:
				rankImage = GameUtil.loadImage("/no_1.png");
					break;
				case 2:
				rankImage = GameUtil.loadImage("/no_2.png");
					break;
				case 3:
				rankImage = GameUtil.loadImage("/no_3.png");
					break;
				case 4:
				rankImage = GameUtil.loadImage("/no_4.png");

					break;
				case 5:
				rankImage = GameUtil.loadImage("/no_5.png");

					break;
				default:
					break;

			}
		}

		if (endTimer < 35 && !levelCleared[level - 1]) {
			g.drawImage(rankImage, 0, 15, Graphics.TOP | Graphics.LEFT);
		}
		if ((GameUtil.frameCount % 2) == 0 && endTimer > -50) {
			endTimer--;
		}
	}

	/**
	 * endTimer falls from 40 every second frame, so the screen moves on by itself after about 80
	 * frames unless a key comes first.
	 */
	private void drawLose(Graphics g) {

		if (keyPressed != 0 || endTimer == 0) {
			// With more than 23 coins the ship data is wiped and play goes to screen 5; otherwise
			// saveData[10] is set and play returns to screen 3.
			if (GameUtil.saveData[4] > 23) {

				roundOver = true;
				clearGameState();
				saveProgress();

				transitionTimer = 0;
				harbourChoice = 0;
				switchScreen((byte) 5);
			} else {
				restartFlag = false;
				GameUtil.saveData[10] = 1;
				roundOver = true;
				levelProgress = 0;
				saveProgress();
				switchScreen((byte) 3);

			}
		}
		// The image shows while endTimer is positive and the prompt while it is above 10, roughly
		// the first 60 frames.
		if (endTimer > 0) {
			resultImage = GameUtil.loadImage("/lose.png");
			g.drawImage(resultImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (endTimer > 10) {
			GameUtil.drawText(g, "按任意键继续", 64, 108, 0xffffff, 0xff0000, Graphics.TOP | Graphics.HCENTER);

		}

		if ((GameUtil.frameCount % 2) == 0) {
			endTimer--;
		}
	}

	/**
	 * Ship index, bullet type and health become -1 and saveData[3] becomes 0; the first two index
	 * tables, so they need valid values before the next resetGame.
	 */
	private static void clearGameState() {
		GameUtil.saveData[0] = -1;
		GameUtil.saveData[1] = -1;
		GameUtil.saveData[2] = -1;
		GameUtil.saveData[3] = 0;
	}

	/**
	 * The player moves first so the enemy compares against this frame's playerBaseX; bullets
	 * update last, so new bullets move in the frame they are fired.
	 */
	private void updateBattle() {
		updatePlayer();
		updateEnemy();
		advanceScroll();
		updateBullets();
	}

	/**
	 * Wraps at 128, the distance between the two back-layer copies drawn in drawBackground.
	 */
	private void advanceScroll() {
		scrollX++;
		if (scrollX >= 128) {
			scrollX = 0;
		}

	}

	/**
	 * reloadMod is the frames cut from the reload interval per saveData[3] step; the interval is
	 * column 5 minus saveData[3] * reloadMod, e.g. 50 - 2 * 15 = 20 frames for ship 1.
	 */
	private void updatePlayer() {
		int reloadMod = 0;
		switch (GameUtil.saveData[0]) {
			case 0:
			reloadMod = 20;
				break;
			case 1:
			reloadMod = 15;
				break;
			case 2:
			reloadMod = 8;
				break;
			case 3:
			reloadMod = 5;
		}

		if (GameUtil.saveData[2] > 0) {

			playerBaseX = 6400 + playerOffsetX;
			// Column 1 lifts the ship off row 160, e.g. ship 0 sits at (160 - 6) * 100 = 15400.
			playerBaseY = (160 - playerTable[GameUtil.saveData[0]][1]) * 100;
			//right left
			if (isKeyDown((byte) 10)) {
				// Left movement stops once the ship's pixel x is 20 or less, right movement at 108
				// or more; with column 6 at 250, a left step is 300 units and a right step 200.
				if (64 + playerOffsetX / 100 > 20) {
					playerOffsetX -= playerTable[GameUtil.saveData[0]][6] + 50;
				}
			} else if (isKeyDown((byte) 12)) {
				if (64 + playerOffsetX / 100 < 108) {

					playerOffsetX += playerTable[GameUtil.saveData[0]][6] - 50;
				}
			} else if (isKeyDown((byte) 14)) {
				//fire
				if (shotsLoaded >= 1 && state == 1) {
					for (int i = 0; i < shotsLoaded; i++) {
						// Shot i uses spawn point i and angles fan out from 270: i = 0, 1, 2, 3
						// give 270, 272, 266, 276.
						spawnPlayerBullet(i, GameUtil.saveData[1], 270 + (i % 2 == 0 ? -i * 2 : i * 2), 0);
					}

					// While this timer runs, updateEnemy moves the enemy away from the player
					// rather than toward it. A higher difficulty keeps it evading longer.
					evadeTimer = (byte) (30 + difficulty);
					shotsLoaded = 0;
					reloadTimer = (byte) (playerTable[GameUtil.saveData[0]][5] - GameUtil.saveData[3] * reloadMod);

					requestRepaint();

				}
			}

			//Handle reload
			if (reloadTimer > 0) {
				reloadTimer--;
				return;
			} else if (reloadTimer == 0) {
				// A shot loads only when the timer is 0; with the magazine full the timer stays at
				// 0 and this check repeats each frame.
				if (shotsLoaded < maxShots) {
					shotsLoaded++;
					reloadTimer = (byte) (playerTable[GameUtil.saveData[0]][5] - GameUtil.saveData[3] * reloadMod);
				}
			}
		} else {

			// count up after the player's defeat, at 50 show the lose screen
			playerTimeout++;
			// The delay lets the sinking animation in drawPlayer play before the lose screen.
			if (playerTimeout >= 50) {
				endTimer = 40;
				switchScreen((byte) 14);
			}
		}

	}

	/**
	 * The enemy rides at a fixed y of 7000, pixel 70; only its offset changes.
	 */
	private void updateEnemy() {
		if (GameUtil.enemyHp > 0) {

			// Update enemy if hp is higher than 0;
			enemyBaseX = 6400 + enemyOffsetX;
			enemyBaseY =  7000 ;
			//handle movement
			if (evadeTimer > 0) {
				evadeTimer--;
				// During evasion an enemy within 30 pixels to the player's left steps left by half
				// its speed, e.g. 125 units with speed 250, until its pixel x is 30; the next
				// branches push it back off either edge at 30 and 98 and mirror the rule on the
				// right.
				if (enemyBaseX - playerBaseX > -3000 && enemyBaseX < playerBaseX && enemyBaseX / 100 > 30) {

					enemyOffsetX -= enemyTable[level - 1][6] >> 1;
				} else if (enemyBaseX / 100 <= 30) {
					enemyOffsetX += enemyTable[level - 1][6] - 50;

				} else if (enemyBaseX - playerBaseX < 3000 && enemyBaseX > playerBaseX && enemyBaseX / 100 < 98) {

					enemyOffsetX += enemyTable[level - 1][6] >> 1;
				} else if (enemyBaseX / 100 >= 98) {

					enemyOffsetX -= enemyTable[level - 1][6] + 50;
				} else if (enemyBaseX == playerBaseX) {

					if (GameUtil.nextRandom() % 2 == 0) {
						enemyOffsetX -= enemyTable[level - 1][6] + 50;
					} else {

						enemyOffsetX += enemyTable[level - 1][6] - 50;
					}

				}
			} else {

				// Outside evasion it steps toward the player only when at least difficulty pixels
				// away and nextRandom() % difficulty is 0.
				if ((enemyBaseX <= ((playerBaseX) - difficulty * 100)) && GameUtil.nextRandom() % difficulty == 0) {
					enemyOffsetX += enemyTable[level - 1][6] - 50;
				} else if ((enemyBaseX >= (playerBaseX + difficulty * 100)) && GameUtil.nextRandom() % difficulty == 0) {
					enemyOffsetX -= enemyTable[level - 1][6] + 50;

				}
			}

			//Decrease spawn timer
			if (spawnTimer == 0) {
				for (int i = 0; i < enemyWaveCount; i++) {
					// Levels 1 to 4 fire bullet types 0 to 3 and level 5 fires type 3; angles fan
					// from 90 as the player's do from 270.
					enemySpawnBullet(i, level == 5 ? 3 :( level - 1), 90 + (i % 2 == 0 ? -i * 2 : i * 2), 0);
				}
				spawnEnemyWave();
			} else if (spawnTimer > 0) {
				spawnTimer--;
			}
		} else {

			// count up after the enemy's defeat, at 60 show the win screen
			enemyTimeout++;
			// The delay lets the sinking animation in drawEnemy play before the win screen.
			if (enemyTimeout >= 60) {
				endTimer = 40;
				switchScreen((byte) 10);
			}
		}
	}

	private void spawnEnemyWave() {
		switch (level) {
			case 1:
			maxWaves = 2;
				break;
			case 2:
			maxWaves = 4;
				break;
			case 3:
			maxWaves = 5;
				break;
			case 4:
			maxWaves = 6;
				break;
			case 5:
			maxWaves = 8;
		}

		enemyWaveCount = (byte) GameUtil.random(1, maxWaves);
		// The delay grows with volley size, e.g. 3 bullets on level 2 with column 5 at 30 wait 90
		// frames.
		spawnTimer = enemyWaveCount * enemyTable[level - 1][5];
	}

	/**
	 * Draw order sets layering: bullets cover the enemy, the player covers bullets and the status
	 * bar covers all.
	 */
	private void drawBattle(final Graphics graphics) {

		drawBackground(graphics);
		drawEnemy(graphics);
		drawBullets(graphics);
		drawPlayer(graphics);

		drawStatusBar(graphics);

	}

	private void drawBackground(final Graphics graphics) {
		graphics.drawImage(frontImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// the back layer is drawn twice to scroll seamlessly
		graphics.drawImage(backImage, -scrollX, 128 - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(backImage, 128 - scrollX, 128 - backImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		// The spray effects stop once a sinking ship's timeout reaches 35 for the enemy or 20 for
		// the player.
		if (enemyTimeout < 35) {
			sprayEffects[1].draw(graphics, 64 + enemyTable[level - 1][7] + enemyOffsetX / 100,
					70 + enemyTable[level - 1][8] - 35, 4);
		}
		if (playerTimeout < 20) {
			sprayEffects[0].draw(graphics, 64 + playerTable[GameUtil.saveData[0]][7] + playerOffsetX / 100 + 10,
					160 - playerTable[GameUtil.saveData[0]][1] + playerTable[GameUtil.saveData[0]][8] - 62, 4);
		}
	}

	/**
	 * Same early stop as updateBullets, relying on the counters to match the filled slots.
	 */
	private void drawBullets(final Graphics graphics) {
		byte drawnPlayer = 0;
		for (int i = 0; i < playerBullets.length; i++) {
			if (playerBullets[i] != null) {
				playerBullets[i].draw(graphics, bulletSprites[playerBullets[i].type]);
				drawnPlayer++;
			}
			if (drawnPlayer >= playerBulletCount) {
				break;
			}
		}
		byte drawnEnemy = 0;
		for (int i = 0; i < enemyBullets.length; i++) {
			if (enemyBullets[i] != null) {
				enemyBullets[i].draw(graphics, bulletSprites[enemyBullets[i].type]);
				drawnEnemy++;
			}
			if (drawnEnemy >= enemyBulletCount) {
				return;
			}
		}
	}

	public Image backImage, frontImage;

	public Sprite[] sprayEffects = new Sprite[2];

	public Sprite enemySprite, playerSprite;

	/**
	 * Indexed by bullet type 0 to 3; bulletImages[0] is the empty shot slot and entries 1 to 4
	 * follow bullet types 0 to 3.
	 */
	public Sprite[] bulletSprites = new Sprite[4];

	public Image screenImage;

	public Image[] bulletImages = new Image[5];

	/**
	 * Entry 3 is the flame drawn on the damaged player and entry 4 the one drawn on the damaged
	 * enemy.
	 */
	public static Sprite[] explosionSprites = new Sprite[5];

	public Image ehpImage, phpImage, bloodImage;

	/**
	 * When defeated, the clip ends at row 70 + column 8 - 35 (39 on level 1) while the sprite's y
	 * grows with enemyTimeout, so it slides down out of view.
	 */
	private void drawEnemy(final Graphics graphics) {
		if (GameUtil.enemyHp <= 0) {
			graphics.setClip(0, 0, 128, 70 + enemyTable[level - 1][8] - 35);

			enemySprite.drawFrame(0, graphics, (enemyBaseX / 100), 70
					+ enemyTimeout - 30);

		} else {
			// Alive, more flames appear as health passes each level's thresholds, e.g. 30 and 10
			// on level 1.
			enemySprite.draw(graphics, (enemyBaseX / 100), 40, 4);
			switch (level) {
				case 1:
				if (GameUtil.enemyHp <= 30) {
					explosionSprites[4].draw(graphics, (enemyBaseX / 100) - 5, (enemyBaseY / 100)
							- 3 - 30);
				}
				if (GameUtil.enemyHp <= 10) {
					explosionSprites[4].draw(graphics, (enemyBaseX / 100), (enemyBaseY / 100)
							- 30);
					return;
				}
					break;

				case 2:
				if (GameUtil.enemyHp <= 70) {
					explosionSprites[4].draw(graphics, (enemyBaseX / 100) + 5, (enemyBaseY / 100)
							- 3 - 30);
				}
				if (GameUtil.enemyHp <= 30) {
					explosionSprites[4].draw(graphics, (enemyBaseX / 100), (enemyBaseY / 100)
							- 30);
					return;
				}
					break;
				case 3:
				if (GameUtil.enemyHp <= 200) {
					explosionSprites[4].draw(graphics, (enemyBaseX / 100) - 5, (enemyBaseY / 100)
							- 3 - 30);
				}
				if (GameUtil.enemyHp <= 120) {
					explosionSprites[4].draw(graphics, (enemyBaseX / 100) + 5, (enemyBaseY / 100)
							- 5 - 30);
				}

				if (GameUtil.enemyHp <= 40) {
					explosionSprites[4].draw(graphics, (enemyBaseX / 100), (enemyBaseY / 100)
							- 30);
					return;
				}
					break;
				case 4:
				if (GameUtil.enemyHp <= 250) {
					explosionSprites[4].draw(graphics, (enemyBaseX / 100) + 5, (enemyBaseY / 100)
							- 5 - 30);
				}
				if (GameUtil.enemyHp <= 150) {
					explosionSprites[4].draw(graphics, (enemyBaseX / 100) - 5, (enemyBaseY / 100)
							- 3 - 30);
				}
				if (GameUtil.enemyHp <= 50) {
					explosionSprites[4].draw(graphics, (enemyBaseX / 100), (enemyBaseY / 100)
							- 30);
					return;
				}
					break;
				case 5:
				if (GameUtil.enemyHp <= 300) {
					explosionSprites[4].draw(graphics, (enemyBaseX / 100) - 15, (enemyBaseY / 100)
							- 30);
				}
				if (GameUtil.enemyHp <= 150) {
					explosionSprites[4].draw(graphics, (enemyBaseX / 100) + 15, (enemyBaseY / 100)
							- 3 - 30);
				}
				if (GameUtil.enemyHp <= 50) {
					explosionSprites[4].draw(graphics, (enemyBaseX / 100), (enemyBaseY / 100)
							- 10 - 30);
					return;
				}

			}

		}
	}

	/**
	 * When defeated, the clip shows rows 70 to 99 and y = 105 + playerTimeout, so the ship sinks
	 * below the clip.
	 */
	private void drawPlayer(final Graphics graphics) {
		if (GameUtil.saveData[2] <= 0) {

			graphics.setClip(0, 70, 128, 30);
			playerSprite.drawFrame(0, graphics, (playerBaseX / 100), 160 + playerTimeout - 55);

		} else {

			// The random offsets make the flames jitter each frame; thresholds follow each ship's
			// starting health.
			playerSprite.draw(graphics, (playerBaseX / 100), 160 - playerTable[GameUtil.saveData[0]][1] - 55, 4);
			switch (GameUtil.saveData[0]) {
				case 0:

				if (GameUtil.saveData[2] <= 30) {
					explosionSprites[3].draw(graphics, (playerBaseX / 100)
							- GameUtil.random(3, 10) - 5, (playerBaseY / 100)
							- 5 - 63);
				}
				if (GameUtil.saveData[2] <= 10) {
					explosionSprites[3].draw(graphics, (playerBaseX / 100)
							+ GameUtil.random(5, 15) - 5, (playerBaseY / 100)
							- 5 - GameUtil.random(3, 10) - 63);
					return;
				}

					break;

				case 1:
				
				if (GameUtil.saveData[2] <= 70) {
					explosionSprites[3].draw(graphics, (playerBaseX / 100)
							- GameUtil.random(5, 10) - 5, (playerBaseY / 100) - 5- 63);
				}
				if (GameUtil.saveData[2] <= 30) {
					explosionSprites[3].draw(graphics, (playerBaseX / 100)
							+ GameUtil.random(5, 15) - 5, (playerBaseY / 100)
							- 5 - GameUtil.random(3, 10) - 63);
					return;
				}
					break;
				case 2:
					
				if (GameUtil.saveData[2] <= 200) {
					explosionSprites[3].draw(graphics, (playerBaseX / 100)
							- GameUtil.random(10, 15) - 5, (playerBaseY / 100) - 5- 63);
				}
				if (GameUtil.saveData[2] <= 120) {
					explosionSprites[3].draw(graphics, (playerBaseX / 100)
							+ GameUtil.random(5, 15) - 5, (playerBaseY / 100)
							- 5 - GameUtil.random(3, 10) - 63);
				}

				if (GameUtil.saveData[2] <= 40) {
					explosionSprites[3].draw(graphics, (playerBaseX / 100) - 5, (playerBaseY / 100)
							- GameUtil.random(4, 16) - 63);
					return;
				}
					break;
				case 3:

				if (GameUtil.saveData[2] <= 300) {
					explosionSprites[3].draw(graphics, (playerBaseX / 100)
							- GameUtil.random(10, 15) - 5, (playerBaseY / 100) - 5- 63);
				}
				if (GameUtil.saveData[2] <= 200) {
					explosionSprites[3].draw(graphics, (playerBaseX / 100)
							+ GameUtil.random(5, 15) - 5, (playerBaseY / 100)
							- 5 - GameUtil.random(3, 10) - 63);
				}
				if (GameUtil.saveData[2] <= 100) {
					explosionSprites[3].draw(graphics, (playerBaseX / 100) - 5, (playerBaseY / 100)
							- GameUtil.random(4, 16) + 5 - 63);
				}
				if (GameUtil.saveData[2] <= 40) {
					explosionSprites[3].draw(graphics, (playerBaseX / 100) - 5, (playerBaseY / 100)
							- 5 - 63);
				}

			}

		}
	}

	/**
	 * Soft keys are checked as held keys before handleKeys checks them as presses; either path
	 * leaves the screen before anything is drawn.
	 */
	private void runState(Graphics g) {
		
		if(isKeyDown((byte)17)){
			switchScreen((byte)3);
			menuChoice = 1;
			requestRepaint();
			return;
		}else if(isKeyDown((byte)18)){
			switchScreen((byte)9);
			requestRepaint();
			return;
		}
		
		
		if(handleKeys()){
			return;
		}
		
		if (GameUtil.settings[0] == 0) {
		
		playMusic();
		}
		// draw scene
		drawBattle(g);

		// switch onto current state
		switch (state) {
			case 0:

			if (keyPressed != 0) {
			setState((byte) 3);
			}
			GameUtil.drawText(g, "按任意键开始", 64, 64, 0xffffff, 0xff0000, Graphics.TOP | Graphics.HCENTER);
			requestRepaint();

			break;
			case 3:

			g.setClip(0, 0, 128, 128);
			GameUtil.drawText(g, "按任意键开始", 64, 64, 0xffffff, 0xff0000, Graphics.TOP | Graphics.HCENTER);
			if (startDelay > 0) {
			startDelay--;
			}
			// Because keyPressed is cleared after each paint and startDelay starts at 10, the
			// press that entered state 3 cannot also start the battle.
			if (startDelay == 0 && keyPressed != 0) {
			setState((byte) 1);
			}
			requestRepaint();
			break;

			case 1:

			updateBattle();

			break;

		}

	}


	/**
	 * The divisors turn every starting health into a 50-pixel bar: 250 / 5 on level 3, 400 / 8 for
	 * ship 3.
	 */
	private void drawStatusBar(final Graphics g) {
		int enemyHealth = 0, playerHealth = 0;
		switch (level) {
			case 1:
			enemyHealth = GameUtil.enemyHp;
				break;
			case 2:
			enemyHealth = GameUtil.enemyHp / 2;
				break;
			case 3:
			enemyHealth = GameUtil.enemyHp / 5;
				break;
			case 4:
			enemyHealth = GameUtil.enemyHp / 8;
				break;
			case 5:
			enemyHealth = GameUtil.enemyHp / 10;
		}
		switch (GameUtil.saveData[0]) {
			case 0:
			playerHealth = GameUtil.saveData[2];
				break;
			case 1:
			playerHealth = GameUtil.saveData[2] / 2;
				break;
			case 2:
			playerHealth = GameUtil.saveData[2] / 5;
				break;
			case 3:
			playerHealth = GameUtil.saveData[2] / 8;
		}
		if (GameUtil.enemyHp <= 0) {
			enemyHealth = 0;
		}
		if (GameUtil.saveData[2] <= 0) {
			playerHealth = 0;
		}
		g.setClip(0, 0, 128, 128);

		g.drawImage(screenImage, 0, 96, Graphics.TOP | Graphics.LEFT);
		// empty shot slots, then loaded shots
		for (int i = 0; i < maxShots; i++) {

			g.drawImage(bulletImages[0], 3 + (i) * 18, 125, Graphics.LEFT
					| Graphics.BOTTOM);

		}
		for (int i = 0; i < shotsLoaded; i++) {
			g.drawImage(bulletImages[GameUtil.saveData[1] + 1], 4 + (i) * 18,
					124, Graphics.LEFT | Graphics.BOTTOM);

		}

		g.drawImage(ehpImage, 1, 1, Graphics.TOP | Graphics.LEFT);
		// bottom left
		g.drawImage(phpImage, 1, 93, Graphics.TOP | Graphics.LEFT);
		// enemy hpbar
		g.setClip(36, 6, enemyHealth, 4);
		g.drawImage(bloodImage, 36, 6, Graphics.TOP | Graphics.LEFT);
		// player hp bar
		g.setClip(36, 98, playerHealth, 4);
		g.drawImage(bloodImage, 36, 98, Graphics.TOP | Graphics.LEFT);

	}

	public final void paint(Graphics g) {
		try {
			g.setFont(font);
			// The clip is reset because battle and status drawing leave narrower clips behind; the
			// same reset precedes each footer hint below.
			g.setClip(0, 0, 128, 160);
			g.setColor(0x0);
			g.fillRect(0, 0, 128, 160);
			switch (screenState) {
				case 1:

				drawIntro(g);

				break;
				case 3:

				drawState3(g);

				break;
				case 16:

				drawState16(g);
				g.setClip(0, 0, 128, 160);
				g.setColor(0xffffff);
				g.drawString("好的装备有助取得胜利", 64 - (g.getFont().stringWidth("好的装备有助取得胜利")) / 2,
						137, Graphics.TOP | Graphics.LEFT);

				break;
				case 4:

				runState(g);
				g.setClip(0, 0, 128, 160);
				g.setColor(0xffffff);
				g.drawString("左右键移动,中键开炮", 64 - (g.getFont().stringWidth("左右键移动,中键开炮")) / 2,
						137, Graphics.TOP | Graphics.LEFT);

				break;
				case 5:

				drawState5(g);

				break;
				case 15:

				drawState15(g);
				g.setClip(0, 0, 128, 160);
				g.setColor(0xffffff);
				g.drawString("好的装备有助取得胜利",
						64 - (g.getFont().stringWidth("好的装备有助取得胜利")) / 2, 137,
						Graphics.TOP | Graphics.LEFT);

				break;
				case 8:

				drawState8(g);
				g.setClip(0, 0, 128, 160);
				g.setColor(0xffffff);
				g.drawString("好的装备有助取得胜利",
						64 - (g.getFont().stringWidth("好的装备有助取得胜利")) / 2, 137,
						Graphics.TOP | Graphics.LEFT);

				break;
				case 7:

				drawState7(g);

				break;
				case 9:

				drawState9(g);
				g.setClip(0, 0, 128, 160);
				g.setColor(0xffffff);
				g.drawString("左右键移动,中键开炮", 64 - (g.getFont().stringWidth("左右键移动,中键开炮")) / 2,
						137, Graphics.TOP | Graphics.LEFT);

				break;
				case 6:

				drawState6(g);

				break;
				case 17:

				drawState17(g);

				break;
				case 18:

				drawState18(g);

				break;
				case 14:

				drawLose(g);

				break;
				case 10:

				drawWin(g);
				g.setClip(0, 0, 128, 160);
				g.setColor(0xffffff);
				g.drawString("按任意键继续",
						64 - (g.getFont().stringWidth("按任意键继续")) / 2, 142, Graphics.TOP | Graphics.LEFT);

				break;
				case 13:

				drawState13(g);
				g.setClip(0, 0, 128, 160);
				g.setColor(0xffffff);
				g.drawString("好的装备有助取得胜利",
						64 - (g.getFont().stringWidth("好的装备有助取得胜利")) / 2, 137,
						Graphics.TOP | Graphics.LEFT);

				break;
				case 11:

				drawState11(g);

				break;
				case 12:

				g.setClip(0, 0, 128, 160);
				g.setColor(0x315471);
				g.fillRect(0, 0, 128, 160);
				drawState12(g);

				break;
			}
		} catch (Exception e) {
		} finally {
			// Runs even when drawing throws, so a press is never handled twice.
			keyPressed = 0;
		}
	}
}
