import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;

/**
 * Rock in MicroEmulator with no window and a memory record store, as the job tests drive it: keys
 * and commands go to the current screen, and what a job leaves is read from Rock's fields.
 */
public class Phone
{
	public final Common emulator;
	public final MIDlet rock;

	/** Starts the emulator with the MIDlet named, or with none; records may come from another run. */
	static Common boot(String midlet, RecordStoreManager records) throws Exception
	{
		Logger.setLocationEnabled(false);
		Field field = Headless.class.getDeclaredField("emulator");
		field.setAccessible(true);
		Common emulator = (Common) field.get(new Headless());
		List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory"));
		if (midlet != null)
			args.addAll(Arrays.asList("--classpath", new File("target/classes").getPath(), midlet));
		emulator.initParams(args, new DeviceEntry("Default device", null,
			"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		if (records != null)
			emulator.setRecordStoreManager(records);
		emulator.initMIDlet(true);
		return emulator;
	}

	private Phone(RecordStoreManager records) throws Exception
	{
		emulator = boot("Rock", records);
		rock = MIDletBridge.getCurrentMIDlet();
	}

	/** Starts Rock with a new, empty record store. */
	public static Phone start() throws Exception
	{
		return new Phone(null);
	}

	/** Starts Rock again on the record store this phone had, as after switching the phone off. */
	public Phone restart() throws Exception
	{
		stop();
		return new Phone(emulator.getRecordStoreManager());
	}

	/** Ends Rock, as the phone ends a MIDlet, unless it has ended itself. */
	public void stop() throws Exception
	{
		if (MIDletBridge.getMIDletContext(rock) != null)
			MIDletBridge.getMIDletAccess(rock).destroyApp(true);
	}

	/** Starts Rock and waits for the main menu, ending the intro with the left soft key. */
	public static Phone atMenu() throws Exception
	{
		final Phone phone = start();
		phone.await("the title screen", 5000, () -> phone.screenIs("TitleCanvas"));
		phone.await("the intro", 10000, () -> phone.get("titleCanvas.screen").equals(1));
		phone.key(-6);
		phone.await("the main menu", 5000, () -> phone.screenIs("MainMenu"));
		return phone;
	}

	public DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess(rock).getDisplayAccess();
	}

	public Displayable screen()
	{
		return display() == null ? null : display().getCurrent();
	}

	public boolean screenIs(String className)
	{
		return screen() != null && screen().getClass().getName().equals(className);
	}

	public void key(int code)
	{
		display().keyPressed(code);
		display().keyReleased(code);
	}

	/** Holds the arrow down until the player starts a step, then lets go and waits for it to end. */
	public void step(int code) throws Exception
	{
		final Object game = get("gameScreen");
		display().keyPressed(code);
		try
		{
			await("a step", 1000, () -> (Integer) get(game, "px") >= 0);
		}
		finally
		{
			display().keyReleased(code);
		}
		await("the step's end", 2000, () -> (Integer) get(game, "px") < 0);
	}

	/** Chooses an item of the current list by its text, as the select key does, after a person's pause. */
	public void choose(String item) throws Exception
	{
		Thread.sleep(200);
		javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen();
		for (int i = 0; i < list.size(); i++)
			if (list.getString(i).equals(item))
				list.setSelectedIndex(i, true);
		display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
	}

	/** Gives the current screen's command with this label, as its soft key does, after a pause. */
	public void command(String label) throws Exception
	{
		Thread.sleep(200);
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object command : (Vector<?>) commands.invoke(screen()))
			if (((Command) command).getLabel().equals(label))
			{
				display().commandAction((Command) command, screen());
				return;
			}
		throw new AssertionError("no command " + label + " on " + screen());
	}

	/** A field path from Rock, such as "gameScreen.gameLevel.levelIndex". */
	public Object get(String path) throws Exception
	{
		return get(rock, path);
	}

	/** A static field path from one of Rock's classes, such as "Resources.soundOn". */
	public Object statics(String path) throws Exception
	{
		int dot = path.indexOf('.');
		return get(rockClass(path.substring(0, dot)), path.substring(dot + 1));
	}

	public Class<?> rockClass(String name) throws Exception
	{
		return rock.getClass().getClassLoader().loadClass(name);
	}

	public static Object get(Object from, String path) throws Exception
	{
		for (String name : path.split("\\."))
			from = field(from, name).get(from instanceof Class ? null : from);
		return from;
	}

	/** Calls a method of one of Rock's objects, or a static one on its class. */
	public static Object call(Object on, String name, Object... args) throws Exception
	{
		Class<?> type = on instanceof Class ? (Class<?>) on : on.getClass();
		for (; type != null; type = type.getSuperclass())
			for (Method method : type.getDeclaredMethods())
				if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
				{
					method.setAccessible(true);
					return method.invoke(on instanceof Class ? null : on, args);
				}
		throw new NoSuchMethodException(name);
	}

	private static Field field(Object from, String name) throws Exception
	{
		Class<?> type = from instanceof Class ? (Class<?>) from : from.getClass();
		for (; type != null; type = type.getSuperclass())
			try
			{
				Field field = type.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e)
			{
			}
		throw new NoSuchFieldException(name);
	}

	public void await(String what, long millis, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + millis;
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + " on " + screen());
			Thread.sleep(10);
		}
	}
}
