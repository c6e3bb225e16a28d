package lib.core.text;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Bitmap glyph font. File layout, big-endian: u8 height, u16 count, count x {u16 char, u8 width}
 * sorted by char, then each glyph's bitmap: height rows of (width+7)/8 bytes, leftmost pixel in
 * the high bit, 1 = ink. Characters without a glyph are drawn with the system font.
 */
public final class FontLoader {
    private final Font system = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Until load succeeds the system font's height is used, so layout still works with an empty
     * font.
     */
    private int height = system.getHeight();
    /**
     * An empty array makes find return -1, so every char falls back to the system font.
     */
    private char[] chars = new char[0];
    private int[] widths;
    private int[] starts; // offset of each glyph's bitmap in bits
    private byte[] bits;

    /** A null stream (missing resource) leaves the font empty. */
    public void load(InputStream in) throws IOException {
        if (in == null) {
            return;
        }
        DataInputStream data = new DataInputStream(in);
        height = data.readUnsignedByte();
        int count = data.readUnsignedShort();
        chars = new char[count];
        widths = new int[count];
        // starts[i] is a byte index into bits. The extra entry makes glyph i span starts[i] to
        // starts[i + 1].
        starts = new int[count + 1];
        for (int i = 0; i < count; i++) {
            chars[i] = data.readChar();
            widths[i] = data.readUnsignedByte();
            // A glyph 10 px wide and 12 rows high takes 2 bytes a row, 24 bytes in all.
            starts[i + 1] = starts[i] + height * ((widths[i] + 7) >> 3);
        }
        bits = new byte[starts[count]];
        // A file shorter than the table promises throws EOFException here.
        data.readFully(bits);
        data.close();
    }

    /** Draws s in color, first at the four 1-pixel offsets in outlineColor unless it is -1. */
    public void draw(Graphics g, String s, int x, int y, int anchor, int color, int outlineColor) {
        // The outline is drawn first so the main text sits on top of it.
        if (outlineColor != -1) {
            g.setColor(outlineColor);
            drawText(g, s, x - 1, y, anchor);
            drawText(g, s, x + 1, y, anchor);
            drawText(g, s, x, y - 1, anchor);
            drawText(g, s, x, y + 1, anchor);
        }
        g.setColor(color);
        drawText(g, s, x, y, anchor);
    }

    /** Draws s in the current colour of g. */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        // Anchors are resolved here because each glyph is drawn from its top-left.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            // BASELINE is treated like BOTTOM, so the text ends at y.
            y -= height;
        }
        Font previous = g.getFont();
        // The system font is set for fallback chars and restored afterwards, so callers keep their
        // own font.
        g.setFont(system);
        for (int k = 0; k < s.length(); k++) {
            char c = s.charAt(k);
            int i = find(c);
            if (i < 0) {
                g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
                x += system.charWidth(c);
                continue;
            }
            int rowBytes = (widths[i] + 7) >> 3;
            for (int row = 0; row < height; row++) {
                int p = starts[i] + row * rowBytes;
                int run = -1;
                // Each horizontal run of ink is one fillRect
                for (int col = 0; col <= widths[i]; col++) {
                    // col == width is an inkless sentinel that closes a run reaching the right
                    // edge.
                    boolean ink = col < widths[i] && (bits[p + (col >> 3)] & (0x80 >> (col & 7))) != 0;
                    if (ink && run < 0) {
                        run = col;
                    } else if (!ink && run >= 0) {
                        // The run covers columns run..col-1.
                        g.fillRect(x + run, y + row, col - run, 1);
                        run = -1;
                    }
                }
            }
            x += widths[i];
        }
        g.setFont(previous);
    }

    public int charWidth(char c) {
        int i = find(c);
        return i < 0 ? system.charWidth(c) : widths[i];
    }

    public int getHeight() {
        return height;
    }

    private int stringWidth(String s) {
        int w = 0;
        for (int k = 0; k < s.length(); k++) {
            w += charWidth(s.charAt(k));
        }
        return w;
    }

    /**
     * This binary search requires chars sorted ascending, as the file layout states.
     */
    private int find(char c) {
        int lo = 0;
        int hi = chars.length - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >> 1;
            if (chars[mid] < c) {
                lo = mid + 1;
            } else if (chars[mid] > c) {
                hi = mid - 1;
            } else {
                return mid;
            }
        }
        return -1;
    }
}
