/*
 * Loads the language file once, then checks getText's lookups, a value holding line breaks, the
 * number of keys, and that an unknown key comes back as itself.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletLoader.class)
public class LocalizationTest
{
	@BeforeClass
	public static void load()
	{
		Localization.loadLanguage();
	}

	@Test
	public void keyValueLinesGiveTheTextBetweenTheQuotesWithLineBreaks()
	{
		assertEquals("Back", Localization.getText("MenuBack"));
		assertEquals("Level ", Localization.getText("LevelNumber"));
		assertEquals("Rock\nDig for diamonds under falling rocks.\nVersion 1.0", Localization.getText("MenuAboutText"));
		assertEquals(21, Localization.keys.size());
	}

	@Test
	public void aMissingKeyGivesTheKeyBack()
	{
		assertEquals("NoSuchKey", Localization.getText("NoSuchKey"));
	}
}
