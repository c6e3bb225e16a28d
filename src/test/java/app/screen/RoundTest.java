/*
 * Plays the tutorial round from the main menu to its result, one painted frame per tick. Each loop
 * is bounded so that a stuck screen fails an assertion rather than hanging. Guide panels that
 * cover the round are dismissed by the play helper.
 */
package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.config.PlayerActor;
import app.view.Phone;

public class RoundTest {
  /** One frame of play; a guide panel in the way is read on with the select key. */
  private static void play() {
    if (Play.panel()) {
      Phone.press(-5);
    } else {
      Phone.frame();
    }
  }

  @Test
  public void theFirstRoundRunsFromTheMenuToTheTipAndTheResult() throws Exception {
    Play.menu();
    Phone.press(-5);
    assertTrue("the loading screen comes first", Play.untilRound());
    GameScreen game = Play.game();
    PlayerActor p = GameScreen.player;
    assertEquals("the tutorial round starts hurt", 9, p.health);

    // Plays until the hint has appeared and then closed.
    for (int i = 0; i < 200 && (game.hintState == 0 || game.showHint); i++) {
      play();
    }
    int x = p.posX;
    // The key is held for two frames and released on a third, and the player moves on all three: 3
    // × 8 = 24 pixels.
    Phone.hold(-4);
    Phone.frames(2);
    Phone.release(-4);
    Phone.frame();
    assertEquals("right moves 8 pixels a frame, the release frame too", x + 24, p.posX);

    for (int i = 0; i < 1000 && (GameScreen.roundScore < 1 || game.findNextFlag() < 3); i++) {
      play();
    }
    assertTrue("floors are counted", GameScreen.roundScore >= 1);
    // Ten floors on, the tutorial no longer rescues the player.
    GameScreen.roundScore = 10;
    // Screen 1 is the running round, so this loop plays until the player dies.
    for (int i = 0; i < 2000 && GameScreen.screenId == 1; i++) {
      play();
    }
    assertEquals("death shows a tip", 4, GameScreen.screenId);
    int score = GameScreen.roundScore;
    // Twenty frames show the tip, then select leads to the result.
    Phone.frames(20);
    Phone.press(-5);
    Phone.frames(5);
    assertEquals("then the result", 7, GameScreen.screenId);
    assertEquals("with the best floor", score, GameScreen.bestScore);
  }
}
