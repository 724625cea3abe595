package app.text;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The folder-listing cache: the roots and the listings it was given, kept in a record store of
 * its own so that a folder opens without asking the file system again, also after a restart.
 */
public final class FolderCache {
	/** On when the setting "fs_cache" is set; read when the class is first used */
	static boolean cacheEnabled = AppContext.readString("fs_cache") != null;
	static FolderCache store = new FolderCache();

	private static final String STORE_NAME = "fscache";
	/** Folder path to String [] of its entries; the roots are kept under "" */
	private final Hashtable lists = new Hashtable();
	private boolean bulkUpdate, changed;

	private FolderCache() {
		if (!cacheEnabled) return;
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				for (int n = in.readInt(); n > 0; n--) {
					String path = in.readUTF();
					String [] a = new String [in.readInt()];
					for (int i = 0; i < a.length; i++)
						a[i] = in.readUTF();
					lists.put(path, a);
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {}
	}

	/** Writes the cache, or only notes the change while a bulk update runs. */
	private void save() {
		changed = true;
		if (bulkUpdate) return;
		changed = false;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(lists.size());
			for (Enumeration e = lists.keys(); e.hasMoreElements();) {
				String path = (String) e.nextElement();
				String [] a = (String []) lists.get(path);
				out.writeUTF(path);
				out.writeInt(a.length);
				for (int i = 0; i < a.length; i++)
					out.writeUTF(a[i]);
			}
			byte [] b = bytes.toByteArray();
			RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(b, 0, b.length);
			else rs.setRecord(1, b, 0, b.length);
			rs.closeRecordStore();
		} catch (Exception e) {}
	}

	/** While on, changes are not written; they are written once when it is switched off. */
	public void setBulkUpdate(boolean on) {
		bulkUpdate = on;
		if (!on && changed)
			save();
	}

	public String [] getRoots() {
		return (String []) lists.get("");
	}

	/** null forgets the roots */
	public void setRoots(String [] roots) {
		if (roots == null)
			lists.remove("");
		else lists.put("", roots);
		save();
	}

	public String [] getList(String path) {
		return (String []) lists.get(path);
	}

	/** subfolders: the listings of the folders below path are dropped too */
	public void putList(String path, String [] entries, boolean subfolders) {
		if (subfolders)
			invalidate(path, true);
		lists.put(path, entries);
		save();
	}

	/** Forgets the listing of path, and with subfolders those of the folders below it. */
	public void invalidate(String path, boolean subfolders) {
		// The roots have no path
		if (path == null) return;
		Vector gone = new Vector();
		for (Enumeration e = lists.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (key.equals(path) || (subfolders && key.startsWith(path)))
				gone.addElement(key);
		}
		for (int i = 0; i < gone.size(); i++)
			lists.remove(gone.elementAt(i));
		if (gone.size() > 0)
			save();
	}

	private static int indexOf(String [] a, String name) {
		for (int i = 0; i < a.length; i++)
			if (a[i].equals(name)) return i;
		return -1;
	}

	/** Answers from the cached listing of the file's folder, else asks the file system. */
	public boolean exists(String path) {
		int slash = path.lastIndexOf('/') + 1;
		String [] a = getList(path.substring(0, slash));
		return a == null ? FileLoader.exists(path) : indexOf(a, path.substring(slash)) != -1;
	}

	/** Adds the file to the cached listing of its folder, if that is cached */
	public void addFile(String path) {
		int slash = path.lastIndexOf('/') + 1;
		String folder = path.substring(0, slash), name = path.substring(slash);
		String [] a = getList(folder);
		if (a != null && indexOf(a, name) == -1) {
			String [] b = new String [a.length + 1];
			System.arraycopy(a, 0, b, 0, a.length);
			b[a.length] = name;
			lists.put(folder, b);
			save();
		}
	}

	/** Removes the file from the cached listing of its folder, if that is cached */
	public void removeFile(String path) {
		int slash = path.lastIndexOf('/') + 1;
		String folder = path.substring(0, slash);
		String [] a = getList(folder);
		int i;
		if (a != null && (i = indexOf(a, path.substring(slash))) != -1) {
			String [] b = new String [a.length - 1];
			System.arraycopy(a, 0, b, 0, i);
			System.arraycopy(a, i + 1, b, i, b.length - i);
			lists.put(folder, b);
			save();
		}
	}
}
