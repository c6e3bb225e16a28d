/*
 * Starts the game as a phone would, with its own frame thread, and waits for the intro and then
 * the main menu.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.view.Phone;

public class StartTest {
  /**
   * Polls every 50 ms, up to 200 times (about 10 s). A negative state means loading is done.
   */
  private static boolean waitFor(int screenId) throws Exception {
    for (int i = 0; i < 200; i++) {
      if (GameState.state < 0 && MainCanvas.screenId == screenId) {
        return true;
      }
      Thread.sleep(50);
    }
    return false;
  }

  @Test
  public void startsWithTheIntroAndAKeyOpensTheMainMenu() throws Exception {
    Phone.run();
    assertTrue("intro after loading", waitFor(0));
    Phone.key(-5);
    assertTrue("main menu after a key", waitFor(2));
    assertEquals(-1, GameState.state);
  }
}
