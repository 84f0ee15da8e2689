/*
 * Loads '^'-separated string tables into numbered slots and draws text with ImageBank.currentFont.
 * It word-wraps by measuring with that same font. Packed string ids use the high 16 bits for the
 * slot and the low 16 bits for the index. lineHeight, lineSpacing and textWidth use currentFont
 * directly, so a font must be loaded first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{

	public static String[][] strings;
	public static int currentFontId;
	public static int currentLanguage;
	public static byte charTable[];

	public TextRenderer()
	{
	}

	// Strings in the resource are separated by '^'
	public static void loadStrings(int resId, int slot)
	{
		// readLevelChunk fills GameEngine.dataBuffer and dataLength. Each byte becomes one char
		// from 0 to 255, so "a^b^" gives ["a","b"], and any text after the last '^' is not added.
		GameEngine.readLevelChunk(resId);
		StringBuffer buf = new StringBuffer();
		Vector list = new Vector();
		for (int i = 0; i < GameEngine.dataLength; i++)
		{
			int c = GameEngine.dataBuffer[i] & 0xff;
			if (c == 0x5e)
			{
				list.addElement(buf.toString());
				buf.setLength(0);
			}
			else
			{
				buf.append((char)c);
			}
		}

		// Replaces whatever array the slot held before.
		strings[slot] = new String[list.size()];
		list.copyInto(strings[slot]);
	}

	public static void clearStrings(int slot)
	{
		strings[slot] = null;
		GameEngine.requestGc();
	}

	// High 16 bits select the set, low 16 bits the string
	public static String getString(int packed)
	{
		// For example, 0x00020005 reads strings[2][5].
		return strings[packed >> 16][packed & 0xffff];
	}

	public static void setFont(int fontId)
	{
		ImageBank.currentFont = ImageBank.fonts[fontId];
		// Selecting a font always sets its line spacing to 1 and resets it to page 0.
		ImageBank.currentFont.lineSpacing = 1;
		setFontStyle(0);
		currentFontId = fontId;
	}

	public static void setFontStyle(int style)
	{
		// Font 4 always uses page 0.
		if (currentFontId == 4)
			style = 0;
		ImageBank.currentFont.setPage(style);
	}

	public static void drawIndexed(Graphics g, int packed, int x, int y, int anchor)
	{
		drawText(g, getString(packed), x, y, anchor);
	}

	public static void drawText(Graphics g, String s, int x, int y, int anchor)
	{
		// Null or empty strings draw nothing, and so does any string when no current font is set.
		if (s == null || s.equals(""))
			return;
		BitmapFont font;
		if ((font = ImageBank.currentFont) != null)
			font.drawString(g, s, x, y, anchor);
	}

	public static void drawLineRange(Graphics g, String lines[], int x, int y, int anchor, int start, int count)
	{
		// Stops at the end of the array even if count runs past it. Each line advances by line
		// height plus line spacing.
		for (int i = start; i < start + count && i < lines.length; i++)
		{
			drawText(g, lines[i], x, y, anchor);
			y += lineHeight() + lineSpacing();
		}

	}

	public static void drawLines(Graphics g, String lines[], int x, int y, int anchor)
	{
		drawLineRange(g, lines, x, y, anchor, 0, lines.length);
	}

	public static int lineHeight()
	{
		return ImageBank.currentFont.getLineHeight();
	}

	public static int lineSpacing()
	{
		return ImageBank.currentFont.lineSpacing;
	}

	public static int textWidth(String s)
	{
		if (s == null || s.equals(""))
			return 0;
		// measureText leaves its result in the static BitmapFont.maxLineWidth, so it is read
		// immediately afterwards.
		ImageBank.currentFont.measureText(s.getBytes());
		return BitmapFont.maxLineWidth;
	}

	public static int maxWidth(String lines[])
	{
		int max = 0;
		for (int i = 0; i < lines.length; i++)
			max = Math.max(max, textWidth(lines[i]));

		return max;
	}

	private static byte[] buildCharTable()
	{
		// An identity table, so each byte value is used as its own glyph index.
		byte[] table = new byte[256];
		for (int i = 0; i < table.length; i++)
			table[i] = (byte)i;

		return table;
	}

	/**
	 * At each space, if the text from start to that space is too wide, the line breaks at the
	 * previous space, which is dropped. If the line has no earlier space, the whole overflowing
	 * word becomes a line. The end of the text counts as '\n', and '\n' forces a break. For
	 * example, at a width fitting "aa bb", "aa bb cc" gives "aa bb" and "cc".
	 */
	public static String[] wrap(String text, int maxLineWidth)
	{
		Vector lines = new Vector();
		int start = 0;
		int lastSpace = 0;
		for (int i = 0; i <= text.length();)
		{
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c == ' ')
			{
				if (textWidth(text.substring(start, i)) > maxLineWidth)
				{
					if (lastSpace <= start)
					{
						lines.addElement(text.substring(start, i));
						start = i + 1;
					}
					else
					{
						lines.addElement(text.substring(start, lastSpace - 1));
						start = lastSpace;
					}
				}
				lastSpace = i + 1;
				i++;
				continue;
			}
			if (c == '\n')
			{
				if (textWidth(text.substring(start, i)) > maxLineWidth && lastSpace > start)
				{
					lines.addElement(text.substring(start, lastSpace - 1));
					start = lastSpace;
				}
				lines.addElement(text.substring(start, i));
				start = i + 1;
				lastSpace = i + 1;
			}
			i++;
		}

		String list[] = new String[lines.size()];
		lines.copyInto(list);
		return list;
	}

	/**
	 * Counts lines with the same space and newline scan as wrap. A too-wide final piece counts as
	 * two lines.
	 */
	public static int countLines(String s, int maxWidth)
	{
		int count = 0;
		int start = 0;
		int lastSpace = 0;
		for (int i = 0; i <= s.length();)
		{
			char c = i < s.length() ? s.charAt(i) : '\n';
			if (c == ' ')
			{
				if (textWidth(s.substring(start, i)) > maxWidth)
				{
					count++;
					start = lastSpace;
				}
				lastSpace = i + 1;
				i++;
				continue;
			}
			if (c == '\n')
			{
				if (textWidth(s.substring(start, i)) > maxWidth)
					count += 2;
				else
					count++;
				start = i + 1;
				lastSpace = i + 1;
			}
			i++;
		}

		return count;
	}

	public static void drawIndexedWrapped(Graphics g, int idx, int x, int y, int wrapWidth, int anchor)
	{
		drawTextWrapped(g, getString(idx), x, y, wrapWidth, anchor);
	}

	public static void drawTextWrapped(Graphics g, String s, int x, int y, int wrapWidth, int anchor)
	{
		int width = wrapWidth;
		// While a confirmation choice is selected, the wrap width grows by 7 pixels.
		if (ScreenPainter.confirmSelected)
			width += 7;
		String lines[] = wrap(s, width);
		drawBlock(g, lines, x, y, anchor);
	}

	public static void drawBlock(Graphics g, String lines[], int x, int y, int anchor)
	{
		for (int i = 0; i < lines.length; i++)
		{
			int drawY = y;
			// Anchor bit 2 is Graphics.VCENTER and 0x20 is Graphics.BOTTOM. With 3 lines of height
			// 10 at y=100, centring draws at 90, 100 and 110, and bottom alignment draws at 80, 90
			// and 100. Lines step by height alone, with no spacing.
			if ((anchor & 2) != 0)
				drawY = (y - ((lines.length * lineHeight()) >> 1)) + (lineHeight() >> 1);
			else
			if ((anchor & 0x20) != 0)
				drawY = y - (lines.length - 1) * lineHeight();
			drawY += i * lineHeight();
			drawText(g, lines[i], x, drawY, anchor);
		}

	}

	/**
	 * Replaces only the first literal match and returns the text unchanged when nothing matches.
	 */
	public static String replaceFirst(String text, String search, String replacement)
	{
		String modified = text;
		int index = 0;
		if ((index = text.indexOf(search)) != -1)
			modified = (new StringBuffer()).append(text.substring(0, index)).append(replacement).append(text.substring(index + search.length(), text.length())).toString();
		return modified;
	}

	static 
	{
		// Ten string slots, each filled by loadStrings.
		strings = new String[10][];
		currentLanguage = -1;
		charTable = buildCharTable();
	}
}
