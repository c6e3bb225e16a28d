package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.view.Phone;

public class GlyphTextTest {
  /**
   * drawWrapped wraps glyph-font text 72 px wider than the system font measures it; the font's
   * glyphs must be narrow enough for the lines to stay inside their box (x 20..300).
   */
  @Test
  public void theLongestSettingsHintStaysInsideItsBox() throws Exception {
    Keys.toMenu();
    // Four downs reach the settings entry; down then right switches the skill mode to manual.
    Keys.keys(-2, 4);
    Keys.key(-5);
    Keys.key(-2);
    Keys.key(-4);
    assertTrue("manual skill mode", !GameScreen.autoLaunch);
    int ink = 0;
    for (int x = 30; x < 290; x++) {
      // Row 170 crosses the hint; any pixel other than the pale fill counts as ink.
      ink += Phone.pixel(x, 170) != 0xFFFF99 ? 1 : 0;
    }
    assertTrue("text drawn", ink > 50);
    int background = Phone.pixel(310, 158);
    // The strip right of x 300 must match the background sampled at (310, 158), so no glyph spills
    // past the box.
    for (int y = 163; y < 183; y++) {
      for (int x = 300; x < 316; x++) {
        assertEquals("at " + x + "," + y, background, Phone.pixel(x, y));
      }
    }
  }
}
