/*
 * Walks the settings page by keys and checks the clamped volume range, the skill-mode toggle, and
 * that leaving the page writes both values to the store.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.view.GameCanvas;

public class SettingsTest {
  @Test
  public void volumeStaysIn0To7SkillModeTogglesAndLeavingSaves() throws Exception {
    Keys.toMenu();
    Keys.keys(-2, 4);
    Keys.key(-5);
    assertEquals(9, MainCanvas.screenId);
    assertEquals(2, GameScreen.volumeLevel);
    // Three lefts from 2 stop at 0 instead of going negative.
    Keys.keys(-3, 3);
    assertEquals(0, GameScreen.volumeLevel);
    assertEquals("volume 0 silences the music", 0, GameCanvas.volumePercent);
    // Nine rights stop at 7.
    Keys.keys(-4, 9);
    assertEquals(7, GameScreen.volumeLevel);
    assertTrue("auto skill mode by default", GameScreen.autoLaunch);
    Keys.key(-2);
    Keys.key(-4);
    assertFalse("manual skill mode", GameScreen.autoLaunch);
    Keys.key(-7);
    assertEquals(2, MainCanvas.screenId);
    // readBits reads back the values that leaving the page wrote.
    assertEquals("volume saved", 7, GameCanvas.readBits(1428, 0));
    assertEquals("skill mode saved", 0, GameCanvas.readBits(1364, 0));
  }
}
