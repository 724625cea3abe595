/*
 * Keeps the reader's menu as a tree built from the rows of TABLE, tracks which submenu is open and
 * which entry is highlighted, and turns keys or taps into either navigation or the code of a
 * chosen command. The static block splits each row into the parallel arrays menus, codes and
 * titles, and open fills items with the rows of one menu. drawMenu sets the row height, title
 * height and rows per page that paging and hitTest use, so hitTest finds nothing until the menu
 * has been drawn once. resolveAction returns -1 for navigation, 0 for backing out of the root, or
 * the code of the command chosen.
 */
package app.text;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The reader's menu: its tree of items, the current menu and highlight, and drawing it */
public final class MenuData {
	/** Vertical strip of square cells: 0 at the root, 1 in a submenu */
	static Image menuBarIcon;
	/** The layout's line buffer, reused to build the text drawn */
	static char[] menuBuffer;
	/** On while the next item chosen is to be bound to a key */
	static boolean bindingItem;
	/** The menu font is picked among the system fonts only */
	static boolean systemFontsOnly = true;

	/** The item that turns bindingItem on */
	private static final int BIND_ITEM = 141;

	/**
	 * Rows "menu code title": menu is the code of the submenu that holds the entry (0 the root).
	 * An entry whose code is some row's menu opens that submenu. Codes of 141, 160 and up are
	 * the menu's own: no command uses them.
	 */
	private static final String[] TABLE = {
		"0 201 Go to", "0 202 Bookmarks", "0 203 Search", "0 204 Books", "0 208 Text",
		"0 210 Screen", "0 214 Auto-scroll", "0 215 Keys and touch", "0 218 Other", "0 1 Exit",
		"201 39 Start", "201 40 End", "201 41 Go to percent", "201 42 Go to position",
		"201 43 Furthest read", "201 44 Contents", "201 48 Remember position", "201 49 Back to it",
		"202 45 Add bookmark", "202 46 Quick bookmark", "202 47 Bookmarks", "202 50 Delete bookmarks",
		"202 51 Delete all bookmarks",
		"203 52 Find", "203 53 Find this line", "203 54 Find next", "203 58 Web search",
		"203 160 Match case", "203 161 Search from start", "203 162 Wrap around",
		"203 163 Web search address",
		"204 9 Book list", "204 10 This book's folder", "204 16 Library", "204 17 Library folder",
		"204 18 This folder as library", "204 14 Export book list", "204 205 Remove books",
		"204 206 FB2 options", "204 207 Browser",
		"205 19 All books", "205 20 Finished books", "205 21 Books with missing files", "205 22 This book",
		"206 32 Delete the .fb2", "206 33 UTF-8 to built-in map", "206 34 Write UCS-2",
		"206 35 Extract pictures", "206 164 Convert without asking",
		"207 165 Only .txt files", "207 166 Show reading state", "207 167 Show file sizes",
		"207 168 Remove the open book too", "207 169 Notice changed sizes", "207 170 Cache folder lists",
		"208 37 Encoding", "208 38 Make it the default", "208 31 Line break", "208 86 Join lines",
		"208 147 Book title", "208 171 Plain quotes and dashes", "208 172 Wrap mode",
		"208 173 Hyphenation", "208 174 Justify", "208 175 Shortest word split", "208 209 Paragraphs",
		"209 176 Paragraph spacing", "209 177 Spacing size", "209 178 Indent paragraphs",
		"209 179 Indent size",
		"210 211 Font", "210 69 View mode", "210 70 View mode off", "210 107 Show status",
		"210 212 Margins", "210 213 Status bar", "210 191 Partial last line",
		"210 192 Keep a line when paging",
		"211 92 Previous font", "211 93 Next font", "211 94 Font size", "211 95 More line spacing",
		"211 96 Less line spacing", "211 97 Invert colours", "211 98 System colours", "211 99 Bold",
		"211 100 Italic", "211 102 Next menu font", "211 101 Reset menu font",
		"212 180 Use margins", "212 181 Left margin", "212 182 Right margin", "212 183 Top margin",
		"212 184 Bottom margin", "212 185 Info not full screen",
		"213 186 Status bar position", "213 187 Status bar text", "213 188 Hide status bar",
		"213 189 Clock correction", "213 190 12-hour clock",
		"214 118 Auto-scroll on/off", "214 119 Faster", "214 120 Slower", "214 121 Interval",
		"214 125 Type", "214 193 Step", "214 194 Progress line",
		"215 216 Bind a key to", "215 141 Bind a key to an item", "215 131 Restore keys",
		"215 149 Key list", "215 150 Key codes", "215 151 Touch zones", "215 144 Touch vibration",
		"215 195 Digits as digits", "215 217 Scrolling",
		"216 134 Menu", "216 135 Last menu item", "216 136 Close menu", "216 137 Page up",
		"216 138 Page down", "216 139 Line up", "216 140 Line down",
		"217 196 Hold to scroll", "217 197 Hold delay", "217 198 Invert scrolling",
		"217 199 Select opens last item",
		"218 8 Key lock", "218 145 Book info", "218 146 System info", "218 220 Idle action",
		"218 221 Idle time", "218 222 Password", "218 67 Reset settings and exit"
	};

	/** Ranges "first, last, kind" of getKind; any other code is kind 0 */
	private static final short[] KINDS = {
		52, 54, 9, 58, 58, 9, 160, 163, 9, 69, 70, 11, 92, 102, 16, 180, 185, 19,
		118, 121, 21, 125, 125, 21, 134, 140, 24
	};

	/** Ranges of items that need an open book */
	private static final short[] BOOK_ONLY = {10, 10, 18, 18, 22, 22, 31, 31, 37, 54, 86, 86, 145, 145, 147, 147};

	/**
	 * Parallel arrays with one slot per TABLE row: the menu holding the row, its code and its
	 * title.
	 */
	private static final int[] menus = new int[TABLE.length];
	private static final int[] codes = new int[TABLE.length];
	private static final String[] titles = new String[TABLE.length];

	/** Table indices of the current menu's entries */
	private static final int[] items = new int[TABLE.length];
	/**
	 * How many slots of items the current menu fills.
	 */
	private static int count;
	/**
	 * Code of the open menu, 0 at the root.
	 */
	private static int menu;
	/**
	 * Index into items, not into the table.
	 */
	private static int selected;
	/**
	 * Where the last command was chosen; setMenu(-2) reopens this menu with lastCode highlighted.
	 */
	private static int lastMenu;
	private static int lastCode;

	/** Layout of the last drawing, for paging and hitTest */
	private static int perPage = 10;
	/**
	 * Stays 0 until the first drawMenu, which hitTest reads as no menu on screen.
	 */
	private static int rowHeight;
	private static int titleHeight;
	private static int iconSize;

	static {
		for (int i = 0; i < TABLE.length; i++) {
			String row = TABLE[i];
			// Only the first two blanks split a row, so a title keeps its own blanks: "201 41 Go
			// to percent" gives menu 201, code 41 and title "Go to percent".
			int a = row.indexOf(' ');
			int b = row.indexOf(' ', a + 1);
			menus[i] = Integer.parseInt(row.substring(0, a));
			codes[i] = Integer.parseInt(row.substring(a + 1, b));
			titles[i] = row.substring(b + 1);
		}
	}

	/**
	 * Table index of the first row with that code, -1 when there is none.
	 */
	private static int indexOf(int code) {
		for (int i = 0; i < codes.length; i++) {
			if (codes[i] == code)
				return i;
		}
		return -1;
	}

	/**
	 * BOOK_ONLY holds inclusive pairs, so 37, 54 covers every code from 37 to 54.
	 */
	private static boolean needsBook(int code) {
		for (int i = 0; i < BOOK_ONLY.length; i += 2) {
			if (code >= BOOK_ONLY[i] && code <= BOOK_ONLY[i + 1])
				return true;
		}
		return false;
	}

	/** Shows menu m with the entry of that code highlighted (the first when none) */
	private static void open(int m, int code) {
		menu = m;
		count = 0;
		selected = 0;
		for (int i = 0; i < codes.length; i++) {
			if (menus[i] == m) {
				if (codes[i] == code)
					selected = count;
				items[count++] = i;
			}
		}
	}

	public static void setMenu(int n) {
		bindingItem = false;
		// Clears binding mode; -2 reopens the last menu, 0 or less opens menu -n (setMenu(-208)
		// opens Text), and a code opens the menu holding it with it highlighted (41 opens 201 on
		// "Go to percent"), or the root for an unknown code.
		if (n == -2) {
			open(lastMenu, lastCode);
		} else if (n <= 0) {
			open(-n, 0);
		} else {
			int i = indexOf(n);
			open(i < 0 ? 0 : menus[i], n);
		}
	}

	public static String titleFor(int code) {
		int i = indexOf(code);
		return i < 0 ? Integer.toString(code) : titles[i];
	}

	/**
	 * A code is a submenu when some row names it as its menu; the result is then the table index
	 * of the entry that opens it, -1 if no row has that code. The root, 0, never counts.
	 */
	public static int submenuIndex(int code) {
		for (int i = 0; i < menus.length; i++) {
			if (menus[i] == code && code != 0)
				return indexOf(code);
		}
		return -1;
	}

	/**
	 * KINDS holds inclusive triples: 93 falls in 92..102, so its kind is 16.
	 */
	public static int getKind(int code) {
		for (int i = 0; i < KINDS.length; i += 3) {
			if (code >= KINDS[i] && code <= KINDS[i + 1])
				return KINDS[i + 2];
		}
		return 0;
	}

	/**
	 * The table index plus one, so 0 means nothing to run: an unknown code, a submenu, or a
	 * book-only item while bookPrefix is null.
	 */
	public static int getAction(int code, String bookPrefix) {
		int i = indexOf(code);
		if (i < 0 || submenuIndex(code) >= 0 || bookPrefix == null && needsBook(code))
			return 0;
		return i + 1;
	}

	public static int resolveAction(int key) {
		// Index of the first entry on the page that shows selected: with perPage 10 and selected
		// 13 it is 10.
		int first = selected - selected % perPage;
		if (key >= 0 && key <= 9) {
			// Digits follow the row labels, 1 the first row and 0 the tenth: with first 10, key 3
			// picks 12.
			int pick = first + (key == 0 ? 9 : key - 1);
			if (pick >= first + perPage || pick >= count)
				return -1;
			selected = pick;
			// A valid digit then acts as the select key.
			key = 12;
		}
		int code = codes[items[selected]];
		if (key == 12) {
			if (submenuIndex(code) >= 0) {
				// A submenu opens on its first entry; the bind item turns binding on and shows the
				// root so the next command chosen gets bound.
				open(code, 0);
			} else if (code == BIND_ITEM) {
				bindingItem = true;
				open(0, 0);
			} else {
				// Only a command is remembered for setMenu(-2), never a submenu.
				lastMenu = menu;
				lastCode = code;
				return code;
			}
		} else if (key == 10 || key == 11) {
			int pages = (count + perPage - 1) / perPage;
			// Page keys wrap, and adding pages - 1 steps one page back modulo pages: with count 23
			// and perPage 10, pages is 3, and from page 0 key 10 gives (0 + 2) % 3 * 10 = 20 while
			// key 11 gives 10.
			selected = (first / perPage + (key == 11 ? 1 : pages - 1)) % pages * perPage;
		} else if (key == 13 || key == 14) {
			// Adding count - 1 steps back modulo count, so up from the first entry lands on the
			// last.
			selected = (selected + (key == 14 ? 1 : count - 1)) % count;
		} else if (key == 15) {
			if (menu == 0)
				return 0;
			// Back opens the parent with this submenu's own entry highlighted: leaving 211 opens
			// 210 on "Font".
			open(menus[indexOf(menu)], menu);
		} else if (key == 16 && submenuIndex(code) >= 0) {
			open(code, 0);
		}
		return -1;
	}

	/**
	 * Returns 255 for no hit, 254 for the icon square at the top right, 11 (next page) for the
	 * title, or 12 with the tapped row selected, the codes resolveAction takes.
	 */
	public static int hitTest(int x, int y) {
		if (rowHeight == 0)
			return 255;
		if (y < iconSize && x >= TextRenderer.rotatedWidth - iconSize)
			return 254;
		if (y < titleHeight)
			return 11; // the title turns the page
		int row = (y - titleHeight) / rowHeight;
		int pick = selected - selected % perPage + row;
		if (row >= perPage || pick >= count)
			return 255;
		selected = pick;
		return 12;
	}

	public static void drawMenu(TextRenderer layout, Graphics g, String bookPrefix) {
		if (layout.font != null)
			g.setFont(layout.font);
		int width = TextRenderer.rotatedWidth;
		rowHeight = layout.totalHeight + 3;
		iconSize = menuBarIcon == null ? 0 : menuBarIcon.getWidth();
		titleHeight = rowHeight > iconSize ? rowHeight : iconSize;
		// E.g. rotatedHeight 320, totalHeight 17 and a 24-pixel icon give rowHeight 20,
		// titleHeight 24 and (320 - 24) / 20 = 14, cut to 10 because only ten digit keys address
		// rows.
		perPage = (TextRenderer.rotatedHeight - titleHeight) / rowHeight;
		if (perPage > 10)
			perPage = 10;
		if (perPage < 1)
			perPage = 1;
		int first = selected - selected % perPage;
		int pages = (count + perPage - 1) / perPage;

		// A submenu shows its title, the root the open book's label; binding mode overrides both,
		// "Menu" fills in for none, and a page counter such as "2/3" follows.
		String title = menu != 0 ? titleFor(menu) : bookPrefix == null ? null : AppContext.readString(bookPrefix + "label");
		if (bindingItem)
			title = titleFor(BIND_ITEM);
		if (title == null)
			title = "Menu";
		if (pages > 1)
			title = title + " " + (first / perPage + 1) + "/" + pages;
		// Flags 13 and 5 carry bit 4, which drawRow treats as framed; the title stops short of the
		// icon square.
		drawRow(layout, g, title, 0, width - iconSize, titleHeight, 13);

		for (int row = 0; row < perPage && first + row < count; row++) {
			int i = items[first + row];
			int y = titleHeight + row * rowHeight;
			// (row + 1) % 10 labels the tenth row 0, the digit that picks it.
			drawRow(layout, g, ((row + 1) % 10) + " " + titles[i], y, width, rowHeight, first + row == selected ? 5 : 0);
			if (submenuIndex(codes[i]) >= 0) {
				menuBuffer[0] = '>';
				layout.drawChars(g, menuBuffer, 0, 1, width - layout.measureChars(menuBuffer, 0, 1) - 2, y + 1);
				TextRenderer.resetClip(g);
			}
		}
		if (menuBarIcon != null) {
			// Cell 1 marks a submenu only when the strip holds at least two square cells;
			// otherwise cell 0 is drawn in every menu.
			TextRenderer.drawImageCell(g, menuBarIcon, menu != 0 && menuBarIcon.getHeight() >= 2 * iconSize ? 1 : 0,
					width - iconSize, 0);
			TextRenderer.resetClip(g);
		}
	}

	private static void drawRow(TextRenderer layout, Graphics g, String text, int y, int width, int height, int flags) {
		// Text longer than menuBuffer is cut to its length.
		int n = text.length() < menuBuffer.length ? text.length() : menuBuffer.length;
		text.getChars(0, n, menuBuffer, 0);
		if (layout.font == null) {
			// a bitmap font draws the built-in map's codes
			String map = new String(TextRenderer.charMap);
			for (int i = 0; i < n; i++) {
				// The position in the built-in map; a character missing from it (-1) or mapped
				// below 32 is drawn as '?'.
				int c = map.indexOf(menuBuffer[i]);
				menuBuffer[i] = (char) (c < 32 ? '?' : c);
			}
		}
		// text without a frame goes where a frame would put it
		int inset = (flags & 4) == 0 ? 1 : 0;
		layout.drawDecorated(g, menuBuffer, 0, n, inset, y + inset, width, height, flags);
		TextRenderer.resetClip(g);
	}
}
