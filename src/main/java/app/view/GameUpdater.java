/*
 * Runnable that performs one GameState update followed by its post-update step.
 */
package app.view;

import app.screen.GameState;

public final class GameUpdater implements Runnable {
  public final void run() {
    GameState.update();
    GameState.postUpdate();
  }
}
