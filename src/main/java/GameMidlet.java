/*
 * Runs the MIDlet lifecycle for the game. It creates the GameUtil canvas when constructed and
 * forwards start, pause and destroy events to it. The volatile flags skip a call that arrives
 * while the same kind of call is still running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Provides basic actions for the game launch: initialisation, setup, main game, pause and resume
 */
public class GameMidlet extends MIDlet {
	
	/**
	 * Main canvas instance
	 */
	public volatile static GameUtil canvas = null;
	/**
	 * Starting state
	 */
	public volatile static boolean starting = false;
	/**
	 * Pausing state
	 */
	public volatile static boolean pausing = false;
	/**
	 * Destroying state
	 */
	public volatile static boolean destroying = false;
	
	
	/**
	 * Constructor
	 */
	public GameMidlet() {
		// create canvas instance
		canvas = new GameUtil(this);
	}

	public void startApp() {
		if ( starting )
			return;

		// first start
		if ( Display.getDisplay(this).getCurrent() == null ) { 
			Display.getDisplay(this).setCurrent(canvas);
			canvas.init();
		}
		// resume case
		else {
			starting = true;
			canvas.showNotify();
			starting = false;
		}
	}

	public void pauseApp() {
		if ( pausing )
			return;
		
		pausing = true;
				
		canvas.hideNotify();
		
		pausing = false;
	}

	public void destroyApp(boolean unconditional) {
		if ( destroying )
			return;
		
		// The flag is never cleared, so every later destroy request is ignored.
		destroying = true;
		
		// system-wide de-initialization and exit
		if ( GameUtil.needsInit ) {
			canvas.release();
			canvas = null;
		}
	}
	
	public boolean canExit() {
		return false;
	}

	/**
	 * Handles exit command
	 * @param view not used
	 */
	public void exitGame(boolean view) {
		// Releases the canvas before notifyDestroyed, so its resources are freed while the MIDlet
		// still runs.
		canvas.release();
		canvas = null;
		notifyDestroyed();
	}
}
