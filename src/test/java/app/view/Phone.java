package app.view;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import app.screen.GameState;
import app.screen.STA;

/**
 * The phone for tests: MicroEmulator runs in this JVM with the system class loader, and the game's
 * canvas is painted frame by frame into an off-screen image, with keys fed through its handlers.
 * Each test class runs in its own JVM (see pom.xml), since the game keeps its state in statics.
 */
public final class Phone {
  public static GameCanvas canvas;
  public static Image screen;

  /** Starts MicroEmulator once, with an empty host MIDlet and the game's JAD. */
  public static void boot() throws Exception {
    // Booted once per JVM; later calls return at once.
    if (Host.started != null) {
      return;
    }
    // Headless.main runs on its own thread; as a daemon it does not keep the JVM alive after the
    // tests.
    Thread emulator = new Thread(new Runnable() {
      public void run() {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240",
            "--rms", "memory", "--propertiesjad", "app.jad", Host.class.getName()});
      }
    });
    emulator.setDaemon(true);
    emulator.start();
    // Waits at most 10 s (200 × 50 ms) for the host to start.
    for (int i = 0; i < 200 && Host.started == null; i++) {
      Thread.sleep(50);
    }
    // Same size as the device given to the emulator: 320 × 240.
    screen = Image.createImage(320, 240);
  }

  /**
   * Builds the MIDlet and its canvas as STA.startApp does, but without the frame thread, and paints
   * the loading frames; the intro (screen 0) is requested at the end.
   */
  public static GameCanvas start() throws Exception {
    boot();
    // The new MIDlet is reached through STA.instance for its Display.
    new STA();
    STA.display = Display.getDisplay(STA.instance);
    STA.canvas = canvas = new GameCanvas();
    // Loading runs while state is 0 or more, for at most ten frames. One more frame requests the
    // intro.
    for (int i = 0; i < 10 && GameState.state >= 0; i++) {
      frame();
    }
    frame();
    return canvas;
  }

  /** Starts the MIDlet as the phone does: STA.startApp with its own frame thread. */
  public static void run() throws Exception {
    boot();
    MIDletBridge.getMIDletAccess(new STA()).startApp();
    canvas = STA.canvas;
  }

  /** Presses and releases a key on the running game (see run). */
  public static void key(int keyCode) throws Exception {
    // The 200 ms pauses let the game's own frame thread see the press and then the release.
    canvas.keyPressed(keyCode);
    Thread.sleep(200);
    canvas.keyReleased(keyCode);
    Thread.sleep(200);
  }

  /** Paints one frame, which is one game tick. */
  public static void frame() {
    canvas.paint(screen.getGraphics());
  }

  public static void frames(int n) {
    for (int i = 0; i < n; i++) {
      frame();
    }
  }

  /** Presses and releases a key, a frame each; the game sees a key on the frame after its press. */
  public static void press(int keyCode) {
    canvas.keyPressed(keyCode);
    frame();
    canvas.keyReleased(keyCode);
    frame();
  }

  public static void hold(int keyCode) {
    canvas.keyPressed(keyCode);
  }

  public static void release(int keyCode) {
    canvas.keyReleased(keyCode);
  }

  /** The colour at (x, y) of the last painted frame. */
  public static int pixel(int x, int y) {
    int[] rgb = new int[1];
    screen.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Alpha is masked off so colours compare as 0xRRGGBB.
    return rgb[0] & 0xFFFFFF;
  }
}
