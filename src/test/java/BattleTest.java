/*
 * Plays battles through GameTest's frame driver and checks the sea map, loading, movement, firing,
 * hits, enemy waves, and the win, lose, menu and pause exits. Each check reads the screen's fields
 * and GameUtil's shared state after a set number of frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends GameTest {

	@Test
	public void theSeaMapOpensOnlyOpenLevels() throws Exception {
		// While level 1 is not cleared, DOWN stays on it; marking it cleared lets DOWN reach level
		// 2.
		restart(false).screenState = 17;
		frame(DOWN);
		assertEquals(0, screen.levelProgress);
		GameUtil.saveData[5] = 1;
		frame(DOWN);
		frame(SELECT);
		assertEquals(2, screen.level);
		assertEquals(1, screen.screenState);
	}

	@Test
	public void loadingRunsOnceAndTheBattleStartsAfterTheDelayAndAKey() throws Exception {
		restart(false).screenState = 17;
		frame(SELECT);
		// Loading still shows after 13 frames and the battle starts on the next. A second sail
		// later reaches the battle in two frames without loading again.
		frames(13);
		assertEquals(1, screen.screenState);
		frame(0);
		assertEquals(4, screen.screenState);
		frame(SELECT);
		assertEquals(3, screen.state);
		frames(10);
		frame(SELECT);
		assertEquals(1, screen.state);
		screen.screenState = 17;
		frame(SELECT);
		frame(0);
		assertEquals(4, screen.screenState);
	}

	@Test
	public void leftAndRightMoveTheShipWithinItsBounds() throws Exception {
		startBattle(0);
		screen.keyPressed(LEFT);
		frames(40);
		// The ship's pixel x is the centre 64 plus the fixed-point offset.
		int x = 64 + screen.playerOffsetX / 100;
		assertTrue(x + " px", x <= 20 && x > 16);
		screen.keyPressed(RIGHT);
		// the release of LEFT arrives after RIGHT is pressed
		screen.keyReleased(LEFT);
		frames(60);
		x = 64 + screen.playerOffsetX / 100;
		assertTrue(x + " px", x >= 108 && x < 111);
	}

	@Test
	public void fireShootsTheLoadedShotsWhichReload() throws Exception {
		startBattle(0);
		// 52 frames fill both shots, and one SELECT fires both.
		frames(52);
		assertEquals(2, screen.shotsLoaded);
		frame(SELECT);
		assertEquals(2, BattleScreen.playerBulletCount);
		assertEquals(0, screen.shotsLoaded);
		frames(50);
		assertEquals(1, screen.shotsLoaded);
		// a new game from the menu while a shot is in flight
		frame(SELECT);
		frame(SOFT_LEFT);
		frame(UP);
		frame(SELECT);
		sail();
		assertEquals(0, BattleScreen.playerBulletCount);
	}

	@Test
	public void aShotNearTheEnemyHitsAndOneFartherSplashes() throws Exception {
		startBattle(0);
		// Both shots rise 200 a frame toward the enemy line. 900 is within the 1000 hit range of x
		// 6400 and 1100 is not, so only the first deals its 5 damage.
		BattleScreen.playerBullets[0] = new Bullet(6400 + 900, 7300, (byte) 0, (byte) 5, 200, 270, true);
		BattleScreen.playerBullets[1] = new Bullet(6400 - 1100, 7300, (byte) 0, (byte) 5, 200, 270, true);
		BattleScreen.playerBulletCount = 2;
		frames(2);
		assertEquals(45, GameUtil.enemyHp);
		// Four more updates count life from 4 to 0, and the slots are freed.
		frames(4);
		assertNull(BattleScreen.playerBullets[0]);
		assertNull(BattleScreen.playerBullets[1]);
		assertEquals(0, BattleScreen.playerBulletCount);
	}

	@Test
	public void enemyWavesFireAndHitTheShip() throws Exception {
		startBattle(0);
		// A wave is forced at once, and two waves hit the ship for 10 within 45 frames.
		screen.spawnTimer = 0;
		screen.enemyWaveCount = 2;
		frames(45);
		assertEquals(40, GameUtil.saveData[2]);
	}

	@Test
	public void aSunkEnemyGivesTheWinScreenItsCoinsAndTheHarbour() throws Exception {
		startBattle(0);
		GameUtil.enemyHp = 0;
		frames(60);
		assertEquals(10, screen.screenState);
		// the first frame of the win screen sets the reward
		frame(0);
		frame(SELECT);
		assertEquals(5, screen.screenState);
		restart(true);
		// Reloading the save shows that the reward and the clear were stored.
		assertEquals(10, GameUtil.saveData[4]);
		assertEquals(1, GameUtil.saveData[5]);
	}

	@Test
	public void winningLevelFiveEndsTheRun() throws Exception {
		startBattle(4);
		// After the last level the run ends: the menu shows with nothing to continue and the
		// cleared flags wiped.
		GameUtil.saveData[5] = GameUtil.saveData[8] = 1;
		GameUtil.enemyHp = 0;
		frames(61);
		frame(SELECT);
		assertEquals(3, screen.screenState);
		assertEquals(1, GameUtil.saveData[10]);
		assertEquals(0, GameUtil.saveData[5] + GameUtil.saveData[8] + GameUtil.saveData[9]);
	}

	@Test
	public void aSunkShipWithoutCoinsEndsTheGame() throws Exception {
		startBattle(0);
		GameUtil.saveData[2] = 0;
		frames(50);
		assertEquals(14, screen.screenState);
		frame(SELECT);
		assertEquals(3, screen.screenState);
		assertEquals(1, GameUtil.saveData[10]);
	}

	@Test
	public void theLeftSoftKeyOpensTheMenuAndContinueResumesTheBattle() throws Exception {
		startBattle(0);
		GameUtil.enemyHp = 30;
		frame(SOFT_LEFT);
		assertEquals(3, screen.screenState);
		// The menu opens on Continue, which resumes the battle with the enemy's health kept.
		assertEquals(1, screen.menuChoice);
		frame(SELECT);
		assertEquals(4, screen.screenState);
		assertEquals(1, screen.state);
		assertEquals(30, GameUtil.enemyHp);
	}

	@Test
	public void thePauseHoldsTheBattleAndResumesIt() throws Exception {
		startBattle(0);
		frame(SOFT_RIGHT);
		assertEquals(9, screen.screenState);
		int scrollX = screen.scrollX;
		frames(20);
		assertEquals(scrollX, screen.scrollX);
		frame(SELECT);
		assertEquals(4, screen.screenState);
		assertEquals(0, screen.state);
	}
}
