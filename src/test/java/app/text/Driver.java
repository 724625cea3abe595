package app.text;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.ui.CommandManager;

/** Runs inside the phone's own class loader (see Phone) and drives the MIDlet through the host. */
public final class Driver {
	public static void start(String home) throws Exception {
		System.setProperty("user.home", home);
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
				"--impl", "org.microemu.cldc.file.FileSystem", "app.text.AppContext"});
		for (int i = 0; i < 100 && (AppContext.display == null || AppContext.display.getCurrent() == null); i++)
			Thread.sleep(50);
		settle();
	}

	private static DisplayAccess access() {
		return MIDletBridge.getMIDletAccess(AppContext.midlet).getDisplayAccess();
	}

	/** Waits until the events and repaints queued so far have run */
	public static void settle() throws Exception {
		for (int round = 0; round < 2; round++) {
			final Object lock = new Object();
			final boolean[] done = {false};
			AppContext.display.callSerially(new Runnable() {
				public void run() {
					synchronized (lock) {
						done[0] = true;
						lock.notifyAll();
					}
				}
			});
			synchronized (lock) {
				if (!done[0])
					lock.wait(5000);
			}
			Thread.sleep(60);
		}
	}

	public static void key(int code) throws Exception {
		DisplayAccess access = access(); // a key that exits leaves no access for its release
		access.keyPressed(code);
		access.keyReleased(code);
		settle();
	}

	public static void tap(int x, int y) throws Exception {
		access().pointerPressed(x, y);
		access().pointerReleased(x, y);
		settle();
	}

	/** Fires one of the program's commands on the current screen: ok, back, cancel, exit, item, menu, up, convert, select, dismiss */
	public static void command(String name) throws Exception {
		Command c = name.equals("select") ? List.SELECT_COMMAND : name.equals("dismiss") ? Alert.DISMISS_COMMAND
				: (Command) AppContext.class.getDeclaredField(name + "Command").get(null);
		access().commandAction(c, AppContext.display.getCurrent());
		settle();
	}

	/** Picks a command by its label from the host's command menu, which the soft key "Menu" opens */
	public static void fromMenu(String label) throws Exception {
		Displayable shown = AppContext.display.getCurrent();
		CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
		settle();
		for (int i = 0; i < 100 && AppContext.display.getCurrent() == shown; i++)
			settle();
		List menu = (List) AppContext.display.getCurrent();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getString(i).equals(label))
				menu.setSelectedIndex(i, true);
		access().commandAction(List.SELECT_COMMAND, menu);
		settle();
	}

	public static void select(int index) throws Exception {
		((List) AppContext.display.getCurrent()).setSelectedIndex(index, true);
	}

	public static void type(String text) throws Exception {
		((TextBox) AppContext.display.getCurrent()).setString(text);
	}

	/** The kind and title of the current screen, then its lines: list entries ('>' marks the selected one), texts, or the page shown */
	public static String screen() {
		Displayable d = AppContext.display.getCurrent();
		if (d == null)
			return "";
		StringBuffer sb = new StringBuffer(d.getClass().getName()).append(':').append(d.getTitle());
		if (d.getTicker() != null)
			sb.append(" ticker:").append(d.getTicker().getString());
		if (d instanceof List) {
			List l = (List) d;
			for (int i = 0; i < l.size(); i++)
				sb.append('\n').append(i == l.getSelectedIndex() ? '>' : ' ').append(l.getString(i));
		} else if (d instanceof TextBox) {
			sb.append('\n').append(((TextBox) d).getString());
		} else if (d instanceof Alert) {
			sb.append('\n').append(((Alert) d).getString());
		} else if (d instanceof Form) {
			Form f = (Form) d;
			for (int i = 0; i < f.size(); i++) {
				Item item = f.get(i);
				if (item instanceof StringItem)
					sb.append('\n').append(((StringItem) item).getText());
				else if (item instanceof ChoiceGroup) {
					ChoiceGroup g = (ChoiceGroup) item;
					for (int k = 0; k < g.size(); k++)
						sb.append('\n').append(g.isSelected(k) ? "[x] " : "[ ] ").append(g.getString(k));
				} else sb.append('\n').append(item.getClass().getName());
			}
		} else sb.append('\n').append(page());
		return sb.toString();
	}

	/** The book text from the reader's position to the end of what the last paint showed */
	public static String page() {
		BookCanvas v = AppContext.midlet.view;
		if (v.bookPrefix == null || v.buffer == null)
			return "";
		int from = v.position - v.bufferStart;
		int to = (v.screenEnd < 0 ? v.length : v.screenEnd) - v.bufferStart;
		if (to > v.buffer.length)
			to = v.buffer.length;
		char [] map = TextRenderer.altCharMap != null ? TextRenderer.altCharMap : TextRenderer.charMap;
		StringBuffer sb = new StringBuffer();
		for (int i = from; i >= 0 && i < to; i += v.wideChars ? 2 : 1)
			sb.append(v.wideChars ? (char) ((v.buffer[i] & 0xff) | (v.buffer[i + 1] & 0xff) << 8) : map[v.buffer[i] & 0xff]);
		return sb.toString();
	}

	public static String setting(String key) {
		return AppContext.readString(key);
	}

	public static void put(String key, String value) {
		AppContext.putString(key, value);
	}

	/** A static field "Class.field" of this package, or "view.field" of the reader */
	public static Object get(String name) throws Exception {
		int dot = name.indexOf('.');
		String owner = name.substring(0, dot);
		java.lang.reflect.Field f = (owner.equals("view") ? BookCanvas.class : Class.forName("app.text." + owner))
				.getDeclaredField(name.substring(dot + 1));
		f.setAccessible(true);
		return f.get(owner.equals("view") ? AppContext.midlet.view : null);
	}

	public static void exit() throws Exception {
		AppContext.exitApp();
		Thread.sleep(200);
	}
}
