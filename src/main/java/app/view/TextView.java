/*
 * Holds a block of text as lines, lays it out in a box and draws the visible part, with optional
 * inline colour tags and a scroll bar. Text comes in through setText or load; layout then joins it
 * and rewraps it to the box width. draw renders the lines that fit between scrollIndex and the box
 * height, and moves scrollIndex from key input. Drawing uses either the device font or a glyph
 * font, which loadFont must load first. The static computeBreaks and computeWordBreaks return line
 * lengths instead of strings.
 */
package app.view;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import lib.core.text.FontLoader;
import app.ui.ScrollBar;
import app.screen.Palette;
import app.screen.STA;

public final class TextView {
  private int width;
  private int height;
  /**
   * First line shown; draw keeps it between 0 and lineCount minus the number of lines that fit.
   */
  private int scrollIndex;
  /**
   * Marker that starts an inline colour change; null turns off tag parsing.
   */
  private String colorTag;
  private int anchor;
  private int currentColor;
  public int lineCount;
  private int scrollBarWidth = 10;
  private int scrollBarColor;
  /**
   * When set, a tag carries 2 decimal digits that index Palette.colors; otherwise it carries 6 hex
   * digits of RGB.
   */
  private boolean hexTags;
  private int previousColor;
  private String[] lines;
  
  private static FontLoader glyphFont;
  
  /**
   * breaks[0] holds the line count and breaks[1..n] the length of each line in characters, stored
   * as bytes. Measuring starts at targetLength characters and grows one character at a time until
   * the next character would make the line wider than width. So every line but the last holds at
   * least targetLength characters, which the array size length / targetLength + 2 relies on.
   */
  public static byte[] computeBreaks(String text, int width, int targetLength) {
    int length = text.length();
    int lineCount = 0;
    int charIndex = targetLength;
    int lineStart = 0;
    byte[] breaks = new byte[(length / targetLength) + 2];
    while (length > (lineStart + charIndex)) {
      if (GameCanvas.font.substringWidth(text, lineStart, (charIndex + 1)) > width) {
        breaks[++lineCount] = (byte) charIndex;
        lineStart += charIndex;
        charIndex = targetLength;
      } else {
        charIndex++;
      }
    }
    // Whatever is left becomes the last line; it holds at least one character unless the text is
    // empty.
    breaks[++lineCount] = (byte) (length - lineStart);
    breaks[0] = (byte) lineCount;
    return breaks;
  }
  
  /**
   * Characters that computeWordBreaks keeps at the end of the line they follow instead of starting
   * the next line with them.
   */
  private static String breakChars = ".,;\u3002\uff0c\uff1b\uff1f\uff01?!\u3001)]}>\uff09'`\u201d";
  
  /**
   * Loads the glyph font once from the /font resource; later calls do nothing even if the first
   * load failed, because glyphFont is already set.
   */
  public static void loadFont() {
    if (glyphFont == null) {
      glyphFont = new FontLoader();
      try {
        glyphFont.load(STA.instance.getClass().getResourceAsStream("/font"));
      } catch (IOException error) {
        error.printStackTrace();
      }
    }
  }
  
  /**
   * Stores the text as one unwrapped line and zeroes width and height, so draw shows nothing until
   * layout gives a box (linesPerScreen is height / lineHeight).
   */
  public final void setText(String text) {
    lineCount = 1;
    lines = new String[lineCount];
    lines[0] = text;
    scrollIndex = 0;
    anchor = 0;
    width = 0;
    height = 0;
  }
  
  public final void clear() {
    for (int i = 0; i < lineCount; i++) {
      lines[i] = null;
    }
    lines = null;
  }
  
  /**
   * Stream format: an unsigned short line count, one unsigned byte per line with its length in
   * characters, an int byte count, then that many UTF-8 bytes. The lengths are summed into start
   * offsets; example: lengths 3 and 5 give offsets 0, 3 and 8, and lines text[0..3) and
   * text[3..8). Any failure leaves zero lines.
   */
  public final void load(DataInputStream reader) {
    try {
      lineCount = reader.readUnsignedShort();
      short[] lineIndices = new short[lineCount + 1];
      for (int i = 1; i <= lineCount; i++) {
        lineIndices[i] = (short) (lineIndices[i - 1] + reader.readUnsignedByte());
      }
      byte[] rawData = new byte[reader.readInt()];
      reader.readFully(rawData);
      String text = new String(rawData, 0, rawData.length, "UTF-8");
      lines = new String[lineCount];
      for (int i = 0; i < lineCount; i++) {
        lines[i] = text.substring(lineIndices[i], lineIndices[i + 1]);
      }
      new StringBuffer().append("Text File End, Lines = ").append(lineCount).toString();
      System.gc();
    } catch (Exception error) {
      error.printStackTrace();
      lineCount = 0;
      lines = new String[lineCount];
    }
    // As in setText, the box size is zeroed, so layout must run before draw shows anything.
    scrollIndex = 0;
    anchor = 0;
    width = 0;
    height = 0;
  }
  
  /**
   * Gives the same result format as computeBreaks. It differs in two ways: it moves a break one
   * character later when the character there is in breakChars, and it leaves out an empty final
   * line.
   */
  public static byte[] computeWordBreaks(String text, int width, int targetLength) {
    int lineStart;
    int length;
    int lineCount;
    int charIndex = targetLength;
    lineStart = 0;
    length = text.length();
    lineCount = 0;
    byte[] breaks = new byte[length / targetLength + 2];
    while (length > (lineStart + charIndex)) {
      if ((GameCanvas.font.substringWidth(text, lineStart, (charIndex + 1))) > width) {
        // Punctuation is kept on the line it follows
        if (((lineStart + charIndex) < length) && (breakChars.indexOf(text.charAt(lineStart + charIndex))) >= 0) {
          charIndex++;
        }
        breaks[++lineCount] = (byte) charIndex;
        lineStart += charIndex;
        charIndex = targetLength;
        continue;
      }
      charIndex++;
    }
    // breaks[0] then counts only the non-empty lines.
    if ((length - lineStart) != 0) {
      breaks[++lineCount] = (byte) (length - lineStart);
    }
    breaks[0] = (byte) lineCount;
    return breaks;
  }
  
  /**
   * Draws lines from scrollIndex up to height / lineHeight lines later, with line i at y +
   * lineHeight * (i - scrollIndex). Colour tags are parsed on every line, shown or not, so colour
   * changes carry over from line to line. When the text overflows the box, a scroll bar is drawn
   * if none is passed, and key input moves scrollIndex.
   */
  public final void draw(int x, int y, int anchor, boolean useGlyphFont, int lineSpacing, boolean colorByteFormat,
      boolean scrollEnabled, int labelLength, ScrollBar scrollBar) {
    int textHeight;
    int linesPerScreen;
    int colorTagLength;
    int colorTagPos;
    int startPos;
    int lineWidth;
    int xOffset;
    textHeight = lineHeight(useGlyphFont, lineSpacing);
    linesPerScreen = height / textHeight;
    
    // Each draw starts in scrollBarColor; previousColor keeps its value from the last draw.
    currentColor = scrollBarColor;
    GameCanvas.graphics.setColor(currentColor);
    for (int i = 0; i < lineCount; i++) {
      lineWidth = stringWidth(lines[i], useGlyphFont);
      // Only RIGHT|TOP and HCENTER|TOP shift the line; any other anchor draws it left-aligned at
      // x.
      switch (anchor) {
      case Graphics.RIGHT | Graphics.TOP:
        xOffset = -lineWidth;
        break;
      case Graphics.HCENTER | Graphics.TOP:
        xOffset = -(lineWidth >> 1);
        break;
      default:
        xOffset = 0;
        break;
      }
      if (colorTag != null) {
        int lineLength = lines[i].length();
        colorTagLength = colorTagLength();
        startPos = 0;
        // Splits the line at each tag: draws the segment before the tag, advances xOffset by that
        // segment's width and skips past the tag. Example with hexTags unset: the text ab, then
        // the tag with 00FF00, then cd draws ab in the current colour and cd in 0x00FF00.
        for (colorTagPos = 0; colorTagPos < lineLength;) {
          if ((colorTagPos = lines[i].indexOf(colorTag, startPos)) == -1) {
            colorTagPos = lineLength;
          }
          if ((i >= scrollIndex) && (i < (scrollIndex + linesPerScreen))) {
            int yOffset = 0 - (textHeight * scrollIndex);
            drawText(lines[i].substring(startPos, colorTagPos), x + xOffset, y + yOffset + (textHeight * i),
                Graphics.TOP | Graphics.LEFT, useGlyphFont);
          }
          if (colorTagPos < lineLength) {
            xOffset += stringWidth(lines[i].substring(startPos, colorTagPos), useGlyphFont);
            startPos = colorTagPos + colorTagLength;
            // Drops the marker and keeps the digits that follow it.
            String str = lines[i].substring(colorTagPos, startPos).substring(colorTag.length());
            int color;
            int paletteIndex;
            // An out-of-range palette index yields the current colour, which the toggle below
            // turns into a switch back to the previous colour.
            if (!hexTags) {
              color = Integer.parseInt(str, 16);
            } else if (((paletteIndex = Integer.parseInt(str)) >= 0) && (paletteIndex < Palette.colors.length)) {
              color = Palette.colors[paletteIndex];
            } else {
              color = currentColor;
            }
            // A tag repeating the current colour switches back to the previous one
            if (currentColor == color) {
              currentColor = previousColor;
            } else {
              previousColor = currentColor;
              currentColor = color;
            }
            GameCanvas.graphics.setColor(currentColor);
          }
        }
      } else {
        if ((i >= scrollIndex) && (i < (scrollIndex + linesPerScreen))) {
          int yOffset = 0 - (textHeight * scrollIndex);
          drawText(lines[i], x + xOffset, y + yOffset + (textHeight * i), Graphics.TOP | Graphics.LEFT, useGlyphFont);
        }
      }
    }
    // The bar sits just right of the box, whose left edge follows from the anchor. Example with
    // width 10 and height 100: the arrows are 5 rows tall, the track 88, and the thumb
    // linesPerScreen * 84 / lineCount. With 5 of 20 lines visible the thumb is 21 tall and moves
    // from 0 to 63 as scrollIndex goes from 0 to 15.
    if (lineCount > linesPerScreen) {
      if (scrollBar == null) {
        int barX = x + (anchor == (Graphics.HCENTER | Graphics.TOP) ? -(width >> 1)
            : anchor == (Graphics.RIGHT | Graphics.TOP) ? -width : 0) + width;
        int arrowHeight = scrollBarWidth / 2 + scrollBarWidth % 2;
        int trackHeight = height - (arrowHeight << 1) - 2;
        int thumbHeight = linesPerScreen * (trackHeight - 4) / lineCount;
        int thumbOffset = scrollIndex * (trackHeight - 4 - thumbHeight) / (lineCount - linesPerScreen);
        GameCanvas.graphics.setColor(scrollBarColor);
        // Up and down arrows drawn as stacked lines
        for (int row = 0; row < arrowHeight; row++) {
          GameCanvas.graphics.drawLine(barX + row, y + arrowHeight - 1 - row, barX + scrollBarWidth - 1 - row,
              y + arrowHeight - 1 - row);
          GameCanvas.graphics.drawLine(barX + row, (y + height - arrowHeight) + row, barX + scrollBarWidth - 1
              - row, (y + height - arrowHeight) + row);
        }
        GameCanvas.graphics.drawRect(barX, y + arrowHeight + 1, scrollBarWidth - 1, trackHeight - 1);
        GameCanvas.graphics.fillRect(barX + 2, y + arrowHeight + 1 + 2 + thumbOffset, scrollBarWidth - 4, thumbHeight);
      }
      
      // While idleFrames is five or fewer, only the key just consumed (prevKey) scrolls, once per
      // press. After that, the still-held pressedKey scrolls on every call until the key is
      // released.
      int keyCode = GameCanvas.idleFrames > 5 ? GameCanvas.pressedKey : GameCanvas.prevKey;
      switch (keyCode) {
        // Codes -1 and KEY_NUM2 move up one line and -2 and KEY_NUM8 move down one, clamped to the
        // first line and to the last full screen.
        case -1:
        case Canvas.KEY_NUM2:
          scrollIndex--;
          if (scrollIndex < 0) {
            scrollIndex = 0;
          }
          break;
        case -2:
        case Canvas.KEY_NUM8:
          scrollIndex++;
          if ((scrollIndex + linesPerScreen) >= lineCount) {
            scrollIndex = lineCount - linesPerScreen;
          }
          break;
      }
    }
  }
  
  /**
   * Full length of a tag: the marker plus 2 digits when hexTags is set, or plus 6 when it is not.
   */
  private int colorTagLength() {
    return colorTag.length() + (hexTags ? 2 : 6);
  }
  
  /**
   * Joins the lines back together, adding the delimiter only when addDelimiters is set, then
   * rewraps to the given width. Tagged text uses wrapLines so that tags take no width.
   */
  public final void layout(int width, int height, String delimiter, String colorTag, boolean hexTags, boolean addDelimiters) {
    this.width = width;
    this.height = height;
    int i = 0;
    String str = "";
    for (i = 0; i < lineCount; i++) {
      str = new StringBuffer().append(str).append(lines[i]).toString();
      if ((addDelimiters) && (i != (lineCount - 1))) {
        str = new StringBuffer().append(str).append(delimiter).toString();
      }
    }
    for (i = 0; i < lines.length; i++) {
      lines[i] = null;
    }
    lines = null;
    // colorTag and hexTags must be set before wrapLines runs, because it measures tags through
    // colorTagLength.
    this.colorTag = colorTag;
    this.hexTags = hexTags;
    if (colorTag == null) {
      lines = wrapWords(str, delimiter, width, false);
    } else {
      lines = wrapLines(str, delimiter, width, false);
    }
    lineCount = lines.length;
  }
  
  /**
   * Splits text at the delimiter into paragraphs and cuts each one into chunks whose character
   * widths add up to at most width; tags count as zero width. Characters are added while the sum
   * is below width, and if the last one pushed it over, it is given back. Example: with width 20
   * and 6-pixel characters the sum is 24 after four, so the chunk keeps three (18). Empty text
   * gives one empty line.
   */
  private String[] wrapLines(String text, String delimiter, int width, boolean useGlyphFont) {
    Vector lines = new Vector();
    int length = text.length();
    int delimiterLength = delimiter.length();
    int tagLength = colorTagLength();
    int lineEnd = 0;
    int lineStart = 0;
    if (length == 0) {
      lines.addElement(text);
    }
    while (lineEnd < length) {
      if ((lineEnd = text.indexOf(delimiter, lineStart)) == -1) {
        lineEnd = length;
      }
      int tagPos;
      if ((tagPos = text.indexOf(colorTag, lineStart)) == -1) {
        tagPos = length;
      }
      for (boolean isLastChunk = false; !isLastChunk;) {
        int i = lineStart;
        int lineWidth = 0;
        while ((lineWidth < width) && (i < lineEnd)) {
          if (i < tagPos) {
            lineWidth += charWidth(text.charAt(i), useGlyphFont);
            i++;
          } else {
            // Colour tags take no width
            i += tagLength;
            if ((tagPos = text.indexOf(colorTag, i)) == -1) {
              tagPos = length;
            }
          }
        }
        if ((i == lineEnd) && (lineWidth <= width)) {
          isLastChunk = true;
        } else if (lineWidth > width) {
          i--;
        }
        lines.addElement(text.substring(lineStart, i));
        // The delimiter ends a paragraph and is skipped, so no line contains it.
        if ((isLastChunk) && (i < length)) {
          i += delimiterLength;
        }
        lineStart = i;
      }
    }
    String result[]  = new String[lines.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (String) lines.elementAt(i);
    }
    return result;
  }
  
  /**
   * Cuts text at every delimiter (a newline when null) with no width limit. Example: a,b with a
   * comma gives a and b; a trailing delimiter adds a final empty string, and empty text gives one
   * empty string.
   */
  public static String[] split(String text, String delimiter) {
    Vector sublines = new Vector();
    
    if (delimiter == null) {
      delimiter = "\n";
    }
    int length = text.length();
    int delimiterLength = delimiter.length();
    int lineEnd = 0;
    int lineStart = 0;
    if (length == 0) {
      sublines.addElement(text);
    }
    while (lineEnd < length) {
      if ((lineEnd = text.indexOf(delimiter, lineStart)) == -1) {
        lineEnd = length;
      }
      sublines.addElement(text.substring(lineStart, lineEnd));
      lineStart = lineEnd + delimiterLength;
    }
    String lines[] = new String[sublines.size()];
    for (int i = 0; i < lines.length; i++) {
      lines[i] = (String) sublines.elementAt(i);
    }
    return lines;
  }
  
  /**
   * Chunks like wrapLines but without tag handling; a break can fall between any two characters,
   * not only at spaces.
   */
  private static String[] wrapWords(String text, String delimiter, int width, boolean useGlyphFont) {
    
    Vector lines = new Vector();

    if (delimiter == null) {
      delimiter = "\n";
    }

    int length = text.length();
    int delimiterLength = delimiter.length();
    int lineEnd = 0;
    int lineStart = 0;
    if (length == 0) {
      lines.addElement(text);
    }
    while (lineEnd < length) {
      if ((lineEnd = text.indexOf(delimiter, lineStart)) == -1) {
        lineEnd = length;
      }
      for (boolean isLastChunk = false; !isLastChunk;) {
        int i = lineStart;
        int lineWidth = 0;
        while ((lineWidth < width) && (i < lineEnd)) {
          lineWidth += charWidth(text.charAt(i), useGlyphFont);
          i++;
        }
        if ((i == lineEnd) && (lineWidth <= width)) {
          isLastChunk = true;
        } else if (lineWidth > width) {
          i--;
        }
        lines.addElement(text.substring(lineStart, i));
        if ((isLastChunk) && (i < length)) {
          i += delimiterLength;
        }
        lineStart = i;
      }
    }
    String result[] = new String[lines.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (String) lines.elementAt(i);
    }
    return result;
  }
  
  private static void drawText(String label, int x, int y, int anchor, boolean useGlyphFont) {
    if (useGlyphFont) {
      glyphFont.drawText(GameCanvas.graphics, label, x, y, anchor);
      return;
    }
    GameCanvas.graphics.drawString(label, x, y, anchor);
  }
  
  /**
   * Out-of-range indices return an empty string instead of failing.
   */
  public final String getLine(int index) {
    if ((index >= 0) && (index < lineCount)) {
      return lines[index];
    }
    return "";
  }
  
  public final int getLineCount() {
    return lineCount;
  }

  private static int charWidth(char c, boolean useGlyphFont) {
    if (useGlyphFont) {
      return glyphFont.charWidth(c);
    }
    return GameCanvas.font.charWidth(c);
  }
  
  /**
   * With the glyph font, the width is the sum of the per-character widths.
   */
  private static int stringWidth(String text, boolean useGlyphFont) {
    int result = 0;
    int length;
    if (useGlyphFont) {
      length = text.length();
      for (int i = 0; i < length; i++) {
        result += charWidth(text.charAt(i), useGlyphFont);
      }
      return result;
    }
    return GameCanvas.font.stringWidth(text);
  }
  
  /**
   * Device-font lines are a fixed 18 pixels, and glyph-font lines use that font's height;
   * lineSpacing is added in both cases.
   */
  public static int lineHeight(boolean useGlyphFont, int lineSpacing) {
    int fontHeight;
    if (useGlyphFont) {
      fontHeight = glyphFont.getHeight();
    } else {
      fontHeight = 18;
    }
    return fontHeight + lineSpacing;
  }
  
  public final void setScrollBarColor(int color) {
    scrollBarColor = color;
  }
}
