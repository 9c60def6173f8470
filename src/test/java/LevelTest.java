/*
 * Checks Level's map loading, reset and scrolling on the maps of package 1, with the class loaded
 * inside the phone so the map files are found.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletLoader.class)
public class LevelTest
{
	@BeforeClass
	public static void load()
	{
		Resources.loadPackage(1);
	}

	@Test
	public void aMapLoadsToCellsObjectsAndMonsters()
	{
		Level level = new Level();
		level.nextLevel();
		assertEquals(1, level.levelIndex);
		// 12 cells of 16 pixels each give 192.
		assertEquals(192, level.pixelWidth);
		assertEquals(Level.emptyTile, level.getCell(0, 1));
		assertEquals(Level.dirtValue, level.getCell(0, 2));
		// the first diamond, right of the start cell, gets the first id after the spare slots
		assertEquals(Level.spareSlots, level.getCell(1, 1));
		assertEquals(Level.diamondValue, level.getCellType(1, 1));
		// 16 is column 1 times 16 pixels; -1 marks an object at rest.
		assertEquals(16, level.objectX[Level.spareSlots]);
		assertEquals(-1, level.objectMove[Level.spareSlots]);
		// Column 12 lies one past the last of the map's 12 columns.
		assertEquals(-1, level.getCell(12, 0));
		assertEquals(0, level.monsterCount);

		level.nextLevel();
		assertEquals(2, level.levelIndex);
		assertEquals(1, level.monsterCount);
		assertEquals(16, level.monsterX[0]);
		// The monster at x 16, y 160 came from cell (1,10), which it leaves empty.
		assertEquals(160, level.monsterY[0]);
		assertEquals(Level.emptyTile, level.getCell(1, 10));
	}

	@Test
	public void resetLevelBringsTheLevelBackAsItBegan()
	{
		Level level = new Level();
		level.nextLevel();
		level.nextLevel();
		// A copy of the cells as loaded, compared after resetLevel undoes the edits below.
		int[] cells = (int[]) level.cells.clone();
		level.setCell(1, 1, Level.emptyTile);
		level.objectX[Level.spareSlots] = 40;
		level.monsterX[0] = 99;

		level.resetLevel();
		assertArrayEquals(cells, level.cells);
		assertEquals(16, level.objectX[Level.spareSlots]);
		assertEquals(16, level.monsterX[0]);
		assertEquals(2, level.levelIndex);
	}

	@Test
	public void scrollToKeepsTheViewWithinTheMap()
	{
		Level level = new Level();
		level.nextLevel();
		level.scrollTo(40, 60);
		assertEquals(0, level.viewX);
		assertEquals(0, level.viewY);
		level.scrollTo(100, 120);
		// 36 and 56 are each point less 64, and the 64 below is the cap for a 192-pixel map.
		assertEquals(36, level.viewX);
		assertEquals(56, level.renderer.scrollY);
		level.scrollTo(180, 180);
		assertEquals(64, level.viewX);
		assertEquals(64, level.viewY);
		level.scrollTo(0, 0);
		assertEquals(0, level.renderer.scrollX);
	}
}
