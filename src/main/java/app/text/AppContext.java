package app.text;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/** The MIDlet and the program's shared state: settings, the list screen, commands and character maps */
public final class AppContext extends MIDlet {
	static AppContext midlet;
	/** The reader */
	BookCanvas view;
	static Display display;
	/** The one list every list screen uses */
	static List listView;
	/** 0 book list, 1 a book's contents, 2 file browser, 3 bookmarks, 4 encodings */
	static int screenKind;
	/** 1 = bookmark list in delete mode */
	static int listKind;
	static Command okCommand, backCommand, cancelCommand, exitCommand, itemCommand, menuCommand, refreshCommand, deleteCommand;
	/** Every setting as "\n" followed by lines "key=value\n"; null resets to the defaults on exit */
	static String settingsText;
	/** Keeps settingsText between runs */
	static RecordStore settingsStore;
	/** Byte code to the code of its lower-case letter under TextRenderer.charMap */
	static byte [] caseTable = new byte [256];
	static Image splashImage;

	protected void startApp() {
		if (view != null)
			return; // resumed
		midlet = this;
		display = Display.getDisplay(this);
		try {
			settingsStore = RecordStore.openRecordStore("settings", true);
			if (settingsStore.getNumRecords() > 0)
				settingsText = new String(settingsStore.getRecord(1), "UTF-8");
		} catch (Exception e) {}
		if (settingsText == null)
			settingsText = "\n" + readResource("/defaults");

		// The built-in map: ASCII, then Windows-1251 from the encoding table
		char [] map = TextRenderer.charMap;
		for (int i = 0; i < 128; i++)
			map[i] = (char) i;
		char [] upper = FileManager.loadCharset("1251");
		if (upper != null)
			System.arraycopy(upper, 128, map, 128, 128);
		String chars = new String(map);
		for (int i = 0; i < 256; i++) {
			char c = map[i];
			if (c >= 'A' && c <= 'Z' || c >= '\u0410' && c <= '\u042f') c += 32;
			else if (c >= '\u0400' && c < '\u0410') c += 80;
			caseTable[i] = (byte) chars.indexOf(c);
		}

		okCommand = new Command("OK", Command.OK, 1);
		backCommand = new Command("Back", Command.BACK, 2);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		exitCommand = new Command("Exit", Command.EXIT, 3);
		itemCommand = new Command("Open", Command.ITEM, 1);
		menuCommand = new Command("Select", Command.SCREEN, 1);
		refreshCommand = new Command("Refresh", Command.SCREEN, 2);
		deleteCommand = new Command("Delete", Command.SCREEN, 3);
		listView = new List(Strings.appTitle, List.IMPLICIT);
		splashImage = loadIcon("/splash.png");
		view = new BookCanvas();

		if (readString("password") != null)
			view.showPasswordInput();
		else showStartScreen();
	}

	/** Reopens the last book, or opens the browser */
	void showStartScreen() {
		String last = readString("lasttext");
		if (last != null && view.openBook(last) != null)
			display.setCurrent(view);
		else FileManager.openPath(null);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		// The host calls it again after notifyDestroyed: save once
		if (settingsStore == null)
			return;
		if (settingsText == null) {
			try {
				settingsStore.closeRecordStore();
				RecordStore.deleteRecordStore("settings");
			} catch (Exception e) {}
		} else {
			view.saveState();
			saveSettings(true);
		}
		settingsStore = null;
	}

	static void exitApp() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/** Writes the settings to the record store now, and closes it when the program ends */
	static void saveSettings(boolean close) {
		try {
			byte [] data = settingsText.getBytes("UTF-8");
			if (settingsStore.getNumRecords() == 0)
				settingsStore.addRecord(data, 0, data.length);
			else settingsStore.setRecord(1, data, 0, data.length);
			if (close)
				settingsStore.closeRecordStore();
		} catch (Exception e) {}
	}

	private static String readResource(String name) {
		StringBuffer sb = new StringBuffer();
		try {
			InputStream is = midlet.getClass().getResourceAsStream(name);
			byte [] b = new byte [1024];
			byte [] all = new byte [0];
			for (int n; (n = is.read(b)) > 0;) {
				byte [] a = new byte [all.length + n];
				System.arraycopy(all, 0, a, 0, all.length);
				System.arraycopy(b, 0, a, all.length, n);
				all = a;
			}
			is.close();
			sb.append(new String(all, "UTF-8"));
		} catch (Exception e) {}
		return sb.toString();
	}

	static String readString(String key) {
		String s = settingsText;
		int idx;
		if (s == null || (idx = s.indexOf("\n" + key + "=")) == -1)
			return null;
		idx += key.length() + 2;
		return s.substring(idx, s.indexOf('\n', idx));
	}

	static int readInt(String key, int def) {
		return toInt(readString(key), def);
	}

	static int toInt(String text, int def) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** A null value removes the key */
	static void putString(String key, String value) {
		String s = settingsText;
		int idx = s.indexOf("\n" + key + "=");
		if (idx != -1)
			s = s.substring(0, idx + 1) + s.substring(s.indexOf('\n', idx + 1) + 1);
		if (value != null)
			s = s + key + '=' + value + '\n';
		settingsText = s;
	}

	static void putInt(String key, int n) {
		putString(key, Integer.toString(n));
	}

	/** A key that starts with prefix, or null */
	static String nextKey(String prefix) {
		int idx = settingsText.indexOf("\n" + prefix);
		return idx == -1 ? null : settingsText.substring(idx + 1, settingsText.indexOf('=', idx));
	}

	/** Every key that starts with prefix gets newPrefix in its place; a null newPrefix removes them */
	static void renameSetting(String prefix, String newPrefix) {
		String s = settingsText;
		StringBuffer sb = new StringBuffer("\n");
		for (int pos = 1, end; (end = s.indexOf('\n', pos)) != -1; pos = end + 1) {
			// The menu's N.editprop entries share the book prefix but stay where they are
			if (!s.startsWith(prefix, pos) || s.startsWith("editprop=", pos + prefix.length()))
				sb.append(s.substring(pos, end + 1));
			else if (newPrefix != null)
				sb.append(newPrefix).append(s.substring(pos + prefix.length(), end + 1));
		}
		settingsText = sb.toString();
	}

	/** The id for a new book entry */
	static int nextId() {
		int id = 0;
		while (readString(id + ".0") != null)
			id++;
		return id;
	}

	/** Fills the list with the book entries, index = id; builtinOnly stops at the first book with a file */
	static void showList(boolean builtinOnly, String selected) {
		clearList();
		listView.setTitle(MenuData.titleFor(9));
		for (int id = 0; readString(id + ".0") != null; id++) {
			String prefix = id + ".";
			if (builtinOnly && readString(prefix + "file") != null)
				break;
			listView.append(formatLabel(Integer.toString(id), readString(prefix + "label"), false),
					FileManager.iconForType(readingState(Integer.toString(id))));
			if (prefix.equals(selected))
				listView.setSelectedIndex(id, true);
		}
	}

	/** The reading state of a book: 0 never opened, 1 opened, 2 finished */
	static int readingState(String id) {
		return readString(id + ".complete") != null ? 2 : (readString(id + ".pos") != null ? 1 : 0);
	}

	/** The text and the book's read percentage, on a second line when twoLines */
	static String formatLabel(String id, String text, boolean twoLines) {
		int length = readInt(id + ".to", 0) - readInt(id + ".from", 0);
		int percent = readString(id + ".complete") != null || length <= 0 ? 100
				: (int) ((long) readInt(id + ".pos", 0) * 100 / length);
		return text + (twoLines ? "\n " : " ") + percent + '%';
	}

	static void loadBookmarks(String bookPrefix) {
		clearList();
		listView.setTitle(MenuData.titleFor(44));
		String mark;
		for (int k = 0; (mark = readString(bookPrefix + k)) != null; k++)
			listView.append(mark.substring(mark.indexOf(':') + 1), null);
	}

	static void setScreen(int kind) {
		screenKind = kind;
		listKind = 0;
		List l = listView;
		l.removeCommand(exitCommand);
		l.removeCommand(refreshCommand);
		l.removeCommand(deleteCommand);
		l.addCommand(itemCommand);
		l.addCommand(menuCommand);
		l.addCommand(backCommand);
		if (kind == 0 || kind == 2)
			l.addCommand(exitCommand);
		if (kind == 2) {
			l.addCommand(refreshCommand);
			l.addCommand(deleteCommand);
		}
		l.setCommandListener(midlet.view);
		display.setCurrent(l);
	}

	/** Replaces the entry at index, or appends one */
	static void insertItem(int index, String text, Image image) {
		if (index < listView.size())
			listView.set(index, text, image);
		else listView.append(text, image);
	}

	static void clearList() {
		listView.deleteAll();
	}

	static int findItemIndex(Form form, String className) {
		for (int i = 0; i < form.size(); i++)
			if (form.get(i).getClass().getName().equals(className))
				return i;
		return -1;
	}

	static Image loadIcon(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			return null;
		}
	}
}
