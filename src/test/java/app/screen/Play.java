package app.screen;

import java.lang.reflect.Field;

import app.config.Actor;
import app.config.PlayerActor;
import app.view.GameCanvas;
import app.view.Phone;

/** Rounds for tests: the way in from the main menu, and platforms set under the player. */
public final class Play {
  /** The GameScreen that runs the rounds (MainCanvas.gameScreen; the canvas keeps its MainCanvas private). */
  public static GameScreen game() throws Exception {
    Field f = GameCanvas.class.getDeclaredField("mainCanvas");
    f.setAccessible(true);
    return ((MainCanvas) f.get(null)).gameScreen;
  }

  /** Starts the phone (once per test class) and opens the main menu from the intro; the menu takes keys once its items are in. */
  public static void menu() throws Exception {
    Phone.start();
    Phone.press(-5);
    Phone.frames(25);
  }

  /** Frames until a round runs (GameScreen screen 1 on screen 6); true if the loading screen 8 came first. */
  public static boolean untilRound() {
    boolean loading = false;
    // At most 100 frames, so a round that never starts fails in the caller instead of hanging.
    for (int i = 0; i < 100 && !(MainCanvas.screenId == 6 && GameScreen.screenId == 1); i++) {
      Phone.frame();
      // Recorded on every frame, since screen 8 may last only part of the wait.
      loading |= MainCanvas.screenId == 8;
    }
    return loading;
  }

  /**
   * A round after the warm-up rounds (stage 3: no guide, no rescue), loaded from the menu as the skill
   * screen's left soft key loads it; returns once the start hint is over and the player can move.
   */
  public static GameScreen warmRound() throws Exception {
    if (Phone.canvas == null) {
      menu();
    }
    GameScreen.stage = 3;
    MainCanvas.requestScreen(8);
    // One frame applies the request; otherwise a round still showing screens 6 and 1 would end
    // untilRound at once.
    Phone.frame();
    untilRound();
    GameScreen game = game();
    // Waits while hintState is 0 or the hint is still shown, at most 100 frames.
    for (int i = 0; i < 100 && (game.hintState == 0 || game.showHint); i++) {
      Phone.frame();
    }
    return game;
  }

  /**
   * Makes the platform below the one the player stands on a new one of the given type, at its height and
   * away from the screen edges, once it has come up to the lower part of the screen (the fall line is
   * not far below the screen) and the player is not thrown up, and puts the player's feet dy pixels above
   * it, centred on it.
   */
  public static Actor platform(int type, int dy) throws Exception {
    PlayerActor p = GameScreen.player;
    // The next slot wraps around the tile array, so the last platform's successor is the first.
    int k = (GameScreen.findTileIndex() + 1) % GameScreen.tiles.length;
    // Waits while actionState is 3 or the platform is more than 200 px below the scroll, at most
    // 100 frames.
    for (int i = 0; i < 100 && (p.actionState == 3 || GameScreen.tiles[k].baseY - GameScreen.scrollOffset > 200); i++) {
      Phone.frame();
    }
    Actor old = GameScreen.tiles[k];
    // x 120 keeps it off the edges; baseY and spacing are taken from the platform it replaces.
    Actor a = new Actor(type, 120, old.baseY, old.spacing, game());
    GameScreen.tiles[k] = a;
    // Feet at baseY - height - 1 - dy; x 155 centres the player on the platform.
    p.setPosition(155, a.baseY - a.getSpriteHeight(0) - 1 - dy);
    return a;
  }

  /** Whether the guide's text panel covers the bottom of the screen (its pale fill at the left edge). */
  public static boolean panel() {
    // Pixel (10, 232) has the pale fill 0xFFFF99 only while the panel covers the bottom.
    return Phone.pixel(10, 232) == 0xFFFF99;
  }
}
