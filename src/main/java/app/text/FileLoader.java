package app.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * File access through JSR-75. Paths start with '/' and the root's name, e.g. "/e/books/a.txt";
 * folders end in '/'.
 */
public final class FileLoader {
	/** What the file code was doing last, shown in error alerts */
	static String statusText = "";

	private static FileConnection open(String path, int mode) throws IOException {
		return (FileConnection) Connector.open("file://" + path, mode);
	}

	private static String [] toArray(Enumeration e, String prefix) {
		Vector v = new Vector();
		while (e.hasMoreElements())
			v.addElement(prefix + e.nextElement());
		String [] a = new String [v.size()];
		v.copyInto(a);
		return a;
	}

	/** The roots as "/c/", "/e/" */
	public static String [] listRoots() {
		statusText = "listRoots";
		return toArray(FileSystemRegistry.listRoots(), "/");
	}

	public static String [] listDirectory(String path) throws IOException {
		statusText = "listDirectory: " + path;
		FileConnection fc = open(path, Connector.READ);
		try {
			return toArray(fc.list(), "");
		} finally {
			fc.close();
		}
	}

	public static boolean exists(String path) {
		statusText = "exists: " + path;
		try {
			FileConnection fc = open(path, Connector.READ);
			boolean r = fc.exists();
			fc.close();
			return r;
		} catch (Exception e) {
			return false;
		}
	}

	public static int fileSize(String path) throws IOException {
		statusText = "fileSize: " + path;
		FileConnection fc = open(path, Connector.READ);
		try {
			// fileSize() gives 0 for a missing file, so that case is an error here
			if (!fc.exists())
				throw new IOException("Not found: " + path);
			return (int) fc.fileSize();
		} finally {
			fc.close();
		}
	}

	/** Reads until size bytes are in or the stream ends; returns the count read. */
	private static int readFully(InputStream is, byte [] buffer, int bufStart, int size) throws IOException {
		int count = 0;
		for (int n; count < size && (n = is.read(buffer, bufStart + count, size - count)) > 0;)
			count += n;
		return count;
	}

	/** Returns the bytes read, or -1 when the file can't be read. */
	public static int read(String path, byte [] buffer, int fileStart, int bufStart, int size) {
		statusText = "read: " + path;
		FileConnection fc = null;
		InputStream is = null;
		try {
			fc = open(path, Connector.READ);
			is = fc.openInputStream();
			// skip may stop short, so it is repeated until it moves no further
			for (long n = fileStart, k; n > 0 && (k = is.skip(n)) > 0;)
				n -= k;
			return readFully(is, buffer, bufStart, size);
		} catch (Exception e) {
			return -1;
		} finally {
			try { is.close(); } catch (Exception e) {}
			try { fc.close(); } catch (Exception e) {}
		}
	}

	public static byte [] readBytes(String path, int max) throws IOException {
		statusText = "readBytes: " + path;
		FileConnection fc = open(path, Connector.READ);
		InputStream is = null;
		try {
			byte [] b = new byte [(int) Math.min(fc.fileSize(), max)];
			is = fc.openInputStream();
			readFully(is, b, 0, b.length);
			return b;
		} finally {
			try { is.close(); } catch (Exception e) {}
			fc.close();
		}
	}

	/** A whole UTF-8 text file */
	public static String readText(String path) throws IOException {
		return new String(readBytes(path, Integer.MAX_VALUE), "UTF-8");
	}

	/** Creates the file or replaces its content; UTF-8 when encoding is null. */
	public static void writeText(String path, String text, String encoding) throws IOException {
		byte [] b = text.getBytes(encoding == null ? "UTF-8" : encoding);
		statusText = "writeText: " + path;
		FileConnection fc = openConnection(path);
		OutputStream os = null;
		try {
			os = fc.openOutputStream();
			os.write(b);
		} finally {
			try { os.close(); } catch (Exception e) {}
			fc.close();
		}
	}

	/** Opens a file for writing: it is created, or emptied if it was there. */
	public static FileConnection openConnection(String path) throws IOException {
		FileConnection fc = open(path, Connector.READ_WRITE);
		if (fc.exists())
			fc.truncate(0);
		else fc.create();
		return fc;
	}

	/** Writable when the caller will delete the file */
	public static FileConnection openConnection(String path, boolean writable) throws IOException {
		return open(path, writable ? Connector.READ_WRITE : Connector.READ);
	}
}
