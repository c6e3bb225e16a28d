/*
 * Compares the raw pixels of the 300 x 110 text area at (10, 70) to prove that help scrolls down
 * and back. It then checks that the about page, screen 16, shows a first line other than help's.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import app.view.Phone;

public class HelpAboutTest {
  private static int[] textArea() {
    int[] rgb = new int[300 * 110];
    Phone.screen.getRGB(rgb, 0, 300, 10, 70, 300, 110);
    return rgb;
  }

  @Test
  public void helpScrollsAndAboutOpensFromTheMenu() throws Exception {
    Keys.toMenu();
    Keys.keys(-1, 3);
    Keys.key(-5);
    assertEquals(3, MainCanvas.screenId);
    String firstLine = MainCanvas.messageLines[0];
    int[] top = textArea();
    Keys.key(-2);
    assertFalse("down scrolls the help text", Arrays.equals(top, textArea()));
    // More ups than downs: the text must stop at its top rather than scroll past it.
    Keys.keys(-1, 3);
    assertTrue("up scrolls back to the top", Arrays.equals(top, textArea()));
    Keys.key(-5);
    assertEquals(2, MainCanvas.screenId);
    Keys.key(-2);
    Keys.key(-5);
    assertEquals(16, MainCanvas.screenId);
    assertFalse("about has its own text", firstLine.equals(MainCanvas.messageLines[0]));
    Keys.key(-7);
    assertEquals(2, MainCanvas.screenId);
  }
}
