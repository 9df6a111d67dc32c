/*
 * MIDlet lifecycle wiring: shows the game canvas on start, drops its dialog lines on pause, and
 * clears the display before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	public Display display = Display.getDisplay(this);
	public GameCanvas gameScreen = new GameCanvas(this);

	public void startApp() {
		display.setCurrent(gameScreen);
	}

	public void pauseApp() {
		if (gameScreen.dialogLines != null)
			gameScreen.dialogLines = null;
	}

	public void destroyApp(boolean unconditional) {
		System.gc();
		display.setCurrent(null);
	}

	public void exit() {
		destroyApp(true);
		// The platform does not call destroyApp after notifyDestroyed, so cleanup runs first.
		notifyDestroyed();
	}
}
