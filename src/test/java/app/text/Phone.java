package app.text;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet in MicroEmulator's Headless host with user.home = home, in a class loader of its own, so that
 * each start is a fresh run of the program as on a phone. Driver does the work inside that loader.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private final Class<?> driver;

	private Phone(Class<?> driver) {
		this.driver = driver;
	}

	public static Phone start(File home) throws Exception {
		String[] parts = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))
				.split(File.pathSeparator);
		URL[] urls = new URL[parts.length];
		for (int i = 0; i < parts.length; i++)
			urls[i] = new File(parts[i]).toURI().toURL();
		ClassLoader loader = new URLClassLoader(urls, null);
		Thread.currentThread().setContextClassLoader(loader);
		Phone phone = new Phone(loader.loadClass("app.text.Driver"));
		phone.call("start", home.getAbsolutePath());
		return phone;
	}

	/** An empty folder target/<name> for a phone's user.home */
	public static File home(String name) {
		File f = new File("target/" + name);
		delete(f);
		return f;
	}

	private static void delete(File f) {
		File[] a = f.listFiles();
		if (a != null)
			for (File c : a)
				delete(c);
		f.delete();
	}

	/** Writes a file under the phone's file roots, e.g. "e/books/a.txt" */
	public static File file(File home, String path, byte[] data) throws Exception {
		File f = new File(home, ".microemulator/filesystem/" + path);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(data);
		}
		return f;
	}

	public Object call(String name, Object... args) throws Exception {
		for (Method m : driver.getMethods())
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
				return m.invoke(null, args);
		throw new NoSuchMethodException(name);
	}

	public void key(int code) throws Exception { call("key", code); }
	public void tap(int x, int y) throws Exception { call("tap", x, y); }
	public void command(String name) throws Exception { call("command", name); }
	public void fromMenu(String label) throws Exception { call("fromMenu", label); }
	public void select(int index) throws Exception { call("select", index); }
	public void type(String text) throws Exception { call("type", text); }
	public String screen() throws Exception { return (String) call("screen"); }
	public String page() throws Exception { return (String) call("page"); }
	public String setting(String key) throws Exception { return (String) call("setting", key); }
	public void put(String key, String value) throws Exception { call("put", key, value); }
	public Object get(String name) throws Exception { return call("get", name); }
	public void exit() throws Exception { call("exit"); }

	/** Waits up to ten seconds for the screen to hold text and to stay as it is for a moment */
	public String waitFor(String text) throws Exception {
		String s = screen(), last = null;
		for (int i = 0; i < 100 && !(s.contains(text) && s.equals(last)); i++) {
			Thread.sleep(100);
			last = s;
			s = screen();
		}
		if (!s.contains(text))
			fail("no \"" + text + "\" on the screen:\n" + s);
		return s;
	}
}
