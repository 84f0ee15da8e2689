import javax.microedition.midlet.MIDlet;

public class GloftBLST extends MIDlet
{

	public GloftBLST()
	{
		Game.midlet = this;
		Game.instance = new Game();
	}

	public void startApp()
	{
		Game.start();
	}

	public void pauseApp()
	{
		Game.paused = true;
		Lifecycle.onPause();
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
