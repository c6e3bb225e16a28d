package lib.core.service;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the operator's SMS billing library: nothing is sent and nothing is paid. About a
 * second after each send it answers "failed" (onSmsResult(-1)) on the UI thread, never inside the
 * send call. Only a test may set testPaid, which makes the answers "paid" (onSmsResult(1)).
 */
public class SmsSenderImpl implements SmsSender {
    /** Set by tests only. */
    public static boolean testPaid;

    private Screen host;

    private Display display;

    public SmsSenderImpl(Screen host) {
        this.host = host;
    }

    public void init(MIDlet midlet) {
        display = Display.getDisplay(midlet);
    }

    /** One message carries the whole price. */
    public int getType() {
        return 1;
    }

    public int getSendResult() {
        return getType();
    }

    public void sendCodes(int count, String code, String port) {
        answer();
    }

    public void sendMessage(String number, String content) {
        answer();
    }

    private void answer() {
        final int result = testPaid ? 1 : -1;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
                display.callSerially(new Runnable() {
                    public void run() {
                        host.onSmsResult(result);
                    }
                });
            }
        }.start();
    }
}
