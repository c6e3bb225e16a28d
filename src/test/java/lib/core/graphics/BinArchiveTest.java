/*
 * Checks BinArchive's image cache through close, release and eviction, whether text entries can
 * still be read after close, and how tinted images are cached. MicroEmulator is booted once so
 * that MIDP images work.
 */
package lib.core.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.view.Phone;

public class BinArchiveTest {
  @BeforeClass
  public static void boot() throws Exception {
    Phone.boot();
  }

  @Test
  public void imagesAndEntriesByIndexStayReadableAfterCloseAndRelease() throws Exception {
    // Per the eviction check below, the third argument caps the decoded images kept at 41.
    BinArchive fp = new BinArchive("fp", 82, 41);
    Image digits = fp.getImage(30);
    // getImage also leaves the last image in the field image.
    assertSame(digits, fp.image);
    assertEquals("score strip: 10 cells of 8", 80, digits.getWidth());
    fp.close();
    assertSame("decoded images outlive close", digits, fp.getImage(30));
    assertEquals("a later image is read again after close", 36, fp.getImage(75).getWidth());
    // After release, the same index decodes into a new object.
    fp.releaseImages();
    Image again = fp.getImage(30);
    assertNotSame(digits, again);
    assertEquals(80, again.getWidth());
    // at most 41 images stay decoded: the oldest is dropped and decoded anew
    for (int i = 31; i < 72; i++) {
      fp.getImage(i);
    }
    assertNotSame(again, fp.getImage(30));

    BinArchive txt = new BinArchive("txt", 0, 0);
    txt.close();
    // load reads a text entry even after close.
    assertTrue("tutorial texts start with two digits", txt.load(1).substring(0, 2).matches("\\d\\d"));
    assertEquals("entries after the closed text are still found", 6, txt.readEntry(16).readUnsignedShort());
  }

  @Test
  public void tintsAreCachedAndDistinct() throws Exception {
    BinArchive ply = new BinArchive("ply", 55, 55);
    Image plain = ply.getImage(44);
    // Tint -1 returns the untinted image itself.
    assertSame("-1 is the image itself", plain, ply.getImage(44, (byte) -1));
    Image warning = ply.getImage(44, (byte) 6);
    assertSame(warning, ply.image);
    assertSame("built once", warning, ply.getImage(44, (byte) 6));
    Image faded = ply.getImage(44, (byte) 100);
    assertNotSame(warning, faded);
    // Each image is sampled at the same pixel (5, 5) for comparison.
    int p = rgb(plain);
    int w = rgb(warning);
    int f = rgb(faded);
    assertTrue("tint 6 is redder", (w >> 16 & 255) > (p >> 16 & 255) && (w & 255) < (p & 255));
    assertTrue("faded is grey", (f >> 16 & 255) == (f & 255) && (f >> 8 & 255) == (f & 255));
    assertTrue("faded is darker", (f & 255) < (p >> 16 & 255));
  }

  private static int rgb(Image img) {
    int[] px = new int[1];
    img.getRGB(px, 0, 1, 5, 5, 1, 1);
    // Masking drops the alpha byte, so only RGB is compared.
    return px[0] & 0xFFFFFF;
  }
}
