package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.view.Phone;

public class ExitTest {
  @Test
  public void exitEntryShowsMoreGamesAndBackEndsTheGame() throws Exception {
    Phone.run();
    for (int i = 0; i < 200 && MainCanvas.screenId != 0; i++) {
      Thread.sleep(50);
    }
    Phone.key(-5);
    Thread.sleep(2500);
    Phone.key(-1);
    Phone.key(-5);
    Thread.sleep(500);
    assertEquals("the last entry, exit, asks through the more-games page", 125, MainCanvas.screenId);
    int tick = MainCanvas.frameTick;
    Thread.sleep(300);
    assertTrue(MainCanvas.frameTick > tick);
    Phone.key(-7);
    tick = MainCanvas.frameTick;
    Thread.sleep(1000);
    assertEquals("no frame after the MIDlet is destroyed", tick, MainCanvas.frameTick);
  }
}
