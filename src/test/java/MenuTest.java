/*
 * Checks the opening and menu screens through GameTest's frame driver: the start state, the sound
 * choice, cursor wrap, each menu item's target, the saved settings and the exit.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends GameTest {

	@Test
	public void theGameStartsOnTheOpening() {
		// STARTED was taken before any test replaced the screen.
		assertTrue(STARTED instanceof BattleScreen);
		assertEquals(12, ((BattleScreen) STARTED).screenState);
	}

	@Test
	public void theOpeningSetsSoundAndOpensTheMenu() throws Exception {
		restart(false);
		frame(SOFT_RIGHT);
		assertEquals(1, GameUtil.settings[0]);
		assertEquals(3, screen.screenState);
		restart(false);
		GameUtil.settings[0] = 1;
		frame(SELECT);
		assertEquals(0, GameUtil.settings[0]);
		assertEquals(3, screen.screenState);
	}

	@Test
	public void theMenuCursorMovesAndEachItemOpensItsScreen() throws Exception {
		restart(false).screenState = 3;
		// UP from the first item wraps to the last.
		frame(UP);
		assertEquals(5, screen.menuChoice);
		frame(DOWN);
		assertEquals(0, screen.menuChoice);
		// Item 0 is checked last because it starts a new game and changes the save.
		int[] screens = { 3, 3, 11, 6, 7, 18 };
		for (int item = 1; item < screens.length; item++) {
			screen.screenState = 3;
			screen.menuChoice = (byte) item;
			frame(SELECT);
			// 继续游戏 does nothing while there is no game to continue
			assertEquals(screens[item], screen.screenState);
		}
		screen.screenState = 3;
		screen.menuChoice = 0;
		// Coins set before the new game must not survive it; the reloaded save equals the starting
		// one except that slot 10 is 0.
		GameUtil.saveData[4] = 7;
		frame(SELECT);
		assertEquals(17, screen.screenState);
		restart(true);
		assertArrayEquals(new int[] { 0, 0, 50, 0, 0, 0, 0, 0, 0, 0, 0 }, GameUtil.saveData);
	}

	@Test
	public void settingsChangeSoundAndDifficultyAndAreSaved() throws Exception {
		restart(false).screenState = 11;
		// RIGHT on the sound row turns sound off, and LEFT on the difficulty row steps easy back
		// to hard.
		frame(RIGHT);
		frame(DOWN);
		frame(LEFT);
		frame(SOFT_RIGHT);
		assertEquals(3, screen.screenState);
		restart(true);
		assertArrayEquals(new byte[] { 1, 2 }, GameUtil.settings);
		screen.screenState = 17;
		sail();
		// With hard saved, the battle's difficulty field reads 5.
		assertEquals(5, screen.difficulty);
	}

	@Test
	public void helpAndAboutReturnToTheMenuOnAKey() throws Exception {
		restart(false).screenState = 6;
		// Any key other than FIRE is enough to leave help and about.
		frame(LEFT);
		assertEquals(3, screen.screenState);
		screen.screenState = 7;
		frame(SOFT_LEFT);
		assertEquals(3, screen.screenState);
	}

	@Test
	public void exitAsksThenDestroysTheGame() throws Exception {
		restart(false).screenState = 18;
		frame(SOFT_RIGHT);
		assertEquals(3, screen.screenState);
		screen.screenState = 18;
		frame(SELECT);
		// Once destroyed, the emulator no longer reports a GameMIDlet as current.
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet);
	}
}
