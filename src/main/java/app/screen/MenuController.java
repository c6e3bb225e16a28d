package app.screen;

/**
 * Where the platform pages return to (MainCanvas), and the loading steps.
 */
public interface MenuController {
    void enterMenu();

    /** Back to the result screen of the game. */
    void enterBattle();

    /** Back to the pause menu of the game. */
    void resumeGame();

    void gotoScreen(int i);

    /**
     * GameState.loadStep calls this with 0, 10 and 20 in turn; an exception ends only that step.
     */
    void switchScene(int layerId) throws Exception;
}
