/*
 * Holds the fixed texts the reader puts on screen: titles, alert and prompt texts, key names and
 * option labels. Each is a public static final String that other classes read directly. The tests
 * match screens against some of them, so changing one changes what those tests wait for.
 */
package app.text;

/** The texts the program shows */
public final class Strings {
	public static final String appTitle = "Text Reader";
	public static final String footerText = "Text Reader";
	public static final String browseTitle = "Browse";
	/**
	 * The browser's root listing shows this as an entry beside the drives; FileAccessTest chooses
	 * it to reach the built-in books, whose list holds a Help entry.
	 */
	public static final String rootTitle = "Built-in books";
	public static final String deleteTitle = "Delete file?";
	/**
	 * Fb2Test waits for this text both when a source is not a FictionBook document and when a
	 * conversion blocked on its source is cancelled.
	 */
	public static final String convertErrorText = "Conversion failed or cancelled";
	/**
	 * Shown when the library is opened while fs_libfolder is unset; FileAccessTest waits for it,
	 * then dismisses it.
	 */
	public static final String libraryMissing = "The library folder is not set";
	public static final String passwordTitle = "Password";
	public static final String wrongPasswordText = "Wrong password";
	public static final String notFoundTitle = "Not found";
	public static final String doneText = "Done";
	public static final String savedMessage = "Saved";
	public static final String processingMessage = "Please wait";
	public static final String invalidMessage = "Value out of range";
	public static final String requiredMessage = "A value is required";
	public static final String keysLockedText = "Keys locked, type 1 2 3";
	public static final String promptHeader = "Press a key or tap a zone";
	/**
	 * The footer of the binding prompt, which KeysTest answers with a key or a tap on a zone.
	 */
	public static final String promptFooter = "Arrows can't be bound, select cancels";
	public static final String keyCodeLabel = "Key code: ";
	public static final String keyCodeFooter = "# closes";
	public static final String keyCodeHeader = "Press a key";
	public static final String keyPrefix = "Code ";
	public static final String keyNameFire = "Fire";
	public static final String keyNameUp = "Up";
	public static final String keyNameDown = "Down";
	public static final String keyNameLeft = "Left";
	public static final String keyNameRight = "Right";
	public static final String upKeyLabel = "Line up";
	public static final String downKeyLabel = "Line down";
	public static final String pgupKeyLabel = "Page up";
	public static final String pgdnKeyLabel = "Page down";
	public static final String selectKeyLabel = "Menu";
	public static final String selectLastKeyLabel = "Last menu item";
	public static final String closeMenuLabel = "Close menu";
	public static final String positionLabel = "Position: ";
	public static final String chapterLabel = "Chapter: ";
	public static final String rangeLabel = "Range: ";
	public static final String autoText = "Auto";
	public static final String onText = "On";
	public static final String offText = "Off";
	public static final String defaultEncoding = "Default";
	/**
	 * Label for the UCS-2 encoding with the low byte first; the next constant names the
	 * high-byte-first order.
	 */
	public static final String ucs2LittleEndian = "UCS-2 little-endian";
	public static final String ucs2BigEndian = "UCS-2 big-endian";
}
