import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Runs the whole game flow on its own thread so startApp returns to the platform at once;
 * commandAction only sets a flag that this thread waits on.
 */
public class Rock extends MIDlet implements CommandListener, Runnable
{
	//Used for the Accept-button on the highscore-screen:
	public Command acceptCommand, exitCommand, backCommand;
	public Form resultForm;
	public volatile boolean acceptPressed = false;
	public boolean flowStarted = false;

	//the game's main screens:
	public TitleCanvas titleCanvas;
	public RockCanvas gameScreen;
	public MainMenu menuScreen;

	public Rock()
	{
		Localization.loadLanguage();
		Resources.app = this;
	}

	public void startApp()
	{
		// startApp comes again when the platform resumes a paused MIDlet; the game flow runs once.
		if (flowStarted)
			return;
		flowStarted = true;
		new Thread(this).start();
	}

	public void run()
    {
		// try to load an existing record store. if one does not exist, create it with the default values
        if (!RecordStorage.load())
        {
            // Defaults are written only when no store exists yet; 1 means on, matching the == 1
            // checks below.
            RecordStorage.putInt("rock.setup.sound", 1);
            RecordStorage.putInt("rock.setup.vibration", 1);

            RecordStorage.putString("rock.highscore.name", "");
            RecordStorage.putInt("rock.highscore.value", 0);

            RecordStorage.save();
        }

		// retrieve setup from the record store
		Resources.soundOn = RecordStorage.getInt("rock.setup.sound") == 1;
		Resources.vibrationOn = RecordStorage.getInt("rock.setup.vibration") == 1;

		// load the highscores from the RMS:
		Resources.highscoreName = RecordStorage.getString("rock.highscore.name");
		Resources.highscore = RecordStorage.getInt("rock.highscore.value");

		// load title-screen:
		titleCanvas = new TitleCanvas();
		Display.getDisplay(this).setCurrent(titleCanvas);
		// runIntro blocks until the intro ends or the left soft key stops it, and its assets are
		// released before the game package replaces them.
		titleCanvas.runIntro();
		titleCanvas.unloadIntro();
		titleCanvas = null;

		// Load game characters/tiles:
		gameScreen = new RockCanvas();
		// loadPackage replaces the loaded package, so sprites fetched by name after this come from
		// package 1.
		Resources.loadPackage(1);
		gameScreen.loadSprites();

		menuScreen = new MainMenu();

		while(true)
		{
			System.gc();
			menuScreen.buildHighscoreForm();
			Display.getDisplay(this).setCurrent(menuScreen);
			menuScreen.waitForUser();

			// Settings are read again from the store after every menu visit, so values stored
			// there while in the menu apply to the next game.
			Resources.soundOn = RecordStorage.getInt("rock.setup.sound") == 1;
			Resources.vibrationOn = RecordStorage.getInt("rock.setup.vibration") == 1;
	
			System.gc();
			gameScreen.restartLevel();
			Display.getDisplay(this).setCurrent(gameScreen);
			gameScreen.gameLoop();

			// Register new highscore if it's score is higher than the current highscore:
			if(Resources.highscore < gameScreen.gemsCollected)
			{
				TextField nameField = new TextField(Localization.getText("EnterName"), "", 8, TextField.ANY);

				resultForm = new Form(Localization.getText("MenuHighscore"));
				resultForm.append(Localization.getText("HighscoreText"));
				resultForm.append(nameField);

				Display.getDisplay(this).setCurrent(resultForm);
				resultForm.setCommandListener(this);
				acceptCommand = new Command(Localization.getText("Accept"), Command.SCREEN, 0);
				resultForm.addCommand(acceptCommand);

				// Cleared before waiting so an earlier command does not skip the name entry. The flag
				// is volatile, so the wait sees the command; it sleeps between checks, as
				// MainMenu.waitForUser does.
				acceptPressed = false;
				while(!acceptPressed)
				{
					try
					{
						Thread.sleep(50);
					}
					catch(Exception e)
					{
					}
				}

				resultForm = new Form(Localization.getText("MenuHighscore"));
				resultForm.append(Localization.getText("PleaseWait"));
				Display.getDisplay(this).setCurrent(resultForm);

				// Read only after Accept; the field allows at most 8 characters.
				Resources.highscoreName = nameField.getString();
				Resources.highscore = gameScreen.gemsCollected;

				RecordStorage.putString("rock.highscore.name", Resources.highscoreName);
				RecordStorage.putInt("rock.highscore.value", Resources.highscore);
				RecordStorage.save();
			}
		}
	}

	/**
	 * Any command counts as Accept; only acceptCommand is added to resultForm.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		acceptPressed = true;
	}

	public void pauseApp()
	{
		notifyPaused();
	}

	public void destroyApp(boolean unconditional)
	{
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
	}
}
