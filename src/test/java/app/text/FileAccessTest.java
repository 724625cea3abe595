/*
 * Drives the browser and the book-list jobs through a phone started on a temporary home, checking
 * screens, settings and files on disk. start sets the library folder and restarts, so the browser
 * opens in /e/books. listed, pick and choose wait for a listing to stop changing before acting on
 * it. Books are tracked in settings under numbered prefixes: file.<path> gives the number, and
 * <n>.label, .total, .to and .0 hold its data, which assertBooks checks for a whole list. exit,
 * the @After method, also ends the previous phone inside restart.
 */
package app.text;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/** The browser and the file jobs, through the MIDlet */
public class FileAccessTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * exportAndImportTheBookList swaps this for a fresh folder, so the second phone starts with no
	 * settings.
	 */
	private File home;
	/**
	 * Null until the first start; exit skips a null phone, so restart works before any phone
	 * exists.
	 */
	private Phone p;

	@Before
	public void makeHome() {
		home = tmp.getRoot();
	}

	@After
	public void exit() throws Exception {
		if (p != null)
			p.exit();
	}

	/**
	 * The phone's filesystem sees the file at the same path, as disk shows.
	 */
	private void file(String path, String text) throws Exception {
		Phone.file(home, path, text.getBytes("UTF-8"));
	}

	/**
	 * Where a phone path lies on the host disk, for checking files the MIDlet wrote or deleted.
	 */
	private File disk(String path) {
		return new File(home, ".microemulator/filesystem/" + path);
	}

	private void restart() throws Exception {
		exit();
		p = Phone.start(home);
	}

	/** Starts with "/e/books" as the library, so that the browser opens there */
	private void start() throws Exception {
		restart();
		// The second restart is what makes the browser open in the new library folder.
		p.put("fs_libfolder", "/e/books");
		restart();
	}

	/** Waits for text on the screen, then until a folder's listing is filled in */
	private String listed(String text) throws Exception {
		// The first screen holding the text may still be filling in, so this polls every 100 ms
		// until two screens in a row match.
		String s = p.waitFor(text), t;
		do {
			t = s;
			Thread.sleep(100);
			s = p.screen();
		} while (!s.equals(t));
		return s;
	}

	/** Selects the list entry that starts with name, once it is listed */
	private void pick(String name) throws Exception {
		listed(name);
		// An entry can hold more than its name, such as a size line after a newline, hence the
		// prefix match on the list's own strings. A name that is never listed runs past the last
		// entry, and getString throws.
		Object list = p.get("AppContext.listView");
		Method get = list.getClass().getMethod("getString", int.class);
		for (int i = 0; ; i++)
			if (((String) get.invoke(list, i)).startsWith(name)) {
				p.select(i);
				return;
			}
	}

	private void choose(String name) throws Exception {
		pick(name);
		p.command("select");
	}

	@Test
	public void browse() throws Exception {
		file("e/books/a.txt", "abc");
		file("e/books/n.dat", "12345");
		file("e/books/sub/c.txt", "c");
		file("c/c.txt", "c");
		start();
		String s = listed("n.dat");
		// Folders come first: sub/ is selected right after .. and ahead of a.txt.
		assertTrue(s, s.startsWith("javax.microedition.lcdui.List:/e/books/\n ..\n>sub/\n"));
		file("e/books/new.txt", "x");
		// With fs_txtonly, a refresh lists only text files, so n.dat drops out.
		p.put("fs_txtonly", "1");
		p.command("refresh");
		s = listed("new.txt");
		assertFalse(s, s.contains("n.dat"));
		// listexinfo with fs_showsizes adds a line under each file; a.txt shows its 3 bytes.
		p.put("listexinfo", "1");
		p.put("fs_showsizes", "1");
		p.command("refresh");
		listed("a.txt\n 3");
		// .. climbs one folder at a time; the root lists /e/ and /c/ and the built-in books entry.
		choose("..");
		listed("List:/e/\n ..\n>books/");
		choose("..");
		s = listed(">/e/");
		assertTrue(s, s.contains("/c/") && s.contains(Strings.rootTitle));
	}

	/** Lines "line N of the book", more than a screen holds */
	private static String book(int lines) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines; i++)
			sb.append("line ").append(i).append(" of the book\n");
		return sb.toString();
	}

	@Test
	public void openTxtAndPageToTheEnd() throws Exception {
		String text = book(500);
		file("e/books/a.txt", text);
		start();
		choose("a.txt");
		// Opening gives the book a number under file.<path>. Its label is the file name without
		// .txt, total and to are the text length, and entry 0 holds the start mark 0:-.
		String id = p.setting("file./e/books/a.txt");
		assertEquals("a", p.setting(id + ".label"));
		assertEquals("" + text.length(), p.setting(id + ".total"));
		assertEquals("" + text.length(), p.setting(id + ".to"));
		assertEquals("0:-", p.setting(id + ".0"));
		StringBuffer seen = new StringBuffer(p.page());
		// Key 8 pages down, at most 80 times, stopping once the last line shows; since every line
		// must appear on some page, no line falls between pages.
		for (int i = 0; i < 80 && !p.page().contains("line 499 "); i++) {
			p.key('8');
			seen.append(p.page());
		}
		for (int i = 0; i < 500; i++)
			assertTrue("line " + i, seen.indexOf("line " + i + " of the book\n") >= 0);
	}

	@Test
	public void joinLinesActsOnTheOpenBookAndKeepsCrlfParagraphs() throws Exception {
		String lines = "One\ntwo.\n\nThree\nfour.", joined = "One two.\n\nThree four.";
		file("e/books/a.txt", lines);
		file("e/books/b.txt", lines.replace("\n", "\r\n"));
		start();
		choose("a.txt");
		// Menu item 86 asks in a TextBox: 1 joins the open book's wrapped lines, so "One\ntwo."
		// becomes "One two." while the blank line keeps paragraphs apart. An empty value restores
		// the text.
		StartTest.run(p, 86);
		p.type("1");
		p.command("ok");
		assertEquals(joined, p.page());
		StartTest.run(p, 86);
		p.type("");
		p.command("ok");
		assertEquals(lines, p.page());
		// fs_compress_paras joins b.txt on opening; its CRLF breaks join the same way, though \r
		// can remain in the page.
		p.put("fs_compress_paras", "1");
		open("b.txt");
		assertEquals(joined, p.page().replace("\r", ""));
	}

	@Test
	public void propsFileAndChangedSize() throws Exception {
		file("e/books/a.txt", "0123456789");
		// A .props file beside the book supplies its label and total, and to follows total.
		file("e/books/a.props", "label=Mine\ntotal=10\n");
		start();
		choose("a.txt");
		String id = p.setting("file./e/books/a.txt");
		assertEquals("Mine", p.setting(id + ".label"));
		assertEquals("10", p.setting(id + ".to"));
		// With dynbooksize, a restart notices the file grew from 10 to 16 bytes and updates both
		// total and to.
		p.put("dynbooksize", "1");
		file("e/books/a.txt", "0123456789abcdef");
		restart();
		assertEquals("16", p.setting(id + ".total"));
		assertEquals("16", p.setting(id + ".to"));
	}

	@Test
	public void bookFolderAndLibrary() throws Exception {
		file("e/books/sub/a.txt", book(50));
		start();
		choose("sub/");
		choose("a.txt");
		p.put("fs_libfolder", null);
		p.put("listexinfo", "1");
		restart();
		// With no library set, item 10 opens the browser in the last book's folder, /e/books/sub;
		// listexinfo adds the 0% line under a.txt.
		StartTest.run(p, 10);
		listed("List:/e/books/sub/\n ..\n>a.txt\n 0%");
		choose("a.txt");
		// Item 16 opens the library, which gives an alert while fs_libfolder is unset.
		StartTest.run(p, 16);
		listed(Strings.libraryMissing);
		p.command("dismiss");
		// Item 18, confirmed with ok, makes the open book's folder the library.
		StartTest.run(p, 18);
		p.command("ok");
		assertEquals("/e/books/sub", p.setting("fs_libfolder"));
		// Item 17 edits the library path in a TextBox that shows the current one.
		StartTest.run(p, 17);
		listed("/e/books/sub");
		p.type("/e/books");
		p.command("ok");
		StartTest.run(p, 16);
		listed("List:/e/books/\n ..\n>sub/");
	}

	@Test
	public void exportAndImportTheBookList() throws Exception {
		file("e/books/a.txt", book(50));
		start();
		choose("a.txt");
		// Item 14 offers /e/books/filelist.props as the export file, and ok writes it.
		StartTest.run(p, 14);
		listed("/e/books/filelist.props");
		p.command("ok");
		byte[] list = Files.readAllBytes(disk("e/books/filelist.props").toPath());
		home = tmp.newFolder();
		file("e/books/filelist.props", new String(list, "UTF-8"));
		file("e/books/a.txt", book(50));
		start();
		// Choosing a .props file in the browser imports it as the book list.
		choose("filelist.props");
		listed("a 0%"); // the import has run
		String id = p.setting("file./e/books/a.txt");
		assertEquals("a", p.setting(id + ".label"));
	}

	@Test
	public void deleteFromTheBrowser() throws Exception {
		file("e/books/a.txt", "x");
		file("e/books/b.txt", "y");
		start();
		p.put("listexinfo", "1");
		p.put("fs_showsizes", "1");
		p.command("refresh");
		// With these options, the entry's text is a.txt, a newline and its size 1.
		pick("a.txt\n 1");
		// Delete asks first, on a screen naming the full path instead of the listing; the delete
		// command confirms.
		p.fromMenu("Delete");
		assertFalse(listed("/e/books/a.txt").contains("a.txt\n"));
		p.command("delete");
		assertFalse(listed("b.txt").contains("a.txt"));
		assertFalse(disk("e/books/a.txt").exists());
	}

	@Test
	public void menuEditEntriesOutlastTheBooksThatShareTheirNumber() throws Exception {
		// A list in the importable format holding twenty books, 0 to 19, each with a start mark,
		// label, path and range.
		StringBuffer list = new StringBuffer("TCBRFormat=filelistv1\n");
		for (int i = 0; i < 20; i++) {
			file("e/books/b" + i + ".txt", "x");
			list.append(i + ".0=0:-\n" + i + ".label=b" + i + "\n" + i + ".file=/e/books/b" + i + ".txt\n");
			list.append(i + ".from=0\n" + i + ".to=1\n");
		}
		file("e/books/list.props", list.toString());
		start();
		choose("list.props");
		choose("b0 ");
		StartTest.run(p, 14);
		listed("/e/books/filelist.props");
		p.command("ok");
		listed("Alert");
		p.command("dismiss");
		String exported = new String(Files.readAllBytes(disk("e/books/filelist.props").toPath()), "UTF-8");
		// The export carries all twenty books and none of the editprop entries, though both use
		// numbered prefixes.
		assertTrue(exported, exported.contains("19.label=b19") && !exported.contains("editprop"));
		// Item 19 leaves only the open book b0, as number 1, while 17.editprop survives and item
		// 17 still opens its TextBox.
		StartTest.run(p, 19);
		assertBooks("b0");
		assertEquals("fs_libfolder", p.setting("17.editprop"));
		StartTest.run(p, 17);
		listed("TextBox");
	}

	private void open(String name) throws Exception {
		StartTest.run(p, 10);
		choose(name);
	}

	/**
	 * Labels must be books 1, 2, … in order, each found again through file.<path>, with no start
	 * mark for the number after the last.
	 */
	private void assertBooks(String labels) throws Exception {
		String[] a = labels.split(" ");
		for (int i = 0; i < a.length; i++) {
			assertEquals(a[i], p.setting((i + 1) + ".label"));
			assertEquals("" + (i + 1), p.setting("file./e/books/" + a[i] + ".txt"));
		}
		assertNull(p.setting((a.length + 1) + ".0"));
	}

	@Test
	public void removeBooksRenumbersTheRest() throws Exception {
		for (String b : new String[] {"a", "b", "c"})
			file("e/books/" + b + ".txt", book(50));
		start();
		choose("a.txt");
		open("b.txt");
		open("c.txt");
		// Marks book 1, a, complete; item 20 drops it and renumbers b and c to 1 and 2, so the
		// open c becomes 2.
		p.put("1.complete", "1");
		StartTest.run(p, 20);
		assertBooks("b c");
		assertEquals("2.", p.setting("lasttext"));
		disk("e/books/b.txt").delete();
		// Item 21 drops books whose files are gone, here b.
		StartTest.run(p, 21);
		assertBooks("c");
		open("a.txt");
		open("c.txt");
		// With a and then c opened, item 22 leaves only a and clears lasttext.
		StartTest.run(p, 22);
		assertBooks("a");
		assertNull(p.setting("lasttext"));
		choose("c.txt");
		// Item 19, run with c open, keeps c alone.
		StartTest.run(p, 19);
		assertBooks("c");
	}

	@Test
	public void cachedListingSurvivesARestart() throws Exception {
		file("e/books/a.txt", "x");
		start();
		// fs_cache keeps the listing across restarts, so a file added while stopped stays hidden
		// until refresh.
		p.put("fs_cache", "1");
		restart();
		listed("a.txt");
		file("e/books/new.txt", "y");
		restart();
		assertFalse(listed("a.txt").contains("new.txt"));
		p.command("refresh");
		listed("new.txt");
		pick("a.txt");
		// The first delete asks and the second confirms.
		p.command("delete");
		p.command("delete");
		listed("new.txt");
		file("e/books/late.txt", "z");
		restart();
		String s = listed("new.txt");
		// After a restart, the cached listing reflects the deletion but still lacks late.txt,
		// which was added while the phone was stopped.
		assertFalse(s, s.contains("a.txt") || s.contains("late.txt"));
		choose("..");
		choose("..");
		choose(Strings.rootTitle);
		listed("Help");
	}
}
