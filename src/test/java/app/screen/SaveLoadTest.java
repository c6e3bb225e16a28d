/*
 * Checks that saved records and settings survive a restart. The test sets coins, scores, stage
 * flags and skills, then changes settings by keys. Leaving the settings page writes everything to
 * the store. It then resets the statics to their start values and sets GameState.state back to 0,
 * so Keys.toMenu reruns the loading steps that read the store back.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.config.GameConfig;
import app.view.GameCanvas;

public class SaveLoadTest {
  @Test
  public void aRestartRestoresWhatWasSaved() throws Exception {
    Keys.toMenu();
    // Before anything is saved, the defaults are no skill, volume 2 and auto mode.
    assertEquals("nothing saved yet: no skill equipped", -1, GameConfig.selectedSkill);
    assertEquals(2, GameScreen.volumeLevel);
    assertTrue(GameScreen.autoLaunch);

    GameScreen.coins = 1234;
    GameScreen.bestScore = 88;
    GameScreen.stage = 2;
    // With flags 0 and 1 set, findNextFlag later answers 2.
    GameScreen.setFlag(0);
    GameScreen.setFlag(1);
    GameScreen.totalScore = 321;
    GameScreen.distance = 25;
    GameConfig.skillLevels = new int[] {3, 2, 0, 0, 0, 1, 0, 4, 0, 5};
    GameConfig.selectedSkill = 1;
    // settings by keys; leaving the settings page saves
    Keys.keys(-2, 4);
    Keys.key(-5);
    Keys.keys(-4, 2);
    Keys.key(-2);
    Keys.key(-4);
    Keys.key(-7);
    assertEquals(2, MainCanvas.screenId);

    // a new start: the statics as a fresh JVM has them, then the loading steps read the store
    GameScreen.coins = GameScreen.bestScore = GameScreen.stage = 0;
    new GameScreen(null).initStageFlags();
    GameScreen.totalScore = GameScreen.distance = 0;
    GameScreen.volumeLevel = 2;
    GameCanvas.volumePercent = 100;
    GameScreen.autoLaunch = true;
    GameConfig.skillLevels = new int[10];
    GameConfig.selectedSkill = -1;
    GameState.state = 0;
    Keys.toMenu();

    assertEquals(1234, GameScreen.coins);
    assertEquals(88, GameScreen.bestScore);
    assertEquals(2, GameScreen.stage);
    assertEquals("flags 0 and 1 set", 2, new GameScreen(null).findNextFlag());
    assertEquals(321, GameScreen.totalScore);
    assertEquals(25, GameScreen.distance);
    int[] levels = {3, 2, 0, 0, 0, 1, 0, 4, 0, 5};
    for (int i = 0; i < 10; i++) {
      assertEquals("skill " + i, levels[i], GameConfig.skillLevels[i]);
    }
    assertEquals(1, GameConfig.selectedSkill);
    assertEquals("volume", 4, GameScreen.volumeLevel);
    // Integer division: 4 × 100 / 7 = 57.
    assertEquals("the saved volume is the one played", 4 * 100 / 7, GameCanvas.volumePercent);
    assertFalse("manual skill mode", GameScreen.autoLaunch);
  }
}
