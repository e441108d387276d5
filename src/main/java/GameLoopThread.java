final class GameLoopThread 
implements Runnable 
{
	private Game game;

	/**
	 * The thread starts inside the constructor, so the game must be fully set up before this
	 * object is created.
	 */
	public GameLoopThread(Game game)
	{
		this.game = game;
		(new Thread(this)).start();
	}

	
	public final void run()
	{
		try
		{
			game.runGameLoop();
		}
		catch(Exception exception)
		{
		}
	}

}
