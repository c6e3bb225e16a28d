package app.screen;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
  @Test
  public void entriesWrapBothWaysAndOpenTheirScreens() throws Exception {
    Keys.toMenu();
    assertEquals(2, MainCanvas.screenId);
    Keys.key(-7);
    assertEquals("right soft key: more games", 125, MainCanvas.screenId);
    Keys.key(-7);
    assertEquals(2, MainCanvas.screenId);
    // up from the first entry wraps to the last, down from there back to the first
    Keys.key(-1);
    // Up then down must return to the first entry, so four more downs reach the fifth.
    Keys.key(-2);
    Keys.keys(-2, 4);
    Keys.key(-5);
    assertEquals("fifth entry: settings", 9, MainCanvas.screenId);
    Keys.key(-7);
    assertEquals(2, MainCanvas.screenId);
    // Five ups from the first entry wrap past it onto the last.
    Keys.keys(-1, 5);
    Keys.key(-5);
    assertEquals("up past the first entry: the last, more games", 125, MainCanvas.screenId);
  }
}
