package lib.core.ui;

import javax.microedition.lcdui.Graphics;

import app.view.Action;

/**
 * A message box drawn over the screen for a number of frames. The handler is the action to run
 * when a choice is confirmed; the game opens no choice popup, so there is never a result.
 */
public final class Popup {
    private static Action handler;
    private static String text;
    private static int framesLeft;

    public static void setHandler(Action action) {
        handler = action;
    }

    /** Shows text for the given number of frames. */
    public static void show(String message, int frames) {
        text = message;
        framesLeft = frames;
    }

    /** The confirmed choice: 0 back, 1 an index, 2 a value; -1 none. */
    public static int getResult() {
        // No choice popup is opened, so callers always see -1 and never read index or value.
        return -1;
    }

    public static int getIndex() {
        return 0;
    }

    public static int getValue() {
        return 0;
    }

    public static void paint(Graphics g) {
        if (framesLeft <= 0) {
            return;
        }
        // Counts down once per paint, so frames means painted frames.
        framesLeft--;
        // Sized to the current font: text width plus 8 px a side, and height plus 5 px top and
        // bottom.
        int w = g.getFont().stringWidth(text) + 16;
        int h = g.getFont().getHeight() + 10;
        g.setColor(0);
        // Centred on (160, 120) of the 320 x 240 screen.
        g.fillRect(160 - w / 2, 120 - h / 2, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(160 - w / 2, 120 - h / 2, w - 1, h - 1);
        g.drawString(text, 160, 120 - h / 2 + 5, Graphics.TOP | Graphics.HCENTER);
    }
}
