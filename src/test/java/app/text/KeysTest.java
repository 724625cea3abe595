/*
 * Checks per-book display settings, key and touch-zone bindings, arrows that follow the rotation,
 * the status bar while a key is held, line-breaking options and right-to-left text. Each test
 * works on a book opened by StartTest.openBook. ResourcesTest.num and field read the reader's
 * state. hold and rotate reach into the MIDlet directly, for steps that a full key press cannot
 * make. Numbers passed to StartTest.run pick menu items, such as 93 for the next font and 37 for
 * the encoding list.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The key and touch zone settings and their actions */
public class KeysTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the reader's keyPressed or keyReleased alone, so that a key stays held */
	static void hold(Phone p, String method, int code) throws Exception {
		// The MIDlet's view field is the reader canvas, and calling one handler skips the matching
		// press or release.
		Object view = p.get("AppContext.midlet");
		view = ResourcesTest.field(view, "view");
		view.getClass().getMethod(method, int.class).invoke(view, code);
		// settle lets the repaint the handler queued run before any reading.
		p.call("settle");
	}

	/**
	 * Loads TextRenderer through the context class loader, the MIDlet's, so the static written is
	 * the one the running reader uses.
	 */
	static void rotate(int r) throws Exception {
		Class.forName("app.text.TextRenderer", true, Thread.currentThread().getContextClassLoader())
				.getField("rotation").setInt(null, r);
	}

	@Test
	public void aBookKeepsItsFontLineBreakAndEncoding() throws Exception {
		File home = tmp.getRoot();
		String text = "\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u0438\u0440";
		Phone p = StartTest.openBook(home, text.getBytes("KOI8-R"));
		Phone.file(home, "e/books/b.txt", "plain".getBytes());
		StartTest.run(p, 93); // font 1
		StartTest.run(p, 31); // line break CR
		// Item 37 lists encodings; with KOI8-R the bytes read back as the Cyrillic text.
		StartTest.run(p, 37);
		ResourcesTest.choose(p, "KOI8-R");
		assertEquals(text, p.page());
		StartTest.run(p, 10); // the browser, for another book
		ResourcesTest.choose(p, "b.txt");
		assertEquals("plain", p.waitFor("BookCanvas").split("\n")[1]);
		// A book with no settings of its own gets font 0 and line break \n.
		assertEquals(0, ResourcesTest.num(p, "TextRenderer.fontIndex"));
		assertEquals('\n', ResourcesTest.num(p, "BookCanvas.lineBreak"));
		StartTest.run(p, 10);
		ResourcesTest.choose(p, "a.txt");
		p.waitFor(text);
		assertEquals(1, ResourcesTest.num(p, "TextRenderer.fontIndex"));
		assertEquals('\r', ResourcesTest.num(p, "BookCanvas.lineBreak"));
		// The choices are saved under book 1's prefix: the font index, the line break as character
		// code 13, and the encoding's key.
		assertEquals("1", p.setting("1.font"));
		assertEquals("13", p.setting("1.lb"));
		assertEquals("koi8r", p.setting("1.enc"));
	}

	@Test
	public void arrowsPageAndScrollInEveryRotationAndABoundDigitActs() throws Exception {
		Phone p = StartTest.openBook(tmp.getRoot(), StartTest.book(3000));
		// Item 138 binds the next key, here 3, which gets pgdn, as keyverb.3 shows.
		StartTest.run(p, 138);
		p.key('3');
		assertEquals("pgdn", p.setting("keyverb.3"));
		int end = ResourcesTest.num(p, "view.screenEnd");
		// Paging down moves position to where the last paint ended.
		p.key('3');
		assertEquals(end, ResourcesTest.num(p, "view.position"));
		// Up returns to the start before the rotation loop.
		p.key(Phone.UP);
		// page down, page up, line down, line up as the reader sees them in rotations 0, 1, 2
		int[][] keys = {{Phone.DOWN, Phone.UP, Phone.RIGHT, Phone.LEFT}, {Phone.LEFT, Phone.RIGHT, Phone.DOWN, Phone.UP},
				{Phone.RIGHT, Phone.LEFT, Phone.UP, Phone.DOWN}};
		// In each rotation, page down must land on screenEnd, line down on the screenStart read
		// after it, line up back on that page end, and page up back on 0.
		for (int r = 0; r < 3; r++) {
			if (r == 1)
				for (int i = 0; i < 5; i++)
					StartTest.run(p, 93); // font 5 lies on its side
			else if (r == 2) {
				StartTest.run(p, 93);
				rotate(2); // no shipped font has rotation 2
				p.key(Phone.SOFT_RIGHT); // repaints
			}
			assertEquals(r, ResourcesTest.num(p, "TextRenderer.rotation"));
			assertEquals(0, ResourcesTest.num(p, "view.position"));
			end = ResourcesTest.num(p, "view.screenEnd");
			p.key(keys[r][0]);
			assertEquals("rotation " + r, end, ResourcesTest.num(p, "view.position"));
			int line = ResourcesTest.num(p, "view.screenStart");
			p.key(keys[r][2]);
			assertEquals(line, ResourcesTest.num(p, "view.position"));
			p.key(keys[r][3]);
			assertEquals(end, ResourcesTest.num(p, "view.position"));
			p.key(keys[r][1]);
			assertEquals(0, ResourcesTest.num(p, "view.position"));
		}
	}

	@Test
	public void aTappedZoneRunsItsBindingKeptApartFromTheBooks() throws Exception {
		Phone p = StartTest.openBook(tmp.getRoot(), StartTest.book(3000));
		StartTest.run(p, 138);
		// After item 138, the tap binds the zone holding (5, 5) as tz.0.0, while the book's entry
		// 0.0 keeps its start mark.
		p.tap(5, 5);
		assertEquals("pgdn", p.setting("tz.0.0"));
		assertEquals("0:-", p.setting("0.0"));
		int end = ResourcesTest.num(p, "view.screenEnd");
		p.tap(5, 5);
		assertEquals(end, ResourcesTest.num(p, "view.position"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void statusBarShowsWhileAKeyIsHeldAndDigitsCanBeDigits() throws Exception {
		Phone p = StartTest.openBook(tmp.getRoot(), StartTest.book(3000));
		// sbhide hides the status bar, so the text area takes the full rotated height.
		p.put("sbhide", "");
		p.key(Phone.DOWN);
		assertEquals(ResourcesTest.num(p, "TextRenderer.rotatedHeight"), ResourcesTest.num(p, "BookCanvas.areaHeight"));
		// Item 107 on key 1 shows the bar only while 1 is held; hold presses and releases in
		// separate steps so both states are seen.
		p.put("keyverb.1", "item.107");
		hold(p, "keyPressed", '1');
		assertTrue(ResourcesTest.num(p, "TextRenderer.rotatedHeight") > ResourcesTest.num(p, "BookCanvas.areaHeight"));
		hold(p, "keyReleased", '1');
		assertEquals(ResourcesTest.num(p, "TextRenderer.rotatedHeight"), ResourcesTest.num(p, "BookCanvas.areaHeight"));
		p.key(Phone.UP);
		// a phone whose 2 is also the game action UP
		ClassLoader l = Thread.currentThread().getContextClassLoader();
		// Maps key 2 to game action 1, which is Canvas.UP in MIDP, inside the emulator's table.
		Field f = l.loadClass("org.microemu.device.impl.ButtonDetaultDeviceKeyCodes").getDeclaredField("gameActions");
		f.setAccessible(true);
		((Map<Object, Integer>) f.get(null)).put(l.loadClass("org.microemu.device.impl.ButtonName").getField("KEY_NUM2").get(null), 1);
		p.put("keyverb.2", "pgdn");
		p.key('2'); // the game action UP: page up
		assertEquals(0, ResourcesTest.num(p, "view.position"));
		// With numkeys set, digit 2 follows its binding pgdn instead of the game action.
		p.put("numkeys", "");
		int end = ResourcesTest.num(p, "view.screenEnd");
		p.key('2');
		assertEquals(end, ResourcesTest.num(p, "view.position"));
	}

	/** The end of the page once the setting is made and the menu has opened and closed */
	static int pageEnd(Phone p, String key, String value) throws Exception {
		p.put(key, value);
		// Opening the menu with FIRE and closing it with SOFT_RIGHT lays the page out again under
		// the new setting.
		p.key(Phone.FIRE);
		p.key(Phone.SOFT_RIGHT);
		return ResourcesTest.num(p, "view.screenEnd");
	}

	@Test
	public void hyphenAndJustifyChangeWhereLinesBreak() throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 300; i++)
			sb.append("abcdefghijklmnopqrstuvwxyz", 0, 4 + i * 7 % 20).append("    ");
		Phone p = StartTest.openBook(tmp.getRoot(), sb.toString().getBytes());
		int plain = pageEnd(p, "wrap", "4"); // words are split
		// Justifying fits more text before the page ends, and hyphenating fits less than plain
		// wrap 4.
		assertTrue(pageEnd(p, "justify", "") > plain);
		p.put("justify", null);
		assertTrue(pageEnd(p, "hyphen", "") < plain);
	}

	@Test
	public void aHebrewBookReadsRightToLeftWithItsNumbersTurned() throws Exception {
		String line = "\u05e4\u05e8\u05e7 12";
		Phone p = StartTest.openBook(tmp.getRoot(), line.getBytes("windows-1255"));
		for (int i = 0; i < 4; i++)
			StartTest.run(p, 93); // font 4 is a bitmap font
		StartTest.run(p, 37);
		// Item 37's :1255 entry selects the windows-1255 encoding the bytes were written in.
		ResourcesTest.choose(p, ":1255");
		// the line as drawn, in the font's codes: it has no Hebrew glyphs ('?')
		char[] drawn = (char[]) ResourcesTest.field(p.get("view.layout"), "lineBuffer");
		assertEquals("12 ???", new String(drawn, 0, line.length()));
	}
}
