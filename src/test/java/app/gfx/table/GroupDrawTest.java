/*
 * Checks sprite drawing into an off-screen 100 x 60 image installed as GameCanvas.graphics. A
 * GroupCache loads a tile group from an archive, and PlayerActor.drawTiles places it by its
 * record's origin. ImageUtil.drawTile's last argument mirrors the output. Pixels are read back
 * with getRGB and masked to RGB, so each test clears the image to black first and treats 0 as
 * untouched.
 */
package app.gfx.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.config.PlayerActor;
import app.graphics.ImageUtil;
import app.view.GameCanvas;
import app.view.Phone;

public class GroupDrawTest {
  /**
   * Created once for the class and shared by every test, so each test clears it before drawing.
   */
  private static Image screen;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start(); // PlayerActor needs the game's statics
    screen = Image.createImage(100, 60);
    GameCanvas.graphics = screen.getGraphics();
  }

  private static void clear() {
    GameCanvas.graphics.setColor(0);
    GameCanvas.graphics.fillRect(0, 0, 100, 60);
  }

  private static int pixel(int x, int y) {
    int[] px = new int[1];
    screen.getRGB(px, 0, 1, x, y, 1, 1);
    // Drops the alpha byte so comparisons see only colour, and the cleared background reads as 0.
    return px[0] & 0xFFFFFF;
  }

  @Test(expected = RuntimeException.class)
  public void aMissingArchiveFailsWhenTheCacheIsMade() {
    new GroupCache("missing", 105);
  }

  @Test
  public void aPoseIsDrawnWhereItsRecordSaysAndMirroredWhenFlipped() {
    BinGroup walk = new GroupCache("rd", 105).loadGroup(83);
    assertEquals(1, walk.count);
    assertEquals(20, walk.width);
    assertEquals(25, walk.height);
    PlayerActor player = new PlayerActor(0, 0, null);
    // the record's origin (10, 25) is the feet centre: the box spans x 40..59, y 5..29
    clear();
    // With origin (10, 25), drawing at (50, 30) puts the left edge at 50 - 10 = 40 and the top at
    // 30 - 25 = 5.
    player.drawTiles(83, 50, 30, (byte) -1, false);
    int body = pixel(50, 20);
    assertTrue(body != 0);
    assertEquals("nothing left of the box", 0, pixel(39, 20));
    assertTrue("its last pixel", pixel(59, 29) != 0);
    assertEquals("nothing below it", 0, pixel(59, 30));
    int face = pixel(43, 9); // the dark mark near the left edge of the tile
    assertTrue(face != body && face != 0);
    clear();
    player.drawTiles(83, 50, 30, (byte) -1, true);
    assertEquals("the mark moves to the right edge", face, pixel(56, 9));
    assertEquals(body, pixel(43, 9));
  }

  @Test
  public void aFlippedGroupIsTheMirrorOfTheUnflippedOneForEveryTransform() {
    // 6 x 2 tile, each pixel its own colour, placed off-centre in a 20 x 12 group
    int[] argb = new int[12];
    for (int i = 0; i < 12; i++) {
      // (i + 1) * 0x101010 gives each of the 12 pixels a distinct grey, up to 0xC0C0C0, so any
      // misplaced pixel changes the comparison.
      argb[i] = 0xFF000000 | (i + 1) * 0x101010;
    }
    Image tile = Image.createRGBImage(argb, 6, 2, false);
    for (int t = 0; t < 8; t++) {
      clear();
      // Same tile, offset and 20 x 12 group box for both draws; only the last argument changes,
      // from 0 to 2, across all 8 transforms.
      ImageUtil.drawTile(tile, 3, 4, 10, 10, 20, 12, t, 0);
      int[] plain = new int[20 * 12];
      screen.getRGB(plain, 0, 20, 10, 10, 20, 12);
      clear();
      ImageUtil.drawTile(tile, 3, 4, 10, 10, 20, 12, t, 2);
      int[] flipped = new int[20 * 12];
      screen.getRGB(flipped, 0, 20, 10, 10, 20, 12);
      for (int y = 0; y < 12; y++) {
        for (int x = 0; x < 20; x++) {
          // Column x of the plain draw must equal column 19 - x of the flipped one: the mirror is
          // taken across the whole 20-px group, not the 6-px tile.
          assertEquals("transform " + t + " at " + x + "," + y, plain[y * 20 + x], flipped[y * 20 + 19 - x]);
        }
      }
    }
  }
}
