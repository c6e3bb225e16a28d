/*
 * Draws glyphs from the font in text entry 17 onto a black image and checks single pixels for ink,
 * outline and centring. It also checks that characters without a glyph, and a font loaded from
 * null, fall back to the system font's widths.
 */
package lib.core.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.view.Phone;
import lib.core.graphics.BinArchive;

public class FontLoaderTest {
  @Test
  public void glyphsAreDrawnFromTheFontAndOtherCharsFromTheSystemFont() throws Exception {
    Phone.boot();
    FontLoader font = new FontLoader();
    font.load(new BinArchive("txt", 0, 0).readEntry(17));
    Image img = Image.createImage(60, 30);
    Graphics g = img.getGraphics();
    // The black background keeps ink, outline and empty pixels apart.
    g.setColor(0);
    g.fillRect(0, 0, 60, 30);
    // '1' is the 3x5 sign "010/110/010/010/111" at twice the size, one row down
    font.draw(g, "1", 10, 10, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0xFF0000);
    // At twice the size, the top row's middle cell begins at x 10 + 2 = 12, at y 10 + 1 = 11. The
    // outline sits one pixel to its left.
    assertEquals("ink", 0xFFFFFF, pixel(img, 12, 11));
    assertEquals("outline left of the ink", 0xFF0000, pixel(img, 11, 11));
    assertEquals("no ink or outline", 0, pixel(img, 10, 11));
    // Row two, "110", starts at column 0, so ink reaches x 10 at y 10 + 1 + 2 = 13.
    assertEquals("second row is wider", 0xFFFFFF, pixel(img, 10, 13));
    // centred: two 8-px glyphs start 8 px left of x
    g.setColor(0x00FF00);
    font.drawText(g, "11", 50, 0, Graphics.TOP | Graphics.HCENTER);
    // The 16-px text centred on 50 starts at 42. Each glyph's top ink falls 2 px in: 44 and 52.
    assertEquals(0x00FF00, pixel(img, 44, 1));
    assertEquals(0x00FF00, pixel(img, 52, 1));

    Font system = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    assertEquals("no glyph: system width", system.charWidth('A'), font.charWidth('A'));
    assertTrue("wrapped glyph text is narrower than the system font",
        font.charWidth('\u91d1') < system.charWidth('\u91d1'));

    // A font loaded from null measures every character with the system font.
    FontLoader missing = new FontLoader();
    missing.load(null);
    assertEquals(system.charWidth('1'), missing.charWidth('1'));
  }

  private static int pixel(Image img, int x, int y) {
    int[] px = new int[1];
    img.getRGB(px, 0, 1, x, y, 1, 1);
    return px[0] & 0xFFFFFF;
  }
}
