package app.text;

/** The texts the program shows */
public final class Strings {
	public static final String errorTitle = "Text Reader";
	public static final String footerText = "Text Reader";
	public static final String browseTitle = "Browse";
	public static final String rootTitle = "Built-in books";
	public static final String actionTitle = "Delete file?";
	public static final String convertErrorText = "Conversion failed or cancelled";
	public static final String libraryMissing = "The library folder is not set";
	public static final String findTitle = "Password";
	public static final String tickerText = "Wrong password";
	public static final String searchTitle = "Not found";
	public static final String infoText = "Done";
	public static final String savedMessage = "Saved";
	public static final String processingMessage = "Please wait";
	public static final String invalidMessage = "Value out of range";
	public static final String requiredMessage = "A value is required";
	public static final String titleLine = "Keys locked, type 1 2 3";
	public static final String promptHeader = "Press a key or tap a zone";
	public static final String promptFooter = "Arrows can't be bound, select cancels";
	public static final String keyMenuPrefix = "Key code: ";
	public static final String keyMenuSuffix = "# closes";
	public static final String gotoHeader = "Press a key";
	public static final String keyPrefix = "Code ";
	public static final String keyNameC = "Fire";
	public static final String keyNameD = "Up";
	public static final String keyNameE = "Down";
	public static final String keyNameF = "Left";
	public static final String keyNameG = "Right";
	public static final String emptyKeyLabel = "Line up";
	public static final String downKeyLabel = "Line down";
	public static final String pgupKeyLabel = "Page up";
	public static final String pgdnKeyLabel = "Page down";
	public static final String selectKeyLabel = "Menu";
	public static final String selectLastKeyLabel = "Last menu item";
	public static final String closeMenuLabel = "Close menu";
	public static final String positionLabel = "Position: ";
	public static final String lastLabel = "Chapter: ";
	public static final String rangeLabel = "Range: ";
	public static final String modeFirst = "Auto";
	public static final String modeSecond = "On";
	public static final String modeThird = "Off";
	public static final String optionAll = "Default";
	public static final String optionPlain = "UCS-2 little-endian";
	public static final String optionBook = "UCS-2 big-endian";
}
