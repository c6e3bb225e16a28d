package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.config.GameConfig;

public class UnlockNoticeTest {
  @Test
  public void fullVersionNoticesFollowTheUnlockRulesAndOfferAllSkillsFull() throws Exception {
    Keys.toMenu();
    // a full version (as saved after the purchase) with these records
    GameScreen.progress = 2;
    GameScreen.bestScore = 100;
    GameScreen.totalScore = 299;
    GameScreen.distance = 20;
    SkillRulesTest.skillScreen(0, new int[] {2, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    // notices for 1 (skill 0 at level 2), 6 and 7 (best floor 100), 9 (20 floors unhurt), not 8
    Keys.keys(-5, 4);
    // then 2 (skill 1 at level 2), though higher skills are recorded by now
    GameConfig.skillLevels[1] = 2;
    Keys.keys(-5, 2);
    Keys.key(-7);
    int[] unlocked = {2, 2, 1, 0, 0, 0, 1, 1, 0, 1};
    for (int i = 0; i < 10; i++) {
      assertEquals("skill " + i, unlocked[i], GameConfig.skillLevels[i]);
    }
    Keys.key(48);
    assertTrue("0 key offers all skills full", GameScreen.paymentPending);
    assertEquals(1, GameScreen.paymentStep);
    Keys.key(-7);
    assertFalse(GameScreen.paymentPending);
    GameConfig.skillLevels = new int[] {5, 5, 5, 5, 5, 1, 5, 5, 5, 5};
    Keys.key(48);
    assertFalse("nothing left to fill", GameScreen.paymentPending);
  }
}
