/*
 * Lays out and draws text on a screen that may be turned by quarter turns, with either a system
 * Font or a bitmap font image described by a .fd width table. loadFont fills the shared width
 * table, the colors and the rotation. setText then binds a byte buffer and a range, and each
 * layoutLine call fills lineBuffer and lineOffsets with one line and advances offset, until it
 * returns -1. drawText must follow each layoutLine, because it reads those two arrays to justify
 * that line across its word gaps. Canvas size and margins are static, and applyRotation turns them
 * into the offsets the drawing helpers add to content coordinates.
 */
package app.text;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class TextRenderer {
  /**
   * System font in use, or null when glyphs come from fontImage; loadFont decides which.
   */
  public Font font;
  
  public int textColor;
  
  /**
   * Index of the next byte of text that layoutLine reads; with two-byte text each character takes
   * two indices.
   */
  public int offset;
  
  /**
   * When set, a line split inside a word gets a '-' appended, and the hyphen's width is reserved
   * while the split is chosen.
   */
  public boolean hyphenate;
  
  /**
   * Line breaking: 0 copies characters up to the break character without measuring, 1 breaks at
   * any character, 2 moves the cut word to the next line, 3 first tries a syllable split, and 4
   * splits keeping minWordLength characters on each side.
   */
  public int wrapMode;
  
  /**
   * When set, a run of blanks collapses into one space before the next word and the line can be
   * justified; when clear, every blank is kept and lines are never justified.
   */
  public boolean trimSpaces;
  
  public byte[] text;
  
  /**
   * Characters of the current line as layoutLine wrote them; its length caps what wrap mode 0
   * copies.
   */
  char[] lineBuffer = new char[500];
  
  /**
   * Index 0 holds the gap count n, indices 1..n hold the x of each gap's first character and n+1
   * holds the line width; the line index of each gap is stored from index 40 on.
   */
  short[] lineOffsets = new short[80];
  
  /**
   * Bytes 0..10 are the font header (0 marks a bitmap font, 1 size, 2 style, 3 rotation, 4..6 and
   * 7..9 two RGB colors, 10 extra line spacing), and bytes 32..255 are character advances.
   */
  public byte[] charWidths = new byte[256];
  
  /**
   * Exclusive end of the range set by setText, clamped to the array length.
   */
  private int textEnd;
  
  /**
   * When set, text holds two bytes per character, low byte first, and widths are measured with
   * font instead of the table.
   */
  private boolean keepSpaces;
  
  /**
   * Character shown for each byte code with a system font; loadFont measures the widths through
   * it.
   */
  public static char[] charMap = new char[256];
  
  /**
   * Alternate code table; setOptions builds widths for it only when remapping is requested.
   */
  public static char[] altCharMap;
  
  /**
   * Widths indexed by altCharMap codes; a -1 in entry 0 tells layoutLine to use charMap and
   * charWidths instead.
   */
  private static byte[] altWidths = new byte[256];
  
  /**
   * For a bitmap font, the charMap index that holds each altCharMap character, so glyphs can be
   * found by their charMap code.
   */
  private static byte[] charMapIndex = new byte[256];
  
  /** Hyphenation: the built-in map's letters that no syllable starts with, and its vowels */
  private static String noSplitBefore;
  
  private static String vowels;
  
  /**
   * Indent in pixels for a paragraph's first line, or -1 when indentation is off.
   */
  private static int paraIndent;
  
  /**
   * Set by layoutLine when its line starts a paragraph; drawText reads it to indent that same
   * line.
   */
  private static boolean paraStart;
  
  /**
   * Bitmap holding 14 rows of 16 glyphs; null while a system font is used.
   */
  private Image fontImage;
  
  /**
   * Pairs of image x and y for the 224 glyphs of characters 32..255, filled by loadFont.
   */
  public short[] glyphOffsets;
  
  /**
   * Stays -1 until the first loadFont.
   */
  public static int fontIndex = -1;
  
  /**
   * Character that ends a line at once; it is consumed and not copied into the line.
   */
  public static int lineBreakChar;
  
  /**
   * True when the last layoutLine stopped at lineBreakChar.
   */
  public static boolean lineBreakSeen;
  
  /**
   * Shortest piece of a word that wrap mode 4 leaves on either side of a split.
   */
  public int minWordLength;
  
  /**
   * Second color, used as the background fill by drawDecorated.
   */
  public int altColor;
  
  /**
   * Quarter turns of the screen, taken from header byte 3 of the loaded font; 1 and 2 swap width
   * and height.
   */
  public static int rotation;
  
  /**
   * Canvas size, captured once by initCanvas.
   */
  public static int canvasWidth;
  
  public static int canvasHeight;
  
  public static int marginLeft;
  
  public static int marginRight;
  
  public static int marginTop;
  
  public static int marginBottom;
  
  /**
   * Margin that follows the content along the rotated x axis; drawCharsRotated adds it to the
   * glyph extent.
   */
  public static int extraRight;
  
  /**
   * Margin before the content along the rotated y axis, added by the drawing helpers.
   */
  public static int offsetY;
  
  /**
   * Margin before the content along the rotated x axis, added by the drawing helpers.
   */
  public static int offsetX;
  
  /**
   * Canvas size minus margins, before rotation.
   */
  public static int contentWidth;
  
  public static int contentHeight;
  
  /**
   * Content size as seen after rotation.
   */
  public static int rotatedWidth;
  
  public static int rotatedHeight;
  
  /**
   * Result of mapPoint, x then y; each call overwrites it.
   */
  public static final int[] mappedPoint;
  
  public static boolean drawEnabled;
  
  /**
   * Height of one glyph row, or of the system font.
   */
  int lineHeight;
  
  /**
   * Line advance: header byte 10 plus any f_intlin adjustment plus lineHeight.
   */
  int totalHeight;
  
  static {
    mappedPoint = new int[2];
    drawEnabled = true;
  }
  
  /**
   * 448 entries hold an x and a y for each of the 224 glyphs.
   */
  public TextRenderer() {
    this.glyphOffsets = new short[448];
  }
  
  /**
   * Runs its body only while canvasWidth is 0, so the first canvas fixes sizes and margins;
   * margins come from settings only when showmargins is set. Example: a 240-wide canvas with
   * mgleft 4 and mgright 6 gives contentWidth 230.
   */
  public static void initCanvas(Canvas canvas) {
    if (canvasWidth == 0) {
      canvasWidth = canvas.getWidth();
      canvasHeight = canvas.getHeight();
      if (AppContext.readString("showmargins") == null) {
        marginBottom = 0;
        marginTop = 0;
        marginRight = 0;
        marginLeft = 0;
      } else {
        marginLeft = AppContext.readInt("mgleft", 0);
        marginRight = AppContext.readInt("mgright", 0);
        marginTop = AppContext.readInt("mgtop", 0);
        marginBottom = AppContext.readInt("mgbottom", 0);
      } 
      contentWidth = canvasWidth - marginLeft - marginRight;
      contentHeight = canvasHeight - marginTop - marginBottom;
    } 
  }
  
  /**
   * Assigns each margin to a rotated axis, so for rotation 1 the right margin becomes offsetY and
   * the top margin offsetX. Rotations 1 and 2 also swap content width and height. Must run after
   * initCanvas and after rotation changes.
   */
  public static void applyRotation() {
    if (rotation == 0) {
      extraRight = marginRight;
      offsetY = marginTop;
      offsetX = marginLeft;
    } else if (rotation == 1) {
      offsetY = marginRight;
      extraRight = marginBottom;
      offsetX = marginTop;
    } else if (rotation == 2) {
      extraRight = marginTop;
      offsetY = marginLeft;
      offsetX = marginBottom;
    } else if (rotation == 3) {
      extraRight = marginLeft;
      offsetX = marginRight;
      offsetY = marginBottom;
    } 
    if (rotation == 0 || rotation == 3) {
      rotatedWidth = contentWidth;
      rotatedHeight = contentHeight;
    } else {
      rotatedWidth = contentHeight;
      rotatedHeight = contentWidth;
    } 
  }
  
  /**
   * Moves a point between rotated content space and screen space in either direction. Example with
   * rotation 1 and canvasWidth 240: (10, 5) maps to screen (234, 10), and mapping (234, 10) back
   * gives (10, 5).
   */
  public static void mapPoint(int x, int y, boolean toScreen) {
    int tmp;
    if (toScreen) {
      if (rotation == 1) {
        tmp = x;
        x = canvasWidth - y - 1;
        y = tmp;
      } else if (rotation == 2) {
        tmp = x;
        x = y;
        y = canvasHeight - tmp - 1;
      } else if (rotation == 3) {
        x = canvasWidth - x - 1;
        y = canvasHeight - y - 1;
      } 
    } else if (rotation == 1) {
      tmp = x;
      x = y;
      y = canvasWidth - tmp - 1;
    } else if (rotation == 2) {
      tmp = y;
      y = x;
      x = canvasHeight - tmp - 1;
    } else if (rotation == 3) {
      x = canvasWidth - x - 1;
      y = canvasHeight - y - 1;
    } 
    mappedPoint[0] = x;
    mappedPoint[1] = y;
  }
  
  /** Draws a shape in content coordinates; mode 1 fills, 2 rounded frame, 4 frame, 8 line. */
  public static void drawBox(Graphics graphics, int x, int y, int width, int height, int mode) {
    // Margins are added first; rotations 1 and 2 then move the box and swap its sides. Example:
    // rotation 1, canvasWidth 240, a box whose shifted corner is (10, 20), sized 30x5, lands at
    // screen (215, 10) as 5x30.
    int left = x + offsetX;
    int top = y + offsetY;
    if (rotation == 1 || rotation == 2) {
      int oldLeft = left;
      if (rotation == 1) {
        left = canvasWidth - top - height;
        top = oldLeft;
      } else {
        left = top;
        top = canvasHeight - oldLeft - width;
      } 
      int tmp = width;
      width = height;
      height = tmp;
    } 
    if (mode == 1) {
      graphics.fillRect(left, top, width, height);
    } else if (mode == 2) {
      // Each edge stops one pixel short of the corners, so the four corner pixels stay undrawn.
      graphics.drawLine(left + 1, top, left + width - 2, top);
      graphics.drawLine(left + 1, top + height - 1, left + width - 2, top + height - 1);
      graphics.drawLine(left, top + 1, left, top + height - 2);
      graphics.drawLine(left + width - 1, top + 1, left + width - 1, top + height - 2);
    } else if (mode == 4) {
      // drawRect covers width + 1 pixels, so one is taken off to match the fillRect size.
      graphics.drawRect(left, top, width - 1, height - 1);
    } else if (mode == 8) {
      graphics.drawLine(left, top, left + width - 1, top + height - 1);
    } 
  }
  
  /**
   * Frames the bar with mode 2, then fills it in proportion to value over max, which must not be
   * zero. Example: width 102, value 50, max 100 gives filled 50 and a fill 49 wide, starting one
   * pixel in.
   */
  public static void drawProgress(Graphics graphics, int x, int y, int width, int height, int value, int max) {
    drawBox(graphics, x, y, width, height, 2);
    int filled;
    if ((filled = (width - 2) * value / max) > 0) {
      // A full bar gets one more pixel, so the fill reaches the frame's inner edge.
      if (value == max)
        filled++; 
      if (filled > 1)
        drawBox(graphics, x + 1, y + 2, filled - 1, height - 3, 1); 
    } 
  }
  
  /** Draws one square cell of a vertical image strip. */
  public static void drawImageCell(Graphics graphics, Image image, int index, int x, int y) {
    // The strip's width is taken as the cell size.
    int left = x + offsetX;
    int top = y + offsetY;
    int size = image.getWidth();
    // Clipping to one square and shifting the strip up by index cells shows only the cell at that
    // index.
    if (rotation == 0) {
      graphics.setClip(left, top, size, size);
      graphics.drawImage(image, left, top - index * size, Graphics.TOP | Graphics.LEFT);
    } else if (rotation == 1) {
      // When rotated, drawRegion cuts the cell out directly and turns it, placing it where drawBox
      // would put a square of the same size.
      graphics.drawRegion(image, 0, size * index, size, size, Sprite.TRANS_ROT90, canvasWidth - top - size, left, Graphics.TOP | Graphics.LEFT);
    } else if (rotation == 2) {
      graphics.drawRegion(image, 0, size * index, size, size, Sprite.TRANS_ROT270, top, canvasHeight - left - size, Graphics.TOP | Graphics.LEFT);
    } 
  }
  
  /**
   * Unlike the other helpers, x and y are not shifted by margins; for rotations 1 and 2 they are
   * mirrored against the rotated content size.
   */
  public static void drawImageRotated(Graphics graphics, Image image, int x, int y) {
    int width = image.getWidth();
    int height = image.getHeight();
    if (rotation == 0) {
      graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    } else if (rotation == 1) {
      graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT90, rotatedHeight - y - height, x, Graphics.TOP | Graphics.LEFT);
    } else if (rotation == 2) {
      graphics.drawRegion(image, 0, 0, width, height, Sprite.TRANS_ROT270, y, rotatedWidth - x - width, Graphics.TOP | Graphics.LEFT);
    } 
  }
  
  /**
   * Resets the hyphenation sets to the built-in map and marks altWidths unused, so remapping
   * applies only when remap is set and altCharMap exists.
   */
  public final void setOptions(boolean remap, boolean keepSpaces) {
    this.keepSpaces = keepSpaces;
    altWidths[0] = -1;
    noSplitBefore = "éÉüÜúÚ";
    vowels = "àîèåóîýþÿÀÎÈÅÓÎÝÞßûÛ";
    if (remap && altCharMap != null) {
      // translate the hyphenation character sets into codes of the alternate map
      char[] mapped = new char[noSplitBefore.length() + vowels.length()];
      String altChars = new String(altCharMap);
      // Each letter is looked up through charMap in altCharMap, and its position there becomes the
      // new code; a letter that is absent becomes 0xFFFF.
      for (int i = 0; i < mapped.length; i++) {
        char c = (i < noSplitBefore.length()) ? noSplitBefore.charAt(i) : vowels.charAt(i - noSplitBefore.length());
        mapped[i] = (char)altChars.indexOf(charMap[c]);
      } 
      noSplitBefore = new String(mapped, 0, noSplitBefore.length());
      vowels = new String(mapped, noSplitBefore.length(), mapped.length - noSplitBefore.length());
      // Copying the first 32 bytes carries the font header over and replaces the -1 marker in
      // entry 0, which switches layoutLine to the alternate tables.
      System.arraycopy(this.charWidths, 0, altWidths, 0, 32);
      if (this.font != null) {
        // A system font measures the alternate characters directly.
        for (int i = 32; i < 256; i++)
          altWidths[i] = (byte)this.font.charWidth(altCharMap[i]); 
      } else {
        String chars = new String(charMap);
        // A bitmap font only has charMap glyphs, so each alternate character is located in
        // charMap, falling back to index 63 when absent, and borrows that glyph's width.
        for (int i = 0; i < 256; i++) {
          int index;
          if ((index = chars.indexOf(altCharMap[i])) == -1)
            index = 63; 
          charMapIndex[i] = (byte)index;
        } 
        for (int i = 32; i < 256; i++)
          altWidths[i] = this.charWidths[0xFF & charMapIndex[i]]; 
      } 
    } 
  }
  
  /**
   * Wrap mode 3 becomes 2 for two-byte text, because the syllable scan reads single bytes. The
   * indent is paraleft twentieths of totalHeight, so loadFont must run first; paraleft 10 with
   * totalHeight 24 gives 12 pixels. It stays -1 unless remap is set and paraleft_use exists.
   */
  public final void setText(byte[] text, int start, int end, boolean remap, boolean keepSpaces, int breakChar) {
    lineBreakChar = breakChar;
    this.text = text;
    if (end > this.text.length)
      end = this.text.length; 
    this.offset = start;
    this.textEnd = end;
    if (keepSpaces && this.wrapMode == 3)
      this.wrapMode = 2; 
    setOptions(remap, keepSpaces);
    paraIndent = remap && AppContext.readString("paraleft_use") != null ? (AppContext.readInt("paraleft", 20) * this.totalHeight / 20) : -1;
  }
  
  /**
   * Fills the line buffer with the next line that fits into maxWidth and
   * advances the offset. Returns the number of characters, or -1 at the end.
   */
  public final int layoutLine(int maxWidth) {
    // Returns -1 once the range is used up.
    if (this.offset >= this.textEnd)
      return -1; 
    int end = this.textEnd;
    boolean wide = this.keepSpaces;
    boolean trim = this.trimSpaces;
    // Only a system font with one-byte text translates codes through the map while copying; bitmap
    // glyphs and two-byte text keep their raw codes.
    boolean mapChars = !wide && this.fontImage == null;
    byte[] widths = this.charWidths;
    char[] map = charMap;
    if (altWidths[0] != -1) {
      map = altCharMap;
      widths = altWidths;
    } 
    byte[] text = this.text;
    int textLength = text.length;
    char[] line = this.lineBuffer;
    short[] offsets = this.lineOffsets;
    // gap x positions are stored from index 1, gap character indices from the middle
    int posIndex = offsets.length >> 1;
    // Starts at 1 because offsets[0] later holds the count.
    int gapCount = 1;
    int lineCapacity = line.length;
    int mode = this.wrapMode;
    int width = 0;
    int pos = this.offset;
    int count = 0;
    boolean afterSpace = false;
    Font font = this.font;
    int spaceWidth = wide ? font.charWidth(' ') : widths[32];
    int widthBeforeWord = 0;
    int wordStart = -1;
    int wordStartX = 0;
    int breakChar = lineBreakChar;
    paraStart = false;
    lineBreakSeen = false;
    // A line starts a paragraph when the text before offset, skipping blanks, reaches a CR or LF
    // or the start of the buffer; such a line has paraIndent less width.
    if (paraIndent != -1) {
      int step = wide ? 2 : 1;
      int back;
      for (back = pos - step; back >= 0; back -= step) {
        int ch = text[back] & 0xFF;
        if (wide)
          ch |= (0xFF & text[back + 1]) << 8; 
        if (ch == 10 || ch == 13) {
          paraStart = true;
          break;
        } 
        if (ch > 32) {
          paraStart = false;
          break;
        } 
      } 
      if (back < 0)
        paraStart = true; 
      pos = this.offset;
      if (paraStart) {
        // skip leading blanks of a new paragraph
        for (; pos < end; pos += step) {
          int ch = text[pos] & 0xFF;
          if (wide)
            ch |= (0xFF & text[pos + 1]) << 8; 
          if (ch > 32 || ch == 10 || ch == 13)
            break; 
        } 
        maxWidth -= paraIndent;
      } 
    } 
    while (pos < end) {
      int ch = text[pos++] & 0xFF;
      if (wide)
        ch |= (0xFF & text[pos++]) << 8; 
      // The break character ends the line without justification and is skipped, so the next line
      // starts after it.
      if (ch == breakChar) {
        gapCount = 1;
        wordStart = -1;
        lineBreakSeen = true;
        break;
      } 
      char shown = (char)(mapChars ? map[ch] : ch);
      // Mode 0 stops only at the break character or the range end.
      if (mode == 0) {
        if (count < lineCapacity)
          line[count++] = shown; 
        continue;
      } 
      // Codes 32 and below count as blanks.
      if (ch <= 32) {
        if (!trim) {
          line[count++] = ' ';
          width += spaceWidth;
        } 
        afterSpace = true;
        continue;
      } 
      int x = width;
      // With trimming, the blanks seen before this character collapse into one space, placed only
      // now that a word follows.
      if (afterSpace && trim) {
        x += spaceWidth;
        line[count++] = ' ';
      } 
      line[count] = shown;
      // A character that starts past maxWidth or does not fit falls through to the break code
      // below.
      if (x < maxWidth) {
        int next;
        if ((next = x + (wide ? font.charWidth((char)ch) : widths[ch])) <= maxWidth) {
          // The first character of each word, and of the line, records a gap: its x and its index
          // in the line.
          if (afterSpace || count == 0) {
            offsets[gapCount++] = (short)x;
            offsets[posIndex++] = (short)count;
          } 
          if (afterSpace) {
            afterSpace = false;
            wordStart = -1;
          } 
          // Codes from 65 up count as letters; wordStart tracks the last letter run, so the
          // wrapping modes know where the cut word began.
          boolean letter = (ch >= 65);
          if (wordStart >= 0) {
            if (!letter)
              wordStart = -1; 
          } else if (letter) {
            widthBeforeWord = width;
            wordStart = count;
            wordStartX = x;
          } 
          count++;
          width = next;
          continue;
        } 
      } 
      // The cut word is kept for wrapping only when the overflowing character continues it: a
      // letter, or one of . , - ; : ! ? right after it. So punctuation joined to a word moves with
      // it.
      if (afterSpace || ch < 65 && ch != 46 && ch != 44 && ch != 45 && ch != 59 && ch != 58 && ch != 33 && ch != 63)
        wordStart = -1; 
      // Steps back so that the character that did not fit starts the next line.
      pos--;
      if (wide)
        pos--; 
      break;
    } 
    // The last line of the range is not justified.
    if (pos >= end)
      gapCount = 1; 
    if (mode != 0) {
      // Mode 1 keeps the break at the character level.
      if (mode != 1 && wordStart >= 0) {
        int hyphenWidth = !this.hyphenate ? 0 : (wide ? font.charWidth('-') : widths[45]);
        int breakAt = wordStart;
        boolean hyphenAdded = false;
        if (mode == 3 && count - wordStart >= 2) {
          // split the cut word between syllables
          int scan;
          // wordBegin is the cut word's first byte in text; the scan runs over letters up to 20
          // bytes past pos and stops at pos if no vowel has been seen by then.
          int wordBegin = scan = pos - (count - wordStart);
          int firstVowel = -1;
          int lastVowel = -1;
          int scanEnd;
          if ((scanEnd = pos + 20) > textLength)
            scanEnd = textLength; 
          int c;
          for (; scan < scanEnd && (c = 0xFF & text[scan]) >= 65; scan++) {
            boolean vowel = (vowels.indexOf(c) >= 0);
            if (firstVowel < 0 && scan >= pos)
              break; 
            if (vowel) {
              if (firstVowel < 0)
                firstVowel = scan; 
              lastVowel = scan;
            } 
          } 
          // The word needs two vowels. limit keeps the split before the last vowel, before the
          // final two scanned letters, and no later than pos.
          if (firstVowel >= 0 && lastVowel > firstVowel) {
            int limit;
            if ((limit = pos < scan - 2 ? pos : scan - 2) > lastVowel)
              limit = lastVowel; 
            int i = wordBegin;
            int bestPos = -1;
            int bestWidth = 0;
            int current = 0xFF & text[i];
            // w is the width through character i plus the hyphen.
            int w = wordStartX + hyphenWidth + widths[current];
            boolean prevVowel = (vowels.indexOf(current) >= 0);
            for (; i < limit; i++) {
              int nextChar = 0xFF & text[i + 1];
              boolean nextVowel = (vowels.indexOf(nextChar) >= 0);
              // A split goes between two vowels, or before a non-vowel that is not in
              // noSplitBefore. w includes the hyphen, and the last split that fits wins.
              if (i > wordBegin && (nextVowel ? prevVowel : noSplitBefore.indexOf(nextChar) < 0) && w <= maxWidth) {
                bestWidth = w;
                bestPos = i;
              } 
              w += widths[nextChar];
              prevVowel = nextVowel;
            } 
            if (bestPos >= 0) {
              // Converts the text position to a line index: with wordStart 10, wordBegin 100 and
              // bestPos 103, breakAt is 14, which keeps 4 letters followed by the hyphen.
              breakAt = bestPos + 1 - wordBegin + wordStart;
              hyphenAdded = true;
              width = bestWidth;
            } 
          } 
        } else if (mode == 4) {
          // split the cut word keeping at least minWordLength characters on each side
          int minLength = this.minWordLength;
          if (count - wordStart >= minLength) {
            int p = pos;
            // ahead counts the line's characters plus up to minLength letters that follow pos in
            // the text.
            int ahead = count;
            int aheadEnd = count + minLength;
            for (; ahead < aheadEnd && p < textLength && ((text[p++] & 0xFF) >= 65 || wide && text[p] != 0); ahead++) {
              if (wide)
                p++; 
            } 
            int w = width + hyphenWidth;
            int split = count;
            int minSplit = wordStart + minLength;
            // Moves the split back from count one character at a time, taking that character's
            // width off w, until at least minLength letters follow it and w fits. Example:
            // minLength 3, count 12 and three letters ahead: split 12 already leaves 3, so nothing
            // moves and only the hyphen is added.
            while (true) {
              if (ahead - split >= minLength && w <= maxWidth) {
                breakAt = split;
                hyphenAdded = true;
                width = w;
                break;
              } 
              if (--split < minSplit)
                break; 
              char c = line[split];
              w -= !wide && !mapChars ? widths[c] : font.charWidth(c);
            } 
          } 
        } 
        // A break at 0 would leave an empty line, so a word that began the line stays cut where it
        // overflowed. Otherwise count and pos drop back to breakAt, two bytes per character for
        // wide text.
        if (breakAt != 0 && breakAt != count) {
          // The whole word moved, so the width returns to what it was before the word.
          if (breakAt == wordStart)
            width = widthBeforeWord; 
          int dropped = count - breakAt;
          count = breakAt;
          pos -= dropped;
          if (wide)
            pos -= dropped; 
        } 
        if (hyphenAdded && this.hyphenate)
          line[count++] = '-'; 
      } 
      // Without trimming the line is never justified; with it, the last recorded gap is dropped
      // when its x is not before the final width, since no drawn word starts there.
      if (!trim) {
        gapCount = 1;
      } else if (gapCount > 1 && offsets[gapCount - 1] >= width) {
        gapCount--;
      } 
    } 
    // Writes the count and width that drawText reads.
    offsets[0] = (short)(gapCount - 1);
    offsets[gapCount] = (short)width;
    this.offset = pos;
    // For a bitmap font with the alternate map, codes become charMap indices, so charWidths and
    // glyphOffsets address the right glyph.
    if (this.font == null && map != charMap)
      for (int i = 0; i < count; i++)
        line[i] = (char)(0xFF & charMapIndex[line[i]]);  
    return count;
  }
  
  /**
   * Delta 0 with systemOnly restores the index stored as ucfont; the first time, it takes fontnum
   * as that index and raises fontnum by one. Without systemOnly it steps by delta. With both, it
   * keeps stepping until a font with nonzero header byte 0 loads or the index comes back to where
   * it began.
   */
  public final void nextFont(int delta, boolean systemOnly) {
    if (delta == 0 && systemOnly) {
      int index;
      if ((index = AppContext.readInt("ucfont", -1)) == -1) {
        index = AppContext.readInt("fontnum", 0);
        AppContext.putInt("ucfont", index);
        AppContext.putInt("fontnum", index + 1);
      } 
      loadFont(index);
    } else if (!systemOnly) {
      loadFont(fontIndex + delta);
    } else {
      int start = fontIndex;
      do {
        loadFont(fontIndex + delta);
      } while (start != fontIndex && this.charWidths[0] == 0);
    } 
  }
  
  public final synchronized void loadFont(int index) {
    try {
      // Defaults before reading the file: a system font with style 0 and size 0, rotation 0, text
      // color black, second color white, and no extra spacing.
      this.charWidths[0] = 1;
      this.charWidths[6] = 0;
      this.charWidths[5] = 0;
      this.charWidths[4] = 0;
      this.charWidths[3] = 0;
      this.charWidths[2] = 0;
      this.charWidths[1] = 0;
      this.charWidths[9] = -1;
      this.charWidths[8] = -1;
      this.charWidths[7] = -1;
      this.charWidths[10] = 0;
      // Out-of-range indices wrap, so -1 selects the last font and fontCount selects the first.
      int fontCount = AppContext.readInt("fontnum", 0);
      if (index < 0) {
        index = fontCount - 1;
      } else if (index >= fontCount) {
        index = 0;
      } 
      boolean changed = (fontIndex != index);
      fontIndex = index;
      InputStream inputStream;
      if ((inputStream = getClass().getResourceAsStream("/font" + fontIndex + ".fd")) != null) {
        // One read fills the header and widths from the file; without the file the defaults stay.
        inputStream.read(this.charWidths);
        inputStream.close();
      } 
      // f_intlin adds a per-font adjustment to the extra line spacing.
      this.charWidths[10] = (byte)(this.charWidths[10] + AppContext.readInt("f_intlin." + fontIndex, 0));
      // On a change the old image is dropped; switching to a bitmap font also drops the view's
      // offscreen buffer before garbage is collected.
      if (changed) {
        this.fontImage = null;
        if (this.charWidths[0] == 0)
          AppContext.midlet.view.offscreen = null; 
        System.gc();
      } 
      this.font = null;
      this.totalHeight = this.charWidths[10];
      if (this.charWidths[0] == 0) {
        // The image is reloaded only when the index changed. A missing image sends the font down
        // the system path by setting byte 0 to 1.
        if (changed)
          try {
            this.fontImage = Image.createImage("/font" + fontIndex + ".png");
          } catch (IOException missing) {} 
        if (this.fontImage == null) {
          this.charWidths[0] = 1;
        } else {
          int width = this.fontImage.getWidth();
          int height = this.fontImage.getHeight();
          byte orientation;
          // Header byte 3 values 1 and 2 mean the image is stored turned, so its sides swap to
          // give the upright layout.
          if ((orientation = this.charWidths[3]) == 1 || orientation == 2) {
            int tmp = width;
            width = height;
            height = tmp;
          } 
          // the font image holds 14 rows of 16 glyphs for characters 32..255
          int rowHeight = height / 14;
          this.lineHeight = rowHeight;
          this.totalHeight += rowHeight;
          int x = 0;
          int y = 0;
          int glyph = 0;
          int slot = 0;
          // Walks 224 glyphs, 16 per row, with x growing by each advance. Example: an upright
          // image 196 high gives rowHeight 14, so character 49, the second glyph of the second
          // row, sits at y 14 and x equal to the advance of character 48.
          while (slot < 448) {
            int glyphX = x;
            int glyphY = y;
            // For turned images the upright position is mapped into the stored image's frame.
            if (orientation == 1) {
              glyphX = height - y - rowHeight;
              glyphY = x;
            } else if (orientation == 2) {
              glyphX = y;
              glyphY = width - x - this.charWidths[glyph + 32];
            } 
            this.glyphOffsets[slot++] = (short)glyphX;
            this.glyphOffsets[slot++] = (short)glyphY;
            x += this.charWidths[glyph + 32];
            if ((glyph & 0xF) == 15) {
              x = 0;
              y += rowHeight;
            } 
            glyph++;
          } 
        } 
      } 
      // Header bytes 4..6 and 7..9 form 24-bit RGB colors; bytes 0x20, 0x40 and 0x80 give
      // 0x204080.
      this.textColor = (this.charWidths[4] & 0xFF) << 16 | (this.charWidths[5] & 0xFF) << 8 | this.charWidths[6] & 0xFF;
      this.altColor = (this.charWidths[7] & 0xFF) << 16 | (this.charWidths[8] & 0xFF) << 8 | this.charWidths[9] & 0xFF;
      // Settings can replace the pair with the device's foreground and background colors, or swap
      // them.
      if (AppContext.readString("f_uicol." + fontIndex) != null) {
        this.textColor = AppContext.display.getColor(Display.COLOR_FOREGROUND);
        this.altColor = AppContext.display.getColor(Display.COLOR_BACKGROUND);
      } 
      if (AppContext.readString("f_invcol." + fontIndex) != null) {
        int tmp = this.textColor;
        this.textColor = this.altColor;
        this.altColor = tmp;
      } 
      if (AppContext.readString("f_ital." + fontIndex) != null)
        this.charWidths[2] = (byte)(this.charWidths[2] | Font.STYLE_ITALIC); 
      if (AppContext.readString("f_bold." + fontIndex) != null)
        this.charWidths[2] = (byte)(this.charWidths[2] | Font.STYLE_BOLD); 
      if (this.charWidths[0] != 0) {
        // Style bits 1 and 2 are bold and italic. Entries 32..255 then become measured widths.
        this.font = Font.getFont(Font.FACE_SYSTEM, this.charWidths[2], AppContext.readInt("f_size." + fontIndex, this.charWidths[1]));
        // The system font's height is added to the header spacing to give the line advance.
        this.lineHeight = this.font.getHeight();
        this.totalHeight += this.lineHeight;
        for (int i = 32; i < 256; i++)
          this.charWidths[i] = (byte)this.font.charWidth(charMap[i]); 
      } 
    } catch (IOException ignored) {}
    // Runs even when reading fails, so rotation always follows header byte 3.
    rotation = this.charWidths[3];
  }
  
  /**
   * Reverses chars[from..to) in place.
   */
  private static void reverseChars(char[] chars, int from, int to) {
    to--;
    while (from < to) {
      char c = chars[from];
      chars[from] = chars[to];
      chars[to] = c;
      from++;
      to--;
    } 
  }
  
  /** Reverses Latin and number runs so that they read correctly once the whole line is reversed. */
  private static void reverseRuns(char[] chars, int length) {
    // Walks the line with states 0 start, 1 digits, 2 ASCII letters and 3 codes from 0x80 up.
    // Characters below 'A' other than digits never change the state, and in a Latin run digits do
    // not either, so they join the run before them. Each run is processed when the state changes.
    int runStart = 0;
    int state = 0;
    for (int i = 0; i <= length; i++) {
      int next = state;
      if (i == length) {
        next = 0;
      } else {
        char c = chars[i];
        if (state == 0 || state == 1) {
          if (c >= 'A')
            next = (c >= '\u0080') ? 3 : 2; 
        } 
        if (state == 0 || state == 2) {
          if (c >= '\u0080')
            next = 3; 
        } 
        if (state == 0 || state == 3) {
          if (c >= '0' && c < ':') {
            next = 1;
          } else if (c >= 'A' && c < '\u0080') {
            next = 2;
          } 
        } 
      } 
      if (next != state) {
        if (i > runStart) {
          // Latin runs are reversed without their trailing spaces, tabs, commas and periods; "abc,
          // " becomes "cba, ".
          if (state == 2) {
            int runEnd;
            for (runEnd = i - 1; runEnd > runStart && " \t,.".indexOf(chars[runEnd]) >= 0; runEnd--);
            runEnd++;
            reverseChars(chars, runStart, runEnd);
          } else if (state == 1) {
            int numberStart = runStart;
            boolean inNumber = false;
            for (int k = runStart; k <= i; k++) {
              char c = chars[k];
              if (!inNumber) {
                if (k < i && c >= '0' && c <= '9') {
                  inNumber = true;
                  numberStart = k;
                } 
              } else if (k == i || (c < '0' || c > '9') && c != ':') {
                reverseChars(chars, numberStart, k);
                inNumber = false;
              } 
            } 
          } 
          runStart = i;
        } 
        state = next;
      } 
    } 
  }
  
  /** Draws the laid out line, spreading the extra width over the word gaps. */
  public final int drawText(Graphics graphics, int length, int y, int width, int height, boolean rightToLeft) {
    // A system font or two-byte text is drawn with drawChars.
    boolean useFont = this.keepSpaces || this.fontImage == null;
    char[] line = this.lineBuffer;
    short[] offsets = this.lineOffsets;
    int gaps = offsets[0];
    short lineWidth = offsets[gaps + 1];
    // A first gap at x 0 is the line start and takes no extra space, so it is not counted.
    int gapDivisor = gaps;
    if (offsets[1] == 0)
      gapDivisor--; 
    // For rotation 1, the difference between lineHeight and height shifts each glyph's source
    // position.
    int shift = (rotation != 1) ? 0 : (this.lineHeight - height);
    int x = 0;
    if (paraStart) {
      width -= paraIndent;
      x = 0 + paraIndent;
    } 
    // Right-to-left lines are pushed to the right edge; unjustified bitmap lines are then reversed
    // whole after reverseRuns, so Latin runs and numbers keep their order.
    if (rightToLeft) {
      x += rotatedWidth - lineWidth;
      if (gaps == 0 && !useFont) {
        reverseRuns(line, length);
        reverseChars(line, 0, length);
      } 
    } 
    // With no gap to stretch, the line is drawn in one piece.
    if (gapDivisor <= 0) {
      if (useFont) {
        graphics.drawChars(line, 0, length, x, y, Graphics.TOP | Graphics.LEFT);
      } else {
        drawGlyphs(graphics, line, 0, length, x, y, width, height, shift);
      } 
    } else {
      int gapIndex = 1;
      int posIndex = offsets.length / 2;
      int segmentStart = offsets[posIndex];
      short prevX = 0;
      // The extra width is split evenly, and the remainder is handed out one pixel at a time.
      // Example: 7 extra pixels over 3 gaps gives 2 each, and the accumulator reaches 3 at the
      // third gap, which gets 3, for 7 in all.
      int extra = width - lineWidth;
      int perGap = extra / gapDivisor;
      int remainder = extra % gapDivisor;
      int accumulated = 0;
      while (gaps-- > 0) {
        short gapX;
        // Each segment moves by the distance to its gap's x plus its share.
        if ((gapX = offsets[gapIndex++]) > prevX) {
          x += gapX - prevX + perGap;
          if ((accumulated += remainder) >= gapDivisor) {
            accumulated -= gapDivisor;
            x++;
          } 
        } 
        prevX = gapX;
        int from = segmentStart;
        int segmentEnd;
        // The last segment runs to the end of the line.
        if (gaps == 0) {
          segmentEnd = length;
        } else {
          posIndex++;
          segmentEnd = offsets[posIndex];
        } 
        segmentStart = segmentEnd;
        if (useFont) {
          graphics.drawChars(line, from, segmentStart - from, x, y, Graphics.TOP | Graphics.LEFT);
          continue;
        } 
        drawGlyphs(graphics, line, from, segmentStart - from, x, y, width, height, shift);
      } 
    } 
    // Returns the line advance, so callers can step down by it.
    return this.totalHeight;
  }
  
  public static void resetClip(Graphics graphics) {
    graphics.setClip(0, 0, canvasWidth, canvasHeight);
  }
  
  /** Draws text in a box; flag 8 adds a shadow, 4 a frame and 1 a filled background. */
  public final void drawDecorated(Graphics graphics, char[] chars, int start, int length, int x, int y, int width, int height, int flags) {
    // Each decoration takes space from the box before the next is drawn, so the shadow lies
    // outside the frame and the fill inside it.
    graphics.setColor(this.textColor);
    if ((flags & 0x8) == 8) {
      // The shadow is a one-pixel line along the right edge and one along the bottom, each offset
      // by one.
      drawBox(graphics, x + width - 1, y + 1, 1, height - 1, 8);
      drawBox(graphics, x + 1, y + height - 1, width - 1, 1, 8);
      width--;
      height--;
    } 
    if ((flags & 0x4) == 4) {
      drawBox(graphics, x, y, width, height, 4);
      x++;
      y++;
      width--;
      height--;
    } 
    if ((flags & 0x1) == 1) {
      graphics.setColor(this.altColor);
      // The fill is one pixel smaller in each direction than the remaining box.
      drawBox(graphics, x, y, width - 1, height - 1, 1);
      graphics.setColor(this.textColor);
    } 
    if (chars != null && length > 0)
      drawChars(graphics, chars, start, length, x, y); 
  }
  
  public final void drawChars(Graphics graphics, char[] chars, int start, int length, int x, int y) {
    // Header byte 0 equal to 1 means a system font, drawn directly after adding the margins; any
    // other value goes through the bitmap path.
    if (this.charWidths[0] == 1) {
      graphics.drawChars(chars, start, length, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
    } else {
      drawCharsRotated(graphics, chars, start, length, x, y);
    } 
  }
  
  private void drawCharsRotated(Graphics graphics, char[] chars, int start, int length, int x, int y) {
    if (rotation == 0) {
      x += offsetX;
      y += offsetY;
    } else if (rotation == 1) {
      x += offsetX;
      // Rotation 1 counts y from the far side of the rotated canvas, leaving room for one line
      // advance.
      y = canvasWidth - offsetY - y - this.totalHeight;
    } else if (rotation == 2) {
      y += offsetY;
    } 
    // The extent is the rotated width plus its trailing margin, which rotation 2 uses to mirror
    // positions.
    drawGlyphs(graphics, chars, start, length, x, y, rotatedWidth + extraRight, this.lineHeight, 0);
  }
  
  /** Draws characters from the bitmap font, clipping each glyph; returns the total advance. */
  private int drawGlyphs(Graphics graphics, char[] chars, int start, int length, int x, int y, int extent, int height, int shift) {
    int total = 0;
    int clipWidth = height;
    // For rotations 1 and 2, screen x comes from y, and the text runs along screen y: downward for
    // rotation 1, and upward from extent for rotation 2.
    if (rotation > 0) {
      int tmp = x;
      x = y;
      y = (rotation == 1) ? tmp : (extent - tmp);
    } 
    // sourceX keeps the unclipped position for placing the image, while x is clamped to 0 and the
    // clip narrowed by the part off screen.
    int sourceX = x - shift;
    if (x < 0) {
      clipWidth += x;
      x = 0;
    } 
    while (length-- > 0) {
      int ch = chars[start++];
      byte advance = this.charWidths[ch];
      total += advance;
      if (rotation == 2)
        y -= advance; 
      // Codes 32 and below draw nothing but still advance.
      ch -= 32;
      if (ch > 0) {
        int slot = ch << 1;
        if (rotation == 0) {
          clipWidth = advance;
        } else {
          height = advance;
        } 
        // The clip is one glyph cell, and the whole image is drawn offset by the glyph's stored
        // position, so only that glyph shows. The clip stays set afterwards; resetClip restores
        // the full canvas.
        graphics.setClip(x, y, clipWidth, height);
        graphics.drawImage(this.fontImage, sourceX - this.glyphOffsets[slot], y - this.glyphOffsets[slot + 1], Graphics.TOP | Graphics.LEFT);
      } 
      if (rotation == 0) {
        x += advance;
        sourceX += advance;
      } else if (rotation == 1) {
        y += advance;
      } 
    } 
    return total;
  }
  
  /**
   * A system font measures with charsWidth; a bitmap font sums table advances indexed by code, so
   * codes must be below 256.
   */
  public final int measureChars(char[] chars, int start, int length) {
    if (this.font != null)
      return this.font.charsWidth(chars, start, length); 
    int total = 0;
    for (int i = 0; i < length; i++)
      total += this.charWidths[chars[i + start]]; 
    return total;
  }
}
