import java.io.DataInputStream;
import java.util.Vector;

/**
 * Text table read from the language file; keys and values are parallel Vectors, so index i of one
 * matches index i of the other.
 */
public class Localization
{
	public static Vector keys = new Vector();
	public static Vector values = new Vector();

	public static void loadLanguage()
	{
		try
		{
			String languageFilename = "/res/language.txt";
			DataInputStream stream = new DataInputStream(languageFilename.getClass().getResourceAsStream(languageFilename));

			// the file is stored in Unicode format:
			int signature = stream.readUnsignedShort();
			
			// readUnsignedShort is big-endian, so 0xfffe means the file starts with bytes FF FE,
			// the little-endian UTF-16 mark.
			if (signature != 0xfffe)
			{
				System.out.println("Not a valid UNICODE file.");
				return;
			}

			// read the file:
			String strBuf;
			Character c = null, cPrev;
			boolean readMore;
			boolean endOfFile = false;

			while(!endOfFile)
			{
				readMore = true;
				strBuf = "";
				cPrev = null;

				while(readMore)
				{
					try
					{
						// Low byte first, then high byte. End of stream throws, which ends both
						// loops below.
						c = new Character((char)(stream.readUnsignedByte() + (stream.readUnsignedByte() << 8)));

						if(cPrev == null)
							cPrev = c;

						//skip line breaks, but turn an escaped \n into a newline character:
						if(!(c.charValue() == '\n' || c.charValue() == '\r'))
						{
							// A backslash followed by n becomes a newline.
							if(c.charValue() == 'n' && strBuf.length() > 0 && strBuf.charAt(strBuf.length()-1) == '\\')
							{
								strBuf = strBuf.substring(0, strBuf.length()-1);
								strBuf += "\n";
							}
							else
							{
								strBuf += c;
							}
						}

						//a CR followed by LF ends the line:
						if(c.charValue() == '\n' && cPrev.charValue() == '\r')
						{
							readMore = false;
						}
						cPrev = c;
					}
					catch(Exception e)
					{
						readMore = false;
						endOfFile = true;
					}
				}

				if(strBuf != null)
				{
					// only process lines with text on them:
					String str = strBuf.trim();
					if(!str.equals(""))
					{
						// Each non-empty line must be key = "value", e.g. Accept = "OK" gives key
						// Accept and value OK. A line without '=' throws and stops loading.
						String key = str.substring(0, str.indexOf("=")).trim();
						String val = str.substring(str.indexOf("=") + 1, str.length()).trim();
						val = val.substring(1, val.length()-1); // strip the quotes from the text

						// add the variable and it's value to the list:
						keys.addElement(key);
						values.addElement(val);
					}

					// dispose of the text we read:
					strBuf = null;
				}
			}

		}
		catch(Exception e)
		{
			System.out.println(e);
		}
	}
	
	/**
	 * Linear search. A missing key returns the key itself, so the screen shows the key name.
	 */
	public static String getText(String key)
	{
		int size = keys.size();
		for(int i = 0;i < size;i++)
		{
			if(((String)keys.elementAt(i)).equals(key))
			{
				if(values.elementAt(i) == null)
					System.out.println("Could not find '" + key + "'");
				return (String)values.elementAt(i);
			}
		}

		System.out.println("Could not find '" + key + "'");
		return key;
	}

	/**
	 * A missing or non-numeric value gives 0.
	 */
	public static int getInt(String key)
	{
		String str = getText(key);
		int val = 0;
		try
		{
			val = Integer.parseInt(str);
		}
		catch(Exception e)
		{
			val = 0;
		}
		return val;
	}
}
