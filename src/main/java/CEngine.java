/*
 * Hosts the game as a MIDlet: startApp builds the GameCanvas only on its first call and shows it
 * each time, while destroyApp and exit clear GameCanvas.running to end the game loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and shows it.
 */
public final class CEngine extends MIDlet {
	public static CEngine instance;

	public GameCanvas game;

	public CEngine() {
		instance = this;
	}

	protected void startApp() {
		if (game == null) {
			game = new GameCanvas();
		}
		Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.running = false;
	}

	public static void exit() {
		GameCanvas.running = false;
		instance.notifyDestroyed();
	}
}
