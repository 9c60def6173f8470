/*
 * Checks that RecordStorage's in-memory table of names and values survives save and load, and that
 * reads give 0 or null for a spoiled check byte or an unknown name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(MidletLoader.class)
public class RecordStorageTest
{
	/** Empties the in-memory table and reads it again from the store. */
	private void loadIntoAFreshTable()
	{
		// Clearing both vectors means every value read afterwards must come from the store, not
		// from memory.
		RecordStorage.names.removeAllElements();
		RecordStorage.values.removeAllElements();
		assertEquals(true, RecordStorage.load());
	}

	@Test
	public void valuesSurviveSaveAndLoadIntoAFreshTable()
	{
		RecordStorage.putInt("rock.setup.sound", 1);
		RecordStorage.putInt("rock.highscore.value", 300);
		RecordStorage.putString("rock.highscore.name", "ANN");
		RecordStorage.save();
		// Overwriting after a save and saving again must replace the stored value, so 301 is read
		// back, not 300.
		RecordStorage.putInt("rock.highscore.value", 301);
		RecordStorage.save();

		loadIntoAFreshTable();
		assertEquals(1, RecordStorage.getInt("rock.setup.sound"));
		// The name matches whatever its case.
		assertEquals(301, RecordStorage.getInt("Rock.Highscore.Value"));
		assertEquals("ANN", RecordStorage.getString("rock.highscore.name"));

		// a name first added after a load is added to the store
		RecordStorage.putInt("rock.added.later", 7);
		RecordStorage.save();
		loadIntoAFreshTable();
		assertEquals(7, RecordStorage.getInt("rock.added.later"));
		assertEquals(301, RecordStorage.getInt("rock.highscore.value"));
	}

	@Test
	public void aWrongCheckByteOrAMissingNameGivesNothing()
	{
		RecordStorage.putInt("rock.setup.vibration", 1);
		byte[] bytes = RecordStorage.getBytes("rock.setup.vibration");
		assertEquals(125, bytes[4]);
		// The assertion below relies on getBytes giving the table's own array: changing byte 4
		// from 125 to 124 spoils the check, so getInt gives 0.
		bytes[4] = 124;
		assertEquals(0, RecordStorage.getInt("rock.setup.vibration"));
		assertEquals(0, RecordStorage.getInt("rock.no.such"));
		assertNull(RecordStorage.getString("rock.no.such"));
	}
}
