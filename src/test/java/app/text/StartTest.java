/*
 * Checks a whole run of the program from start to exit: the file browser on the first start,
 * settings kept in the phone's home between starts and wiped by a reset, the start password, and
 * reopening the last book at its position. Each test gets a fresh home from the TemporaryFolder
 * rule, and a second Phone.start on the same home stands for starting the phone again.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The start, settings kept between runs, the password, exit */
public class StartTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static byte[] book(int words) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < words; i++)
			sb.append("word").append(i).append(i % 12 == 11 ? "\n" : " ");
		return sb.toString().getBytes();
	}

	/** Starts the program with a book e/books/a.txt and opens it from the browser */
	static Phone openBook(File home, byte[] text) throws Exception {
		Phone.file(home, "e/books/a.txt", text);
		// An empty c folder gives a second root beside e.
		new File(home, ".microemulator/filesystem/c").mkdirs();
		Phone phone = Phone.start(home);
		phone.waitFor(">books/");
		phone.command("select");
		phone.waitFor("a.txt");
		// a.txt is expected at index 1 of the folder's list.
		phone.select(1);
		phone.command("select");
		phone.waitFor("BookCanvas");
		return phone;
	}

	/** Binds digit key 1 to a menu item and presses it */
	static void run(Phone phone, int code) throws Exception {
		// This replaces whatever key 1 was bound to, so a test that binds key 1 itself must do so
		// after its last run.
		phone.put("keyverb.1", "item." + code);
		phone.key('1');
	}

	@Test
	public void startsInTheBrowserWhoseRootsListTheBuiltInBooks() throws Exception {
		File home = tmp.getRoot();
		new File(home, ".microemulator/filesystem/c").mkdirs();
		new File(home, ".microemulator/filesystem/e").mkdirs();
		Phone phone = Phone.start(home);
		assertTrue(phone.waitFor("/e/").contains(">.."));
		phone.command("select");
		String roots = phone.waitFor(Strings.browseTitle);
		assertTrue(roots, roots.contains(Strings.rootTitle) && roots.contains("/c/") && roots.contains("/e/"));
	}

	@Test
	public void settingsSurviveARestartAndResetBringsTheDefaultsBack() throws Exception {
		File home = tmp.getRoot();
		Phone phone = openBook(home, book(100));
		phone.put("hyphen", "1");
		phone.put("keyverb.16", "pgup");
		phone.exit();
		phone = Phone.start(home);
		assertEquals("1", phone.setting("hyphen"));
		// Item 67 is expected to clear the stored settings: after the next start hyphen and
		// lasttext are gone and keyverb.16 is back to its default, down.
		run(phone, 67);
		phone = Phone.start(home);
		assertNull(phone.setting("hyphen"));
		assertEquals("down", phone.setting("keyverb.16"));
		assertNull(phone.setting("lasttext"));
	}

	@Test
	public void thePasswordIsAskedAtTheStart() throws Exception {
		File home = tmp.getRoot();
		Phone phone = openBook(home, book(100));
		phone.put("password", "123");
		phone.exit();
		phone = Phone.start(home);
		phone.waitFor(Strings.passwordTitle);
		phone.type("12");
		phone.command("ok");
		// MicroEmulator's TextBox drops its ticker, so the wrong try shows here only as an emptied box
		assertEquals("javax.microedition.lcdui.TextBox:" + Strings.passwordTitle + "\n", phone.screen());
		phone.type("123");
		phone.command("ok");
		phone.waitFor("BookCanvas");
	}

	@Test
	public void exitKeepsThePositionAndTheNextStartReopensTheBook() throws Exception {
		File home = tmp.getRoot();
		Phone phone = openBook(home, book(3000));
		phone.key(Phone.DOWN);
		phone.key(Phone.DOWN);
		int position = (Integer) phone.get("view.position");
		assertTrue(position > 0);
		// Item 1 ends the run, which is expected to store the position so that the next start
		// reopens the book there.
		run(phone, 1);
		phone = Phone.start(home);
		phone.waitFor("BookCanvas");
		assertEquals(position, phone.get("view.position"));
		assertNotNull(phone.get("view.bookPrefix"));
	}
}
