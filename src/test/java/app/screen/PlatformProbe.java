package app.screen;

import java.lang.reflect.Field;

import app.view.Phone;

/** Reads private state of the platform screens for the tests, and waits for the SMS answer. */
final class PlatformProbe {
  static Object get(Class c, Object o, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    // setAccessible lets the tests read private fields; o is null for static ones.
    f.setAccessible(true);
    return f.get(o);
  }

  static void set(Class c, String name, Object value) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    // Static fields only: the target is null.
    f.set(null, value);
  }

  /** The text of the open dialog, lines joined. */
  static String dialog() throws Exception {
    String[] lines = (String[]) get(MainCanvas.class, null, "dialogLines");
    StringBuffer b = new StringBuffer();
    // A null line array, when no dialog is open, gives an empty string.
    for (int i = 0; lines != null && i < lines.length; i++) {
      b.append(lines[i]);
    }
    return b.toString();
  }

  static int rankingState() throws Exception {
    return ((Integer) get(RankingScreen.class, null, "currentState")).intValue();
  }

  static MainCanvas host() throws Exception {
    // The host MainCanvas is a private static of GameState.
    return (MainCanvas) get(GameState.class, null, "host");
  }

  /** Waits for the SMS stand-in's answer (it comes through Display.callSerially), then paints. */
  static void awaitSms() throws Exception {
    // Polls for up to 5 s while the sending text shows; the extra 100 ms and 8 frames let the
    // answer's dialog paint.
    for (int i = 0; i < 50 && "短信发送中……".equals(dialog()); i++) {
      Thread.sleep(100);
    }
    Thread.sleep(100);
    Phone.frames(8);
  }
}
