/*
 * Runs the in-game part of a vertically scrolling game: the play loop and its drawing, the pause,
 * options, text and result screens, a step-by-step guide, and the saved data. Most state sits in
 * static fields that the static helpers and the instance methods share. updateInput and updateGame
 * change that state and paintScreen draws it; requestScreen only records pendingScreen, and the
 * switch with its leave and enter actions happens when applyPendingScreen runs. Play keeps a ring
 * of row Actors in tiles that spawnTile, fillTile and spawnSideTile refill as scrollOffset grows.
 * Guide steps are bits in flags, moved on through startTransition's sliding text panel and
 * applyReward.
 */
package app.screen;

import app.view.GameCanvas;
import app.view.TextView;
import lib.core.graphics.ImageFactory;
import lib.core.service.DisplayPanel;
import app.config.Actor;
import app.config.GameConfig;
import app.config.PlayerActor;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * Screen being shown and driven; applyPendingScreen sets it from pendingScreen. Values used
     * here: 1 play, 3 and 8 scrolling text (resources 18 and 0), 4 end-of-run dialog, 5 pause
     * menu, 6 options, 7 result, 9 and 10 upload outcome. paintScreen cases 9 and 10 also set it
     * back to 7 directly.
     */
    public static int screenId;
    /**
     * Screen left by the last switch, and the one waiting to be entered; a pendingScreen of -1
     * means no switch is waiting.
     */
    private int previousScreen = -1;
    private int pendingScreen = -1;
    private MainCanvas gameCanvas;
    /**
     * Player of the current run, rebuilt by resetGame; isBusyStatic returns false while it is
     * null.
     */
    public static PlayerActor player;
    /**
     * Skill in effect, -1 for none. Skill 3 slows scrolling, swaps the background strip and stops
     * the flash and birds; skill 2 turns a fall or empty health into a rescue instead of a game
     * over.
     */
    public static int activeSkill = -1;
    public static boolean bonusUnlocked;
    /**
     * Medal count; payments and guide rewards add to it, and it is saved at slot 20.
     */
    public static int coins;
    public static int bestScore;
    public static int rankReward;
    public static int pendingReward;
    /**
     * Guide stage: 0, 1 and 2 are guided stages (stage 0 has no item rows and no skill launch),
     * and from 3 on the radar check and the immediate hint apply. incrementStage raises it after
     * each result screen, and a full purchase sets it to 4.
     */
    public static int stage = 0;
    /**
     * Bit set of finished guide steps, bit n for step n; findNextFlag reads it and setFlag marks a
     * step done. Saved at slot 212.
     */
    private static int flags;
    /**
     * Payment messages counted toward the full version: 1 after one message, 2 or more once
     * bought. The revive offer needs at least 2, and isNearEnd checks for less than 2 after the
     * guided stages.
     */
    public static int progress;
    public static int totalScore;
    public static int lastScore;
    /**
     * Separate bit set, read and written only through isRewardBit and setRewardBit; saveGameData
     * does not write it.
     */
    private static int rewardBits;
    public static int distance;
    /**
     * When true, updateGame calls player.tryLaunch on every play update; when false the player
     * launches with a key, and stage 2 shows a flashing prompt.
     */
    public static boolean autoLaunch = true;
    /**
     * Volume step from 0 to 7, turned by setVolume into the canvas percentage and the sound
     * volume.
     */
    public static int volumeLevel = 2;
    private static boolean firstWinShown;
    public static boolean ratingShown;
    public static boolean exitAsked;
    public static boolean isMale = true;
    public static boolean retryAsked;
    public static boolean bannerShown;
    /**
     * Payment dialog state: subState is 0 while a purchase is still open and 2 once handlePayment
     * has finished it; paymentPending keeps the question drawn and changes text shadows;
     * paymentStep picks the product in handlePayment.
     */
    public static int subState;
    public static boolean paymentPending;
    public static byte paymentStep;
    private static int flashTick;
    public static boolean rankingLoaded;
    public static boolean purchased;
    /**
     * Player coins and round score carried over a revive. saveProgress copies the current values
     * here, and resetGame clears them only when purchased is false, so getScore(false) and
     * getBaseScore keep counting across the restart.
     */
    private static int coinBase;
    private static int roundBase;
    /**
     * requestScreen sets this. While it is false, applyPendingScreen switches screenId but skips
     * the leave and enter actions once and sets it back to true.
     */
    private boolean skipSwitch = true;
    /**
     * Vertical shift of the sliding text panel, given to startTransition (0 or -80 in the shown
     * calls).
     */
    private static int slideOffset;
    /**
     * True while the in-play guide panel is open; updateGame then only blinks and updateInput
     * sends keys to advanceText.
     */
    private static boolean dialogActive;
    /**
     * Paging state of the guide text: lineIndex is the resource line in textView, currentText that
     * line without its two-character prefix, breaks the wrap table from TextView.computeWordBreaks
     * (breaks[0] is the number of wrapped lines, breaks[k] the length of line k, as splitText uses
     * it), pageLines the wrapped lines, and pageStart the first of the two lines on show.
     */
    private int lineIndex;
    private int pageStart = 0;
    private int charOffset = 0;
    private byte[] breaks = null;
    private String currentText = null;
    private TextView textView;
    private String[] pageLines = new String[0];
    /**
     * Frames since a panel opened; drawPanel advances it. Ticks 0 to 3 slide the panel in, ticks 3
     * to 6 bring in the side image, and input waits until it passes 6. Starting at 7 means no
     * panel is animating.
     */
    private static int slideTicks = 7;
    /**
     * Frame-highlight animation: shaking marks it active, shakeTicks counts its frames, and
     * shakeParams holds x, y, width, height and the number of nested rectangles.
     */
    public static int shakeTicks;
    public static boolean shaking;
    private static int[] shakeParams = new int[5];
    /**
     * After an upload starts, updateGame counts saveWaitTicks and restarts the result music once
     * it passes 3.
     */
    private static boolean waitingSave;
    private static int saveWaitTicks;
    /**
     * Play updates in this run and in the runs before a revive; their sum divided by 10 is the
     * first field of the uploaded detail string.
     */
    private static int playTicks;
    private static int lastPlayTicks;
    /**
     * Set on entering the result screen in mode 2 when the score beats the opponent's; it doubles
     * the shown reward and picks the badge and burst animation.
     */
    private static boolean isNewBest;
    private static int dialogCursor;
    /**
     * Result button row: two buttons buttonSpacing apart from x 40, and side arrows at panelY,
     * which is 180 + 12 - 6 = 186.
     */
    private static int buttonY = 180;
    public static final int buttonSpacing = 168;
    private static int panelY = buttonY + 12 - 6;
    /**
     * Result text scrolling: scrollLimit is the overflow in pixels, computed on the first visit
     * and -1 until then; scrollTick is the scroll frame.
     */
    private static int scrollTick;
    private static int scrollLimit = -1;
    /**
     * Per-tick distance of the result badge: 160 / 3 = 53 for a new best, 60 / 3 = 20 otherwise,
     * set on entering the result screen.
     */
    private static int stepSize;
    /**
     * Frames of the result animation; in mode 2 canEndLevel holds input and the guide steps until
     * it reaches 11.
     */
    private static int resultAnimTick;
    /**
     * Row 0 (volume) or row 1 (launch mode) of the options screen.
     */
    private static int optionCursor;
    /**
     * Hints shown under the options: index 0 for the volume row, 1 for manual launch, 2 for
     * automatic launch, picked by drawOptions. The volume text differs when DeviceFlags.isSamsung
     * is set.
     */
    private static final String[] optionNames = new String[]{DeviceFlags.isSamsung ? "左右开关游戏音量" : "左右增加或减少游戏音量",
            "金币达到一定数量后，按5键或右软键手动发动技能，推荐高手使用",
            "金币达到一定数量后，自动发动技能，推荐新手使用"};
    /**
     * First line shown on the text screens, kept between 0 and messageLines.length - linesPerPage
     * by handleInfoTextKeys.
     */
    private static int textScroll;
    /**
     * Lines per text page at 19 pixels each, minus two; if panelWidth were 190 this would be 10 -
     * 2 = 8.
     */
    private static int linesPerPage = Metrics.panelWidth / 19 - 2;

    static {
        // Not referenced anywhere.
        String[] unusedLabels = {"帮助", "关于", "设置", "", "挑战100层"};
    }

    /**
     * Pause menu entries; retryOrExit maps the selected index 0 to 4 to a screen or the return
     * question.
     */
    private static String[] menuItems = new String[]{"继续游戏", "游戏设置", "帮助", "关于", "回主菜单"};
    /**
     * Menu box height, one 19-pixel row per entry plus one: 19 * 6 = 114, so the box starts at y
     * 240 - 114 = 126.
     */
    private static int menuHeight = 19 * (menuItems.length + 1);
    /**
     * Y of the first menu row: 240 - 114 + 9 + 2 = 137.
     */
    private static int menuTop = 240 - menuHeight + 9 + 2;
    private static int menuSelection;
    private int hintFrame;
    public boolean showHint = true;
    public int hintState = 0;
    public static int roundScore;
    private static int prevBest;
    public static boolean scoreFlipping;
    private static int scoreFlipStep;
    private static String scoreText;
    private static String prevScoreText;
    /**
     * Rows on screen. The ring size tileCount is 5 + 3 + 4 = 12, more than the 7 rows drawWorld
     * draws and the 9 rows the mini-map walks.
     */
    private static int rowsVisible = 5;
    private static int tileCount = 5 + 3 + 4;
    /**
     * Mini-map size: 53 wide and 240 * 8 / 5 / 6 = 64 high, the world scaled down by 6.
     */
    private static final int miniMapWidth = 53;
    private static final int miniMapHeight = 240 * (rowsVisible + 3) / rowsVisible / 6;
    /**
     * bobTick cycles 0 to 5 for the bottom-left icon bob, and skillBlink 0 to 3 for the skill icon
     * frame.
     */
    private static int bobTick;
    private static int skillBlink;
    /**
     * Images built by resetGame. headerImage tiles the top bar, and a flat fill is drawn until it
     * exists; subImage is only created here.
     */
    private static Image headerImage;
    private static Image subImage;
    /**
     * Ring of row Actors. firstTile is the first row drawn; spawnTile overwrites the slot before
     * it, which holds the row with the lowest serial, then moves firstTile on, so rows run
     * downward from firstTile modulo tiles.length.
     */
    public static Actor[] tiles = new Actor[tileCount];
    private static int firstTile;
    /**
     * Scroll speed before the score bonus of computeScrollStep.
     */
    private static int baseStep = 3;
    /**
     * Bird flock: sprite offsets and positions for ten birds. A flock is active for 8 frames and
     * starts after birdTimer passes a random interval of 50 to 100 updates.
     */
    private static int[] birdTypes;
    private static int[] birdX;
    private static int[] birdY;
    private static boolean birdsActive;
    private static int birdFrame;
    private static int birdTimer;
    private static int birdInterval = GameCanvas.randomRange(50, 100);
    /**
     * Star-level flash over the background, five frames long; flashedLevel remembers the last
     * level that flashed.
     */
    private static boolean flashActive;
    private static int flashStep;
    private static int flashedLevel;
    /**
     * Set when handlePayment processes a step-0 purchase; it blocks the revive offer for the run
     * and resetGame clears it.
     */
    private static boolean purchaseFlag;
    /**
     * blinkPhase flips between 0 and 1 on each toggleBlink while dialogBlink is on, tinting the
     * strip under the top bar.
     */
    private static int blinkPhase;
    private static boolean dialogBlink;
    /**
     * Highest star level already announced in this run; levelBanner and bannerTick run the
     * 30-frame banner for a new one.
     */
    private static int bestLevel = 0;
    private static boolean levelBanner;
    private static int bannerTick;
    /**
     * bgOffset moves the background at half the scroll speed; scrollOffset is how far the world
     * has scrolled and is subtracted from every row's baseY when drawing.
     */
    private static int bgOffset;
    public static int scrollOffset;
    private static int scrollStep;
    /**
     * tileIndex counts rows spawned since resetGame and sets each new row's y; startIndex 3 is the
     * slot of the starting row.
     */
    private static int tileIndex;
    private static int startIndex = rowsVisible - 2;
    /**
     * Side-arrow hint: 0 before the first hint ends, 1 while arrows are drawn beside the player, 2
     * after the first sideways move.
     */
    private static int sideArrowTick;
    private static int sideArrowStage;
    /**
     * Set when a reward or notice dialog is opened; updateGame then does nothing and updateInput
     * sends keys to MainCanvas.dialogAction.
     */
    public static boolean achievementPending;
    /**
     * startDelay makes the end-of-run dialog skip its first input call; menuTicks makes the result
     * screen skip its first two.
     */
    private static int startDelay;
    private static int menuTicks;
    /**
     * Output of parseField: splitParts holds the text before each comma, splitRemainder the text
     * after the last one.
     */
    private static String splitRemainder;
    private static String[] splitParts;
    private static StringBuffer stringBuf;
    /**
     * rankingUploaded is cleared on entering the result screen from another screen, and
     * submitRanking shows the already-uploaded notice while it is set. resultUploaded and
     * levelEndPending keep the result dialog drawn and receiving keys.
     */
    public static boolean rankingUploaded;
    public static boolean resultUploaded;
    public static boolean levelEndPending;
    /**
     * Blocks the revive offer in updateGame; submitRanking sets it when moving on, and updateInput
     * clears it once menuTicks reaches 3.
     */
    private static boolean confirmPending;
    public static boolean returnToMenuAsked;
    /**
     * Last horizontal direction key seen, 2 left or 3 right; it breaks the tie when both
     * directions are held.
     */
    private static int dashDirection;
    /**
     * Scratch output shared by formatNumber (numberText) and countDigits (digitCount, digitWork);
     * callers read numberText right after formatNumber.
     */
    private static String numberText;
    private static int digitCount;
    private static int digitWork;
    /**
     * Translucent 30 x 30 tiles made by setOverlayImage and drawn by drawTiledOverlay; indices 0
     * to 2 are the flash steps, and index 2 also backs the mini-map.
     */
    private static Image[] overlayImages = new Image[3];
    private static int textColor;
    /**
     * Characters that switch text colour: the tag at index k selects colorValues[k], and
     * drawColoredText switches back to the base colour on its next occurrence.
     */
    public static final String[] colorTags = new String[]{"@", "#", "$"};
    private static int[] colorValues = new int[]{16580608, 379139, 16092426};
    /**
     * Per-call counters that make the arrows bob by one pixel every two draws.
     */
    private static int arrowTickA;
    private static int arrowTickB;
    private static int scrollArrowTickA;
    private static int scrollArrowTickB;
    /**
     * Number of lines the last drawWrapped call drew.
     */
    public static int lastLineCount;
    /**
     * Marquee state for drawMarquee: scroll step, the text it belongs to, the direction, and the
     * measured text width.
     */
    private static int marqueeOffset;
    private static String marqueeText = "";
    private static boolean marqueeReverse;
    private static int marqueeWidth;

    /**
     * Stage 2 forces skill 4 whatever is selected; otherwise the selected skill, which may be -1.
     */
    public static int getCurrentSkill() {
        if (stage == 2) return 4;
        return GameConfig.selectedSkill;
    }

    /**
     * Stages 0 to 2 use level 2; later stages read the saved level of the selected skill, which
     * requires a selected skill of 0 or more.
     */
    public static int getCurrentSkillLevel() {
        if (stage <= 2) {
            return 2;
        }
        return GameConfig.skillLevels[GameConfig.selectedSkill];
    }

    /**
     * True after the guided stages while fewer than two payment messages have gone through.
     */
    public static boolean isNearEnd() {
        return progress < 2 && stage > 2;
    }

    /**
     * Sets flags for the stage being entered. Stage 1 marks steps 0 to 4 done and clears the skill
     * choice and skill 0's level, stage 2 marks steps 0 to 12 done, and any other stage leaves
     * every step open.
     */
    public final void initStageFlags() {
        flags = 0;
        switch (stage) {
            case 0:
                break;
            case 1:
                GameConfig.selectedSkill = -1;
                for (int i = 0; i <= 4; ++i) {
                    setFlag(i);
                }
                GameConfig.skillLevels[0] = 0;
                break;
            case 2:
                for (int i = 0; i <= 12; ++i) {
                    setFlag(i);
                }
                break;
        }
    }

    /**
     * Returns the next open step: 0 when step 0 is open, otherwise one past the first set bit
     * whose next bit is clear. For flags 0b0111 it returns 3; with a hole, 0b0101, it returns 1.
     * It returns -1 only when all 32 bits are set.
     */
    public final int findNextFlag() {
        if (!isFlagSet(0)) {
            return 0;
        }
        for (int i = 0; i < 31; ++i) {
            if (isFlagSet(i) && !isFlagSet(i + 1)) {
                return i + 1;
            }
        }
        return -1;
    }

    private static boolean isFlagSet(int flag) {
        // Works for bit 31 as well, since the sign bits shifted in are masked off.
        if ((flags >> flag & 1) == 1) return true;
        return false;
    }

    public static void setFlag(int flag) {
        // Setting a bit that is already set changes nothing.
        flags |= 1 << flag;
    }

    public static void setSubState(int state) {
        subState = state;
    }

    /**
     * Completes a purchase once MainCanvas reports the message result; paymentStep picks the
     * product. Looping sound stops first, and each branch that completes a purchase sets subState
     * to 2 and calls gameCanvas.onPurchaseDone.
     */
    public final void handlePayment() {
        MainCanvas.stopLoopSound();
        switch (paymentStep) {
            case 0:
                purchaseFlag = true;
                // A send result of 0 counts as one message, any other as two. From progress 0, a
                // result of 0 gives 1 and asks for a second message; another 0 then gives 2 and
                // the full version.
                progress += MainCanvas.smsSender.getSendResult() == 0 ? 1 : 2;
                if (progress == 1) {
                    MainCanvas.showDialog(120, 159, 0, "你已经成功发送1条短信，还需发送1条短信，2元/条（不含通信费），请确定。", 2, false);
                    subState = 0;
                } else {
                    MainCanvas.showDialog(120, 159, 0, "完整版游戏购买成功，已获赠1000枚勇气勋章，游戏数据已自动保存。", 1, false);
                    // Unlocks the later stages directly and adds the 1000-medal gift before
                    // saving.
                    stage = 4;
                    coins += 1000;
                    subState = 2;
                    gameCanvas.onPurchaseDone();
                }
                // Saved on both outcomes, so the counted messages are kept in the stored progress.
                saveGameData();
                break;
            case 1:
                {
                    MainCanvas.showDialog(120, 159, 0, "购买成功，已获得90000枚勇气勋章，游戏数据已自动保存。", 1, false);
                    coins += 90000;
                    bonusUnlocked = true;
                    saveGameData();
                    subState = 2;
                    gameCanvas.onPurchaseDone();
                }
                break;
            case 2:
                {
                    // Marks the revive as bought; resetGame then keeps coinBase and roundBase, and
                    // leaving the result screen clears it again.
                    purchased = true;
                    MainCanvas.showDialog(120, 159, 0, "购买完毕，恭喜您原地复活成功。", 1, false);
                    subState = 2;
                    gameCanvas.onPurchaseDone();
                }
                break;
        }
    }

    /**
     * Stores the run's coins, play ticks and round score as the carry-over for a revive before
     * asking MainCanvas for its screen 8.
     */
    public final void saveProgress() {
        coinBase = player.coins;
        lastPlayTicks = playTicks;
        roundBase = roundScore;
        MainCanvas.requestScreen(8);
    }

    /**
     * true gives the round score alone (used for stars, speed and item odds); false adds the score
     * carried over a revive. With roundBase 40 and roundScore 5 the results are 5 and 45.
     */
    private static int getScore(boolean display) {
        return display ? roundScore : roundScore + roundBase;
    }

    /**
     * Coins of the current player plus those carried over a revive.
     */
    private static int getBaseScore() {
        return player.coins + coinBase;
    }

    public GameScreen(MainCanvas cv) {
        gameCanvas = cv;
    }

    /**
     * Loads text resource 18 (help) or 0 from the archive, joins its lines and hands the text to
     * MainCanvas.splitText with '|' and 300; the result replaces messageLines and the scroll
     * restarts at the top.
     */
    public static void loadInfoText(boolean help) {
        MainCanvas.playBgmTrack(4);
        textScroll = 0;
        String text = "";
        TextView tv = null;
        try {
            (tv = new TextView()).setText(MainCanvas.textArchive.load(help ? 18 : 0));
            MainCanvas.textArchive.close();
            for (int i = 0; i < tv.lineCount; ++i) {
                text = text + tv.getLine(i);
            }
        } catch (Exception ex) {
            // Whatever was read so far is shown.
        }
        MainCanvas.messageLines = MainCanvas.splitText(text, '|', 300);
        if (tv != null) {
            tv.clear();
        }
    }

    /**
     * Stops looping sound and puts the options cursor back on the first row.
     */
    public static void resetScroll() {
        MainCanvas.stopLoopSound();
        optionCursor = 0;
    }

    /**
     * Carries out a switch recorded by requestScreen: the leave action of the old screen runs
     * first, then the enter action of the new one. While pendingScreen is -1 a call does nothing.
     */
    public final void applyPendingScreen() {
        if (pendingScreen < 0) {
            return;
        }
        previousScreen = screenId;
        screenId = pendingScreen;
        pendingScreen = -1;
        if (!skipSwitch) {
            skipSwitch = true;
            return;
        }
        // Leave actions: the help screen drops its lines, and the options screen saves the
        // settings that may have changed.
        switch (previousScreen) {
            case 3:
                {
                    for (int i = 0; i < MainCanvas.messageLines.length; ++i) {
                        MainCanvas.messageLines[i] = null;
                    }
                    MainCanvas.messageLines = null;
                    break;
                }
            case 6:
                {
                    saveGameData();
                    break;
                }
        }
        switch (screenId) {
            case 1:
                {
                    GameCanvas.setActive(true);
                    MainCanvas.fpSprite.prepare();
                    MainCanvas.playMenuMusic();
                    break;
                }
            // Screen 2 is a passing state: it rebuilds the run and queues screen 1, entered on the
            // next call.
            case 2:
                {
                    resetGame();
                    requestScreen(1);
                    break;
                }
            case 3:
                {
                    loadInfoText(true);
                    break;
                }
            case 4:
                {
                    startDelay = 0;
                    int i;
                    if ((i = getScore(false) / 20) > MainCanvas.scoreComments.lineCount - 1) {
                        i = MainCanvas.scoreComments.lineCount - 1;
                    }
                    MainCanvas.showDialog(120, 159, 0, MainCanvas.scoreComments.getLine(i), 1, false);
                    break;
                }
            case 5:
                {
                    menuSelection = 0;
                    MainCanvas.stopLoopSound();
                    break;
                }
            case 6:
                {
                    MainCanvas.stopLoopSound();
                    optionCursor = 0;
                    break;
                }
            case 7:
                {
                    menuTicks = 0;
                    waitingSave = false;
                    // The result text overflow is computed once: 100 pixels of content against the
                    // space between the badge area and the panel bottom. With a badge 30 high, i
                    // is 100 and the space is panelHeight - 66; a panelHeight of 150 gives 84 and
                    // a limit of 16.
                    if (scrollLimit < 0) {
                        int i = MainCanvas.fpSprite.getImage(7).getHeight() + 60 + 10;
                        if (100 - (Metrics.panelHeight - (i - 50) - 16) > 0) {
                            scrollLimit = 100 - (Metrics.panelHeight - (i - 50) - 16);
                        } else {
                            scrollLimit = 0;
                        }
                    }
                    scrollTick = 0;
                    // Only a visit from another screen clears the upload mark.
                    if (previousScreen != screenId) {
                        rankingUploaded = false;
                    }
                    // totalScore never drops below the coins of this run.
                    if (totalScore < getBaseScore()) {
                        totalScore = getBaseScore();
                    }
                    // Reward is a tenth of the score plus a hundredth of the coins, at least 1:
                    // score 45 and 230 coins give 4 + 2 = 6.
                    if ((rankReward = getScore(false) / 10 + getBaseScore() / 100) < 1) {
                        rankReward = 1;
                    }
                    // prevBest keeps the record from before this run so the result screen can
                    // compare with it and show it.
                    prevBest = bestScore;
                    if (getScore(false) > bestScore) {
                        bestScore = getScore(false);
                    }
                    dialogCursor = 0;
                    MainCanvas.playBgmTrack(3);
                    // In mode 2 the run is compared with the opponent's score, and the first such
                    // result shows a one-time notice.
                    if (MainCanvas.gameMode == 2) {
                        isNewBest = getScore(false) > MainCanvas.rankingScreen.opponent.score;
                        if (!firstWinShown) {
                            MainCanvas.showDialog(120, 159, 0, "恭喜您踏上了全国强人修行的第一步，挑战失败勇气勋章奖励一分不少给，挑战成功勇气勋章奖励还加倍，为了奖励多多，一定要多多挑战全国玩家哦！", 1, false);
                            achievementPending = true;
                            firstWinShown = true;
                        }
                    }
                    resultAnimTick = 0;
                    // Badge travel per tick over three ticks: a new best moves in from x 320 to
                    // 320 - 53 * 3 = 161, otherwise the badge drops 20 per tick to y 60.
                    stepSize = (isNewBest ? 160 : 60) / 3;
                    break;
                }
            case 8:
                {
                    loadInfoText(false);
                    break;
                }
        }
    }

    /**
     * Only records the target; the switch and its actions happen in applyPendingScreen. A second
     * call before that replaces the first target.
     */
    public final void requestScreen(int screenId2) {
        skipSwitch = true;
        pendingScreen = screenId2;
    }

    /**
     * Opens a sliding text panel with text resource resId. Full-screen panels use
     * MainCanvas.hintShown and are drawn by render; others use dialogActive and are drawn on top
     * by paintScreen. Opening one of a kind while one of that kind is showing does nothing.
     */
    public final void startTransition(int drawOffset, int resId, boolean fullScreen) {
        if (fullScreen) {
            if (MainCanvas.hintShown) {
                return;
            }
            MainCanvas.hintShown = true;
        } else {
            if (dialogActive) {
                return;
            }
            dialogActive = true;
        }
        slideOffset = drawOffset;
        try {
            textView = new TextView();
            textView.setText(MainCanvas.textArchive.load(resId));
            MainCanvas.textArchive.close();
        } catch (Exception exception) {
            // A missing text resource leaves the previous text in place.
        }
        // Restarts the slide animation and the paging at the first line of the resource.
        slideTicks = 0;
        pageStart = 0;
        charOffset = 0;
        lineIndex = 0;
        currentText = textView.getLine(charOffset).substring(2);
        // Wraps the line to Metrics.wrapWidth; breaks[0] slots are allocated and splitText fills
        // them.
        breaks = TextView.computeWordBreaks(currentText, Metrics.wrapWidth, 1);
        pageLines = new String[breaks[0]];
        splitText();
        // The first two characters of a line must be a number.
        Integer.parseInt(textView.getLine(lineIndex).substring(0, 2));
    }

    /**
     * Cuts currentText into pageLines by the break table. Line i starts after the lengths
     * breaks[1..i] and takes breaks[i+1] characters; the last line runs to the end. For ABCDEFG
     * with breaks {3, 3, 2, 2} the lines are ABC, DE and FG.
     */
    private void splitText() {
        int head = 0;
        int textLen = currentText.length();
        for (int i = 0; i < breaks[0]; ++i) {
            if (i == 0) {
                head = charOffset;
            } else {
                head += breaks[i];
            }
            int end = i + 1 >= breaks[0] ? textLen : head + breaks[i + 1];
            pageLines[i] = currentText.substring(head, end);
        }
        // A colour tag left open at a line end is closed there and reopened on the next line.
        for (int i = 0; i < pageLines.length; ++i) {
            // A line with an odd number of tag characters leaves a colour open: a@bc becomes a@bc@
            // and the next line de becomes @de. Lines with an even count stay as they are.
            if (countColorTags(pageLines[i]) % 2 != 1) continue;
            pageLines[i] = new StringBuffer().append(pageLines[i]).append(colorTags[lastColorTagIndex(pageLines[i])]).toString();
            if (i >= pageLines.length - 1) continue;
            pageLines[i + 1] = new StringBuffer().append(colorTags[lastColorTagIndex(pageLines[i])]).append(pageLines[i + 1]).toString();
        }
    }

    /**
     * Draws the panel for the current slideTicks and advances it, so every call is also an
     * animation step. The panel rises by totalH per tick for three ticks: with footerSize 90,
     * totalH is 50 and the top ends at slideOffset + 240 - 150 = slideOffset + 90.
     */
    private static void drawPanel(Graphics g) {
        int totalH = (240 - Metrics.footerSize) / 3;
        int frame = slideTicks > 3 ? 3 : slideTicks;
        int eased = slideOffset + (-totalH) * frame;
        g.setColor(36607);
        g.fillRoundRect(0, eased + 240, 320, 240 - Metrics.footerSize, 10, 10);
        g.setColor(15513);
        g.fillRoundRect(5, eased + 245, 310, 240 - Metrics.footerSize - 10, 5, 5);
        g.setColor(16777113);
        g.fillRoundRect(5, eased + 248, 310, 240 - Metrics.footerSize - 10 - 4, 5, 5);
        // From tick 3, image 17 slides from x 320 to 320 - w in thirds over three ticks; anchor 36
        // is BOTTOM|LEFT.
        if (slideTicks >= 3) {
            int arrowW = MainCanvas.fpSprite.getImage(17).getWidth();
            int anim = slideTicks - 3 > 3 ? 3 : slideTicks - 3;
            int arrowX = 320 - arrowW * anim / 3;
            g.drawImage(MainCanvas.fpSprite.getImage(17), arrowX, slideOffset + Metrics.footerSize, 36);
        }
        // After tick 6, image 21 is drawn near the lower right, bobbing by slideTicks % 3; anchor
        // 17 is TOP|HCENTER.
        if (slideTicks > 6) {
            g.drawImage(MainCanvas.fpSprite.getImage(21), 310 - MainCanvas.fpSprite.getImage(1).getWidth() / 2,
                    slideOffset + 240 - 10 - MainCanvas.fpSprite.getImage(20).getHeight() + slideTicks % 3,
                    17);
        }
        ++slideTicks;
    }

    /**
     * Draws the two lines from pageStart, 19 pixels apart, once the panel has finished sliding;
     * style 2 draws plain text with no outline.
     */
    private void drawTextLines() {
        if (slideTicks <= 6) {
            return;
        }
        for (int i = 0; i < 2 && pageStart + i < breaks[0]; ++i) {
            String line = pageLines[pageStart + i];
            drawColoredText(line, 20, slideOffset + Metrics.listTopOffset + i * 19, 1791397, 20, (byte) 2, false);
        }
    }

    /**
     * True during the first five frames of the frame animation; updateMenu and updateInput hold
     * input then.
     */
    private static boolean isShaking() {
        if (shaking && shakeTicks < 5) {
            return true;
        }
        return false;
    }

    /**
     * Starts the highlight frame around a rectangle unless one is already running. shakeTicks is
     * not reset here; stopShake resets it. The stored rectangle count is always 3.
     */
    public static void startShake(int x, int y, int w, int h, int iterations) {
        if (shaking) {
            return;
        }
        shaking = true;
        shakeParams[0] = x;
        shakeParams[1] = y;
        shakeParams[2] = w;
        shakeParams[3] = h;
        shakeParams[4] = 3;
    }

    /**
     * Draws the frame around shakeParams and counts one frame. For five frames it closes in from
     * the screen edges onto the rectangle, then wobbles by shakeTicks % 3. Returns true from the
     * sixth call on, once the closing part is over.
     */
    public static boolean drawShake() {
        if (!shaking) {
            return false;
        }
        GameCanvas.graphics.setColor(16711680);
        int left = shakeParams[0];
        int right = 320 - shakeParams[0] - shakeParams[2];
        int top = shakeParams[1];
        int bottom = 240 - shakeParams[1] - shakeParams[3];
        int padLeft;
        int padTop;
        int padRight;
        int padBottom;
        if (shakeTicks <= 5) {
            // The frame closes in from the screen edges onto the target.
            padLeft = left * (5 - shakeTicks) / 5;
            padTop = top * (5 - shakeTicks) / 5;
            padRight = right * (5 - shakeTicks) / 5;
            padBottom = bottom * (5 - shakeTicks) / 5;
        } else {
            int wobble = shakeTicks % 3;
            padBottom = wobble;
            padRight = wobble;
            padTop = wobble;
            padLeft = wobble;
        }
        // Each further rectangle sits one pixel further out, giving a frame shakeParams[4] pixels
        // thick.
        for (int i = 0; i < shakeParams[4]; ++i) {
            GameCanvas.graphics.drawRect(shakeParams[0] - i - padLeft, shakeParams[1] - i - padTop,
                    shakeParams[2] + (i << 1) + (padLeft + padRight), shakeParams[3] + (i << 1) + (padTop + padBottom));
        }
        ++shakeTicks;
        if (shakeTicks > 5) {
            return true;
        }
        return false;
    }

    /**
     * Ends the frame and resets its counter for the next startShake.
     */
    public static void stopShake() {
        shaking = false;
        shakeTicks = 0;
    }

    /**
     * Draws the full-screen guide panel, if one is open, over what was drawn before: the frame
     * animation first, then the panel and its text. drawShake's result does not change what
     * follows.
     */
    public final void render(Graphics g) {
        if (!MainCanvas.hintShown) {
            return;
        }
        if (drawShake()) {
            drawPanel(g);
            drawTextLines();
        } else {
            drawPanel(g);
            drawTextLines();
        }
    }

    /**
     * Draws the current screen from the shared state; screens 1, 4 and 5 draw the play scene under
     * their own parts. The in-play guide panel, if open, is drawn last so it stays on top.
     */
    public final void paintScreen(Graphics graphics) {
        switch (screenId) {
            case 1:
                {
                    drawWorld();
                    break;
                }
            case 3:
                {
                    drawInfoText(true);
                    break;
                }
            case 4:
                {
                    drawWorld();
                    gameCanvas.updateDialog();
                    break;
                }
            case 5:
                {
                    drawWorld();
                    // Pause menu box at the bottom-left, 90 wide and menuHeight tall, as three
                    // nested rounded rectangles; the selected row gets a highlight box behind its
                    // text.
                    int y = 240 - menuHeight;
                    GameCanvas.graphics.setColor(36607);
                    GameCanvas.graphics.fillRoundRect(0, y, 90, menuHeight, 8, 8);
                    GameCanvas.graphics.setColor(15513);
                    GameCanvas.graphics.fillRoundRect(5, y + 5, 80, menuHeight - 10, 8, 8);
                    GameCanvas.graphics.setColor(16777113);
                    GameCanvas.graphics.fillRoundRect(6, y + 5 + 3, 78, menuHeight - 10 - 3 - 1, 8, 8);
                    for (int i = 0; i < menuItems.length; ++i) {
                        if (menuSelection == i) {
                            drawRoundedBox(6, menuTop - 3 + i * 19, 77, 19, 0, 15073138, 15073138);
                            drawPlainText(menuItems[i], 45, menuTop + i * 19, 17, 11600165, true);
                            continue;
                        }
                        drawPlainText(menuItems[i], 45, menuTop + i * 19, 17, 91057, true);
                    }
                    // The return-to-menu question is drawn over the menu while it is open.
                    if (returnToMenuAsked) {
                        gameCanvas.updateDialog();
                    }
                    break;
                }
            case 6:
                {
                    drawOptions();
                    break;
                }
            case 7:
                {
                    // Result screen: title 3 in mode 2, else 4, then badge, score lines, reward,
                    // two buttons and any open dialog or question.
                    drawFrame(MainCanvas.gameMode == 2 ? 3 : 4, 50, Metrics.panelHeight, 0, 1, false, false);
                    int h = MainCanvas.fpSprite.getImage(7).getHeight();
                    int cursorY = h + 60 + 10;
                    if (MainCanvas.gameMode == 2) {
                        Image badge;
                        int badgeX;
                        int badgeY;
                        // A new best slides in from the right to about the centre; otherwise badge
                        // 8 drops from the top. Both stop after three ticks.
                        if (isNewBest) {
                            badge = MainCanvas.fpSprite.getImage(51);
                            badgeX = 320 - stepSize * (resultAnimTick < 3 ? resultAnimTick : 3);
                            badgeY = 60;
                        } else {
                            badge = MainCanvas.fpSprite.getImage(8);
                            badgeX = 160;
                            badgeY = stepSize * (resultAnimTick < 3 ? resultAnimTick : 3);
                        }
                        GameCanvas.graphics.drawImage(badge, badgeX, badgeY, 17);
                        // Ticks 3 to 7 show a five-frame effect: bursts for a new best, a falling
                        // sprite otherwise.
                        if (resultAnimTick >= 3 && resultAnimTick < 8) {
                            int b = resultAnimTick - 3;
                            if (isNewBest) {
                                int i = h + 60;
                                drawBurst(212, 60, b);
                                drawBurst(106, i, b);
                            } else {
                                GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(11 + b / 2), 212, h + 60 + b * 10, 17);
                            }
                        }
                    } else {
                        // Outside mode 2, image 50 marks a score above the previous record and
                        // image 7 any other result.
                        GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(getScore(false) > prevBest ? 50 : 7), 160, 60, 17);
                    }
                    // When the text overflows, scrollTick moves it up 3 pixels per frame inside a
                    // clip. Past the limit plus 40 it jumps to -15, which puts the text 45 pixels
                    // lower before it rises again; with a limit of 16 the jump comes at tick 19.
                    if (scrollLimit > 0) {
                        if (++scrollTick * 3 > scrollLimit + 40) {
                            scrollTick = -15;
                        }
                        GameCanvas.graphics.setClip(0, cursorY, 320, Metrics.panelHeight - (cursorY - 50) - 16);
                    }
                    int cursorShift = -scrollTick * 3;
                    // Each number is drawn after its label at the label's measured width, and the
                    // unit after the combined label and number.
                    if (MainCanvas.gameMode == 2) {
                        drawText("本次成绩: ", 30, 60 + h + 10 + cursorShift, 20, 16777215, 2383064, (byte) 3, false);
                        drawText(new StringBuffer().append("").append(getScore(false)).toString(), 30 + GameCanvas.font.stringWidth("本次成绩: "), 60 + h + 10 + cursorShift, 20, 0, 16777215, (byte) 3, false);
                        String resultStr = new StringBuffer().append("本次成绩: ").append(getScore(false)).toString();
                        drawText(" 层", 30 + GameCanvas.font.stringWidth(resultStr), 60 + h + 10 + cursorShift, 20, 16777215, 2383064, (byte) 3, false);
                        drawText("对手成绩: ", 30, 60 + h + 10 + 20 + cursorShift, 20, 16777215, 2383064, (byte) 3, false);
                        drawText(new StringBuffer().append("").append(MainCanvas.rankingScreen.opponent.score).toString(), 30 + GameCanvas.font.stringWidth("对手成绩: "), 60 + h + 10 + 20 + cursorShift, 20, 0, 16777215, (byte) 3, false);
                        String opponentStr = new StringBuffer().append("对手成绩: ").append(MainCanvas.rankingScreen.opponent.score).toString();
                        drawText(" 层", 30 + GameCanvas.font.stringWidth(opponentStr), 60 + h + 10 + 20 + cursorShift, 20, 16777215, 2383064, (byte) 3, false);
                        drawDashLine(30, 60 + h + 40 + 10 + 10 + cursorShift, 260, 1791397);
                        drawText("上传成绩，您可以获得：", 30, 60 + h + 60 + 10 + cursorShift, 20, 16777215, 16711680, (byte) 3, false);
                        drawText("勇气勋章：", 30, 60 + h + 80 + 10 + cursorShift, 20, 16777215, 16711680, (byte) 3, false);
                        // Mode 2 doubles the shown reward when the opponent was beaten.
                        drawText(new StringBuffer().append(" ").append(rankReward * (isNewBest ? 2 : 1)).toString(), 30 + GameCanvas.font.stringWidth("勇气勋章: "), 60 + h + 80 + 10 + cursorShift, 20, 16777215, 16711680, (byte) 3, false);
                        String medalStr = new StringBuffer().append("勇气勋章: ").append(rankReward * (isNewBest ? 2 : 1)).toString();
                        drawText(" 枚", 30 + GameCanvas.font.stringWidth(medalStr), 60 + h + 80 + 10 + cursorShift, 20, 16777215, 16711680, (byte) 3, false);
                    } else {
                        drawText("本次成绩: ", 30, 60 + h + 10 + cursorShift, 20, 16777215, 2383064, (byte) 3, false);
                        drawText(new StringBuffer().append("").append(getScore(false)).toString(), 30 + GameCanvas.font.stringWidth("本次成绩: "), 60 + h + 10 + cursorShift, 20, 0, 16777215, (byte) 3, false);
                        String resultStr = new StringBuffer().append("本次成绩: ").append(getScore(false)).toString();
                        drawText(" 层", 30 + GameCanvas.font.stringWidth(resultStr), 60 + h + 10 + cursorShift, 20, 16777215, 2383064, (byte) 3, false);
                        drawText("历史成绩: ", 30, 60 + h + 10 + 20 + cursorShift, 20, 16777215, 2383064, (byte) 3, false);
                        drawText(new StringBuffer().append("").append(prevBest).toString(), 30 + GameCanvas.font.stringWidth("历史成绩: "), 60 + h + 10 + 20 + cursorShift, 20, 0, 16777215, (byte) 3, false);
                        String historyStr = new StringBuffer().append("历史成绩: ").append(prevBest).toString();
                        drawText(" 层", 30 + GameCanvas.font.stringWidth(historyStr), 60 + h + 10 + 20 + cursorShift, 20, 16777215, 2383064, (byte) 3, false);
                        drawDashLine(30, 60 + h + 40 + 10 + 10 + cursorShift, 260, 1791397);
                        drawText("上传成绩，您可以获得：", 30, 60 + h + 60 + 10 + cursorShift, 20, 16777215, 16711680, (byte) 3, false);
                        drawText("勇气勋章：", 30, 60 + h + 80 + 10 + cursorShift, 20, 16777215, 16711680, (byte) 3, false);
                        drawText(new StringBuffer().append(" ").append(rankReward).toString(), 30 + GameCanvas.font.stringWidth("勇气勋章: "), 60 + h + 80 + 10 + cursorShift, 20, 16777215, 16711680, (byte) 3, false);
                        String medalStr = new StringBuffer().append("勇气勋章: ").append(rankReward).toString();
                        drawText(" 枚", 30 + GameCanvas.font.stringWidth(medalStr), 60 + h + 80 + 10 + cursorShift, 20, 16777215, 16711680, (byte) 3, false);
                    }
                    // Removes the scroll clip before the buttons are drawn.
                    GameCanvas.graphics.setClip(0, 0, 320, 240);
                    for (int i = 0; i < 2; ++i) {
                        // The selected button alternates between two images every two frames
                        // (frameTick % 4 < 2), the other uses fixed images 42 and 43. Buttons sit
                        // at x 40 and 40 + 168 = 208, with labels 48 and 49.
                        int bg = dialogCursor == i ? 44 + (MainCanvas.frameTick % 4 < 2 ? 0 : 1) : 42;
                        int border = dialogCursor == i ? 46 + (MainCanvas.frameTick % 4 < 2 ? 0 : 1) : 43;
                        drawBanner(40 + buttonSpacing * i, buttonY, 72, MainCanvas.fpSprite.getImage(bg), MainCanvas.fpSprite.getImage(border));
                        GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(i + 48), 76 + buttonSpacing * i, buttonY + 12, 3);
                    }
                    drawArrowLeft(6, panelY, false);
                    drawArrowRight(305, panelY, false);
                    if (achievementPending || resultUploaded || levelEndPending) {
                        gameCanvas.updateDialog();
                    }
                    // The question box is drawn only for the rating, exit or payment question.
                    if (!ratingShown && !exitAsked && !paymentPending) {
                        break;
                    }
                    gameCanvas.paintQuestion();
                    break;
                }
            case 8:
                {
                    drawInfoText(false);
                    break;
                }
            case 9:
                {
                    drawFrame(MainCanvas.gameMode == 2 ? 3 : 4, 50, Metrics.panelHeight, 0, 1, false, false);
                    drawWrapped("挑战数据已上传", 30, 102, 260, 19, 16777215, 0, false);
                    // This screen reads the last key while drawing: -7, -6, -5 or 53
                    // (Canvas.KEY_NUM5) set screenId back to 7 directly, without
                    // applyPendingScreen's enter actions.
                    switch (GameCanvas.prevKey) {
                        case -7:
                        case -6:
                        case -5:
                        case 53: {
                            screenId = 7;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
            case 10:
                {
                    drawFrame(MainCanvas.gameMode == 2 ? 3 : 4, 50, Metrics.panelHeight, 0, 1, false, false);
                    drawWrapped("上传失败，是否重试？", 30, 102, 260, 19, 16777215, 0, false);
                    // -7 gives up and returns to the result screen; -6, -5 or 53 retry the upload
                    // with the same score and opponent data, passing 1 when isNewBest is set and 2
                    // otherwise.
                    switch (GameCanvas.prevKey) {
                        case -7: {
                            screenId = 7;
                            break;
                        }
                        case -6:
                        case -5:
                        case 53: {
                            DisplayPanel.uploading = true;
                            MainCanvas.rankingScreen.mboxClient.uploadUserData(getScore(false), MainCanvas.rankingScreen.opponent.uid, MainCanvas.rankingScreen.opponent.score, isNewBest ? 1 : 2, "", "", "");
                            break;
                        }
                    }
                    break;
                }
        }
        if (dialogActive) {
            drawShake();
            drawPanel(graphics);
            drawTextLines();
        }
    }

    /**
     * Draws frame stage of the burst sprites: frames 0 to 3 once at the centre, frame 4 and up as
     * eight copies spread 35 pixels per step along the axes and 25 along the diagonals. Anchor 3
     * is HCENTER|VCENTER.
     */
    private static void drawBurst(int x, int y, int stage) {
        if (stage < 4) {
            GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(stage + 0), x, y, 3);
            return;
        }
        int spread = stage - 3;
        int offset = spread * 35;
        GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(stage + 0), x + offset, y, 3);
        GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(stage + 0), x - offset, y, 3);
        GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(stage + 0), x, y + offset, 3);
        GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(stage + 0), x, y - offset, 3);
        int diag = spread * 25;
        GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(stage + 0), x + diag, y + diag, 3);
        GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(stage + 0), x - diag, y - diag, 3);
        GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(stage + 0), x + diag, y - diag, 3);
        GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(stage + 0), x - diag, y + diag, 3);
    }

    /**
     * In mode 2 the result screen waits 11 update ticks for its animation before taking keys or
     * running guide steps.
     */
    private boolean canEndLevel() {
        if (MainCanvas.gameMode == 2 && resultAnimTick < 11) {
            return false;
        }
        return true;
    }

    /**
     * Options screen: a highlight box behind the row at 70 + 40 * optionCursor, volume controls on
     * row 0, the launch choice on row 1, and a hint box below.
     */
    public static void drawOptions() {
        drawFrame(2, 50, Metrics.panelWidth, 0, 1, false, false);
        drawRoundedBox(20, 70 + optionCursor * 40, 280, 38, 10, 15529215, 8122879);
        GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(32), 30, 80, 20);
        GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(31), 30, 120, 20);
        // With DeviceFlags.isSamsung set the volume is an on/off pair: the box sits under x 90 for
        // on or 144 for off, matching volumePercent.
        if (DeviceFlags.isSamsung) {
            drawRoundedBox(90 + (GameCanvas.volumePercent > 0 ? 0 : 54) - 2, 78, 40, 22, 5, optionCursor == 0 ? 15985786 : 10675695, optionCursor == 0 ? 16568903 : 11468799);
            drawText("开", 90, 80, 20, 16777215, GameCanvas.volumePercent > 0 ? 2383064 : 2981375, (byte) 3, false);
            drawText("关", 144, 80, 20, 16777215, GameCanvas.volumePercent <= 0 ? 2383064 : 2981375, (byte) 3, false);
        } else {
            // Otherwise seven bars, each 7 pixels right of and 2 pixels taller than the last; bars
            // below volumeLevel use one fill, the rest another. Level 2 fills bars 0 and 1.
            for (int i = 0; i < 7; ++i) {
                drawRoundedBox(90 + i * 7, 95 - i * 2, 5, 3 + i * 2, 0, 2383064, volumeLevel <= i ? (optionCursor == 1 ? 14680062 : 8122879) : 2981375);
            }
        }
        // Choice box under x 90 for automatic launch or 144 for manual.
        drawRoundedBox(90 + (autoLaunch ? 0 : 54) - 2, 118, 40, 22, 5, optionCursor == 1 ? 15985786 : 10675695, optionCursor == 1 ? 16568903 : 11468799);
        drawText("自动", 90, 120, 20, 16777215, autoLaunch ? 2383064 : 2981375, (byte) 3, false);
        drawText("手动", 144, 120, 20, 16777215, !autoLaunch ? 2383064 : 2981375, (byte) 3, false);
        drawRoundedBox(20, 160, 280, 38, 10, 16777113, 16777113);
        // Hint 0 describes the volume; on the launch row the hint matches the current choice.
        int hintIndex = optionCursor == 0 ? 0 : (autoLaunch ? 2 : 1);
        drawWrapped(optionNames[hintIndex], 30, 163, 260, 19, 16711422, 15000, true);
    }

    /**
     * Clamps to 0..7 and converts: volumePercent = level * 100 / 7 and soundVolume = level * 150 /
     * 7. Level 2 gives 28 and 42, level 7 gives 100 and 150.
     */
    public static void setVolume(int level) {
        volumeLevel = level;
        if (volumeLevel < 0) {
            volumeLevel = 0;
        }
        if (volumeLevel > 7) {
            volumeLevel = 7;
        }
        GameCanvas.volumePercent = volumeLevel * 100 / 7;
        MainCanvas.soundVolume = volumeLevel * 150 / 7;
    }

    /**
     * Draws up to linesPerPage lines from textScroll at 19-pixel steps from y 70, with scroll
     * arrows when the text is longer than a page; messageLines must already be loaded.
     */
    public static void drawInfoText(boolean help) {
        drawFrame(help ? 0 : 1, 50, Metrics.panelWidth, 0, 1, false, MainCanvas.messageLines.length > linesPerPage);
        for (int i = textScroll; i < textScroll + linesPerPage && i < MainCanvas.messageLines.length; ++i) {
            String line = MainCanvas.messageLines[i];
            drawPlainText(line, 10, 70 + 19 * (i - textScroll), 20, 866935, false);
        }
    }

    /**
     * Draws the common screen frame: background, title bars, a body panel bodyH tall from y 50,
     * soft-key buttons, title, side arrows and scroll arrows. A negative leftIcon, rightIcon or
     * titleIcon leaves that part out.
     */
    public static void drawFrame(int titleIcon, int top, int bodyH, int leftIcon, int rightIcon, boolean showArrows, boolean scrollHint) {
        // Background
        GameCanvas.graphics.setColor(7123967);
        GameCanvas.graphics.fillRect(0, 0, 320, 240);

        // Header bands
        GameCanvas.graphics.setColor(2981375);
        GameCanvas.graphics.fillRect(2, 2, 316, 50);
        GameCanvas.graphics.setColor(2383064);
        GameCanvas.graphics.fillRect(2, 25, 316, 25);

        // Bands below the body
        int groundH = 190 - bodyH;
        // The area from the body bottom to y 240 is split into three bands: with bodyH 150,
        // groundH is 40 and the bands start at 200, 213 and 226.
        GameCanvas.graphics.setColor(2981375);
        GameCanvas.graphics.fillRect(2, bodyH + 50, 316, groundH - 2);
        GameCanvas.graphics.setColor(2383064);
        GameCanvas.graphics.fillRect(2, bodyH + 50 + groundH / 3, 316, groundH * 2 / 3 - 2);
        GameCanvas.graphics.setColor(1791397);
        GameCanvas.graphics.fillRect(2, bodyH + 50 + groundH * 2 / 3, 316, groundH / 3 - 2);

        // Body panel
        GameCanvas.graphics.setColor(7123967);
        GameCanvas.graphics.fillRoundRect(2, 50, 316, bodyH, 8, 8);
        GameCanvas.graphics.setColor(15000);
        GameCanvas.graphics.fillRoundRect(4, 52, 313, bodyH - 2, 8, 8);
        GameCanvas.graphics.setColor(14680062);
        GameCanvas.graphics.fillRoundRect(5, 57, 311, bodyH - 2 - 7, 8, 8);

        // Left soft key
        if (leftIcon >= 0) {
            // The button switches to the pressed frame 33 while key -6 is held; icon leftIcon + 35
            // goes on top.
            boolean held = false;
            switch (GameCanvas.pressedKey) {
                case -6: {
                    held = true;
                    break;
                }
                default: {
                    break;
                }
            }
            GameCanvas.drawSpriteAligned(MainCanvas.fpSprite.getImage(held ? 33 : 34), 2, 238, 36);
            GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(leftIcon + 35), 21, 221, 17);
        }

        // Right soft key
        if (rightIcon >= 0) {
            boolean held = false;
            switch (GameCanvas.pressedKey) {
                case -7: {
                    held = true;
                    break;
                }
                default: {
                    break;
                }
            }
            GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(held ? 33 : 34), 318, 238, 40);
            GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(rightIcon + 35), 299, 221, 17);
        }

        // Title icon, or the ranking tabs
        if (titleIcon >= 0) {
            // Title 5 draws four tabs 80 pixels apart, the one for RankingScreen.rankType
            // blinking; any other title is image titleIcon + 76.
            if (titleIcon == 5) {
                for (int i = 0; i < 4; ++i) {
                    int iconId = RankingScreen.rankType - 1 == i ? (9 + (MainCanvas.frameTick % 4 < 2 ? 0 : 1)) : 11;
                    GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(iconId), 39 + i * 80, 26, 3);
                    GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(i + 26), 39 + i * 80, 26, 3);
                }
            } else {
                GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(titleIcon + 76), 160, 10, 17);
            }
        }

        // Side arrows
        if (showArrows) {
            drawArrowLeft(6, 20, false);
            drawArrowRight(305, 20, false);
        }

        // Scroll arrows
        if (scrollHint) {
            // Arrows above and below the body bob by one pixel every two calls.
            int arrowTop = 58;
            scrollArrowTickA++;
            GameCanvas.drawSprite(MainCanvas.fpSprite.getImage(20), 153, arrowTop - scrollArrowTickA / 2 % 2, 3);
            int arrowBot = bodyH + 50 - 6 - 8;
            scrollArrowTickB++;
            GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(20), 153, arrowBot + scrollArrowTickB / 2 % 2, 20);
        }
    }

    /**
     * Draws the play scene: background, rows, top bar, health, stars, score, player, skill gauge,
     * mini-map and timed overlays. Rows are drawn from firstTile for rowsVisible + 2 rows, each
     * shifted up by scrollOffset.
     */
    private void drawWorld() {
        drawBackground();
        for (int i = firstTile; i <= firstTile + rowsVisible + 1; ++i) {
            int index = i % tiles.length;
            tiles[index].drawTopSlots(tiles[index].baseY - scrollOffset);
            tiles[index].drawTopValues(tiles[index].baseY - scrollOffset);
            tiles[index].drawSideSlots(tiles[index].baseY - scrollOffset, true);
            tiles[index].drawSideSlots(tiles[index].baseY - scrollOffset, false);
            tiles[index].drawSideValues(tiles[index].baseY - scrollOffset, true);
            tiles[index].drawSideValues(tiles[index].baseY - scrollOffset, false);
            tiles[index].draw(tiles[index].baseX, tiles[index].baseY - scrollOffset);
        }
        // In action state 7 side strips are drawn every 120 pixels, alternately at x 53 (TOP|LEFT)
        // and 267 (TOP|RIGHT), scrolling with scrollOffset.
        if (player.actionState == 7) {
            int count = 240 / PlayerActor.tileSheet.getImage(94).getHeight() + 3;
            for (int i = 0; i <= count; ++i) {
                if (i % 2 == 0) {
                    GameCanvas.graphics.drawImage(PlayerActor.tileSheet.getImage(94), 53, i * 120 - scrollOffset % (240 + PlayerActor.tileSheet.getImage(94).getHeight()), 20);
                } else {
                    GameCanvas.graphics.drawImage(PlayerActor.tileSheet.getImage(94), 267, i * 120 - scrollOffset % (240 + PlayerActor.tileSheet.getImage(94).getHeight()), 24);
                }
            }
        }
        // Top bar 34 pixels high: eleven 30-pixel header tiles cover 320 pixels; before resetGame
        // creates the tile a flat fill is drawn.
        if (headerImage == null) {
            GameCanvas.graphics.setColor(1393919);
            GameCanvas.graphics.fillRect(0, 0, 320, 34);
        } else {
            for (int i = 0; i < 11; ++i) {
                GameCanvas.graphics.drawImage(headerImage, 0 + i * 30, 0, 20);
            }
        }
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.drawLine(0, 34, 320, 34);
        // Tint 6 on the strip under the bar while the guide blinks and blinkPhase is 0, so the
        // strip flashes on every other update.
        byte tint = (byte) (dialogBlink && blinkPhase == 0 ? 6 : -1);
        for (int i = 0; i < 320 / MainCanvas.playerSprite.getImage(44, tint).getWidth() + 1; ++i) {
            GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(44, tint), 0 + MainCanvas.playerSprite.getImage(44, tint).getWidth() * i, 35, 20);
        }
        GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(18), 2, 2, 20);
        // Twelve health cells 5 pixels wide from x 32; cells below player.health are filled.
        for (int i = 0; i < 12; ++i) {
            if (i < player.health) {
                drawRoundedBox(32 + i * 5, 18, 5, 9, 0, 16128041, 16580463);
            } else {
                drawRoundedBox(32 + i * 5, 18, 5, 9, 0, 16128041, 0);
            }
        }
        // Difficulty stars: full, half or empty.
        int starW = MainCanvas.fpSprite.getImage(75).getWidth() / 3;
        for (int i = 0; i < 5; ++i) {
            if (i < getScore(true) / 20) {
                MainCanvas.drawClippedImage(MainCanvas.fpSprite.image, 32 + (starW + 1) * i, 2, 0, 0, starW, 100);
            } else if (getScore(true) - i * 20 >= 10) {
                MainCanvas.drawClippedImage(MainCanvas.fpSprite.image, 32 + (starW + 1) * i, 2, starW, 0, starW, 100);
            } else {
                MainCanvas.drawClippedImage(MainCanvas.fpSprite.image, 32 + (starW + 1) * i, 2, starW << 1, 0, starW, 100);
            }
        }
        // Score digits come from a ten-glyph strip; the score sits left of image 4 in a
        // three-digit field.
        int digitW = MainCanvas.fpSprite.getImage(30).getWidth() / 10;
        int digitH = MainCanvas.fpSprite.getImage(30).getHeight();
        GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(4), 320, 4, 24);
        GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(5), 320 - MainCanvas.fpSprite.getImage(4).getWidth() - digitW * 3, 2, 24);
        if (scoreFlipping) {
            // Changed digits roll from the previous score to the new one.
            int flipStep = digitH / 5;
            scoreText = formatNumber(getScore(false), 3);
            prevScoreText = formatNumber(getScore(false) - 1, 3);
            for (int i = 0; i < scoreText.length(); ++i) {
                if (!scoreText.substring(i, i + 1).equals(prevScoreText.substring(i, i + 1))) {
                    GameCanvas.graphics.setClip(320 - MainCanvas.fpSprite.getImage(4).getWidth() - digitW * 3 + digitW * i, 4, digitW, digitH);
                    drawDigitString(MainCanvas.fpSprite.getImage(30), Integer.parseInt(new StringBuffer().append(prevScoreText.charAt(i)).append("").toString()),
                            320 - MainCanvas.fpSprite.getImage(4).getWidth() - digitW * 3 + digitW * i, 4 + flipStep * scoreFlipStep, digitW, 0, 1);
                    drawDigitString(MainCanvas.fpSprite.getImage(30), Integer.parseInt(new StringBuffer().append(scoreText.charAt(i)).append("").toString()),
                            320 - MainCanvas.fpSprite.getImage(4).getWidth() - digitW * 3 + digitW * i, 4 + flipStep * scoreFlipStep - digitH, digitW, 0, 1);
                    GameCanvas.graphics.setClip(0, 0, 320, 240);
                } else {
                    drawNumber(MainCanvas.fpSprite.getImage(30), Integer.parseInt(new StringBuffer().append(prevScoreText.charAt(i)).append("").toString()),
                            320 - MainCanvas.fpSprite.getImage(4).getWidth() - digitW * 3 + digitW * i, 4, digitW, 0, 1);
                }
            }
        } else {
            drawNumber(MainCanvas.fpSprite.getImage(30), getScore(false), 320 - MainCanvas.fpSprite.getImage(4).getWidth() - digitW * 3, 4, digitW, 0, 3);
        }
        // The player is drawn after the rows so it stays above them.
        player.draw(player.posX, player.posY - scrollOffset);
        // Bottom-left icon bobs up by up to 2 pixels with bobTick.
        GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(23), 2, 238 - bobTick / 2, 36);
        // Skill HUD, left out in stage 0: the icon, the energy number right-aligned to x 320, and
        // while skillTimer runs a vertical gauge at x 315.
        if (stage != 0) {
            drawSkillIcons();
            if (player.canLaunch() && skillBlink / 2 > 0 || player.recentlyHit) {
                MainCanvas.fpSprite.getImage(16);
            } else {
                MainCanvas.fpSprite.getImage(15);
            }
            int numW = MainCanvas.fpSprite.image.getWidth() / 10;
            int numH = MainCanvas.fpSprite.image.getHeight();
            drawNumber(MainCanvas.fpSprite.image, player.energy, 320 - countDigits(player.energy, true) * numW, 240 - MainCanvas.fpSprite.getImage(72).getHeight() - numH, numW, 0, 0);
            if (GameConfig.skillTimer > 0) {
                if (player.canLaunch() && skillBlink / 2 > 0) {
                    MainCanvas.fpSprite.getImage(16);
                } else {
                    MainCanvas.fpSprite.getImage(15);
                }
                int sheetH = MainCanvas.fpSprite.image.getHeight();
                // Gauge height is the free height between top bar, mini-map and HUD, scaled by the
                // current level's duration over the level-5 duration. With 100 pixels free and
                // durations 10 to 50, level 3 gets 100 * 30 / 50 = 60.
                int gaugeH = (240 - (MainCanvas.fpSprite.getImage(72).getHeight() + sheetH + 34 + miniMapHeight + 10))
                        * GameConfig.skillDurations[GameConfig.selectedSkill][GameConfig.skillLevels[GameConfig.selectedSkill] - 1] / GameConfig.skillDurations[GameConfig.selectedSkill][4];
                int gaugeBottom = 240 - (MainCanvas.fpSprite.getImage(72).getHeight() + sheetH + 1);
                // While player.finished is set the gauge grows in with animFrame out of 21.
                if (player.finished) {
                    int step = player.animFrame;
                    drawVerticalGauge(315, gaugeBottom - gaugeH * step / 21, gaugeH * step / 21, GameConfig.skillDurations[getCurrentSkill()][getCurrentSkillLevel() - 1] * 10, GameConfig.skillTimer);
                } else {
                    drawVerticalGauge(315, gaugeBottom - gaugeH, gaugeH, GameConfig.skillDurations[getCurrentSkill()][getCurrentSkillLevel() - 1] * 10, GameConfig.skillTimer);
                }
            }
        }
        drawMiniMap();
        player.drawHud();
        // Banner for a new star level: it slides in by a fifth of its width per tick for 5 ticks,
        // holds until tick 25 with sparkles restarted at tick 7, then slides out. The numeral
        // comes from the level: level 2 picks the second character.
        if (levelBanner) {
            String text = new StringBuffer()
                    .append("一二三四五".substring(getScore(true) / 20 - 1, getScore(true) / 20))
                    .append("星难度达成！").toString();
            int textW = GameCanvas.font.stringWidth(text);
            int slide = textW / 5;
            int bannerY = 34 + MainCanvas.playerSprite.getImage(44).getHeight() + 50;
            int fg = 14745521;
            int outline = 4199164;
            if (bannerTick < 5) {
                GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(17), 0 - textW + slide * bannerTick, bannerY, 20);
                drawText(text, 10 - textW + slide * bannerTick, bannerY + 9, 20, fg, outline, (byte) 3, false);
            } else if (bannerTick < 25) {
                if (bannerTick == 7) {
                    gameCanvas.resetSparkles();
                }
                GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(17), 0, bannerY, 20);
                gameCanvas.drawSparkles(7, 0, bannerY, MainCanvas.playerSprite.getImage(17).getWidth(), MainCanvas.playerSprite.getImage(17).getHeight());
                drawText(text, 10, bannerY + 9, 20, fg, outline, (byte) 3, false);
            } else {
                GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(17), 0 - slide * (bannerTick - 5 - 20), bannerY, 20);
                drawText(text, 10 - slide * (bannerTick - 5 - 20), bannerY + 9, 20, fg, outline, (byte) 3, false);
            }
        }
        // Arrows beside the player, moving outward with sideArrowTick, until the first sideways
        // move.
        if (sideArrowStage == 1) {
            GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(2), player.posX - 35 - sideArrowTick / 2, player.posY - 20 - scrollOffset, 20);
            GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(3), player.posX + 35 + sideArrowTick / 2, player.posY - 20 - scrollOffset, 24);
        }
        // Hint frames 0 to 15 at the screen centre; frames 10 and 12 use tint 5, frame 11 tint 4.
        if (showHint) {
            int tintId = -1;
            switch (hintFrame) {
                case 10:
                case 12:
                    tintId = 5;
                    break;
                case 11:
                    tintId = 4;
                    break;
                default:
                    break;
            }
            player.drawTiles(32 + hintFrame, 160, 120, (byte) tintId, false);
        }
        // In stage 2 with manual launch, a launch prompt flashes: 4 of every 7 frames in one
        // colour and 3 in the other.
        if (!autoLaunch && player.canLaunch() && stage == 2) {
            drawText("按5键发动技能", 160, 239, 33, flashTick % 7 < 4 ? 16711680 : 16179505, 0, (byte) 3, true);
            flashTick++;
        }
    }

    /**
     * Moves the arrow hint from shown (1) to done (2); other values are left alone.
     */
    private static void advanceSideArrow() {
        if (sideArrowStage == 1) {
            sideArrowStage++;
        }
    }

    /**
     * Draws value as digits, each cut from the strip by clipping a charW-wide cell and shifting
     * the strip left by digit * charW. The clip never reaches below y 34: at y 4 with a 40-pixel
     * strip the cell is 30 high.
     */
    private static void drawDigitString(Image sprite, int value, int x, int y, int charW, int frameCount, int column) {
        formatNumber(value, 1);
        for (int i = 0; i < numberText.length(); ++i) {
            int digit = Integer.parseInt(new StringBuffer().append(numberText.charAt(i)).append("").toString());
            GameCanvas.graphics.setClip(x, y, charW, y + sprite.getHeight() > 34 ? 34 - y : sprite.getHeight());
            GameCanvas.graphics.drawImage(sprite, x - digit * charW, y, 20);
            GameCanvas.graphics.setClip(0, 0, 320, 240);
            x += charW;
        }
    }

    /**
     * Finds the row just below the player: scanning from firstTile, the first pair where posY lies
     * strictly between a row's baseY and the next row's returns the lower row's slot, or -1 when
     * none matches.
     */
    public static int findTileIndex() {
        for (int i = firstTile; i < firstTile + rowsVisible + 3; ++i) {
            int index = i % tiles.length;
            int next = (i + 1) % tiles.length;
            if (!(player.posY > tiles[index].baseY) || !(player.posY < tiles[next].baseY)) continue;
            return next;
        }
        return -1;
    }

    /**
     * Same scan as findTileIndex, but turns the lower row's spacing into a group of five rows past
     * the start: spacing 29 gives (29 - 4) / 5 = 5. With no match, (-1 - 4) / 5 gives -1.
     */
    public final int computeProgressRow() {
        int i;
        int pendingProgress = -1;
        for (i = firstTile; i < firstTile + rowsVisible + 3; ++i) {
            int index = i % tiles.length;
            int next = (i + 1) % tiles.length;
            if (!(player.posY > tiles[index].baseY) || !(player.posY < tiles[next].baseY)) continue;
            pendingProgress = tiles[next].spacing;
            break;
        }
        return (pendingProgress - startIndex - 1) / 5;
    }

    /**
     * A row is a bonus row when spacing - 4 lies in the first 20 of a hundred from 100 to 519;
     * cases 1 to 4 fall through to the test in case 5. spacing 210 gives 206: true; 230 gives 226:
     * false; below 104 or from 604 on, false.
     */
    private static boolean isBonusTile(int spacing) {
        int progress = spacing - startIndex - 1;
        switch (progress / 100) {
            case 1: {
            }
            case 2: {
            }
            case 3: {
            }
            case 4: {
            }
            case 5: {
                if (progress - progress / 100 * 100 < 20) {
                    return true;
                }
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * Mini-map of rows and player at one sixth scale, in a box at the top right under the bar;
     * hidden in later stages without radar.
     */
    private void drawMiniMap() {
        if (!isMiniMapVisible()) {
            return;
        }
        // Left edge of the map: 320 - 53 - 1 = 266; a row at baseX 120 maps to 266 + 20.
        int offsetX = 320 - miniMapWidth - 1;
        drawTiledOverlay(2, 320 - miniMapWidth - 1, 36, miniMapWidth, miniMapHeight);
        GameCanvas.graphics.setClip(0, 36, 320, miniMapHeight - 2);
        GameCanvas.graphics.setColor(4559385);
        GameCanvas.graphics.drawRect(320 - miniMapWidth - 2, 35, miniMapWidth + 1, miniMapHeight + 2);
        GameCanvas.graphics.setClip(0, 0, 320, 240);
        int i = 0;
        while (i < 5) {
            // Dashes at y 76 = 36 + 240 / 6, where the bottom edge of the screen falls on the map.
            GameCanvas.graphics.drawLine(320 - miniMapWidth - 2 + miniMapWidth * i / 5, 76, 320 - miniMapWidth - 2 + miniMapWidth * i / 5 + miniMapWidth / 5 / 2, 76);
            ++i;
        }
        GameCanvas.graphics.setClip(0, 78, 320, 240);
        GameCanvas.graphics.setColor(9781741);
        // Frame for the part beyond that edge: 720 / 5 / 3 / 2 = 24 pixels, clipped from y 78.
        GameCanvas.graphics.drawRect(320 - miniMapWidth - 2, 77, miniMapWidth + 1, 720 / rowsVisible / 3 / 2);
        GameCanvas.graphics.setClip(0, 0, 320, 240);
        GameCanvas.graphics.setClip(320 - miniMapWidth - 1, 36, miniMapWidth, miniMapHeight);
        i = firstTile;
        while (i <= firstTile + rowsVisible + 3) {
            int index = i % tiles.length;
            // Rows under the top bar are drawn as 11-pixel marks, the 70-pixel row width over 6,
            // styled by type.
            if (tiles[index].baseY - scrollOffset >= 34) {
                int x = offsetX + tiles[index].baseX / 3 / 2;
                int y = 36 + (tiles[index].baseY - scrollOffset - tiles[index].getSpriteHeight(0)) / 3 / 2;
                switch (tiles[index].type) {
                    case 0: {
                        GameCanvas.graphics.setColor(90824);
                        GameCanvas.graphics.fillRect(x, y, 11, 1);
                        break;
                    }
                    case 1: {
                        GameCanvas.graphics.setColor(177177);
                        GameCanvas.graphics.fillRect(x, y, 11, 1);
                        break;
                    }
                    case 2: {
                        GameCanvas.graphics.setColor(8290181);
                        int k = 0;
                        while (k <= 4) {
                            int xx = x + k * 3;
                            if (xx > x + 11) {
                                xx = x + 11;
                            }
                            GameCanvas.graphics.drawLine(xx, y - 1, xx, y);
                            ++k;
                        }
                        GameCanvas.graphics.fillRect(x, y, 11, 1);
                        break;
                    }
                    case 3: {
                        GameCanvas.graphics.setColor(8290439);
                        GameCanvas.graphics.fillRect(x, y, 11, 1);
                        break;
                    }
                    case 4:
                    case 5: {
                        GameCanvas.graphics.setColor(8290182);
                        GameCanvas.graphics.drawRect(x + 1, y, 9, 2);
                        GameCanvas.graphics.drawLine(x, y + 1, x + 3, y + 1);
                        GameCanvas.graphics.drawLine(x + 11 - 3, y + 1, x + 11, y + 1);
                        break;
                    }
                }
            }
            ++i;
        }
        GameCanvas.graphics.setClip(0, 0, 320, 240);
        // Player marker: a 4 x 4 square with a 2 x 2 inner square at the scaled position.
        GameCanvas.graphics.setColor(16711680);
        GameCanvas.graphics.fillRect(offsetX + player.posX / 3 / 2 - 2, 36 + (player.posY - scrollOffset) / 3 / 2 - 3, 4, 4);
        GameCanvas.graphics.setColor(14469896);
        GameCanvas.graphics.fillRect(offsetX + player.posX / 3 / 2 + 1 - 2, 36 + (player.posY - scrollOffset) / 3 / 2 - 3 + 1, 2, 2);
    }

    /**
     * Guided stages always show the map; later ones only when GameConfig.hasRadar() is true.
     */
    private static boolean isMiniMapVisible() {
        if (!GameConfig.hasRadar() && stage >= 3) {
            return false;
        }
        return true;
    }

    /**
     * Skill icon at the bottom-right with the first character of the skill name. When launchable
     * it alternates frames 72 and 73 via skillBlink; otherwise it is drawn with tint 100 and other
     * text colours. Five level pips stack 3 pixels apart above it, tinted up to the skill level.
     * Nothing is drawn without a selected skill.
     */
    private static void drawSkillIcons() {
        if (GameConfig.selectedSkill == -1) {
            return;
        }
        if (player.canLaunch()) {
            GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(72 + skillBlink / 2), 320, 240, 40);
            drawText(GameConfig.skillNames[getCurrentSkill()].substring(0, 1), 320 - MainCanvas.fpSprite.getImage(72).getWidth() / 2 + 2, 240 - MainCanvas.fpSprite.getImage(72).getHeight() / 2 - 5, 17, 7536587, 2117444, (byte) 3, true);
        } else {
            GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(72, (byte) 100), 320, 240, 40);
            drawText(GameConfig.skillNames[getCurrentSkill()].substring(0, 1), 320 - MainCanvas.fpSprite.getImage(72).getWidth() / 2 + 2, 240 - MainCanvas.fpSprite.getImage(72).getHeight() / 2 - 5, 17, 9145484, 4869196, (byte) 3, true);
        }
        int startX = 320 - MainCanvas.fpSprite.getImage(72).getWidth();
        int j = 0;
        while (j < 5) {
            GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(74, (byte) (j < GameConfig.skillLevels[GameConfig.selectedSkill] ? 3 : -1)), startX, 232 + j * -3, 20);
            ++j;
        }
    }

    /**
     * Draws the scrolling background and its two timed effects: a five-frame flash on reaching a
     * new star level, and a bird flock at random intervals. Nothing is drawn before the player
     * sprites are loaded.
     */
    public static void drawBackground() {
        if (MainCanvas.playerSprite == null) {
            return;
        }
        // The flash starts only in play, while the last flashed level is below 3, and not under
        // skill 3 or during a running flash. It rebuilds the three overlay tiles with alpha 30, 60
        // and 100.
        if (screenId == 1 && flashedLevel != getScore(true) / 20 && flashedLevel < 3 && activeSkill != 3 && !flashActive) {
            flashedLevel = getScore(true) / 20;
            flashActive = true;
            flashStep = 0;
            setOverlayImage(2, 0, 100);
            setOverlayImage(1, 0, 60);
            setOverlayImage(0, 0, 30);
        }
        // Background strip depends on the mode and the reached difficulty.
        int bgType = activeSkill == 3 ? 49 : 45 + ((getScore(false) / 20 > 3 ? 3 : getScore(false) / 20) - (flashActive ? 1 : 0));
        // Tile the background vertically, scrolled by bgOffset.
        int i = 0;
        // Enough copies to cover 240 pixels plus one for the scroll remainder, shifted by bgOffset
        // modulo the image height.
        while (i < 240 / MainCanvas.playerSprite.getImage(bgType).getHeight() + 2) {
            GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(bgType), 0, MainCanvas.playerSprite.getImage(bgType).getHeight() * i - bgOffset % MainCanvas.playerSprite.getImage(bgType).getHeight(), 20);
            ++i;
        }
        if (flashActive) {
            int flashLevel = 0;
            // Overlay steps 0, 1, 2, 1, 0 over five frames, after which the flash ends.
            switch (flashStep) {
                case 0:
                case 1:
                case 2: {
                    flashLevel = flashStep;
                    break;
                }
                case 3: {
                    flashLevel = 1;
                    break;
                }
                case 4: {
                    flashLevel = 0;
                    break;
                }
            }
            drawTiledOverlay(flashLevel, 0, 0, 320, 240);
            if (++flashStep >= 5) {
                flashActive = false;
            }
        }
        // No birds under skill 3.
        if (activeSkill == 3) {
            return;
        }
        if (birdsActive) {
            // At level 2 two sprites fall at x 80 and 240 with random jitter; other levels draw
            // the flock, each bird drifting mostly right and upward by random amounts each frame.
            // The flock lasts 8 frames.
            switch (getScore(false) / 20) {
                case 2: {
                    GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(11 + birdFrame / 2), 80, 80 + birdFrame * 14 + GameCanvas.randomRange(0, 60), 17);
                    GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(11 + birdFrame / 2), 240, 80 + birdFrame * 14 + GameCanvas.randomRange(0, 60), 17);
                    break;
                }
                default: {
                    int birdBase = getScore(false) / 20 == 0 ? 19 : (getScore(false) / 20 == 1 ? 22 : 25);
                    for (int j = 0; j < birdTypes.length; ++j) {
                        GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(birdBase + birdTypes[j]),
                                birdX[j] += GameCanvas.randomRange(-8, 8) + 6,
                                birdY[j] -= GameCanvas.randomRange(7, 14), 3);
                    }
                    break;
                }
            }
            if (++birdFrame >= 8) {
                birdFrame = 0;
                birdsActive = false;
            }
        }
        // When idle, birdTimer counts up to a random limit of 50 to 100 and then spawns ten birds:
        // half starting near x 0 and half near x 160, just below the screen bottom.
        if (!birdsActive && ++birdTimer > birdInterval) {
            birdTimer = 0;
            birdInterval = GameCanvas.randomRange(50, 100);
            birdsActive = true;
            birdFrame = 0;
            birdTypes = new int[10];
            birdX = new int[10];
            birdY = new int[10];
            i = 0;
            while (i < birdTypes.length) {
                birdTypes[i] = GameCanvas.randomRange(0, 2);
                birdX[i] = (i < birdTypes.length / 2 ? 0 : 160) + GameCanvas.randomRange(0, 50);
                birdY[i] = 235 + GameCanvas.randomRange(0, 50) + (i >= birdTypes.length / 2 ? 20 : 0);
                ++i;
            }
        }
    }

    /**
     * Stops birds and flash, lets the flash run again from level 0, and draws a new bird interval.
     */
    public static void resetBackground() {
        birdsActive = false;
        birdInterval = GameCanvas.randomRange(50, 100);
        flashActive = false;
        flashStep = 0;
        flashedLevel = 0;
    }

    /**
     * Background strip 45 only, with no effects.
     */
    public static void drawPlainBackground() {
        if (MainCanvas.playerSprite == null) {
            return;
        }
        int i = 0;
        while (i < 240 / MainCanvas.playerSprite.getImage(45).getHeight() + 2) {
            GameCanvas.graphics.drawImage(MainCanvas.playerSprite.getImage(45), 0, MainCanvas.playerSprite.getImage(45).getHeight() * i - bgOffset % MainCanvas.playerSprite.getImage(45).getHeight(), 20);
            ++i;
        }
    }

    /**
     * Advances one tick. Nothing runs while a reward dialog is pending, and only the blink runs
     * while the guide panel is open. In play it moves rows, player and scroll, decides game over
     * and runs counters and guide triggers; on the result screen it runs guide steps and the
     * revive offer.
     */
    public final void updateGame() {
        if (achievementPending) {
            return;
        }
        boolean dialogOpen = false;
        if (dialogActive) {
            dialogOpen = true;
            toggleBlink();
        }
        if (dialogOpen) {
            return;
        }
        outer:
        switch (screenId) {
            case 1: {
                ++playTicks;
                for (int i = 0; i < tiles.length; ++i) {
                    tiles[i].tick();
                }
                player.update();
                // Scrolling pauses in action states 4, 5 and 6 and during the frame animation.
                if (!isBusy() && !isBusyStatic()) {
                    int oldOffset = scrollOffset;
                    scrollStep = computeScrollStep();
                    // Skill 3 halves the speed with a floor of 3, and a speed of 3 or less becomes
                    // 2: 8 gives 4, 5 gives 3, 3 gives 2.
                    if (activeSkill == 3) {
                        if (scrollStep <= 3) {
                            scrollStep = 2;
                        } else {
                            scrollStep /= 2;
                            if (scrollStep < 3) {
                                scrollStep = 3;
                            }
                        }
                    }
                    scrollOffset = oldOffset + scrollStep;
                    // The background moves at half the unreduced speed, a quarter under skill 3.
                    bgOffset += computeScrollStep() / 2 / (activeSkill == 3 ? 2 : 1);
                    // Once the first drawn row is more than 20 pixels above the top, a new row
                    // takes the oldest slot and the row at the far end of the look-ahead gets side
                    // items.
                    if (scrollOffset > tiles[firstTile].baseY + 20) {
                        spawnTile();
                        int row = (firstTile + rowsVisible + 2) % tiles.length;
                        spawnSideTile(row, true);
                        spawnSideTile(row, false);
                    }
                }
                if (player.actionState != 6) {
                    boolean gameOverNeeded = false;
                    // The player is lost below scrollOffset + 240 * (rowsVisible + 1 + 3) /
                    // rowsVisible with the mini-map shown, or without the 3 when it is hidden:
                    // with 5 rows that is 432 or 288 pixels.
                    boolean fallen = player.posY > scrollOffset + 240 * (rowsVisible + 1 + (!isMiniMapVisible() ? 0 : 3)) / rowsVisible;
                    if (fallen) {
                        // Skill 2 or the early-stage help turns a fall into a rescue: with
                        // rowIndex rowsVisible past firstTile, the player is placed 35 pixels
                        // right of slot rowIndex - 1's x and 30 below slot rowIndex's y, and
                        // enters state 6.
                        if (activeSkill != 2 && !shouldUseHelp()) {
                            gameOverNeeded = true;
                        } else {
                            int rowIndex = (firstTile + rowsVisible) % tileCount;
                            int prevRow;
                            if ((prevRow = rowIndex - 1) < 0) {
                                prevRow = tileCount - 1;
                            }
                            player.setPosition(tiles[prevRow].baseX + 35, tiles[rowIndex].baseY + 30);
                            player.setState(6);
                        }
                    } else if (player.health <= 0) {
                        // The same help adds 100 health and sets state 5 instead of ending the
                        // run.
                        if (activeSkill != 2 && !shouldUseHelp()) {
                            gameOverNeeded = true;
                        } else {
                            player.changeHealth(100);
                            player.setState(5);
                        }
                    }
                    // Game over queues the end-of-run screen and plays its sound.
                    if (gameOverNeeded) {
                        requestScreen(4);
                        MainCanvas.stopLoopSound();
                        MainCanvas.playSfx(8, true);
                    }
                }
                MainCanvas.playMenuMusic();
                // Frame counters wrap: bobTick 0..5, skillBlink 0..3; the score roll ends after 5
                // steps and the banner after 30.
                bobTick = ++bobTick % 6;
                skillBlink = ++skillBlink % 4;
                if (scoreFlipping && ++scoreFlipStep >= 5) {
                    scoreFlipStep = 0;
                    scoreFlipping = false;
                }
                if (levelBanner && ++bannerTick >= 30) {
                    bannerTick = 0;
                    levelBanner = false;
                }
                // A new star level up to 5 starts the banner once per level per run.
                if (getScore(true) / 20 <= 5 && getScore(true) / 20 > bestLevel) {
                    bestLevel = getScore(true) / 20;
                    levelBanner = true;
                    bannerTick = 0;
                }
                if (sideArrowStage == 1) {
                    sideArrowTick = ++sideArrowTick % 6;
                }
                // After the guided stages the hint starts at once; stages 0 to 2 wait for the
                // player to rise within 200 pixels of the top for guide steps and within 190 for
                // the hint.
                if (stage != 0 && stage != 1 && stage != 2) {
                    if (hintState == 0) {
                        hintState = 1;
                        showHint = true;
                    }
                } else {
                    if (player.posY - scrollOffset <= 200) {
                        // Step triggers in play: 0 opens text 1 with the blinking strip, 8 opens
                        // text 9, 9 frames the energy number and opens text 10, 13 opens text 15
                        // and frames the skill icon. Steps 9 and 13 wait until no frame animation
                        // is running.
                        switch (findNextFlag()) {
                            case 0: {
                                startTransition(0, 1, false);
                                dialogBlink = true;
                                break;
                            }
                            case 1: {
                                int nextFlag;
                                boolean isBranch;
                                if ((nextFlag = findNextFlag()) >= 5) {
                                    isBranch = true;
                                } else {
                                    switch (nextFlag) {
                                        case 1:
                                        case 3:
                                        case 4:
                                        case 5: {
                                            isBranch = true;
                                            break;
                                        }
                                        default: {
                                            isBranch = false;
                                            break;
                                        }
                                    }
                                }
                                if (isBranch) {
                                    setFlag(findNextFlag());
                                    break;
                                }
                                startTransition(0, 2, false);
                                startShake(320 - miniMapWidth - 2, 35, miniMapWidth + 1, miniMapHeight + 2, 3);
                                break;
                            }
                            case 8: {
                                startTransition(0, 9, false);
                                break;
                            }
                            case 9: {
                                if (shaking) break;
                                MainCanvas.fpSprite.getImage(16);
                                int numW = MainCanvas.fpSprite.image.getWidth() / 10;
                                int hudH = MainCanvas.fpSprite.image.getHeight();
                                startShake(320 - countDigits(player.energy, true) * numW, 240 - MainCanvas.fpSprite.getImage(72).getHeight() - hudH, countDigits(player.energy, true) * numW, hudH, 3);
                                startTransition(-80, 10, false);
                                break;
                            }
                            case 13: {
                                if (shaking) break;
                                startTransition(-80, 15, false);
                                startShake(320 - MainCanvas.fpSprite.getImage(72).getWidth(), 240 - MainCanvas.fpSprite.getImage(72).getHeight(), MainCanvas.fpSprite.getImage(72).getWidth(), MainCanvas.fpSprite.getImage(72).getHeight(), 3);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    if (player.posY - scrollOffset <= 190 && hintState == 0) {
                        hintState = 1;
                        showHint = true;
                    }
                }
                // The hint runs 16 frames; each time it ends the side-arrow stage moves on.
                if (showHint) {
                    ++hintFrame;
                    if (hintFrame >= 16) {
                        hintFrame = 0;
                        showHint = false;
                        ++sideArrowStage;
                    }
                }
                // Step 10 waits until a skill can be launched, then opens text 11 and frames the
                // skill icon.
                if (findNextFlag() == 10 && player.canLaunch()) {
                    startTransition(-80, 11, false);
                    startShake(320 - MainCanvas.fpSprite.getImage(72).getWidth(), 240 - MainCanvas.fpSprite.getImage(72).getHeight(), MainCanvas.fpSprite.getImage(72).getWidth(), MainCanvas.fpSprite.getImage(72).getHeight(), 3);
                    break;
                }
                // Automatic launch calls player.tryLaunch on every play tick.
                if (!autoLaunch) break;
                player.tryLaunch();
                break;
            }
            case 7: {
                // Until the result animation ends, only its tick counter moves.
                if (!canEndLevel()) {
                    ++resultAnimTick;
                    return;
                }
                // Result-screen steps: 3 and 4 in stage 0, 12 in stage 1, 14 and 15 in stage 2.
                // When one of these is next but the stage does not match, break outer skips the
                // revive offer and the save wait for this tick.
                switch (findNextFlag()) {
                    case 3: {
                        if (stage == 0) {
                            startTransition(0, 4, false);
                            break;
                        }
                        break outer;
                    }
                    case 4: {
                        if (stage == 0) {
                            startTransition(0, 5, false);
                            break;
                        }
                        break outer;
                    }
                    case 12: {
                        if (stage == 1) {
                            startTransition(0, 13, false);
                            break;
                        }
                        break outer;
                    }
                    case 14: {
                        if (stage == 2) {
                            // Step 14 pays 15 medals directly instead of opening a text panel.
                            MainCanvas.showDialog(120, 159, 0, new StringBuffer().append("获得").append(15).append("个勇气勋章奖励！").toString(), 1, false);
                            coins += 15;
                            achievementPending = true;
                            break;
                        }
                        break outer;
                    }
                    case 15: {
                        if (stage == 2) {
                            startTransition(0, 14, false);
                            break;
                        }
                        break outer;
                    }
                    default: {
                        break;
                    }
                }
                // Revive offer: at most once per run (rankingLoaded), only with the full version
                // (progress 2 or more), a round score of 30 or more, no revive bought and no
                // step-0 purchase in this run.
                boolean promptPay = progress >= 2 && !rankingLoaded && roundScore >= 30 && !purchased && !purchaseFlag;
                if (promptPay && !confirmPending) {
                    MainCanvas.stopLoopSound();
                    rankingLoaded = true;
                    paymentPending = true;
                    subState = 0;
                    paymentStep = 2;
                    MainCanvas.showDialog(120, 159, 0, "立即原地复活，即可从当前层数继续游戏，且@难度@星级@重置@为零层速度，本局您只有这一次@唯一的机会@，只需支付信息费1元，需发送1条短信，1元/条（不含通信费）。", 2, false);
                }
                // Four ticks after an upload starts, the result music is restarted.
                if (waitingSave && ++saveWaitTicks > 3) {
                    saveWaitTicks = 0;
                    waitingSave = false;
                    MainCanvas.playBgmTrack(3);
                }
                break;
            }
        }
    }

    /**
     * Flips blinkPhase between 0 and 1 while dialogBlink is on.
     */
    private static void toggleBlink() {
        if (dialogBlink) {
            blinkPhase = ++blinkPhase % 2;
        }
    }

    /**
     * Blink step for the full-screen guide panel, run only while it is open.
     */
    public final void tickBlink() {
        if (!MainCanvas.hintShown) {
            return;
        }
        toggleBlink();
    }

    /**
     * Help that prevents game over: any guided stage while the total score is under 10, stage 0
     * until step 3, and stage 1 until step 12.
     */
    private boolean shouldUseHelp() {
        if (stage < 3 && getScore(false) < 10) {
            return true;
        }
        switch (stage) {
            case 0: {
                if (findNextFlag() < 3) {
                    return true;
                }
                break;
            }
            case 1: {
                if (findNextFlag() < 12) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * True in action states 4 and 6 or while the frame animation runs; together with isBusyStatic
     * it pauses scrolling, and on its own it blocks sideways moves.
     */
    public static boolean isBusy() {
        switch (player.actionState) {
            case 4:
            case 6: {
                return true;
            }
        }
        if (shaking) {
            return true;
        }
        return false;
    }

    /**
     * True means a sideways move is refused: during the frame animation, with jump type 1, or
     * until the first hint has shown and ended (hintState 0 or showHint true).
     */
    private boolean canPause() {
        if (shaking) {
            return true;
        }
        if (player.jumpType == 1) {
            return true;
        }
        if (hintState != 0 && !showHint) {
            return false;
        }
        return true;
    }

    /**
     * Like isBusy, but for states 4 and 5, and false when no player exists yet.
     */
    public static boolean isBusyStatic() {
        if (player == null) {
            return false;
        }
        switch (player.actionState) {
            case 4:
            case 5: {
                return true;
            }
        }
        if (shaking) {
            return true;
        }
        return false;
    }

    /**
     * In action state 7 the scroll follows the player: 24 when more than 120 pixels below the top,
     * 16 when less than 110, 20 in between. Otherwise the speed is baseStep plus one per threshold
     * passed.
     */
    private int computeScrollStep() {
        if (player.actionState == 7) {
            if (player.posY - scrollOffset > 120) {
                return 24;
            }
            if (player.posY - scrollOffset < 110) {
                return 16;
            }
            return 20;
        }
        // One extra step per threshold passed; each threshold is 10 larger than the previous.
        int extra;
        int speed = baseStep;
        int s = getScore(true);
        int threshold = 30;
        // Thresholds 30, 40, 50 ... are used up in turn: round score 75 passes 30 and 40, leaving
        // 5 below 50, so the speed is 3 + 2 = 5; a speed of 6 needs 30 + 40 + 50 = 120.
        for (extra = 0; s >= threshold; ++extra) {
            s -= threshold;
            threshold += 10;
        }
        return speed + extra;
    }

    /**
     * Builds a new row in the slot before firstTile, which holds the row with the lowest serial,
     * then advances firstTile. The row's y is tileIndex + 1 times the spacing (206 - strip height)
     * / 4; a strip 26 high gives 45, 90, 135 and so on.
     */
    private void spawnTile() {
        int currentFirst;
        // Wraps -1 to the last slot: with firstTile 0 the new row goes into slot 11.
        if ((currentFirst = firstTile - 1) < 0) {
            currentFirst += tiles.length;
        }
        int rollLimit;
        // Type roll from 0 to 90 against thresholds 60, 65, 70, 80 and 85, each lowered by twice
        // the score in tens, capped at 19. At score 0 rolls under 60 give type 0; at score 100 the
        // thresholds are 40 to 65, so type 2 gets more of the range.
        if ((rollLimit = getScore(true) / 10) > 19) {
            rollLimit = 19;
        }
        int rollRandom;
        tiles[currentFirst] = new Actor((rollRandom = GameCanvas.randomRange(0, 90)) < 60 - (rollLimit << 1) ? 0
                : rollRandom < 65 - (rollLimit << 1) ? 4
                : rollRandom < 70 - (rollLimit << 1) ? 5
                : rollRandom < 80 - (rollLimit << 1) ? 3
                : rollRandom < 85 - (rollLimit << 1) ? 1 : 2,
                GameCanvas.randomRange(0, 250), (206 - MainCanvas.playerSprite.getImage(44).getHeight()) / (rowsVisible - 1) * (tileIndex + 1), tileIndex, this);
        // Bonus rows override the type: hundreds 1, 3 and 5 give type 1 (the case falls into
        // default's break), 2 and 4 a random type 4 or 5. spacing 210 gives (210 - 4) / 100 = 2.
        if (isBonusTile(tiles[currentFirst].spacing)) {
            Actor tile = tiles[currentFirst];
            int mode = 0;
            int marker = tiles[currentFirst].spacing;
            switch ((marker - startIndex - 1) / 100) {
                case 1:
                case 3:
                case 5: {
                    mode = 1;
                }
                default: {
                    break;
                }
                case 2:
                case 4: {
                    mode = GameCanvas.randomRange(4, 5);
                }
            }
            tile.setType(mode);
        }
        // Items are placed once the type is final, since fillTile tests for type 2.
        fillTile(currentFirst);
        ++tileIndex;
        firstTile = ++firstTile % tiles.length;
    }

    /**
     * Starts a new run: clears per-run state, keeps the revive carry-over only when purchased is
     * set, builds all twelve rows, fixes the start row in slot 3 and places the player on it.
     */
    public final void resetGame() {
        purchaseFlag = false;
        levelBanner = false;
        bannerShown = false;
        sideArrowStage = 0;
        if (headerImage == null) {
            headerImage = ImageFactory.createAlphaImage(30, 34, 1393919, 258, 100, false);
        }
        if (subImage == null) {
            subImage = ImageFactory.createAlphaImage(20, 22, 16777215, 16777215, 70, false);
        }
        // Overlay 2 at alpha 50 backs the mini-map; the flash replaces it later.
        setOverlayImage(2, 0, 50);
        if (!purchased) {
            coinBase = 0;
            roundBase = 0;
            lastPlayTicks = 0;
        }
        rankingLoaded = false;
        playTicks = 0;
        bestLevel = 0;
        roundScore = 0;
        scoreFlipStep = 0;
        scoreFlipping = false;
        firstTile = 0;
        tileIndex = 0;
        bgOffset = 0;
        scrollOffset = 0;
        showHint = false;
        hintState = 0;
        activeSkill = -1;
        GameConfig.skillTimer = 0;
        int i = 0;
        // Twelve spawns from firstTile 0 fill every slot, leaving firstTile back at 0 and
        // tileIndex at 12.
        while (i < tiles.length) {
            spawnTile();
            ++i;
        }
        // Start row: plain type, x 125, marked done; stage 0 also gets a type 2 row at x 1 just
        // above it.
        if (tiles[startIndex].type != 0) {
            tiles[startIndex].setType(0);
        }
        if (stage == 0) {
            tiles[startIndex - 1].setType(2);
            tiles[startIndex - 1].baseX = 1;
        }
        tiles[startIndex].done = true;
        tiles[startIndex].baseX = 125;
        // The player stands 35 pixels right of the row's x, one pixel above the sprite height for
        // the row's mode.
        player = new PlayerActor(tiles[startIndex].baseX + 35, tiles[startIndex].baseY - tiles[startIndex].getSpriteHeight(tiles[startIndex].getMode()) - 1, this);
        if (stage == 0) {
            // Stage 0 starts with 3 less health.
            player.health -= 3;
        }
        tiles[startIndex].topBits = 0;
        i = 0;
        while (i < tiles.length) {
            fillTile(i);
            spawnSideTile(i, true);
            spawnSideTile(i, false);
            ++i;
        }
        // Items are cleared from the start row again, since the fill loop may have placed some
        // there.
        tiles[startIndex].topBits = 0;
        // Guided stages 1 and 2 start with energy 80.
        if (stage == 1 || stage == 2) {
            player.energy = 80;
        }
    }

    /**
     * Handles one key on the open text panel. Confirm keys (-6, -5, 53) move two wrapped lines on;
     * past the last wrapped line the next resource line is loaded and wrapped. Returns true once
     * the last line has been passed, which closes the panel. With breaks[0] of 3, presses go to
     * pageStart 2, then 4 and the next line.
     */
    private boolean advanceText() {
        switch (GameCanvas.prevKey) {
            case -6:
            case -5:
            case 53: {
                for (int i = 1; i <= 2; ++i) {
                    if (pageStart + i >= breaks[0]) continue;
                    charOffset += breaks[pageStart + i];
                }
                pageStart += 2;
                if (pageStart >= breaks[0]) {
                    ++lineIndex;
                    if (lineIndex < textView.lineCount) {
                        currentText = textView.getLine(lineIndex).substring(2);
                        charOffset = 0;
                        breaks = TextView.computeWordBreaks(currentText, Metrics.wrapWidth, 1);
                        pageStart = 0;
                        pageLines = new String[breaks[0]];
                        splitText();
                        break;
                    }
                    return true;
                }
                break;
            }
            default: {
                break;
            }
        }
        return false;
    }

    /**
     * Input step for the full-screen guide panel: returns true while a panel slides or the frame
     * animation is in its first frames, or when the panel took the key, and false when no
     * full-screen panel is open. Closing it clears the blink and frame and runs applyReward.
     */
    public final boolean updateMenu() {
        boolean busy = false;
        if (isShaking()) {
            busy = true;
        } else if (slideTicks <= 6) {
            busy = true;
        } else if (!MainCanvas.hintShown) {
            busy = false;
        } else {
            if (advanceText()) {
                dialogBlink = false;
                MainCanvas.hintShown = false;
                stopShake();
                applyReward();
            }
            busy = true;
        }
        return busy;
    }

    public final void updateGuide() {
        // Nothing to do here: from stage 2 on the guide steps run in play and on the result screen.
    }

    /**
     * Acts on the step whose text just closed, then marks the next open step done. Steps 3 and 12
     * pay medals, 4 and 15 show notices, 7 frames the bottom-left icon and 10 launches the skill.
     * Nothing happens when findNextFlag returns -1.
     */
    private void applyReward() {
        if (findNextFlag() >= 0) {
            switch (findNextFlag()) {
                case 3: {
                    MainCanvas.showDialog(120, 159, 0, new StringBuffer().append("获得").append(100).append("个勇气勋章奖励！").toString(), 1, false);
                    coins = coins + 100;
                    achievementPending = true;
                    break;
                }
                case 4: {
                    MainCanvas.showDialog(120, 159, 0, "学习技能界面解锁，每局开始前显示，快去试试吧！", 1, false);
                    achievementPending = true;
                    break;
                }
                case 7: {
                    openAchievement();
                    break;
                }
                case 10: {
                    player.tryLaunch();
                    break;
                }
                case 12: {
                    MainCanvas.showDialog(120, 159, 0, new StringBuffer().append("获得").append(20).append("个勇气勋章奖励！").toString(), 1, false);
                    coins = coins + 20;
                    achievementPending = true;
                    break;
                }
                case 15: {
                    MainCanvas.showDialog(120, 159, 0, "恭喜您成功热身，@“全国强人赛”模式已经开放了@，您可以前去挑战全国玩家，成为万众敬仰的第一强人。", 1, false);
                    achievementPending = true;
                    break;
                }
            }
            setFlag(findNextFlag());
        }
    }

    /**
     * Frames the 50 x 27 area at the bottom-left from (3, 218).
     */
    public final void openAchievement() {
        startShake(3, 218, 50, 27, 3);
    }

    /**
     * Writes the saved fields at fixed slot numbers, then commits them with
     * GameCanvas.saveRecords. Slot 1 gets 1 as a saved mark that loadGameData checks, and each
     * slot number here must match the one read there. Skill levels share slot 340, with the skill
     * index as the third argument.
     */
    public static void saveGameData() {
        GameCanvas.writeBits(1, 1, 0);
        GameCanvas.writeBits(coins, 20, 0);
        GameCanvas.writeBits(bestScore, 84, 0);
        GameCanvas.writeBits(stage, 148, 0);
        GameCanvas.writeBits(flags, 212, 0);
        GameCanvas.writeBits(progress, 276, 0);
        GameCanvas.writeBits(totalScore, 1108, 0);
        GameCanvas.writeBits(lastScore, 1172, 0);
        GameCanvas.writeBits(distance, 1300, 0);
        GameCanvas.writeBits(autoLaunch ? 1 : 0, 1364, 0);
        GameCanvas.writeBits(firstWinShown ? 1 : 0, 1236, 0);
        GameCanvas.writeBits(bonusUnlocked ? 1 : 0, 1492, 0);
        GameCanvas.writeBits(volumeLevel, 1428, 0);
        int i = 0;
        while (i < GameConfig.skillLevels.length) {
            GameCanvas.writeBits(GameConfig.skillLevels[i], 340, i);
            ++i;
        }
        GameCanvas.writeBits(GameConfig.selectedSkill, 980, 0);
        GameCanvas.saveRecords();
    }

    /**
     * Reads the fields back from the same slots. Without the saved mark, skill choice, volume and
     * launch mode take their defaults; setVolume then clamps the volume and pushes it to the audio
     * settings.
     */
    public static void loadGameData() {
        coins = GameCanvas.readBits(20, 0);
        bestScore = GameCanvas.readBits(84, 0);
        stage = GameCanvas.readBits(148, 0);
        flags = GameCanvas.readBits(212, 0);
        progress = GameCanvas.readBits(276, 0);
        totalScore = GameCanvas.readBits(1108, 0);
        lastScore = GameCanvas.readBits(1172, 0);
        distance = GameCanvas.readBits(1300, 0);
        autoLaunch = GameCanvas.readBits(1364, 0) > 0;
        volumeLevel = GameCanvas.readBits(1428, 0);
        firstWinShown = GameCanvas.readBits(1236, 0) > 0;
        bonusUnlocked = GameCanvas.readBits(1492, 0) > 0;
        int i = 0;
        while (i < GameConfig.skillLevels.length) {
            GameConfig.skillLevels[i] = GameCanvas.readBits(340, i);
            ++i;
        }
        GameConfig.selectedSkill = GameCanvas.readBits(980, 0);
        // Nothing saved yet: fall back to the defaults.
        if (GameCanvas.readBits(1, 0) == 0) {
            GameConfig.selectedSkill = -1;
            volumeLevel = 2;
            autoLaunch = true;
        }
        setVolume(volumeLevel);
        // Stage 1 always restarts with skill 0 at level 0, as initStageFlags sets it.
        if (stage == 1) {
            GameConfig.skillLevels[0] = 0;
        }
    }

    /**
     * Tests bit i of rewardBits.
     */
    public static boolean isRewardBit(int i) {
        if ((rewardBits >> i & 1) != 0) return true;
        return false;
    }

    public static void setRewardBit(int i) {
        rewardBits |= 1 << i;
    }

    /**
     * Routes one key: an open guide panel takes it first and holds input while any panel slides,
     * then a pending reward dialog, then the current screen's handler.
     */
    public final void updateInput() {
        boolean handled = true;
        if (isShaking()) {
            // busy — skip
        } else if (slideTicks <= 6) {
            // busy — skip
        } else if (!dialogActive) {
            handled = false;
        } else {
            if (advanceText()) {
                dialogBlink = false;
                dialogActive = false;
                stopShake();
                applyReward();
            }
        }
        if (handled) {
            return;
        }
        if (achievementPending) {
            MainCanvas.dialogAction(true);
            return;
        }
        switch (screenId) {
            case 1: {
                // Play keys: -7, -5 and 53 launch the skill, -6 opens the pause menu, and -4/54 or
                // -3/52 record the last direction pressed.
                switch (GameCanvas.prevKey) {
                    case -7: {
                        tryLaunchSkill();
                        break;
                    }
                    case -6: {
                        requestScreen(5);
                        MainCanvas.playSfx(10, false);
                        break;
                    }
                    case 53:
                    case -5: {
                        tryLaunchSkill();
                        break;
                    }
                    case -4:
                    case 54: {
                        dashDirection = 3;
                        break;
                    }
                    case -3:
                    case 52: {
                        dashDirection = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // With both directions held, the one recorded in dashDirection wins; with none
                // held the dash stops.
                if (isLeftPressed() && isRightPressed()) {
                    switch (dashDirection) {
                        case 2: {
                            moveLeft();
                            break;
                        }
                        case 3: {
                            moveRight();
                            break;
                        }
                    }
                    break;
                }
                if (isLeftPressed()) {
                    moveLeft();
                    break;
                }
                if (isRightPressed()) {
                    moveRight();
                    break;
                }
                player.setDash((byte) -1);
                break;
            }
            case 3:
            case 8: {
                handleInfoTextKeys();
                break;
            }
            case 4: {
                // The first call on the end-of-run dialog only counts; later calls send keys to
                // the dialog.
                if (startDelay > 0) {
                    MainCanvas.dialogAction(true);
                    break;
                }
                ++startDelay;
                break;
            }
            case 5: {
                if (returnToMenuAsked) {
                    MainCanvas.handleMenuKeys(2, true, true);
                    break;
                }
                // Skill keys pick a row by prevKey - 1001; picking the selected row again acts on
                // it.
                if (MainCanvas.isSkillKey()) {
                    int index = GameCanvas.prevKey - 1001;
                    if (menuSelection == index) {
                        retryOrExit();
                    } else {
                        menuSelection = GameCanvas.prevKey - 1001;
                        MainCanvas.playSfx(11, true);
                    }
                }
                // -7 resumes play, confirm keys act on the selection, and up (50, -1) and down
                // (56, -2) wrap around the five entries.
                switch (GameCanvas.prevKey) {
                    case -7: {
                        requestScreen(1);
                        break;
                    }
                    case 53:
                    case -6:
                    case -5: {
                        retryOrExit();
                        break;
                    }
                    case 56:
                    case -2: {
                        menuSelection = GameCanvas.wrapIncrement(menuSelection, menuItems.length, true);
                        MainCanvas.playSfx(11, true);
                        break;
                    }
                    case 50:
                    case -1: {
                        menuSelection = GameCanvas.wrapDecrement(menuSelection, menuItems.length, true);
                        MainCanvas.playSfx(11, true);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 6: {
                handleMenuKeys();
                break;
            }
            case 7: {
                // The first two calls after entering are ignored; then each open question or
                // dialog, checked in this order, takes the key before the buttons.
                if (++menuTicks < 3) break;
                confirmPending = false;
                if (!canEndLevel() || gameCanvas.handlePaymentInput()) break;
                if (ratingShown) {
                    MainCanvas.handleMenuKeys(2, false, false);
                    break;
                }
                if (exitAsked) {
                    MainCanvas.handleMenuKeys(3, false, false);
                    break;
                }
                if (resultUploaded || levelEndPending) {
                    MainCanvas.dialogAction(true);
                    break;
                }
                if (MainCanvas.isSkillKey()) {
                    int index = GameCanvas.prevKey - 1001;
                    if (dialogCursor == index) {
                        submitRanking();
                    } else {
                        dialogCursor = GameCanvas.prevKey - 1001;
                        MainCanvas.playSfx(11, true);
                    }
                }
                switch (GameCanvas.prevKey) {
                    // -7 moves on without uploading: next stage, save, clear the revive and the
                    // round, and MainCanvas screen 2.
                    case -7: {
                        incrementStage();
                        saveGameData();
                        purchased = false;
                        roundScore = 0;
                        MainCanvas.requestScreen(2);
                        break;
                    }
                    case 53:
                    case -6:
                    case -5: {
                        submitRanking();
                        break;
                    }
                    // Left and right move between the two buttons, wrapping.
                    case 54:
                    case -4: {
                        dialogCursor = GameCanvas.wrapIncrement(dialogCursor, 2, true);
                        MainCanvas.playSfx(11, true);
                        break;
                    }
                    case 52:
                    case -3: {
                        dialogCursor = GameCanvas.wrapDecrement(dialogCursor, 2, true);
                        MainCanvas.playSfx(11, true);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // Screen 50 returns to play on any key code other than 268435455.
            case 50: {
                if (GameCanvas.prevKey != 268435455) {
                    requestScreen(1);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Returns field n of a comma-separated list as an int. Text before each comma goes to
     * splitParts, and the text after the last comma is field number commaCount. For 12,3,45: n 0
     * gives 12, n 2 gives 45, n 5 gives 1; text without commas gives 0. A non-numeric field makes
     * Integer.parseInt throw NumberFormatException.
     */
    public final int parseField(String input, int n) {
        String text = input;
        splitParts = null;
        int commaCount = 0;
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == ',') {
                ++commaCount;
            }
            ++i;
        }
        splitParts = new String[commaCount];
        i = 0;
        while (i < commaCount) {
            int commaPos = text.indexOf(",");
            splitParts[i] = text.substring(0, commaPos);
            text = splitRemainder = text.substring(text.indexOf(',') + 1);
            ++i;
        }
        if (splitParts == null) {
            return 0;
        }
        if (splitParts.length == 0) {
            return 0;
        }
        if (n == splitParts.length) {
            return Integer.parseInt(splitRemainder);
        }
        if (n >= splitParts.length) {
            return 1;
        }
        i = 0;
        while (i < splitParts.length) {
            new StringBuffer().append("strBuf[").append(i).append("]=").append(splitParts[i]).toString();
            ++i;
        }
        return Integer.parseInt(splitParts[n]);
    }

    /**
     * Acts on the result-screen button: 0 uploads the score, 1 moves on to the next stage.
     */
    private void submitRanking() {
        MainCanvas.playSfx(10, true);
        switch (dialogCursor) {
            case 0: {
                if (rankingUploaded) {
                    MainCanvas.showDialog(120, 159, 0, "成绩已上传", 1, false);
                    resultUploaded = true;
                    return;
                }
                waitingSave = true;
                MainCanvas.stopLoopSound();
                DisplayPanel dp = MainCanvas.rankScreen.uploadPanel;
                // Detail string: play ticks over 10, skill index and its level, comma-separated,
                // with no skill counted as skill 0. With 1234 ticks and skill 2 at level 3 it
                // reads 123,2,3.
                int score = getScore(false);
                (stringBuf = new StringBuffer()).append((lastPlayTicks + playTicks) / 10);
                stringBuf.append(",");
                stringBuf.append(GameConfig.selectedSkill < 0 ? 0 : GameConfig.selectedSkill);
                stringBuf.append(",");
                stringBuf.append(GameConfig.skillLevels[GameConfig.selectedSkill < 0 ? 0 : GameConfig.selectedSkill]);
                stringBuf.toString();
                dp.upload(score, stringBuf.toString());
                return;
            }
            case 1: {
                // Moves on: the stage is raised and saved, then MainCanvas switches screens
                // according to the mode.
                incrementStage();
                saveGameData();
                if (stage == 0) {
                    MainCanvas.requestScreen(8);
                    purchased = false;
                    return;
                }
                if (MainCanvas.gameMode == 2) {
                    MainCanvas.requestScreen(19);
                    MainCanvas.rankingScreen.setNextState(10);
                } else {
                    MainCanvas.requestScreen(17);
                }
                purchased = false;
                // Blocks the revive offer until updateInput clears it.
                confirmPending = true;
                break;
            }
        }
    }

    private static void incrementStage() {
        ++stage;
    }

    /**
     * Options screen keys. Skill keys select a row (prevKey - 1001), learn keys choose the launch
     * mode (1051 sets automatic). Confirm keys leave, up and down wrap between the two rows, and
     * left or right change the value on the selected row.
     */
    public final void handleMenuKeys() {
        if (MainCanvas.isSkillKey()) {
            optionCursor = GameCanvas.prevKey - 1001;
            MainCanvas.playSfx(11, true);
        } else if (MainCanvas.isLearnKey()) {
            autoLaunch = GameCanvas.prevKey - 1051 == 0;
            MainCanvas.playSfx(11, true);
        }
        switch (GameCanvas.prevKey) {
            case -7:
            case -6:
            case -5:
            case 53: {
                // Opened from MainCanvas screen 9 it returns to MainCanvas screen 2, otherwise to
                // the pause menu.
                if (MainCanvas.screenId == 9) {
                    MainCanvas.requestScreen(2);
                } else {
                    requestScreen(5);
                }
                MainCanvas.playSfx(10, true);
                break;
            }
            case 50:
            case -1: {
                optionCursor = GameCanvas.wrapDecrement(optionCursor, 2, true);
                MainCanvas.playSfx(11, true);
                break;
            }
            case 56:
            case -2: {
                optionCursor = GameCanvas.wrapIncrement(optionCursor, 2, true);
                MainCanvas.playSfx(11, true);
                break;
            }
            case 52:
            case -3: {
                switch (optionCursor) {
                    case 0: {
                        // On the on/off layout both directions toggle: level 0 goes to 2, any
                        // other level to 0.
                        if (DeviceFlags.isSamsung) {
                            if (volumeLevel == 0) {
                                setVolume(2);
                                break;
                            }
                            setVolume(0);
                            break;
                        }
                        // Otherwise left lowers the level by one and right raises it by one;
                        // setVolume clamps both.
                        setVolume(volumeLevel - 1);
                        break;
                    }
                    case 1: {
                        autoLaunch = !autoLaunch;
                        break;
                    }
                }
                MainCanvas.playSfx(11, true);
                break;
            }
            case 54:
            case -4: {
                switch (optionCursor) {
                    case 0: {
                        if (DeviceFlags.isSamsung) {
                            if (volumeLevel == 0) {
                                setVolume(2);
                                break;
                            }
                            setVolume(0);
                            break;
                        }
                        setVolume(volumeLevel + 1);
                        break;
                    }
                    case 1: {
                        autoLaunch = !autoLaunch;
                        break;
                    }
                }
                MainCanvas.playSfx(11, true);
            }
        }
    }

    /**
     * pressedKey up or down scrolls one line per call between 0 and messageLines.length -
     * linesPerPage: 20 lines with 8 per page stop at 12. Confirm keys leave to MainCanvas screen 2
     * when MainCanvas shows screen 3 or 16, else to the pause menu.
     */
    public final void handleInfoTextKeys() {
        switch (GameCanvas.pressedKey) {
            case -2:
            case 56: {
                if (textScroll + linesPerPage < MainCanvas.messageLines.length) {
                    ++textScroll;
                    break;
                }
                break;
            }
            case -1:
            case 50: {
                if (textScroll <= 0) break;
                --textScroll;
                break;
            }
        }
        switch (GameCanvas.prevKey) {
            case -7:
            case -6:
            case -5:
            case 53: {
                if (MainCanvas.screenId != 3 && MainCanvas.screenId != 16) {
                    requestScreen(5);
                } else {
                    MainCanvas.requestScreen(2);
                }
                MainCanvas.playSfx(10, true);
                break;
            }
        }
    }

    /**
     * Pause menu action by entry: resume, options, help text (3), other text (8), or the
     * return-to-menu question.
     */
    private void retryOrExit() {
        switch (menuSelection) {
            case 0: {
                requestScreen(1);
                break;
            }
            case 1: {
                requestScreen(6);
                break;
            }
            case 2: {
                requestScreen(3);
                break;
            }
            case 3: {
                requestScreen(8);
                break;
            }
            case 4: {
                returnToMenuAsked = true;
                MainCanvas.showDialog(120, 159, 0, "是否回主菜单？", 2, false);
                break;
            }
        }
    }

    /**
     * Stage 0 has no skill launch.
     */
    private static void tryLaunchSkill() {
        if (stage == 0) {
            return;
        }
        player.tryLaunch();
    }

    /**
     * Either the directional code or the number key counts (Canvas.KEY_NUM4 is 52, KEY_NUM6 is
     * 54).
     */
    private boolean isLeftPressed() {
        if (!gameCanvas.isKeyPressed(-3) && !gameCanvas.isKeyPressed(52)) {
            return false;
        }
        return true;
    }

    private boolean isRightPressed() {
        if (!gameCanvas.isKeyPressed(-4) && !gameCanvas.isKeyPressed(54)) {
            return false;
        }
        return true;
    }

    /**
     * Starts a left dash unless sideways moves are refused or the player is busy; the first move
     * also ends the arrow hint.
     */
    private void moveLeft() {
        if (canPause()) {
            return;
        }
        if (isBusy()) {
            return;
        }
        advanceSideArrow();
        player.setDash((byte) 2);
    }

    private void moveRight() {
        if (canPause()) {
            return;
        }
        if (isBusy()) {
            return;
        }
        advanceSideArrow();
        player.setDash((byte) 3);
    }

    /**
     * Decides whether a row gets items. Never in stage 0; otherwise the first roll uses 50 plus 5
     * per 10 round points, capped at 80, and a failed first roll still passes half the time. A
     * chance of 50 gives 75 percent overall, 80 gives 90.
     */
    private static boolean shouldSpawnTile() {
        switch (stage) {
            case 0: {
                return false;
            }
        }
        int chance = 50 + getScore(true) / 10 * 5;
        if (chance > 80) {
            chance = 80;
        }
        if (!rollChance(chance) && rollChance(50)) {
            return false;
        }
        return true;
    }

    /**
     * Puts items on the top slots of row index. The row after a row with top items stays empty,
     * and shouldSpawnTile may skip the row. Non-bonus type 2 rows may get item 3 on slot 2, more
     * often as the score grows; otherwise the star level sets the run width and item mix, placed
     * at a random start within six slots.
     */
    private static void fillTile(int index) {
        // Cleared first so a skipped row carries no items from its previous use.
        tiles[index].topBits = 0;
        int prev;
        if ((prev = index - 1) < 0) {
            prev += tiles.length;
        }
        if (tiles[prev] != null && tiles[prev].topBits != 0) {
            return;
        }
        if (!shouldSpawnTile()) {
            return;
        }
        if (!isBonusTile(tiles[index].spacing)) {
            if (tiles[index].type == 2 && GameCanvas.randomRange(0, 9) < getScore(true) / 10) {
                tiles[index].setTopDigit(2, 3);
                return;
            }
        }
        int roll = GameCanvas.randomRange(0, 99);
        int width;
        int item;
        // Level 0: width 1, item 1 for rolls under 80, 2 under 90, else 4. Higher levels widen the
        // run and shift the mix toward item 4; from level 10 every item is 4.
        switch (getScore(true) / 20) {
            case 0:
                width = 1;
                item = roll < 80 ? 1 : roll < 90 ? 2 : 4;
                break;
            case 1:
                width = GameCanvas.randomRange(1, 2);
                item = roll < 70 ? 1 : roll < 85 ? 2 : 4;
                break;
            case 2:
                width = GameCanvas.randomRange(1, 3);
                item = roll < 60 ? 1 : roll < 80 ? 2 : 4;
                break;
            case 3:
                width = GameCanvas.randomRange(2, 3);
                item = roll < 50 ? 1 : roll < 75 ? 2 : 4;
                break;
            case 4:
                width = GameCanvas.randomRange(2, 4);
                item = roll < 40 ? 1 : roll < 70 ? 2 : 4;
                break;
            case 5:
                width = GameCanvas.randomRange(3, 4);
                item = roll < 30 ? 1 : roll < 65 ? 2 : 4;
                break;
            case 6:
                width = GameCanvas.randomRange(3, 5);
                item = roll < 20 ? 1 : roll < 60 ? 2 : 4;
                break;
            case 7:
                width = GameCanvas.randomRange(4, 5);
                item = roll < 10 ? 1 : roll < 55 ? 2 : 4;
                break;
            case 8:
                width = GameCanvas.randomRange(4, 6);
                item = roll < 50 ? 2 : 4;
                break;
            case 9:
                width = GameCanvas.randomRange(5, 6);
                item = roll < 25 ? 2 : 4;
                break;
            default:
                width = GameCanvas.randomRange(5, 6);
                item = 4;
                break;
        }
        int start = GameCanvas.randomRange(0, 6 - width);
        int special = -1;
        // A run of item 1 has an even chance to hold one item 2.
        if (item == 1 && rollChance(50)) {
            special = start + GameCanvas.randomRange(0, width - 1);
        }
        for (int slot = start; slot < start + width; slot++) {
            if (slot == special) {
                tiles[index].setTopDigit(slot, 2);
            } else {
                tiles[index].setTopDigit(slot, item);
            }
        }
    }

    /**
     * Tests whether row to lies on the given side of row from, within 70 + margin pixels in x.
     * Left side: from x 200 to x 100 with margin 20 is out of reach, since 200 > 190; to x 150 is
     * in reach.
     */
    private static boolean isReachable(int from, int to, int margin, boolean left) {
        if (left) {
            if (tiles[from].baseX < tiles[to].baseX) {
                return false;
            }
            if (tiles[from].baseX > tiles[to].baseX + 70 + margin) {
                return false;
            }
        } else {
            if (tiles[from].baseX > tiles[to].baseX) {
                return false;
            }
            if (tiles[from].baseX + 70 + margin < tiles[to].baseX) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts items on one side of row index, like fillTile for the side slots. Skipped when the
     * previous row has side items, by the shouldSpawnTile roll, for slots past the look-ahead end,
     * and where the player would not fit beside the row.
     */
    private static void spawnSideTile(int index, boolean left) {
        int prev;
        if ((prev = index - 1) < 0) {
            prev += tiles.length;
        }
        if (tiles[prev] != null && (tiles[prev].leftBits != 0 || tiles[prev].rightBits != 0)) {
            return;
        }
        if (!shouldSpawnTile()) {
            return;
        }
        if (index > (firstTile + rowsVisible + 2) % tiles.length) {
            return;
        }
        // The left side needs baseX of at least player.width; the right side needs baseX + 70 +
        // player.width within 320.
        if (left) {
            if (tiles[index].baseX < player.width) {
                return;
            }
        } else if (tiles[index].baseX + 70 + player.width > 320) {
            return;
        }
        // Only where the next two rows cannot be reached from this side but the third can.
        boolean gapFound = false;
        if (!isReachable(index, (index + 1) % tiles.length, player.width, left)
                && !isReachable(index, (index + 2) % tiles.length, player.width, left)
                && isReachable(index, (index + 3) % tiles.length, player.width, left)) {
            gapFound = true;
        }
        if (!gapFound) {
            return;
        }
        int roll = GameCanvas.randomRange(0, 99);
        int item;
        switch (getScore(true) / 20) {
            case 0:
                item = roll < 80 ? 1 : roll < 90 ? 2 : 4;
                break;
            case 1:
                item = roll < 70 ? 1 : roll < 85 ? 2 : 4;
                break;
            case 2:
                item = roll < 60 ? 1 : roll < 80 ? 2 : 4;
                break;
            case 3:
                item = roll < 50 ? 1 : roll < 75 ? 2 : 4;
                break;
            case 4:
                item = roll < 40 ? 1 : roll < 70 ? 2 : 4;
                break;
            case 5:
                item = roll < 30 ? 1 : roll < 65 ? 2 : 4;
                break;
            case 6:
                item = roll < 20 ? 1 : roll < 60 ? 2 : 4;
                break;
            case 7:
                item = roll < 10 ? 1 : roll < 55 ? 2 : 4;
                break;
            case 8:
                item = roll < 50 ? 2 : 4;
                break;
            case 9:
                item = roll < 25 ? 2 : 4;
                break;
            default:
                item = 4;
                break;
        }
        int special = -1;
        // A run of item 1 may get slot 0 to 4 set to item 2; if that slot lies outside the run
        // nothing changes.
        if (item == 1 && rollChance(50)) {
            special = GameCanvas.randomRange(0, 4);
        }
        // The side is cleared first so only the new run remains.
        if (left) {
            tiles[index].leftBits = 0;
        } else {
            tiles[index].rightBits = 0;
        }
        // Run length grows with the round score: under 20 one or two, under 60 up to three, under
        // 100 up to four, under 180 up to five, then four or five, within five slots. Stage 1
        // always fills all five.
        int count;
        if (getScore(true) / 2 < 10) {
            count = GameCanvas.randomRange(1, 2);
        } else if (getScore(true) / 2 < 30) {
            count = GameCanvas.randomRange(1, 3);
        } else if (getScore(true) / 2 < 50) {
            count = GameCanvas.randomRange(1, 4);
        } else if (getScore(true) / 2 < 90) {
            count = GameCanvas.randomRange(1, 5);
        } else {
            count = GameCanvas.randomRange(4, 5);
        }
        int start = GameCanvas.randomRange(0, 5 - count);
        if (stage == 1) {
            start = 0;
            count = 5;
        }
        for (int slot = start; slot < start + count; slot++) {
            if (slot == special) {
                tiles[index].setSlotValue(slot, 2, left);
            } else {
                tiles[index].setSlotValue(slot, item, left);
            }
        }
    }

    /**
     * Edges are inclusive, so touching rectangles count: (0, 0, 10, 10) and (10, 0, 5, 5) overlap.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 >= x2 && x2 + w2 >= x1 && y1 + h1 >= y2 && y2 + h2 >= y1) {
            return true;
        }
        return false;
    }

    /**
     * True when randomRange(0, 99) returns less than n.
     */
    private static boolean rollChance(int n) {
        if (GameCanvas.randomRange(0, 99) < n) {
            return true;
        }
        return false;
    }

    /**
     * Fills first; the outline is drawn only when its colour differs from the fill.
     */
    private static void drawRoundedBox(int x, int y, int w, int h, int radius, int outlineColor, int fillColor) {
        GameCanvas.graphics.setColor(fillColor);
        GameCanvas.graphics.fillRoundRect(x, y, w, h, radius, radius);
        if (outlineColor == fillColor) return;
        GameCanvas.graphics.setColor(outlineColor);
        GameCanvas.graphics.drawRoundRect(x, y, w, h, radius, radius);
    }

    /**
     * Writes n into numberText, a negative as 0, left-padded with zeros to n2 digits; longer
     * numbers are not cut. (7, 3) gives 007 and (1234, 3) gives 1234. Returns the same string.
     */
    private static String formatNumber(int n, int n2) {
        int i2 = 0;
        if (n < 0) {
            n = 0;
        }
        numberText = "";
        if (n2 > countDigits(n, true)) {
            i2 = 0;
            while (i2 < n2 - countDigits(n, true)) {
                numberText = new StringBuffer().append(numberText).append("0").toString();
                ++i2;
            }
            numberText = new StringBuffer().append(numberText).append(n).toString();
        } else {
            numberText = new StringBuffer().append(numberText).append(n).toString();
        }
        return numberText;
    }

    /**
     * Draws value with at least column digits from a ten-glyph strip; digit d is the cell at d *
     * charW.
     */
    public static void drawNumber(Image sprite, int value, int x, int y, int charW, int charH, int column) {
        formatNumber(value, column);
        for (int i = 0; i < numberText.length(); ++i) {
            int digit = Integer.parseInt(new StringBuffer().append(numberText.charAt(i)).append("").toString());
            MainCanvas.drawClippedImage(sprite, x, y, digit * charW, 0, charW, sprite.getHeight());
            x = x + charW;
        }
    }

    /**
     * Digits of n, with negatives and 0 counted as one digit: 345 gives 3, 0 gives 1.
     */
    public static int countDigits(int n, boolean bl2) {
        if (n < 0) {
            n = 0;
        }
        digitCount = 0;
        digitWork = Math.abs(n);
        while (digitWork > 0) {
            digitWork /= 10;
            ++digitCount;
        }
        if (digitCount == 0) {
            return 1;
        }
        return digitCount;
    }

    /**
     * Draws text with the glyph font, or with the system font and an outline: mode 3 draws the
     * outline colour at all four one-pixel offsets, mode 1 only right and below, other modes none;
     * the text goes on top.
     */
    public static void drawText(String text, int x, int y, int anchor, int color, int outlineColor, byte outlineMode, boolean useGlyphFont) {
        if (useGlyphFont) {
            MainCanvas.glyphFont.draw(GameCanvas.graphics, text, x, y, anchor, color, outlineColor);
            return;
        }
        GameCanvas.graphics.setColor(outlineColor);
        if (outlineMode == 3) {
            GameCanvas.graphics.drawString(text, x - 1, y, anchor);
            GameCanvas.graphics.drawString(text, x, y - 1, anchor);
        }
        if (outlineMode == 3 || outlineMode == 1) {
            GameCanvas.graphics.drawString(text, x + 1, y, anchor);
            GameCanvas.graphics.drawString(text, x, y + 1, anchor);
        }
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, x, y, anchor);
    }

    /**
     * Creates a 30 x 30 tile of one colour with the given alpha; indices past the array are
     * ignored.
     */
    public static void setOverlayImage(int idx, int color, int alpha) {
        if (idx >= overlayImages.length) {
            return;
        }
        overlayImages[idx] = ImageFactory.createAlphaImage(30, 30, color, color, alpha, true);
    }

    /**
     * Covers the region with overlay tile imgIdx inside a clip; the loops run one past the counts
     * and the clip trims the extra tiles. A missing tile draws nothing. For 320 x 240 with
     * 30-pixel tiles the counts are 11 and 8, and 12 by 9 tiles are drawn.
     */
    protected static void drawTiledOverlay(int imgIdx, int x, int y, int regionW, int regionH) {
        if (imgIdx >= overlayImages.length) {
            return;
        }
        if (overlayImages[imgIdx] == null) {
            new StringBuffer().append("\u534a\u900f\u660e\u56fe\u7247").append(imgIdx).append("=null").toString();
            return;
        }
        GameCanvas.graphics.setClip(x, y, regionW, regionH);
        int colCount = regionW / overlayImages[imgIdx].getWidth();
        if (colCount * overlayImages[imgIdx].getWidth() < regionW) {
            ++colCount;
        }
        int rowCount = regionH / overlayImages[imgIdx].getHeight();
        if (rowCount * overlayImages[imgIdx].getHeight() < regionH) {
            ++rowCount;
        }
        int col = 0;
        while (col <= colCount) {
            for (int row = 0; row <= rowCount; ++row) {
                GameCanvas.graphics.drawImage(overlayImages[imgIdx], x + overlayImages[imgIdx].getWidth() * col, y + overlayImages[imgIdx].getHeight() * row, 20);
            }
            ++col;
        }
        GameCanvas.graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Same tiling as drawTiledOverlay for any image; null draws nothing.
     */
    protected static void drawTiledImage(Image img, int x0, int y0, int widthLimit, int heightLimit) {
        if (img == null) {
            return;
        }
        GameCanvas.graphics.setClip(x0, y0, widthLimit, heightLimit);
        int tilesX = widthLimit / img.getWidth();
        if (tilesX * img.getWidth() < widthLimit) {
            ++tilesX;
        }
        int tilesY = heightLimit / img.getHeight();
        if (tilesY * img.getHeight() < heightLimit) {
            ++tilesY;
        }
        int col = 0;
        while (col <= tilesX) {
            for (int row = 0; row <= tilesY; ++row) {
                GameCanvas.graphics.drawImage(img, x0 + img.getWidth() * col, y0 + img.getHeight() * row, 20);
            }
            ++col;
        }
        GameCanvas.graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Plain text: glyph font with no outline, or system font in one colour.
     */
    public static void drawPlainText(String text, int x, int y, int anchor, int color, boolean useGlyphFont) {
        if (useGlyphFont) {
            MainCanvas.glyphFont.draw(GameCanvas.graphics, text, x, y, anchor, color, -1);
            return;
        }
        GameCanvas.graphics.setColor(color);
        GameCanvas.graphics.drawString(text, x, y, anchor);
    }

    /**
     * Scroll bar at x 307 from y 65: a track n5 tall and a thumb a fifth of it at i fifths down.
     * n5 100 and i 2 put the thumb at y 107, 17 tall.
     */
    public static void drawScrollBar(int i, int i2, int n3, int n4, int n5, int n6) {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(307, 65, 5, n5);
        GameCanvas.graphics.setColor(16777215);
        GameCanvas.graphics.fillRect(307, 65 + n5 * i / 5 + 2, 5, n5 / 5 - 3);
    }

    /**
     * Vertical gauge filled from the bottom in proportion charge / capacity, with a frame and end
     * caps. The fill colour changes once charge is a quarter of capacity or less. Height 61,
     * capacity 100, charge 30: the fill starts 1 + 70 * 60 / 100 = 43 below y and is 18 tall.
     */
    private static void drawVerticalGauge(int x, int y, int height, int capacity, int charge) {
        if (charge > 0 && capacity > 0) {
            GameCanvas.graphics.setColor(capacity / charge >= 4 ? 16127525 : 16579328);
            GameCanvas.graphics.fillRect(x, y + 1 + (capacity - charge) * (height - 1) / capacity, 4, (height - 1) * charge / capacity);
        }
        GameCanvas.graphics.setColor(354513);
        GameCanvas.graphics.drawRect(x, y + 1, 4, height - 2);
        GameCanvas.graphics.drawLine(x + 1, y, x + 3, y);
        GameCanvas.graphics.drawLine(x + 1, y + height, x + 3, y + height);
    }

    /**
     * Draws a bar at x 11, y 231, width - 1 pixels long, with an outline and two end strokes.
     */
    public static void drawSliderTrack(int startX, int startY, int width, int r3, int n4) {
        GameCanvas.graphics.setColor(16579328);
        GameCanvas.graphics.fillRect(11, 231, width - 1, 4);
        GameCanvas.graphics.setColor(354513);
        GameCanvas.graphics.drawRect(11, 231, width - 2, 4);
        GameCanvas.graphics.drawLine(10, 232, 10, 234);
        GameCanvas.graphics.drawLine(width + 10, 234, 14, 234);
    }

    public static int textWidth(String s) {
        return GameCanvas.font.stringWidth(s);
    }

    /**
     * Index of a one-character string in colorTags, or -1.
     */
    private static int colorTagIndex(String s) {
        int j;
        j = 0;
        while (j < colorTags.length) {
            if (s.equals(colorTags[j])) {
                return j;
            }
            ++j;
        }
        return -1;
    }

    /**
     * Counts tag characters: a@b@c# gives 3.
     */
    public static int countColorTags(String s) {
        int i = 0;
        int count = 0;
        while (i < s.length()) {
            if (colorTagIndex(s.substring(i, i + 1)) > -1) {
                ++count;
            }
            ++i;
        }
        return count;
    }

    /**
     * Tag index of the last tag character, searching from the end: a@b# gives 1, for #.
     */
    public static int lastColorTagIndex(String s) {
        int i = s.length() - 1;
        while (i >= 0) {
            if (colorTagIndex(s.substring(i, i + 1)) > -1) {
                return colorTagIndex(s.substring(i, i + 1));
            }
            --i;
        }
        return -1;
    }

    /**
     * True on MainCanvas screens 3 and 16 or on this class's screens 3 and 8, where
     * drawColoredText prints # and @ as plain characters.
     */
    public static boolean isShowingDialog() {
        if (MainCanvas.screenId != 3 && MainCanvas.screenId != 16 && !(screenId == 8 || screenId == 3)) {
            return false;
        }
        return true;
    }

    /**
     * Draws s in runs between tag characters. A tag switches to its colour, or back to color if
     * that colour is already active; each run is drawn and x moves by its width, and the last
     * character is drawn alone. For ab@cd: ab in color, c in the tag colour, then d in the tag
     * colour.
     */
    public static void drawColoredText(String s, int x, int y, int color, int anchor, byte style, boolean flag) {
        textColor = color;
        for (int start = 0; start < s.length(); start++) {
            boolean segmentDrawn = false;
            String currentCh = s.substring(start, start + 1);
            boolean isTag = false;
            for (int tagIdx = 0; tagIdx < colorTags.length; tagIdx++) {
                if (!currentCh.equals(colorTags[tagIdx])) {
                    continue;
                }
                // On text screens "#" and "@" are printed as plain characters.
                if (!(isShowingDialog() && (colorTags[tagIdx].equals("#") || colorTags[tagIdx].equals("@")))) {
                    if (textColor == colorValues[tagIdx]) {
                        textColor = color;
                    } else {
                        textColor = colorValues[tagIdx];
                    }
                    isTag = true;
                }
                break;
            }
            if (!isTag) {
                if (start == s.length() - 1) {
                    // Style 2 draws no outline; other styles use a shadow colour that changes
                    // while a payment question is open.
                    int sdwC = style == 2 ? -1 : (paymentPending ? 2641048 : 4011857);
                    drawText(s.substring(start, start + 1), x, y, 20, textColor, sdwC, style, false);
                    return;
                }
                // Looks ahead to the next tag character or the last character; start jumps to just
                // before end so the outer loop resumes there.
                for (int end = start + 1; end < s.length(); end++) {
                    for (int hit = 0; hit < colorTags.length; hit++) {
                        if (s.substring(end, end + 1).equals(colorTags[hit]) || end == s.length() - 1) {
                            segmentDrawn = true;
                            int sdwC = style == 2 ? -1 : (paymentPending ? 2641048 : 4011857);
                            drawText(s.substring(start, end), x, y, 20, textColor, sdwC, style, false);
                            String segment = s.substring(start, end);
                            x += GameCanvas.font.stringWidth(segment);
                            start = end - 1;
                            break;
                        }
                    }
                    if (segmentDrawn) break;
                }
            }
        }
    }

    /**
     * Arrow at x 6, bobbing one pixel every two calls; state gives the y.
     */
    public static void drawArrowLeft(int i, int state, boolean bl2) {
        ++arrowTickA;
        GameCanvas.drawSprite(MainCanvas.fpSprite.getImage(20), 6 - arrowTickA / 2 % 2, state, 5);
    }

    /**
     * Arrow at x i, bobbing one pixel outward every two calls; n2 gives the y.
     */
    public static void drawArrowRight(int i, int n2, boolean bl2) {
        ++arrowTickB;
        GameCanvas.drawSprite(MainCanvas.fpSprite.getImage(20), i + arrowTickB / 2 % 2, n2, 6);
    }

    /**
     * Wraps text to width with TextView.computeWordBreaks and draws each line lineHeight apart;
     * returns the line count, also kept in lastLineCount. The glyph font gets 72 extra pixels of
     * width; the system font gets a four-way outline when outlineColor is 0 or more.
     */
    public static int drawWrapped(String text, int x, int y, int width, int lineHeight, int color, int outlineColor, boolean useGlyphFont) {
        GameCanvas.graphics.setColor(color);
        if (useGlyphFont) {
            width += 72;
        }
        byte[] brks = TextView.computeWordBreaks(text, width, 6);
        int charOffset = 0;
        int lineY = y;
        lastLineCount = 0;
        int line = 1;
        while (line <= brks[0]) {
            if (useGlyphFont) {
                MainCanvas.glyphFont.draw(GameCanvas.graphics, text.substring(charOffset, charOffset + brks[line]), x, lineY, 20, color, outlineColor);
            } else {
                if (outlineColor >= 0) {
                    GameCanvas.graphics.setColor(outlineColor);
                    GameCanvas.graphics.drawSubstring(text, charOffset, brks[line], x + 1, lineY, 20);
                    GameCanvas.graphics.drawSubstring(text, charOffset, brks[line], x - 1, lineY, 20);
                    GameCanvas.graphics.drawSubstring(text, charOffset, brks[line], x, lineY + 1, 20);
                    GameCanvas.graphics.drawSubstring(text, charOffset, brks[line], x, lineY - 1, 20);
                }
                GameCanvas.graphics.setColor(color);
                GameCanvas.graphics.drawSubstring(text, charOffset, brks[line], x, lineY, 20);
            }
            lineY += lineHeight;
            ++lastLineCount;
            charOffset += brks[line];
            ++line;
        }
        return lastLineCount;
    }

    /**
     * Button strip: capLeft at x and again at x + width through GameCanvas.drawSpriteAligned, with
     * fill tiles clipped between. Width 72 with 10-pixel caps and 8-pixel fill: (72 - 20) / 8 + 1
     * = 7 tiles over 52 pixels.
     */
    public static void drawBanner(int x, int y, int width, Image capLeft, Image fill) {
        GameCanvas.graphics.setClip(x + capLeft.getWidth(), 0, width - (capLeft.getWidth() << 1), 240);
        int fillCount = (width - (capLeft.getWidth() << 1)) / fill.getWidth() + 1;
        int i = 0;
        while (i < fillCount) {
            GameCanvas.graphics.drawImage(fill, x + capLeft.getWidth() + fill.getWidth() * i, y, 20);
            ++i;
        }
        GameCanvas.graphics.setClip(0, 0, 320, 240);
        GameCanvas.graphics.drawImage(capLeft, x, y, 20);
        GameCanvas.drawSpriteAligned(capLeft, x + width, y, 24);
    }

    /**
     * Draws s at (20, 62); when wider than maxWidth it is clipped and moves 4 pixels per call
     * toward its end and back. A new string starts again from the left.
     */
    public static void drawMarquee(String s, int x, int y, int anchor, int color, int outlineColor, int maxWidth, boolean flagA, boolean flagB) {
        if (s == null) {
            return;
        }
        if (s.length() < 1) {
            return;
        }
        if ((marqueeWidth = GameCanvas.font.stringWidth(s)) > maxWidth) {
            if (!s.equals(marqueeText)) {
                marqueeText = s;
                marqueeOffset = 0;
                marqueeReverse = false;
            }
            GameCanvas.graphics.setClip(20, 62, maxWidth, 22);
            drawText(s, 20 - (marqueeOffset << 2), 62, 20, color, outlineColor, (byte) 3, false);
            GameCanvas.graphics.setClip(0, 0, 320, 240);
            // Scroll back and forth between both ends of the text.
            if (marqueeReverse) {
                if (--marqueeOffset < 0) {
                    marqueeReverse = !marqueeReverse;
                    return;
                }
            } else if (++marqueeOffset << 2 > marqueeWidth - maxWidth) {
                marqueeReverse = !marqueeReverse;
            }
            return;
        }
        drawText(s, 20, 62, 20, color, outlineColor, (byte) 3, false);
    }

    /**
     * Draws every other 5-pixel step as a dash, starting from x 30: length 260 gives 52 steps and
     * 26 dashes.
     */
    private static void drawDashLine(int x, int y, int length, int color) {
        GameCanvas.graphics.setColor(color);
        int i = 0;
        while (i < length / 5) {
            if (i % 2 != 0) {
                GameCanvas.graphics.drawLine(30 + i * 5, y, 30 + 5 * (i + 1), y);
            }
            ++i;
        }
    }

}
