/*
 * Drives the full-version offer that follows the warm-up rounds and checks what a failed SMS send
 * leaves behind. The offer helper starts the game frame by frame, jumps to stage 3 and walks from
 * the skill screen through two questions to the offer. The test then fails the send twice,
 * cancels, and checks that the game is still a trial.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.view.Phone;

public class PurchaseTest {
  /**
   * Eight frames after each press let the screen settle before the next assertion.
   */
  static void key(int key) {
    Phone.press(key);
    Phone.frames(8);
  }

  /** After the warm-up rounds, starting a round from the skill screen asks two questions, then offers the full version. */
  static void offer() throws Exception {
    Phone.start();
    Phone.press(-5);
    Phone.frames(30);
    // At stage 3 the warm-up guide is skipped.
    GameScreen.stage = 3;
    key(-5);
    assertEquals(17, MainCanvas.screenId);
    key(-6);
    assertTrue(GameScreen.ratingShown);
    key(-5);
    key(-5);
    assertTrue(PlatformProbe.dialog().startsWith("义不容辞"));
  }

  @Test
  public void theOfferFailsToSendOffersARetryAndCancelStaysInTrial() throws Exception {
    offer();
    key(-6);
    assertEquals("短信发送中……", PlatformProbe.dialog());
    PlatformProbe.awaitSms();
    assertEquals("发送失败，是否重试？", PlatformProbe.dialog());
    key(-6);
    assertEquals("短信发送中……", PlatformProbe.dialog());
    PlatformProbe.awaitSms();
    assertEquals("发送失败，是否重试？", PlatformProbe.dialog());
    // Cancelling the retry leaves no payment pending and progress at 0, the trial state.
    key(-7);
    assertFalse(GameScreen.paymentPending);
    assertEquals(0, GameScreen.progress);
    key(48);
    assertFalse("no medal pack in trial", GameScreen.paymentPending);
    // Starting a round again brings back the rating question on screen 17.
    key(-6);
    assertTrue("asked again", GameScreen.ratingShown);
    assertEquals(17, MainCanvas.screenId);
  }
}
