/*
 * Full-screen canvas that drives the game: run repaints about every 70 ms until requestStop is
 * called. Each paint picks one of three paths from the pause flags and GameState.state: it shows
 * the pause screen, or advances one frame of the running game through MainCanvas, or performs one
 * loading step. Key callbacks record raw codes and per-key bitmasks, which paint consumes and
 * clears once per frame. The static drawing helpers use the Graphics and the shared Sprite that
 * exist only while paint runs. A 97-byte buffer is loaded from and saved to record 1 of a record
 * store, and readBits and writeBits pack little-endian integers into it.
 */
package app.view;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

import app.screen.GameState;
import app.screen.MainCanvas;
import app.screen.STA;

public final class GameCanvas extends FullCanvas implements Runnable {
  public static Font font;
  public static int volumePercent;
  /**
   * Key code consumed by the previous game frame; every key field uses 0x0FFFFFFF to mean no key.
   */
  public static int prevKey;
  public static int pressedKey;
  public static int releasedKey;
  /**
   * Counts frames painted in game state since the last key press; keyPressed sets it back to zero.
   */
  public static int idleFrames;
  public static Graphics graphics;
  /**
   * Bit i is set while key index i is down; it is set on press and cleared by the first game frame
   * after release.
   */
  public static int pressedMask;
  private static int heldMask;
  private static int releasedMask;
  /**
   * Save buffer of 97 bytes, filled by loadRecords; readBits and writeBits index into it.
   */
  private static byte[] saveData;
  
  /**
   * Most recent press that no paint has consumed yet.
   */
  private static int keyCode;
  private static Random random;
  /**
   * Volatile, so the loop in run sees a stop requested from another thread.
   */
  private static volatile boolean stopRequested;
  private static MainCanvas mainCanvas;
  private static boolean paused;
  private static boolean visible;
  /**
   * Shared Sprite for transformed drawing, created in the first paint and reset to the blank image
   * after each use.
   */
  private static Sprite sprite;
  private static Image blankImage;
  
  static {
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    font.getHeight();
    volumePercent = 100;
  }
  
  public GameCanvas() {
    mainCanvas = new MainCanvas(this);
    prevKey = 0x0FFFFFFF;
    pressedKey = 0x0FFFFFFF;
    releasedKey = 0x0FFFFFFF;
    keyCode = 0x0FFFFFFF;
    idleFrames = 0;
    pressedMask = 0;
    heldMask = 0;
    releasedMask = 0;
    stopRequested = false;
    // Seeded from the clock, so random sequences differ between runs.
    random = new Random(System.currentTimeMillis());
    setActive(true);
    this.getWidth();
    this.getHeight();
  }
  
  public static void requestStop() {
    stopRequested = true;
  }
  
  /**
   * Each pass requests a repaint, then sleeps in 10 ms steps until 70 ms after the pass began, so
   * passes are paced at about 70 ms however fast repaint returns.
   */
  public final synchronized void run() {
    try {
      while (!stopRequested) {
        long frameEnd = System.currentTimeMillis() + 70L;
        repaint();
        while (frameEnd > System.currentTimeMillis()) {
          try {
            Thread.sleep(10L);
          } catch (Exception error) {
            error.printStackTrace();
          }
        }
      }
    } catch (Exception error) {
    }
    // Reached when the loop ends and also after an exception escapes it, so the application is
    // destroyed either way.
    STA.instance.notifyDestroyed();
  }
  
  public final void showNotify() {
  }
  
  /**
   * Showing or hiding also clears the pause, so the pause screen appears only after a later
   * hideNotify.
   */
  public static void setActive(boolean active) {
    visible = active;
    paused = false;
  }
  
  public final void hideNotify() {
    // Guard so that repeated hide events pause the sound only once.
    if (paused) {
      return;
    }
    paused = true;
    if (mainCanvas != null) {
      MainCanvas.pauseSound();
    }
  }
  
  protected final void keyPressed(int keyCode) {
    GameCanvas.keyCode = keyCode;
    pressedKey = keyCode;
    idleFrames = 0;
    int keyIndex;
    // keyToIndex returns -1 for keys without a mask bit; those keys still update the raw code
    // fields.
    if ((keyIndex = (mainCanvas.keyToIndex(keyCode))) > -1) {
      heldMask |= 1 << keyIndex;
      pressedMask |= 1 << keyIndex;
    }
  }
  
  protected final void keyReleased(int keyCode) {
    releasedKey = keyCode;
    int keyIndex;
    if ((keyIndex = (mainCanvas.keyToIndex(keyCode))) > -1) {
      // Only marks the release; pressedMask keeps the bit until the next game frame clears both,
      // so a quick tap still reads as pressed for one frame.
      releasedMask |= 1 << keyIndex;
    }
  }
  
  public final void paint(Graphics graphics) {
    GameCanvas.graphics = graphics;
    if (sprite == null) {
      blankImage = Image.createImage(10, 10); // Empty image, but not null
      sprite = new Sprite(blankImage);
    }
    GameCanvas.graphics.setClip(0, 0, 320, 240);
    GameCanvas.graphics.setFont(font);
    if (paused && visible) {
      GameState.paintPaused();
      // Only the left soft key (-6) resumes; any other key is thrown away by the resets below.
      if (keyCode == -6) { /* LEFT_SOFT_KEY */
        paused = false;
        if (mainCanvas != null) {
          MainCanvas.resumeSound();
        }
      }
      keyCode = 0x0FFFFFFF;
      releasedKey = 0x0FFFFFFF;
      pressedKey = 0x0FFFFFFF;
      return;
    }
    // A negative state means the game is running; zero or above means loading is in progress.
    if (GameState.state < 0) {
      mainCanvas.processPendingScreen();
      // The key received since the last frame becomes prevKey, so each press is seen by exactly
      // one frame.
      prevKey = keyCode;
      keyCode = 0x0FFFFFFF;
      for (int i = 0; i < 20; i++) {
        heldMask &= ~(1 << i);
      }
      mainCanvas.paintFrame();
      idleFrames += 1;
      // After a release, both raw codes return to no-key once this frame has seen them.
      if (releasedKey != 0x0FFFFFFF) {
        releasedKey = 0x0FFFFFFF;
        pressedKey = 0x0FFFFFFF;
      }
      // Example: a key at index 3 pressed and released between frames has bit 3 (value 8) set in
      // both masks; the frame sees it pressed, and then this loop clears bit 3 from both.
      for (int i = 0; i < 20; i++) {
        if (((releasedMask >> i) & 1) > 0) {
          releasedMask &= ~(1 << i);
          pressedMask &= ~(1 << i);
        }
      }
    } else {
      prevKey = keyCode;
      keyCode = 0x0FFFFFFF;
      try {
        // One loading step per paint spreads loading across frames; an error is swallowed, and the
        // next paint calls loadStep again while state stays at zero or above.
        GameState.loadStep();
      } catch (Exception error) {
        new StringBuffer().append("Loading Err @ ").append(GameState.state).toString();
      }
      if (releasedKey != 0x0FFFFFFF) {
        releasedKey = 0x0FFFFFFF;
        pressedKey = 0x0FFFFFFF;
      }
    }
    // Dropped after each paint; the static drawing helpers need it, so they work only during
    // paint.
    GameCanvas.graphics = null;
  }
  
  /**
   * Needs graphics, so it may only be called from within paint.
   */
  public static void fillScreen(int color) {
    graphics.setColor(color);
    graphics.fillRect(0, 0, 320, 240);
  }
  
  /**
   * TRANS_NONE draws the image directly with a top-left anchor. Any other transform goes through
   * the shared Sprite, which afterwards gets back the blank image and no transform, so it holds no
   * reference to the caller's image.
   */
  public static void drawSprite(Image image, int x, int y, int transform) {
    final int STANDARD_ANCHOR = Graphics.LEFT | Graphics.TOP;
    if (transform == Sprite.TRANS_NONE) {
      graphics.drawImage(image, x, y, STANDARD_ANCHOR);
      return;
    }
    int width = image.getWidth();
    int height = image.getHeight();
    sprite.setImage(image, width, height);
    sprite.setTransform(transform);
    sprite.setPosition(x, y);
    sprite.paint(graphics);
    sprite.setImage(blankImage, 10, 10);
    sprite.setTransform(Sprite.TRANS_NONE);
  }
  
  /**
   * Places the image by anchor the way Graphics.drawImage does, then draws it flipped left to
   * right with TRANS_MIRROR. Example: a 40x20 image with HCENTER and VCENTER at (100, 50) has its
   * top-left corner at (80, 40). An anchor with no flag, or with more than one flag, on an axis
   * falls to the default and keeps x or y.
   */
  public static void drawSpriteAligned(Image image, int x, int y, int anchor) {
    int width = image.getWidth();
    int height = image.getHeight();
    int drawX = x;
    int drawY = y;
    sprite.setImage(image, width, height);
    switch (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
    case Graphics.HCENTER:
      drawX = x - (width >> 1);
      break;
    case Graphics.RIGHT:
      drawX = x - width;
      break;
    default:
      break;
    }
    switch (anchor & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM)) {
    case Graphics.VCENTER:
      drawY = y - (height >> 1);
      break;
    case Graphics.BOTTOM:
      drawY = y - height;
      break;
    default:
      break;
    }
    sprite.setTransform(Sprite.TRANS_MIRROR);
    sprite.setPosition(drawX, drawY);
    sprite.paint(graphics);
    sprite.setImage(blankImage, 10, 10);
    sprite.setTransform(Sprite.TRANS_NONE);
  }
  
  /**
   * Uses the same anchor handling as drawSpriteAligned, but TRANS_MIRROR_ROT180 flips the image
   * top to bottom.
   */
  public static void drawSpriteMirrored(Image image, int x, int y, int anchor) {
    int width = image.getWidth();
    int height = image.getHeight();
    int drawX = x;
    int drawY = y;
    sprite.setImage(image, width, height);
    switch (anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT)) {
      case Graphics.HCENTER:
        drawX = x - (width >> 1);
        break;
      case Graphics.RIGHT:
        drawX = x - width;
        break;
      default:
        break;
    }
    switch (anchor & (Graphics.VCENTER | Graphics.TOP | Graphics.BOTTOM)) {
      case Graphics.VCENTER:
        drawY = y - (height >> 1);
        break;
      case Graphics.BOTTOM:
        drawY = y - height;
        break;
      default:
        break;
    }
    sprite.setTransform(Sprite.TRANS_MIRROR_ROT180);
    sprite.setPosition(drawX, drawY);
    sprite.paint(graphics);
    sprite.setImage(blankImage, 10, 10);
    sprite.setTransform(Sprite.TRANS_NONE);
  }
  
  public static void reset() {
  }
  
  /**
   * The range is inclusive. Example with min 3 and max 5: abs(nextInt) % 3 gives 0 to 2, and
   * adding 3 gives 3 to 5.
   */
  public static int randomRange(int min, int max) {
    return Math.abs(random.nextInt()) % (max - min + 1) + min;
  }
  
  /**
   * Example with max 5: 4 becomes 0 when cycle is set and stays 4 otherwise.
   */
  public static int wrapIncrement(int value, int max, boolean cycle) {
    value++;
    if (value >= max) {
      value = cycle ? 0 : max - 1;
    }
    return value;
  }
  
  /**
   * Example with max 5: 0 becomes 4 when cycle is set and stays 0 otherwise.
   */
  public static int wrapDecrement(int value, int max, boolean cycle) {
    value--;
    if (value < 0) {
      value = cycle ? max - 1 : 0;
    }
    return value;
  }
  
  /**
   * Overwrites record 1 with the whole buffer, so loadRecords must have run first to create both
   * the record and the buffer. A failure closes the store and is otherwise ignored.
   */
  public static void saveRecords() {
    RecordStore store = null;
    try {
      if ((store = RecordStore.openRecordStore("hundred_v1", true)) == null) {
        return;
      }
      store.setRecord(1, saveData, 0, saveData.length);
      if (store != null) {
        store.closeRecordStore();
        return;
      }
    } catch (Exception error) {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception closeError) {
      }
      return;
    }
  }
  
  public static void loadRecords() {
    RecordStore store = null;
    try {
      if ((store = RecordStore.openRecordStore("hundred_v1", true)) == null) {
        return;
      }
      // A new store gets a zeroed record of 97 bytes; as the first record in the store it gets ID
      // 1, the ID that every read and write here uses.
      if (store.getNumRecords() == 0) {
        saveData = null;
        saveData = new byte[97];
        store.addRecord(saveData, 0, 97);
      } else {
        saveData = null;
        saveData = store.getRecord(1);
      }
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Exception error) {
      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception closeError) {
      }
      return;
    }
  }
  
  /**
   * config packs a field: the low 4 bits give its byte count and the remaining bits its base
   * offset, and slot picks the n-th field of that size after the base. Bytes are read low first,
   * and 1- and 2-byte values are sign-extended. Example: config 0x52 with slot 3 gives 2 bytes at
   * offset 5 + 2*3 = 11, so bytes 11 and 12 form a short. Offsets at or past 97 return 0.
   */
  public static int readBits(int config, int slot) {
    int result;
    int byteCount;
    int offset;
    
    result = 0;
    byteCount = config & 0x0F;
    if ((offset = (byteCount * slot) + (config >> 4)) >= 97) {
      return 0;
    }
    for (int i = 0, pos = offset; (pos < 97) && (i < byteCount); i++, pos++) {
      result |= ((0xFF & saveData[pos]) << (i << 3));
    }
    if (byteCount <= 1) {
      return (byte) result;
    }
    if (byteCount <= 2) {
      return (short) result;
    }
    return result;
  }
  
  /**
   * Works as the inverse of readBits: stores the low byteCount bytes of value, low byte first, and
   * skips bytes that would land past the 97-byte buffer. Example: value 0x1234 with config 0x52
   * and slot 0 writes 0x34 to byte 5 and 0x12 to byte 6.
   */
  public static void writeBits(int value, int config, int slot) {
    int byteCount, offset;
    byteCount = config & 0x0F;
    if ((offset = (config >> 4) + (byteCount * slot)) >= 97) {
      return;
    }
    for (int i = 0, pos = offset; (pos < 97) && (i < byteCount); i++, pos++) {
      saveData[pos] = (byte) (0xFF & value);
      value >>= 8;
    }
  }
}
