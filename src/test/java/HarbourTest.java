/*
 * Checks the harbour and its shops through GameTest's frame driver. Each test starts from a
 * written save array and compares coins, ship, cannon, health and reload level after each
 * purchase.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HarbourTest extends GameTest {

	/**
	 * A saved game in the harbour, its keys open.
	 */
	void harbour(int ship, int coins) throws Exception {
		restart(false);
		// ship fills both the ship and cannon slots, so -1 means neither. Health 20 leaves room to
		// repair, and ten frames pass the harbour's key delay.
		GameUtil.saveData = new int[] { ship, ship, 20, 0, coins, 0, 0, 0, 0, 0, 0 };
		screen.screenState = 5;
		frames(10);
	}

	@Test
	public void theHarbourItemsOpenTheirScreensAndSailingNeedsAShip() throws Exception {
		// With no ship, item 0 stays in the harbour, and item 5 sets roundOver.
		harbour(-1, 0);
		int[] screens = { 5, 16, 15, 8, 13, 3 };
		for (int item = 0; item < screens.length; item++) {
			screen.screenState = 5;
			screen.harbourChoice = (byte) item;
			frame(SELECT);
			assertEquals(screens[item], screen.screenState);
		}
		assertTrue(screen.roundOver);
		harbour(0, 0);
		frame(SELECT);
		assertEquals(17, screen.screenState);
	}

	@Test
	public void theHarbourIgnoresKeysForItsFirstTenFrames() throws Exception {
		restart(false).screenState = 5;
		frames(9);
		// The tenth frame only raises the delay to 10, so its DOWN is ignored and the eleventh
		// frame moves the cursor.
		frame(DOWN);
		assertEquals(0, screen.harbourChoice);
		frame(DOWN);
		assertEquals(1, screen.harbourChoice);
	}

	@Test
	public void shopsBuyOnlyWithEnoughCoins() throws Exception {
		harbour(0, 50);
		screen.screenState = 16;
		// Ship 1 costs 40 of 50, leaving 10, and sets health to its full 100.
		frame(DOWN);
		frame(SELECT);
		assertArrayEquals(new int[] { 1, 0, 100, 0, 10 }, new int[] { GameUtil.saveData[0], GameUtil.saveData[1],
				GameUtil.saveData[2], GameUtil.saveData[3], GameUtil.saveData[4] });
		screen.screenState = 15;
		screen.menuChoice = 0;
		// UP wraps to cannon 3 at 30, which 10 cannot pay; two more UPs reach cannon 1 at 10.
		frame(UP);
		frame(SELECT);
		assertEquals(0, GameUtil.saveData[1]);
		assertEquals(10, GameUtil.saveData[4]);
		frame(UP);
		frame(UP);
		frame(SELECT);
		assertEquals(1, GameUtil.saveData[1]);
		assertEquals(0, GameUtil.saveData[4]);
		frame(SOFT_RIGHT);
		assertEquals(5, screen.screenState);
	}

	@Test
	public void repairFillsTheHealthForFiveHundred() throws Exception {
		harbour(0, 6);
		screen.screenState = 8;
		// Health 20 of 50 is filled for 5 of 6 hundred coins.
		frame(SELECT);
		assertEquals(50, GameUtil.saveData[2]);
		assertEquals(1, GameUtil.saveData[4]);
	}

	@Test
	public void theReloadUpgradeRisesToTwoAndShortensTheReload() throws Exception {
		harbour(0, 40);
		screen.screenState = 13;
		// Upgrades cost 10, then 20, of the 40; the third press is refused at level 2.
		frame(SELECT);
		frame(SELECT);
		frame(SELECT);
		assertEquals(2, GameUtil.saveData[3]);
		assertEquals(10, GameUtil.saveData[4]);
		screen.screenState = 17;
		sail();
		frame(0);
		frame(SELECT);
		assertEquals(9, screen.reloadTimer);
	}

	@Test
	public void aLostShipIsBoughtAgainAndSails() throws Exception {
		startBattle(0);
		GameUtil.saveData[4] = 24;
		GameUtil.saveData[2] = 0;
		frames(50);
		frame(SELECT);
		// the lose screen with more than 23 hundred coins: the ship is lost, the harbour opens
		assertEquals(5, screen.screenState);
		assertEquals(-1, GameUtil.saveData[0]);
		screen.screenState = 16;
		// Ship 0 at 20 and cannon 0 at 4 spend all 24 hundred coins.
		frame(SELECT);
		screen.screenState = 15;
		frame(SELECT);
		assertEquals(0, GameUtil.saveData[4]);
		screen.screenState = 17;
		sail();
		assertEquals(1, screen.state);
		assertEquals(50, GameUtil.saveData[2]);
		assertEquals(2, screen.maxShots);
	}

	@Test
	public void whatWasBoughtIsThereAfterARestartAndContinue() throws Exception {
		harbour(0, 40);
		screen.screenState = 16;
		// Continue is menu item 1, and the restarted screen reads the bought ship and spent coins
		// back from the store.
		frame(DOWN);
		frame(SELECT);
		restart(true).screenState = 3;
		frame(DOWN);
		frame(SELECT);
		assertEquals(5, screen.screenState);
		assertEquals(1, GameUtil.saveData[0]);
		assertEquals(0, GameUtil.saveData[4]);
	}
}
