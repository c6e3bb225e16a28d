package app.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import app.config.GameConfig;

public class SkillRulesTest {
  /** Opens the skill screen from the main menu in a later round (no guide). */
  static void skillScreen(int coins, int[] levels) {
    GameScreen.stage = 3;
    GameScreen.coins = coins;
    GameConfig.skillLevels = levels;
    GameConfig.selectedSkill = 0;
    Keys.key(-5);
    assertEquals(17, MainCanvas.screenId);
  }

  @Test
  public void learnAndUpgradeTakeTheirCostOnlyWhenTheMedalsSuffice() throws Exception {
    Keys.toMenu();
    skillScreen(2350, new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0, 0});
    // Opens the choices, picks, confirms and closes the notice.
    Keys.keys(-5, 4);
    assertEquals("upgrade 1 -> 2", 2, GameConfig.skillLevels[0]);
    // Level 1 to 2 costs 300: 2350 - 300 = 2050.
    assertEquals(2050, GameScreen.coins);
    Keys.key(-4);
    Keys.keys(-5, 4);
    assertEquals("passive skill 5 learnt", 1, GameConfig.skillLevels[5]);
    // 2050 - 2000 = 50; unlike the first learnt skill, nothing is paid back.
    assertEquals("2000 paid, no reward", 50, GameScreen.coins);
    Keys.key(-4);
    Keys.keys(-5, 4);
    // The next upgrade costs 800, and 50 falls short, so nothing is taken.
    assertEquals("800 needed: no upgrade", 2, GameConfig.skillLevels[0]);
    assertEquals(50, GameScreen.coins);
    // skill 1 needs skill 0 at level 2: unlocked for free
    Keys.key(-2);
    Keys.keys(-5, 4);
    assertEquals(1, GameConfig.skillLevels[1]);
    assertEquals(50, GameScreen.coins);
    // skill 2 needs skill 1 at level 2: the unlock button stays shut
    Keys.key(-2);
    // With the button shut, -7 backs out and the skill screen stays.
    Keys.keys(-5, 3);
    Keys.key(-7);
    assertEquals(0, GameConfig.skillLevels[2]);
    assertEquals(17, MainCanvas.screenId);
  }
}
