/*
 * Drives rounds with the first skill at level 1 and checks its life cycle. The skill launches on
 * the 5 key in manual mode, or at once in auto mode. The launch costs energy and fills a 30-frame
 * gauge. The skill then dives in state 7 with jumpType 1, and it returns through state 5 when the
 * gauge empties without energy to renew it. round() resets the shared GameConfig and GameScreen
 * statics first, so each test starts from the same equipment and energy whatever ran before.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.screen.GameScreen;
import app.screen.Play;
import app.view.Phone;

public class SkillTest {
  /** A round with 冲撞术 (skill 0, level 1: 30 frames) equipped, in manual or auto mode. */
  private static PlayerActor round(boolean auto, int energy) throws Exception {
    Play.warmRound();
    GameConfig.selectedSkill = 0;
    GameConfig.skillLevels[0] = 1;
    GameScreen.autoLaunch = auto;
    // Zeroing distance lets the final check compare it with the floors scored in this round alone.
    GameScreen.distance = 0;
    GameScreen.player.energy = energy;
    return GameScreen.player;
  }

  @Test
  public void theKeyLaunchesTheSkillWhichRunsOutAndReturns() throws Exception {
    PlayerActor p = round(false, 30);
    Phone.frames(3);
    assertEquals("manual mode waits for the key", 0, p.actionState);
    // 53 is the MIDP code for the 5 key; energy 30 pays exactly one 30-frame period, so it falls
    // to 0.
    Phone.press(53);
    assertEquals(4, p.actionState);
    assertEquals("the launch costs the energy", 0, p.energy);
    assertEquals(30, GameConfig.skillTimer);
    Phone.frames(10);
    assertEquals("冲撞术 dives", 7, p.actionState);
    assertEquals(1, p.jumpType);
    int y = p.posY;
    Phone.frames(20);
    assertTrue(p.posY > y + 300);
    assertTrue("the gauge runs once the banner is out", GameConfig.skillTimer < 30);
    // Bounded to 40 frames so a skill that never ends fails the assertion below instead of hanging
    // the test.
    for (int i = 0; i < 40 && p.actionState != 5; i++) {
      Phone.frame();
    }
    assertEquals("no energy, no renewal: the return animation", 5, p.actionState);
    assertEquals(0, GameConfig.skillTimer);
    Phone.frames(3);
    assertEquals(0, p.jumpType);
    assertEquals(-1, GameScreen.activeSkill);
    assertTrue("floors were counted", GameScreen.roundScore > 0);
    assertEquals("unhurt floors go to their stat", GameScreen.roundScore - 1, GameScreen.distance);
    assertEquals("and never to the purchase counter", 0, GameScreen.progress);
  }

  @Test
  public void autoModeLaunchesAndRenewsWhileEnergyLasts() throws Exception {
    // Energy 60 pays for two periods: the launch leaves 30, and the renewal when the gauge runs
    // out leaves 0.
    PlayerActor p = round(true, 60);
    Phone.frame();
    assertEquals(4, p.actionState);
    assertEquals(30, p.energy);
    // Stops on the gauge's last frame; the frame after it must renew the period.
    for (int i = 0; i < 60 && GameConfig.skillTimer > 1; i++) {
      Phone.frame();
    }
    Phone.frame();
    assertEquals("renewed for a second period", 30, GameConfig.skillTimer);
    assertEquals(0, p.energy);
    assertEquals(7, p.actionState);
  }
}
