package app.screen;

import javax.microedition.lcdui.Graphics;

import app.view.GameCanvas;

/**
 * Loading progress and the pause page. While state is 0 or above, GameCanvas runs one loading
 * step per frame; -1 means loading is over and the screens run.
 */
public final class GameState {
  public static int state = 0;
  private static MainCanvas host;

  public GameState(MainCanvas host) {
    GameState.host = host;
  }

  /**
   * Runs MainCanvas.switchScene(0), (10) and (20) on successive frames, then opens the intro.
   * The state advances before each step, so a step that fails is skipped rather than retried
   * forever on a black screen.
   */
  public static void loadStep() throws Exception {
    Graphics g = GameCanvas.graphics;
    g.setColor(0);
    // Each step clears the whole 320 x 240 screen before drawing the bar.
    g.fillRect(0, 0, 320, 240);
    g.setColor(0xFFFFFF);
    g.drawString("\u8f7d\u5165\u4e2d\u2026", 160, 200, Graphics.TOP | Graphics.HCENTER);
    g.drawRect(60, 224, 200, 6);
    // The bar fills by thirds: state 0 is empty, 10 is one third, 20 is two thirds.
    g.fillRect(60, 224, 200 * state / 30, 6);
    // After step 20 the state is 30, so the fourth call ends loading.
    if (state > 20) {
      // -1 stops GameCanvas from calling loadStep.
      state = -1;
      MainCanvas.requestScreen(0);
      return;
    }
    int step = state;
    state += 10;
    host.switchScene(step);
  }

  /**
   * The page shown while the game is hidden and paused; drawn with primitives only, since it can
   * come before any image is loaded. GameCanvas resumes on the left soft key.
   */
  public static void paintPaused() {
    Graphics g = GameCanvas.graphics;
    g.setColor(0);
    g.fillRect(0, 0, 320, 240);
    g.setColor(0xFFFFFF);
    g.drawString("\u6e38\u620f\u6682\u505c", 160, 100, Graphics.TOP | Graphics.HCENTER);
    g.drawString("\u6309\u5de6\u8f6f\u952e\u7ee7\u7eed", 160, 124, Graphics.TOP | Graphics.HCENTER);
    MainCanvas.drawFooterText("\u7ee7\u7eed", 0xFFFFFF);
  }

  /**
   * The game advances inside GameCanvas.paint (MainCanvas.paintFrame), so a tick run from
   * elsewhere has nothing left to do; doing the frame's work again would step the game twice.
   */
  public static void update() {
  }

  public static void postUpdate() {
  }

  public void onLeave() {
  }

  public void onEnter() {
  }

  public void paint() {
  }
}
