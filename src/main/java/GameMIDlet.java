import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	public Display display = Display.getDisplay(this);
	public b gameScreen = new b(this);;

	public void startApp() {
		display.setCurrent(gameScreen);
	}

	public void pauseApp() {
		if (gameScreen.a_18 != null)
			gameScreen.a_18 = null;
	}

	public void destroyApp(boolean unconditional) {
		System.gc();
		display.setCurrent(null);
	}

	public void exit() {
		// The platform does not call destroyApp after notifyDestroyed, so cleanup must run first.
		destroyApp(true);
		notifyDestroyed();
	}
}
