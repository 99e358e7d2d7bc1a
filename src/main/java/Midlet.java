/*
 * Connects the MIDlet lifecycle to GameCanvas: construction stores this MIDlet, start launches or
 * resumes the game, pause suspends it, and destroy clears the thread reference.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

// Mobile entry point
public class Midlet extends MIDlet {
	public Midlet()	{
		GameCanvas.midlet = this;
    }

	public final void startApp() {
		GameCanvas.startGame();
    }

	public final void pauseApp()  {
		GameCanvas.pauseGame();
    }

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		GameCanvas.gameThread = null;
    } 
}
