/*
 * Drives the real program on fresh phones to check what ships with it: the first start with the
 * built-in help, fonts changed and rotated and then painted into an image, fonts without their
 * files, characters outside a font's map, a KOI8-R book and quote replacement. Most tests open
 * e/a.txt through open, steer the reader by binding digit keys to menu item numbers, and read
 * state back through Phone.get and reflection on the program's own objects.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;

/** The shipped resources: defaults, help book, fonts, encodings, character table */
public class ResourcesTest {
	/** Picks the list entry that contains text */
	static void choose(Phone p, String text) throws Exception {
		String[] lines = p.waitFor(text).split("\n");
		for (int i = 1; i < lines.length; i++)
			if (lines[i].contains(text)) {
				p.select(i - 1);
				p.command("select");
				return;
			}
	}

	/** Starts on a fresh phone with the book e/a.txt and opens it */
	static Phone open(String name, byte[] book) throws Exception {
		File home = Phone.home("res-" + name);
		Phone.file(home, "e/a.txt", book);
		Phone p = Phone.start(home);
		choose(p, "a.txt");
		return p;
	}

	static int num(Phone p, String name) throws Exception {
		return (Integer) p.get(name);
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Paints the reader into an image of the phone and counts the pixels of the text colour */
	static int textPixels(Phone p) throws Exception {
		// The MIDP classes live in the phone's own class loader, which Phone.start made the
		// context loader, so they are reached by reflection rather than imported.
		ClassLoader l = Thread.currentThread().getContextClassLoader();
		Class<?> img = l.loadClass("javax.microedition.lcdui.Image");
		Object view = field(p.get("AppContext.midlet"), "view");
		int w = num(p, "TextRenderer.canvasWidth"), h = num(p, "TextRenderer.canvasHeight");
		Object image = img.getMethod("createImage", int.class, int.class).invoke(null, w, h);
		view.getClass().getMethod("paint", l.loadClass("javax.microedition.lcdui.Graphics"))
				.invoke(view, img.getMethod("getGraphics").invoke(image));
		int[] px = new int[w * h];
		img.getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(image, px, 0, w, 0, 0, w, h);
		int n = 0;
		// Masking with 0xffffff drops the alpha byte, so a pixel counts when its red, green and
		// blue are all zero.
		for (int c : px)
			if ((c & 0xffffff) == 0)
				n++;
		return n;
	}

	@Test
	public void firstStartUsesDefaultsAndReadsHelp() throws Exception {
		Phone p = Phone.start(Phone.home("res-first"));
		// On a first start the browser is open, and selecting .. climbs to the roots, where the
		// built-in books are listed.
		p.command("select"); // "..": up to the roots
		choose(p, Strings.rootTitle);
		choose(p, "Help");
		assertTrue(p.waitFor("HELP").contains("Opening books"));
		// screenEnd is where the first page stops, so one DOWN is expected to move exactly that
		// far, while key 6 moves by less than a page.
		int page = num(p, "view.screenEnd");
		p.key(Phone.DOWN);
		assertEquals(page, num(p, "view.position"));
		p.key(Phone.UP);
		assertEquals(0, num(p, "view.position"));
		p.key('6');
		int line = num(p, "view.position");
		assertTrue(line > 0 && line < page);
		p.key('4');
		p.tap(num(p, "TextRenderer.canvasWidth") / 2, num(p, "TextRenderer.canvasHeight") - 20);
		assertEquals(page, num(p, "view.position"));
		// The reader's text area is expected to be more than 2 px shorter than the rotated canvas,
		// which is the room the status bar takes.
		assertTrue(num(p, "TextRenderer.rotatedHeight") - num(p, "BookCanvas.areaHeight") > 2); // status bar
		p.tap(num(p, "TextRenderer.canvasWidth") / 2, num(p, "TextRenderer.canvasHeight") / 2);
		// Mode 2 is the menu, as in MenuTest; the right soft key closes it to mode 0 and the left
		// one opens it again.
		assertEquals(2, num(p, "view.mode"));
		p.key(Phone.SOFT_RIGHT);
		assertEquals(0, num(p, "view.mode"));
		p.key(Phone.SOFT_LEFT);
		assertEquals(2, num(p, "view.mode"));
	}

	@Test
	public void fontsWalkDrawAndRotate() throws Exception {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 200; i++)
			sb.append("word ").append(i).append(' ');
		Phone p = open("fonts", sb.toString().getBytes("US-ASCII"));
		// The asserts below trace these two bindings: four presses of key 1 go from font 0 to font
		// 4, the fifth turns the page on its side, the sixth returns to font 0 unrotated, and key
		// 3 from there lands on font 5.
		p.put("keyverb.1", "item.93");
		p.put("keyverb.3", "item.92");
		for (int i = 0; i < 4; i++)
			p.key('1');
		assertEquals(4, num(p, "TextRenderer.fontIndex"));
		Object layout = p.get("view.layout");
		assertNotNull(field(layout, "fontImage"));
		assertEquals(0, ((byte[]) field(layout, "charWidths"))[0]);
		assertTrue(textPixels(p) > 500);
		p.key('1');
		assertEquals(1, num(p, "TextRenderer.rotation"));
		assertTrue(textPixels(p) > 500);
		int pos = num(p, "view.position");
		p.key(Phone.LEFT); // the reader's down when the page is on its side
		assertTrue(num(p, "view.position") > pos);
		p.key('1');
		assertEquals(0, num(p, "TextRenderer.fontIndex"));
		assertEquals(0, num(p, "TextRenderer.rotation"));
		p.key('3');
		assertEquals(5, num(p, "TextRenderer.fontIndex"));
	}

	@Test
	public void fontsWithoutTheirFilesFallBackAndKeepTheirSpacing() throws Exception {
		Phone p = open("nofile", StartTest.book(300));
		p.put("fontnum", "10");
		StartTest.run(p, 92); // font 9: its .fd (a test resource) says bitmap, and no font9.png ships
		assertEquals(9, num(p, "TextRenderer.fontIndex"));
		// Without its image the font falls back and slot 0 of charWidths reads 1, not the 0 that a
		// bitmap font gave in fontsWalkDrawAndRotate, while text is still drawn.
		assertEquals(1, ((byte[]) field(p.get("view.layout"), "charWidths"))[0]);
		assertTrue(textPixels(p) > 500);
		for (int i = 0; i < 5; i++)
			StartTest.run(p, 93); // font 4, a bitmap font
		StartTest.run(p, 37);
		choose(p, Strings.ucs2LittleEndian); // UCS-2 takes the user's system font, which has no .fd
		assertEquals("10", p.setting("ucfont"));
		StartTest.run(p, 95);
		StartTest.run(p, 95); // line spacing 2
		assertEquals(2, ((byte[]) field(p.get("view.layout"), "charWidths"))[10]);
	}

	@Test
	public void charsOutsideTheMapAreShown() throws Exception {
		Phone p = open("outside", StartTest.book(300));
		p.put("1.label", "Caf\u00e9");
		StartTest.run(p, 145); // book info holds the label
		// The scratch buffer holds UTF-16LE text, so its first 100 bytes are 50 chars, and the
		// label must sit there on a line of its own even though é lies outside the font's map.
		assertTrue(new String((byte[]) p.get("view.scratch"), 0, 100, "UTF-16LE").contains("\nCaf\u00e9\n"));
		for (int i = 0; i < 4; i++)
			StartTest.run(p, 93); // font 4, a bitmap font
		// Key 1 is bound again here because each run above overwrote keyverb.1.
		p.put("keyverb.1", "item.145");
		KeysTest.hold(p, "keyPressed", '1'); // book info shows while its key is held
		assertTrue(textPixels(p) > 500);
		KeysTest.hold(p, "keyReleased", '1');
		p.put("tz.0.0", "Caf\u00e9");
		StartTest.run(p, 151); // the touch zones with their labels
		assertTrue(textPixels(p) > 500);
	}

	@Test
	public void koi8rBookReadsAfterChoosingIt() throws Exception {
		Phone p = open("koi8", "\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u0438\u0440".getBytes("KOI8-R"));
		// Before an encoding is chosen the bytes are not read as KOI8-R, so the Cyrillic word is
		// not on the page.
		assertFalse(p.page().contains("\u041f\u0440\u0438\u0432\u0435\u0442"));
		p.put("keyverb.7", "item.37");
		p.put("keyverb.9", "item.38");
		p.key('7');
		String list = p.screen();
		for (String e : new String[] {"1251", "koi8r", "866", "iso88595", "1252", "1255", "1256"})
			assertTrue(list, list.contains(":" + e));
		choose(p, "KOI8-R");
		assertEquals("\u041f\u0440\u0438\u0432\u0435\u0442, \u043c\u0438\u0440", p.page());
		p.key('9');
		assertEquals("koi8r", p.setting("enc"));
	}

	@Test
	public void charReplaceMakesQuotesPlain() throws Exception {
		byte[] book = {(byte) 0x93, 'a', (byte) 0x94, ' ', (byte) 0xab, 'b', (byte) 0xbb, ' ', (byte) 0x91, 'c',
				(byte) 0x92, (byte) 0x97, (byte) 0x85};
		File home = Phone.home("res-quotes");
		Phone.file(home, "e/a.txt", book);
		Phone p = Phone.start(home);
		choose(p, "a.txt");
		// The page first shows typographic quotes, a dash and an ellipsis; item 171 answered with
		// 1 is expected to replace them with plain ASCII, as the second assert checks.
		assertEquals("\u201ca\u201d \u00abb\u00bb \u2018c\u2019\u2014\u2026", p.page());
		StartTest.run(p, 171);
		p.type("1");
		p.command("ok");
		assertEquals("\"a\" \"b\" 'c'-.", p.page());
	}
}
