/*
 * Holds fifteen media players indexed by sound number, and tracks the playing one in the game's
 * currentSound field, where -1 means none. The constructor creates and prefetches players 0 to 4;
 * players 5 to 14 exist only after loadOtherSounds. playSound and stopSound do nothing while the
 * game's activeFrame is 0.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundManager
implements PlayerListener
{
	public Player [] players;
	
	private GameScreen game;
	
	/**
	 * Any failure here is swallowed, which can leave later slots null.
	 */
	SoundManager(GameScreen game)
	{
		try
		{
			this.game = game;
			players = new Player[15];		
			loadInitialSounds();
		}
		catch(Exception e)
		{
			
		}
	}
	
	private void loadInitialSounds()
	{
		try
		{
			players[0]
				= Manager.createPlayer(getClass().getResourceAsStream("/title.mid"),"audio/midi");
			players[1]
				= Manager.createPlayer(getClass().getResourceAsStream("/cut_scene.mid"),"audio/midi");
			players[2]
				= Manager.createPlayer(getClass().getResourceAsStream("/die.mid"),"audio/midi");
			players[3]
				= Manager.createPlayer(getClass().getResourceAsStream("/pwr_up.mid"),"audio/midi");
			players[4]
				= Manager.createPlayer(getClass().getResourceAsStream("/savepoint.mid"),"audio/midi");
				
			// Players 0 to 4 are prefetched. The pauses space out the resource loading.
			for(int ii=0; ii <=4; ii++)
			{
				// A player is realized before it is prefetched, and each one registers this
				// listener.
				players[ii].realize();
				players[ii].prefetch();
				players[ii].addPlayerListener(this);
				Thread.sleep(100);
			}
		}
		catch(Exception ie)
		{
			System.out.println("Exception in loadSound "+ ie);
		}
	}	
	
	/**
	 * Each step adds one to loadProgress and repaints. A full run adds 23: thirteen steps while
	 * the players are created and ten during prefetching.
	 */
	public final void loadOtherSounds()
	{
		try
		{
			game.loadProgress++;
			game.refresh(); 
			
			players[5] 
			       = Manager.createPlayer(getClass().getResourceAsStream("/laser_detect.mid"),
			       		"audio/midi");
			game.loadProgress++;
			game.refresh(); 
			
			players[6] 
			       = Manager.createPlayer(getClass().getResourceAsStream("/plasma_caster.amr"),
			       		"audio/amr");
			game.loadProgress++;
			game.refresh(); 
			
			players[7] 
			       = Manager.createPlayer(getClass().getResourceAsStream("/rip_skull.amr"),
			       		"audio/amr");
			game.loadProgress++;
			game.refresh(); 
			
			players[8] 
			       = Manager.createPlayer(getClass().getResourceAsStream("/throw_disc.amr"),
			       		"audio/amr");
			game.loadProgress++;
			game.refresh(); 
			
			players[9] 
			       = Manager.createPlayer(getClass().getResourceAsStream("/neck_slit.amr"),
			       		"audio/amr");
			game.loadProgress++;
			game.refresh(); 
			
			players[10] 
			        = Manager.createPlayer(getClass().getResourceAsStream("/plasma_hit.amr"),
			        		"audio/amr");
			game.loadProgress++;
			game.refresh(); 
			
			game.loadProgress++;
			game.refresh(); 
			
			players[11] 
			        = Manager.createPlayer(getClass().getResourceAsStream("/bomb.amr"),
			            "audio/amr");
			game.loadProgress++;
			game.refresh(); 
			
			players[12] 
					= Manager.createPlayer(getClass().getResourceAsStream("/gun.amr"),
			                "audio/amr");
			game.loadProgress++;
			game.refresh(); 
			
			players[13] 
					= Manager.createPlayer(getClass().getResourceAsStream("/gun1.amr"),
			                "audio/amr");
			game.loadProgress++;
			game.refresh(); 
			
			game.loadProgress++;
			game.refresh(); 
			
			players[14] 
					= Manager.createPlayer(getClass().getResourceAsStream("/swish.amr"),
			                "audio/amr");
			game.loadProgress++;
			game.refresh(); 
			
			for(int ii=5; ii < 15; ii++)
			{
				players[ii].realize();
				players[ii].prefetch();
				players[ii].addPlayerListener(this);
				Thread.sleep(100);
				game.loadProgress++;
				game.refresh(); 
			}
		}
		catch(Exception ie)
		{
			System.out.println("Exception in loadothersounds "+ie);
		}
	}	

	public final void playSound(int soundIndex)
	{
		try
		{
			// While activeFrame is 0, nothing is started and currentSound is left as it is.
			if(game.activeFrame == 0)
				return;
			
			// A new sound stops the current one. Sound 5 is the exception, since it plays over
			// whatever is running, which stays the current sound.
			if(game.currentSound != -1 && soundIndex!=5)
			{
				stopSound();
			}
			
			players[ soundIndex].start();		
			// Sound 5 does not displace a running sound: if sound 2 is playing, playing 5 leaves
			// currentSound at 2. With nothing playing, currentSound becomes 5.
			if(game.currentSound == -1 || soundIndex!=5)
				game.currentSound = (byte)soundIndex;			
		}
		catch(Exception e)
		{
			System.out.println("Exception in playsouind "+e);
		}
	}
	
	public final void stopSound()
	{
		try
		{
			if((game.activeFrame == 0) || (game.currentSound == -1))
			    return;            
			
			// Resetting to -1 makes a second call return early.
			players[game.currentSound].stop();			
			game.currentSound = -1;			
		}
		catch(Exception e)
		{
		}
	}

	public final void playerUpdate(Player sourcePlayer, String playerEvent, Object obj)
	{		
		try
		{
			// Events are compared by reference to the PlayerListener constants. Reaching the end
			// leaves currentSound set, so the next playSound still stops that finished player.
			if(playerEvent == PlayerListener.END_OF_MEDIA)
			{
				return;
			}
			else if(playerEvent == PlayerListener.DEVICE_AVAILABLE)
			{			
			}
			else if(playerEvent == PlayerListener.ERROR)
			{	
				// On an error or lost device, the reporting player stops and the game records that
				// nothing is playing.
				sourcePlayer.stop();
				game.currentSound = -1;
			}
			else if(playerEvent == PlayerListener.DEVICE_UNAVAILABLE)
			{			
				sourcePlayer.stop();
				game.currentSound = -1;				
			}
		}
		catch(Exception e)
		{
			System.out.println("Exception in playerUpdate "+e);
		}
	}
}
