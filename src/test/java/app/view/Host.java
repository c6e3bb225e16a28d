package app.view;

import javax.microedition.midlet.MIDlet;

/**
 * Empty MIDlet that MicroEmulator starts inside the test JVM, so that the MIDP classes (images,
 * record stores, application properties) work for the game's own classes.
 */
public final class Host extends MIDlet {
  static volatile Host started;

  /**
   * Phone.boot waits on this field; volatile makes the emulator thread's write visible to the test
   * thread.
   */
  protected void startApp() {
    started = this;
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
  }
}
