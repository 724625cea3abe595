/*
 * Runs the file browser of a text reader: it lists storage roots and folders, marks books by their
 * reading state, turns a chosen file into a numbered book entry in the settings, converts FB2
 * files to text and deletes files. UI callbacks (handleCommand, commandAction) store the request
 * in static fields (pendingAction, textNameToOpen, listToOpen, convertFlags) and start a thread on
 * the shared instance, whose run() performs it and updates fileList. Browsing state (currentPath,
 * roots, the list rows) is static and shared by both threads, and the pseudo-path "jb" stands for
 * the built-in book list. It also purges, imports and exports book entries and loads the optional
 * byte replacement table and the charset tables.
 */
package app.text;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Holds all state in static fields; the instance created below serves as both the background
 * Runnable and the command listener of the forms built here.
 */
public final class FileManager implements Runnable, CommandListener {
	/** Browser UI - file list */
	private static List fileList;
	/** Indicates that the list of roots starts with the application root entry */
	static boolean jbRootEnabled;
	/** Current folder */
	static String currentPath;
	/**
	 * Loaded once by loadIcons; iconForType picks among the file, touched and complete icons by
	 * reading state.
	 */
	private static Image folderIcon, fb2Icon, unknownIcon, completeIcon, touchedIcon, fileIcon;
	/**
	 * Lazily built by loadRoots and reset to null by a roots refresh; when jbRootEnabled is set,
	 * element 0 is Strings.rootTitle instead of a real root.
	 */
	static String [] roots = null;

	/**
	 * A 256-entry byte map applied by decodeBytes; it stays null when the resource is absent.
	 */
	static byte [] charReplaceTable = null;
	/**
	 * Set on the first decodeBytes call even if no table is found, so the resource is looked up
	 * only once.
	 */
	static boolean charTableLoaded = false;

	/**
	 * Values handed to run() through pendingAction; 0 means nothing is pending.
	 */
	static final int ACTION_LISTDIR = 1, ACTION_CONVERTFB2 = 2, ACTION_DELETE = 3;
	private static int pendingAction = 0;
	/**
	 * Non-null only while convertFb2 runs, which lets the cancel command reach the running
	 * conversion.
	 */
	private static Fb2Converter converter;
	/**
	 * textNameToOpen is the path the next background action works on; listToOpen names the entry
	 * to select after a folder is listed.
	 */
	private static String textNameToOpen, listToOpen;
	/**
	 * Bit set built from the FB2 options form: 4 deletes the source after success, 8 opens a
	 * ".bin" output, and 1 and 2 are passed on to the converter.
	 */
	private static int convertFlags;
	static FileManager instance = new FileManager();

	/**
	 * Builds roots once per reset, preferring the folder cache's copy and otherwise asking
	 * FileLoader and caching the result.
	 */
	private static void loadRoots() {
		if (roots == null) {
			// Load cached list of roots
			String[] a = FolderCache.cacheEnabled ? FolderCache.store.getRoots() : null;
			if (a == null) {
				a = FileLoader.listRoots();

				// Store in cache list of roots
				if (FolderCache.cacheEnabled)
					FolderCache.store.setRoots(a);
			}

			// The built-in list is offered when settings hold a book entry 0 that has no file key.
			jbRootEnabled = AppContext.readString("0.0") != null && AppContext.readString("0.file") == null;
			if (jbRootEnabled) {
				// Shifts the real roots up by one, so {"a/","b/"} becomes {rootTitle,"a/","b/"}.
				String [] a1 = new String [a.length + 1];
				System.arraycopy(a, 0, a1, 1, a.length);
				a1[0] = Strings.rootTitle;
				a = a1;
			}

			roots = a;
		}
	}

	/**
	 * Guarded by fileList so icons load only once; the browser reuses AppContext.listView as its
	 * list.
	 */
	public static void loadIcons() {
		if (fileList == null) {
			folderIcon = AppContext.loadIcon("/fm-folder.png");
			fileIcon = AppContext.loadIcon("/fm-file.png");
			touchedIcon = AppContext.loadIcon("/fm-file-touched.png");
			completeIcon = AppContext.loadIcon("/fm-file-complete.png");
			fb2Icon = AppContext.loadIcon("/fm-fb2.png");
			unknownIcon = AppContext.loadIcon("/fm-unknown.png");

			fileList = AppContext.listView;
		}
	}

	/**
	 * Uses the fs_libfolder setting, falling back to the last entry of roots.
	 */
	public static String getLibraryFolder() {
		String p = AppContext.readString("fs_libfolder");
		if (p == null) {
			loadRoots();
			p = roots[roots.length - 1];
		}
		return p;
	}

	/**
	 * Reads and clears pendingAction first, so the action is consumed once and a later request
	 * starts from 0.
	 */
	public final void run() {
		int action = pendingAction;
		pendingAction = 0;
		if (action == ACTION_DELETE) {
			try {
				FileConnection fc = FileLoader.openConnection(textNameToOpen, true);
				try {
					fc.delete();
				} finally {
					fc.close();
				}
				// Removes only the selected row instead of relisting the folder, so the selection
				// must still point at the deleted file.
				int idx = fileList.getSelectedIndex();
				fileList.delete(idx);
				// When the last row was deleted, the selection moves to the new last row.
				if (idx >= fileList.size())
					fileList.setSelectedIndex(fileList.size() - 1, true);

				if (FolderCache.cacheEnabled)
					FolderCache.store.removeFile(textNameToOpen);

				AppContext.display.setCurrent(fileList);
			} catch (Exception e) {
				// The delete command's label becomes the alert text, naming the failed action.
				FileLoader.statusText = AppContext.deleteCommand.getLabel();
				showError(textNameToOpen, e, fileList);
			}
		} else if (action == ACTION_CONVERTFB2) {
			try {
				long time = System.currentTimeMillis();
				// On success convertFb2 returns the ".txt" path, which is then registered as a
				// book and opened by its "id." prefix.
				String name = convertFb2(textNameToOpen);
				AppContext.display.setCurrent(fileList);
				if (name != null) {
					AppContext.midlet.view.openBook(getOrCreateFileId(name) + ".");
					AppContext.display.setCurrent(AppContext.midlet.view);
				}
				// Shows elapsed time in the list title, e.g. a start at 1000 and an end at 2500
				// gives "1500 ms".
				fileList.setTitle(System.currentTimeMillis() - time + " ms");
			} catch (IllegalStateException e) {
				FileLoader.statusText = Strings.convertErrorText;
				showError(Strings.appTitle, null, fileList);
			} catch (IOException e) {
				showError(Strings.appTitle, e, fileList);
			}
		} else if (action == ACTION_LISTDIR) {
			// currentPath is updated only after the listing succeeds, so on failure it still names
			// the previously shown folder.
			String dir = textNameToOpen;

			try {
				// Draw list
				fillDirectoryView(dir, listToOpen);

				// Success, save current folder
				currentPath = dir;

				AppContext.setScreen(2);

			} catch (IOException e) {
				// On a failed listing the cached entries for that folder are dropped; if it was
				// the folder being refreshed, the view falls back to the roots.
				showError("FM.fillDirectoryView", e, fileList);

				// Remove cache for this dir from memory and flash cache
				FolderCache.store.invalidate(dir, true);

				// Return to list of roots if failed to load a folder
				if (currentPath != null && currentPath.equals(dir)) {
					showDirectory(null, null);
				}
			}
		}
	}

	/**
	 * Runs the listing on a new thread; listToOpen must be set beforehand because run() reads it.
	 */
	private static void startDirectoryLoad(String path) {
		pendingAction = ACTION_LISTDIR;
		textNameToOpen = path;
		new Thread(instance).start();
	}

	/**
	 * Normalizes a path and shows its folder with the named entry selected; null opens the library
	 * folder and a trailing "/" gets "." appended so the split below yields a folder and an item.
	 */
	public static void openPath(String path) {
		AppContext.setScreen(2);
		loadRoots();
		loadIcons();

		if (path == null)
			path = getLibraryFolder() + "/.";
		else if (path.endsWith("/"))
			path += ".";

		// Collapse double slashes
		boolean lastSlash = false;

		StringBuffer sb = new StringBuffer(path);
		for (int i = 0; i < sb.length(); i++) {
			
			if (sb.charAt(i) == '/') {
				if (lastSlash) sb.deleteCharAt(i--);
				else lastSlash = true;

			} else {
				lastSlash =false;
			}
		}
		String s = sb.toString();
		path = s;

		String currentItem = path;
		// Splits at the last slash: "e:/b/x.txt" shows folder "e:/b/" selecting "x.txt"; a path
		// without a slash opens the built-in list "jb".
		int slashPos = s.lastIndexOf('/');
		if (slashPos == -1)
			s = "jb";
		else {
			s = path.substring(0, slashPos + 1);
			currentItem = path.substring(slashPos + 1);
		}
		
		showDirectory(s, currentItem);
	}

	/**
	 * Strips the last path element: "e:/a/b" gives "e:/a"; a slash at index 0 or 1 or none at all
	 * gives null.
	 */
	public static String parentPath(String path) {
		if (path != null) {
			int idx;
			if ((idx = path.lastIndexOf('/')) > 1)
				path = path.substring(0, idx); 
			else path = null;
		}
		return path;
	}

	/**
	 * Adds a separator only if base lacks one, so "e:/a" and "e:/a/" both join with "b" as
	 * "e:/a/b".
	 */
	public static String joinPath(String base, String subpath) {
		StringBuffer buf = new StringBuffer(base);
		if (!base.endsWith("/"))
			buf.append('/');
		buf.append(subpath);
		return buf.toString();
	}

	/**
	 * Null shows the roots and any folder path is loaded in the background, while "jb" is filled
	 * at once here; the identity test works because "jb" is always assigned from the same interned
	 * literal.
	 */
	private static void showDirectory(String path, String selectedItem) {
		if (path == null) {
			fileList.setTitle(Strings.browseTitle);
		} else if (path == "jb") {
			currentPath = path;

			AppContext.showList(true, selectedItem);
			// Row 0 is "..", which is why resolveItem subtracts one from the selected index in
			// this list.
			fileList.insert(0, "..", folderIcon);

			fileList.setTitle(Strings.rootTitle);

			// Selects the first book rather than "..", overriding any selection made by showList.
			if (fileList.size() > 1) fileList.setSelectedIndex(1, true);
			return;
		} else {
			fileList.setTitle(path);
		}

		listToOpen = selectedItem;
		startDirectoryLoad(path);
	}

	/**
	 * Writes rows from position 0 onward and then deletes any rows left beyond the new count, so
	 * the list ends up holding exactly this listing.
	 */
	private static void fillDirectoryView(String dir, String selectItem) throws IOException {
		boolean itemFound = false;
		String[] a = listEntries(dir);

		// Fill list and select current item 
		int count = 0;
		// Only folders get a ".." row; the roots list has none.
		if (dir != null) AppContext.insertItem(count++, "..", folderIcon);

		boolean txtOnly = AppContext.readString("fs_txtonly") != null;

		// 0 shows bare names, 1 adds labels for opened books, 2 also adds file sizes for the rest.
		int fileFlags = AppContext.readString("listexinfo") != null
			? (AppContext.readString("fs_showsizes") != null ? 2 : 1) : 0;

		// Pass 0 writes folders (names ending in "/"), pass 1 writes files, so folders always come
		// first.
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0, len = a.length; i < len; i++) {
				// Folders first, files later; accessed and non-accessed
				// books are displayed using different icons
				String item = a[i];
				if ((pass == 0) != item.endsWith("/")) continue;
				Image icon = folderIcon;
				if (pass != 0) {
					// File item
					if (item.toLowerCase().endsWith(".fb2")) {
						icon = fb2Icon;
						if (fileFlags == 2) {
							// The size goes on a second line; firstLine strips it again when the
							// row is selected.
							item += "\n " + FileLoader.fileSize(dir + item);
						}
					} else {
						boolean isTxt;
						// With fs_txtonly set, non-".txt" files are skipped inside folders but
						// kept at the roots, where dir is null.
						if (!(isTxt = item.toLowerCase().endsWith(".txt")) && txtOnly && dir != null)
							continue;
	
						// Display info about this file
						String value = AppContext.readString("file." + dir + item);
						// A reading state of 0 means the book has no entry or was never opened; it
						// also selects the icon via iconForType.
						int from = value == null ? 0 : AppContext.readingState(value);
						if (fileFlags == 1) {
							if (from != 0)
								item = AppContext.formatLabel(value, item, true);
						} else if (fileFlags == 2 && dir != null) {
							// At the roots the only such entry is the built-in one, which has no size
							if (from != 0) {
								item = AppContext.formatLabel(value, item, true);
							} else {
								item += "\n " + FileLoader.fileSize(dir + item);
							}
						} // else fileFlags == 0 - simply display file name
	
						// Draw file icons differently for accessed/non-accessed
						if (!(isTxt || from != 0))
							icon = unknownIcon;
						else icon = iconForType(from);
					}
				}

				AppContext.insertItem(count, item, icon);

				// Compares the raw name a[i], since item may carry a label or size.
				if (!itemFound && a[i].equals(selectItem)) {
					itemFound = true;
					fileList.setSelectedIndex(count, true);
				}
				count++;
			}
		}

		if (!itemFound) {
			// Select first item if still not found
			fileList.setSelectedIndex((count <= 1 || !fileList.getString(0).equals("..")) ? 0 : 1, true);
		}

		// Deletes rows left over from a longer previous listing.
		while (count < fileList.size())
			fileList.delete(count);
	}

	/**
	 * 0 maps to the plain file icon, 1 to touched, any other value to complete.
	 */
	public static Image iconForType(int type) {
		return type == 0 ? fileIcon : type == 1 ? touchedIcon : completeIcon;
	}

	/**
	 * Returns a book reference for the caller, or null when an FB2 options form is shown instead.
	 */
	private static String resolveItem(String currentItem) throws IOException {
		String s = null;
		int idx = fileList.getSelectedIndex();
		if ("jb".equals(currentPath)) {
			// Build a reference to be handled by the reader
			s = Integer.toString(idx - 1);
		} else {
			if (currentItem.toLowerCase().endsWith(".fb2")) {
				showFb2Options(currentItem);
			} else {
				// Check if this book is marked in properties
				s = getOrCreateFileId(currentItem);
			}
		}
		return s;
	}

	/**
	 * Only with dynbooksize set: when the stored total differs from the file's current size, the
	 * total and end are reset and the saved position, maximum position and completion marks are
	 * removed.
	 */
	public static void updateBookTotals(String bookPrefix, String path) {
		try {
			if (AppContext.readString("dynbooksize") == null) return;
	
			int bookSize = FileLoader.fileSize(path);
			int totalSize = AppContext.readInt(bookPrefix + "total", -1);
	
			if (totalSize != bookSize) {
				// Update book file size in properties
				AppContext.putInt(bookPrefix + "total", bookSize);
				AppContext.putInt(bookPrefix + "to", bookSize);
	
				// Remove possible state-related tags
				AppContext.putString(bookPrefix + "pos", null);
				AppContext.putString(bookPrefix + "maxpos", null);
				AppContext.putString(bookPrefix + "complete", null);
			}
		} catch (IOException e) {}
	}

	/**
	 * Looks up the path in the reverse map "file.<path>"; a new entry gets the next id and either
	 * the contents of the book's ".props" file or default values.
	 */
	private static String getOrCreateFileId(String sourcePath) throws IOException {
		String id = AppContext.readString("file." + sourcePath);
		if (id == null) {
			// Create a new entry with label taken from the file name
			int dotPos = sourcePath.lastIndexOf('.');
			// The label is the file name without folder and extension, e.g. "e:/b/My Book.txt"
			// gives "My Book".
			String label = sourcePath.substring(sourcePath.lastIndexOf('/') + 1,
					dotPos == -1 ? sourcePath.length() : dotPos);

			// Create a new entry with unique id
			id = Integer.toString(AppContext.nextId());

			// Import book state
			String propsPath;
			// replaceExtension leaves a ".props" path unchanged, so opening a ".props" file
			// imports it as a file list instead of creating a book.
			if ((propsPath = FileManager.replaceExtension(sourcePath, null, "props")).equals(sourcePath))
				return importFileList(propsPath);
			if (propsPath != null && FileManager.propsExists(propsPath))
				FileManager.loadProperties(prefixLines(FileLoader.readText(propsPath), id + "."));
			else {
				// Default entry values
				int totalSize = FileLoader.fileSize(sourcePath);
				AppContext.putInt(id + ".total", totalSize);
				AppContext.putString(id + ".label", label);
				// Defaults: the whole file size as total, the file name as label, and a single
				// "0:-" entry.
				AppContext.putString(id + ".0", "0:-");
			}

			AppContext.putInt(id + ".from", 0);
			// The end position starts equal to the total, copied as text from the key just
			// written.
			AppContext.putString(id + ".to", AppContext.readString(id + ".total"));
			AppContext.putString(id + ".file", sourcePath);
			AppContext.putString("file." + sourcePath, id);
		}
		return id;
	}

	/**
	 * Imports only when the first line is "TCBRFormat=" followed by a value starting with
	 * "filelist", as written by writeFileList; any error yields null.
	 */
	private static String importFileList(String fileName) {
		String r = null;
		try {
			String text = FileLoader.readText(fileName);
			if (text.startsWith("TCBRFormat=")) {
				int idx = text.indexOf('\n');
				if (idx > -1) {
					String s = text.substring("TCBRFormat=".length(), idx);
					if (s.startsWith("filelist")) {
						importBookSections(text, false);
						r = "ACTION_UPDATEBOOKLIST";
					}
				}
			}
		} catch(Exception e) {}

		return r;
	}

	/**
	 * Returns s whole when it has no newline or starts with one.
	 */
	private static String firstLine(String s) {
		int idx = s.indexOf('\n');
		if (idx > 0) s = s.substring(0, idx);
		return s;
	}

	/**
	 * Returns "" for ".." at the roots, a book reference or import result from resolveItem, or
	 * null when a folder or form is shown or an error occurs.
	 */
	public static String handleCommand(Command c) {
		String result = null;

		// At the roots a refresh drops both the in-memory and the cached roots; inside a folder it
		// drops that folder's cache and relists it, keeping the selected entry.
		if (c == AppContext.refreshCommand) {
			if (currentPath == null) {
				// Full refresh of the root list
				roots = null;
				// Have the cache prompt us to reget roots in the future
				if (FolderCache.cacheEnabled)
					FolderCache.store.setRoots(null);

				loadRoots();
				showDirectory(null, null);
				return null;
			} else {
				// Reload current list
				if (FolderCache.cacheEnabled)
					FolderCache.store.invalidate(currentPath, true);
				showDirectory(currentPath, firstLine(fileList.getString(fileList.getSelectedIndex())));
			}

			return null;
		}

		try {
			int idx = fileList.getSelectedIndex();
			String s, shortName = firstLine(fileList.getString(idx));

			if (shortName.equals("..")) {
				if (currentPath == null) {
					result = "";
				} else {
					String currentItem = null;
					// Finds the slash before a trailing one: "e:/books/sub/" gives index 8, so the
					// parent "e:/books/" opens with "sub/" selected.
					idx = currentPath.lastIndexOf('/', currentPath.length() - (currentPath.endsWith("/") ? 2 : 1));
					// For a root such as "e:/" no earlier slash is found, so the roots list opens
					// with that root selected.
					if (currentPath == "jb" || idx <= 0 || idx == currentPath.length() - 1) {
						// Up to roots entry or root is selected
						s = null;
						currentItem = currentPath == "jb" ? Strings.rootTitle : currentPath;
					} else {
						currentItem = currentPath.substring(idx + 1);
						s = currentPath.substring(0, idx + 1);
					}
					showDirectory(s, currentItem);
				}
			} else if (jbRootEnabled && currentPath == null && shortName.equals(Strings.rootTitle)) {
				showDirectory("jb", null);
			} else {
				// Concatenate current path and selected item
				s = (currentPath == null ? "" : currentPath) + shortName;
				if (s.endsWith("/")) {
					showDirectory(s, null);
				} else {
					result = resolveItem(s);
				}
			}
		} catch(Exception e) {
			showError("FM.processItem", e, fileList);
			result = null;
		}
		
		return result;
	}

	/**
	 * The alert stays until dismissed and shows FileLoader.statusText, plus the exception text
	 * when there is one, then returns to the given screen.
	 */
	private static void showError(String title, Exception e, Displayable goHereAfterClose) {
		Alert a = new Alert(title, e == null ? FileLoader.statusText
				: FileLoader.statusText + "\n" + e.toString(), null, AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		AppContext.display.setCurrent(a, goHereAfterClose);
	}

	/**
	 * Null yields roots; a folder comes from the cache when present, otherwise from the file
	 * system, and is then stored in the cache.
	 */
	private static String [] listEntries(String path) throws IOException {
		String [] a = null;
		if (path == null)
			a = roots;
		else {
			if (FolderCache.cacheEnabled && (a = FolderCache.store.getList(path)) != null)
				return a;

			a = FileLoader.listDirectory(path);

			if (FolderCache.cacheEnabled)
				FolderCache.store.putList(path, a, false);
		}
		return a;
	}

	/**
	 * Remaps sz bytes in place starting at ofs through the replacement table; without the
	 * "/charreplace" resource the bytes are left unchanged.
	 */
	public static void decodeBytes(byte [] in, int ofs, int sz) {
		if (!charTableLoaded) {
			charReplaceTable = null;
			charTableLoaded = true;
			try {
				InputStream is;
				if ((is = AppContext.midlet.getClass().getResourceAsStream("/charreplace")) != null) {
					charReplaceTable = new byte [256];
					is.read(charReplaceTable);
					is.close();
				} // else no such file configured
			} catch (IOException e) {}
		}
		if (charReplaceTable != null) {
			for (int i = ofs; sz > 0; i++, sz--) {
				// Masks the signed byte into 0..255, so byte -23 uses table entry 233.
				int idx = 0xff & in[i];
				in[i] = charReplaceTable[idx];
			}
		}
	}

	/**
	 * "a/b.FB2" with "fb2" and "txt" gives "a/b.txt"; a non-matching extension is left as is;
	 * "a.b/c" gains ".txt"; a name with neither dot nor slash is returned unchanged.
	 */
	public static String replaceExtension(String nameBase, String nameExt, String newExt) {
		int dotPos = nameBase.lastIndexOf('.');
		int slashPos = nameBase.lastIndexOf('/');
		if (dotPos > slashPos && (nameExt == null || nameBase.substring(dotPos + 1).toLowerCase().equals(nameExt.toLowerCase()))) {
			nameBase = nameBase.substring(0, dotPos + 1) + newExt;
		} else if (dotPos < slashPos) {
			nameBase = nameBase + '.' + newExt;
		}
		return nameBase;
	}

	/**
	 * Checks any path, not only ".props" files, through the folder cache when it is enabled.
	 */
	private static boolean propsExists(String propsFileName) throws IOException {
		if (FolderCache.cacheEnabled)
			return FolderCache.store.exists(propsFileName);
		return FileLoader.exists(propsFileName);
	}

	/**
	 * Flag 19 removes every file entry; any flag removes entries with no positive total; 20
	 * removes completed books, 21 books whose file is missing, and 22 only the last-opened book.
	 * Kept entries are renumbered without gaps.
	 */
	public static boolean purgeEntries(int flags) {
		boolean r = true;
		try {
			String lastText = AppContext.readString("lasttext");
			String lastFile = lastText == null ? null : AppContext.readString(lastText + "file");
			// With flag 22 and no last-opened book nothing is purged and false is returned.
			if (lastFile == null && flags == 22)
				return false;	

			if (FolderCache.cacheEnabled)
				FolderCache.store.setBulkUpdate(true);

			// Flags 21 and 22, or the fs_purgecurrent setting, allow the last-opened book to be
			// removed.
			boolean purgeCurrent = flags == 21
				|| flags == 22
				|| AppContext.readString("fs_purgecurrent") != null;

			// num walks the existing entries while pos is the next compact index; entries without
			// a file are kept and renumbered too.
			for (int num = 0, pos = 0; AppContext.readString(num + ".0") != null;) {
				String key = Integer.toString(num) + '.';
				String file = AppContext.readString(key + "file");
				if (file != null) {
					// Check if this entry is to be removed
					boolean kill = !(flags != 19
						&& AppContext.readInt(key + "total", -1) > 0
						&& (flags != 22 || !file.equals(lastFile))
						&& (flags != 21 || FileManager.propsExists(file))
						&& (flags != 20 || AppContext.readString(key + "complete") == null));
	
					// Keep the current book unless purging it is allowed
					if (kill && !purgeCurrent && file.equals(lastFile)) kill = false;
	
					if (kill) {
						AppContext.putString("file." + file, null);
						AppContext.renameSetting(num + ".", null);
						num++;
						continue;
					}
				}

				// Moves a kept entry down to close gaps: with entries 0, 1, 2 and 1 removed, entry
				// 2 becomes 1 and its reverse map is updated.
				if (pos != num) {
					AppContext.renameSetting(key, Integer.toString(pos) + '.');
					AppContext.putInt("file." + file, pos);
				}

				pos++;
				num++;
			}

			if (lastFile != null) {
				int n = getFileIndex(lastFile);
				// The last-opened pointer follows the book's new index, or is cleared when it was
				// removed.
				AppContext.putString("lasttext", n == -1 ? null : (n + "."));
			}
		} catch (Exception e) {
			r = false;
		} finally {
			// Bulk update mode always ends here, even after an exception.
			FolderCache.store.setBulkUpdate(false);
		}
		return r;		
	}

	private static void showFb2Options(String sourcePath) {
		ChoiceGroup g = new ChoiceGroup("FB2 options", Choice.MULTIPLE, new String[] {
			MenuData.titleFor(32),
			MenuData.titleFor(33),
			MenuData.titleFor(34),
			MenuData.titleFor(35)
			}, null);

		// Checkbox defaults come from the fb2_delsrc, fb2_u8local, fb2_u16local and fb2_extrpict
		// settings.
		g .setSelectedIndex(0, AppContext.readString("fb2_delsrc") != null);
		g .setSelectedIndex(1, AppContext.readString("fb2_u8local") != null);
		g .setSelectedIndex(2, AppContext.readString("fb2_u16local") != null);
		g .setSelectedIndex(3, AppContext.readString("fb2_extrpict") != null);

		final Form confirm = new Form(Strings.appTitle, new Item[] {g});
		confirm .addCommand(AppContext.okCommand);
		confirm .addCommand(AppContext.cancelCommand);
		confirm .setCommandListener(instance);
		
		AppContext.display.setCurrent(confirm);
		// Saved for the conversion thread started when OK is pressed.
		textNameToOpen = sourcePath;

		if (AppContext.readString("fb2_noask") != null)
			// after the form shows: the host shows it late, over an error that came sooner
			AppContext.display.callSerially(new Runnable() {
				public void run() {
					instance.commandAction(AppContext.okCommand, confirm);
				}
			});
	}

	/**
	 * The delete command: on the list it asks for confirmation, and on the
	 * confirmation form it deletes the path held in the form's first item, the string appended
	 * below.
	 */
	public final void commandAction(Command c, Displayable current) {
		if (c == AppContext.deleteCommand) {
			if (current instanceof Form) {
				// Deletion confirmed: remove the file named on the form
				current .removeCommand(AppContext.deleteCommand);
				current .removeCommand(AppContext.cancelCommand);

				Form form = (Form) current;
				textNameToOpen = ((StringItem) form.get(0)).getText();
				pendingAction = ACTION_DELETE;
				new Thread(instance).start();
			} else {
				// List - ask to confirm removal of the selected file
				if (!"jb".equals(currentPath)) {
					String shortName = firstLine(fileList.getString(fileList.getSelectedIndex()));
					// Index 0 is the ".." row and names ending in "/" are folders, so only files
					// can be deleted.
					if (fileList.getSelectedIndex() > 0 && !shortName.endsWith("/")) {
						Form confirm = new Form(Strings.deleteTitle);
						confirm .append(currentPath + shortName);
						confirm .addCommand(AppContext.deleteCommand);
						confirm .addCommand(AppContext.cancelCommand);
						confirm .setCommandListener(instance);
						AppContext.display.setCurrent(confirm);
					}
				}
			}
		} else if (c == AppContext.okCommand) {
			// Convert FB2
			convertFlags = 0;

			Form form = (Form) current;
			int idx = AppContext.findItemIndex(form, "javax.microedition.lcdui.ChoiceGroup");
			if (idx != -1) {
				// Check selected processing options
				ChoiceGroup g = (ChoiceGroup) form.get(idx);
				// Option 0 sets the delete-source bit and option 3 the ".bin" output bit read by
				// convertFb2.
				if (g.isSelected(0)) convertFlags |= 4;
				if (g.isSelected(1)) convertFlags |= 1;
				if (g.isSelected(2)) convertFlags |= 2;
				if (g.isSelected(3)) convertFlags |= 8;
				// The choice group is replaced by an idle gauge as a progress sign, and OK is
				// removed so the conversion cannot start twice.
				form.delete(idx);
			}

			form.append(new Gauge(null, false, 1, Gauge.CONTINUOUS_IDLE));
			current.removeCommand(AppContext.okCommand);

			// convertFlags are determined above
			pendingAction = ACTION_CONVERTFB2;
			new Thread(instance).start();
		} else if (c == AppContext.cancelCommand) {
			// During a conversion cancel goes to the converter; otherwise it closes the form and
			// returns to the list.
			if (converter != null)
				converter.cancel();
			else AppContext.display.setCurrent(fileList);
		}
	}

	/**
	 * Prefixes every non-empty line and ends each with '\n', dropping blank lines: "a=1\n\nb=2"
	 * with "7." gives "7.a=1\n7.b=2\n".
	 */
	private static String prefixLines(String text, String prefix) {
		StringBuffer sb = new StringBuffer();
		for (int idx, pos = -1; ;pos = idx) {
			if ((idx = text.indexOf('\n', pos + 1)) == -1) idx = text.length();
			if (idx != pos + 1) {
				sb.append(prefix);
				sb.append(text.substring(pos + 1, idx));
				sb.append('\n');
			}
			if (idx >= text.length()) break;
		}
		return sb.toString();
	}

	/**
	 * Reads only lines ending in '\n' that are longer than two characters, with a key of at least
	 * one character and a non-empty value; "7.a=1" stores key "7.a" with value "1".
	 */
	private static void loadProperties(String data) throws IOException {
		for (int pos = 0, idx; (idx = data.indexOf('\n', pos)) != -1; pos = idx + 1) {
			if (idx - pos > 2) {
				int assignPos = data.indexOf('=', pos);
				// The '=' search can run past the line end; the bound idx - 1 rejects such a
				// match.
				if (assignPos > pos && assignPos < idx - 1) {
					// Read key-value pair
					String key = data.substring(pos, assignPos);
					String value = data.substring(assignPos + 1, idx);

					// Store in memory
					AppContext.putString(key, value);
				}
			}
		}
	}

	/**
	 * Streams the FB2 source into a ".txt" file (and a ".bin" when bit 8 is set), writes the
	 * converter's info to a ".props" file, and registers the new files in the folder cache.
	 */
	private static String convertFb2(String sourcePath) throws IOException, IllegalStateException {
		FileConnection sourceFile = null, outputFile = null, binFile = null;
		InputStream sourceStream = null;
		OutputStream outputStream = null, binStream = null;
		String targetPath = FileManager.replaceExtension(sourcePath, null, "txt");
		boolean delSource = (convertFlags & 4) != 0, converted = false;
		
		try {
			// Set while converting so that the conversion can be cancelled
			converter = new Fb2Converter();

			// statusText is updated before each step so that an error alert names the step that
			// failed.
			FileLoader.statusText = "convertFb2: <" + sourcePath;
			sourceFile = FileLoader.openConnection(sourcePath, delSource);
			sourceStream = sourceFile.openInputStream();
			FileLoader.statusText = "convertFb2: >" + targetPath;
			outputFile = FileLoader.openConnection(targetPath);
			outputStream = outputFile.openOutputStream();
			if ((convertFlags & 8) != 0) {
				FileLoader.statusText = "convertFb2: open bin for " + targetPath;
				binFile = FileLoader.openConnection(FileManager.replaceExtension(targetPath, null, "bin"));
				binStream = binFile.openOutputStream();
			}

			FileLoader.statusText = "convertFb2: " + sourcePath + "->" + targetPath;
			converter.convert(sourceStream, outputStream, binStream,
					FileLoader.fileSize(sourcePath), convertFlags);

			// Save properties
			String propsPath;
			FileLoader.writeText(propsPath = FileManager.replaceExtension(sourcePath, null, "props"),
					converter.outputInfo.toString(), null);
			
			if (FolderCache.cacheEnabled) {
				FolderCache.store.addFile(targetPath);
				FolderCache.store.addFile(propsPath);
			}
			converted = true;
		} catch (IllegalStateException e) {
			// Rethrown unchanged so run() shows the convert error text; other exceptions reach it
			// as IOException.
			throw e;
		} catch (Exception e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			} else {
				throw new IOException(e.getMessage());
			}
		} finally {
			// Cleared first so that a later cancel returns to the list instead of calling a
			// finished converter.
			converter = null;

			// The source goes only after a conversion that succeeded
			if (delSource && converted) sourceFile.delete();
			else try { sourceStream.close(); } catch(Exception e) {}
			try { outputStream.close(); } catch (Exception e) {}
			try { sourceFile.close(); } catch(Exception e) {}
			try { outputFile.close(); } catch (Exception e) {}
			if (binFile != null) {
				try { binStream.close(); } catch (Exception e) {}
				try { binFile.close(); } catch (Exception e) {}
			}

			// The cache forgets the source only when it was actually deleted.
			if (delSource && converted && FolderCache.cacheEnabled)
				FolderCache.store.removeFile(sourcePath);
		}

		return targetPath;
	}

	/**
	 * Returns the text between the first ':' and the following ',', e.g. "a:b,c" gives "b";
	 * without ':' it starts at the beginning.
	 */
	public static String parseEntryName(String entry) {
		int pos = entry.indexOf(':');
		int commaPos = entry.indexOf(',', pos + 1);
		return entry.substring(pos + 1, commaPos > -1 ? commaPos : entry.length());
	}

    /** Encoding entries read from encodings.jdat, each followed by a line break,
     * the whole text starting with a line break. */
    public static String encodingList = null;
	
	/**
	 * Reads records of a UTF name followed by 256 bytes until an empty name; the list is built
	 * only on the first call, and a null shortName after that returns at once.
	 */
	public static char [] loadCharset(String shortName) {
		// Only load encoding list the first time
		if (shortName == null && encodingList != null)
			return null;

		StringBuffer sb = encodingList == null ? new StringBuffer("\n") : null;
		char [] charMap = null;
		InputStream is = null;

		try {
			// Load all charset names; if 'shortName' is not null, load
			// this charset to be used with the book
			is = AppContext.midlet.getClass().getResourceAsStream("/encodings.jdat");
			DataInputStream dis = new DataInputStream(is);

			if (shortName != null)
				// Replace short name with ",name," for search
				shortName = "," + shortName + ",";

			for (String name; (name = dis.readUTF()).length() != 0;) {
				if (sb != null)
					sb.append(name).append('\n');

				// Compare loaded short name inside ',codepage,' with query for the current entry
				int shortNameIndex = name.indexOf(':');
				if (charMap == null && shortName != null
					&& ("," + name.substring(shortNameIndex + 1) + ",").indexOf(shortName) != -1) {
					// Load this charset
					charMap = new char [256];
					// The lower 128 characters come from TextRenderer.charMap and the upper 128
					// from the record's 256 bytes read as chars.
					System.arraycopy(TextRenderer.charMap, 0, charMap, 0, 128);
					for (int i1 = 0; i1 < 128; i1++)
						charMap[i1 + 128] = dis.readChar();

					if (sb == null)
						// No list to build, stop here
						break;
				} else dis.skipBytes(256);
			}			
		} catch(Exception e) {
		} finally {
			if (is != null) try { is.close(); } catch (Exception e) {}
		}

		// Store the list of encoding entries
		if (sb != null)	
			encodingList = sb.toString();

		return charMap;
	}

	/** Appends encoding names from encodings.jdat to the list and selects the given encoding */
	public static void populateEncodingList(String currentEncoding) {
		loadCharset(null);

		if (currentEncoding != null)
			currentEncoding = "," + currentEncoding + ",";

		// Go through the previously loaded names, parse short names and fill UI list
		for (int pos = 1, idx; (idx = encodingList.indexOf('\n', pos)) != -1; pos = idx + 1) {
			String name = encodingList.substring(pos, idx); 
			AppContext.listView.append(name, null);

			if (currentEncoding != null
				&& ("," + name.substring(name.indexOf(':') + 1) + ",")
				.indexOf(currentEncoding) != -1) {
				AppContext.listView.setSelectedIndex(AppContext.listView.size() - 1, true);
				// Clearing the query makes only the first matching entry selected.
				currentEncoding = null;
			}
		}
	}

	/**
	 * Returns -1 when the path has no book entry.
	 */
	private static int getFileIndex(String fileName) {
		return AppContext.readInt("file." + fileName, -1);
	}

	/**
	 * Collects every line starting with headerName and strips that prefix: "\n0.file=a\n0.total=5"
	 * with "0." gives "\nfile=a\ntotal=5\n"; the leading newline in the key keeps "10." from
	 * matching "0.".
	 */
	private static String extractSectionLines(String headerName, String settings) {
		String key = "\n" + headerName;
		StringBuffer sb = null;

		for (int pos = 0, idx; (idx = settings.indexOf(key, pos)) != -1;) {
			if (sb == null) (sb = new StringBuffer()).append('\n');
			int newEntryPos = settings.indexOf('\n', idx + 1);
			sb.append(settings.substring(idx + key.length(), newEntryPos >= 0 ? newEntryPos : settings.length()));
			sb.append('\n');
			pos = newEntryPos >= 0 ? newEntryPos : settings.length();
		}

		return sb == null ? null : sb.toString();
	}

	/**
	 * Imports sections 0, 1, 2... until a number is missing, giving each new book the next free
	 * id; errors end the import with the count so far.
	 */
	private static int importBookSections(String data, boolean isFile) {
		int count = 0;

		try {
			String text = isFile ? FileLoader.readText(data) : data;
			int id = AppContext.nextId();
			if (FolderCache.cacheEnabled)
				FolderCache.store.setBulkUpdate(true);

			for (int num = 0; ; num++) {
				// Extract book settings section
				String settings = extractSectionLines(num + ".", text);
				if (settings == null) break;
	
				// Extract file path
				int filePos = settings.indexOf("\nfile=");
				if (filePos > -1) {
					// 6 is the length of "\nfile=", which matches because each section starts with
					// '\n'.
					int crPos = settings.indexOf('\n', filePos + 6);
					String filePath = settings.substring(filePos + 6, crPos >= 0 ? crPos : settings.length());
	
					// Check if an entry for this file already exists
					if (getFileIndex(filePath) == -1 && propsExists(filePath)) {
						// Store loaded properties for this new file id
						loadProperties(prefixLines(settings, id + "."));
						// Store file id for the file name
						AppContext.putInt("file." + filePath, id);
						id++;
						count++;
					}
				}
			}
		} catch(Exception e) {}
		finally {
			FolderCache.store.setBulkUpdate(false);
		}

		return count;
	}

	/** Writes settings of the listed books to a file in the file list format;
	 * returns an error text, or null on success. */
	public static String writeFileList(String fileName) {
		String error = null;
		try {
			int target = 0;
			StringBuffer sb = new StringBuffer();
			String entry = AppContext.settingsText;
			for (int num = 0, i, i2, i3; ;num++) {
				if (AppContext.readString(num + ".0") == null) break;

				String prefix = num + ".";
				if (AppContext.readString(prefix + "file") != null) {
					String key = "\n" + prefix;
	
					// Each matching line is renumbered to target, so the written sections have no
					// gaps.
					for (i = 0; (i2 = entry.indexOf(key, i)) != -1; i = i3) {
						i3 = entry.indexOf('\n', i2 + 1);
						// The menu's N.editprop entries share the prefix but aren't the book's
						if (entry.startsWith("editprop=", i2 + key.length())) continue;
						// The substring starts at the '.', so "\n3.file=x" written as the second
						// book becomes "1.file=x\n".
						sb.append(target + entry.substring(i2 + key.length() - 1, i3 + 1));
					}

					target++;
				}
			}

			if (sb.length() > 0) {
				// This header is what importFileList checks for.
				sb.insert(0, "TCBRFormat=filelistv1\n");
				FileLoader.writeText(fileName, sb.toString(), null);
			} else return "NO_BOOKS";
		} catch(Exception e) {
			error = e.toString() + " (" + fileName + ")";
		}
		return error;
	}
}
