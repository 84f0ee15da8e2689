/*
 * Sets itself and a new GameEngine canvas into GameEngine, starts the game, and flags a pause when
 * paused.
 */
import javax.microedition.midlet.MIDlet;

public class GloftBLST extends MIDlet
{

	public GloftBLST()
	{
		GameEngine.midlet = this;
		GameEngine.canvas = new GameEngine();
	}

	public void startApp()
	{
		GameEngine.startGame();
	}

	public void pauseApp()
	{
		GameEngine.paused = true;
		((GameEngine) GameEngine.canvas).hideNotify();
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
