/*
 * Checks that hideNotify pauses the canvas. frameTick stops though keys and frames are sent, and a
 * black pause page is drawn. Only the left soft key resumes, on the same menu screen.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.view.Phone;

public class PauseTest {
  @Test
  public void hidingShowsThePausePageUntilTheLeftSoftKey() throws Exception {
    Phone.start();
    Phone.press(-5);
    Phone.frame();
    assertEquals(2, MainCanvas.screenId);
    Phone.canvas.hideNotify();
    int tick = MainCanvas.frameTick;
    Phone.press(-5);
    Phone.frames(3);
    assertEquals("the game stands still while paused", tick, MainCanvas.frameTick);
    assertEquals("the pause page is drawn", 0, Phone.pixel(2, 2));
    Phone.press(-6);
    assertTrue("the left soft key resumes", MainCanvas.frameTick > tick);
    assertEquals(2, MainCanvas.screenId);
  }
}
