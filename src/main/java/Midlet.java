/*
 * Builds the game canvas in the constructor and shows it. Destroying or exiting first clears the
 * canvas's running flag, then notifies the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet 
extends MIDlet
{	

	private GameScreen canvas;
	
	public Midlet() 
	{
		
		
		canvas=new GameScreen(this);
		Display.getDisplay(this).setCurrent(canvas);
	}		
	protected void destroyApp(boolean b) 
	{
	
		try
		{
			if(canvas !=null)
				canvas.running=false;
			notifyDestroyed();
		}
		catch(Exception e)
		{
		}
	}
	
		
	protected void pauseApp() 
	{
	}
	protected void startApp()
	{
		
	}
	
	public final void exitGame()
	{
		try
		{
			canvas.running=false;
			destroyApp(true);
			notifyDestroyed();
		}
	
		catch(Exception e)
		{
			
			
		}
	}
}
