package app.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns an FB2 book (XML) into plain text, one paragraph a line, its pictures into a .bin file,
 * and collects the book's properties in outputInfo. Codes read from a single-byte source stay
 * bytes; from a UTF-8 source they are characters.
 */
public final class Fb2Converter {
	/** Lines "key=value\n" for the book's .props file */
	StringBuffer outputInfo = new StringBuffer();
	private volatile boolean cancelled;

	private InputStream in;
	private OutputStream out, binOut;
	private final byte[] inBuf = new byte[4096], outBuf = new byte[4096], binBuf = new byte[3072];
	private int inPos, inLen, outLen, binLen, written, binWritten, binStart, bits, acc, marks;
	private boolean singleByte, wide, toMap, inDescription;
	/** Nesting of paragraph elements; text outside them is not written */
	private int para;
	/** The last code written to the text, to keep blanks single */
	private int last = '\n';
	private String label, binId, lastOpen = "";
	private StringBuffer labelText, titleText;
	private int titlePos;

	public void cancel() {
		cancelled = true;
	}

	/** Reads the source to its end; size, its length, is not needed for that. */
	public void convert(InputStream in, OutputStream out, OutputStream binOut, int size, int flags) throws IOException {
		this.in = in;
		this.out = out;
		this.binOut = (flags & 8) != 0 ? binOut : null;
		wide = (flags & 2) != 0;
		toMap = (flags & 1) != 0;
		if (wide) {
			put(0xff);
			put(0xfe);
		}
		boolean root = false;
		for (int c; (c = next()) != -1;) {
			if (c == '<') {
				String tag = readTag();
				char first = tag.length() > 0 ? tag.charAt(0) : '?';
				if (first == '?') {
					// The declaration names the source's encoding; UTF-8 when it doesn't
					String enc = attr(tag, "encoding=");
					if (tag.startsWith("?xml") && enc != null)
						singleByte = !enc.equalsIgnoreCase("utf-8");
				} else if (first != '!') {
					if (!root && !tag.startsWith("FictionBook"))
						throw new IllegalStateException("Not FB2");
					root = true;
					element(tag);
				}
			} else text(c == '&' ? entity() : c);
		}
		if (!root)
			throw new IllegalStateException("Not FB2");
		out.write(outBuf, 0, outLen);
		StringBuffer head = new StringBuffer("total=").append(written).append('\n');
		if (label != null && label.length() > 0)
			head.append("label=").append(label).append('\n');
		outputInfo.insert(0, head.append("0=0:-\n").toString());
	}

	private int readByte() throws IOException {
		if (inPos == inLen) {
			if (cancelled)
				throw new IllegalStateException("Cancelled");
			if ((inLen = in.read(inBuf, 0, inBuf.length)) <= 0)
				return -1;
			inPos = 0;
		}
		return inBuf[inPos++] & 0xff;
	}

	/** The next code of the source, or -1 at its end */
	private int next() throws IOException {
		int c = readByte();
		if (singleByte || c < 0x80)
			return c;
		// UTF-8: a lead byte then 1..3 bytes of 6 bits; beyond 16 bits there is no char
		int n = c >= 0xf0 ? 3 : c >= 0xe0 ? 2 : 1;
		c &= 0x3f >> n;
		for (int i = 0; i < n; i++) {
			int b = readByte();
			if (b == -1) return -1;
			c = (c << 6) | (b & 0x3f);
		}
		return c > 0xffff ? '?' : c;
	}

	/** Reads a tag after its '<' up to its '>', comments and CDATA to their own ends */
	private String readTag() throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int c; (c = next()) != -1;) {
			if (c == '>') {
				String s = sb.toString();
				if (!(s.startsWith("!--") && !s.endsWith("--") || s.startsWith("![CDATA[") && !s.endsWith("]]")))
					return s;
			}
			sb.append((char) c);
		}
		return sb.toString();
	}

	private static String attr(String tag, String name) {
		int pos = tag.indexOf(name);
		if (pos == -1 || (pos += name.length()) >= tag.length())
			return null;
		int end = tag.indexOf(tag.charAt(pos), pos + 1);
		return end == -1 ? null : tag.substring(pos + 1, end);
	}

	private void element(String tag) throws IOException {
		boolean close = tag.charAt(0) == '/';
		int end = close ? 1 : 0;
		while (end < tag.length() && tag.charAt(end) > ' ' && tag.charAt(end) != '/')
			end++;
		String name = tag.substring(close ? 1 : 0, end);
		boolean paragraph = name.equals("p") || name.equals("v") || name.equals("subtitle") || name.equals("text-author");

		if (name.equals("description")) {
			inDescription = !close;
		} else if (name.equals("book-title") && inDescription) {
			// Only the first book title is written, and it is the label
			if (!close && label == null) {
				labelText = new StringBuffer();
				para++;
			} else if (close && labelText != null) {
				label = labelText.toString().trim();
				labelText = null;
				endParagraph();
			}
		} else if (name.equals("title") && !inDescription) {
			// A section's title comes first in it and is a bookmark
			if (!close && lastOpen.equals("section")) {
				titleText = new StringBuffer();
				titlePos = written;
			} else if (close && titleText != null) {
				String s = titleText.toString().trim();
				if (s.length() > 0)
					outputInfo.append(++marks).append('=').append(titlePos).append(':').append(s).append('\n');
				titleText = null;
			}
		} else if (paragraph && !inDescription) {
			if (!close) {
				if (titleText != null && titleText.length() > 0)
					titleText.append(' ');
				para++;
			} else if (para > 0) endParagraph();
		} else if (name.equals("empty-line") && !inDescription) {
			endParagraph();
		} else if (name.equals("image") && !inDescription && binOut != null) {
			String id = attr(tag, "href=");
			if (id != null) {
				if (last != '\n') write('\n');
				write("[image:" + (id.startsWith("#") ? id.substring(1) : id));
				write('\n');
			}
		} else if (name.equals("binary") && binOut != null) {
			if (!close) {
				binId = attr(tag, " id=");
				binStart = binWritten;
				bits = 0;
			} else if (binId != null) {
				binOut.write(binBuf, 0, binLen);
				binLen = 0;
				if (binStart == 0)
					outputInfo.append("hasimgs=1\n");
				outputInfo.append("img.").append(binId).append('=').append(binStart).append(':')
					.append(binWritten - binStart).append('\n');
				binId = null;
			}
		}
		if (!close)
			lastOpen = name;
	}

	private void endParagraph() throws IOException {
		if (para > 0) para--;
		write('\n');
	}

	private int entity() throws IOException {
		StringBuffer sb = new StringBuffer();
		for (int c; (c = next()) != ';' && c != -1 && sb.length() < 10;)
			sb.append((char) c);
		String s = sb.toString();
		int u = s.equals("amp") ? '&' : s.equals("lt") ? '<' : s.equals("gt") ? '>'
			: s.equals("quot") ? '"' : s.equals("apos") ? '\'' : '?';
		if (s.startsWith("#x")) u = (int) parse(s.substring(2), 16);
		else if (s.startsWith("#")) u = (int) parse(s.substring(1), 10);
		// A character beyond ASCII becomes its byte of the built-in map in a single-byte source
		return singleByte && u > 127 ? fromUnicode(u) : u;
	}

	private static long parse(String s, int radix) {
		try {
			return Long.parseLong(s, radix);
		} catch (NumberFormatException e) {
			return '?';
		}
	}

	private void text(int c) throws IOException {
		if (binId != null) {
			base64(c);
			return;
		}
		if (para == 0 || (inDescription && labelText == null))
			return;
		// Line breaks belong to paragraphs only; blanks are kept single and not at a line's start
		if (c == '\n' || c == '\r' || c == '\t') c = ' ';
		if (c == ' ' && (last == ' ' || last == '\n'))
			return;
		char ch = singleByte ? TextRenderer.charMap[c & 0xff] : (char) c;
		if (labelText != null) labelText.append(ch);
		if (titleText != null) titleText.append(ch);
		write(c);
	}

	private void write(String s) throws IOException {
		for (int i = 0; i < s.length(); i++)
			write(s.charAt(i));
	}

	private void write(int c) throws IOException {
		last = c;
		if (wide) {
			int u = singleByte ? TextRenderer.charMap[c & 0xff] : c;
			put(u);
			put(u >> 8);
		} else if (singleByte || c < 0x80) {
			put(c);
		} else if (toMap) {
			put(fromUnicode(c));
		} else if (c < 0x800) {
			put(0xc0 | c >> 6);
			put(0x80 | c & 0x3f);
		} else {
			put(0xe0 | c >> 12);
			put(0x80 | c >> 6 & 0x3f);
			put(0x80 | c & 0x3f);
		}
	}

	private void put(int b) throws IOException {
		if (outLen == outBuf.length) {
			out.write(outBuf, 0, outLen);
			outLen = 0;
		}
		outBuf[outLen++] = (byte) b;
		written++;
	}

	/** The byte of the built-in map for a character, '?' when it has none */
	private static int fromUnicode(int u) {
		for (int i = 128; i < 256; i++)
			if (TextRenderer.charMap[i] == u)
				return i;
		return '?';
	}

	private void base64(int c) throws IOException {
		int v = c >= 'A' && c <= 'Z' ? c - 'A' : c >= 'a' && c <= 'z' ? c - 'a' + 26
			: c >= '0' && c <= '9' ? c - '0' + 52 : c == '+' ? 62 : c == '/' ? 63 : -1;
		if (v == -1)
			return;
		acc = (acc << 6) | v;
		if ((bits += 6) >= 8) {
			bits -= 8;
			if (binLen == binBuf.length) {
				binOut.write(binBuf, 0, binLen);
				binLen = 0;
			}
			binBuf[binLen++] = (byte) (acc >> bits);
			binWritten++;
		}
	}
}
