/*
 * Keeps a name-to-bytes table in two parallel vectors and mirrors it to one MIDP record store,
 * with two consecutive records per entry: the name, then the value. load feeds the stored pairs
 * through putBytes. The get and put methods touch only the vectors, and changes reach the device
 * only when save runs. Names are lowercased on each lookup and insert.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public class RecordStorage
{
	public static String storeName = "Rock7210";
	public static Vector names = new Vector();
	public static Vector values = new Vector();


	private static boolean storeExists()
	{
		// listRecordStores gives null when the suite owns no stores, which counts as absent.
		String[] list = RecordStore.listRecordStores();

        if (list == null)
        {
            return false;
        }
        else
        {
            for (int i = 0; i < list.length; ++i)
            {
                if (storeName.equals(list[i]))
                {
                    return true;
                }
            }

            return false;
        }
	}

	public static boolean load()
	{
		// Without this check, opening with create set to true would make an empty store and report
		// success.
		if(!storeExists())
			return false;

		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(storeName, true);

			int numRecords = recordStore.getNumRecords();

			for(int i = 0;i < numRecords / 2;i++)
			{
				// Pair i sits at record IDs 2i+1 and 2i+2, since IDs start at 1: i = 1 reads
				// records 3 and 4.
				String name = new String(recordStore.getRecord((i << 1) + 1));
				byte[] value = recordStore.getRecord((i << 1) + 2);

				// getRecord gives null for an empty record; an empty array keeps getBytes from
				// returning null for a name that is present.
				if(value == null)
					value = new byte[0];
				putBytes(name, value);
			}

			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			return false;
		}

		return true;
	}

	public static void save()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
			int numRecords = recordStore.getNumRecords();

			byte[] value;
			byte[] name;

			// Stored pairs are overwritten in place, so an existing entry keeps its record IDs.
			for(int i = 0;i < numRecords / 2;i++)
			{
				name = ((String)names.elementAt(i)).getBytes();
				value = (byte[])values.elementAt(i);

				recordStore.setRecord((i << 1) + 1, name, 0, name.length);
				recordStore.setRecord((i << 1) + 2, value, 0, value.length);
			}

			// Remaining entries are appended name first, continuing the odd-name, even-value
			// layout that load reads.
			for(int i = 0;i < names.size() - numRecords / 2;i++)
			{
				name = ((String)names.elementAt(i + numRecords / 2)).getBytes();
				value = (byte[])values.elementAt(i + numRecords / 2);

				recordStore.addRecord(name, 0, name.length);
				recordStore.addRecord(value, 0, value.length);
			}

			recordStore.closeRecordStore();
		}
		catch(Exception e)
		{
			System.out.println("c " + e);
		}
	}

	public static byte[] getBytes(String name)
	{
		name = name.toLowerCase();
		for(int i = 0;i < names.size();i++)
		{
			if(((String)names.elementAt(i)).equals(name))
			{
				return (byte[])values.elementAt(i);
			}
		}

		System.out.println("Variable '" + name + "' not found");
		return null;
	}

	public static String getString(String name)
	{
		byte[] bytes = getBytes(name);

		if(bytes != null)
			return new String(bytes);

		return null;
	}
	
	public static int getInt(String name)
	{
		byte[] bytes = getBytes(name);
		if(bytes != null)
		{
			int i1, i2, i3, i4, c;

			i1 = Resources.toUnsigned(bytes[0]);
			i2 = Resources.toUnsigned(bytes[1]);
			i3 = Resources.toUnsigned(bytes[2]);
			i4 = Resources.toUnsigned(bytes[3]);
			c = Resources.toUnsigned(bytes[4]);

			int mask = 0x0f;
			// For the check byte, the low nibble of each byte is subtracted from a base of 15, 64,
			// 32 and 15, and the results are summed, giving 66 to 126. For the value 1 (bytes 0,
			// 0, 0, 1) that is 15 + 64 + 32 + 14 = 125. A mismatch reads as 0, like a missing
			// name.
			if((mask - (i1 & mask) + ((mask + 49) - (i2& mask)) + ((mask + 17) - (i3 & mask)) + (mask - (i4 & mask))) != c)
			{
				System.out.println("CRC-fail in variable '" + name + "'");
				return 0;
			}

			return (i1 << 24) + (i2 << 16) + (i3 << 8) + i4;
		}
		else
		{
			return 0;
		}
	}

	public static void putString(String name, String value)
	{
		putBytes(name, value.getBytes());
	}

	public static void putInt(String name, int value)
	{
		int i1, i2, i3, i4;
		i1 = (value >> 24) & 0x000000ff;
		i2 = (value >> 16) & 0x000000ff;
		i3 = (value >> 8) & 0x000000ff;
		i4 = (value) & 0x000000ff;

		int mask = 0x0f;

		byte[] bytes = new byte[5];
		bytes[0] = (byte)i1;
		bytes[1] = (byte)i2;
		bytes[2] = (byte)i3;
		bytes[3] = (byte)i4;
		bytes[4] = (byte)((mask - (i1 & mask) + ((mask + 49) - (i2& mask)) + ((mask + 17) - (i3 & mask)) + (mask - (i4 & mask))) & 0x000000ff);

		putBytes(name, bytes);
	}

	public static void putBytes(String name, byte[] value)
	{
		name = name.toLowerCase();

		for(int i = 0;i < names.size();i++)
		{
			if(((String)names.elementAt(i)).equals(name))
			{
				values.setElementAt(value, i);
				return;
			}
		}

		names.addElement(name);
		values.addElement(value);
	}
}
