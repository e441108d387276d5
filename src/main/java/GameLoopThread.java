/**
 * Starts a thread on construction that runs the game's level load once and prints any exception.
 */
final class GameLoopThread 
implements Runnable 
{
	private GameScreen game;

	public GameLoopThread(GameScreen game)
	{
		this.game = game;
		(new Thread(this)).start();
	}

	
	public final void run()
	{
		try
		{
			game.runLevelLoad();
		}
		catch(Exception exception)
		{
			System.out.println("Exception in tick "+exception);
		}
	}

}
