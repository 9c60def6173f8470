import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The game's rules, on small maps given to Level in place of the first one, with RockCanvas's own
 * loop running as the game runs it.
 */
@RunWith(MidletLoader.class)
public class RockCanvasTest
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	RockCanvas game;
	Thread loop;

	@BeforeClass
	public static void load()
	{
		Localization.loadLanguage();
		Resources.loadPackage(1);
	}

	/** A condition polled every 10 ms until it holds. */
	abstract class Until
	{
		abstract boolean done();

		void await(String what, long millis) throws Exception
		{
			long end = System.currentTimeMillis() + millis;
			while (!done())
			{
				assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
				Thread.sleep(10);
			}
		}
	}

	/**
	 * Starts level 1 on the map given by its top rows ('.' empty, '#' dirt, '*' diamond, 'o' rock,
	 * 'M' monster; the rest dirt) and dismisses the bubble. Rocks and diamonds get their ids in row
	 * order from Level.spareSlots.
	 */
	void play(String... rows) throws Exception
	{
		short[] map = new short[144];
		for (int i = 0; i < 144; i++)
			map[i] = (short) (i / 12 < rows.length && i % 12 < rows[i / 12].length()
				? ".#*oM".indexOf(rows[i / 12].charAt(i % 12)) : 1);
		game = new RockCanvas();
		game.loadSprites();
		game.gameLevel.levels[0] = map;
		game.restartLevel();
		game.stateStartTime -= 2500;
		loop = new Thread(new Runnable()
		{
			public void run()
			{
				game.gameLoop();
			}
		});
		loop.start();
		awaitState(RockCanvas.MODE_PLAYING, 3000);
		game.keyPressed(RIGHT);
	}

	void awaitState(final int state, long millis) throws Exception
	{
		new Until()
		{
			boolean done()
			{
				return game.currentState == state;
			}
		}.await("state " + state, millis);
	}

	/** Holds the key until a step starts and waits for its end; false when no step starts. */
	boolean step(int key) throws Exception
	{
		game.keyPressed(key);
		long end = System.currentTimeMillis() + 500;
		while (game.px < 0 && System.currentTimeMillis() < end)
			Thread.sleep(5);
		game.keyReleased(key);
		if (game.px < 0)
			return false;
		new Until()
		{
			boolean done()
			{
				return game.px < 0;
			}
		}.await("the step's end", 2000);
		return true;
	}

	/** Waits until no rock or diamond has moved for 50 ms. */
	void settle() throws Exception
	{
		long end = System.currentTimeMillis() + 3000;
		Thread.sleep(100);
		for (int still = 0; still < 5; still++)
		{
			assertTrue("the rocks move on", System.currentTimeMillis() < end);
			Thread.sleep(10);
			for (int i = Level.spareSlots; i < game.tileCount; i++)
				if (game.tileState[i] != -1)
					still = -1;
		}
	}

	@After
	public void endGame() throws Exception
	{
		game.currentState = -1;
		loop.join(6000);
	}

	@Test
	public void aRockFallsThroughEmptyCellsAndLandsOnDirt() throws Exception
	{
		play("############",
			".####o######",
			"#####.######",
			"#####.######");
		settle();
		assertEquals(Level.spareSlots, game.gameLevel.getCell(5, 3));
		assertEquals(48, game.tileY[Level.spareSlots]);
		assertEquals(Level.emptyTile, game.gameLevel.getCell(5, 1));
		assertEquals(Level.emptyTile, game.gameLevel.getCell(5, 2));
	}

	@Test
	public void aRockRollsOffARockOnlyWhereTheCellAndTheOneBelowBesideItAreFree() throws Exception
	{
		play("############",
			".###.o.##.o#",
			"####.o####o#",
			"############");
		settle();
		assertEquals(Level.spareSlots, game.gameLevel.getCell(4, 2));
		assertEquals(Level.emptyTile, game.gameLevel.getCell(5, 1));
		assertEquals(Level.spareSlots + 1, game.gameLevel.getCell(10, 1));
	}

	@Test
	public void aRockFallingOnThePlayerCrushesAndCostsALife() throws Exception
	{
		play("##o#########",
			".##.........",
			"...#########",
			"############");
		assertTrue(step(DOWN));
		assertTrue(step(RIGHT));
		assertTrue(step(RIGHT));
		// digging under the rock holds it; stepping back down lets it fall on the player
		assertTrue(step(UP));
		assertEquals(-1, game.tileState[game.gameLevel.getCell(2, 0)]);
		assertTrue(step(DOWN));
		new Until()
		{
			boolean done()
			{
				return game.playerCrushed;
			}
		}.await("the crush", 3000);
		awaitState(RockCanvas.MODE_READY, 4000);
		assertEquals(2, game.lives);
	}

	@Test
	public void aPushNeedsAFreeCellBeyondTheRock() throws Exception
	{
		play("############",
			".o.o########",
			"############");
		int rock = Level.spareSlots;
		assertTrue(step(RIGHT));
		settle();
		assertEquals(rock, game.gameLevel.getCell(2, 1));
		assertEquals(16, game.marcherX);
		assertTrue(!step(RIGHT));
		assertEquals(16, game.marcherX);
		assertEquals(rock, game.gameLevel.getCell(2, 1));
	}

	@Test
	public void theStartCellRefusesEntryUntilTheQuotaIsMet() throws Exception
	{
		play("############",
			"..##########",
			"..##########",
			"############");
		assertTrue(step(RIGHT));
		assertTrue(!step(LEFT));
		assertTrue(step(DOWN));
		assertTrue(step(LEFT));
		assertTrue(!step(UP));
		game.currentDiamondCount = game.levels[0];
		assertTrue(step(UP));
		awaitState(RockCanvas.MODE_READY, 3000);
		assertEquals(1, game.gameLevel.levelIndex);
	}

	@Test
	public void aMonsterDiesUnderARockTakesTheFreshestTrailAndWaitsWhenBoxedIn() throws Exception
	{
		play("############",
			".#####o#####",
			"######M#####",
			"###...######");
		new Until()
		{
			boolean done()
			{
				return !game.monsterActive[0];
			}
		}.await("the monster's death", 3000);

		game.currentState = RockCanvas.MODE_GAME_MENU;
		Thread.sleep(50);
		game.monsterX[0] = 64;
		game.monsterY[0] = 48;
		game.trailWeights[3 + 3 * 12] = 40;
		game.trailWeights[5 + 3 * 12] = 60;
		assertEquals(2, game.pickFacingDirection(0));
		game.trailWeights[3 + 3 * 12] = 70;
		assertEquals(0, game.pickFacingDirection(0));
		game.monsterX[0] = 128;
		game.monsterY[0] = 80;
		assertEquals(4, game.pickFacingDirection(0));
	}

	/** Waits for the clock to start, then puts it past the level's 110 seconds. */
	void runOutOfTime() throws Exception
	{
		new Until()
		{
			boolean done()
			{
				return game.gameStartTime > 0;
			}
		}.await("the clock", 3000);
		game.gameStartTime -= 111000;
	}

	@Test
	public void runningOutOfTimeCostsALifeAndTheLastLifeEndsTheGame() throws Exception
	{
		play("############", ".");
		runOutOfTime();
		awaitState(RockCanvas.MODE_READY, 6000);
		assertEquals(2, game.lives);

		awaitState(RockCanvas.MODE_PLAYING, 4000);
		game.lives = 1;
		game.keyPressed(RIGHT);
		// the last life shows as an icon inside the screen, at x 116
		Image screen = Image.createImage(128, 128);
		game.paint(screen.getGraphics());
		int[] rgb = new int[13];
		screen.getRGB(rgb, 0, 13, 106, 2, 13, 1);
		assertTrue(rgb[12] != rgb[0]);
		runOutOfTime();
		awaitState(RockCanvas.MODE_GAME_OVER, 6000);
		loop.join(6000);
		assertEquals(-1, game.currentState);
	}

	@Test
	public void theTwelfthLevelDoneWinsTheGame() throws Exception
	{
		play("############", ".");
		game.gameLevel.levelIndex = 11;
		game.currentState = RockCanvas.MODE_READY;
		awaitState(RockCanvas.MODE_PLAYING, 4000);
		assertEquals(12, game.gameLevel.levelIndex);
		game.currentDiamondCount = game.levels[22];
		awaitState(RockCanvas.MODE_WIN, 3000);
		loop.join(6000);
		assertEquals(-1, game.currentState);
	}
}
