/*
 * Converts FictionBook sources through the running MIDlet and checks the results on disk, in the
 * settings and on the reader's page. Each test builds a home folder, writes .fb2 files under
 * e/books, starts a phone, then opens the files from the browser with convert or open. Settings
 * put just before opening choose the conversion's options. The fb2 helpers build every source from
 * one template, and TEXT is the plain text that each conversion of BODY must produce.
 */
package app.text;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Test;

public class Fb2Test {
	/**
	 * Expected output of BODY: the book title, then each section title and paragraph on a line of
	 * its own, with the annotation left out and entities decoded.
	 */
	static final String TEXT = "Книга\nГлава 1\nПривет, мир & <всё>\nГлава 2\nПока\n";

	static String fb2(String enc, String body) {
		return fb2(enc, body, "");
	}

	/**
	 * Writes enc into the XML prolog while the caller picks the byte encoding, and puts the
	 * binaries after the body, inside FictionBook.
	 */
	static String fb2(String enc, String body, String binaries) {
		return "<?xml version=\"1.0\" encoding=\"" + enc + "\"?>\n<FictionBook xmlns:l=\"http://www.w3.org/1999/xlink\">"
				+ "<description><title-info><book-title>Книга</book-title><annotation><p>skip</p></annotation>"
				+ "</title-info></description>\n<body>" + body + "</body>" + binaries + "</FictionBook>";
	}

	/**
	 * The newline and indent inside the first paragraph must collapse to one space, and &amp;,
	 * &lt;, &gt; and the numeric reference must come out as they appear in TEXT.
	 */
	static final String BODY = "<section><title><p>Глава 1</p></title>\n<p>Привет,\n  мир &amp; &lt;&#1074;сё&gt;</p></section>"
			+ "<section><title><p>Глава 2</p></title><p>Пока</p></section>";

	/** Chooses name in the browser's folder /e/books/ and waits for the book */
	static void convert(Phone p, String name, String option) throws Exception {
		// An empty value turns the option on for this one conversion; it is put back to null once
		// the book shows.
		if (option != null)
			p.put(option, "");
		// The browser starts in /e/, so books/ is entered first; after key 7 brings the browser
		// back, the listing is already /e/books/.
		if (!p.screen().contains(":/e/books/")) open(p, "books/");
		open(p, name);
		// The conversion runs before the book opens, so this waits for the reader canvas.
		p.waitFor("BookCanvas");
		if (option != null)
			p.put(option, null);
	}

	static void open(Phone p, String entry) throws Exception {
		// The screen text splits into the title and one part per entry, so the title takes index
		// 0: "List:/e/\n ..\n>books/" gives [List:/e/, .., books/], and books/ at 2 is list index
		// 1.
		p.select(java.util.Arrays.asList(p.screen().replace('>', ' ').split("\n ")).indexOf(entry) - 1);
		p.command("select");
	}

	@Test
	public void convertsEncodingsAndListsSections() throws Exception {
		File home = Phone.home("fb2-enc");
		Phone.file(home, "e/books/a.fb2", fb2("windows-1251", BODY).getBytes("windows-1251"));
		Phone.file(home, "e/books/b.fb2", fb2("UTF-8", BODY).getBytes("UTF-8"));
		Phone.file(home, "e/books/c.fb2", fb2("utf-8", BODY).getBytes("UTF-8"));
		Phone p = Phone.start(home);
		// Skips the options form that otherwise comes before a conversion.
		p.put("fb2_noask", "");
		// Binds keys 1, 3 and 7 to menu items so the loop reaches each with one key; 7 brings back
		// the browser.
		p.put("keyverb.1", "item.44");
		p.put("keyverb.3", "item.47");
		p.put("keyverb.7", "item.10");
		// Each case gives a file, the option turned on for it, and the charset its .txt must
		// decode with; only fb2_u16local yields UTF-16LE.
		String[][] cases = {{"a", null, "windows-1251"}, {"b", "fb2_u8local", "windows-1251"}, {"c", "fb2_u16local", "UTF-16LE"}};
		for (String[] c : cases) {
			convert(p, c[0] + ".fb2", c[1]);
			File books = new File(home, ".microemulator/filesystem/e/books/");
			byte[] txt = Files.readAllBytes(new File(books, c[0] + ".txt").toPath());
			// A UTF-16LE result starts with a byte order mark, which decodes as U+FEFF ahead of
			// the text.
			assertEquals(c[0], (c[2].startsWith("UTF") ? "\ufeff" : "") + TEXT, new String(txt, c[2]));
			assertTrue(new File(books, c[0] + ".props").exists());
			assertTrue(p.page().contains("Привет, мир"));
			// lasttext holds the book's prefix including its trailing dot, so "label" is appended
			// directly.
			String book = p.setting("lasttext");
			assertEquals("Книга", p.setting(book + "label"));
			p.key('1');
			// The list key 1 opens ends with a '-' entry and the two section titles.
			assertTrue(p.screen().replace('>', ' ').endsWith("\n -\n Глава 1\n Глава 2"));
			// With '-' at index 0, index 2 is the second section, and choosing it moves the page
			// there.
			p.select(2);
			p.command("select");
			assertTrue(p.page().startsWith("Глава 2\nПока"));
			p.key('3');
			assertTrue(p.screen().replace('>', ' ').endsWith("\n Глава 1\n Глава 2"));
			// Back leaves the list; key 7 then opens the browser for the next case.
			p.command("back");
			p.key('7');
		}
		// Deleting all bookmarks keeps the start mark, which is also what marks the book's entry
		p.command("back");
		// After back returns from the browser to the book, key 9 runs menu item 51 on it.
		p.put("keyverb.9", "item.51");
		p.key('9');
		String book = p.setting("lasttext");
		assertEquals(null, p.setting(book + "1"));
		assertEquals("0:-", p.setting(book + "0"));
	}

	@Test
	public void extractsPictures() throws Exception {
		File home = Phone.home("fb2-pic");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A picture 150 pixels tall, far taller than a text line.
		ImageIO.write(new BufferedImage(20, 150, BufferedImage.TYPE_INT_RGB), "png", png);
		StringBuilder body = new StringBuilder("<p>Top</p><image l:href=\"#pic\"/>");
		for (int i = 0; i < 30; i++)
			body.append("<p>Line ").append(i).append("</p>");
		// The first binary is not referenced by the body, yet its decoded bytes still come first
		// in p.bin.
		Phone.file(home, "e/books/p.fb2", fb2("UTF-8", body.toString(), "<binary id=\"x\">QUJD</binary><binary id=\"pic\">\n"
				+ Base64.getMimeEncoder().encodeToString(png.toByteArray()) + "\n</binary>").getBytes("UTF-8"));
		Phone p = Phone.start(home);
		p.put("fb2_noask", "");
		convert(p, "p.fb2", "fb2_extrpict");
		File bin = new File(home, ".microemulator/filesystem/e/books/p.bin");
		assertArrayEquals(("ABC" + new String(png.toByteArray(), "ISO-8859-1")).getBytes("ISO-8859-1"), Files.readAllBytes(bin.toPath()));
		String book = p.setting("lasttext");
		// A picture is recorded as offset:length into p.bin; pic starts at 3 because the first
		// binary's three bytes precede it.
		assertEquals("3:" + png.size(), p.setting(book + "img.pic"));
		// The picture's line takes its height, so the page ends early
		String page = p.page();
		assertTrue(page, page.contains("Top\n[image:pic\nLine 0") && !page.contains("Line 5"));
		// Painting the picture filled the reader's image cache.
		assertNotNull(p.get("view.imageCache"));
	}

	@Test
	public void asksDeletesCancelsAndRefuses() throws Exception {
		File home = Phone.home("fb2-opt");
		File books = new File(home, ".microemulator/filesystem/e/books/");
		Phone.file(home, "e/books/a.fb2", fb2("windows-1251", BODY).getBytes("windows-1251"));
		// Not a FictionBook document, so its conversion fails and the source must survive even
		// with fb2_delsrc set.
		Phone.file(home, "e/books/x.fb2", "<html><body><p>no</p></body></html>".getBytes());
		// A named pipe: reading it blocks until something writes, which holds the conversion open
		// for the cancel below. Needs a system with mkfifo.
		assertEquals(0, new ProcessBuilder("mkfifo", new File(books, "f.fb2").getPath()).start().waitFor());
		Phone p = Phone.start(home);
		p.put("fb2_delsrc", "");
		p.put("keyverb.7", "item.10");
		open(p, "books/");
		open(p, "a.fb2");
		// Without fb2_noask, an options form comes first, and its checked box follows fb2_delsrc.
		assertTrue(p.screen().contains("Form:") && p.screen().contains("[x] "));
		p.command("ok");
		p.waitFor("BookCanvas");
		assertFalse(new File(books, "a.fb2").exists());
		assertTrue(p.page().contains("Привет"));
		// From here on opening skips the form; key 7 returns to the browser, which must list the
		// new a.txt.
		p.put("fb2_noask", "");
		p.key('7');
		p.waitFor("a.txt");
		open(p, "x.fb2");
		p.waitFor(Strings.convertErrorText);
		assertTrue(new File(books, "x.fb2").exists());
		p.command("dismiss");
		p.put("fb2_delsrc", null);
		// Cancel while the conversion waits for its source
		open(p, "f.fb2");
		// Polls up to 100 times, 20 ms apart, until the converter exists and is blocked on the
		// pipe.
		for (int i = 0; i < 100 && p.get("FileManager.converter") == null; i++)
			Thread.sleep(20);
		p.command("cancel");
		// Writing releases the blocked reader; if it has already stopped reading, the write fails,
		// and that exception is expected.
		try (FileOutputStream out = new FileOutputStream(new File(books, "f.fb2"))) {
			out.write(fb2("UTF-8", BODY).getBytes("UTF-8"));
		} catch (java.io.IOException stoppedReading) {
		}
		p.waitFor(Strings.convertErrorText);
		// A cancelled conversion leaves no .props file.
		assertFalse(new File(books, "f.props").exists());
	}
}
