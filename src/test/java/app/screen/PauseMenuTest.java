/*
 * Opens a first round from the menu and walks the in-round pause menu, game screen 5. Settings,
 * help and about each open and close with the right soft key. The last entry asks before returning
 * to the main menu, and cancelling that question keeps both the pause menu and the round screen.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.view.Phone;

public class PauseMenuTest {
  @Test
  public void pauseMenuOpensItsPagesAndAsksBeforeLeaving() throws Exception {
    Keys.toMenu();
    // a first round with the guide already read, so no tutorial panel holds the keys
    for (int i = 0; i < 16; i++) {
      GameScreen.setFlag(i);
    }
    Keys.key(-5);
    Phone.frames(25);
    assertEquals(6, MainCanvas.screenId);
    assertEquals(1, GameScreen.screenId);

    Keys.key(-6);
    assertEquals("left soft key pauses", 5, GameScreen.screenId);
    Keys.key(-2);
    Keys.key(-5);
    assertEquals("settings", 6, GameScreen.screenId);
    Keys.key(-7);
    Keys.keys(-2, 2);
    Keys.key(-5);
    assertEquals("help", 3, GameScreen.screenId);
    Keys.key(-7);
    Keys.keys(-1, 2);
    Keys.key(-5);
    assertEquals("about", 8, GameScreen.screenId);
    Keys.key(-7);
    assertEquals(5, GameScreen.screenId);
    Keys.key(-7);
    assertEquals("right soft key continues", 1, GameScreen.screenId);

    Keys.key(-6);
    // Up from the first entry selects the last one.
    Keys.key(-1);
    Keys.key(-5);
    assertTrue("last entry asks first", GameScreen.returnToMenuAsked);
    Keys.key(-7);
    assertFalse(GameScreen.returnToMenuAsked);
    assertEquals("cancel stays in the pause menu", 5, GameScreen.screenId);
    assertEquals(6, MainCanvas.screenId);
    // The first select asks again from the last entry; the second confirms.
    Keys.key(-5);
    Keys.key(-5);
    assertEquals("confirm goes to the main menu", 2, MainCanvas.screenId);
  }
}
