/*
 * Plays the first round from the menu and checks the guide's panels. The round stands still while
 * a panel shows, and reading a panel sets flags that findNextFlag reports. The first heal opens
 * the next panel. The result screen's panel gives 100 medals only once. Play.panel spots a panel
 * by its pale fill, so every wait loop is bounded and followed by an assertion.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.config.PlayerActor;
import app.view.Phone;

public class GuideTest {
  @Test
  public void theFirstRoundShowsItsPanelsAndTheResultGivesTheRewardOnce() throws Exception {
    Play.menu();
    Phone.press(-5);
    Play.untilRound();
    GameScreen game = Play.game();
    PlayerActor p = GameScreen.player;
    for (int i = 0; i < 30 && !Play.panel(); i++) {
      Phone.frame();
    }
    assertTrue("the first panel", Play.panel());
    int y = p.posY;
    int scroll = GameScreen.scrollOffset;
    Phone.frames(5);
    assertEquals("the round waits for it", scroll, GameScreen.scrollOffset);
    Phone.press(-5);
    Phone.frames(3);
    assertFalse(Play.panel());
    assertEquals("read: flags 0 and 1 are set", 2, game.findNextFlag());
    assertEquals(y, p.posY);

    int before = p.health;
    // before keeps the health just before its latest change, so the check below can tell the
    // change that opened the panel was a gain of one.
    for (int i = 0; i < 600 && !Play.panel(); i++) {
      int health = p.health;
      Phone.frame();
      if (p.health != health) {
        before = health;
      }
    }
    assertEquals("the first heal opens the next panel", before + 1, p.health);
    Phone.frames(5);
    Phone.press(-5);
    Phone.frames(3);
    assertEquals(3, game.findNextFlag());

    // The round ends: ten floors down, out of health.
    GameScreen.roundScore = 10;
    p.health = 0;
    Phone.frames(20);
    Phone.press(-5);
    for (int i = 0; i < 30 && !Play.panel(); i++) {
      Phone.frame();
    }
    assertEquals(7, GameScreen.screenId);
    assertEquals(0, GameScreen.coins);
    Phone.frames(5);
    Phone.press(-5);
    Phone.frames(3);
    assertEquals("the result's panel gives 100 medals", 100, GameScreen.coins);
    // Its notice, the next panel and the skill screen's notice are read on.
    for (int i = 0; i < 6 && (game.findNextFlag() < 5 || GameScreen.achievementPending); i++) {
      Phone.frames(10);
      Phone.press(-5);
      Phone.frames(3);
    }
    assertEquals("once", 100, GameScreen.coins);
    assertEquals("the next steps are the skill screen's", 5, game.findNextFlag());
    assertEquals(7, GameScreen.screenId);
  }
}
