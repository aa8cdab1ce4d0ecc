/*
 * Creates the battle canvas and its loop thread only on the first start, shows it on every start,
 * and ends the MIDlet on exit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

	private BattleScreen screen;

	protected void startApp() {
		if (screen == null) {
			screen = new BattleScreen(this);
			new Thread(screen).start();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
