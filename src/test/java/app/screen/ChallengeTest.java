/*
 * Walks the ranking and challenge flow through key presses. menu() rebuilds the rank screens and
 * resets the statics that persist between tests. list() signs in and opens the list of rank type
 * 1. Each test then checks RankingScreen's currentState, read through PlatformProbe, together with
 * the client's player list and scores. The client returned is the one held by the rank screen's
 * SDK, so assertions read the same state the screens act on.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.view.Phone;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import lib.core.service.DisplayPanel;

public class ChallengeTest {
  /** The main menu after the warm-up, with a fresh platform: signed out, no challenge open. */
  private static MBoxClient menu() throws Exception {
    if (Phone.canvas == null) {
      Phone.start();
    }
    // Fresh screen objects on each call drop any list, selection or opponent that an earlier test
    // left in the old ones.
    MainCanvas.rankScreen = new RankScreen(STA.instance, STA.display, STA.canvas, -6, -7, 320, 240, 0, 0, PlatformProbe.host());
    MainCanvas.rankingScreen = new RankingScreen(PlatformProbe.host());
    // Statics as on a fresh phone.
    DisplayPanel.userInfo = null;
    // These statics are private, so they are reset by reflection.
    PlatformProbe.set(RankingScreen.class, "selectedIndex", new Integer(0));
    PlatformProbe.set(MainCanvas.class, "menuIndex", new Integer(0));
    GameScreen.levelEndPending = GameScreen.ratingShown = false;
    // As in Play.warmRound, stage 3 is past the warm-up rounds, so no guide panel takes the keys.
    GameScreen.stage = 3;
    MainCanvas.requestScreen(2);
    // Thirty frames let the menu bring its items in before keys are sent.
    Phone.frames(30);
    return MainCanvas.rankScreen.sdk.client;
  }

  /** Menu entry 1, then sign in: the list of rank type 1. */
  private static MBoxClient list() throws Exception {
    MBoxClient client = menu();
    key(-2);
    key(-5);
    key(-6);
    return client;
  }

  private static void key(int key) {
    Phone.press(key);
    // Three frames after each key let the screen react before the next key or assertion.
    Phone.frames(3);
  }

  @Test
  public void signsInListsRankTypesAndChallengesAPlayerUpToTheOffer() throws Exception {
    MBoxClient client = menu();
    key(-2);
    key(-5);
    assertEquals(19, MainCanvas.screenId);
    assertEquals(-2, ((Integer) PlatformProbe.get(RankingScreen.class, MainCanvas.rankingScreen, "loadState")).intValue());
    key(-6);
    assertTrue(client.isLogin());
    assertEquals(1, PlatformProbe.rankingState());
    PlayerInfo[] p = client.getPlayersInfo();
    assertEquals(6, p.length);
    assertEquals("小明", p[0].nickName);
    assertEquals(0, DisplayPanel.userInfo.score);
    // -4 steps to the next rank type, which reloads the list and returns to state 1.
    key(-4);
    assertEquals(2, RankingScreen.rankType);
    assertEquals(1, PlatformProbe.rankingState());
    assertEquals("下楼高手", client.getPlayersInfo()[0].nickName);
    // -3 goes back to rank type 1; selecting its first row makes that player the opponent, state
    // 10.
    key(-3);
    key(-5);
    assertEquals(10, PlatformProbe.rankingState());
    assertEquals("小明", MainCanvas.rankingScreen.opponent.nickName);
    key(-5);
    assertEquals(17, MainCanvas.screenId);
    // From the challenge offer, screen 17, the left soft key leads to the rating questions.
    key(-6);
    assertTrue("the offer's questions come first", GameScreen.ratingShown);
    assertEquals(0, GameScreen.progress);
  }

  @Test
  public void joinAndGiveUpRepliesLeadToTheirStates() throws Exception {
    MBoxClient client = list();
    // Up from the first row selects the phone's own row, and joining against oneself gives state
    // 4.
    key(-1);
    assertEquals("我的QQ", client.getPlayersInfo()[5].nickName);
    key(-5);
    assertEquals("oneself: challenge error", 4, PlatformProbe.rankingState());
    // Each run of -7, -2, -5 closes the current state, moves down a row and joins again.
    key(-7);
    key(-2);
    key(-5);
    assertEquals(10, PlatformProbe.rankingState());
    key(-7);
    key(-2);
    key(-5);
    assertEquals("a challenge is open: give it up?", 3, PlatformProbe.rankingState());
    assertEquals("小明", MainCanvas.rankingScreen.opponent.nickName);
    // Confirming the give-up reaches state 5 and clears the client's opponent.
    key(-6);
    assertEquals(5, PlatformProbe.rankingState());
    assertEquals(null, client.getOppUserInfo());
    // Closing state 5 and joining again opens a new challenge, so the next join asks once more.
    key(-6);
    key(-5);
    key(-7);
    key(-2);
    key(-5);
    assertEquals(3, PlatformProbe.rankingState());
    // Closed on the platform's side meanwhile: giving it up here then fails.
    client.setListener(new MBoxClient.Listener() {
      public void onResponse(int dataId, ResponseInfo info) {
      }
    });
    client.giveupChallenge(client.getOppUserInfo().uid);
    client.setListener(MainCanvas.rankScreen);
    key(-6);
    // The give-up now fails with state 6, which the left soft key does not leave; only -7 goes
    // back to the list.
    assertEquals(6, PlatformProbe.rankingState());
    key(-6);
    assertEquals(6, PlatformProbe.rankingState());
    key(-7);
    assertEquals(1, PlatformProbe.rankingState());
  }

  @Test
  public void uploadChangesTheStandingsAndTheChallengeStaysOpenUntilGivenUp() throws Exception {
    MBoxClient client = list();
    key(-5);
    // gameMode and rankReward are set directly before the upload, which reads both when working
    // out the pending reward.
    MainCanvas.gameMode = 2;
    GameScreen.rankReward = 5;
    MainCanvas.rankScreen.uploadPanel.upload(160, "500,1,3");
    // One frame lets the upload's reply reach the game screen, which shows its result screen 9.
    Phone.frame();
    assertEquals(9, GameScreen.screenId);
    assertEquals("beating the opponent doubles the reward", 10, GameScreen.pendingReward);
    key(-7);
    // After the result closes, the phone's own row tops the list with the uploaded 160.
    assertEquals("我的QQ", client.getPlayersInfo()[0].nickName);
    assertEquals(160, DisplayPanel.userInfo.score);
    // A replayed challenge (the record panel's 挑战) uploads to the same open challenge.
    MainCanvas.rankScreen.uploadPanel.upload(170, "510,1,3");
    Phone.frame();
    assertEquals(9, GameScreen.screenId);
    assertEquals(170, DisplayPanel.userInfo.score);
    // Joining again asks to give it up; once given up, a new join opens one.
    key(-2);
    key(-5);
    assertEquals(3, PlatformProbe.rankingState());
    key(-6);
    assertEquals(5, PlatformProbe.rankingState());
    key(-6);
    key(-5);
    assertEquals(10, PlatformProbe.rankingState());
    assertEquals("小明", MainCanvas.rankingScreen.opponent.nickName);
  }

  @Test
  public void aNewVisitStartsTheListAtItsFirstRow() throws Exception {
    list();
    // Rank type 3 lists ten players; Up selects the last and scrolls down to it.
    key(-4);
    key(-4);
    key(-1);
    // -7 leaves the list for the main menu, screen 2.
    key(-7);
    assertEquals(2, MainCanvas.screenId);
    // Entering the board again must show rank type 1 from its first row, so selecting joins
    // against that row's player.
    key(-5);
    Phone.frames(10);
    assertEquals(1, RankingScreen.rankType);
    assertEquals(1, PlatformProbe.rankingState());
    assertEquals(0, MainCanvas.scrollOffset);
    key(-5);
    assertEquals(10, PlatformProbe.rankingState());
    assertEquals("小明", MainCanvas.rankingScreen.opponent.nickName);
  }

  @Test
  public void aRoundUploadedSignedOutIsStoredUnderThePhonesRecord() throws Exception {
    MBoxClient client = menu();
    MainCanvas.gameMode = 1;
    MainCanvas.requestScreen(8);
    // Requesting loading screen 8, then waits at most 100 frames for the round screen 6.
    for (int i = 0; i < 100 && MainCanvas.screenId != 6; i++) {
      Phone.frame();
    }
    // Ends the round with 12 floors by setting the score and requesting game screen 7 directly.
    GameScreen.roundScore = 12;
    PlatformProbe.host().gameScreen.requestScreen(7);
    Phone.frames(5);
    // The left soft key uploads while signed out; the client keeps the score under the phone's
    // record.
    key(-6);
    assertFalse(client.isLogin());
    assertEquals(12, client.getUserInfo().score);
    assertEquals(9, GameScreen.screenId);
    int coins = GameScreen.coins;
    key(-6);
    assertEquals(7, GameScreen.screenId);
    key(-5);
    // Ten frames for the reward notice to apply its reward.
    Phone.frames(10);
    assertEquals("the reward notice grants the reward", coins + GameScreen.rankReward, GameScreen.coins);
    // Uploaded with no skill equipped: the phone's own row still shows in the list.
    MainCanvas.requestScreen(2);
    Phone.frames(30);
    key(-2);
    key(-5);
    key(-6);
    key(-1);
    assertEquals("我的QQ", client.getPlayersInfo()[5].nickName);
  }
}

