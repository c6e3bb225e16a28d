package app.screen;

import app.view.Phone;

/** Key steps for the menu tests: each key is followed by frames enough for a dialog to open or close. */
final class Keys {
  /** Starts the game and leaves the intro with a key; the main menu is ready for input. */
  static void toMenu() throws Exception {
    Phone.start();
    key(-5);
    // 25 frames for the menu items to come in; keys before that are not taken.
    Phone.frames(25);
  }

  static void key(int keyCode) {
    Phone.press(keyCode);
    Phone.frames(8);
  }

  static void keys(int keyCode, int times) {
    for (int i = 0; i < times; i++) {
      key(keyCode);
    }
  }
}
