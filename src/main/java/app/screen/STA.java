package app.screen;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.view.GameCanvas;

/**
 * The MIDlet: creates the one GameCanvas, shows it and starts its frame loop.
 */
public final class STA extends MIDlet {
  public static STA instance;
  public static Display display;
  public static GameCanvas canvas;

  public STA() {
    instance = this;
  }

  /**
   * The first call builds the canvas and starts its thread; later calls (after a pause) only show
   * it again, since the canvas keeps its state in statics.
   */
  protected void startApp() {
    display = Display.getDisplay(this);
    // startApp runs again after a pause, and the null check keeps a single canvas and loop thread.
    if (canvas == null) {
      canvas = new GameCanvas();
      display.setCurrent(canvas);
      new Thread(canvas).start();
      return;
    }
    display.setCurrent(canvas);
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    // Sound is stopped before the loop is asked to end.
    MainCanvas.stopLoopSound();
    GameCanvas.requestStop();
  }

  /**
   * Asks the phone to open url; a missing url is skipped. Unless keepRunning is set, the game
   * ends afterwards.
   */
  public static void openLinkAndExit(String url, boolean keepRunning) {
    if (url != null && url.length() > 0) {
      try {
        // platformRequest may throw when the phone cannot handle the url. The failure is ignored
        // and the exit still follows.
        instance.platformRequest(url);
      } catch (Exception e) {
      }
    }
    if (!keepRunning) {
      GameCanvas.requestStop();
    }
  }
}
