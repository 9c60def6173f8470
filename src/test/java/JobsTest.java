/*
 * Drives the whole MIDlet in a headless emulator through Phone, one test per job: start-up
 * defaults, starting and playing a level, the in-game menu, the best-score form, the main-menu
 * screens, options and exit. Each test starts its own Phone, presses keys or picks list items and
 * commands on the current screen, then polls Rock's fields by path until a state is reached. Game
 * states are read as numbers: 7 is the get-ready screen and 0 is play, as the awaits' labels show.
 * What a job saved is checked directly in the record store Rock7210.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.microemu.MIDletBridge;
import org.junit.Test;

/**
 * One test for each of Rock's jobs, through the MIDlet as it joins its own parts.
 */
public class JobsTest
{
	/**
	 * Set by each test; stays null until Phone.atMenu or startGame returns.
	 */
	Phone phone;

	@After
	public void stopPhone() throws Exception
	{
		// A test that failed before a phone started leaves this null, and stop itself skips a
		// MIDlet that has already ended, as after Exit.
		if (phone != null)
			phone.stop();
	}

	@Test
	public void startWritesDefaultsShowsSplashAndIntroThenTheMenu() throws Exception
	{
		phone = Phone.atMenu();
		RecordStore store = RecordStore.openRecordStore("Rock7210", false);
		// Start-up writes eight records: record 1 holds the sound setting's name, record 2's
		// fourth byte its value 1, and record 7 the best score's name.
		assertEquals(8, store.getNumRecords());
		assertEquals("rock.setup.sound", new String(store.getRecord(1)));
		assertEquals(1, store.getRecord(2)[3]);
		assertEquals("rock.highscore.value", new String(store.getRecord(7)));
		assertEquals(Boolean.TRUE, phone.statics("Resources.soundOn"));
		assertEquals("Rock", phone.screen().getTitle());

		// the platform pauses and resumes Rock: the game flow does not start a second time
		MIDletBridge.getMIDletAccess(phone.rock).pauseApp();
		MIDletBridge.getMIDletAccess(phone.rock).startApp();
		// The pause gives a restarted game flow time to change the screen before the check that
		// the menu is still shown.
		Thread.sleep(1000);
		assertTrue(phone.screenIs("MainMenu"));
	}

	/** Starts a game from the menu and waits for level 1 to be shown. */
	private Object startGame() throws Exception
	{
		phone = Phone.atMenu();
		phone.choose("Start");
		final Object game = phone.get("gameScreen");
		phone.await("the game screen", 3000, () -> phone.screenIs("RockCanvas"));
		// Get-ready, state 7, shows first; play, state 0, must follow within four seconds.
		assertEquals(7, Phone.get(game, "currentState"));
		phone.await("level 1", 4000, () -> Phone.get(game, "currentState").equals(0));
		return game;
	}

	@Test
	public void startGameShowsGetReadyThenLevelOneWhoseFirstKeyStartsTheClock() throws Exception
	{
		Object game = startGame();
		assertEquals(1, Phone.get(game, "gameLevel.levelIndex"));
		assertEquals(true, Phone.get(game, "readyPromptActive"));
		assertEquals(0L, Phone.get(game, "gameStartTime"));
		// A press and release of right at once dismisses the prompt and starts the clock, but the
		// player is still at x 0 after it.
		phone.key(-4);
		phone.await("the clock", 3000, () -> (Long) Phone.get(game, "gameStartTime") > 0);
		assertEquals(false, Phone.get(game, "readyPromptActive"));
		assertEquals(0, Phone.get(game, "marcherX"));
	}

	@Test
	public void playCollectsTheQuotaAndEndsTheLevelOnTheStartCell() throws Exception
	{
		final Object game = startGame();
		phone.key(-4);
		// Each of ten steps right takes one diamond, so the count goes 1, 2, and so on up to 10.
		for (int i = 1; i <= 10; i++)
		{
			phone.step(-4);
			assertEquals(i, Phone.get(game, "gemsCollected"));
		}
		phone.await("the open door", 3000, () -> Phone.get(game, "doorSprite.frame").equals(1));
		// Nine steps left bring the player from x 160 back to x 16, beside the start cell.
		for (int i = 0; i < 9; i++)
			phone.step(-3);
		// The move into the start cell is only pressed, so its release falls on the next level's
		// get-ready screen.
		phone.display().keyPressed(-3);
		phone.await("the next level's get-ready", 3000, () -> Phone.get(game, "currentState").equals(7));
		phone.display().keyReleased(-3);
		phone.await("level 2", 4000, () -> Phone.get(game, "currentState").equals(0));
		assertEquals(2, Phone.get(game, "gameLevel.levelIndex"));
		// gemsCollected carries over into level 2, while currentDiamondCount starts again at 0.
		assertEquals(10, Phone.get(game, "gemsCollected"));
		assertEquals(0, Phone.get(game, "currentDiamondCount"));
		// the left key let go on the get-ready screen no longer holds the player
		phone.key(-4);
		phone.step(-2);
		// From y 16 on the start row, one step down gives 32.
		assertEquals(32, Phone.get(game, "marcherY"));
	}

	@Test
	public void gameMenuComesBackFromItsScreensResumesWithoutMenuTimeResetsForALifeAndExits() throws Exception
	{
		final Object game = startGame();
		phone.key(-4);
		long clock = (Long) Phone.get(game, "gameStartTime");
		phone.key(-6);
		phone.await("the game menu", 3000, () -> phone.screen() == Phone.get(game, "gameMenu"));
		phone.choose("Instructions");
		phone.await("the instructions", 3000, () -> phone.screen().getTitle().equals("Instructions"));
		phone.command("Back");
		phone.await("the game menu", 3000, () -> phone.screen() == Phone.get(game, "gameMenu"));
		phone.choose("Options");
		phone.await("the options", 3000, () -> phone.screen().getTitle().equals("Options"));
		phone.command("Back");
		phone.await("the game menu", 3000, () -> phone.screen() == Phone.get(game, "gameMenu"));
		// A second spent in the menu; on resuming, the clock's start must move forward by at least
		// that much, so menu time is not counted.
		Thread.sleep(1000);
		phone.choose("Back");
		phone.await("the game", 3000, () -> Phone.get(game, "currentState").equals(0));
		assertTrue((Long) Phone.get(game, "gameStartTime") - clock >= 1000);

		phone.key(-6);
		phone.await("the game menu", 3000, () -> phone.screen() == Phone.get(game, "gameMenu"));
		// Reset costs a life, leaving 2, and returns to get-ready before level 1 plays again.
		phone.choose("Reset");
		phone.await("the get-ready screen", 3000, () -> Phone.get(game, "currentState").equals(7));
		assertEquals(2, Phone.get(game, "lives"));
		phone.await("level 1 again", 4000, () -> Phone.get(game, "currentState").equals(0));
		assertEquals(1, Phone.get(game, "gameLevel.levelIndex"));

		phone.key(-4);
		phone.key(-6);
		phone.await("the game menu", 3000, () -> phone.screen() == Phone.get(game, "gameMenu"));
		phone.choose("Exit");
		phone.await("the main menu", 3000, () -> phone.screenIs("MainMenu"));
	}

	@Test
	public void aNewBestScoreAsksForANameAndStoresIt() throws Exception
	{
		final Object game = startGame();
		phone.key(-4);
		// Two steps right take two diamonds, a score of 2, which the test expects to be a new
		// best, so Exit brings up the name form.
		phone.step(-4);
		phone.step(-4);
		phone.key(-6);
		phone.await("the game menu", 3000, () -> phone.screen() == Phone.get(game, "gameMenu"));
		phone.choose("Exit");
		phone.await("the name form", 3000, () -> phone.screen() == phone.get("resultForm"));
		Thread.sleep(2000);
		((TextField) ((Form) phone.screen()).get(1)).setString("ANN");
		phone.command("Accept");
		phone.await("the main menu", 2000, () -> phone.screenIs("MainMenu"));
		RecordStore store = RecordStore.openRecordStore("Rock7210", false);
		// The name is stored in record 6, and the score 2 in the fourth byte of record 8.
		assertEquals("ANN", new String(store.getRecord(6)));
		assertEquals(2, store.getRecord(8)[3]);
	}

	/** The texts of a form's items, in order. */
	private String texts(Form form)
	{
		// Brackets mark where each item's text begins and ends, so "[  BOB][\n][    37]" shows
		// three items.
		String texts = "";
		for (int i = 0; i < form.size(); i++)
			texts += "[" + ((StringItem) form.get(i)).getText() + "]";
		return texts;
	}

	/** Opens a main-menu screen, checks its text and goes back with its Back command. */
	private void showsTextAndGoesBack(final String item, String text) throws Exception
	{
		phone.choose(item);
		phone.await(item, 3000, () -> phone.screen().getTitle().equals(item));
		// The whole text is the failure message, so a mismatch shows what the screen held.
		assertTrue(texts((Form) phone.screen()), texts((Form) phone.screen()).startsWith(text));
		phone.command("Back");
		phone.await("the main menu", 3000, () -> phone.screenIs("MainMenu"));
	}

	@Test
	public void highscoreShowsTheStoredBestAndGoesBack() throws Exception
	{
		phone = Phone.atMenu();
		// The store is written through Rock's own RecordStorage class, loaded by the MIDlet's
		// class loader, and saved so the restart reads it.
		Class<?> storage = phone.rockClass("RecordStorage");
		Phone.call(storage, "putString", "rock.highscore.name", "BOB");
		Phone.call(storage, "putInt", "rock.highscore.value", 37);
		Phone.call(storage, "save");
		phone = phone.restart();
		// No key ends the intro here, so the wait is longer than atMenu's.
		phone.await("the main menu", 15000, () -> phone.screenIs("MainMenu"));
		showsTextAndGoesBack("Highscore", "[  BOB][\n][    37]");
	}

	@Test
	public void instructionsShowTheirTextAndGoBack() throws Exception
	{
		phone = Phone.atMenu();
		showsTextAndGoesBack("Instructions", "[Move and dig with the arrow keys.\n");
	}

	@Test
	public void aboutShowsItsTextAndGoesBack() throws Exception
	{
		phone = Phone.atMenu();
		showsTextAndGoesBack("About", "[Rock\n");
	}

	@Test
	public void optionsAreStoredOnBackAndHoldAfterARestart() throws Exception
	{
		phone = Phone.atMenu();
		phone.choose("Options");
		phone.await("the options", 3000, () -> phone.screen().getTitle().equals("Options"));
		((List) phone.screen()).setSelectedIndex(0, false);
		phone.command("Back");
		phone.await("the main menu", 3000, () -> phone.screenIs("MainMenu"));
		assertEquals(false, phone.statics("Resources.soundOn"));

		phone = phone.restart();
		phone.await("the main menu", 15000, () -> phone.screenIs("MainMenu"));
		// After the restart the stored options are read again: sound stays off, and vibration,
		// left untouched, is on.
		assertEquals(false, phone.statics("Resources.soundOn"));
		assertEquals(true, phone.statics("Resources.vibrationOn"));
		phone.choose("Options");
		phone.await("the options", 3000, () -> phone.screen().getTitle().equals("Options"));
		assertEquals(false, ((List) phone.screen()).isSelected(0));
		assertEquals(true, ((List) phone.screen()).isSelected(1));
	}

	@Test
	public void exitEndsTheMidlet() throws Exception
	{
		phone = Phone.atMenu();
		phone.choose("Exit");
		// Once Rock ends, the emulator no longer has it as the current MIDlet and holds no context
		// for it.
		phone.await("the MIDlet's end", 3000, () -> MIDletBridge.getCurrentMIDlet() != phone.rock);
		assertEquals(null, MIDletBridge.getMIDletContext(phone.rock));
	}
}
