package app.view;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

import lib.core.graphics.BinArchive;

public class TextViewTest {
  /** Reads entry i of the text archive as the game does (MainCanvas.loadAssets and the skill screen). */
  private static TextView entry(BinArchive txt, int i) {
    TextView view = new TextView();
    view.load(txt.readEntry(i));
    return view;
  }

  @Test
  public void entriesReadBackLineByLine() throws Exception {
    Phone.boot();
    BinArchive txt = new BinArchive("txt", 0, 0);
    TextView effects = entry(txt, 20);
    TextView upgrades = entry(txt, 21);
    final InputStream whole = txt.readEntry(20);
    TextView inPieces = new TextView();
    // One byte per read makes load handle short reads, so a multi-byte character split across
    // reads must still come back whole.
    inPieces.load(new DataInputStream(new InputStream() { // a stream that hands over one byte a read
      public int read() throws IOException { return whole.read(); }
      public int read(byte[] b, int off, int len) throws IOException { return whole.read(b, off, Math.min(len, 1)); }
    }));
    // All three views are loaded before close.
    txt.close();
    assertEquals("five levels of ten skills", 50, effects.lineCount);
    assertEquals(50, upgrades.lineCount);
    // skill s at level l+1 is line s*5+l; the lines hold multi-byte characters
    assertEquals("\u8e29\u5230\u5c16\u523a\u4e0d\u53d7\u4f24\u5bb3\uff0c3\u7ea7", effects.getLine(7));
    assertEquals("text read a byte at a time", effects.getLine(49), inPieces.getLine(49));
    assertEquals("\u5347\u7ea7\u540e\uff1a" + effects.getLine(49), upgrades.getLine(49));
    assertEquals("unlock condition per skill", 10, entry(txt, 22).lineCount);
    assertEquals("end-of-run comments", 6, entry(txt, 16).lineCount);
    assertEquals("loading tips", 6, entry(txt, 19).lineCount);
  }
}
