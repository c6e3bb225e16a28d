/*
 * With SmsSenderImpl.testPaid set, buys through the offer that PurchaseTest.offer opens and checks
 * each purchase's result. The full version sets progress 2 and adds 1000 medals. The 0 key opens a
 * 90000-medal pack. A round that ends at 30 floors offers a revive that returns to the round. Each
 * awaitSms waits for the answer before the dialog is read.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.view.Phone;
import lib.core.service.SmsSenderImpl;

public class PaidPurchaseTest {
  @Test
  public void aTestsOwnPaidAnswerGrantsTheFullVersionTheMedalPackAndTheRevive() throws Exception {
    SmsSenderImpl.testPaid = true;
    PurchaseTest.offer();
    int coins = GameScreen.coins;
    PurchaseTest.key(-6);
    PlatformProbe.awaitSms();
    assertTrue(PlatformProbe.dialog().startsWith("完整版游戏购买成功"));
    assertEquals(2, GameScreen.progress);
    assertEquals(coins + 1000, GameScreen.coins);
    PurchaseTest.key(-6);
    // 48 is the MIDP code for the 0 key.
    PurchaseTest.key(48);
    assertTrue(PlatformProbe.dialog().indexOf("90000") > 0);
    PurchaseTest.key(-6);
    PlatformProbe.awaitSms();
    assertEquals(coins + 91000, GameScreen.coins);
    PurchaseTest.key(-6);
    // A round of 30 floors ends: the revive is offered and bought.
    PurchaseTest.key(-6);
    for (int i = 0; i < 100 && MainCanvas.screenId != 6; i++) {
      Phone.frame();
    }
    GameScreen.roundScore = 30;
    PlatformProbe.host().gameScreen.requestScreen(7);
    Phone.frames(12);
    assertTrue(PlatformProbe.dialog().startsWith("立即原地复活"));
    PurchaseTest.key(-6);
    PlatformProbe.awaitSms();
    assertEquals("购买完毕，恭喜您原地复活成功。", PlatformProbe.dialog());
    PurchaseTest.key(-6);
    assertEquals("the round goes on", 8, MainCanvas.screenId);
    assertEquals(2, GameScreen.progress);
  }
}
