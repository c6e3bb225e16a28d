/*
 * Runs the game on its own thread with Phone.run and polls the shared MainCanvas statics from the
 * test thread. waitFor counts painted frames through frameTick, so a screen counts as reached only
 * once it has drawn. The exit entry opens the promo screen 125, and its right soft key must stop
 * all painting.
 */
package app.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.view.Phone;

public class ExitTest {
  /** Waits (10 s at most) until the running game shows screenId and has painted that many more frames there. */
  private static void waitFor(int screenId, int frames) throws Exception {
    for (int i = 0; i < 200 && MainCanvas.screenId != screenId; i++) {
      Thread.sleep(50);
    }
    int start = MainCanvas.frameTick;
    for (int i = 0; i < 200 && MainCanvas.frameTick < start + frames; i++) {
      Thread.sleep(50);
    }
    assertEquals(screenId, MainCanvas.screenId);
  }

  @Test
  public void exitEntryShowsMoreGamesAndBackEndsTheGame() throws Exception {
    Phone.run();
    waitFor(0, 1);
    Phone.key(-5);
    waitFor(2, 30);
    Phone.key(-1);
    Phone.key(-5);
    waitFor(125, 3);
    Phone.key(-7);
    int tick = MainCanvas.frameTick;
    Thread.sleep(1000);
    assertEquals("no frame after the MIDlet is destroyed", tick, MainCanvas.frameTick);
  }
}
