/*
 * Drives short rounds frame by frame through Play and Phone, and checks what platforms, the
 * ceiling and badges do to the player's health, energy, position and action state. Each test
 * starts from Play.warmRound, places platforms with Play.platform, advances frames and then reads
 * the numbers left in GameScreen.player and the platform actors.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.rank.BadgeRenderer;
import app.screen.GameScreen;
import app.screen.Play;
import app.view.GameCanvas;
import app.view.Phone;

public class PlatformTest {
  @Test
  public void eachPlatformTypeActsOnceOnThePlayerStandingOnIt() throws Exception {
    Play.warmRound();
    PlayerActor p = GameScreen.player;

    p.health = 5;
    Actor plain = Play.platform(0, 4);
    Phone.frames(4);
    assertEquals("a plain platform heals once", 6, p.health);
    // Landing rests the player one pixel above the platform's top, which is its base less its
    // sprite height.
    assertEquals(plain.baseY - plain.getSpriteHeight(0) - 1, p.posY);

    Play.platform(2, 4);
    Phone.frames(4);
    // From 6, one hit of 5 leaves 1, so a second hit in these four frames would fail the check.
    assertEquals("spikes hurt once", 1, p.health);

    p.health = 5;
    Actor spring = Play.platform(1, 4);
    Phone.frame();
    assertEquals("a spring throws the player up", 3, p.actionState);
    assertEquals(1, spring.getMode());
    // The 20 frames cover the throw and the fall back; the health stays 6, so the heal came once
    // and not on each landing.
    Phone.frames(20);
    assertEquals("and heals only on the first landing", 6, p.health);

    Play.platform(4, 4);
    Phone.frames(2);
    int x = p.posX;
    // Sampling after two frames lets the landing settle, so the next two frames show only the
    // belt: 8 px in two frames, 4 per frame.
    Phone.frames(2);
    assertEquals("conveyor 4 carries to the left", x - 8, p.posX);
    Play.platform(5, 4);
    Phone.frames(2);
    x = p.posX;
    Phone.frames(2);
    assertEquals("conveyor 5 carries to the right", x + 8, p.posX);

    Actor crumble = Play.platform(3, 4);
    p.health = 5;
    p.active = true; // as on leaving state 5: the platform's change is skipped, not kept for a later act
    Phone.frames(4);
    // The crumbling platform neither heals nor hurts.
    assertEquals(5, p.health);
    assertTrue("it holds for four frames", p.posY < crumble.baseY);
    assertEquals("then crumbles", 3, crumble.getMode());
    Phone.frames(3);
    assertTrue("and the player falls through", p.posY > crumble.baseY);
  }

  @Test
  public void theCeilingHurtsAndDropsThePlayer() throws Exception {
    Play.warmRound();
    PlayerActor p = GameScreen.player;
    // Runs at most 100 frames, until the health leaves its start of 12; a ceiling hit of 5 leaves
    // 7.
    for (int i = 0; i < 100 && p.health == 12; i++) {
      Phone.frame();
    }
    assertEquals(7, p.health);
    assertEquals("knocked off the platform", 2, p.actionState);
  }

  /** Takes the random badges off all platforms, so only the test's own are in reach. */
  private static void clearBadges() {
    for (int i = 0; i < GameScreen.tiles.length; i++) {
      GameScreen.tiles[i].leftBits = GameScreen.tiles[i].rightBits = GameScreen.tiles[i].topBits = 0;
    }
  }

  @Test
  public void aBadgeIsCollectedOnceOnTopAndOnEachSide() throws Exception {
    Play.warmRound();
    PlayerActor p = GameScreen.player;
    p.energy = 0;
    Actor a = Play.platform(0, 4);
    clearBadges();
    a.setTopDigit(2, 2);
    Phone.frames(6);
    // BONUS[2] is 5, added to energy 0.
    assertEquals("top: badge 2 gives 5", 5, p.energy);
    assertTrue(a.topFlags[2] != 0);

    a = Play.platform(0, 40);
    clearBadges();
    a.setSlotValue(0, 4, true);
    a.setSlotValue(0, 3, false);
    // Just left of the platform, only the left column is in reach, so the right flag stays 0.
    p.setPosition(a.baseX - 8, a.baseY - 20);
    Phone.frames(6);
    assertEquals("left column: badge 4 gives 2", 7, p.energy);
    assertTrue(a.leftFlags[0] != 0);
    assertEquals(0, a.rightFlags[0]);

    p.setPosition(a.baseX + 80, a.baseY - 20);
    Phone.frames(6);
    // 7 plus BONUS[3], which is 10, gives 17.
    assertEquals("right column: badge 3 gives 10", 17, p.energy);
    assertTrue(a.rightFlags[0] != 0);
    // its rising "+10" label is centred on the right badge column
    Image shot = Image.createImage(320, 240);
    GameCanvas.graphics = shot.getGraphics();
    a.drawSideValues(120, false);
    int[] px = new int[320 * 240];
    shot.getRGB(px, 0, 320, 0, 0, 320, 240);
    int left = 320, right = -1;
    for (int i = 0; i < px.length; i++) {
      // A new mutable image starts white, so any non-white pixel belongs to the label.
      if ((px[i] & 0xFFFFFF) != 0xFFFFFF) {
        left = Math.min(left, i % 320);
        right = Math.max(right, i % 320);
      }
    }
    // The right column starts at baseX + 70, so a 10 px badge puts its centre at baseX + 75,
    // within 1.
    assertEquals(a.baseX + 70 + BadgeRenderer.getBadgeWidth(2) / 2, (left + right + 1) / 2, 1);
  }
}
