package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.view.GameCanvas;
import app.view.Phone;

/**
 * Opens the platform pages from the main menu and reads their private state by reflection. It
 * reads the rank screen's showing flag, the promo index in MainCanvas's cartoonIndex, and
 * GameCanvas's paused and stopRequested flags. menu() resets the menu selection on each call, so
 * key counts start from the first entry.
 */
public class PlatformPagesTest {
  private static void menu() throws Exception {
    if (Phone.canvas == null) {
      Phone.start();
    }
    PlatformProbe.set(MainCanvas.class, "menuIndex", new Integer(0));
    MainCanvas.requestScreen(2);
    Phone.frames(30);
  }

  private static void key(int key) {
    Phone.press(key);
    Phone.frames(3);
  }

  private static int promo() throws Exception {
    // cartoonIndex runs from 1 to 3 and wraps back to 1 on the next step.
    return ((Integer) PlatformProbe.get(MainCanvas.class, PlatformProbe.host(), "cartoonIndex")).intValue();
  }

  private static boolean canvasFlag(String name) throws Exception {
    // These flags are static, so the reflective read passes no instance.
    return ((Boolean) PlatformProbe.get(GameCanvas.class, null, name)).booleanValue();
  }

  @Test
  public void rankingBoardAndCommunityPagesCloseToTheMenu() throws Exception {
    menu();
    key(-2);
    key(-2);
    key(-5);
    assertTrue(MainCanvas.rankScreen.showing);
    // While the board shows, the screen's corner is black.
    assertEquals(0, Phone.pixel(5, 5));
    key(-7);
    assertFalse(MainCanvas.rankScreen.showing);
    assertEquals(2, MainCanvas.screenId);
    key(-2);
    key(-5);
    assertTrue(MainCanvas.rankScreen.showing);
    key(-6);
    assertFalse(MainCanvas.rankScreen.showing);
    assertEquals(2, MainCanvas.screenId);
  }

  @Test
  public void moreGamesShowsThreePromosOpensTheirLinksAndGoesBack() throws Exception {
    menu();
    key(-7);
    assertEquals(125, MainCanvas.screenId);
    assertEquals(1, promo());
    key(-4);
    key(-4);
    assertEquals(3, promo());
    key(-4);
    assertEquals(1, promo());
    key(-5);
    assertFalse("a promo's link keeps the game running", canvasFlag("stopRequested"));
    key(-7);
    assertEquals(2, MainCanvas.screenId);
    // The game centre entry pauses the game for the link; the left soft key resumes it.
    for (int i = 0; i < 5; i++) {
      key(-2);
    }
    key(-5);
    assertTrue(canvasFlag("paused"));
    key(-6);
    assertFalse(canvasFlag("paused"));
    assertFalse(canvasFlag("stopRequested"));
    // "Exit" shows the promos too, and there a link ends the game.
    key(-2);
    key(-2);
    key(-2);
    key(-5);
    assertEquals(125, MainCanvas.screenId);
    // On the promo page reached through the exit entry, the left soft key sets stopRequested,
    // where a link from the more-games page left it clear.
    key(-6);
    assertTrue(canvasFlag("stopRequested"));
  }
}
