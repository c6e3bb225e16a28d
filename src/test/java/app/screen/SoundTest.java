/*
 * Checks the music and key effects per screen. The test reads MainCanvas's private sound fields
 * through reflection. It lowers the volume to 0, where no track plays and no effect is started,
 * then raises it to 1 and starts a game.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

import app.view.Phone;
import lib.core.ui.Sound;

public class SoundTest {
  /** The track playing ("" none) and the last effect, as MainCanvas keeps them. */
  private static Object sound(String name) throws Exception {
    // The fields are private, so they are read through reflection. Both are static, hence the null
    // target.
    Field field = MainCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }

  @Test
  public void screensPlayTheirTracksKeysTheirEffectsAndVolumeZeroNothing() throws Exception {
    Keys.toMenu();
    assertEquals("title", sound("curLoopSound"));
    Keys.key(-2);
    assertEquals("menu key effect", Player.STARTED, ((Sound) sound("sfxPlayer")).player.getState());
    Keys.keys(-2, 3);
    Keys.key(-5);
    assertEquals("settings", 9, MainCanvas.screenId);
    assertEquals("settings have no track", "", sound("curLoopSound"));

    Keys.keys(-3, 2);
    assertEquals(0, GameScreen.volumeLevel);
    Keys.key(-7);
    assertEquals(2, MainCanvas.screenId);
    assertEquals("no music at volume 0", "", sound("curLoopSound"));
    // At volume 0 a key press must leave the same effect object in place.
    Object last = sound("sfxPlayer");
    Keys.key(-1);
    assertSame("no effect at volume 0", last, sound("sfxPlayer"));
    // Down, select for settings, right to volume 1, then leave.
    Keys.key(-2);
    Keys.key(-5);
    Keys.key(-4);
    Keys.key(-7);
    assertEquals("music again at volume 1", "title", sound("curLoopSound"));

    // Four ups and select start a game. Forty frames cover loading.
    Keys.keys(-1, 4);
    Keys.key(-5);
    Phone.frames(40); // the loading screen, then the game
    assertEquals(6, MainCanvas.screenId);
    assertEquals("back_all", sound("curLoopSound"));
  }
}
