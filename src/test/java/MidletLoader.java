import java.io.File;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.Injected;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;

/**
 * Runs a test class inside the phone: the emulator is started (with no MIDlet) and the test class,
 * with the classes it tests, is loaded by MicroEmulator's MIDlet class loader, as the phone loads
 * Rock. So the code's own resource reads find the files under /res.
 */
public class MidletLoader extends BlockJUnit4ClassRunner
{
	public MidletLoader(Class<?> test) throws Exception
	{
		super(load(test));
	}

	private static Class<?> load(Class<?> test) throws Exception
	{
		Phone.boot(null, null);
		MIDletClassLoader loader = new MIDletClassLoader(MidletLoader.class.getClassLoader())
		{
			// JUnit comes from the test's own class path, so its annotations are the runner's
			public boolean classLoadByParent(String name)
			{
				return name.startsWith("org.junit.") || super.classLoadByParent(name);
			}
		};
		loader.addURL(new File("target/classes").toURI().toURL());
		loader.addURL(new File("target/test-classes").toURI().toURL());
		// as the emulator sets up the loader it gives a MIDlet
		loader.disableClassPreporcessing(Injected.class);
		loader.disableClassPreporcessing(MIDletThread.class);
		loader.disableClassPreporcessing(MIDletTimer.class);
		loader.disableClassPreporcessing(MIDletTimerTask.class);
		MIDletResourceLoader.classLoader = loader;
		return loader.loadClass(test.getName());
	}
}
