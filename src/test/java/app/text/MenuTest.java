package app.text;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Test;

/** The reader's menu (MenuData) through the MIDlet: keys, taps, edit items, item bindings, paging */
public class MenuTest {
	/** Starts the phone with a long .txt book open; the screen is 176x220, menu rows 17 px under a 17 px title */
	private static Phone open(String name) throws Exception {
		File home = Phone.home("menu-" + name);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 2000; i++)
			sb.append("line ").append(i).append(" of the book\n");
		Phone.file(home, "e/a.txt", sb.toString().getBytes("UTF-8"));
		Phone p = Phone.start(home);
		p.select(1);
		p.command("select");
		assertNotNull(p.get("view.bookPrefix"));
		return p;
	}

	private static int mode(Phone p) throws Exception {
		return ((Integer) p.get("view.mode")).intValue();
	}

	private static int position(Phone p) throws Exception {
		return ((Integer) p.get("view.position")).intValue();
	}

	private static void assertMenu(Phone p, int menu, int selected) throws Exception {
		assertEquals(2, mode(p));
		assertEquals(menu, p.get("MenuData.menu"));
		assertEquals(selected, p.get("MenuData.selected"));
	}

	@Test
	public void keysOpenMoveAndClose() throws Exception {
		Phone p = open("keys");
		p.key(Phone.FIRE);
		assertMenu(p, 0, 0);
		p.key(Phone.DOWN);
		p.key(Phone.DOWN);
		p.key(Phone.UP);
		assertMenu(p, 0, 1);
		p.key(Phone.UP);
		p.key(Phone.UP);
		assertMenu(p, 0, 9); // wraps to Exit
		p.key(Phone.DOWN);
		p.key(Phone.RIGHT); // into "Go to"
		assertMenu(p, 201, 0);
		p.key(Phone.LEFT);
		assertMenu(p, 0, 0);
		p.key(Phone.LEFT); // left at the root closes
		assertEquals(0, mode(p));
		p.key(Phone.SOFT_LEFT);
		p.key('1'); // digit 1: "Go to"
		p.key(Phone.DOWN);
		p.key(Phone.FIRE); // End
		assertEquals(0, mode(p));
		int end = position(p);
		assertTrue(end > 30000);
		p.key(Phone.FIRE);
		p.key(Phone.SOFT_RIGHT); // the close-menu key
		assertEquals(0, mode(p));
		p.put("keyverb.0", "selectlast");
		p.key('0');
		assertMenu(p, 201, 1);
		p.key('1'); // digit 1 there: Start
		assertEquals(0, position(p));
	}

	@Test
	public void tapsOpenPickAndClose() throws Exception {
		Phone p = open("taps");
		p.tap(88, 110); // the centre zone opens the menu
		assertMenu(p, 0, 0);
		p.tap(40, 17 + 8); // row 1: Go to
		assertMenu(p, 201, 0);
		p.tap(40, 17 + 17 + 8); // row 2: End
		assertEquals(0, mode(p));
		assertTrue(position(p) > 30000);
		p.tap(88, 110);
		p.tap(40, 17 + 8);
		p.tap(170, 5); // the menu bar icon: back to the root
		assertMenu(p, 0, 0);
		p.tap(40, 17 + 10 * 17 + 8); // below the ten rows: outside
		assertEquals(0, mode(p));
	}

	@Test
	public void editItemsStoreAndRemove() throws Exception {
		Phone p = open("edit");
		p.key(Phone.FIRE);
		p.key('3'); // Search
		p.key('7'); // Wrap around: search_wrap
		assertTrue(p.screen().startsWith("javax.microedition.lcdui.TextBox:Wrap around\n"));
		p.type("1");
		p.command("ok");
		assertEquals("1", p.setting("search_wrap"));
		p.key(Phone.FIRE);
		p.key('3');
		p.key('7');
		assertEquals("javax.microedition.lcdui.TextBox:Wrap around\n1", p.screen());
		p.type("");
		p.command("ok");
		assertNull(p.setting("search_wrap"));
		assertEquals(0, mode(p));

		p.key(Phone.FIRE);
		p.key('7'); // Auto-scroll
		p.tap(40, 17 + 3 * 17 + 8); // row 4: Interval, "%as_int"
		p.type("");
		p.command("ok");
		assertTrue(p.screen(), p.screen().contains(Strings.requiredMessage));
		p.command("dismiss");
		p.type("5000");
		p.command("ok");
		assertEquals("5000", p.setting("as_int"));
		assertEquals(5000, p.get("view.autoScrollInterval"));
	}

	@Test
	public void searchFromStartFindsTheFirstWordAndAMissStaysPut() throws Exception {
		Phone p = open("search");
		p.put("search_from0", "");
		p.key(Phone.DOWN);
		StartTest.run(p, 52);
		p.type("line");
		p.command("ok");
		assertEquals(0, position(p));
		p.key(Phone.DOWN);
		int pos = position(p);
		assertTrue(pos > 0);
		StartTest.run(p, 52);
		p.type("zebra");
		p.command("ok");
		p.waitFor(Strings.notFoundTitle);
		assertEquals(pos, position(p));
		p.command("back");
		StartTest.run(p, 52);
		p.type("caf\u00e9"); // a char the book's map lacks
		p.command("ok");
		p.waitFor(Strings.notFoundTitle);
		assertEquals(pos, position(p));
	}

	@Test
	public void bindKeyToItem() throws Exception {
		Phone p = open("bind");
		p.key(Phone.FIRE);
		p.tap(40, 17 + 7 * 17 + 8); // Keys and touch
		p.tap(40, 17 + 17 + 8); // Bind a key to an item
		assertEquals(Boolean.TRUE, p.get("MenuData.bindingItem"));
		assertMenu(p, 0, 0);
		p.key('1'); // Go to
		p.key(Phone.DOWN);
		p.key(Phone.FIRE); // End: now asks for the key
		assertEquals(3, mode(p));
		p.key('3');
		assertEquals("item.40", p.setting("keyverb.3"));
		assertEquals(0, position(p));
		p.key('3');
		assertTrue(position(p) > 30000);

		p.key(Phone.FIRE);
		assertEquals(Boolean.FALSE, p.get("MenuData.bindingItem"));
		p.tap(40, 17 + 7 * 17 + 8);
		p.tap(40, 17 + 3 * 17 + 8); // Key list
		assertTrue(p.screen(), p.screen().contains("'3'=End"));
		p.command("dismiss");
		assertMenu(p, 215, 3);
		p.key('3'); // Restore keys
		assertNull(p.setting("keyverb.3"));
	}

	@Test
	public void pagesAndFonts() throws Exception {
		Phone p = open("pages");
		int bookFont = ((Integer) p.get("TextRenderer.fontIndex")).intValue();
		p.key(Phone.FIRE);
		p.tap(40, 17 + 4 * 17 + 8); // Text: 11 items on 2 pages of 10
		assertMenu(p, 208, 0);
		assertEquals(bookFont, p.get("TextRenderer.fontIndex"));
		p.key('#');
		assertMenu(p, 208, 10);
		p.key('1'); // Paragraphs, first on page 2
		assertMenu(p, 209, 0);
		p.key(Phone.LEFT);
		p.key(Phone.DOWN);
		assertMenu(p, 208, 0);
		p.key('*');
		assertMenu(p, 208, 10);
		p.tap(40, 5); // the title turns the page
		assertMenu(p, 208, 0);

		p.key(Phone.SOFT_RIGHT);
		p.key(Phone.SOFT_LEFT); // Screen, Font, Next menu font
		p.tap(40, 17 + 5 * 17 + 8);
		p.key('1');
		p.tap(40, 17 + 9 * 17 + 8);
		String menuFont = p.setting("menufont");
		assertEquals(menuFont, "" + p.get("TextRenderer.fontIndex"));
		assertMenu(p, 211, 9);
		p.key(Phone.SOFT_RIGHT);
		assertEquals(bookFont, p.get("TextRenderer.fontIndex"));
		p.key(Phone.FIRE);
		assertEquals(Integer.valueOf(menuFont), p.get("TextRenderer.fontIndex"));
	}
}
