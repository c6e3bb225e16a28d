package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.config.GameConfig;
import app.view.Phone;

public class SkillScreenTest {
  /** Waits for the next guide panel and reads it to its end. */
  private static void readGuide() {
    // Up to 100 frames for the panel, then at most 30 selects to close it. A panel that never
    // shows or never ends fails instead of hanging.
    for (int i = 0; i < 100 && !MainCanvas.hintShown; i++) {
      Phone.frame();
    }
    assertTrue("guide panel shown", MainCanvas.hintShown);
    for (int i = 0; i < 30 && MainCanvas.hintShown; i++) {
      Keys.key(-5);
    }
  }

  @Test
  public void afterTheFirstRoundTheGuideLeadsThroughLearnAndEquip() throws Exception {
    Keys.toMenu();
    // as after the first round: stage 1, the 100 medals of its guide
    GameScreen.stage = 1;
    GameScreen.coins = 100;
    Keys.key(-5);
    assertEquals(17, MainCanvas.screenId);
    assertEquals("skill 0 not learnt yet", 0, GameConfig.skillLevels[0]);
    readGuide();
    // the passive group is still locked: a notice (closed by 5), and the cursor stays on skill 0
    Keys.key(-4);
    Keys.key(-5);
    // 5 opens the choices, picks "learn", confirms, closes the reward notice
    Keys.keys(-5, 4);
    assertEquals("learnt", 1, GameConfig.skillLevels[0]);
    assertEquals("30 paid, 30 back for the first skill", 100, GameScreen.coins);
    // a restart before the guide ends puts skill 0 back to level 0: the medals must buy it again
    assertTrue(GameScreen.coins >= GameConfig.skillThresholds[0][0]);
    readGuide();
    // choices, "equip", close the reward notice
    Keys.keys(-5, 3);
    assertEquals("equipped", 0, GameConfig.selectedSkill);
    assertEquals("20 for the first equip", 120, GameScreen.coins);
    readGuide();
    // The guide must be fully read first, or the soft key would go to the panel.
    Keys.key(-6);
    assertEquals("left soft key starts the round", 8, MainCanvas.screenId);
  }
}
