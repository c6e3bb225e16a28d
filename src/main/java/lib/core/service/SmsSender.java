package lib.core.service;

import javax.microedition.midlet.MIDlet;

/**
 * Operator SMS billing. Each send is answered later through Screen.onSmsResult.
 */
public interface SmsSender {
    void init(MIDlet midlet);

    /** 0: the price goes in two messages (sendCodes); 1: in one message (sendMessage). */
    int getType();

    /**
     * Used when getType() is 0; count is the number of messages.
     */
    void sendCodes(int count, String code, String port);

    /**
     * Used when getType() is 1.
     */
    void sendMessage(String number, String content);

    /** After a paid answer: 0 if it paid one of two messages, otherwise the whole price. */
    int getSendResult();
}
