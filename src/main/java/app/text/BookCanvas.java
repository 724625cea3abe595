/*
 * Shows a book's text on a full-screen MIDP canvas. It keeps a window of the book's bytes in a
 * buffer that loads and slides half a buffer at a time, gives that window to a TextRenderer for
 * line layout, and paints the page with an optional status bar, menu, dialog or touch overlay. A
 * background thread started in the constructor handles idle actions, held-key repeat, message
 * expiry, and timed or pixel-smooth auto scrolling. Key presses, taps and menu picks become verb
 * strings or numeric command codes, which handleAction, executeCommand and commandAction carry
 * out, often through text boxes tagged by textBoxKind. Per-book state is stored under keys that
 * start with bookPrefix, and the mode field (0 reading, 2 menu, 3 dialog) decides how painting and
 * input behave.
 */
package app.text;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * The canvas is the CommandListener of every text box it creates and the Runnable of its own
 * ticker thread, so list, text box and timer events all arrive here.
 */
public final class BookCanvas extends Canvas implements Runnable, CommandListener
{
	/**
	 * Book byte offset of the top of the page; seekTo clamps it into [0, length-1] and keeps it
	 * even for two-byte text.
	 */
	int position = 0;
	/**
	 * book offset of the buffered text, -1 forces a reload on the next seek
	 */
	int bufferStart;
	/**
	 * file buffer
	 */
	byte[] buffer;
	/**
	 * Lays out and draws lines from whichever byte array was last passed to setText: the book
	 * buffer while reading, the scratch array while a dialog is open.
	 */
	TextRenderer layout;
	/**
	 * Key prefix of the open book's settings; books picked from a list get their index followed by
	 * a dot. Null means no book is open, and paint then shows only a centred notice.
	 */
	public String bookPrefix = null;

	/**
	 * Counters printed by the system info text in the order 0, 2, 1.
	 */
	static int[] paintCounts = new int[3];
	/**
	 * Byte treated as the line break: '\n' (10) by default, or '\r' when detectByteOrderMark finds
	 * two CRs before the first LF. It is static, and openBook reloads it from the book's "lb"
	 * setting.
	 */
	private static int lineBreak;
	/**
	 * length of book text
	 */
	int length;
	/**
	 * Incremented once per pass of run, about every 300 ms unless smooth scrolling shortens the
	 * sleep; message expiry is counted in these ticks.
	 */
	long tickCount = 0;
	/**
	 * Time of the last key, tap or dialog close. It drives the idle action, the key-lock clock
	 * refresh and the delay before continuous scrolling starts.
	 */
	long lastInputTime;
	/**
	 * True for UCS-2 books, where every character takes two bytes and offsets must stay even.
	 */
	boolean wideChars;
	/**
	 * Dialog shown while mode is 3: 0 key-code display, 1 info text, 2 key lock, 3 waiting for a
	 * key or zone to bind, 4 touch zone map.
	 */
	int dialogType;
	/**
	 * -1 before the first book is opened, 0 reading, 2 menu, 3 dialog.
	 */
	int mode;
	/**
	 * Set by command 107 to show the status bar while reading even when "sbhide" is set; the next
	 * key press or release clears it.
	 */
	boolean keyHeld;
	/**
	 * True while a blocking load or font change runs, so paint draws the splash image instead of
	 * the page.
	 */
	private boolean rendering;
	/**
	 * Keeps the message in the normal bar layout while the menu is open, instead of drawing it
	 * alone at the bottom.
	 */
	boolean messageSticky;
	/**
	 * Encoded dialog text; at two bytes per char it holds 1000 chars.
	 */
	byte[] scratch = new byte[2000];
	/**
	 * When set, the next key release closes the dialog.
	 */
	boolean pendingClose;
	/** -1 if page doesn't fill screen */
	int screenStart;
	/**
	 * Furthest position read. drawLines raises it, end of book sets it to length, and saveState
	 * stores it as "maxpos".
	 */
	int maxPosition;

	/**
	 * Count of the unlock digits 1, 2, 3 typed in order on the key lock.
	 */
	int digitProgress;
	/**
	 * Tick count after which the transient message disappears; 0 means no message is shown.
	 */
	long messageUntil;
	String message;
	/**
	 * Scroll action that run repeats while a key is held (1 up, 2 down, 3 page up, 4 page down); 0
	 * means none.
	 */
	int repeatAction;
	/**
	 * Vibration length in ms for each pointer press, read from "ts_viblen"; 0 turns it off.
	 */
	private int vibrateLength;
	/**
	 * 0 moves a line per step, 1 a page per interval with an optional progress line, 2 one pixel
	 * per step (smooth).
	 */
	private int autoScrollType;
	private boolean autoScrolling;
	/** interval or length */
	private int autoScrollInterval;
	/**
	 * Absolute time of the next auto scroll step; for smooth scrolling each step is one pixel.
	 */
	long autoScrollDeadline;
	/** -1 restarts the smooth scroll buffer */
	int smoothOffset;
	long autoScrollStart;
	/**
	 * Set by run so the next paint draws only the auto scroll progress line, not the page.
	 */
	private boolean flashPending;
	/**
	 * run keeps looping while this is non-null.
	 */
	Thread thread;

	/**
	 * Verb waiting to be bound to the next key pressed or zone tapped.
	 */
	private String pendingAction;
	/**
	 * Book offset where page down moves to: after the last line drawn, or the start of that last
	 * line when "spareline" is set. -1 means the end of the book is on screen.
	 */
	int screenEnd;
	/**
	 * Unlock slider state: 0 idle, 1 knob being dragged, 2 knob at the end, 3 drag left the track.
	 */
	private int dragState;
	/**
	 * Distance from the knob's left edge to where it was grabbed, so the knob does not jump under
	 * the pointer.
	 */
	private int grabOffset;
	private int dragOffset;
	/**
	 * Inner track rectangle of the unlock slider; every drawUnlockSlider call recomputes it, and
	 * the pointer handlers hit-test against it.
	 */
	int dragX;
	int dragY;
	int dragWidth;
	int dragHeight;
	private boolean dragging;
	/**
	 * True while a command runs from a bound key rather than from the menu. It skips the menu font
	 * swap and makes info dialogs close on key release.
	 */
	private boolean inItemMenu;
	/**
	 * Code last run by executeCommand; commandAction reads it to know what an OK in a text box was
	 * for.
	 */
	private int lastCommand;
	/**
	 * Page image for smooth scrolling; every load sets it to null so it is redrawn.
	 */
	Image offscreen;
	/**
	 * Tag of the open text box: -1 password, -5 idle time, -7 search or web query, -8 bookmark
	 * name, -9 property edit.
	 */
	public static int textBoxKind;

	/**
	 * Cycles through 0, 1 and 2, shown as auto, off and on. The "off" idle action sets it to 1,
	 * and it is stored as "viewmode".
	 */
	static int viewMode;
	/**
	 * Text area in rotated coordinates, less the status bar. paint computes it, and layout,
	 * scrolling and auto scroll timing use it.
	 */
	private static int areaWidth;
	private static int areaHeight;
	/**
	 * Bytes of the book's companion "bin" file, at most 50000, read on the first image and cleared
	 * by openBook; an empty array marks a failed read.
	 */
	private static byte[] imageCache;
	/**
	 * Seven-char prefix that marks a line as an image reference.
	 */
	private static final char[] imageTagChars = "[image:".toCharArray();

	/**
	 * The buffer holds two halves of "textblock" bytes each, and the ticker thread starts here and
	 * runs for the life of the canvas.
	 */
	public BookCanvas()
	{
		// Touch is switched on unconditionally, so the menu bar icon is loaded on the first
		// construction.
		FeatureFlags.touch = true;
		if (FeatureFlags.touch && MenuData.menuBarIcon == null) {
			MenuData.menuBarIcon = AppContext.loadIcon("/ts-menubar.png");
		}

		vibrateLength = AppContext.readInt("ts_viblen", 0);
		layout = new TextRenderer();
		// The menu draws through the same line buffer that the page layout fills.
		MenuData.menuBuffer = layout.lineBuffer;
		setFullScreenMode(true);
		// e.g. a textblock of 4096 gives an 8192-byte buffer; seekTo loads and slides it a half at
		// a time.
		buffer = new byte[AppContext.readInt("textblock", 0) * 2];
		// No book yet; closeDialog in openBook sets reading mode.
		mode = -1;
		autoScrolling = false;
		autoScrollInterval = AppContext.readInt("as_int", 10000);
		autoScrollType = AppContext.readInt("as_type", 0);

		thread = new Thread(this);
		thread.start();
		rendering = false;
	}

	/**
	 * called for open
	 * @param bookPrefix
	 * @return
	 */
	public final String openBook(String bookPrefix)
	{
		// Opens the book whose settings start with the given prefix and returns that prefix, or
		// null on failure. Any exception, including a from/to range of zero or less, marks the
		// book "failed", clears "lasttext" and shows a warning alert over the list view.
		try
		{
			imageCache = null;
			String fileValue = AppContext.readString(bookPrefix + "file");
			if (fileValue != null) {
				// Only file books have a "file" setting; books packaged as resources skip the
				// totals update.
				FileManager.updateBookTotals(bookPrefix , fileValue);
			}
			repeatAction = 0;
			resetIdleTimer();
			offscreen = null;
			MenuData.setMenu(0);
			messageUntil = 0;
			this.bookPrefix = bookPrefix;
			layout.loadFont(AppContext.toInt(getSetting("font"), 0));
			lineBreak = AppContext.toInt(getSetting("lb"), 10);
			// Book length is to minus from, e.g. from 5000 and to 8000 give 3000; zero or less
			// throws below.
			length = AppContext.toInt(getSetting("to"), 0) - AppContext.toInt(getSetting("from"), 0);
			if (length  > 0)
			{
				// -1 forces seekTo to load the whole buffer from scratch.
				bufferStart = -1;
				position = 0;
				// Read before seeking, because seekTo's first load stores "pos" when it is absent.
				boolean noPos = getSetting("pos") == null;
				String encodingName = getSetting("enc");
				// An empty encoding name means UCS-2 little endian and "ucbe" big endian; both are
				// two-byte text.
				wideChars = "".equals(encodingName) || "ucbe".equals(encodingName);
				seekTo(AppContext.toInt(getSetting("pos"), 0));
				// loadChunk sets bookPrefix to null when the file can't be read.
				if (this.bookPrefix == null)
				{
					// startup failed
					AppContext.putString("lasttext", null);
				} else
				{
					autoScrolling = false;
					autoScrollDeadline = 0;
					maxPosition = AppContext.toInt(getSetting("maxpos"), position);
					// Resource books and files opened before apply their stored encoding here; a
					// file opened for the first time had its encoding chosen by
					// detectByteOrderMark during the seek.
					if (fileValue == null || noPos == false)
					{
						setEncoding(getSetting("enc"));
					}
					AppContext.putString("lasttext", this.bookPrefix);
					saveSetting("opentime", "" + System.currentTimeMillis());
					// closeDialog sets reading mode and hands the freshly loaded buffer to the
					// layout.
					closeDialog();

					// Page bounds stay unknown until the next paint runs drawLines.
					screenEnd = screenStart = -1;
					viewMode = AppContext.readInt("viewmode", 0);
				}
			} else
			{
				throw new IllegalArgumentException("Cannot open book ["+getSetting("from")+", " + getSetting("to") +"]");
			}
		} catch (Exception ex)
		{
			saveSetting("failed", "");
			this.bookPrefix = null;
			AppContext.putString("lasttext", this.bookPrefix);

			Alert errAlert = new Alert(Strings.appTitle, bookPrefix + ":\n" + ex.toString(), null, AlertType.WARNING);
			errAlert.setTimeout(Alert.FOREVER);
			AppContext.display.setCurrent(errAlert, AppContext.listView);
		}
		return this.bookPrefix;
	}

	/**
	 * Rewrites the buffer range [start, start+count) in place so that each single line break
	 * between printable chars becomes a space and paragraphs reflow. Runs of two or more breaks
	 * are kept, e.g. "ab\ncd" becomes "ab cd" but "ab\n\ncd" stays.
	 */
	private void collapseBlanks(int start, int count)
	{
		boolean wide = wideChars;
		byte[] buf = buffer;
		int blankStart = -1;
		int breakByte = lineBreak;
		int end = start + count;
		int state = 3; // 3 other chars, 2 one line break, 1 several line breaks, 0 blanks after a line break
		for (int idx = start; idx < end; idx++)
		{
			int ch = buf[idx] & 0xff;
			if (wide)
			{
				// The low byte comes first. A non-zero high byte turns the unit into 0xff, which
				// counts as printable and can never equal the break byte.
				ch = buf[++idx] == 0 ? ch : 0xff;
			}
			if (ch == breakByte)
			{
				if (state == 3)
				{
					// 1st line break
					state = 2;
					// The break's index is kept so it can be replaced once a printable char
					// follows it.
					blankStart = idx;
				} else
				{
					state = 1;
				}
			}
			else
			{
				if (ch > 32 && state == 2)
				{
					// a single line break inside a paragraph becomes a space
					if (wide)
					{
						// For two-byte text blankStart points at the high byte, so the low byte
						// one place earlier is overwritten; the high byte is already 0.
						blankStart--;
					}
					buf[blankStart] = ' ';
				}
				// a blank such as the \r of \r\n keeps the next line break from starting anew
				state = ch > 32 || state == 3 ? 3 : 0;
			}
		}
	}


	/**
	 * Swaps each byte pair in place, starting at start, converting UCS-2 between byte orders.
	 * count is in bytes, e.g. start 0 and count 4 turn 00 41 00 42 into 41 00 42 00.
	 */
	private void swapByteOrder(int start, int count)
	{
		byte[] buf = buffer;
		while (count > 0)
		{
			byte t = buf[start];
			buf[start] = buf[start + 1];
			buf[start + 1] = t;
			start += 2;
			count -= 2;
		}
	}

	/**
	 * Switches the open book to an encoding: null is the built-in one-byte map, "" UCS-2 little
	 * endian, "ucbe" UCS-2 big endian, and any other name a charset map loaded by FileManager, or
	 * null when loading fails. Two-byte text needs a font whose charWidths[0] is 1, so another
	 * font is chosen if needed. The encoding is then saved, and the layout options are updated.
	 */
	private void setEncoding(String encoding)
	{
		TextRenderer.altCharMap = null;
		wideChars = false;
		if (encoding == null || "".equals(encoding)  || "ucbe".equals(encoding)) {
			wideChars = encoding != null;
		} else {
			TextRenderer.altCharMap = FileManager.loadCharset(encoding);
			if (TextRenderer.altCharMap == null)
				encoding = null;
		}
		// Compared with the encoding still stored, before saveSetting below overwrites it. The
		// buffer is kept little endian, so moving into or out of "ucbe" swaps every pair once.
		if ("ucbe".equals(encoding) != "ucbe".equals(getSetting("enc"))) {
			swapByteOrder(0, buffer.length);
		}
		if (wideChars && layout.charWidths[0] != 1) {
			layout.nextFont(0, true);
		}
		saveSetting("enc", encoding);
		layout.setOptions(true, wideChars);
	}

	/**
	 * Opens a password box that is numeric only when every char of the stored password is a digit.
	 * Back is removed, so the box is left only through checkPassword.
	 */
	public final void showPasswordInput()
	{
		String password = AppContext.readString("password");
		int inputType = TextField.PASSWORD | TextField.NUMERIC;
		for (int idx = 0; idx < password.length(); idx++)
		{
			if (password.charAt(idx) < '0' ||password.charAt(idx) > '9')
			{
				// NUMERIC is a single bit that is known to be set here, so subtracting it clears
				// it.
				inputType -= TextField.NUMERIC;
				break;
			}
		}
		TextBox textBox = createTextBox(Strings.passwordTitle, "", inputType, -1);
		textBox.removeCommand(AppContext.backCommand);
	}

	private boolean searchText(String text, boolean searchAgain)
	{
		// An empty needle is reported as not found without scanning.
		if (text.length() == 0)
			return false;
		int caseSensitive;
		byte[] needle;
		if (wideChars)
		{
			caseSensitive = 1;
			// text is UCS-2, stored little-endian like the buffer
			needle = new byte[text.length() * 2];
			for (int ci = 0; ci < text.length(); ci++)
			{
				char ch = text.charAt(ci);
				needle[ci * 2] = (byte) (ch & 0xff);
				needle[ci * 2 + 1] = (byte) ((ch >> 8) & 0xff);
			}
		}
		else
		{
			// One-byte books are matched through the book's char map and are case-folded with
			// AppContext.caseTable unless "search_casesens" is set; two-byte books always match
			// exactly.
			caseSensitive = AppContext.readString("search_casesens") == null ? 0 : 1;
			// a char that the book's map lacks can't be in the book
			if (encodeChars(text, new byte[text.length() * 2], 0, true))
				return false;
			// The text is known to encode one byte per char, so it is encoded again into a buffer
			// of exactly that size.
			needle = new byte[text.length()];
			encodeChars(text, needle, 0, true);
		}
		byte[] caseTable = AppContext.caseTable;
		if (caseSensitive == 0)
		{
			for (int ni = 0; ni < needle.length; ni++)
			{
				needle[ni] = (byte) (0xff & caseTable[0xff & needle[ni]]);
			}
		}
		// A repeated search always continues from the current page, and wrapping applies only when
		// the search does not start from zero.
		boolean fromZero = searchAgain == false && AppContext.readString("search_from0") != null;
		boolean wrap = fromZero == false && AppContext.readString("search_wrap") != null;

		int lb = 0;
		int sPos = position;
		// The scan starts one byte past the page top, so the current match is skipped on a repeat.
		int scanPos = fromZero ? 0 : sPos + 1;
		int end = length;
		byte[] buf = buffer;
		int bufEnd = 0;
		int bufIdx = 0;
		while (true)
		{
			// end is the book length first and the start position after one wrap, so end != length
			// means the wrap has already happened.
			if (scanPos >= end)
			{
				if (wrap == false || end != length)
				{
					break;
				}
				// wrap around and search up to the start position
				lb = 0;
				scanPos = 0;
				end = sPos;
			}
			// When the scan crosses the loaded window's end or steps back before its start, seekTo
			// reloads around scanPos and bufEnd is capped at the bytes that are valid.
			if (bufIdx >= bufEnd || bufIdx < 0)
			{
				seekTo(scanPos);
				bufEnd = length - bufferStart;
				if (bufEnd > buf.length)
					bufEnd = buf.length;
				bufIdx = scanPos - bufferStart;
			}
			byte b = buf[bufIdx];
			if (caseSensitive == 0)
			{
				b = caseTable[0xff & b];
			}
			if (b == needle[lb])
			{
				lb++;
				if (lb == needle.length)
				{
					break;
				}
			}
			else if (lb > 0)
			{
				// start again one past where the partial match began
				scanPos -= lb;
				// e.g. needle "aab" in "aaab": the mismatch at the third byte with lb 2 steps back
				// to the second 'a', where the full match then starts.
				bufIdx -= lb;
				lb = 0;
			}
			scanPos++;
			bufIdx ++;
		}
		boolean found = false;
		if (lb == needle.length)
		{
			// The scan stopped on the match's last byte, e.g. needle length 3 ending at 102 gives
			// a start of 100.
			sPos = scanPos - lb + 1;
			found = true;
		} else
		{
			seekTo(sPos);
		}
		// Leaves the page at the match start, or at the original position when nothing was found.
		seekTo(sPos);
		return found;
	}

	/**
	 * The right password returns to the book, or to the start screen when no book is open. The
	 * first wrong entry clears the box and shows a ticker, and a wrong entry with the ticker
	 * already shown exits the app.
	 */
	private void checkPassword(TextBox textBox)
	{
		if (textBox.getString().equals(AppContext.readString("password")))
		{
			if (bookPrefix != null)
			{
				AppContext.display.setCurrent(this);
				return;
			}
			AppContext.midlet.showStartScreen();
		} else if (textBox.getTicker() == null)
		{
			textBox.setString("");
			textBox.setTicker(new Ticker(Strings.wrongPasswordText));
		} else
		{
			AppContext.exitApp();
		}
	}

	/**
	 * Stores "position:text" under the first free numeric key 0, 1, 2 and so on, e.g. with keys 0
	 * and 1 taken and position 4200, key 2 becomes "4200:text". Lookups of bookmarks stop at the
	 * first missing key.
	 */
	private void addBookmark(String text)
	{
		int idx = 0;
		while (getSetting("" + idx) != null) {idx++;}
		saveSetting("" + idx,
				Integer.toString(position) + ":" + text);
		AppContext.display.setCurrent(this);
		showMessage(Strings.savedMessage);
	}

	/**
	 * Handles OK and Back from text boxes, using textBoxKind and lastCommand to know what was
	 * entered, and selections from the shared list view, using AppContext.screenKind: 0 hotlist, 1
	 * and 3 bookmarks, 2 file browser, 4 encodings. cmdAccepted decides whether the page is shown
	 * again and the dialog closed.
	 */
	public final void commandAction(Command cmd, Displayable display)
	{
		boolean cmdAccepted = true;
		if (cmd == AppContext.deleteCommand && AppContext.screenKind == 2)
		{
			FileManager.instance.commandAction(cmd, display);
		} else if (display instanceof TextBox)
		{
			String errorText = null;
			TextBox textBox = (TextBox) display;
			String string = textBox.getString();
			if (cmd != AppContext.okCommand)
			{
				// Backing out of a failed search opens menu 52 instead of returning straight to
				// the page.
				if (textBoxKind == -7 && textBox.getTitle().equals(Strings.notFoundTitle))
				{
					cmdAccepted = false;
					AppContext.display.setCurrent(this);
					openMenu(52);
				}
			} else if (textBoxKind == -5)
			{
				// An empty entry keeps the old idle time.
				if (string.length() > 0)
				{
					AppContext.putString("idle_time", string);
				}
			} else if (textBoxKind == -8)
			{
				if (string.length() > 0)
				{
					addBookmark(string);
				}
			} else if (textBoxKind == -7)
			{
				// Command 58 sends the query to the "web_engine" URL after saving the settings.
				// Any exception becomes the error text of the alert.
				if (lastCommand == 58)
				{
					try
					{
						AppContext.saveSettings(false);
						String webUrl = AppContext.readString("web_engine");
						// Only the first "%s" is replaced, e.g. the template "a%sb" with "cat"
						// becomes "acatb".
						int placeholderPos = webUrl.indexOf("%s");
						if (placeholderPos >= 0)
						{
							webUrl = webUrl.substring(0, placeholderPos) + string + webUrl.substring(placeholderPos + 2);
						}
						AppContext.midlet.platformRequest(webUrl);
					} catch (Exception e)
					{
						errorText = e.getMessage();
					}
				}
				else if (searchText(string, false))
				{
					AppContext.putString("lastsearch", string);
				} else
				{
					// The box stays open under a new title so the text can be changed and searched
					// again.
					textBox.setTitle(Strings.notFoundTitle);
					cmdAccepted = false;
				}
			} else if (textBoxKind == -1)
			{
				// checkPassword switches the screen itself, so the usual return to the page is
				// skipped.
				checkPassword(textBox);
				cmdAccepted = false;
			} else if (textBoxKind == -9)
			{
				if (lastCommand == 14)
				{
					// Command 14 writes the file list to the entered path; a null result means
					// success and is reported as done.
					errorText = FileManager.writeFileList(string);
					if (errorText == null) errorText = Strings.doneText;
				} else if (lastCommand == 147)
				{
					if (string.length() != 0)
					{
						saveSetting("label", string);
					}
				} else
				{
					// Other commands name the setting they edit under "<code>.editprop". A leading
					// '%' makes the value required, and an empty entry stores null.
					String propName = AppContext.readString("" + lastCommand + ".editprop");
					if (propName != null)
					{
						boolean required = false;
						if (propName.length() > 0 && propName.charAt(0) == '%')
						{
							propName = propName.substring(1);
							required = true;
						}
						String value = string.length() == 0 ? null : string;
						if (required && value == null)
						{
							errorText = Strings.requiredMessage;
						} else if (propName.length() > 0)
						{
							AppContext.putString(propName, value);
							// A few settings are also held in fields, so those fields are
							// refreshed here.
							if (lastCommand == 144)
							{
								vibrateLength = AppContext.toInt(value, 0);
							}
							if (lastCommand == 121)
							{
								autoScrollInterval = AppContext.readInt("as_int", 10000);
							}
							if (lastCommand == 86 || lastCommand == 171)
							{
								// read the open book again with the new setting
								bufferStart = -1;
								seekTo(position);
							}
						} else if (lastCommand == 41 || lastCommand == 42)
						{
							// An empty editprop name marks a position entry: 41 takes a percentage
							// from 0 to 99, and 42 takes a byte offset below length.
							int posValue = Integer.parseInt(value);
							if (posValue < 0 || lastCommand == 41 && posValue > 99 ||
									lastCommand == 42 && posValue >= length)
							{
								errorText = Strings.invalidMessage;
							} else
							{
								// e.g. 25 percent of a 10000-byte book seeks to 2500.
								if (lastCommand == 41)
									posValue = posValue * length / 100;
								else if (wideChars)	// wide chars start at even offsets
								{
									if ((posValue & 1) == 1)
										posValue--;
								}
								seekTo(posValue);
							}
						}
					}
				}
			}
			// A warning keeps the text box behind the alert so the entry can be fixed. The done
			// notice instead returns to the page when the alert is dismissed.
			if (errorText != null)
			{
				cmdAccepted = false;
				Alert errAlert = new Alert(MenuData.titleFor(lastCommand), errorText, null,
						(errorText != Strings.doneText) ? AlertType.WARNING : AlertType.INFO);
				errAlert.setTimeout(Alert.FOREVER);
				if (errorText != Strings.doneText)
				{
					AppContext.display.setCurrent(errAlert);
				} else
				{
					AppContext.display.setCurrent(errAlert, this);
					closeDialog();
				}
			}

			if (cmdAccepted)
			{
				AppContext.display.setCurrent(this);
				closeDialog();
			}
		} else
		{
			if (cmd == List.SELECT_COMMAND || cmd == AppContext.itemCommand || cmd == AppContext.menuCommand || cmd == AppContext.refreshCommand)
			{
				String command = null;
				if (AppContext.screenKind == 0 || AppContext.screenKind == 1 || AppContext.screenKind == 3)
				{
					// hotlist
					command = Integer.toString(AppContext.listView.getSelectedIndex());
					// Without the folder cache, a hotlist entry whose file no longer exists is
					// ignored.
					if (FolderCache.cacheEnabled == false)
					{
						String filePath;
						if (AppContext.screenKind == 0 && (filePath = AppContext.readString(command + ".file")) != null)
						{
							if (FileLoader.exists(filePath) == false)
							{
								command = null;
							}
						}
					}
				} else if (AppContext.screenKind == 2)
				{
					// file open dialog navigation
					command = FileManager.handleCommand(cmd);
					// == compares identity, so this matches only the very string object
					// FileManager returns, not an equal copy.
					if (command == "ACTION_UPDATEBOOKLIST")
					{
						command = null;
						AppContext.showList(false, bookPrefix);
						AppContext.setScreen(0);
					}
				} else if (AppContext.screenKind == 4)
				{
					// select encoding
					int selectedIndex = AppContext.listView.getSelectedIndex();
					String encodingChoice = null;
					// Row 0 is the default one-byte map, rows 1 and 2 are the UCS-2 byte orders,
					// and later rows are named charsets.
					if (selectedIndex == 1)
					{
						encodingChoice = "";
					} else if (selectedIndex == 2)
					{
						encodingChoice = "ucbe";
					} else if (selectedIndex >= 3)
					{
						encodingChoice = FileManager.parseEntryName(AppContext.listView.getString(AppContext.listView.getSelectedIndex()));
					}
					setEncoding(encodingChoice);
					AppContext.display.setCurrent(this);
				}

				if (command != null)
				{
					// In bookmark-delete mode a selection deletes the entry, and an emptied list
					// returns to the page.
					if (AppContext.screenKind == 3 && AppContext.listKind == 1)
					{
						deleteSelectedItem();
						if (AppContext.listView.size() == 0)
						{
							AppContext.display.setCurrent(this);
						}
					} else
					{
						if (AppContext.screenKind == 0 || AppContext.screenKind == 2)
						{
							// Picking the book that is already open does not reopen it.
							if ((command + ".").equals(bookPrefix) == false)
							{
								openBook(command + ".");
							}
						} else if (AppContext.screenKind == 1 || AppContext.screenKind == 3)
						{
							// Bookmark values are "offset:text", so the number before the first
							// colon is the seek target.
							String itemText = getSetting(command);
							int colPos = itemText.indexOf(":");
							int targetPos = Integer.parseInt(itemText.substring(0, colPos));
							seekTo(targetPos);
						}
						if (bookPrefix != null)
						{
							AppContext.display.setCurrent(this);
						}
					}
				}
			} else if (cmd == AppContext.backCommand)
			{
				if (bookPrefix != null)
				{
					AppContext.display.setCurrent(this);
				}
			} else if (cmd == AppContext.exitCommand)
			{
				// Leaving from the hotlist or the file browser clears "lasttext" before exiting.
				if (AppContext.screenKind == 0 || AppContext.screenKind == 2)
				{
					AppContext.putString("lasttext", null);
				}
				AppContext.exitApp();
			}
		}
	}

	/**
	 * Removes the selected bookmark by copying each later setting and list row one place up, then
	 * dropping the last key and row. e.g. keys 0 to 3 with 1 selected: 2 moves to 1, 3 moves to 2,
	 * and key 3 is cleared. The selection stays at the same index or moves to the new last row.
	 */
	private void deleteSelectedItem()
	{
		int selectedIndex = AppContext.listView.getSelectedIndex(), initialIndex = selectedIndex;
		if (selectedIndex > -1)
		{
			// shift the following items up
			while (selectedIndex + 1 < AppContext.listView.size())
			{
				saveSetting("" + selectedIndex, getSetting("" + (selectedIndex + 1)));
				AppContext.listView.set(selectedIndex, AppContext.listView.getString(selectedIndex + 1),
						AppContext.listView.getImage(selectedIndex + 1));
				selectedIndex++;
			}
			saveSetting(selectedIndex + "", null);
			AppContext.listView.delete(AppContext.listView.size() - 1);

			if (initialIndex >= AppContext.listView.size()) initialIndex = AppContext.listView.size() - 1;
			if (initialIndex >= 0)
			{
				AppContext.listView.setSelectedIndex(initialIndex, true);
			}
		}
	}

	/**
	 * Percent read at the page end, screenEnd*100/length, e.g. 2500 of 10000 gives 25. At end of
	 * book (screenEnd -1) or at 0 it shows 100, and larger values are clamped.
	 */
	private int getPercent() {
		int percent = screenEnd <= 0
		? 100 : (screenEnd * 100 / length);
		return percent > 100 ? 100 : percent;
	}

	/**
	 * Expands the status bar template from "infobar"; with no template it shows just the clock.
	 * The first 'A' is dropped unless auto scrolling, the percent goes in front of the first '%',
	 * and the first 't' becomes the time, e.g. "t %" at 14:05 and 25 percent gives "14:05 25%".
	 */
	private String formatInfoBar(String infoBarFmt)
	{
		if (infoBarFmt == null)
		{
			infoBarFmt = AppContext.readString("infobar");
		}
		if (infoBarFmt == null) {
			return getCurrentTimeText();
		}
		int at;
		if (autoScrolling == false && (at=infoBarFmt.indexOf('A'))!=-1) {
			infoBarFmt = infoBarFmt.substring(0, at) + infoBarFmt.substring(at+1);
		}
		if ((at=infoBarFmt.indexOf('%'))!=-1) {
			infoBarFmt = infoBarFmt.substring(0, at) + getPercent() + infoBarFmt.substring(at);
		}
		if ((at=infoBarFmt.indexOf('t'))!=-1) {
			infoBarFmt = infoBarFmt.substring(0, at) + getCurrentTimeText() + infoBarFmt.substring(at+1);
		}
		return infoBarFmt;
	}

	/**
	 * Formats the time as HH:MM, shifted by "timecomp" milliseconds. With "ampm" set, hours 13 to
	 * 23 become 1 to 11 while 0 and 12 stay, e.g. 13:07 gives "01:07".
	 */
	private static String getCurrentTimeText()
	{
		StringBuffer buffer = new StringBuffer();
		Calendar instance = Calendar.getInstance();
		int offsetMs = AppContext.readInt("timecomp", 0);
		if (offsetMs != 0)
		{
			instance.setTime(new Date(instance.getTime().getTime() + offsetMs));
		}
		int hour = instance.get(Calendar.HOUR_OF_DAY);
		if (hour > 12 && AppContext.readString("ampm") != null)
		{
			hour -= 12;
		}
		if (hour < 10) buffer.append('0');
		buffer.append(hour).append(':');
		int minute;
		if ((minute = instance.get(Calendar.MINUTE)) < 10)
		{
			buffer.append('0');
		}
		buffer.append(minute);
		return buffer.toString();
	}

	/**
	 * Reads size bytes of the book at offset fileStart into the buffer at bufStart and returns the
	 * count read. File books are read through FileLoader; a -1 result closes the book and opens
	 * the file browser. Resource books are stored as resources "/<prefix><n>", each half a buffer
	 * long, e.g. half 4096 and fileStart 8192 read resource 2. A full-buffer request also reads
	 * n+1 when n came back full, and any exception yields 0.
	 */
	private int loadChunk(int fileStart, int bufStart, int size)
	{
		int bytesRead = 0;
		// Any load changes the text, so the smooth scroll image must be rebuilt.
		offscreen = null;

		String fileName;
		if ((fileName = getSetting("file")) != null)
		{
			bytesRead = FileLoader.read(fileName, buffer, fileStart, bufStart, size);
			if (bytesRead == -1)
			{
				bookPrefix = null;
				FileManager.openPath(null);
				return -1;
			}
			if ("ucbe".equals(getSetting("enc")))
			{
				// Swapping on load keeps the buffer little endian whatever the file's byte order.
				swapByteOrder(bufStart, size);
			}
			if (AppContext.readString("fs_compress_paras") != null) {
				collapseBlanks(bufStart, bytesRead);
			}
		} else
		{
			try
			{
				int half = buffer.length >> 1;
				int chunkNo = fileStart / (half);
				InputStream resourceAsStream = getClass().getResourceAsStream("/" + bookPrefix + chunkNo);
				bytesRead = resourceAsStream.read(buffer, bufStart, half);
				if (size > half && bytesRead == half)
				{
					resourceAsStream.close();
					resourceAsStream = getClass().getResourceAsStream("/" + bookPrefix + (chunkNo + 1));
					bytesRead += resourceAsStream.read(buffer, bufStart + half, half);
				}
				resourceAsStream.close();
			} catch (Exception ex)
			{
				bytesRead = 0;
			}
		}
		return bytesRead;
	}

	/**
	 * o set position
	 * o load file range into buffer
	 * @param target - position (byte offset) after seek
	 */
	private synchronized void seekTo(int target)
	{
		// Clamps the target to [0, length-1] and rounds it down to even for two-byte text, e.g.
		// 1001 in an 800-byte UCS-2 book becomes 799 and then 798.
		if (target < 0)
			target = 0;
		else if (target >= length)
			target = length - 1;
		if (wideChars && (target % 2) == 1)
		{
			target--;
		}

		// bridgeJump means the window must move: the target lies before it, or lies so deep into
		// it that fewer than 2000 buffered bytes would follow while more of the book remains.
		boolean bridgeJump = false;
		boolean forward = target > position;
		if (bufferStart >= 0)
		{
			// check buffer is good
			if (target < bufferStart)
			{
				bridgeJump = true;
			} else
			{
				int jump = target - bufferStart; // forward jump, # of bytes
				if (jump + (length - target) > buffer.length)
				{
					bridgeJump = buffer.length - jump < 2000;
				}
			}
		}
		int fileStart = 0;
		int loadLength = 0;
		position = target;
		if (bufferStart < 0 || bridgeJump)
		{
			// paint shows the splash image while the load runs.
			rendering = true;
			repaint();
			serviceRepaints();

			int half = buffer.length >> 1;
			// Windows start on half-buffer boundaries, e.g. half 4096 and position 10000 give
			// chunkStart 8192.
			int chunkStart = position - (position % half);
			// If the new window is one half away from the old one, the shared half is moved and
			// only the other half is read. e.g. going forward from 4096 to 8192, book bytes 8192
			// to 12287 move from the back half to the front, and 12288 onwards is read into the
			// back.
			if (bufferStart >= 0 && (forward ? chunkStart - bufferStart : bufferStart - chunkStart) <= half)
			{
				// keep the half still needed and load the other one
				System.arraycopy(buffer, forward ? half : 0, buffer, forward ? 0 : half, half);
				loadChunk(chunkStart + (forward ? half : 0), forward ? half : 0, half);
				// fileStart and loadLength mark the buffer range just read, which the character
				// replacement below decodes.
				fileStart = forward ? half : 0;
				loadLength = half;
			} else
			{
				loadChunk(chunkStart, 0, half << 1);
				fileStart = 0;
				loadLength = half << 1;
			}
			bufferStart = chunkStart;
			rendering = false;
		}
		// Only a window that starts at the book's first byte can hold a byte order mark.
		if (loadLength > 0 && bufferStart == 0)
		{
			detectByteOrderMark();
		}
		// Character replacement applies only to freshly read one-byte file text, so bytes kept
		// from the old window are not decoded twice.
		if (loadLength > 0 && wideChars == false &&
				getSetting("file") != null &&
				 AppContext.readString("fs_charreplace") != null)
		{
			FileManager.decodeBytes(buffer, fileStart, loadLength);
		}
		// The layout sees the buffer from the page top to the book end, both given relative to
		// bufferStart.
		layout.setText(buffer, position - bufferStart, length - bufferStart, true, wideChars, lineBreak);
	}

	/**
	 * On a book's first load (position 0 and no stored "pos"), stores "pos", picks the encoding
	 * from a UTF-16 byte order mark or the global "enc" default, and switches lineBreak to '\r'
	 * when a second CR comes before the first LF. When the buffer starts with a byte order mark in
	 * either order, those two bytes are zeroed.
	 */
	private void detectByteOrderMark()
	{
		if (position == 0 && getSetting("pos") == null)
		{
			saveIntSetting("pos", 0);
			if (getSetting("file") != null)
			{
				String encodingGuess = null;
				// FF FE is the little-endian mark, stored as "", and FE FF the big-endian one,
				// stored as "ucbe".
				if (buffer[0] == -1 && buffer[1] == -2) encodingGuess = "";
				else if (buffer[1] == -1 && buffer[0] == -2) encodingGuess = "ucbe";
				if (encodingGuess == null)
				{
					encodingGuess = AppContext.readString("enc");
				}
				setEncoding(encodingGuess);
				// detect line break: two CRs before the first LF
				int curByte = 0, prevByte = 0, scanEnd = buffer.length - 2;
				for (int scan = 0; scan < scanEnd; scan++)
				{
					// In two-byte text, a unit whose high byte is non-zero is skipped; otherwise
					// the low byte read one step earlier is tested.
					if (wideChars && (scan % 2 != 0))
					{
						if (buffer[scan] != 0)
							continue;
					} else
					{
						curByte = 0xff & buffer[scan];
						if (wideChars) continue;
					}
					if (curByte == '\n')
					{
						break;
					}
					if (curByte == '\r')
					{
						// prevByte only records that one CR was seen, so the CRs need not be
						// adjacent; an LF first keeps the default.
						if (prevByte != 0)
						{
							lineBreak = '\r';
							saveIntSetting("lb", lineBreak);
							break;
						}
						prevByte = 1;
					}
				}
			}
		}
		if ((buffer[0] == -1 && buffer[1] == -2) ||
				(buffer[0] == -2 && buffer[1] == -1))
		{
			buffer[0] = buffer[1] = 0;
		}
	}

	/**
	 * Draws the screen. With no book it shows a centred notice, while loading the splash image,
	 * and while the unlock knob is dragged only the slider. Otherwise it draws the page, menu or
	 * dialog text and then the bar chosen by barType. In reading mode the drawing time is stored
	 * under a "pt_" key.
	 */
	public final void paint(final Graphics graphics)
	{
		long now = System.currentTimeMillis();
		String perfKey = "pt_normal";
		// The renderer takes the canvas size and rotation before any coordinates below are used.
		TextRenderer.initCanvas(this);

		TextRenderer.applyRotation();
		if (bookPrefix == null)
		{
			graphics.drawString("(c) Sample Vendor", TextRenderer.canvasWidth >> 1, TextRenderer.canvasHeight >> 1,
					Graphics.HCENTER | Graphics.BASELINE);
		} else if (rendering && AppContext.splashImage != null)
		{
			graphics.drawImage(AppContext.splashImage, TextRenderer.canvasWidth >> 1, TextRenderer.canvasHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
		} else if (FeatureFlags.touch && mode == 3 && dialogType == 2 && dragging)
		{
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			drawUnlockSlider(graphics);
		} else
		{
			char[] message = null;
			int barType = 3; // 3-none,2-text,1-horizontal,0-vertical,4-message
			String infoBarFormat = null; // 2-status bar content
			// The info dialog uses the text bar with an empty template, so the bar holds only the
			// progress line.
			if (mode == 3 && dialogType == 1)
			{
				barType = 2;
				infoBarFormat = "";
			} else if (messageUntil != 0)
			{
				barType = 4;
				message = toCharBuffer(this.message);
				if (messageSticky == false && mode == 2)
				{
					// on the menu the message is painted alone
					layout.drawDecorated(graphics, message, 0, message.length, 0, TextRenderer.rotatedHeight - layout.totalHeight - 3,
							TextRenderer.rotatedWidth, layout.totalHeight + 3, 13);
					return;
				}
			} else if (mode == 2)
			{
				// menu - hide bar
				barType = 3;
			} else if (mode == 0 && (keyHeld || AppContext.readString("sbhide") == null))
			{
				// While reading, "sbpos" picks the bar layout; "sbhide" hides it unless command
				// 107 has set keyHeld.
				barType = AppContext.readInt("sbpos", 0);
			}

			int barHeight = 0;
			areaWidth = TextRenderer.rotatedWidth;
			areaHeight = TextRenderer.rotatedHeight;
			// A vertical bar takes 2 pixels of width, a horizontal one 2 of height, a text bar one
			// line (8 pixels for the "-" template), and a message a line plus 2.
			if (barType == 0)
			{
				areaWidth -= 2; // spacing + bar
			} else if (barType == 1)
			{
				barHeight = 2;
			} else if (barType == 2)
			{
				barHeight = layout.lineHeight;
				if (infoBarFormat == null)
					infoBarFormat = AppContext.readString("infobar");
				if ("-".equals(infoBarFormat)) {
					barHeight = 8;
				}
			} else if (barType == 4)
			{
				barHeight = layout.lineHeight + 2;
			}
			areaHeight -= barHeight;

			// clean is false only while smooth scrolling the page, where the shifted image is
			// drawn over the last frame instead of a cleared screen.
			boolean clean = (mode == 0 && autoScrolling && autoScrollType == 2) == false;
			long time;
			// On a type 1 ticker repaint only a red line is drawn at the right edge. Its length
			// grows with the elapsed share of the interval, e.g. a quarter of the height after a
			// quarter of it.
			if (autoScrolling && flashPending && autoScrollType == 1)
			{
				flashPending = false;
				if ((time = System.currentTimeMillis()) > autoScrollStart && time < autoScrollDeadline)
				{
					// only draw the auto scroll progress line
					graphics.setColor(0xff0000);
					graphics.drawLine(TextRenderer.canvasWidth - 1, 0, TextRenderer.canvasWidth - 1, (int) (TextRenderer.canvasHeight * (time - autoScrollStart) / (autoScrollDeadline - autoScrollStart)));
					return;
				}
			}

			if (clean != false)
			{
				graphics.setColor(layout.altColor);
				graphics.fillRect(0, 0, TextRenderer.canvasWidth, TextRenderer.canvasHeight);
			}

			graphics.setColor(layout.textColor);
			graphics.setClip(TextRenderer.marginLeft, TextRenderer.marginTop, TextRenderer.contentWidth, TextRenderer.contentHeight);

			if (mode == 2)
			{
				MenuData.drawMenu(layout, graphics, bookPrefix);
			} else if (mode == 0 && autoScrolling && autoScrollType == 2)
			{
				// smooth scrolling: page is rendered once into the offscreen image and shifted by pixels
				if (offscreen == null)
				{
					offscreen = Image.createImage(TextRenderer.canvasWidth, TextRenderer.canvasHeight);
					smoothOffset = -1;
				} else if (smoothOffset == layout.totalHeight - 1)
				{
					// After a full line less one pixel of shift, the page advances one line and
					// the image is rebuilt.
					seekToMark(false);
					smoothOffset = -1;
				}
				perfKey = "pt_smooth_1";
				Graphics offGraphics = offscreen.getGraphics();
				if (smoothOffset == -1)
				{
					offGraphics.setColor(layout.altColor);
					offGraphics.fillRect(0, 0, TextRenderer.canvasWidth, TextRenderer.canvasHeight);
					offGraphics.setColor(layout.textColor);
					drawLines(offGraphics, false);
					perfKey = "pt_smooth_buf";
				}
				smoothOffset++;
				graphics.setColor(layout.altColor);
				// Rotations 1 and 2 shift the image sideways instead of up, and the band uncovered
				// by the shift is filled with the background colour.
				if (TextRenderer.rotation == 0)
				{
					graphics.drawImage(offscreen, TextRenderer.marginLeft, TextRenderer.marginTop - smoothOffset, Graphics.TOP | Graphics.LEFT);
					if (smoothOffset > 0)
						graphics.fillRect(TextRenderer.marginLeft, TextRenderer.marginTop - smoothOffset + areaHeight, TextRenderer.rotatedWidth, smoothOffset);
				} else if (TextRenderer.rotation == 1)
				{
					graphics.drawImage(offscreen, TextRenderer.canvasWidth + smoothOffset, TextRenderer.marginTop, Graphics.TOP | Graphics.RIGHT);
					if (smoothOffset > 0)
						graphics.fillRect(TextRenderer.canvasWidth - TextRenderer.marginRight - areaHeight, TextRenderer.marginTop, smoothOffset, TextRenderer.rotatedWidth);
				} else if (TextRenderer.rotation == 2)
				{
					graphics.drawImage(offscreen, TextRenderer.marginLeft - smoothOffset, TextRenderer.marginTop, Graphics.TOP | Graphics.LEFT);
					if (smoothOffset > 0)
						graphics.fillRect(TextRenderer.marginLeft + areaHeight - smoothOffset, TextRenderer.marginTop, smoothOffset, TextRenderer.rotatedWidth);
				}
				graphics.setColor(layout.textColor);
				graphics.translate(TextRenderer.marginLeft, TextRenderer.marginTop);
				// Laying the lines out again with the shift draws only the lines from yLimit down
				// over the image, filling the band at the bottom, and updates the page bounds.
				drawLines(graphics, true);
			} else
			{
				graphics.translate(TextRenderer.marginLeft, TextRenderer.marginTop);
				drawLines(graphics, false);
			}
			graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
			TextRenderer.resetClip(graphics);

			if (FeatureFlags.touch && mode == 3)
			{
				if (dialogType == 3 || dialogType == 0 || dialogType == 4)
				{
					drawOverlay(graphics);
				} else if (dialogType == 2)
				{
					drawUnlockSlider(graphics);
				}
			}

			int cur = position;
			int total = length;
			if (barType == 0)
			{
				// The bars scale position over length, e.g. 2500 of 10000 on a 320-pixel height
				// fills 80 pixels.
				TextRenderer.drawBox(graphics, TextRenderer.rotatedWidth - 1, 0, 1, TextRenderer.rotatedHeight * cur / total, 8);
			} else if (barType == 1)
			{
				TextRenderer.drawBox(graphics, 0, TextRenderer.rotatedHeight - 1, TextRenderer.rotatedWidth * cur / total, 1, 8);
			} else if (barType == 4)
			{
				TextRenderer.drawBox(graphics, 0, TextRenderer.rotatedHeight - barHeight, TextRenderer.rotatedWidth, barHeight, 4);
				layout.drawChars(graphics, message, 0, message.length, 1, areaHeight + 1);
			} else if (barType == 2)
			{
				int barLeft = 0, barRight = 0, infoTokenEnd;
				char[] infoText = (infoBarFormat = formatInfoBar(infoBarFormat)).toCharArray();
				// text after '-' is right aligned
				if ((infoTokenEnd = infoBarFormat.indexOf('-')) == -1)
				{
					infoTokenEnd = infoText.length;
				} else
				{
					// The right part is everything after the first '-'.
					barRight = layout.measureChars(infoText, infoTokenEnd + 1, infoText.length - 1 - infoTokenEnd);
				}
				if ((barLeft = layout.measureChars(infoText, 0, infoTokenEnd)) > 0)
				{
					layout.drawChars(graphics, infoText, 0, infoTokenEnd, 0, areaHeight);
				}
				if (barRight > 0)
				{
					layout.drawChars(graphics, infoText, infoTokenEnd + 1, infoText.length - 1 - infoTokenEnd,
							TextRenderer.rotatedWidth - barRight, areaHeight);
				}
				if (messageUntil == 0 || mode != 2)
				{
					TextRenderer.resetClip(graphics);
					// Leaves a one-pixel gap between the text and the progress bar on each side.
					if (barLeft > 0) barLeft++;
					if (barRight > 0) barRight++;
					int progressWidth = TextRenderer.rotatedWidth - barLeft - barRight - 1;
					int progressHeight = 6;
					int top = TextRenderer.rotatedHeight - barHeight;
					// At end of book (screenEnd -1) the progress bar is drawn full.
					int progress = screenEnd >= 0 ? cur : total;
					graphics.setColor(layout.textColor);
					TextRenderer.drawProgress(graphics, barLeft, top + (barHeight - progressHeight) / 2, progressWidth,
							progressHeight, progress, total);
				}
			}
			if (mode == 0)
			{
				long time2 = System.currentTimeMillis();
				AppContext.putString(perfKey, "" + (time2 - now));
			}
		}
	}

	/**
	 * Ticker loop that acts only while the canvas is shown. On the key lock it refreshes the clock
	 * every 3 s. While reading it applies the idle action after "idle_time" minutes, expires
	 * messages, repeats held scroll keys after "contscroll_start" ms, and steps auto scrolling.
	 */
	public final void run()
	{
		int contScrollStart = AppContext.readInt("contscroll_start", 500);
		while (thread != null)
		{
			long interval = 300;
			if (isShown())
			{
				long now = System.currentTimeMillis();
				if (this.mode == 3 && dialogType == 2)
				{
					// lastInputTime doubles as the refresh timer here, so the clock redraws every
					// 3 s.
					if (now - lastInputTime > 3000)
					{
						lastInputTime = now;
						openDialog(buildKeyLockText(), 2, false);
						repaint();
					}
				} else if (this.mode == 0)
				{
					// idle
					String idleAction = AppContext.readString("idle_action");
					// e.g. the default idle_time of 30 means 1,800,000 ms without input.
					if (idleAction != null && now - lastInputTime > AppContext.readInt("idle_time", 30) * 60 * 1000)
					{
						if ("exit".equals(idleAction))
							AppContext.exitApp();
						else if ("off".equals(idleAction))
							viewMode = 1;
					}
					// showMessage sets messageUntil two ticks ahead, so a message lasts two to
					// three ticks.
					if (messageUntil > 0 && messageUntil < tickCount)
					{
						messageUntil = 0;
						repaint();
					}

					if (autoScrolling == false && repeatAction != 0)
					{
						if (lastInputTime + contScrollStart < now)
						{
							scrollByKey(repeatAction);
							repaint();
						}
					} else if (autoScrolling)
					{
						if (now > autoScrollDeadline || autoScrollType == 2)
						{
							// Type 1 waits the whole interval per page, type 0 splits it over the
							// lines on screen, and type 2 splits it further over the pixels of a
							// line, which also becomes the sleep. e.g. 10000 ms with 10 lines of
							// 20 pixels gives 1000 ms per line or 50 ms per pixel.
							int lineCount = areaHeight / layout.totalHeight;
							autoScrollStart = now;
							autoScrollDeadline = autoScrollType == 1 ?
									autoScrollInterval : (autoScrollInterval / lineCount);
							if (autoScrollType == 2)
							{
								interval = autoScrollDeadline /= layout.totalHeight;
							}
							autoScrollDeadline += now;
							if (autoScrollType != 2)
							{
								// Type 1 moves a page and type 0 a line; type 2 moves inside paint
								// instead.
								seekToMark(autoScrollType == 1);
							}
							repaint();
						} else if (autoScrollType == 1 && AppContext.readString("as_ticker") != null)
						{
							flashPending = true;
							repaint();
							serviceRepaints();
						}
					}
				}
			}
			try
			{
				Thread.sleep(interval);
			} catch (Exception ex) {}

			tickCount++;
		}
	}

	/**
	 * Shows a 50-char text box with OK and Back sent to commandAction, and records kind in
	 * textBoxKind. A null initial text becomes "0" for numeric boxes and "" otherwise.
	 */
	private TextBox createTextBox(String title, String str, int allow, int kind)
	{
		str = str == null ? (((allow & TextField.NUMERIC) != 0) ? "0" : "") : str;
		TextBox edit = new TextBox(title, str, 50, allow);
		edit.addCommand(AppContext.okCommand);
		edit.addCommand(AppContext.backCommand);
		edit.setCommandListener(this);
		textBoxKind = kind;

		AppContext.display.setCurrent(edit);
		return edit;
	}

	public final void vibrate()
	{
		vibrateFor(AppContext.readInt("viblen", 0));
	}

	/**
	 * A length of zero or less does not vibrate.
	 */
	private static void vibrateFor(int vibLen)
	{
		if (vibLen <= 0)
			return;
		AppContext.display.vibrate(vibLen);
	}

	/**
	 * Touch overlays. Type 3 draws a dotted 3×3 grid of tap zones, with its columns stopping above
	 * the footer. Type 4 labels each zone with its action from "tz.<x>.<y>", where the first index
	 * is horizontal. Types 0, 3 and 4 all end with the footer line.
	 */
	private void drawOverlay(Graphics g)
	{
		g.setColor(layout.textColor);
		if (dialogType == 3)
		{
			g.setStrokeStyle(Graphics.DOTTED);
			// The loop bodies increment first, so the lines fall at one third and two thirds.
			for (int gline = 0; gline < 2;)
				TextRenderer.drawBox(g, 0, (++gline) * TextRenderer.rotatedHeight / 3, TextRenderer.rotatedWidth, 1, 8);
			for (int fn = 0; fn < 2;)
				TextRenderer.drawBox(g, (++fn) * TextRenderer.rotatedWidth / 3, 0, 1, TextRenderer.rotatedHeight - layout.totalHeight - 2, 8);
			g.setStrokeStyle(Graphics.SOLID);
		} else if (dialogType == 4)
		{
			for (int row = 0; row < 3; row++)
			{
				for (int column = 0; column < 3; column++)
				{
					char[] rowdata = null;
					String value;
					if ((value = AppContext.readString("tz." + row + "." + column)) != null)
					{
						rowdata = toCharBuffer(keyLabel(value));
					}
					layout.drawDecorated(g, rowdata, 0, rowdata == null  ? 0 : rowdata.length,
							TextRenderer.rotatedWidth / 3 * row, TextRenderer.rotatedHeight / 3 * column,
							TextRenderer.rotatedWidth / 3 - 1, TextRenderer.rotatedHeight / 3
							- ((column < 2) ? 1 : (layout.totalHeight + 3)), 13);
					TextRenderer.resetClip(g);
				}
			}
		}
		char[] footer = toCharBuffer(Strings.footerText);
		layout.drawDecorated(g, footer, 0, footer.length,
				0, TextRenderer.rotatedHeight - layout.totalHeight - 3,
				TextRenderer.rotatedWidth, layout.totalHeight + 3, 13);
	}

	/**
	 * Draws a bevelled track 80% wide and a fifth high near the bottom, e.g. 192×64 at (24, 232)
	 * on a 240×320 screen, and stores its inner rectangle for hit tests. The square knob sits at
	 * the left, at dragOffset while dragged, or green at the right end; state 3 hides it.
	 */
	private void drawUnlockSlider(Graphics g)
	{
		int panelWidth = TextRenderer.rotatedWidth * 8 / 10;
		int panelHeight = TextRenderer.rotatedHeight / 5;
		int left = (TextRenderer.rotatedWidth - panelWidth) / 2;
		int top = TextRenderer.rotatedHeight - panelHeight - left;

		dragX = left + 2;
		dragY = top + 2;
		dragWidth = panelWidth - 4;
		dragHeight = panelHeight - 4;

		g.setColor(0);
		TextRenderer.drawBox(g, left, top, panelWidth, panelHeight, 2);
		g.setColor(0xc0c0c0);
		TextRenderer.drawBox(g, left + panelWidth - 1, top + 1, 1, panelHeight - 2, 8);
		TextRenderer.drawBox(g, left + 1, top + panelHeight - 1, panelWidth - 2, 1, 8);
		g.setColor(0x808080);
		TextRenderer.drawBox(g, left + 1, top + 1, panelWidth - 2, panelHeight - 2, 1);
		if (dragState != 3)
		{
			int sliderColor = 0xd0d0d0;
			int knobOffset = 0;
			if (dragState == 1)
			{
				knobOffset = dragOffset;
				sliderColor = 0xffffff;
			} else if (dragState == 2)
			{
				knobOffset = panelWidth - panelHeight - 1;
				sliderColor = 0xff00;
			}
			g.setColor(sliderColor);
			TextRenderer.drawBox(g, left + 2 + knobOffset, top + 2, panelHeight - 4, panelHeight - 4, 1);
		}
	}

	/**
	 * Maps the raw point through the current rotation before handling it as a tap.
	 */
	public final void pointerPressed(int x, int y)
	{
		if (vibrateLength > 0) vibrateFor(vibrateLength);
		TextRenderer.mapPoint(x, y, false);
		handleTap(TextRenderer.mappedPoint[0] - TextRenderer.offsetX, TextRenderer.mappedPoint[1] - TextRenderer.offsetY);
	}

	/**
	 * Moves the unlock knob while the drag stays on the track, clamped to [0,
	 * dragWidth-dragHeight], e.g. 0 to 128 for a 188-wide, 60-high track. Reaching the end sets
	 * state 2, and leaving the track sets state 3 until release.
	 */
	public final void pointerDragged(int x, int y)
	{
		int tapX, tapY;
		TextRenderer.mapPoint(x, y, false);
		tapX = TextRenderer.mappedPoint[0] - TextRenderer.offsetX;
		tapY = TextRenderer.mappedPoint[1] - TextRenderer.offsetY;
		if (mode == 3 && dialogType == 2 && dragging && dragState != 3)
		{
			if (tapX >= dragX && tapX < dragX + dragWidth && tapY >= dragY && tapY < dragY + dragHeight)
			{
				dragOffset = tapX - dragX - grabOffset;
				if (dragOffset < 0)
				{
					dragOffset = 0;
				} else if (dragOffset + dragHeight > dragWidth)
				{
					dragOffset = dragWidth - dragHeight;
				}
				dragState = (dragOffset < dragWidth - dragHeight) ? 1 : 2;
			} else
			{
				dragState = 3;
			}
			repaint();
		}
	}

	/**
	 * Routes a tap. On the key lock only a press on the knob starts a drag. In the menu,
	 * MenuData's hit code 255 closes and 254 returns to the main menu. The binding dialog binds
	 * the tapped cell to pendingAction, other dialogs close, and while reading the tapped cell's
	 * "tz.x.y" verb runs.
	 */
	private void handleTap(int tapX, int tapY)
	{
		resetIdleTimer();
		if (mode == 3 && dialogType == 2)
		{
			if (dragging == false && tapX >= dragX && tapX < dragX + dragHeight &&
					tapY >= dragY && tapY < dragY + dragHeight)
			{
				dragOffset = 0;
				grabOffset = tapX - dragX;
				dragging = true;
				dragState = 1;
				repaint();
			}
			return;

		}
		dragging = false;
		if (mode == 2)
		{
			if (tapY < 0)
			{
				return;
			}
			int hit = MenuData.hitTest(tapX, tapY);
			if (hit == 255)
			{
				closeDialog();
			} else if (hit == 254)
			{
				openMenu(0);
			} else
			{
				handleMenuCode(hit);
				repaint();
			}
		} else if (mode == 3)
		{
			if (dialogType == 0 || dialogType == 4 || dialogType == 1)
			{
				closeDialog();
			} else if (dialogType == 3)
			{
				if (tapY < TextRenderer.rotatedHeight - layout.totalHeight - 3)
				{
					if (tapX < 0)
						tapX = 0;
					if (tapY < 0)
						tapY = 0;
					// e.g. on a 240-wide screen a tap at x 170 falls in column 2.
					int cellX = tapX / (TextRenderer.rotatedWidth / 3);
					int cellY = tapY / (TextRenderer.rotatedHeight / 3);
					showMessage(Strings.processingMessage);
					setKeyBinding("tz." + cellX + "." + cellY, pendingAction);
				}
				closeDialog();
			}
		} else if (mode == 0)
		{
			if (tapX < 0)
			{
				tapX = 0;
			}
			if (tapY < 0)
			{
				tapY = 0;
			}
			int cellX = tapX / (TextRenderer.rotatedWidth / 3);
			int cellY = tapY / (TextRenderer.rotatedHeight / 3);
			String value;
			if ((value = AppContext.readString("tz." + cellX + "." + cellY)) != null) {
				handleAction(value);
			}
		}
	}

	/**
	 * Releasing with the knob at the end unlocks; otherwise the knob springs back. Outside the key
	 * lock a release is handled as a key release.
	 */
	public final void pointerReleased(int x, int y)
	{
		if (mode == 3 && dialogType == 2)
		{
			if (dragging)
			{
				dragging = false;
				if (dragState == 2)
				{
					closeDialog();
				} else
				{
					repaint();
				}
				dragState = 0;
			}
		} else
		{
			keyReleased(0);
		}
	}

	public final void hideNotify()
	{
		// stop repeating
		repeatAction = 0;
	}

	/**
	 * Stops repeat scrolling, closes a dialog flagged to close on release, and hides a bar that
	 * keyHeld was forcing.
	 */
	public final void keyReleased(int keyCode)
	{
		repeatAction = 0;
		if (mode == 3 && pendingClose)
		{
			closeDialog();
		} else if (keyHeld)
		{
			keyHeld = false;
			repaint();
		}
		resetIdleTimer();
	}

	/**
	 * Clock, lock notice and the unlock digits typed so far plus a cursor, e.g. "12_" after typing
	 * 1 and 2.
	 */
	private String buildKeyLockText()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(getCurrentTimeText()).append('\n');
		buffer.append(Strings.keysLockedText).append('\n');
		if (digitProgress == 1)
		{
			buffer.append("1");
		} else if (digitProgress == 2)
		{
			buffer.append("12");
		}
		return buffer.append("_\n").toString();
	}

	/**
	 * Every key resets the idle timer and clears the message. In dialogs it records a binding,
	 * advances the unlock sequence or shows the key code. Otherwise it maps the key to an index
	 * into chars: the menu runs that index, and while reading a verb is looked up, with
	 * "as_verb.<index>" during auto scrolling taking precedence over "codeverb.<code>" and
	 * "keyverb.<index>" as the fallback.
	 */
	public final void keyPressed(int keyCode)
	{
		resetIdleTimer();
		messageUntil = 0;
		int action = 0;
		try {
			// getGameAction may throw for codes the device does not map, and action then stays 0.
			action = getGameAction(keyCode);
		} catch (Exception e) {}

		// key index: 0-9 digits, 10 '*', 11 '#', 12..16 the game actions FIRE, UP, DOWN, LEFT, RIGHT as the reader sees them
		String chars = TextRenderer.rotation == 0 ? "0123456789*#\10\1\6\2\5" :
			TextRenderer.rotation == 1 ? "0123456789*#\10\5\2\1\6" : "0123456789*#\10\2\5\6\1";

		if (mode == 3)
		{
			if (dialogType == 3)
			{
				boolean digit = (keyCode >= '0' && keyCode <= '9') || keyCode == '*' || keyCode == '#';
				if (action == Canvas.FIRE)
				{
					closeDialog();
				} else if (digit == false && action != 0 && (action <= Canvas.FIRE))
				{
					// A game key other than a digit cannot be bound, so the prompt is shown again.
					openDialog(Strings.promptHeader + '\n' + Strings.promptFooter + '\n', 3, false);
				} else
				{
					String keyVerbCode;
					if (digit)
					{
						// Digits, '*' and '#' bind by key index; other keys bind by raw key code.
						int keyIndex = chars.indexOf(keyCode);
						keyVerbCode = "keyverb." + keyIndex;
					} else {
						keyVerbCode = "codeverb." + keyCode;
					}
					setKeyBinding(keyVerbCode, pendingAction);
					closeDialog();
				}
			} else if (dialogType == 2)
			{
				// typing 1, 2, 3 unlocks
				if (keyCode - '1' == digitProgress)
				{
					// keyCode - '1' equals digitProgress only for the next digit in order, e.g.
					// after "1" only '2' advances, and any other key starts over.
					digitProgress++;
				} else {
					digitProgress = 0;
				}
				if (digitProgress == 3)
				{
					closeDialog();
					// With a password set, unlocking leads straight to the password box.
					if (AppContext.readString("password") != null)
					{
						showPasswordInput();
					}
				} else
				{
					openDialog(buildKeyLockText(), 2, false);
					if (AppContext.readString("keylock_dim") != null) {}
				}
			} else if (dialogType == 0)
			{
				if (keyCode == '#')
				{
					closeDialog();
				} else
				{
					openDialog(Strings.keyCodeLabel + keyCode + '\n' + Strings.keyCodeFooter, 0, false);
				}
			} else
			{
				closeDialog();
			}
			repaint();
		} else
		{
			keyHeld = false;
			if ((keyCode >= '0' && keyCode <= '9') || keyCode == '#' || keyCode == '*')
			{
				// Number keys count as themselves when "numkeys" is set, when they are not game
				// keys, or when their action is above FIRE.
				if ((AppContext.readString("numkeys") != null) ||
						action == 0 || action > 8)
				{
					action = keyCode;
				}
			}
			// In the menu, digits index 0 to 9 directly, so '5' gives 5. Elsewhere chars maps
			// digits and game actions to 0 to 16, and an unlisted key gives -1.
			int keyIndex = ((mode == 2 && action >= '0' && action <= '9') ? "0123456789" : chars).indexOf(action);
			String command = AppContext.readString("codeverb." + keyCode);
			if (mode == 2)
			{
				if ("closemenu".equals(command)) {
					closeDialog();
				} else {
					if ("select".equals(command) || "selectlast".equals(command)) {
						// Keys bound to select act as FIRE (index 12) inside the menu.
						keyIndex = 12;
					}
					handleMenuCode(keyIndex);
				}
				repaint();
			} else
			{
				String asVerb;
				if (autoScrolling && (asVerb = AppContext.readString("as_verb." + keyIndex)) != null) {
					command = asVerb;
				}
				if (command == null) {
					command = AppContext.readString("keyverb." + keyIndex);
				}
				handleAction(command);
			}
		}
	}

	/**
	 * Stores a binding. The first time a key is bound, its prior value is saved under
	 * "origkey.<key>" ("none" when unset) so command 131 can restore it.
	 */
	private static void setKeyBinding(String key, String value)
	{
		if (AppContext.readString("origkey." + key) == null)
		{
			String v = AppContext.readString(key);
			AppContext.putString("origkey." + key, v != null ? v : "none");
		}
		AppContext.putString(key, value);
	}

	/**
	 * Runs a verb. "item.<code>" runs a menu command. up, down, pgup and pgdn go through
	 * scrollByKey and repeat while held when "contscroll" is set. select and selectlast open the
	 * menu. Other verbs only repaint, and a null verb does nothing.
	 */
	private void handleAction(String value)
	{
		if (value != null) {
			int repeatValue = 0;
			boolean doRepaint = true;
			if (value.startsWith("item."))
			{
				int itemCode = Integer.parseInt(value.substring(5));
				if (itemCode == 118 &&
						autoScrolling && autoScrollType == 2) {
					// dont repaint screen (smooth scroll)
					doRepaint = false;
				}
				openMenuItem(itemCode);
			} else if (value.equals("up"))
			{
				repeatValue = 1;
			} else if (value.equals("down"))
			{
				repeatValue = 2;
			} else if (value.equals("pgup"))
			{
				repeatValue = 3;
			} else if (value.equals("pgdn"))
			{
				repeatValue = 4;
			} else if (value.equals("select") ||
					 value.equals("selectlast"))
			{
				// selectlast opens menu -2 and select opens menu 0; setting "sel_openlast" swaps
				// the two.
				openMenu(value.equals("selectlast") !=
					(AppContext.readString("sel_openlast") != null)
					? -2 : 0);
			}

			if (repeatValue != 0)
			{
				if (AppContext.readString("contscroll") != null)
				{
					repeatAction = repeatValue;
				}
				scrollByKey(repeatValue);
			} else
			{
				repeatAction = 0;
			}

			if (doRepaint != false) {
				repaint();
			}
		}
	}

	/**
	 * Records the input time and restarts the auto scroll countdown with the same step length that
	 * run computes.
	 */
	private void resetIdleTimer()
	{
		lastInputTime = System.currentTimeMillis();
		if (autoScrolling != false)
		{
			autoScrollStart = lastInputTime;
			autoScrollDeadline = autoScrollType == 1 ? autoScrollInterval : autoScrollInterval / (areaHeight / layout.totalHeight);
			if (autoScrollType == 2)
				autoScrollDeadline /= layout.totalHeight;
			autoScrollDeadline += lastInputTime;
		}
	}

	/**
	 * Actions 1 and 3 go back a line or a page through scrollByPage, and 2 and 4 go forward to
	 * screenStart or screenEnd; "inv_scrollby" swaps line and page.
	 */
	private synchronized void scrollByKey(int action)
	{
		smoothOffset = -1;

		if (action == 1 || action == 3)
		{
			scrollByPage(action == 3 ^ AppContext.readString("inv_scrollby") != null);
		} else
		{
			seekToMark(action == 4 ^ AppContext.readString("inv_scrollby") != null);
		}
	}

	/**
	 * The flag chooses a screen's worth of lines over one line; the direction is always backward.
	 * It seeks 2000 bytes back, lays out lines until one holds the old position while keeping the
	 * latest line starts in a ring, and seeks to the start that many lines earlier.
	 */
	private void scrollByPage(boolean forward)
	{
		if (position > 0)
		{
			// At the book start there is nothing above to scroll to.
			int lines = 1;
			if (forward)
			{
				lines = areaHeight / layout.totalHeight;
				// add extra line if substantial part
				if (AppContext.readString("incbotln") != null && areaHeight % layout.totalHeight != 0)
					lines++;
				// scroll one line less (overlapping)
				if (AppContext.readString("spareline") != null)
					lines--;
			}
			int oldPos = position;
			int linePos;
			// lay out from at least 2K back, remembering the last line starts
			seekTo(position - 2000);
			int[] starts = new int[lines];
			int ringIdx = 0, wrapped = 0;
			while (true)
			{
				// linePos is the book offset of the line about to be laid out.
				linePos = layout.offset + bufferStart;
				layout.layoutLine(areaWidth);
				if (layout.offset + bufferStart > oldPos)
				{
					// The line just laid out holds oldPos, so the ring entry that many places back
					// is the target, e.g. with 1 line the previous line's start.
					linePos = ringIdx - lines;
					if (linePos < 0)
					{
						// If the ring never filled, the earliest line start found is used.
						linePos = wrapped != 0 ? starts.length + linePos : 0;
					}
					int target = starts[linePos];
					System.gc();
					seekTo(target);
					return;
				}
				if (ringIdx >= starts.length)
				{
					wrapped = 1;
					ringIdx = 0;
				}
				starts[ringIdx++] = linePos;
			}
		}
	}

	/**
	 * Page down seeks to screenEnd and line down to screenStart, both from the last drawLines;
	 * nothing moves once the book end is on screen.
	 */
	private void seekToMark(boolean forward)
	{
		if (screenEnd != -1)	// text left
		{
			seekTo(forward ? screenEnd : screenStart);
		}
	}

	/**
	 * called before every switch to or from the menu or a dialog
	 * @param forClearPage
	 */
	private void applyFontSettings(boolean forClearPage)
	{
		// Entering or leaving the menu with a separate "menufont" loads that font for the menu and
		// the book's "font" again for the page. The choice reads mode, so it must be called before
		// mode changes.
		if (forClearPage && inItemMenu == false)
		{
			int menuFontVal;
			if ((menuFontVal = AppContext.readInt("menufont", -1)) != -1)
			{
				int oldFont = AppContext.toInt(getSetting("font"), 0);
				if (menuFontVal != oldFont)
				{
					layout.loadFont(mode == 2 ? (oldFont) : (menuFontVal));
				}
			}
		}
		// The layout options are read again on every switch, so edited settings apply to the next
		// page or menu.
		layout.minWordLength = AppContext.readInt("tibrcnt", 2);
		layout.hyphenate = AppContext.readString("hyphen") != null;
		layout.trimSpaces = AppContext.readString("justify") != null;
	}

	/**
	 * Text of the page's first line, up to 30 chars and stopping at CR or LF, decoded through the
	 * active char map or as little-endian UCS-2. It is empty when no second line start is known.
	 */
	private String currentLineText()
	{
		char[] charMap = TextRenderer.charMap;
		if (TextRenderer.altCharMap != null)
			charMap = TextRenderer.altCharMap;
		String result = "";
		int offs, chlen;
		if ((offs = position - bufferStart) >= 0 && (chlen = screenStart - position) > 0)
		{
			int bufIdx = 0;
			if (chlen > 30)
				chlen = 30;
			char[] line = new char[chlen];
			while (chlen-- > 0)
			{
				int c = ((wideChars) ?  ((buffer[offs] & 0xff) |
						((0xff & buffer[offs + 1]) << 8))
						: charMap[0xff & buffer[offs]]);
				if (wideChars) offs++;
				if (c == '\n' || c == '\r')
				{
					break;
				}
				line[bufIdx] = (char) c;
				offs++;
				bufIdx++;
			}
			result = new String(line, 0, bufIdx);
		}
		return result;
	}

	/**
	 * Converts the string to the chars the current font draws
	 * @param str
	 * @return null for a null string
	 */
	private char[] toCharBuffer(String str)
	{
		// With a Unicode font (charWidths[0] is 1) the string is used as is; otherwise each char
		// becomes its index in the font's map.
		char[] charBuf = null;
		if (str != null)
		{
			if (layout.charWidths[0] == 1)
			{
				charBuf = str.toCharArray();
			} else
			{
				byte[] bytes = new byte[str.length() * 2];
				// with a char the map lacks each char takes two bytes, and its low byte is drawn
				int step = encodeChars(str, bytes, 0, false) ? 2 : 1;
				charBuf = new char[str.length()];
				for (int idx = 0; idx < charBuf.length; idx++)
				{
					charBuf[idx] = (char) (0xff & bytes[idx * step]);
				}
			}
		}
		return charBuf;
	}

	/**
	 * Encodes the text with the char map; falls back to two bytes per char
	 * @return true if the text was stored as two bytes per char
	 */
	private static boolean encodeChars(String text, byte[] buffer, int position, boolean useAlt)
	{
		// The char map turned into a string lets indexOf find each char's byte code, e.g. a char
		// at index 65 of the map is stored as byte 65.
		String table = new String(useAlt && TextRenderer.altCharMap != null ? TextRenderer.altCharMap : TextRenderer.charMap);
		// The first char the map lacks discards the one-byte output and rewrites the whole text as
		// low byte then high byte pairs, so buffer needs room for twice the text.
		for (int ci = 0; ci < text.length(); ci++)
		{
			int idx;
			if ((idx = table.indexOf(text.charAt(ci))) < 0)
			{
				position -= ci; // the two-byte text starts where the one-byte text did
				for (int cj = 0; cj < text.length(); cj++)
				{
					buffer[position++] = (byte) (text.charAt(cj) & 0xff);
					buffer[position++] = (byte) (text.charAt(cj) >> 8);
				}
				return true;
			}
			buffer[position++] = (byte) (idx & 0xff);
		}
		return false;
	}

	/**
	 * Shows str in the message bar for two to three ticks, about 0.6 to 0.9 s at the usual 300 ms
	 * tick, as a non-sticky message.
	 */
	private void showMessage(String str)
	{
		message = str;
		messageUntil = tickCount + 2;
		messageSticky = false;
		repaint();
	}

	/**
	 * Enters dialog mode and lays out string from the scratch array with wrap mode 2 and '\n' as
	 * the break; close makes the next key release dismiss it. With "nofsinfo", the info dialog
	 * leaves full-screen mode.
	 */
	private void openDialog(String string, int dtype, boolean close)
	{
		applyFontSettings(mode == 2);
		this.pendingClose = close;
		mode = 3;
		dialogType = dtype;
		if (dialogType == 1)
		{
			if (AppContext.readString("nofsinfo") != null)
			{
				TextRenderer.canvasWidth = 0;
				setFullScreenMode(false);
			}
		}
		// Text the map can't fully encode is packed as two bytes per char.
		boolean packed = encodeChars(string, scratch, 0, false);
		if (packed && layout.font == null)
		{
			// a bitmap font measures no two-byte text: it draws each char's low byte
			for (int ci = 0; ci < string.length(); ci++)
				scratch[ci] = scratch[ci * 2];
			packed = false;
		}
		layout.wrapMode = 2;
		// Packed text doubles the byte length, e.g. 12 chars take 24 bytes.
		layout.setText(scratch, 0, string.length() << (packed ? 1:0), false, packed, 10);
	}

	/**
	 * Returns to reading whatever the previous mode was. It restores full screen if the info
	 * dialog left it, swaps the book font back, stores the current font index as the book's
	 * "font", restores the reading wrap mode and points the layout at the book buffer again.
	 */
	private void closeDialog()
	{
		if (mode == 3 && dialogType == 1 && AppContext.readString("nofsinfo") != null)
		{
			TextRenderer.canvasWidth = 0;
			setFullScreenMode(true);
		}
		applyFontSettings(mode == 2);
		lastInputTime = System.currentTimeMillis();
		saveIntSetting("font", TextRenderer.fontIndex);
		layout.wrapMode = AppContext.readInt("wrap", 2);
		mode = 0; // also closemenu case
		layout.setText(buffer, position - bufferStart, length - bufferStart, true, wideChars, lineBreak);
		repaint();
	}

	/**
	 * Saves the reading position, swaps to the menu font when coming from the page, and shows the
	 * given menu; negative numbers open a command's submenu.
	 */
	private void openMenu(int menu)
	{
		inItemMenu = false;
		applyFontSettings(mode != 2);
		saveState();
		MenuData.setMenu(menu);

		mode = 2;
		repaint();
	}

	/**
	 * Runs a command as if from a bound key. A code with a submenu opens it; other codes run with
	 * inItemMenu set, and a menu the command leaves open is closed.
	 */
	private void openMenuItem(int code)
	{
		saveState();
		if (MenuData.submenuIndex(code) >= 0)
		{
			// go to menu
			openMenu(-code);
			return;
		}
		inItemMenu = true;
		executeCommand(code);
		if (mode == 2)
		{
			closeDialog();
		}
	}

	/**
	 * execute item at current menu
	 * @param code
	 */
	private void handleMenuCode(int code)
	{
		// MenuData turns the key index or hit code into a command: 0 closes the menu and -1 does
		// nothing. While binding, the command becomes the pending "item.<code>" verb and the key
		// prompt opens.
		int itemCode;
		if ((itemCode = MenuData.resolveAction(code)) == 0)
		{
			closeDialog();
		} else if (itemCode != -1)
		{
			if (MenuData.bindingItem)
			{
				// item is being bound to a key
				pendingAction = "item." + itemCode;
				openDialog(Strings.promptHeader + '\n', 3, false);
			} else
			{
				// The menu closes after a handled command, or after an unknown one chosen with
				// FIRE (index 12).
				int handled = executeCommand(itemCode);
				// handled: 1-good,0-bad,2-suppressed
				if ((mode ==2) && (
						(handled == 1) ||
						(handled == 0) && code == 12
					))
				{
					closeDialog();
				}
			}
		}
	}


	/**
	 * Fills the shared list with the bookmark texts after the first ':' from key 0 up, removes
	 * rows left over from a longer list, and shows it as screen 3. Returns false when there are no
	 * bookmarks, leaving the screen unchanged.
	 */
	private boolean populateBookmarkList()
	{
		AppContext.listView.setTitle(MenuData.titleFor(47));
		int bookIndex = 0;
		String name;
		while ((name = getSetting("" + bookIndex)) != null)
		{
			AppContext.insertItem(bookIndex, name.substring(name.indexOf(":") + 1), null);
			bookIndex++;
		}
		if (bookIndex == 0) return false;
		AppContext.listView.setSelectedIndex(0, true);
		while (bookIndex < AppContext.listView.size()) {
			AppContext.listView.delete(bookIndex);
		}
		AppContext.setScreen(3);
		return true;
	}

	/**
	 * Lists key bindings by scanning the settings text line by line after each '\n'. "keyverb.N=v"
	 * lines print as 'N'=label, with indices 10 to 16 named '*', '#' and the game keys.
	 * "codeverb.C=v" lines get the key prefix and are appended after all keyverb lines. Each entry
	 * ends with \n\r.
	 */
	private String buildKeyConfig()
	{
		StringBuffer stringBuffer = new StringBuffer();
		StringBuffer buffer2 = new StringBuffer();
		int offset = 0;
		int nextOffset;

		while (( nextOffset = AppContext.settingsText.indexOf('\n', offset + 1)) >= 0)
		{
			String[] hints = {"*", "#", Strings.keyNameFire, Strings.keyNameUp, Strings.keyNameDown, Strings.keyNameLeft, Strings.keyNameRight};
			if ((nextOffset - offset > 9 && AppContext.settingsText.substring(offset + 1, offset+9).equals("keyverb.")) ||
				(nextOffset - offset > 10 && AppContext.settingsText.substring(offset + 1, offset + 10).equals("codeverb.")))
			{

				int eqPos;
				if ((eqPos = AppContext.settingsText.indexOf("=", offset + 9)) > 0)
				{
					if (eqPos < nextOffset)
					{
						StringBuffer keyBuffer = stringBuffer;
						boolean intValue = AppContext.settingsText.charAt(offset + 1) == 'k';
						String key = AppContext.settingsText.substring(offset + (intValue ? 9 : 10), eqPos);
						String valueText = AppContext.settingsText.substring(eqPos + 1, nextOffset);
						if (intValue)
						{
							int ke;
							if (key.length() == 2 && key.charAt(0) == '1' && (ke = key.charAt(1) - '0') >= 0 && ke < hints.length)
							{
								key = hints[ke];
							}
							stringBuffer.append('\'').append(key).append('\'');
						} else
						{
							keyBuffer = buffer2;
							buffer2.append(Strings.keyPrefix).append(key);
						}
						keyBuffer.append('=').append(keyLabel(valueText)).append('\n').append('\r');
					}

				}
			}
			offset = nextOffset;
		}
		stringBuffer.append(buffer2);

		return stringBuffer.toString();
	}

	/**
	 * Display label for a verb: the fixed verbs get their label strings, "item.<code>" gets that
	 * command's menu title, and anything else is shown as it is.
	 */
	private static String keyLabel(String value)
	{
		if (value.equals("up")) {
			value = Strings.upKeyLabel;
		} else if (value.equals("down")) {
			value = Strings.downKeyLabel;
		} else if (value.equals("pgup")) {
			value = Strings.pgupKeyLabel;
		} else if (value.equals("pgdn")) {
			value = Strings.pgdnKeyLabel;
		} else if (value.equals("select")) {
			value = Strings.selectKeyLabel;
		} else if (value.equals("selectlast")) {
			value = Strings.selectLastKeyLabel;
		} else if (value.equals("closemenu")) {
			value = Strings.closeMenuLabel;
		} else if (value.startsWith("item."))
		{
			value = MenuData.titleFor(Integer.parseInt(value.substring(5)));
		}
		return value;
	}

	/**
	 * Builds the info dialog text. For 145 it lists the app name and version, label, position and
	 * length, the last bookmark at or before the position, the absolute offset when the book is a
	 * slice of a longer text, an image flag and the file name and folder. Otherwise it lists
	 * memory, block size, list icon size, settings store use, file API support and paint counters.
	 */
	private String buildInfoText(int commandId)
	{
		StringBuffer infoBuffer = new StringBuffer();

		if (commandId == 145)
		{
			String label;
			int fromValue = AppContext.toInt(getSetting("from"), 0);
			int toValue = AppContext.toInt(getSetting("to"), 0);
			int totalLength = AppContext.toInt(getSetting("total"), toValue - fromValue);
			infoBuffer.append(AppContext.midlet.getAppProperty("MIDlet-Name")).append(' ').append(AppContext.midlet.getAppProperty("MIDlet-Version")).append('\n');
			if ((label = getSetting("label")) != null)
				infoBuffer.append(label).append('\n');
			infoBuffer.append(Strings.positionLabel).append(position);
			infoBuffer.append('/').append(length).append('\n');
			// The scan stops at the first bookmark past the page, so it relies on bookmarks being
			// in ascending position.
			if (getSetting("1") != null)
			{
				String chapterName = null; // last bookmark before cursor
				String marker;
				for (int markerIdx = 0; (marker = getSetting("" + markerIdx)) != null; markerIdx++)
				{
					int idx;
					if ((idx = marker.indexOf(':')) > 0)
					{
						if (Integer.parseInt(marker.substring(0, idx)) > position)
						{
							break;
						}
						chapterName = marker.substring(idx + 1);
					}
				}
				if (chapterName != null)
				{
					infoBuffer.append(Strings.chapterLabel).append(chapterName).append('\n');
				}
			}

			// e.g. a slice from 5000 to 8000 of a 20000-byte text at position 100 shows
			// 5100/20000.
			if (fromValue != 0 || toValue != totalLength)
			{
				infoBuffer.append(Strings.rangeLabel).append(
						fromValue + position).append('/')
						.append(totalLength).append('\n');
			}
			if (getSetting("hasimgs") != null) {
				infoBuffer.append("imgs: YES\n");
			}
			String fileName;
			if ((fileName = getSetting("file")) != null)
			{
				int sepPos = fileName.lastIndexOf('/');
				infoBuffer.append(fileName.substring(sepPos + 1)).append('\n').
					append(fileName.substring(0, sepPos + 1)).append('\n');
			}
		} else
		{
			infoBuffer.append("RAM:").append((int) Runtime.getRuntime().freeMemory()).append('\n');
			infoBuffer.append("Text Block:").append(AppContext.readString("textblock")).append('\n');
			infoBuffer.append("List icon size:").append(AppContext.display.getBestImageWidth(Display.LIST_ELEMENT)).append('x').append(AppContext.display.getBestImageHeight(Display.LIST_ELEMENT)).append('\n');
			try {
				infoBuffer.append(AppContext.settingsStore.getSize()).append('+')
						.append(AppContext.settingsStore.getSizeAvailable()).append('\n');
			} catch (Exception ex) {
				infoBuffer.append(ex.toString()).append('\n');
			}
			if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
				infoBuffer.append("File access:YES");
				infoBuffer.append(FolderCache.cacheEnabled ? ",Caching" : ",NonCaching");
				infoBuffer.append('\n');
			}
			infoBuffer.append("paints: ").append(paintCounts[0]).append(", ").append(paintCounts[2]).append(", ").append(paintCounts[1]);
			infoBuffer.append('\n');
		}
		if (FeatureFlags.touch) {
			infoBuffer.append('\n').append(Strings.footerText).append('\n');
		}

		return infoBuffer.toString();
	}

	/**
	 * Runs a command code from the menu or a bound key. It returns 0 when no "<code>" setting
	 * exists, 1 when handled, and 2 when the menu should stay (for "menu" entries and modal alerts
	 * too). A command with a "<code>.editprop" setting then opens a text box prefilled by
	 * resolveValue, and autoScrollChange finally starts or stops auto scrolling.
	 */
	private int executeCommand(int commandId)
	{
		lastCommand = commandId;
		String cmdSetting = AppContext.readString("" + commandId);
		// 0 if unknown,1-handled ok, 2-suppress cmd handling
		int result = cmdSetting == null ? 0 : (cmdSetting.equals("menu") ? 2 : 1);
		String alertText = null;
		AlertType type = AlertType.INFO;
		String dialogText = null;
		String dialogTitle = null;
		int constraints = 0;
		int menuSlot = MenuData.getAction(commandId, bookPrefix);
		// 1 starts auto scrolling, 2 stops it
		int autoScrollChange = 0;
		String prop;
		int kindCode = MenuData.getKind(commandId);
		if (kindCode == 19)
		{
			TextRenderer.canvasWidth = 0;
		} else if (commandId == 47 || commandId == 50)
		{
			// Shows the bookmark list, or stays (2) when there are none; 50 shows the same list in
			// delete mode.
			result = populateBookmarkList() ? 1 : 2;
			if (commandId == 50 && result == 1)
			{
				AppContext.listKind = 1;
				AppContext.listView.setTitle(MenuData.titleFor(50));
			}
			autoScrollChange = 2;
		} else if (commandId == 45 || commandId == 46)
		{
			// 45 always asks for a name prefilled with the first line; 46 saves that line directly
			// unless it is blank.
			String string = currentLineText().trim();
			if (commandId == 46 && string.length() != 0)
			{
				addBookmark(string);
			} else
			{
				createTextBox(MenuData.titleFor(45), string, 0, -8);
			}
		} else if (commandId == 147)
		{
			createTextBox(MenuData.titleFor(147), getSetting("label"), 0, -9);
		} else if (commandId == 48)
		{
			saveIntSetting("storedpos", position);
			showMessage(Strings.savedMessage);
		} else if (commandId == 49)
		{
			autoScrollChange = 2;
			seekTo(AppContext.toInt(getSetting("storedpos"), position));
		} else if (commandId == 51)
		{
			String key;
			// Clears bookmark keys from 1 up to the first one that is missing.
			for (int idx = 1; getSetting(key = (""+idx)) != null; idx++)
				saveSetting(key, null);
		} else if (kindCode == 9)
		{
			autoScrollChange = 2;
			String value = null;
			// 53 searches for the first line's text, 52 and 54 fall back to an empty search box
			// when nothing was searched before, 54 repeats the last search, and 58 asks for a web
			// query.
			if (commandId == 53)
			{
				value = currentLineText();
				commandId = 52;
			} else if ((commandId == 54 || commandId == 52) && (value = AppContext.readString("lastsearch")) == null)
			{
				value = "";
				commandId = 52;
			}
			if (commandId == 54)
			{
				searchText(value, true);
			} else if (commandId == 52)
			{
				result = 1;
				createTextBox(MenuData.titleFor(52), value, 0, -7);
			} else if (commandId == 58)
			{
				createTextBox(MenuData.titleFor(58), "", 0, -7);
			}
		} else if (kindCode == 11)
		{
			if (commandId == 70 || commandId == 69)
			{
				if (commandId == 69)
				{
					// 69 cycles the view mode 0, 1, 2 and back to 0; 70 sets it to 1.
					viewMode++;
					if (viewMode > 2)
					{
						viewMode = 0;
					}
				} else
				{
					viewMode = 1;
				}
				showMessage(viewMode == 0 ? Strings.autoText : (viewMode == 2 ? Strings.onText : Strings.offText));
			}
			AppContext.putInt("viewmode", viewMode);
		} else if (commandId == 107)
		{
			keyHeld = true;
		} else if (commandId == 131)
		{
			// restore the original key bindings
			String key;
			// Each saved original moves back to its key, with "none" meaning unset, and the backup
			// entry is removed.
			while ((key = AppContext.nextKey("origkey.")) != null)
			{
				String v = AppContext.readString(key);
				AppContext.putString(key, null);
				// substring(8) strips the "origkey." prefix.
				AppContext.putString(key.substring(8), v.equals("none") ? null : v);
			}
			result = 1;
		} else if (kindCode == 24)
		{
			// These pick a scroll or menu verb and then prompt for the key to bind it to.
			if (commandId == 134)
			{
				pendingAction = "select";
			} else if (commandId == 135)
			{
				pendingAction = "selectlast";
			} else if (commandId == 136)
			{
				pendingAction = "closemenu";
			} else if (commandId == 137)
			{
				pendingAction = "pgup";
			} else if (commandId == 138)
			{
				pendingAction = "pgdn";
			} else if (commandId == 139)
			{
				pendingAction = "up";
			} else if (commandId == 140)
			{
				pendingAction = "down";
			}
			openDialog(Strings.promptHeader + '\n', 3, false);
		} else if (commandId == 151)
		{
			openDialog("", 4, false);
		} else if (commandId == 149)
		{
			alertText = buildKeyConfig();
		} else if (commandId == 1 || commandId == 67)
		{
			// 1 exits, and 67 also discards the settings text first; the early return leaves auto
			// scrolling as it is.
			rendering = true;
			repaint();
			serviceRepaints();

			if (commandId == 67)
			{
				AppContext.settingsText = null;
			}
			AppContext.exitApp();
			return 2;
		} else if (commandId == 8)
		{
			AppContext.saveSettings(false);
			digitProgress = 0;
			openDialog(buildKeyLockText(), 2, false);
			if (AppContext.readString("keylock_dim") != null) {}
		} else if (commandId == 39)
		{
			autoScrollChange = 2;
			seekTo(0);
		} else if (commandId == 40)
		{
			autoScrollChange = 2;
			// Jumps near the last byte (length-2 keeps it even), then goes back a screen so the
			// last page is full.
			closeDialog();
			seekTo(length - 2);
			scrollByPage(true);
		} else if (commandId == 9)
		{
			// Without the "1.0" setting the command returns 2 and nothing changes.
			if (AppContext.readString("1.0") == null)
			{
				result = 2;
			} else
			{
				autoScrollChange = 2;
				AppContext.showList(false, bookPrefix);
				saveState();
				AppContext.setScreen(0);
			}
		} else if (commandId == 43)
		{
			autoScrollChange = 2;
			seekTo(AppContext.toInt(getSetting("maxpos"), position));
		} else if (commandId == 44)
		{
			if (getSetting("1") == null)
			{
				result = 2;
			} else
			{
				autoScrollChange = 2;
				result = 1;
				AppContext.loadBookmarks(bookPrefix);
				AppContext.setScreen(1);
			}
		} else if (commandId == 86)
		{
			if (AppContext.readString("fs_compress_paras") != null)
			{
				// With "fs_compress_paras" on, line breaks in the loaded buffer are collapsed at
				// once; otherwise the page is sought again.
				collapseBlanks(0, length < buffer.length ? length : buffer.length);
			} else
			{
				seekTo(position);
			}
		} else if (commandId == 38)
		{
			prop = getSetting("enc");
			// A named charset becomes the default for new books; the UCS-2 choices are not stored.
			if ("".equals(prop) == false && "ucbe".equals(prop) == false)
			{
				AppContext.putString("enc", prop);
			}
		} else if (commandId == 37)
		{
			prop = getSetting("enc");
			result = 1;
			AppContext.listView.setTitle(MenuData.titleFor(37));
			AppContext.clearList();
			AppContext.listView.append(Strings.defaultEncoding, null);
			AppContext.listView.append(Strings.ucs2LittleEndian, null);
			AppContext.listView.append(Strings.ucs2BigEndian, null);
			// Preselects row 0 for no encoding, 1 for "", and 2 for any other value; FileManager
			// adds the charset rows.
			AppContext.listView.setSelectedIndex(prop == null ? 0 : (prop.equals("") ? 1 : 2), true);
			FileManager.populateEncodingList(prop);
			AppContext.setScreen(4);
		} else if (commandId == 19 || commandId == 20 || commandId == 21 || commandId == 22)
		{
			FileManager.purgeEntries(commandId);
			bookPrefix = AppContext.readString("lasttext");
			if (bookPrefix == null)
			{
				FileManager.openPath(null);
			}
		} else if (commandId == 16)
		{
			if ((prop = AppContext.readString("fs_libfolder")) != null && prop.length() > 0)
			{
				FileManager.openPath(prop + "/");
			} else
			{
				alertText = Strings.libraryMissing;
				type = AlertType.WARNING;
			}
		} else if (commandId == 10)
		{
			FileManager.openPath(getSetting("file"));
		} else if (commandId == 14)
		{
			// The list file goes next to the book or into the library folder; the path is offered
			// for editing and written by commandAction.
			if ((prop = FileManager.parentPath(getSetting("file"))) == null)
				prop = FileManager.getLibraryFolder();
			dialogText = FileManager.joinPath(prop, "filelist.props");
		} else if (commandId == 31)
		{
			// Toggles this book's break byte between LF and CR.
			lineBreak = lineBreak == '\n' ? '\r' : '\n';
			saveIntSetting("lb", lineBreak);
		} else if (kindCode == 16 || kindCode == 17)
		{
			try
			{
				// unload & load with force
				rendering = true;
				repaint();
				serviceRepaints();

				System.gc();
				// 94 cycles the stored size 16, 8, 0 and back to 16, starting from charWidths[1]
				// when no size is stored.
				if (commandId == 94)
				{
					int fontHeight;
					int size;
					if ((fontHeight = AppContext.readInt("f_size." + TextRenderer.fontIndex,
							layout.charWidths[1])) == 16)
					{
						size = 8;
					} else if (fontHeight == 8)
					{
						size = 0;
					} else
					{
						size = 16;
					}
					AppContext.putString("f_size." + TextRenderer.fontIndex, "" + size);
				} else if (commandId == 99)
				{
					AppContext.putString("f_bold." + TextRenderer.fontIndex, "");
				} else if (commandId == 100)
				{
					AppContext.putString("f_ital." + TextRenderer.fontIndex, "");
				} else if (commandId == 97)
				{
					AppContext.putString("f_invcol." + TextRenderer.fontIndex, "");
				} else if (commandId == 98)
				{
					AppContext.putString("f_uicol." + TextRenderer.fontIndex, "");
				} else if (commandId == 95 || commandId == 96)
				{
					int v = AppContext.readInt("f_intlin." + TextRenderer.fontIndex, 0);
					v += (commandId == 95 ? 1 : -1);
					AppContext.putInt("f_intlin." + TextRenderer.fontIndex, v);
					showMessage(Integer.toString(v));
					messageSticky = true;
				}
				int i;

				if (commandId == 101)
				{
					AppContext.putString("menufont", null);
					layout.loadFont(AppContext.toInt(getSetting("font"), 0));
					result = 2;
				} else if (commandId == 102)
				{
					// set menu font
					layout.nextFont(1, MenuData.systemFontsOnly);
					AppContext.putString("menufont", "" + TextRenderer.fontIndex);
					result = 2;
				} else if (commandId == 92 || commandId == 93)
				{
					// Steps from the book's saved font, then loads the menu font back when it
					// differs, unless the command came from a bound key.
					TextRenderer.fontIndex = AppContext.toInt(getSetting("font"), 0);
					layout.nextFont(commandId == 92 ? -1 : 1, wideChars);
					saveIntSetting("font", TextRenderer.fontIndex);
					// load or clear menu font
					if (!inItemMenu && (i = AppContext.readInt("menufont", TextRenderer.fontIndex)) != TextRenderer.fontIndex)
					{
						layout.loadFont(i);
					}
				} else
				{
					// Other style changes reload the current font so the new flags apply.
					layout.loadFont(TextRenderer.fontIndex);
				}
			} finally
			{
				rendering = false;
			}
		} else if (commandId == 150)
		{
			openDialog(Strings.keyCodeHeader + '\n' + Strings.keyCodeFooter, 0, false);
		} else if (commandId == 145 || commandId == 146)
		{
			openDialog(buildInfoText(commandId), 1, inItemMenu);
		} else if (commandId == 41)
		{
			autoScrollChange = 2;
		} else if (commandId == 42)
		{
			autoScrollChange = 2;
			// The title shows the valid range, e.g. " [0-9999]" for a 10000-byte book.
			dialogTitle = new StringBuffer(MenuData.titleFor(commandId)).append(" [0-").append((length - 1)).append("]").toString();
		} else if (kindCode == 21 &&
				commandId != 121 && commandId != 125)
		{
			if (commandId == 118)
			{
				// 118 toggles auto scrolling. 119 and 120 shorten or lengthen the interval by
				// "as_step" ms and keep scrolling on; the interval stays positive and grows only
				// while below 30000.
				autoScrollChange = (autoScrolling) ? 2 : 1;
				if (inItemMenu == false)
				{
					showMessage(autoScrollChange == 1 ? Strings.onText : Strings.offText);
				}
			} else
			{
				autoScrollChange = 1; // keep scroll
				int inc = AppContext.readInt("as_step", 1000);
				if (commandId == 119)
				{
					if (autoScrollInterval > inc)
						autoScrollInterval -= inc;
					showMessage(Integer.toString(autoScrollInterval));
				} else if (commandId == 120)
				{
					if (autoScrollInterval < 30000)
						autoScrollInterval += inc;
					showMessage(Integer.toString(autoScrollInterval));
				}
			}
			autoScrollType = AppContext.readInt("as_type", 0);
			if (autoScrollType == 2)
			{
				smoothOffset = -1;
			}
			AppContext.putInt("as_int", autoScrollInterval);
		}

		if (dialogText == null && menuSlot != 0 && (prop = AppContext.readString("" + commandId + ".editprop")) != null)
		{
			// a leading '%' marks a required numeric value
			if (prop.length() > 0 && prop.charAt(0) == '%')
			{
				prop = prop.substring(1);
				constraints = TextField.NUMERIC;
			}
			dialogText = resolveValue(prop, commandId);
		}
		if (dialogText != null)
		{
			createTextBox(dialogTitle != null ? dialogTitle : MenuData.titleFor(commandId), dialogText, constraints, -9);
		}
		if (alertText != null)
		{
			prop = MenuData.titleFor(commandId);
			Alert alert = new Alert(prop, alertText, null, type);
			alert.setTimeout(Alert.FOREVER);
			AppContext.display.setCurrent(alert);
			result = 2; // modal
		}
		if (autoScrollChange == 1)
		{
			autoScrolling = true;
		} else if (autoScrollChange == 2)
		{
			autoScrolling = false;
		}
		return result;
	}

	/**
	 * Initial text of the property edit box
	 * @param propName
	 * @return
	 */
	private String resolveValue(String propName, int commandId)
	{
		// Initial edit text. 41 gives the percent read, e.g. 2500 of 10000 gives "25"; 42 gives
		// the position; other codes give the named setting. 17 shows the stored folder and 18 the
		// open file's folder, each falling back to the library folder. A missing value becomes "".
		String value;
		if (commandId == 41)
		{
			value = Integer.toString(position * 100 / length);
		} else if (commandId == 42)
		{
			value = Integer.toString(position);
		} else
		{
			value = null;
			if (propName.length() > 0)
			{
				value = AppContext.readString(propName);
				if (commandId == 18 || commandId == 17)
				{
					String fpath = null;
					if (commandId == 17)
					{
						fpath = value;
					} else if (commandId == 18 && (fpath = getSetting("file")) != null)
					{
						fpath = FileManager.parentPath(fpath);
					}

					value = fpath != null ? fpath : FileManager.getLibraryFolder();
				}
			}
			if (value == null) value = "";
		}
		return value;
	}

	/**
	 * Returns an image for a line that, after leading blanks, starts with "[image:". The key runs
	 * to the first control char or lineEnd, and "img.<key>" holds "offset:length" within the
	 * companion file, which is read once into imageCache. e.g. "120:3400" builds the image from
	 * 3400 bytes at 120. Other lines return null.
	 */
	private Image loadImage(char[] line, int lineEnd, String bookFileName)
	{
		Image image = null;
		int startOffset, chidx = 0;
		// Skips leading spaces and control chars before matching the tag.
		for (startOffset = 0; line[startOffset] <= ' ';) { startOffset++;}
		while ((chidx < 7) && (imageTagChars[chidx] == line[startOffset]))
		{ startOffset++; chidx++;}
		if (chidx == 7)
		{
			int offset = startOffset;// key offset
			while (startOffset < lineEnd && line[startOffset] >= ' ') {
				startOffset ++;
			}
			if (startOffset > offset)
			{
				String imgKey = new String(line, offset, startOffset - offset);
				String keyProps;
				int colPos;
				if ((keyProps = getSetting("img." + imgKey)) != null &&
					(colPos = keyProps.indexOf(':')) > 0 )
				{
					int imgOffset = AppContext.toInt(keyProps.substring(0, colPos), -1);
					int imgLen = AppContext.toInt(keyProps.substring(colPos + 1), -1);
					if (imgOffset != -1 && imgLen != -1)
					{
						if (imageCache == null)
						{
							try {
								imageCache =
									FileLoader.readBytes(bookFileName, 50000);
							} catch (Exception e) {
								imageCache = new byte[0];
							}
						}
						if (imageCache != null && imageCache.length > 0)
						{
							image = Image.createImage(imageCache, imgOffset, imgLen);
						}
					}
				}
			}
		}
		return image;
	}

	/**
	 * Lays out and draws lines from the layout's current offset until the area is full or the text
	 * ends, then restores that offset. While reading it records screenStart and screenEnd as book
	 * offsets, raises maxPosition, and at end of book marks it "complete" and stops auto
	 * scrolling. In rotation 1 lines advance leftward, so ix decreases.
	 */
	private void drawLines(Graphics g, boolean smooth)
	{
		int ix = 0;
		if (layout.font != null) g.setFont(layout.font); // bitmap fonts have none
		if (TextRenderer.rotation == 1)
		{
			ix = TextRenderer.canvasWidth - TextRenderer.offsetY - layout.lineHeight - g.getTranslateX();
		}
		int iy = 0;
		// detectFinish lets a partly visible last line be drawn; otherwise only full lines fit.
		boolean detectFinish = smooth || AppContext.readString("incbotln") != null;
		int yLimit = 0; // lines above this offset are not drawn
		if (smooth)
		{
			yLimit = areaHeight - areaHeight % layout.totalHeight - smoothOffset;
			iy = 0 - smoothOffset;
			if (TextRenderer.rotation != 1)
			{
				ix -= smoothOffset;
			} else
			{
				ix += smoothOffset;
			}
		}

		if (mode == 0)
		{
			screenEnd = -1;
			screenStart = -1;
		}
		boolean more = true;
		boolean spareLine = AppContext.readString("spareline") != null;
		int startOffset = layout.offset;
		int linePos = -1;
		int bxoffs = 0;
		boolean imagesEnabled = getSetting("hasimgs") != null;
		String bookFileName = null;
		if (imagesEnabled && (bookFileName = getSetting("file")) != null)
		{
			bookFileName = FileManager.replaceExtension(bookFileName, null, "bin");
		}
		boolean rightToLeft = wideChars == false;
		if (rightToLeft)
		{
			char[] charMap = TextRenderer.charMap;
			if (TextRenderer.altCharMap != null)
				charMap = TextRenderer.altCharMap;
			// hebrew or arabic char map
			rightToLeft = charMap[200] == '\u05b8' || charMap[200] == '\u0628';
		}

		int parSpace = 0;
		int parIndent = 0;
		// Paragraph spacing skips lines for which layoutLine returns 0, and adds parIndent after a
		// line where a break was seen: 0 for paraspace 1, a line for 2, and paraspace_pt
		// twentieths of a line otherwise, e.g. 30 with 20-pixel lines adds 30.
		if (mode == 0 && (parSpace = AppContext.readInt("paraspace", 0)) != 0)
		{
			parIndent = parSpace == 1 ? 0 : (parSpace == 2 ? layout.totalHeight :
				(AppContext.readInt("paraspace_pt", 20) * layout.totalHeight / 20));
		}

		while (more && (linePos = layout.layoutLine(areaWidth)) >= 0)
		{
			int lineHeight = layout.totalHeight;
			if (parSpace != 0 && linePos == 0) continue;
			if (linePos > 0)
			{
				Image img;
				if ((img = bookFileName == null ? null :
					loadImage(layout.lineBuffer, linePos, bookFileName)) != null)
				{
					lineHeight = img.getHeight();
					// When rotated without direct drawing, the image's width and height swap
					// roles.
					if (!TextRenderer.drawEnabled && TextRenderer.rotation != 0)
					{
						bxoffs = lineHeight;
						lineHeight = img.getWidth();
					} else
					{
						bxoffs = img.getWidth();
					}
				} else if (parSpace != 0 && TextRenderer.lineBreakSeen)
				{
					lineHeight += parIndent;
				}
				if (iy >= yLimit)
				{
					if (layout.charWidths[0] == 1 || img != null)
					{
						g.setClip(0, 0, TextRenderer.contentWidth, areaHeight);
					}

					if (img != null)
					{
						int ty = iy;
						if (TextRenderer.rotation == 1)
						{
							ty -= TextRenderer.marginLeft - g.getTranslateX();
						}
						TextRenderer.drawImageRotated(g, img, (TextRenderer.rotatedWidth - bxoffs) / 2, ty);
					} else
					{
						int drawHeight;
						// A line cut by the bottom edge is drawn only as high as fits, and in
						// rotation 1 its x shifts to keep it against that edge.
						if ((drawHeight = areaHeight - iy) > layout.lineHeight)
						{
							drawHeight = layout.lineHeight;
						} else if (TextRenderer.rotation == 1 && drawHeight < layout.lineHeight)
						{
							ix += layout.lineHeight - drawHeight;
						}

						layout.drawText(g, linePos, ix, areaWidth, drawHeight, rightToLeft);
					}
				}
			}

			iy += lineHeight;
			if (TextRenderer.rotation != 1)
			{
				ix += lineHeight;
			} else
			{
				ix -= lineHeight;
			}
			// more ends the loop once the area is full, or once the next full line would not fit
			// unless partial lines are allowed.
			more = iy < areaHeight && (detectFinish || iy + layout.totalHeight <= areaHeight);

			if (mode == 0)
			{
				if (screenStart == -1)
				{
					screenStart = layout.offset;
				}
				// Without "spareline", screenEnd is set once, after the last line. With it,
				// screenEnd follows every line that still has room and so ends at the last line's
				// start, which page down keeps on screen.
				if (more == spareLine)
				{
					screenEnd = layout.offset;
				}
			}
		}

		if (mode == 0)
		{
			// linePos -1 means the text ran out, so the book end is on screen.
			if (linePos == -1)
			{
				screenEnd = -1;
			} else if (screenEnd == -1)
			{
				// When a single line fills the area, page down still advances by that one line.
				screenEnd = screenStart;
			}

			if (screenStart >= 0) screenStart += bufferStart;
			if (screenEnd >= 0)
			{
				screenEnd += bufferStart;
				if (position >= maxPosition) maxPosition = position;
			} else
			{
				// end of book reached
				saveSetting("complete", "1");
				maxPosition = length;
				autoScrolling = false;
			}
		}
		// Restoring the offset lets the next paint lay out the same page again.
		layout.offset = startOffset;
	}

	/**
	 * Stores the page top and furthest position under the book's prefix, e.g. "3.pos" and
	 * "3.maxpos".
	 */
	public final void saveState()
	{
		if (bookPrefix != null)
		{
			saveIntSetting("pos", position);
			saveIntSetting("maxpos", maxPosition);
		}
	}

	/**
	 * Book settings are global keys made of bookPrefix followed by the name, e.g. "3.enc".
	 */
	private void saveSetting(String key, String value)
	{
		AppContext.putString(bookPrefix + key, value);
	}

	private void saveIntSetting(String key, int value)
	{
		AppContext.putInt(bookPrefix + key, value);
	}

	private String getSetting(String key)
	{
		return AppContext.readString(bookPrefix + key);
	}
}
