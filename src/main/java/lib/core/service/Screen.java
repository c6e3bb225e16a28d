package lib.core.service;

/**
 * Callbacks of the screen host (MainCanvas) for the SMS billing library, and for libraries that
 * draw their own pages on the game canvas.
 */
public interface Screen {
    /** Answer to a send: 1 paid, -1 failed. */
    void onSmsResult(int result);

    void onSuccess();

    void clearScreen();

    /**
     * Soft-key labels for pages a library draws itself.
     */
    void drawLeftText(String s);

    void drawRightText(String s);

    void setCanvasActive(boolean flag);
}
