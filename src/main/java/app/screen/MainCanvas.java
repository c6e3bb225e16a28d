/*
 * Drives the game's top-level screens from one per-frame call, paintFrame, which switches on
 * screenId. The screens are the title intro, the main menu, loading, gameplay, options, the skill
 * list, ranking, two text pages, and a page that cycles three game previews and opens a link for
 * the chosen one. Screen changes take two steps: requestScreen only records a pending id, and
 * processPendingScreen then tears down the old screen's images, music and text and sets up the new
 * one. A single modal dialog is shared by all screens: showDialog opens it, updateDialog animates
 * and draws it, and closeDialog starts it closing. When the closing animation ends, updateDialog
 * applies the answer according to the current screen. Most state is static and is shared with
 * GameScreen, GameCanvas and GameConfig, and the class also runs looped music, sound effects and
 * SMS payment through SmsSender.
 */
package app.screen;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.config.GameConfig;
import lib.core.graphics.BinArchive;
import lib.core.graphics.ImageFactory;
import lib.core.service.DisplayPanel;
import lib.core.service.Screen;
import lib.core.service.SmsSender;
import lib.core.service.SmsSenderImpl;
import lib.core.text.FontLoader;
import app.view.Action;
import app.view.GameCanvas;
import lib.core.ui.Popup;
import lib.core.ui.Sound;
import app.view.TextView;
import style.fill.Gradient;

/**
 * Serves as the callback target for the rank screen, the SMS sender and popups through execute,
 * onSmsResult, enterMenu and similar methods. Most fields are static and many are public, so their
 * values persist for the whole run rather than per instance.
 */
public final class MainCanvas implements Screen, Action, MenuController {

	/**
	 * Indexes into bgmNames for playBgmTrack. The seven values 0..6 follow that array's order, so
	 * a new track needs a name at the matching position.
	 */
	static final int BGM_BACK1 = 0;
	static final int BGM_BACK2 = 1;
	static final int BGM_BACK3 = 2;
	static final int BGM_WAR = 3;
	static final int BGM_TITLE = 4;
	static final int BGM_SKILLOPT = 5;
	static final int BGM_BACKALL = 6;
	/**
	 * Indexes into sfxNames, and into the preloaded bgmPlayers array, for playSfx. The fifteen
	 * values 0..14 follow the array order.
	 */
	static final int SE_THORN = 0;
	static final int SE_THORN_DOWN = 1;
	static final int SE_A_HP = 2;
	static final int SE_CRAWLER = 3;
	static final int SE_SPRING = 4;
	static final int SE_BOARD = 5;
	static final int SE_FLAP = 6;
	static final int SE_SKILL = 7;
	static final int SE_DIE = 8;
	static final int SE_TIP = 9;
	static final int SE_OK = 10;
	static final int SE_CHOOSE = 11;
	static final int SE_STUDY_LVUP = 12;
	static final int SE_EQUIP = 13;
	static final int SE_GET_MEDAL = 14;

	public static int gameMode; // 1: enhance mode, 2: challenge mode
	public static RankingScreen rankingScreen;
	private static BinArchive moreGameSprite;
	private GameState gameState;
	GameScreen gameScreen;
	/**
	 * Active screen id read by paintFrame: 0 title intro, 2 main menu, 3 and 16 text pages, 6
	 * gameplay, 8 loading, 9 options, 17 skill list, 19 ranking, 125 link page. It is normally set
	 * by processPendingScreen, but enterBattle, enterMenu and resumeGame write it directly and
	 * skip all setup.
	 */
	public static int screenId;
	/**
	 * Id queued by requestScreen, or -1 when none is queued. processPendingScreen consumes it and
	 * resets it to -1, so when several requests are made in one frame only the last is used.
	 */
	private static int pendingScreenId = -1;
	public static int prevScreenId = -1;
	/**
	 * Frames since the last full screen setup. processPendingScreen zeroes it, and paintLoading
	 * counts it to 21 to time the loading screen.
	 */
	public static int frameCount;
	/**
	 * Grows each frame on the link page and drives the cell reveal over the game preview. It goes
	 * back to 0 whenever the previewed game changes.
	 */
	public static int wobbleOffset;
	public static BinArchive playerSprite;
	public static BinArchive fpSprite;
	public static BinArchive textArchive;
	private static BinArchive titleSprite;
	public static FontLoader glyphFont;
	/**
	 * Clip names indexed by the SE_ constants. One-shot playback builds a new Sound from a name
	 * here on every call.
	 */
	private static String[] sfxNames = { "thorn", "thorn_down", "a_hp",
			"crawler", "spring", "board", "flap", "skill", "die", "tip", "ok",
			"choose", "study_lvup", "equip", "get_medal" };
	private static String[] bgmNames = { "back1", "back2", "back3", "war",
			"title", "skill_opt", "back_all" };
	/**
	 * Reusable effect players, one per sfxNames entry, filled by loadSoundEffects and played by
	 * playSfx when oneShot is false. A slot whose Sound failed to load stays null and is skipped.
	 * The array itself is null until loadSoundEffects has run.
	 */
	private static Sound[] bgmPlayers;
	/**
	 * Track remembered by pauseSound so that resumeSound and resumeGame can restart it. An empty
	 * string means nothing was looping.
	 */
	private static String curSoundFile = "";
	private static Sound bgmPlayer;
	/**
	 * Name of the track now looping, or empty. playLoopSound compares against it to avoid
	 * restarting the same music, and stopLoopSound clears it.
	 */
	private static String curLoopSound = "";
	private static Sound sfxPlayer;
	/**
	 * In the code here only the value 0 matters, and it silences playSfx. Looping music is gated
	 * on GameCanvas.volumePercent instead.
	 */
	public static int soundVolume = 255;
	/**
	 * When false, the next processPendingScreen only swaps the ids and skips teardown and setup.
	 * requestScreen sets it back to true on every call.
	 */
	private static boolean needsReset = true;
	public static boolean rankingDialogOpen;
	public static boolean hintShown;
	private static boolean showBackdrop = true;
	/**
	 * Passed to drawCheckerFill as the cell size of the pre-flash checkerboard backdrop.
	 */
	private static int backdropAlpha = 40;
	/**
	 * Size of the large white ellipse drawn by drawSpotlight type 1 behind the logo.
	 */
	private static final int ARC_WIDTH;
	private static final int ARC_HEIGHT;
	private static Image env2;
	private static Image env1;
	/**
	 * Intro anchor points. LIGHT is the sliding prop at (160,120), LIGHT2 is a second prop at x
	 * 274 and 30 px lower, and LOGO is the large ellipse at (160,200).
	 */
	private static final int LIGHT_X;
	private static final int LIGHT_Y;
	private static final int LIGHT2_X;
	private static final int LIGHT2_Y;
	private static final int LOGO_X;
	private static final int LOGO_Y;
	/**
	 * Intro stage flags and counters. Each show flag turns on when the previous stage's counter
	 * passes its threshold in paintFrame case 0. The counters then pick frames and offsets in the
	 * draw helpers.
	 */
	private static boolean showLanding;
	private static boolean showGirl;
	private static boolean showLogo;
	private static int titleTick;
	private static int landingTick;
	/**
	 * drawLanding slides its first image in over logoSteps ticks. It then steps the second image
	 * through logoStepsMax - logoSteps frame widths.
	 */
	private static int logoSteps;
	private static int logoStepsMax;
	private static int girlFrame;
	private static int girlTick;
	/**
	 * Step of the logo drop. drawLogo moves the logo down LOGO_DROP_Y / 3 px per step until it
	 * rests at LOGO_DROP_Y.
	 */
	private static int logoDrop;
	private static int logoDropTick;
	private static final int LOGO_DROP_Y;
	private static boolean showMascot;
	private static int mascotStep;
	/**
	 * The mascot slides in from x 320 to MASCOT_X. MASCOT_Y is 77 px above the logo's resting
	 * line.
	 */
	private static final int MASCOT_X;
	private static final int MASCOT_Y;
	private static int mascotTick;
	private static int spotTick;
	private static boolean showSpinner;
	/**
	 * Frame counter of the white flash. Values below 3 also select the pre-flash look, with the
	 * checkerboard backdrop and white spotlights.
	 */
	private static boolean showFlash;
	private static int flashFrame;
	private static boolean showLogoLine;
	/**
	 * Indexes LOGO_LINE_SEGMENTS, one segment per frame, and then counts five more frames for the
	 * end marker.
	 */
	private static int logoLineStep;
	/**
	 * Segments {x1, y1, x2, y2} relative to the logo's top-left corner, traced one per frame after
	 * the mascot arrives. The last segment's end point anchors the marker animation.
	 */
	private static final int[][] LOGO_LINE_SEGMENTS;
	private static int promptBlinkTick;
	/**
	 * Set once the trace and its marker have finished, which switches the text of the blinking
	 * prompt.
	 */
	private static boolean introDone;
	/**
	 * Skill-screen dialog flags. Each records which dialog is open so that updateDialog knows what
	 * a closing dialog meant. While any of them is set, paintSkillScreen draws the question
	 * overlay and key handling is routed to dialog handling.
	 */
	private static boolean unlockNoticeShown;
	/**
	 * Skill whose level and reward bit are granted when the current unlock notice closes.
	 */
	private static int unlockedSkillIndex;
	private static String priceText;
	private static boolean notifyFlag;
	private static boolean unlockPending;
	private static boolean equipMenuOpen;
	private static boolean learnPending;
	private static boolean upgradePending;
	private static boolean learnDone;
	private static boolean unlockMenuOpen;
	/**
	 * Horizontal distance between the two group tabs on the skill screen.
	 */
	private static int slotSpacing;
	/**
	 * visibleRows is how many of the 5 skill rows show at once, and rowGap spreads the leftover
	 * height between them. Both are derived from Metrics.contentHeight in the static block.
	 */
	private static final int rowsFit;
	private static final int rowsCapped;
	public static final int visibleRows;
	public static final int rowGap;
	/**
	 * Selected group (0 or 1) and row (0..4) on the skill screen. The skill index used throughout
	 * is groupIndex * 5 + itemIndex.
	 */
	private static int groupIndex;
	private static int itemIndex;
	/**
	 * First visible skill row, kept within 0..5 - visibleRows. Choosing menu item 1 also resets
	 * it.
	 */
	public static int scrollOffset;
	private static String willingText;
	static int frameTick;
	private static int blinkPhase;
	/**
	 * Choice codes of the open skill menu, used as indexes into choiceLabels: 0 equip, 1 learn, 2
	 * upgrade, 3 unlock, as openSkillMenu and updateDialog treat them. Only the first choiceCount
	 * slots are valid, and the rest hold -1.
	 */
	private static int[] selectionChoices;
	private static String[] choiceLabels;
	private static int choiceCount;
	/**
	 * Text sheets read from textArchive. scoreComments comes from entry 16 at load time.
	 * effectTextB (entry 20) and effectTextA (entry 21) exist while the skill screen is up and are
	 * indexed as skill * 5 + level.
	 */
	public static TextView scoreComments;
	private static TextView effectTextA;
	private static TextView effectTextB;
	/**
	 * Cycles 0..3 while a row is selected; the cursor overlay shows on phases 2 and 3.
	 */
	private static int cursorPhase;
	private static String loadingText;
	/**
	 * The main menu shows 4 of its 9 items at a time, starting at y MENU_TOP with 28 px per item.
	 */
	private static final int visibleRowCount;
	private static final int MENU_TOP;
	private static int arrowTick;
	/**
	 * menuIndex is the highlighted menu item (0..8), and itemScroll is the first item shown.
	 */
	private static int menuIndex;
	private static int itemScroll;
	/**
	 * introTick restarts at 0 on a cursor move and introTick2 restarts on confirm. paintMenu
	 * counts each back up to 3, so the cursor and the chosen item blink for three frames.
	 */
	private static int introTick;
	private static int introTick2;
	/**
	 * Frames spent on the main menu. Items slide in five frames apart, and isMenuReady holds off
	 * input until this passes 20.
	 */
	private static int menuTick;
	/**
	 * Sparkle bursts drawn since the last reset; drawSparkles stops drawing at 3.
	 */
	private int rainCount;
	/**
	 * While set on the menu or the link page, keys only close the dialog. It is cleared when that
	 * dialog finishes closing on those screens.
	 */
	private static boolean dialogBlocking;
	/**
	 * Vertical shift applied to the title scene when paintMenu redraws it behind the menu.
	 */
	private static final int INTRO_LOGO_OFFSET_Y;
	/**
	 * Mascot shake after a menu key. confirmTimer counts the frames up to confirmDuration.
	 */
	private static boolean confirmFlash;
	private static int confirmTimer;
	private static int confirmDuration;
	/**
	 * Set when confirm is pressed. The selected action runs on a later frame with no menu key,
	 * once introTick2 has reached 3 again.
	 */
	private static boolean selectPressed;
	public static int rankType;
	public static Gradient[] colorStyles;
	/**
	 * Wrapped text of the open dialog, or null when the caller draws its own content inside the
	 * box.
	 */
	private static String[] dialogLines;
	public static String[] messageLines;
	/**
	 * Scratch list for splitText. It is created at the start of each call and set back to null at
	 * the end.
	 */
	private static Vector lineBuffer;
	/**
	 * Dialog phase: 0 opening, 2 open, 1 closing. updateDialog advances it.
	 */
	private static byte dialogState;
	private static int dialogTimer;
	private static int dialogGrow;
	private static boolean dialogNoticeShown;
	/**
	 * Highlighted dialog option. It is -1 after a cancel, is forced to 1 by confirm in two-button
	 * dialogs, and goes back to 0 after every close.
	 */
	private static int dialogChoice;
	/**
	 * dialogY is the box's vertical centre. dialogWidth and dialogHeight are half-extents around x
	 * 160 and dialogY, which is why dialogLeftX is 160 - dialogWidth.
	 */
	private static int dialogY;
	private static int dialogLeftX;
	private static int dialogButtonType;
	private static int dialogStepH;
	private static int dialogStepW;
	private static int dialogWidth;
	private static int dialogHeight;
	private static boolean dialogReady;
	/**
	 * Tile images for the dialog box and the full-screen dim, created on the first fadeDialog
	 * call.
	 */
	private static Image border2;
	private static Image border;
	public static RankScreen rankScreen;
	/**
	 * Created once in switchScene phase 2. sendSms reads getType() to choose which SMS table and
	 * call to use.
	 */
	public static SmsSender smsSender;
	private static final String[] smsCodes;
	private static final String[] smsPorts;
	private static final String[] smsNumbers;
	/**
	 * Link page state. cartoonIndex 1..3 picks the previewed game, scrollX is the banner's x
	 * position, and cartoonFlipped marks a visit from menu item 8, which makes the back key end
	 * the app.
	 */
	private int cartoonIndex;
	private int tapCount;
	private int scrollX;
	private boolean cartoonFlipped;
	/**
	 * Three lines of text per game; row cartoonIndex - 1 is shown.
	 */
	private String[][] cartoonTexts;
	/**
	 * Bounds of the frame around the preview, 3 px outside it, and the spark trail that runs
	 * around that frame.
	 */
	private int flyLeft;
	private int flyTop;
	private int flyRight;
	private int flyBottom;
	private int[][] flyPath;
	private int flyDx;
	private int flyDy;
	/**
	 * bobPhase cycles 0..3 so that bobbing images switch every two frames. bobTick counts the link
	 * page's opening steps up to 20.
	 */
	private int bobPhase;
	private int bobTick;

	static {
		// Runs once at class load. Because it calls GameCanvas.font and reads
		// Metrics.contentHeight, both must be ready before this class is first used.
		ARC_WIDTH = 480;
		ARC_HEIGHT = 120;
		LIGHT_X = 160;
		LIGHT_Y = 120;
		LIGHT2_X = 274;
		LIGHT2_Y = LIGHT_Y + 30;
		LOGO_X = 160;
		LOGO_Y = 200;
		logoSteps = 3;
		logoStepsMax = 6;
		LOGO_DROP_Y = 125;
		MASCOT_X = 156;
		MASCOT_Y = LOGO_DROP_Y - 77;
		LOGO_LINE_SEGMENTS = new int[][] { { 3, 48, 48, 48 }, { 48, 48, 76, 48 },
				{ 79, 47, 91, 21 }, { 87, 29, 100, 3 }, { 107, 14, 110, 37 },
				{ 113, 41, 141, 41 }, { 141, 41, 173, 41 },
				{ 174, 40, 178, 16 } };
		slotSpacing = 150;
		// number of skill rows that fit into the list area, clamped to 1..5
		rowsFit = (Metrics.contentHeight - 35 - 65) / 27 + 1;
		rowsCapped = rowsFit > 5 ? 5 : rowsFit;
		visibleRows = rowsCapped < 1 ? 1 : rowsCapped;
		// Worked example: with a contentHeight of 160 the list area is 60 px, so rowsFit is 60 /
		// 27 + 1 = 3 and rowGap is (60 - 54) / 2 = 3. With a single row the divisor becomes 2 - 1,
		// so that row gets all the leftover height and nothing divides by zero.
		rowGap = 0 + (Metrics.contentHeight - 35 - 65 - 27 * (visibleRows - 1))
				/ ((visibleRows <= 1 ? 2 : visibleRows) - 1);
		// Four slots, one for each kind of choice openSkillMenu can add.
		selectionChoices = new int[4];
		choiceLabels = new String[] { "\u88c5\u5907", "\u5b66\u4e60",
				"\u5347\u7ea7", "\u89e3\u9501" };
		choiceCount = 0;
		visibleRowCount = 4;
		MENU_TOP = 50;
		String[] menuNames = { "\u6311\u6218100\u5c42",
				"\u6e38\u620f\u8bbe\u7f6e", "QQ\u6e38\u620f\u4e2d\u5fc3",
				"\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f" };
		menuTick = 0;
		INTRO_LOGO_OFFSET_Y = 28;
		confirmDuration = 5;
		rankType = 0;
		// Eleven public fill styles, indexed by position. The colours are 24-bit RGB ints.
		colorStyles = new Gradient[] {
				new Gradient(new int[] { 0 }, new int[] { 16711680 }),
				new Gradient(new int[] { 0 }, new int[] { 16777215 }),
				new Gradient(new int[] { 0 }, new int[] { 16374072 }),
				new Gradient(new int[] { 5948 }, new int[] { 16193061 }),
				new Gradient(16777215), new Gradient(0),
				new Gradient(16711680),
				new Gradient(new int[] { 10812, 4892 }, new int[] { 4194424, 1900854 }),
				new Gradient(new int[] { 10812, 4892 }, new int[] { 7209472, 2098176 }),
				new Gradient(new int[] { 10812, 4892 }, new int[] { 5719296, 2233344 }),
				new Gradient(new int[] { 10812, 4892 }, new int[] { 10812, 4892 }) };
		dialogLines = null;
		messageLines = null;
		lineBuffer = null;
		// Starting half-width; clampDialogX lowers any value of 159 or more to 158.
		dialogWidth = 159;
		GameCanvas.font.stringWidth("\u6b63");
		// SMS tables indexed by GameScreen.paymentStep in sendSms. smsCodes and smsPorts are used
		// for sender type 0, and smsNumbers for type 1.
		smsCodes = new String[] { "01", "03", "02" };
		smsPorts = new String[] { "01", "02", "03" };
		smsNumbers = new String[] { "YX,<APP_ID>,1,<SIGN>,<CHANNEL_ID>",
				"YX,<APP_ID>,2,<SIGN>,<CHANNEL_ID>",
				"YX,<APP_ID>,3,<SIGN>,<CHANNEL_ID>" };
	}

	/**
	 * Draws a string with a one-pixel outline. The string is drawn four times in outlineColor,
	 * offset left, right, up and down, then once on top in mainColor. The outline passes are
	 * skipped when the two colours match, and null text draws nothing.
	 */
	public static void drawOutlinedText(String toDraw, int xPos, int yPos,
			int anchor, int mainColor, int outlineColor) {
		if (toDraw == null) {
			return;
		}
		if (outlineColor != mainColor) {
			GameCanvas.graphics.setColor(outlineColor);
			GameCanvas.graphics.drawString(toDraw, xPos - 1, yPos, anchor);
			GameCanvas.graphics.drawString(toDraw, xPos + 1, yPos, anchor);
			GameCanvas.graphics.drawString(toDraw, xPos, yPos - 1, anchor);
			GameCanvas.graphics.drawString(toDraw, xPos, yPos + 1, anchor);
		}
		GameCanvas.graphics.setColor(mainColor);
		GameCanvas.graphics.drawString(toDraw, xPos, yPos, anchor);
	}

	/**
	 * Sets screenId to -1 so that the first processPendingScreen matches no teardown case. Creates
	 * the GameState that is told about every screen change and painted every frame. Loading is
	 * left to switchScene.
	 */
	public MainCanvas(GameCanvas owner) {
		String[] keyNames = { "0", "1", "2", "3", "4", "5", "6", "7", "8",
				"9", "*", "#", "s1", "s2", "s3", "\u5de6", "\u53f3", "\u4e0a",
				"\u4e0b" };
		String[] debugItems = { "\u56fe\u7247\u7ffb\u8f6c",
				"\u952e\u503c\u6d4b\u8bd5", "Tip\u6d4b\u8bd5",
				"Text\u6d4b\u8bd5", "\u8bd5\u73a9\u6fc0\u6d3b",
				"\u66f4\u591a\u6e38\u620f", "\u9000\u51fa\u6e38\u620f" };
		rainCount = 4;
		int[] horizontalAnchors = { 4, 1, 8 };
		int[] verticalAnchors = { 16, 2, 32 };
		String[] horizontalNames = { "LEFT", "HCENTER", "RIGHT" };
		String[] verticalNames = { "TOP", "VCENTER", "BOTTOM" };
		int[] transforms = { 0, 5, 3, 6, 2, 7, 1, 4 };
		String[] transformNames = { "NONE", "ROT90", "ROT180", "ROT270",
				"MIRROR", "MIRROR_90", "MIRROR_180", "MIRROR_270" };
		new StringBuffer()
				.append("\u8bd5\u73a9\u7ed3\u675f\u3002\u83b7\u5f97\u300a\u660e\u661f\u62d6\u62c9\u673a\uff08\u5347\u7ea7\uff092011\u65b0\u7248\u300b\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528")
				.append(12)
				.append("\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP \u8054\u7f51\uff0c\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39)\uff01")
				.toString();
		new StringBuffer()
				.append("\u5c0a\u656c\u7684\u5ba2\u6237\uff0c\u60a8\u5373\u5c06\u8d2d\u4e70\uff1a\n\u6e38\u620f\u540d\u79f0\uff1a\u660e\u661f\u62d6\u62c9\u673a\uff08\u5347\u7ea7\uff092011\u65b0\u7248\n\u670d\u52a1\u63d0\u4f9b\u5546\uff1a\u661f\u6cb3\u6e38\u620f\n\n\u8d44\u8d39\u8bf4\u660e\uff1a")
				.append(12)
				.append("\u5143\n\n\u70b9\u51fb\u201c\u786e\u8ba4\u201d\u6309\u94ae\u786e\u8ba4\u8d2d\u4e70\u3002\n\u4e2d\u56fd\u79fb\u52a8")
				.toString();
		cartoonIndex = 1;
		tapCount = 0;
		scrollX = 286;
		cartoonFlipped = false;
		cartoonTexts = new String[][] {
				{ "\u9ec4\u91d1\u3001\u94bb\u77f3\u3001\u5b9d",
						"\u7269\uff0c\u8fd8\u6709\u9753\u4e3d\u7f8e",
						"\u5973\uff0c\u968f\u4fbf\u6293\u5662\uff01" },
				{ "\u5b98\u65b9\u72ec\u5bb6\u6388\u6743\uff01",
						"\u65e0\u654c\u53d8\u8eab\u7cfb\u7edf\uff01",
						"\u8d85\u957f\u6e38\u620f\u65f6\u95f4\uff01" },
				{ "\u662f\u7537\u4eba\u5c31\u522b\u8717\u5c45",
						"\u662f\u7537\u4eba\u5c31\u7ed9\u5979\u5efa",
						"\u5927\u697c\u7b51\u7231\u5de2\uff01" } };
		flyLeft = 0;
		flyTop = 0;
		flyRight = 0;
		flyBottom = 0;
		flyDx = 0;
		flyDy = 0;
		screenId = -1;
		this.gameState = new GameState(this);
		logDebugInfo();
	}

	private static void logDebugInfo() {
		new StringBuffer().append("Current debug pri : ")
				.append((String) null).toString();
		if ("hundred_v1".equals("gamename_v1")) {
			for (int i = 0; i < 50; i++) {
				System.out.println("\u6ce8\u610f\u4fee\u6539RMS\u540d\u5b57!!!!!");
			}
		}
	}

	/**
	 * Popup callback. Result 0 queues the main menu, and results 1 and 2 report the chosen index
	 * or value in another popup.
	 */
	public final void execute() {
		switch (Popup.getResult()) {
		case 0:
			requestScreen(2);
			return;
		case 1:
			Popup.show(new StringBuffer().append("\u4f60\u9009\u62e9\u7684\u7d22\u5f15\uff1a")
					.append(Popup.getIndex()).toString(), 15);
			return;
		case 2:
			Popup.show(new StringBuffer().append("\u4f60\u9009\u62e9\u7684\u6570\u503c\uff1a")
					.append(Popup.getValue()).toString(), 15);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads in three phases chosen by layerId / 10, so ids 0..9, 10..19 and 20..29 give phases 0,
	 * 1 and 2. Phase 0 creates the game screen, registers the popup handler and prepares images
	 * and fonts. Phase 1 loads records, sprites and text, and phase 2 loads effects and builds the
	 * rank screen and SMS sender. Exceptions are passed to the caller.
	 */
	public final void switchScene(int layerId) throws Exception {
		switch (layerId / 10) {
		case 0:
			gameScreen = new GameScreen(this);
			Popup.setHandler(this);
			ImageFactory.init();
			TextView.loadFont();
			return;

		case 1:
			loadAssets();
			return;

		case 2:
			loadSoundEffects();

			// Built only once, so repeated phase-2 calls reuse these objects. parseInt throws
			// NumberFormatException on a non-numeric app or channel id, which aborts the phase
			// before rankScreen is assigned.
			if (rankScreen == null) {
				Integer.parseInt(AppInfo.appId);
				Integer.parseInt(AppInfo.channelId);
				rankScreen = new RankScreen(STA.instance, STA.display,
						STA.canvas, -6, -7, 320, 240,
						Integer.parseInt(AppInfo.appId),
						Integer.parseInt(AppInfo.channelId), this);
				rankingScreen = new RankingScreen(this);
			}
			if (smsSender == null) {
				smsSender = new SmsSenderImpl(this);
				smsSender.init(STA.instance);
			}
			Image.createImage("/dx.png");
			break;
		default:
			break;
		}
	}

	/**
	 * Saved records and game data load first, then the sprite archives. Each archive is closed
	 * right after construction, and images are fetched from it later through getImage. The text
	 * archive supplies the glyph font (entry 17) and the score comments (entry 16); later code
	 * reads more entries from it and closes it again after each read.
	 */
	private void loadAssets() throws Exception {
		GameCanvas.loadRecords();
		GameScreen.loadGameData();
		playerSprite = new BinArchive("ply", 55, 55);
		playerSprite.close();

		fpSprite = new BinArchive("fp", 82, 41);
		fpSprite.close();

		moreGameSprite = new BinArchive("moregame", 21, 21);
		moreGameSprite.close();

		textArchive = new BinArchive("txt", 0, 0);
		glyphFont = new FontLoader();
		glyphFont.load(textArchive.readEntry(17));

		scoreComments = new TextView();
		scoreComments.load(textArchive.readEntry(16));

		textArchive.close();
		// Stores a value through GameCanvas.writeBits and persists it with saveRecords; the value
		// read back is only printed.
		GameCanvas.writeBits(-1, 1, 0);
		GameCanvas.saveRecords();
		int i = GameCanvas.readBits(1, 0);
		System.out.println(new StringBuffer().append("i = ").append(i).toString());
	}

	/**
	 * Builds the title archive only when it is missing, so screens can call this on every entry.
	 * An exception from construction is swallowed.
	 */
	private static void loadTitleImages() {
		if (titleSprite != null) {
			return;
		}
		try {
			titleSprite = new BinArchive("ttl", 38, 38);
		} catch (Exception e) {
		}
		titleSprite.close();
	}

	/**
	 * Disposes the archive and clears the field so that the next loadTitleImages builds it again.
	 * Entering screen 17 calls this pair to reload the archive.
	 */
	private static void releaseTitleImages() {
		if (titleSprite == null) {
			return;
		}
		titleSprite.dispose(true);
		titleSprite = null;
	}

	public static void playMenuMusic() {
		playBgmTrack(BGM_BACKALL);
	}

	/**
	 * Builds one reusable player per effect name for the non-one-shot path of playSfx. A failed
	 * load leaves that slot null.
	 */
	private static void loadSoundEffects() {
		bgmPlayers = new Sound[sfxNames.length];
		for (int i = 0; i < bgmPlayers.length; i++) {
			try {
				bgmPlayers[i] = new Sound(sfxNames[i]);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Starts a track looping with a loop count of 10000. It does nothing when volumePercent is 0,
	 * when the name is empty, or when the same track is already looping. The current track is
	 * closed first, and curLoopSound changes only after prepare succeeds, so a track that failed
	 * is tried again on the next call.
	 */
	private static void playLoopSound(String trackName) {
		if (GameCanvas.volumePercent == 0) {
			return;
		}

		if (trackName == null || trackName.equals("")) {
			return;
		}

		if (curLoopSound.equals(trackName)) {
			return;
		}
		stopLoopSound();

		try {
			bgmPlayer = new Sound(trackName);
			if (bgmPlayer.prepare()) {
				bgmPlayer.player.setLoopCount(10000);
				bgmPlayer.player.start();
				curLoopSound = trackName;
			}
		} catch (Exception e) {
		}
	}

	public static void playBgmTrack(int trackIndex) {
		playLoopSound(bgmNames[trackIndex]);
	}

	/**
	 * Errors from closing are ignored. Clearing curLoopSound lets the same track start again on
	 * the next playLoopSound.
	 */
	public static void stopLoopSound() {
		if (bgmPlayer != null) {
			try {
				bgmPlayer.close();
			} catch (Exception ex) {
			}
			bgmPlayer = null;
		}
		curLoopSound = "";
	}

	/**
	 * With oneShot, a new Sound is built from sfxNames on each call and replaces the previous
	 * one-shot reference. Otherwise the preloaded bgmPlayers slot is played, which needs
	 * loadSoundEffects to have run. soundVolume 0 mutes both paths, and playback errors are
	 * ignored.
	 */
	public static void playSfx(int sfxIndex, boolean oneShot) {
		String clipName;
		if (oneShot) {
			clipName = sfxNames[sfxIndex];
			if (soundVolume == 0) {
				return;
			}

			if (clipName == null || clipName.equals("")) {
				return;
			}
			stopSfx();
			try {
				sfxPlayer = new Sound(clipName);
				if (sfxPlayer.isReady()) {
					sfxPlayer.play();
				}
				return;
			} catch (Exception e) {
			}
		} else {
			if (soundVolume == 0) {
				return;
			}
			if (bgmPlayers[sfxIndex] == null) {
				return;
			}
			try {
				sfxPlayer = bgmPlayers[sfxIndex];

				if (sfxPlayer.isReady()) {
					sfxPlayer.play();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Drops the reference to the last effect player. Does nothing while volumePercent is 0.
	 */
	private static void stopSfx() {
		if (GameCanvas.volumePercent == 0) {
			return;
		}
		if (sfxPlayer != null) {
			sfxPlayer = null;
		}
	}

	/**
	 * Restarts the track remembered by pauseSound; an empty name plays nothing.
	 */
	public static void resumeSound() {
		playLoopSound(curSoundFile);
		new StringBuffer().append("showNotify : curLoopSound = ")
				.append(curSoundFile).toString();
	}

	/**
	 * curLoopSound must be copied before stopLoopSound clears it, or resumeSound would have
	 * nothing to restart. Clearing pressedMask drops any keys that were held when the app was
	 * hidden.
	 */
	public static void pauseSound() {
		curSoundFile = curLoopSound;
		new StringBuffer().append("hideNotify : curSoundFile = ")
				.append(curSoundFile).toString();
		GameCanvas.pressedMask = 0;
		stopLoopSound();
		stopSfx();
	}

	/**
	 * Tests the bit that keyToIndex gives in GameCanvas.pressedMask. Keys without an index read as
	 * not pressed. For example, key 53 maps to index 5, so bit 5 is tested.
	 */
	public final boolean isKeyPressed(int keyCode) {
		if (keyToIndex(keyCode) > -1) {
			if ((GameCanvas.pressedMask >> keyToIndex(keyCode) & 1) > 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Maps a block of letter keys, given as ASCII codes, onto keypad codes so that a QWERTY
	 * keyboard works like a phone pad. r, t, y become 1, 2, 3; f, g, h become 4, 5, 6; v, b, n
	 * become 7, 8, 9; u becomes '*', m becomes 0 and j becomes '#'. All other codes pass through
	 * unchanged.
	 */
	private static int mapKeyCode(int keyCode) {
		switch (keyCode) {
		case 104:
			return 54;

		case 103:
			return 53;

		case 102:
			return 52;

		case 114:
			return 49;

		case 116:
			return 50;

		case 121:
			return 51;

		case 117:
			return 42;

		case 106:
			return 35;

		case 109:
			return 48;

		case 118:
			return 55;

		case 98:
			return 56;

		case 110:
			return 57;
		}

		return keyCode;
	}

	/**
	 * Bit index of a key in pressedMask. Digits give 0..9 by value, '*' gives 10 and '#' 11, codes
	 * -6, -7 and -5 give 12..14, and codes -3, -4, -1 and -2 give 15..18. Anything else gives -1.
	 * Letters are remapped first, so 'g' (103) becomes '5' and index 5.
	 */
	public final int keyToIndex(int key) {
		key = mapKeyCode(key);
		if (key >= 48 && key <= 57) {
			return key - 48;
		}
		switch (key) {
		case 42:
			return 10;

		case 35:
			return 11;

		case -6:
			return 12;

		case -7:
			return 13;

		case -5:
			return 14;

		case -3:
			return 15;

		case -4:
			return 16;

		case -1:
			return 17;

		case -2:
			return 18;
		}

		return -1;
	}

	/**
	 * Applies a screen change requested by requestScreen at most once per frame. The old screen's
	 * resources are released first, then the new one's are set up, and the game state is
	 * notified on both sides. When needsReset is false only the id changes and all setup is
	 * skipped.
	 */
	public final void processPendingScreen() {
		if (pendingScreenId < 0) {
			return;
		}
		// The request is consumed before setup runs, so a requestScreen made during the setup
		// below is kept for a later frame and not overwritten.
		prevScreenId = screenId;
		screenId = pendingScreenId;
		pendingScreenId = -1;
		if (!needsReset) {
			needsReset = true;
			return;
		}
		// Every full change zeroes frameCount and wobbleOffset, stops the music and notifies
		// GameState before any screen-specific teardown.
		frameCount = 0;
		wobbleOffset = 0;
		stopLoopSound();
		gameState.onLeave();
		// Teardown for the screen being left. The title intro drops its backdrop images, loading
		// frees skill sprite images, options saves game data, the skill screen frees its effect
		// sheet, and ranking turns input back on.
		switch (prevScreenId) {
		case 0:
			stopLoopSound();
			env1 = null;
			env2 = null;
			break;

		case 8:
			fpSprite.releaseImages();
			break;

		case 9:
			GameScreen.saveGameData();
			break;

		case 17:
			effectTextB.clear();
			effectTextB = null;
			break;

		case 19:
			GameCanvas.setActive(true);
			break;

		default:
			break;
		}
		// The shake is stopped only on a real change, so re-entering the same screen keeps it
		// running.
		if (screenId != prevScreenId && gameScreen != null) {
			GameScreen.stopShake();
		}
		switch (screenId) {
		case 0:
			loadTitleImages();
			// Backdrop images for the intro, plus three white overlay levels (30, 60, 90) that the
			// flash steps through.
			env2 = ImageFactory.createAlphaImage(138, LIGHT2_Y, 16118475,
					16777214, 50, false);
			env1 = ImageFactory.createAlphaImage(320, 240, 16118475, 16777214,
					50, false);

			GameScreen.setOverlayImage(2, 16777215, 90);
			GameScreen.setOverlayImage(1, 16777215, 60);
			GameScreen.setOverlayImage(0, 16777215, 30);
			playBgmTrack(BGM_TITLE);
			break;

		case 2:
			// Menu entry resets the purchase and ranking flags, frees the player sprite images,
			// and sets both blink ticks to 3 so nothing blinks on arrival.
			GameScreen.purchased = false;
			GameScreen.rankingLoaded = false;
			GameScreen.setOverlayImage(0, 0, 10);
			GameCanvas.setActive(true);
			confirmFlash = false;
			confirmTimer = 0;
			if (playerSprite != null) {
				playerSprite.releaseImages();
			}
			loadTitleImages();
			playBgmTrack(BGM_TITLE);
			introTick = 3;
			introTick2 = 3;
			break;

		case 3:
			GameScreen.loadInfoText(true);
			break;

		case 6:
			releaseTitleImages();
			gameScreen.requestScreen(1);
			break;

		case 8:
			GameScreen.achievementPending = false;
			if ("Nokia".equals("Samsung")) {
				GameCanvas.setActive(false);
			}
			frameCount = 0;
			try {
				TextView tip = new TextView();
				tip.load(textArchive.readEntry(19));

				textArchive.close();
				// Shows a random line from the tip sheet (entry 19) on the loading screen. A read
				// failure keeps the previous text.
				loadingText = tip.getLine(GameCanvas.randomRange(0,
						tip.lineCount - 1));
				tip.clear();
			} catch (Exception e) {
			}
			GameScreen.setOverlayImage(0, 0, 40);
			GameScreen.resetBackground();
			break;

		case 9:
			GameScreen.resetScroll();
			break;

		case 16:
			GameScreen.loadInfoText(false);
			break;

		case 17:
			// The title archive is disposed and built again on each entry to the skill screen.
			releaseTitleImages();
			loadTitleImages();

			scrollOffset = 0;
			itemIndex = 0;
			groupIndex = 0;
			gameScreen.initStageFlags();
			// Brings the equipped skill's row into view. For example, with visibleRows 3 and skill
			// 4 equipped, scrollOffset first becomes 4 and is then capped at 5 - 3 = 2, showing
			// rows 2..4.
			if (GameConfig.selectedSkill >= 0) {
				if ((itemIndex = GameConfig.selectedSkill) >= visibleRows) {
					scrollOffset = itemIndex;
				}
				if (scrollOffset + visibleRows > 5) {
					scrollOffset = 5 - visibleRows;
				}
			}
			try {
				effectTextB = new TextView();
				effectTextB.load(textArchive.readEntry(20));

				effectTextA = new TextView();
				effectTextA.load(textArchive.readEntry(21));
				textArchive.close();
			} catch (Exception e) {
			}
			playBgmTrack(BGM_SKILLOPT);
			// At tutorial flag 5 the screen opens with a shake. The flag-5 check in paintFrame
			// moves the tutorial on after the shake has run more than 5 ticks.
			if (gameScreen.findNextFlag() == 5) {
				GameScreen.startShake(15, 70, 290, 65, 3);
			}
			// On stage 2 the second group is selected and its unlock notice is shown.
			// unlockPending prevents the notice from appearing again.
			if (GameScreen.stage == 2 && !unlockPending) {
				unlockPending = true;
				notifyFlag = true;
				groupIndex = 1;
				showDialog(
						120,
						159,
						0,
						"\u88ab\u52a8\u6280\u80fd\u754c\u9762\u89e3\u9501\uff01|\u5b66\u4e60\u88ab\u52a8\u6280\u80fd\uff0c\u589e\u5f3a\u4eba\u6c11\u4f53\u8d28\uff0c\u66f4\u80fd\u5f3a\u8eab\u5065\u4f53\uff0c\u795d\u4f60\u52c7\u521b\u4f73\u7ee9\uff01",
						1, false);
			}
			break;

		case 19:
			stopLoopSound();
			break;

		case 125:
			stopLoopSound();
			resetMoreGames();
			break;

		default:
			break;
		}
		// The rank screen hears about the new id only after setup, and GameState is notified last.
		if (rankScreen != null) {
			rankScreen.onScreenChanged(screenId);
		}
		gameState.onEnter();
	}

	/**
	 * Queues a screen change for the next processPendingScreen. Nothing is released or loaded
	 * here, so painting and input code can call it safely mid-frame. A later call in the same
	 * frame replaces an earlier one.
	 */
	public static void requestScreen(int id) {
		needsReset = true;
		pendingScreenId = id;
	}

	/**
	 * Draws at (6, 221) with anchor 20, which is top-left.
	 */
	public static void drawFooterText(String s, int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(s, 6, 221, 20);
	}

	/**
	 * Runs one frame. Key codes are remapped, and the rank screen takes over the whole frame while
	 * it is showing. Otherwise the current screen handles input and drawing, and game-screen
	 * effects, the rank overlay, GameState and popups are layered on top. Screen changes requested
	 * during the frame take effect at the next processPendingScreen.
	 */
	public final void paintFrame() {
		// Remapped once here so that every handler below sees letter keys as keypad keys.
		GameCanvas.prevKey = mapKeyCode(GameCanvas.prevKey);
		GameCanvas.pressedKey = mapKeyCode(GameCanvas.pressedKey);
		frameTick++;
		if (rankScreen != null && rankScreen.showing) {
			rankScreen.paint(GameCanvas.graphics);
			return;
		}
		switch (screenId) {
		case 0: {
			// any key skips the intro animation
			if (GameCanvas.prevKey != 268435455) {
				// 268435455 is the no-key value. Skipping pushes the counters past their
				// thresholds and sets the show flags, so the menu, which redraws the same pieces,
				// starts from the finished scene.
				playSfx(SE_OK, true);
				titleTick = 100;
				landingTick = 100;
				girlFrame = 100;
				mascotStep = 100;
				logoDrop = 100;
				showGirl = true;
				showLanding = true;
				showMascot = true;
				showSpinner = true;
				requestScreen(2);
			}
			Graphics g = GameCanvas.graphics;
			// Before the flash reaches full white, the backdrop is the checkerboard and each prop
			// gets white highlights. After that, the real background is drawn instead.
			boolean earlyFlash = flashFrame < 3;
			if (showBackdrop) {
				if (!earlyFlash) {
					GameScreen.drawBackground();
				} else {
					drawCheckerFill(1579032, 0, backdropAlpha);
				}
			}

			// spotTick / 5 is 1 for ticks 5..9 and 3 for ticks 15..19, so a spotlight flashes at x
			// 160 and then at x 69.
			switch (spotTick / 5) {
			case 1:
				drawSpotlight(0, 160, 105);
				drawBackdropImage(0, 160, 105);
				break;
			case 3:
				drawSpotlight(0, 69, 105);
				drawBackdropImage(0, 69, 105);
				break;
			default:
				break;
			}

			// Before the flash each prop gets a white ellipse and backdrop image. The shadow
			// ellipse (type 2) is requested every frame, but drawSpotlight only draws it while
			// flashFrame is below 3.
			if (showSpinner) {
				if (earlyFlash) {
					drawBackdropImage(0, 251, 105);
					drawSpotlight(0, 251, 105);
				}
				drawSpotlight(2, 251, 105);
			}

			if (showLanding) {
				if (earlyFlash) {
					drawBackdropImage(0, LIGHT_X, LIGHT_Y);
					drawSpotlight(0, LIGHT_X, LIGHT_Y);
				}
				if (landingTick >= logoSteps) {
					drawSpotlight(2, LIGHT_X, LIGHT_Y);
				}
			}
			if (showGirl) {
				if (earlyFlash) {
					drawBackdropImage(0, LIGHT2_X, LIGHT2_Y);
					drawSpotlight(0, LIGHT2_X, LIGHT2_Y);
				}
				if (girlFrame >= 3) {
					drawSpotlight(2, LIGHT2_X, LIGHT2_Y);
				}
			}
			if (showLogo && earlyFlash) {
				drawBackdropImage(1, LOGO_X, LOGO_Y);
				drawSpotlight(1, LOGO_X, LOGO_Y);
			}
			if (showSpinner) {
				drawSpinner(251, 105);
			}
			if (showLanding) {
				drawLanding(LIGHT_X, LIGHT_Y);
			}
			if (showGirl) {
				drawGirl(LIGHT2_X + 5, LIGHT2_Y + 5);
			}
			// The mascot is drawn in two layers, back here and front after the logo line, so the
			// line passes between them. It shakes once mascotStep exceeds 4.
			drawMascot(false, mascotStep > 4, 0);
			if (showLogo) {
				drawLogo(0);
			}

			// The line and marker are placed relative to the left edge of the centred logo image.
			int logoX = (320 - titleSprite.getImage(36).getWidth()) / 2;
			int logoY = LOGO_DROP_Y;

			if (showLogoLine && logoLineStep < LOGO_LINE_SEGMENTS.length) {
				GameCanvas.graphics.setColor(16777215);
				GameCanvas.graphics.drawLine(logoX + LOGO_LINE_SEGMENTS[logoLineStep][0],
						logoY + LOGO_LINE_SEGMENTS[logoLineStep][1], logoX
								+ LOGO_LINE_SEGMENTS[logoLineStep][2], logoY
								+ LOGO_LINE_SEGMENTS[logoLineStep][3]);
			}
			drawMascot(true, mascotStep > 4, 0);

			logoX = (320 - titleSprite.getImage(36).getWidth()) / 2;
			logoY = LOGO_DROP_Y;
			// arrow at the end of the drawn line
			if (logoLineStep >= LOGO_LINE_SEGMENTS.length
					&& logoLineStep - LOGO_LINE_SEGMENTS.length < 5) {
				// Marker frames 1, 2, 3, 2, 1 over five frames, centred on the last segment's end
				// point. The switch relies on getImage leaving the chosen frame in
				// titleSprite.image for the drawImage call below.
				switch (logoLineStep - LOGO_LINE_SEGMENTS.length) {
				case 0:
				case 4:
					titleSprite.getImage(1);
					break;
				case 1:
				case 3:
					titleSprite.getImage(2);
					break;
				case 2:
					titleSprite.getImage(3);
					break;
				default:
					break;
				}
				GameCanvas.graphics.drawImage(titleSprite.image, logoX
						+ LOGO_LINE_SEGMENTS[LOGO_LINE_SEGMENTS.length - 1][2], logoY
						+ LOGO_LINE_SEGMENTS[LOGO_LINE_SEGMENTS.length - 1][3], 3);
			}
			if (showFlash) {
				// Frames 0..6 step through overlay 0, 1, 2, solid white, 2, 1, 0, which fades up
				// to white and back down.
				switch (flashFrame) {
				case 0:
				case 6:
					GameScreen.drawTiledOverlay(0, 0, 0, 320, 240);
					break;
				case 1:
				case 5:
					GameScreen.drawTiledOverlay(1, 0, 0, 320, 240);
					break;
				case 2:
				case 4:
					GameScreen.drawTiledOverlay(2, 0, 0, 320, 240);
					break;
				case 3:
					GameCanvas.fillScreen(16777215);
					break;
				default:
					break;
				}
			}

			// Visible on 4 of every 7 frames. The text changes once introDone is set.
			if (promptBlinkTick % 7 < 4) {
				String str = introDone ? "\u6309\u4efb\u610f\u952e\u5f00\u59cb"
						: "\u63095\u952e\u8df3\u8fc7";
				GameScreen.drawText(str, 160, 240 - titleSprite.getImage(0)
						.getHeight() - 2, 33, 16777215, 0, (byte) 3, true);
			}
			g.drawImage(titleSprite.getImage(0), 160, 239, 33);

			// advance the intro animation stages
			if (++spotTick / 5 > 5 && !showSpinner) {
				showSpinner = true;
			}
			// Timeline: the spinner appears at spotTick 30 and the first prop after titleTick 40.
			// The second prop follows once landingTick passes logoStepsMax + 3 = 9, and after that
			// girlFrame and logoDrop each advance every second frame. logoDrop 7 starts the flash,
			// flashFrame 8 brings the mascot, mascotStep 7 starts the line, and the intro is done
			// once logoLineStep passes 13.
			if (++titleTick > 40 && !showLanding) {
				showLanding = true;
			}
			if (showLanding) {
				landingTick++;
			}
			if (landingTick > logoStepsMax + 3 && !showGirl) {
				showGirl = true;
			}
			if (showGirl && ++girlTick % 2 == 0) {
				girlFrame++;
			}
			if (girlFrame > 6 && !showLogo) {
				showLogo = true;
			}
			if (showLogo && ++logoDropTick % 2 == 0) {
				logoDrop++;
			}
			if (logoDrop >= 7 && !showFlash) {
				showFlash = true;
			}
			if (showFlash) {
				flashFrame++;
			}
			if (flashFrame > 7 && !showMascot) {
				showMascot = true;
			}
			if (showMascot) {
				mascotStep++;
			}
			if (mascotStep > 6 && !showLogoLine) {
				showLogoLine = true;
			}
			if (showLogoLine) {
				logoLineStep++;
			}
			if (logoLineStep > LOGO_LINE_SEGMENTS.length + 5 && !introDone) {
				introDone = true;
			}
			promptBlinkTick++;
			break;
		}
		case 2: {
			// Input waits until the items have slid in. Handlers are tried in order: a blocking
			// dialog, a payment dialog, the ratingShown question, the exitAsked question, the
			// return-to-menu question, and only then menu navigation.
			if (isMenuReady()) {
				if (dialogBlocking) {
					dialogAction(true);
				} else if (!handlePaymentInput()) {
					if (GameScreen.ratingShown) {
						handleMenuKeys(2, false, false);
					} else if (GameScreen.exitAsked) {
						handleMenuKeys(3, false, false);
					} else if (GameScreen.returnToMenuAsked) {
						handleMenuKeys(2, true, true);
					} else {
						// Pointer codes from 1001 select an item by offset and play the select
						// blink.
						if (isSkillKey()) {
							startConfirmFlash();
							menuIndex = GameCanvas.prevKey - 1001;
							playSfx(SE_CHOOSE, true);
							introTick = 0;
						}

						switch (GameCanvas.prevKey) {
						case -7:
						case 1199:
							stopLoopSound();
							requestScreen(125);
							resetMoreGames();
							break;

						case -6:
						case -5:
						case 53:
							// Confirm only arms the selection, and only once introTick2 has
							// finished counting from the previous confirm.
							if (!selectPressed && introTick2 >= 3) {
								startConfirmFlash();
								selectPressed = true;
								introTick2 = 0;
								playSfx(SE_OK, true);
							}
							break;

						case -2:
						case 56:
							startConfirmFlash();
							// Down wraps across the 9 items. Going past 8 returns to 0 and scrolls
							// to the top; reaching item 4 with itemScroll 0 sets itemScroll to 4 -
							// 4 + 1 = 1.
							if ((menuIndex = GameCanvas.wrapIncrement(menuIndex, 9, true)) == 0) {
								itemScroll = 0;
							} else if (menuIndex >= itemScroll + visibleRowCount) {
								itemScroll = menuIndex - visibleRowCount + 1;
							}
							introTick = 0;
							playSfx(SE_CHOOSE, true);
							break;

						case -1:
						case 50:
							startConfirmFlash();
							// Up from 0 wraps to item 8 and scrolls to the last page, 9 - 4 = 5.
							if ((menuIndex = GameCanvas.wrapDecrement(menuIndex, 9, true)) == 8) {
								itemScroll = 9 - visibleRowCount;
							} else if (menuIndex <= itemScroll) {
								itemScroll = menuIndex;
							}
							introTick = 0;
							playSfx(SE_CHOOSE, true);
							break;

						default:
							// the selection runs once the confirm key is released
							if (introTick2 >= 3 && selectPressed) {
								selectPressed = false;
								// Item actions: 0 goes to the skill screen, or straight to loading
								// on stage 0. 1 sets gameMode 2 and opens ranking; 2 and 3 open
								// rank-screen pages; 4 opens options. 5 opens the GameCenterUrl
								// property and exits, 6 and 7 open the two text pages, and 8 opens
								// the link page in quit mode.
								switch (menuIndex) {
								case 0:
									gameMode = 1;
									if (GameScreen.stage == 0) {
										requestScreen(8);
										break;
									}
									requestScreen(17);
									break;
								case 1:
									RankingScreen.rankType = 1;
									RankingScreen.selectedIndex = scrollOffset = 0;
									gameMode = 2;
									requestScreen(19);
									rankingScreen.setNextState(0);
									break;
								case 2:
									stopLoopSound();
									rankScreen.openRanking(0);
									System.out.println("\u79ef\u5206\u699c\u5355");
									break;
								case 3:
									stopLoopSound();
									GameCanvas.setActive(true);
									rankScreen.openCommunity(0);
									System.out.println("QQ\u793e\u533a");
									break;
								case 4:
									requestScreen(9);
									break;
								case 5:
									System.out.println("QQ\u6e38\u620f\u4e2d\u5fc3");
									GameCanvas.setActive(true);
									STA.canvas.hideNotify();
									STA.openLinkAndExit(STA.instance
											.getAppProperty("GameCenterUrl"), true);
									break;
								case 6:
									requestScreen(3);
									break;
								case 7:
									requestScreen(16);
									break;
								case 8:
									stopLoopSound();
									requestScreen(125);
									resetMoreGames();
									cartoonFlipped = true;
									break;
								default:
									break;
								}
							}
							break;
						}
					}
				}
			}
			paintMenu(GameCanvas.graphics);
			menuTick++;
			// The mascot shake lasts confirmDuration (5) frames after each startConfirmFlash.
			if (confirmFlash && ++confirmTimer > confirmDuration) {
				confirmTimer = 0;
				confirmFlash = false;
			}
			break;
		}
		case 3:
			gameScreen.handleInfoTextKeys();
			GameScreen.drawInfoText(true);
			break;
		case 6:
			// Gameplay runs input, update and drawing, then applies the game screen's own pending
			// change after the frame is drawn.
			gameScreen.updateInput();
			gameScreen.updateGame();
			gameScreen.paintScreen(GameCanvas.graphics);
			gameScreen.applyPendingScreen();
			break;
		case 8:
			paintLoading();
			break;
		case 9:
			gameScreen.handleMenuKeys();
			GameScreen.drawOptions();
			break;
		case 16:
			gameScreen.handleInfoTextKeys();
			GameScreen.drawInfoText(false);
			break;
		case 17: {
			// Payment dialogs and gameScreen.updateMenu take keys first; if either returns true,
			// skill-screen input is skipped this frame.
			if (!handlePaymentInput() && !gameScreen.updateMenu()) {
				// While a plain notice is up (learn result, tutorial hint, notifyFlag or unlock
				// notice), keys only close it, in the final else branch.
				if (!learnDone && !dialogNoticeShown && !notifyFlag
						&& !unlockNoticeShown) {
					// The unlock dialog accepts confirm only when the skill is learnable, so a
					// locked skill's dialog can only be cancelled.
					if (unlockMenuOpen) {
						switch (filterDialogKey(GameCanvas.prevKey)) {
						case -7:
							if (closeDialog()) {
								dialogChoice = -1;
							}
							break;

						case -6:
						case -5:
						case 53:
							if (isLearnable(groupIndex * 5 + itemIndex)) {
								dialogChoice = 1;
								closeDialog();
							}
							break;
						default:
							break;
						}
					} else if (!learnPending && !upgradePending) {
						if (GameScreen.ratingShown) {
							handleMenuKeys(2, false, false);
						} else if (GameScreen.exitAsked) {
							handleMenuKeys(3, false, false);
						} else if (equipMenuOpen) {
							if (choiceCount > 0) {
								handleMenuKeys(choiceCount, true, false);
							} else {
								dialogAction(true);
							}
						} else {
							// Pointer codes 1001.. pick the group; on stage 1, group 1 is refused
							// and a notice opens instead. Codes 1051.. pick a row, and a second
							// tap on the same row opens its menu.
							if (isSkillKey()) {
								if (GameScreen.stage == 1
										&& GameCanvas.prevKey - 1001 == 1) {
									notifyFlag = true;
									showDialog(120, 159, 0,
											"\u88ab\u52a8\u6280\u80fd\u5c1a\u672a\u89e3\u9501", 1,
											false);
								} else {
									groupIndex = GameCanvas.prevKey - 1001;
									playSfx(SE_CHOOSE, true);
								}
							}
							if (isLearnKey()) {
								if (itemIndex == GameCanvas.prevKey - 1051) {
									openSkillMenu();
								} else {
									itemIndex = GameCanvas.prevKey - 1051;
									playSfx(SE_CHOOSE, true);
								}
							}

							// -7 leaves to the main menu, or to ranking when gameMode is 2, unless
							// a tutorial hint fires first. At tutorial flag 8 it shows a hint and
							// stays on this screen.
							switch (GameCanvas.prevKey) {
							case -7:
								playSfx(SE_OK, true);
								if (!checkLearnTutorial() && !checkEquipTutorial()) {
									boolean blocked;
									if (gameScreen.findNextFlag() == 8) {
										showDialog(120, 159, 0,
												"\u8bf7\u6309\u5de6\u8f6f\u952e\uff0c\u5f00\u59cb\u6e38\u620f",
												1, false);
										dialogNoticeShown = true;
										blocked = true;
									} else {
										blocked = false;
									}
									if (!blocked) {
										if (gameMode == 2) {
											requestScreen(19);
											break;
										}
										requestScreen(2);
									}
								}
								break;

							// -6 starts a run through the loading screen, but not during stage 1
							// until the tutorial is past flag 7. When GameScreen.isNearEnd holds,
							// the ratingShown question opens and the run does not start.
							case -6:
								playSfx(SE_OK, true);
								if (!checkLearnTutorial() && !checkEquipTutorial()
										&& (GameScreen.stage != 1 || gameScreen.findNextFlag() > 7)) {
									boolean asking;
									if (GameScreen.isNearEnd()) {
										GameScreen.ratingShown = true;
										GameScreen.setOverlayImage(0, 0, 60);
										showDialog(120, 159, 120, null, 0, false);
										asking = true;
									} else {
										asking = false;
									}
									if (!asking) {
										requestScreen(8);
									}
								}
								break;

							case -5:
							case 53:
								openSkillMenu();
								break;

							// Left and right switch between groups 0 and 1 and return the list to
							// its top; on stage 1 the locked-group notice shows instead.
							case -4:
							case -3:
							case 52:
							case 54:
								if (GameScreen.stage == 1) {
									notifyFlag = true;
									showDialog(120, 159, 0,
											"\u88ab\u52a8\u6280\u80fd\u5c1a\u672a\u89e3\u9501", 1,
											false);
								} else {
									groupIndex = ++groupIndex % 2;
									itemIndex = 0;
									scrollOffset = 0;
								}
								playSfx(SE_CHOOSE, true);
								break;

							case -2:
							case 56:
								// Rows wrap over 0..4; going past 4 returns to 0 and the top. With
								// visibleRows 3, moving down to row 3 from scrollOffset 0 sets
								// scrollOffset to 3 - 3 + 1 = 1.
								if ((itemIndex = GameCanvas.wrapIncrement(itemIndex, 5, true)) == 0) {
									scrollOffset = 0;
								} else if (itemIndex >= scrollOffset + visibleRows) {
									scrollOffset = itemIndex - visibleRows + 1;
								}
								playSfx(SE_CHOOSE, true);
								break;

							case -1:
							case 50:
								// Moving up from row 0 wraps to row 4 and scrolls to the last
								// page, 5 - visibleRows.
								if ((itemIndex = GameCanvas.wrapDecrement(itemIndex, 5, true)) == 4) {
									scrollOffset = 5 - visibleRows;
								} else if (itemIndex <= scrollOffset) {
									scrollOffset = itemIndex;
								}
								playSfx(SE_CHOOSE, true);
								break;

							case 48:
								// The 0 key offers the max-skill pack while canBuyMaxSkills holds.
								if (canBuyMaxSkills()) {
									offerMedalPack(true);
								}
								break;

							default:
								break;
							}
						}
					} else {
						handleMenuKeys(2, true, true);
					}
				} else {
					dialogAction(true);
				}
			}
			// tutorial progression on the skill screen
			if (!GameScreen.paymentPending && !GameScreen.achievementPending) {
				// Flag 5 moves on once the shake has run more than 5 ticks. Flag 6 moves on once
				// skill 0 is learned but not equipped, and flag 7 once skill 0 is equipped.
				// Neither of the last two moves while a tutorial hint or learn result is open, and
				// nothing here runs during payment or achievement dialogs.
				switch (gameScreen.findNextFlag()) {
				case 5:
					if (GameScreen.shaking && GameScreen.shakeTicks > 5) {
						gameScreen.startTransition(0, 6, true);
					}
					break;

				case 6:
					if (!dialogNoticeShown && !learnDone
							&& GameConfig.skillLevels[0] == 1
							&& GameConfig.selectedSkill != 0) {
						gameScreen.startTransition(0, 7, true);
					}
					break;

				case 7:
					if (!dialogNoticeShown && !learnDone
							&& GameConfig.selectedSkill == 0) {
						gameScreen.startTransition(0, 8, true);
					}
					break;

				default:
					break;
				}
				// Unlock notices are checked every frame, and stage 2 and later also advance the
				// game screen's guide.
				checkNewUnlocks();
				if (GameScreen.stage >= 2) {
					gameScreen.updateGuide();
				}
			}
			paintSkillScreen();
			break;
		}
		case 19: {
			// Pending state is applied before drawing. The shared dialog is only animated here
			// while rankingDialogOpen is set.
			rankingScreen.applyPendingState();
			rankingScreen.render(GameCanvas.graphics);
			if (rankingDialogOpen) {
				updateDialog();
			}
			break;
		}
		case 125: {
			Graphics g = GameCanvas.graphics;
			// With h 240 and w 320, the layout takes the h > 220 and h > 160 branches below.
			int h = 240;
			int w = 320;
			g.setColor(0);
			g.fillRect(0, 0, w, h);
			g.drawImage(moreGameSprite.getImage(3), 0, 0, 20);
			g.drawImage(moreGameSprite.getImage(2), 0, h, 36);

			if (h >= 320) {
				g.drawImage(moreGameSprite.getImage(6), w - 1,
						h - moreGameSprite.getImage(2).getHeight(), 40);
				g.drawRegion(moreGameSprite.getImage(6), 0, 0,
						moreGameSprite.getImage(6).getWidth(),
						moreGameSprite.getImage(6).getHeight(), 2, 1,
						h - moreGameSprite.getImage(2).getHeight(), 36);
				g.drawImage(moreGameSprite.getImage(12), 1, 22, 17);
				g.drawImage(moreGameSprite.getImage(12), w - 1, 22, 24);
			}

			// scrolling banner
			Image img = moreGameSprite.getImage(20);
			// The banner moves 2 px left per frame inside a clip one image tall. Once it is fully
			// past the left edge it restarts at x 320.
			g.setClip(0, 5, w, img.getHeight());
			g.setColor(16777215);
			g.drawImage(img, scrollX, 5, 20);
			scrollX -= 2;
			if (scrollX < -img.getWidth()) {
				scrollX = 320;
			}
			g.setClip(0, 0, 320, 240);

			// bobTick counts to 20 and stops. Image 16 steps into place over ten frames, and image
			// 17 then shows on every tick except 12 and 15, a brief flicker.
			if (bobTick < 20) {
				bobTick++;
			}
			if (bobTick < 5) {
				g.drawImage(moreGameSprite.getImage(16), 19, -49, 20);
			} else if (bobTick < 10) {
				g.drawImage(moreGameSprite.getImage(16), 4, -34, 20);
			} else {
				g.drawImage(moreGameSprite.getImage(16), -16, -14, 20);
				if (bobTick != 12 && bobTick != 15) {
					g.drawImage(moreGameSprite.getImage(17), 3, 3, 20);
				}
			}

			// bobPhase cycles 0..3, so the image halves and 2 px offsets switch every two frames.
			bobPhase++;
			bobPhase &= 3;
			g.drawRegion(moreGameSprite.getImage(9), 0, bobPhase < 2 ? 0
					: moreGameSprite.getImage(9).getHeight() / 2,
					moreGameSprite.getImage(9).getWidth(),
					moreGameSprite.getImage(9).getHeight() / 2, 0, 0, h, 36);

			if (h > 220) {
				g.drawImage(moreGameSprite.getImage(8),
						1 + (bobPhase < 2 ? 0 : 2), h - 7, 36);
				g.drawImage(moreGameSprite.getImage(10), 21, h - 6
						+ (bobPhase < 2 ? 0 : 2), 36);
			} else {
				g.drawImage(moreGameSprite.getImage(10), 2,
						h - 6 + (bobPhase < 2 ? 0 : 2), 36);
			}
			g.drawRegion(moreGameSprite.getImage(18), cartoonFlipped
					? moreGameSprite.getImage(18).getWidth() / 2 : 0, 0,
					moreGameSprite.getImage(18).getWidth() / 2,
					moreGameSprite.getImage(18).getHeight(), 0, w - 4,
					h - 4, 40);

			// Using the step of 15 for h > 220, the title sits at y 37 and the preview starts at
			// 37 + 18 + 15 = 70.
			int Y = 22 + (h >= 360 ? 30 : h > 320 ? 150 : h > 220 ? 15 : 5);
			drawShadowText(g, cartoonIndex == 1 ? "\u9ec4\u91d1\u77ff\u5de52"
					: cartoonIndex == 2 ? "\u8721\u7b14\u5c0f\u65b0-\u52a8\u611f\u8d85\u4eba\u7bc7"
							: cartoonIndex == 3 ? "\u662f\u7537\u4eba\u5c31\u76d6100\u5c42" : "",
					w / 2, Y, 17, 10066329, 10066329);
			Y = Y + 18 + (h >= 360 ? 30 : h > 320 ? 150 : h > 220 ? 15 : 5);

			Image preview = null;
			if (h > 160) {
				preview = moreGameSprite.getImage(13 + cartoonIndex - 1);
				g.drawImage(preview, w / 2, Y, 17);
				g.setColor(0);
				// A grid of 8 by 4 black 16 px cells covers the preview and shrinks as
				// wobbleOffset grows. Each cell's size is i + j + 19 - wobbleOffset, capped at 16.
				// The top-left cell starts shrinking at offset 4 and is gone at 19, while the
				// bottom-right cell (i + j = 10) lasts until 29, giving a diagonal reveal.
				for (int i = 0; i < 8; i++) {
					for (int j = 0; j < 4; j++) {
						int cWidth = i + j + 16 - wobbleOffset + 3;
						int cHeight = i + j + 16 - wobbleOffset + 3;

						if (cWidth >= 0 && cHeight >= 0) {
							if (cWidth > 16) {
								cWidth = 16;
							}
							if (cHeight > 16) {
								cHeight = 16;
							}
							g.fillRect((w - preview.getWidth()) / 2 + (i << 4)
									+ (16 - cWidth >> 1), Y + (j << 4)
									+ (16 - cHeight >> 1), cWidth, cHeight);
						}
					}
				}

				if (w > 208) {
					wobbleOffset++;
				} else {
					wobbleOffset += 2;
				}

				// The 16-point trail is set up only once, with every point at the frame's top-left
				// corner and the bounds 3 px outside the preview.
				if (flyPath == null) {
					flyPath = new int[16][2];
					flyDx = 0;
					flyDy = 2;
					flyLeft = (w - preview.getWidth()) / 2 - 3;
					flyTop = Y - 3;
					flyRight = (w + preview.getWidth()) / 2;
					flyBottom = Y + preview.getHeight();
					for (int i = 0; i < flyPath.length; i++) {
						flyPath[i][0] = (w - preview.getWidth()) / 2 - 3;
						flyPath[i][1] = Y - 3;
					}
				}

				// a spark runs around the preview frame
				for (int i = 0; i < 3; i++) {
					// The head moves 2 px per step, three steps per frame. It goes down the left
					// side, right along the bottom, up the right side and left along the top,
					// turning in each corner region. Every step shifts the other points one slot
					// back, so the trail follows the head.
					if (flyPath[0][0] < flyLeft + 2
							&& flyPath[0][1] < flyTop + 10) {
						flyDx = 0;
						flyDy = 2;
					} else if (flyPath[0][1] <= flyTop
							&& flyPath[0][0] < flyRight + 10) {
						flyDx = -2;
						flyDy = 0;
					}
					if (flyPath[0][0] >= flyRight
							&& flyPath[0][1] > flyBottom - 10) {
						flyDx = 0;
						flyDy = -2;
					} else if (flyPath[0][1] >= flyBottom
							&& flyPath[0][0] > flyLeft - 10) {
						flyDx = 2;
						flyDy = 0;
					}
					flyPath[0][0] += flyDx;
					flyPath[0][1] += flyDy;
					for (int j = flyPath.length - 1; j >= 1; j--) {
						flyPath[j][0] = flyPath[j - 1][0];
						flyPath[j][1] = flyPath[j - 1][1];
					}

					// The tail's position decides how much of the frame is painted solid behind
					// it: the left side, then also the bottom, then the right side, and finally
					// part of the top once the tail runs along it.
					if (flyPath[flyPath.length - 1][0] == flyLeft) {
						g.setColor(16737843);
						g.fillRect(flyLeft, flyTop, 2,
								flyPath[flyPath.length - 1][1] - flyTop);
					} else if (flyPath[flyPath.length - 1][1] == flyBottom + 1) {
						g.setColor(16737843);
						g.fillRect(flyLeft, flyTop, 2, flyBottom + 1 - flyTop);
						g.fillRect(flyLeft, flyBottom + 1,
								flyPath[flyPath.length - 1][0] - flyLeft, 2);
					} else if (flyPath[flyPath.length - 1][0] == flyRight + 1) {
						g.setColor(16737843);
						g.fillRect(flyLeft, flyTop, 2, flyBottom + 1 - flyTop);
						g.fillRect(flyLeft, flyBottom + 1, flyRight + 3
								- flyLeft, 2);
						g.fillRect(flyRight + 1,
								flyPath[flyPath.length - 1][1], 2, flyBottom
										+ 1 - flyPath[flyPath.length - 1][1]);
					} else if (flyPath[flyPath.length - 1][1] == flyTop) {
						g.setColor(16737843);
						g.fillRect(flyLeft, flyTop, 2, flyBottom + 1 - flyTop);
						g.fillRect(flyLeft, flyBottom + 1, flyRight + 3
								- flyLeft, 2);
						g.fillRect(flyRight + 1, flyTop, 2, flyBottom + 1
								- flyTop);
						g.fillRect(flyPath[flyPath.length - 1][0], flyTop,
								flyRight + 3 - flyPath[flyPath.length - 1][0], 2);
					}

					for (int j = 0; j < flyPath.length; j++) {
						// Points nearer the head get a larger colour increment, so the trail
						// shades toward its head.
						g.setColor(16737843 + (flyPath.length - j) / 2 * 4864);
						g.fillRect(flyPath[j][0], flyPath[j][1], 2, 2);
					}

					// A white double frame flashes while the head is in the last 18 px of the top
					// edge, just before the lap ends.
					if (flyPath[0][0] >= flyLeft + 2
							&& flyPath[0][0] <= flyLeft + 20
							&& flyPath[0][1] < flyTop + 10) {
						g.setColor(16777215);
						g.drawRect((w - preview.getWidth()) / 2 - 2, Y - 2,
								preview.getWidth() + 1 + 2,
								preview.getHeight() + 1 + 2);
						g.drawRect((w - preview.getWidth()) / 2 - 3, Y - 3,
								preview.getWidth() + 5, preview.getHeight() + 5);
					}

					// a full lap switches to the next game
					if (flyPath[0][0] == flyLeft + 2
							&& flyPath[0][1] < flyTop + 10) {
						cartoonIndex = cartoonIndex == 3 ? 1 : cartoonIndex + 1;
						wobbleOffset = 0;
					}
				}

				// Page indicator: three boxes 18 px apart, with the current one red and marked.
				// Each digit shows 4x5 px of the strip in image 11 by clipping and shifting the
				// strip left by 4 * i; for example, i = 1 shows strip pixels 4..7.
				g.setColor(16777215);
				g.fillRect(flyLeft + 2, flyBottom - 10, 56, 10);
				Image pic = moreGameSprite.getImage(11);
				for (int i = 0; i < 3; i++) {
					if (cartoonIndex - 1 == i) {
						g.setColor(16711680);
					} else {
						g.setColor(3355443);
					}
					g.fillRect(flyLeft + i * 18 + 4, flyBottom - 9, 17, 8);
					if (cartoonIndex - 1 == i) {
						g.drawImage(moreGameSprite.getImage(19),
								flyLeft + i * 18 + 10, flyBottom - 9, 36);
					}
					int digitX = flyLeft + i * 18 + 10;
					int digitY = flyBottom - 7;
					GameCanvas.graphics.setClip(digitX, digitY, 4, 5);
					GameCanvas.graphics.drawImage(pic, digitX - (i << 2), digitY, 20);
					GameCanvas.graphics.setClip(0, 0, 320, 240);
				}

				g.setColor(16777215);
				g.drawRect((w - preview.getWidth()) / 2 - 1, Y - 1,
						preview.getWidth() + 1, preview.getHeight() + 1);
				g.drawRect((w - preview.getWidth()) / 2 - 4, Y - 4,
						preview.getWidth() + 7, preview.getHeight() + 7);

				// Arrows sit 5 px outside the preview, at its vertical middle.
				drawArrows(g, (w - preview.getWidth()) / 2 - 5,
						(w + preview.getWidth()) / 2 + 5,
						Y + preview.getHeight() / 2, 10, 6);
				Y = Y + moreGameSprite.getImage(13).getHeight()
						+ (h >= 220 ? 15 : 5);
			} else {
				// Layout for short screens: a digit readout and arrows near the bottom instead of
				// the preview.
				g.drawRegion(moreGameSprite.getImage(11), 20, 0, 4, 5, 0,
						w >> 1, h - 30 - 2, 33);
				g.drawRegion(moreGameSprite.getImage(11), 8, 0, 4, 5, 0,
						(w >> 1) + 8, h - 30 - 2, 33);
				g.drawRegion(moreGameSprite.getImage(11),
						4 * (cartoonIndex - 1), 0, 4, 5, 0, (w >> 1) - 8,
						h - 30 - 2, 33);
				drawArrows(g, (w - 15) / 2 - 20, (w + 15) / 2 + 20, h - 35,
						10, 6);
			}
			for (int i = 0; i < 3; i++) {
				drawShadowText(g, cartoonTexts[cartoonIndex - 1][i], w / 2, Y,
						17, 16777215, 16777215);
				Y = Y + 18 + (h > 220 ? 5 : 2);
			}
			// An open dialog is animated first; while it blocks, keys only close it and nothing
			// below runs.
			if (dialogBlocking) {
				updateDialog();
			}
			if (dialogBlocking) {
				dialogAction(true);
				break;
			}

			tapCount = 0;
			// -7 returns to the menu and frees this page's images, or ends the app when the page
			// was opened from menu item 8. -6, -5 and 5 open the Tj<n>Url app property of the
			// shown game. Direction keys cycle cartoonIndex through 1..3 and move the trail head
			// back to the frame's top-left corner.
			switch (GameCanvas.prevKey) {
			case -7:
				if (cartoonFlipped) {
					STA.instance.notifyDestroyed();
					break;
				}
				requestScreen(2);
				moreGameSprite.releaseImages();
				break;

			case -6:
				STA.openLinkAndExit(STA.instance.getAppProperty(new StringBuffer()
						.append("Tj").append(cartoonIndex).append("Url")
						.toString()), !cartoonFlipped);
				break;

			case -5:
			case 53:
				STA.openLinkAndExit(STA.instance.getAppProperty(new StringBuffer()
						.append("Tj").append(cartoonIndex).append("Url")
						.toString()), !cartoonFlipped);
				break;

			case -4:
			case -2:
			case 54:
			case 56:
				cartoonIndex = cartoonIndex == 3 ? 1 : cartoonIndex + 1;
				flyPath[0][0] = (320 - preview.getWidth()) / 2 - 3;
				flyPath[0][1] = flyTop;
				flyDx = 0;
				flyDy = 2;
				wobbleOffset = 0;
				break;

			case -3:
			case -1:
			case 50:
			case 52:
				cartoonIndex = cartoonIndex == 1 ? 3 : cartoonIndex - 1;
				flyPath[0][0] = (320 - preview.getWidth()) / 2 - 3;
				flyPath[0][1] = flyTop;
				flyDx = 0;
				flyDy = 2;
				wobbleOffset = 0;
				break;

			default:
				break;
			}
			break;
		}
		default:
			break;
		}
		// Drawn over every screen: game-screen effects, the rank overlay, GameState, and popups
		// last so they stay on top.
		if (gameScreen != null) {
			gameScreen.render(GameCanvas.graphics);
			gameScreen.tickBlink();
		}
		if (rankScreen != null) {
			rankScreen.paintOverlay(screenId, GameCanvas.graphics);
		}
		gameState.paint();
		Popup.paint(GameCanvas.graphics);
	}

	/**
	 * Unlock rules by skill index (group*5 + row): 1-4 need the previous skill at level 2 or 3,
	 * 6-7 need best floor 50/100, 8 needs 300 coins in one game, and 9 needs 20 floors without a
	 * hit. Indices outside 0..9 are never learnable.
	 */
	private static boolean isLearnable(int skill) {
		switch (skill) {
		case 0:
			return true;
		case 1:
			if (GameConfig.skillLevels[0] >= 2) {
				return true;
			}
			return false;
		case 2:
			if (GameConfig.skillLevels[1] >= 2) {
				return true;
			}
			return false;
		case 3:
			if (GameConfig.skillLevels[2] >= 3) {
				return true;
			}
			return false;
		case 4:
			if (GameConfig.skillLevels[3] >= 3) {
				return true;
			}
			return false;
		case 5:
			return true;
		case 6:
			if (GameScreen.bestScore >= 50) {
				return true;
			}
			return false;
		case 7:
			if (GameScreen.bestScore >= 100) {
				return true;
			}
			return false;
		case 8:
			if (GameScreen.totalScore >= 300) {
				return true;
			}
			return false;
		case 9:
			if (GameScreen.distance >= 20) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Fills the screen with color, then blacks out every other cell. The column and row counts
	 * round up and are forced odd, so consecutive rows start on opposite parity and form a
	 * checkerboard rather than stripes. For example, cell 40 gives 9 columns and 7 rows.
	 */
	private static void drawCheckerFill(int color, int unused, int cell) {
		int cols;
		if ((cols = 320 / cell + (320 % cell == 0 ? 0 : 1)) % 2 == 0) {
			cols++;
		}
		int rows;
		if ((rows = 240 / cell + (240 % cell == 0 ? 0 : 1)) % 2 == 0) {
			rows++;
		}
		GameCanvas.fillScreen(color);
		GameCanvas.graphics.setColor(0);
		for (int i = 0; i < cols * rows; i++) {
			if (i % 2 != 0) {
				GameCanvas.graphics.fillRect(i % cols * cell, i / cols * cell,
						cell, cell);
			}
		}
	}

	/**
	 * Type 0 is a white 138x38 ellipse, type 1 a white ARC_WIDTH by ARC_HEIGHT ellipse, and type 2
	 * a darker 82x18 shadow, each centred on (x, y). Type 2 is drawn only while flashFrame is
	 * below 3.
	 */
	private static void drawSpotlight(int type, int x, int y) {
		if (!(flashFrame < 3) && type == 2) {
			return;
		}
		switch (type) {
		case 0:
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.fillArc(x - 69, y - 19, 138, 38, 0, 360);
			return;
		case 1:
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.fillArc(x - ARC_WIDTH / 2, y - ARC_HEIGHT / 2,
					ARC_WIDTH, ARC_HEIGHT, 0, 360);
			return;
		case 2:
			GameCanvas.graphics.setColor(6914710);
			GameCanvas.graphics.fillArc(x - 41, y - 9, 82, 18, 0, 360);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws env2 for type 0 or env1 for type 1, bottom-centred at (x, y). This happens only while
	 * both images exist, from screen 0 setup until that screen is left.
	 */
	private static void drawBackdropImage(int type, int x, int y) {
		if (env2 != null && env1 != null) {
			switch (type) {
			case 0:
				GameCanvas.graphics.drawImage(env2, x, y, 33);
				return;
			case 1:
				GameCanvas.graphics.drawImage(env1, x, y, 33);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * titleTick % 8 / 4 switches between frames 23 and 24 every four ticks.
	 */
	private static void drawSpinner(int x, int y) {
		GameCanvas.graphics.drawImage(titleSprite.getImage(23 + titleTick % 8 / 4),
				x, y, 33);
	}

	/**
	 * The first image slides in by (320 - 160) / 3 = 53 px per tick; at landingTick 2 it sits at
	 * 320 - 106 = 214 and it stops at 161. From then on the second image moves left by a third of
	 * its width per tick, clipped to start at x + offset.
	 */
	private static void drawLanding(int x, int y) {
		int step = (320 - LIGHT_X) / logoSteps;
		int offset = (landingTick >= logoSteps ? logoSteps : landingTick) * step;
		GameCanvas.graphics.drawImage(titleSprite.getImage(29), 320 - offset, y, 33);
		if (landingTick >= logoSteps) {
			GameCanvas.graphics.setClip(x + offset, 0, 320, 240);
		}
		int frameWidth = titleSprite.getImage(34).getWidth()
				/ (logoStepsMax - logoSteps);
		int shift = -frameWidth * (landingTick - logoSteps);
		if (landingTick < logoSteps) {
			shift = 0;
		}
		GameCanvas.graphics.drawImage(titleSprite.getImage(34), 320 - offset
				+ shift, y - titleSprite.getImage(29).getHeight() / 2, 6);
		GameCanvas.graphics.setClip(0, 0, 320, 240);
	}

	/**
	 * girlFrame 1..4 plays a short sequence around the prop, and from frame 3 image 25 is drawn
	 * behind it, nudged 2 px left on frame 4.
	 */
	private static void drawGirl(int x, int y) {
		if (girlFrame >= 3) {
			GameCanvas.graphics.drawImage(titleSprite.getImage(25), x
					+ (girlFrame == 4 ? -2 : 0), y, 33);
		}
		switch (girlFrame) {
		case 1:
			GameCanvas.drawSpriteAligned(titleSprite.getImage(32), x, y
					- titleSprite.getImage(32).getHeight() / 2, 3);
			return;
		case 2:
			GameCanvas.graphics.drawImage(titleSprite.getImage(32), x, y
					- titleSprite.getImage(32).getHeight() / 2, 3);
			GameCanvas.drawSpriteAligned(titleSprite.getImage(32), LIGHT2_X,
					y - titleSprite.getImage(32).getHeight() / 2, 3);
			return;
		case 3:
			GameCanvas.graphics.drawImage(titleSprite.getImage(32), x, y
					- titleSprite.getImage(32).getHeight() / 2, 3);
			GameCanvas.drawSpriteAligned(titleSprite.getImage(33), LIGHT2_X,
					y - titleSprite.getImage(32).getHeight() / 2, 3);
			return;
		case 4:
			GameCanvas.graphics.drawImage(titleSprite.getImage(33), x, y
					- titleSprite.getImage(32).getHeight() / 2, 3);
			break;
		default:
			break;
		}
	}

	/**
	 * Falls 125 / 3 = 41 px per step: 0, 41, 82 and 123, then rests at 125 from step 4. It bounces
	 * up 2 px on steps 4 and 6.
	 */
	private static void drawLogo(int offsetY) {
		int step = LOGO_DROP_Y / 3;
		int top;
		if ((top = step * logoDrop) > LOGO_DROP_Y) {
			top = LOGO_DROP_Y;
		}
		int shake = logoDrop >= 3 && logoDrop < 7 && logoDrop % 2 == 0 ? -2 : 0;
		GameCanvas.graphics.drawImage(titleSprite.getImage(36), 160, top + shake
				+ offsetY, 17);
	}

	/**
	 * x steps by (320 - 156) / 4 = 41 from the right edge: 320, 279, 238 and 197, then 146 on step
	 * 4 (10 px past the target) and 156 after. The back layer shakes 2 px on every third call
	 * while shaking is set.
	 */
	private static void drawMascot(boolean front, boolean shaking, int offsetY) {
		int x = 320 - (320 - MASCOT_X) / 4 * (mascotStep > 4 ? 4 : mascotStep)
				- (mascotStep == 4 ? 10 : 0);
		if (front) {
			GameCanvas.graphics.drawImage(titleSprite.getImage(26), x + 0,
					MASCOT_Y + 70 + offsetY, 20);
		} else {
			GameCanvas.graphics.drawImage(titleSprite.getImage(27), x + 0,
					MASCOT_Y + 65 + offsetY, 20);
			GameCanvas.graphics.drawImage(titleSprite.getImage(28), x, MASCOT_Y
					+ (shaking && mascotTick % 3 == 0 ? 2 : 0) + offsetY, 20);
		}
		mascotTick++;
	}

	/**
	 * Runs only past stage 2, with progress 2 or more and no unlock or learn dialog open. Scans
	 * skills 1..4 and 6..9, since 0 and 5 are learnable from the start, and announces the first
	 * one that has become learnable, is still at level 0 and has no reward bit. The level and
	 * reward bit are granted when this notice closes, and unlockNoticeShown stops further scans
	 * until then, so unlocks arrive one notice at a time.
	 */
	private void checkNewUnlocks() {
		if (GameScreen.stage > 2 && GameScreen.progress >= 2) {
			if (!unlockNoticeShown && !unlockMenuOpen && !learnPending
					&& !learnDone) {
				for (int i = 0; i < 10; i++) {
					switch (i) {
					case 0:
					case 5:
						break;
					default:
						if (!GameScreen.isRewardBit(i) && isLearnable(i)
								&& GameConfig.skillLevels[i] == 0) {
							unlockedSkillIndex = i;
							showDialog(120, 159, 0, new StringBuffer()
									.append("@").append(GameConfig.skillNames[i])
									.append("@\u5df2\u89e3\u9501\uff0c\u771f\u68d2!||\u89e3\u9501\u6761\u4ef6\uff1a|#\u221a")
									.append(loadUnlockCondition(i)).toString(), 1, false);
							unlockNoticeShown = true;
							return;
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Reads the skill's condition line from text entry 22, closes the archive again and keeps the
	 * line in priceText. A failed read still closes the archive and asks the sheet for the line.
	 */
	private static String loadUnlockCondition(int index) {
		TextView conditionSheet = new TextView();
		try {
			conditionSheet.load(textArchive.readEntry(22));
		} catch (Exception e) {
		}
		textArchive.close();
		priceText = conditionSheet.getLine(index);
		conditionSheet.clear();
		return priceText;
	}

	/**
	 * Returns true whenever a payment is pending, so callers skip their own key handling. subState
	 * 0 takes only -7 and -6 (as confirm), subState 2 closes on any close key, and subState 3 uses
	 * the full two-button handler.
	 */
	public final boolean handlePaymentInput() {
		if (GameScreen.paymentPending) {
			switch (GameScreen.subState) {
			case 0:
				switch (GameCanvas.prevKey) {
				case -7:
				case -6:
					handleMenuKeys(2, true, true);
					return true;
				default:
					return true;
				}

			case 2:
				dialogAction(true);
				break;

			case 3:
				handleMenuKeys(2, true, true);
				break;

			default:
				break;
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds the choice list for the selected skill. Equip is offered for a learned, unequipped
	 * group-0 skill. Learn is offered for skills 0 and 5 at level 0, and unlock for other skills
	 * at level 0. Upgrade is offered from level 1 to 4, except for skill 5. For example, an
	 * unequipped skill 1 at level 2 gets equip and upgrade, for a box of half-height 36.
	 */
	private void openSkillMenu() {
		int si = groupIndex * 5 + itemIndex;
		resetChoices();

		if (GameConfig.selectedSkill != si && GameConfig.skillLevels[si] > 0
				&& si < 5) {
			selectionChoices[choiceCount] = 0;
			choiceCount++;
		}
		if (GameConfig.skillLevels[si] == 0) {
			selectionChoices[choiceCount] = si != 0 && si != 5 ? 3 : 1;
			choiceCount++;
		}
		if (GameConfig.skillLevels[si] > 0 && GameConfig.skillLevels[si] < 5
				&& si != 5) {
			selectionChoices[choiceCount] = 2;
			choiceCount++;
		}
		if (choiceCount > 0) {
			equipMenuOpen = true;
			showDialog(120, 54, 18 * choiceCount, null, 0, false);
		}
	}

	/**
	 * Draws the two-tone bar below the list. It shows the best score (the signed-in user's score
	 * when DisplayPanel.userInfo is present, else GameScreen.bestScore), prefixed with the ranking
	 * level when gameMode is 2, and the coin count.
	 */
	public final void drawRecordBar(int unused) {
		GameCanvas.graphics.setColor(15513);
		GameCanvas.graphics.fillRoundRect(8, 50 + Metrics.contentHeight + 2,
				304, 26, 5, 5);
		GameCanvas.graphics.setColor(36607);
		GameCanvas.graphics.fillRoundRect(9, 50 + Metrics.contentHeight + 2 + 4,
				302, 20, 5, 5);
		GameScreen.drawText(new StringBuffer().append(
				gameMode == 2 ? new StringBuffer().append("[LV")
						.append(RankingScreen.myLevel).append("]").toString()
						: "").append("\u6700\u9ad8\u7eaa\u5f55").append(
				DisplayPanel.userInfo == null ? GameScreen.bestScore
						: DisplayPanel.userInfo.score).append(
				"\u5c42\uff0c\u52c7\u6c14\u52cb\u7ae0").append(GameScreen.coins)
				.toString(), 13, 50 + Metrics.contentHeight + 3 + 5, 20,
				16777215, 672383, (byte) 3, true);
	}

	private void paintSkillScreen() {
		GameScreen.drawFrame(-1, 50, Metrics.contentHeight, 2, 1, true, true);

		for (int i = 0; i < 2; i++) {
			// The selected group's tab switches between two frames every two frames, while the
			// other tab stays plain.
			if (frameTick % 4 < 2) {
				if (groupIndex == i) {
					GameScreen.drawBanner(40 + slotSpacing * i, 9, 90,
							fpSprite.getImage(58), fpSprite.getImage(60));
				} else {
					GameScreen.drawBanner(40 + slotSpacing * i, 9, 90,
							fpSprite.getImage(56), fpSprite.getImage(57));
				}
			} else if (groupIndex == i) {
				GameScreen.drawBanner(40 + slotSpacing * i, 9, 90,
						fpSprite.getImage(59), fpSprite.getImage(61));
			} else {
				GameScreen.drawBanner(40 + slotSpacing * i, 9, 90,
						fpSprite.getImage(56), fpSprite.getImage(57));
			}
			GameCanvas.graphics.drawImage(fpSprite.getImage(i + 54),
					85 + slotSpacing * i, 29, 3);
		}

		drawRecordBar(0);

		int anchor = 70;
		// Rows from scrollOffset are drawn downward. The selected row takes 65 px so its
		// description fits and the others take 27, with rowGap added after each row.
		for (int row = scrollOffset; row < visibleRows + scrollOffset
				&& row < 5; row++) {
			int idx = groupIndex * 5 + row;
			boolean selected = itemIndex == row;

			drawHighlight(anchor, 0, selected);
			if (selected) {
				if (GameConfig.skillLevels[idx] == 0) {
					GameScreen.drawWrapped(new StringBuffer()
							.append("\u5c1a\u672a\u5b66\u4e60\uff0c")
							.append(effectTextB.getLine(idx * 5
									+ GameConfig.skillLevels[idx])).toString(),
							17, anchor + 27 + 1, 286, 18, 8816522, -1, true);
				} else {
					GameScreen.drawWrapped(effectTextB.getLine(idx * 5
							+ GameConfig.skillLevels[idx] - 1), 17,
							anchor + 27 + 1, 286, 18, 17817, -1, true);
				}
			}

			// locked skills use a faded icon
			GameCanvas.graphics.drawImage(fpSprite.getImage(idx + 62,
					GameConfig.skillLevels[idx] == 0 ? (byte) 100 : (byte) -1),
					33, anchor + 27, 33);
			if (GameConfig.skillLevels[idx] > 0) {
				GameScreen.drawText(GameConfig.skillNames[idx], 63, anchor + 4,
						20, 16777215, 0, (byte) 3, false);
			} else {
				GameScreen.drawText(GameConfig.skillNames[idx], 63, anchor + 4,
						20, 13421772, 7237230, (byte) 3, false);
			}
			if (GameConfig.selectedSkill == idx) {
				GameCanvas.graphics.drawImage(fpSprite.getImage(6), 119,
						anchor + 13, 6);
			}
			// The cursor sits just right of the equipped marker's column.
			int cursorX = 119 + fpSprite.getImage(6).getWidth() + 2
					+ fpSprite.getImage(0).getWidth() / 2;
			if (selected) {
				GameCanvas.graphics.drawImage(fpSprite.getImage(0), cursorX,
						anchor + 13, 3);
				if (cursorPhase / 2 == 1) {
					GameCanvas.graphics.drawImage(fpSprite.getImage(1),
							cursorX, anchor + 13, 3);
				}
				cursorPhase = (cursorPhase + 1) % 4;
			}

			int baseX = cursorX + 20;
			// Stars are thirds of image 75, one for skill 5 and five for the others. A filled star
			// is its first third and an empty one its third third, drawn through drawClippedImage
			// on fpSprite.image, which the getImage(75) calls above leave set. Unlearned skills
			// show a lock icon and text instead.
			int starW = fpSprite.getImage(75).getWidth() / 3;
			int starH = fpSprite.getImage(75).getHeight();

			for (int n = 0; n < (idx == 5 ? 1 : 5); n++) {
				if (GameConfig.skillLevels[idx] == 0) {
					GameCanvas.graphics.drawImage(fpSprite.getImage(22), baseX,
							anchor + 13 - starH / 2 - 2, 20);
					GameScreen.drawText("\u672a\u89e3\u9501", baseX
							+ fpSprite.getImage(22).getWidth() + 2, anchor + 13
							- starH / 2, 20, 13421772, 7237230, (byte) 3, true);
				} else if (GameConfig.skillLevels[idx] - 1 >= n) {
					drawClippedImage(fpSprite.image, baseX + starW * n,
							anchor + 13 - starH / 2, 0, 0, starW, 100);
				} else {
					drawClippedImage(fpSprite.image, baseX + starW * n,
							anchor + 13 - starH / 2, starW << 1, 0, starW, 100);
				}
			}
			if (itemIndex == row) {
				anchor += 65;
			} else {
				anchor += 27;
			}
			anchor += rowGap;
		}

		GameScreen.drawShake();

		if (visibleRows < 5) {
			GameScreen.drawScrollBar(itemIndex, 307, 65, 5,
					Metrics.contentHeight - 30, 5);
		}

		// Blinks 4 of every 7 frames, only while canBuyMaxSkills holds.
		if (canBuyMaxSkills() && (blinkPhase = (blinkPhase + 1) % 7) < 4) {
			GameScreen.drawText("\u63090\u952e\u6280\u80fd\u5168\u6ee1", 160,
					237, 33, 16777215, 0, (byte) 3, true);
		}

		// The equip menu's labels are drawn only while the dialog is fully open, with a marker
		// next to dialogChoice, 19 px per option.
		if (equipMenuOpen && updateDialog() && choiceCount > 0) {
			GameCanvas.graphics.drawImage(fpSprite.getImage(19), 160, dialogY
					- dialogHeight + 18 + 19 * dialogChoice, 3);

			for (int i = 0; i < choiceCount; i++) {
				GameScreen.drawText(choiceLabels[selectionChoices[i]], 160,
						dialogY - dialogHeight + 9 + 3 + i * 19, 17, 16773120,
						0, (byte) 3, true);
			}
		}
		// Any open question or notice on this screen is drawn through paintQuestion.
		if (learnPending || upgradePending || learnDone || dialogNoticeShown
				|| GameScreen.ratingShown || GameScreen.exitAsked
				|| GameScreen.paymentPending || notifyFlag || unlockNoticeShown
				|| unlockMenuOpen) {
			paintQuestion();
		}
	}

	/**
	 * True only with progress at least 2, while some skill is still below full level and the
	 * max pack has not been bought. Skill 5 has a single level, so it is checked for >0 rather
	 * than 5.
	 */
	private static boolean canBuyMaxSkills() {
		if (GameScreen.progress >= 2) {
			boolean maxed = true;
			for (int i = 0; i < 10; i++) {
				if (i == 5) {
					maxed = GameConfig.skillLevels[i] > 0;
				} else if (GameConfig.skillLevels[i] < 5) {
					maxed = false;
					break;
				}
			}
			// offered through the 0 key while not everything is maxed
			if (!maxed && !GameScreen.bonusUnlocked) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Draws inside the open dialog, if it is fully open, the body of whichever question is active.
	 * The ratingShown question has fixed text and two options with icons. The exitAsked question
	 * has wrapped text followed by three options, highlighted at row dialogChoice.
	 */
	public final void paintQuestion() {
		if (updateDialog()) {
			int left = 160 - dialogWidth + 18;
			int top = 120 - dialogHeight + 9;
			if (GameScreen.ratingShown) {
				GameScreen.drawWrapped(
						"\u82f1\u96c4\uff0c\u80fd\u95ee\u4f60\u4e00\u4e2a\u95ee\u9898\u5417\uff1f\u4f60\u662f\uff1a",
						left, top, 320 - (left << 1), 19, 15264241, 2641048,
						false);
				GameCanvas.graphics.setColor(16121700);
				GameCanvas.graphics.fillRoundRect(left, top + 19
						* (2 + dialogChoice) - 1, 320 - (left << 1), 20, 5, 5);
				GameCanvas.graphics.drawImage(fpSprite.getImage(52), left + 10,
						top + 38, 17);
				GameCanvas.graphics.drawImage(fpSprite.getImage(53), left + 10,
						top + 57, 17);
				GameScreen.drawText("\u5e05\u54e5", left + 20, top + 38 + 2, 20,
						15264241, 2641048, (byte) 3, false);
				GameScreen.drawText("\u7f8e\u5973", left + 20, top + 57 + 2, 20,
						15264241, 2641048, (byte) 3, false);
				return;
			}
			if (GameScreen.exitAsked) {
				GameScreen.drawWrapped(new StringBuffer()
						.append("\u6069\u2026\u6211\u771f\u7684\u662f\u8001\u4e86\uff0c\u62ef\u6551100\u5c42\u4e0b")
						.append(GameScreen.isMale ? "\u7761\u7f8e\u4eba" : "\u767d\u9a6c\u738b\u5b50")
						.append("\u7684\u91cd\u4efb\uff0c\u53ea\u6709\u4ea4\u7ed9\u4f60\u4e86\uff01\u60a8\u662f\u613f\u610f\u5462\u613f\u610f\u5462\u8fd8\u662f\u613f\u610f\u5462\uff1f")
						.toString(), left, top, 320 - (left << 1), 19,
						15264241, 2641048, false);
				// Options start on the row after however many lines the wrapped question took.
				int firstRow = GameScreen.lastLineCount;
				GameCanvas.graphics.setColor(16121700);
				GameCanvas.graphics.fillRoundRect(left, top + 19
						* (firstRow + dialogChoice) - 1, 320 - (left << 1), 20,
						5, 5);
				// Each option appends one more mark, so the three options differ only in length.
				willingText = "\u613f\u610f";
				for (int i = 0; i < 3; i++) {
					GameScreen.drawText(willingText = new StringBuffer()
							.append(willingText).append("\uff01").toString(),
							left + 20, top + 19 * (firstRow + i) + 2, 20,
							15264241, 2641048, (byte) 3, false);
				}
			}
		}
	}

	/**
	 * Empties the choice list; unused slots hold -1.
	 */
	private static void resetChoices() {
		choiceCount = 0;
		for (int i = 0; i < selectionChoices.length; i++) {
			selectionChoices[i] = -1;
		}
	}

	/**
	 * A selected row gets a pale box 65 + h px tall with a 27 px header; other rows get only the
	 * 27 px bar.
	 */
	public static void drawHighlight(int y, int h, boolean highlight) {
		if (highlight) {
			GameCanvas.graphics.setColor(16777113);
			GameCanvas.graphics.fillRoundRect(15, y, 290, h + 65, 10, 10);
			GameCanvas.graphics.setColor(8122879);
			GameCanvas.graphics.fillRoundRect(15, y, 290, 27, 10, 10);
			return;
		}
		GameCanvas.graphics.setColor(36607);
		GameCanvas.graphics.fillRoundRect(15, y, 290, 27, 10, 10);
	}

	/**
	 * The first frame resets the game and frame 21 requests gameplay, so the screen shows 20
	 * frames. Progress reads frameCount * 100 / 20 (frame 10 shows 50%), the bar grows 14 px per
	 * frame, and the runner sprite rides its end.
	 */
	private void paintLoading() {
		if (++frameCount == 1) {
			gameScreen.resetGame();
		}
		if (frameCount >= 21) {
			requestScreen(6);
			return;
		}
		GameScreen.drawPlainBackground();
		GameScreen.drawTiledOverlay(0, 0, 0, 320, 240);

		for (int i = 0; i < 320 / playerSprite.getImage(44).getWidth() + 1; i++) {
			GameCanvas.graphics.drawImage(playerSprite.getImage(44), 0
					+ playerSprite.getImage(44).getWidth() * i, 1, 20);
		}
		int y = 101;
		if (101 < 2 + playerSprite.getImage(44).getHeight()) {
			y = 2 + playerSprite.getImage(44).getHeight();
		}
		GameScreen.drawPlainText("\u5c0f\u8d34\u58eb", 160, y, 17, 16777059, true);
		GameScreen.drawWrapped(loadingText, 30, y + 38, 260, 19, 16777215,
				-1, false);
		GameScreen.drawPlainText(new StringBuffer().append("")
				.append(frameCount * 100 / 20).append("%").toString(), 20, 178,
				20, 16777059, true);
		GameScreen.drawPlainText(new StringBuffer().append("\u8f7d\u5165\u4e2d")
				.append(frameCount % 3 == 0 ? "." : frameCount % 3 == 1 ? ".."
						: "...").toString(), 20, 197, 20, 16777059, true);

		GameScreen.drawSliderTrack(10, 231, 14 * frameCount, 1, 1);
		GameScreen.player.drawTiles(83 + frameCount % 3,
				20 + 14 * frameCount, 235, (byte) -1, true);
	}

	/**
	 * Input is ignored until menuTick passes 5 frames per visible row, 20 in all.
	 */
	private static boolean isMenuReady() {
		if (menuTick > 5 * visibleRowCount) {
			return true;
		}
		return false;
	}

	public final void resetSparkles() {
		rainCount = 0;
	}

	/**
	 * Draws at most 3 bursts per reset. Each burst scatters 20 sprites along the top and bottom
	 * edges (10 each, width / 11 apart) and 6 along the sides, jittered by half a step. Each later
	 * burst sits 3 px further out. The draws rely on getImage leaving the chosen frame in
	 * playerSprite.image.
	 */
	public final void drawSparkles(int frame, int x, int y, int width, int height) {
		if (rainCount >= 3) {
			return;
		}
		playerSprite.getImage(7 + GameCanvas.randomRange(0, 1));
		int xStep = width / 11;
		int yStep = height / 4;
		int mid = xStep / 2;

		// top and bottom edges
		for (int k = 0; k < 10; k++) {
			GameCanvas.graphics.drawImage(playerSprite.image, x + xStep * (k + 1)
					+ GameCanvas.randomRange(-mid, mid), y - 3 * rainCount
					+ GameCanvas.randomRange(-mid, mid), 3);
			GameCanvas.graphics.drawImage(playerSprite.image, x + xStep * (k + 1)
					+ GameCanvas.randomRange(-mid, mid), y + height + 3
					* rainCount + GameCanvas.randomRange(-mid, mid), 3);
		}

		// left and right edges
		for (int k = 0; k < 3; k++) {
			GameCanvas.graphics.drawImage(playerSprite.image, x - 3 * rainCount
					+ GameCanvas.randomRange(-mid, mid), y + yStep * (k + 1)
					+ GameCanvas.randomRange(-mid, mid), 3);
			GameCanvas.graphics.drawImage(playerSprite.image, x + width + 3
					* rainCount + GameCanvas.randomRange(-mid, mid), y + yStep
					* (k + 1) + GameCanvas.randomRange(-mid, mid), 3);
		}
		rainCount++;
	}

	/**
	 * Redraws the finished title scene 28 px lower under a dimming overlay, then the sliding menu,
	 * the cursor with sparkles, the scroll arrows and the bobbing corner button, and finally any
	 * open dialog. The blink counters advance only at the end.
	 */
	private void paintMenu(Graphics graphics) {
		GameScreen.drawBackground();
		if (showSpinner) {
			drawSpotlight(2, 251, 105 + INTRO_LOGO_OFFSET_Y);
		}
		if (showLanding) {
			drawSpotlight(2, LIGHT_X, LIGHT_Y + INTRO_LOGO_OFFSET_Y);
		}
		if (showGirl) {
			drawSpotlight(2, LIGHT2_X, LIGHT2_Y + INTRO_LOGO_OFFSET_Y);
		}

		drawSpinner(251, 105 + INTRO_LOGO_OFFSET_Y);
		drawLanding(LIGHT_X, LIGHT_Y + INTRO_LOGO_OFFSET_Y);
		drawGirl(LIGHT2_X + 5, LIGHT2_Y + 5 + INTRO_LOGO_OFFSET_Y);
		drawMascot(false, confirmFlash, INTRO_LOGO_OFFSET_Y);
		drawLogo(INTRO_LOGO_OFFSET_Y);
		drawMascot(true, confirmFlash, INTRO_LOGO_OFFSET_Y);
		GameScreen.drawTiledOverlay(0, 0, 0, 320, 240);

		int itemWidth = playerSprite.getImage(17).getWidth();
		int itemY = MENU_TOP;
		// menu items slide in one after another
		for (int drawIdx = itemScroll; drawIdx < itemScroll + visibleRowCount
				&& drawIdx < 9; drawIdx++) {
			// Item drawIdx appears once menuTick reaches drawIdx * 5 and slides from x -80 to 8 in
			// 22 px steps; item 2, for example, appears at menuTick 10 and settles at 14. The
			// highlighted image is the odd frame 6 + 2i.
			if (menuTick / 5 >= drawIdx) {
				graphics.drawImage(titleSprite.getImage((drawIdx == menuIndex
						&& (introTick2 >= 3 || introTick2 % 2 != 0) ? 6 : 5)
						+ (drawIdx << 1)), -80 + (menuTick - drawIdx * 5 > 4 ? 4
						: menuTick % 5) * 22, itemY, 20);
				itemY += 28;
			}
		}

		if (isMenuReady()) {
			// The cursor alternates frames while introTick is still counting after a move.
			graphics.drawImage(playerSprite.getImage(17 + (introTick < 3
					&& introTick % 2 == 0 ? 0 : 1)), 1, MENU_TOP
					+ (menuIndex - itemScroll) * 28 - 9, 20);
			drawSparkles(7, 1, MENU_TOP + (menuIndex - itemScroll) * 28 - 9,
					playerSprite.getImage(17).getWidth(),
					playerSprite.getImage(17).getHeight());
		}

		// The arrows above and below the list bob through arrowTick % 3.
		graphics.drawImage(titleSprite.getImage(35), 10 + itemWidth / 2,
				MENU_TOP - 26 - arrowTick % 3, 17);
		GameCanvas.drawSpriteMirrored(titleSprite.getImage(35),
				10 + itemWidth / 2, MENU_TOP + 28 * visibleRowCount + 26
						+ arrowTick % 3, 33);

		bobPhase++;
		bobPhase &= 3;
		// The bottom-right button shows one half of image 4 or the other as bobPhase changes, with
		// its two overlays shifting 2 px.
		int x = 320 - moreGameSprite.getImage(4).getWidth();
		drawClippedImage(moreGameSprite.getImage(4), x,
				240 - moreGameSprite.getImage(4).getHeight() / 2, 0,
				bobPhase < 2 ? 0 : moreGameSprite.getImage(4).getHeight() / 2,
				320, 240);
		graphics.drawImage(moreGameSprite.getImage(8), x + 1
				+ (bobPhase < 2 ? 0 : 2), 233, 36);
		graphics.drawImage(moreGameSprite.getImage(7), x + 21,
				234 + (bobPhase < 2 ? 0 : 2), 36);

		if (GameScreen.returnToMenuAsked || dialogBlocking) {
			updateDialog();
		}
		if (GameScreen.ratingShown || GameScreen.exitAsked || GameScreen.paymentPending) {
			paintQuestion();
		}

		arrowTick = (arrowTick + 1) % 6;

		if (introTick < 3) {
			introTick++;
		}
		if (introTick2 < 3) {
			introTick2++;
		}
	}

	/**
	 * Restarts the sparkle bursts and the mascot shake.
	 */
	private void startConfirmFlash() {
		rainCount = 0;
		confirmFlash = true;
		confirmTimer = 0;
	}

	/**
	 * Pointer codes 1001..1021 pick an item or group by offset.
	 */
	public static boolean isSkillKey() {
		if (GameCanvas.prevKey - 1001 >= 0 && GameCanvas.prevKey - 1001 <= 20) {
			return true;
		}
		return false;
	}

	/**
	 * Pointer codes 1051..1071 pick a skill row by offset.
	 */
	public static boolean isLearnKey() {
		if (GameCanvas.prevKey - 1051 >= 0 && GameCanvas.prevKey - 1051 <= 20) {
			return true;
		}
		return false;
	}

	/**
	 * Splits text into lines no wider than maxWidth pixels. '|' and '\n' always end a line and are
	 * dropped from the output. Characters found in GameScreen.colorTags add no width. A line that
	 * overflows is cut before the current character, which then starts the next line. Empty text
	 * gives one empty line. The shared buffer is released before returning, so it must not be kept
	 * between calls.
	 */
	public static String[] splitText(String inputText, char delimiter, int maxWidth) {
		int index = 0;
		int lineStart = 0;
		int textWidth = 0;
		int textLen = inputText.length();

		if (lineBuffer == null) {
			lineBuffer = new Vector();
		}
		lineBuffer.removeAllElements();

		while (true) {
			if (index >= textLen) {
				lineBuffer.addElement(inputText.substring(lineStart, index));
				int vectorSize = lineBuffer.size();
				String[] brkText = new String[vectorSize];
				for (int i = 0; i < vectorSize; i++) {
					brkText[i] = (String) lineBuffer.elementAt(i);
				}
				// an unclosed colour marker is closed at the line end and reopened on the next line
				for (int i = 0; i < brkText.length; i++) {
					if (GameScreen.countColorTags(brkText[i]) % 2 == 1
							&& (!GameScreen.isShowingDialog()
									|| !GameScreen.colorTags[GameScreen.lastColorTagIndex(brkText[i])].equals("#")
									&& !GameScreen.colorTags[GameScreen.lastColorTagIndex(brkText[i])].equals("@"))) {
						brkText[i] = new StringBuffer().append(brkText[i])
								.append(GameScreen.colorTags[GameScreen.lastColorTagIndex(brkText[i])])
								.toString();
						if (i < brkText.length - 1) {
							brkText[i + 1] = new StringBuffer()
									.append(GameScreen.colorTags[GameScreen.lastColorTagIndex(brkText[i])])
									.append(brkText[i + 1]).toString();
						}
					}
				}
				// The scratch list is dropped after every call, so the next call creates a new
				// Vector.
				lineBuffer.removeAllElements();
				lineBuffer = null;
				System.gc();
				return brkText;
			}
			char curChar = inputText.charAt(index);
			boolean specialCharFlag = false;
			for (int j = 0; j < GameScreen.colorTags.length; j++) {
				if (String.valueOf(curChar).equals(GameScreen.colorTags[j])) {
					specialCharFlag = true;
					break;
				}
			}
			if (!specialCharFlag) {
				textWidth += GameCanvas.font.charWidth(curChar);
			}
			// A character that overflows is not consumed: the line ends before it and the width
			// restarts at that character's width. With maxWidth 24 and 12 px characters, for
			// example, "abc" splits into "ab" and "c".
			if (curChar != '|' && curChar != '\n') {
				if (textWidth > maxWidth) {
					lineBuffer.addElement(inputText.substring(lineStart, index));
					textWidth = GameCanvas.font.charWidth(curChar);
					lineStart = index++;
					continue;
				}
				index++;
			} else {
				// A delimiter ends the line even when it fits, and it is left out of both lines.
				lineBuffer.addElement(inputText.substring(lineStart, index));
				textWidth = 0;
				index++;
				lineStart = index;
			}
		}
	}

	/**
	 * Opens the shared dialog centred on (160, y) and restarts its opening animation. Text is
	 * wrapped to fit, and the box is sized from the widest line, the line count and the button
	 * type, then kept on screen. With null text the caller draws the content itself.
	 */
	public static void showDialog(int y, int width, int height, String text,
			int buttons, boolean dim) {
		if (dialogState == 1) {
			dialogState = 0;
		}
		if (dialogTimer != 0) {
			dialogTimer = 0;
		}
		if (text != null && GameScreen.textWidth(text) < 310) {
			dialogWidth = GameScreen.textWidth(text) / 2 + 5;
		}
		dialogReady = false;
		dialogButtonType = buttons;
		dialogY = y;
		dialogWidth = width;
		clampDialogX();
		dialogHeight = height;
		dialogLines = null;
		if (text != null) {
			// The wrap width comes from the width argument: 159 is clamped to 158, dialogLeftX
			// becomes 2, and lines may be 320 - 4 - 40 = 276 px wide.
			dialogLines = splitText(text, '|', 320 - (dialogLeftX << 1) - 40);
			// Two lines give a half-height of (2 + 2) * 19 / 2 + 10 = 48, capped at 120. Buttons
			// add 17, making 65.
			if ((dialogHeight = (dialogLines.length + 2) * 19 / 2 + 10) > 120) {
				dialogHeight = 120;
			}
		}
		if (buttons != 0) {
			dialogHeight += 17;
		}
		// Keeps the top edge, dialogY - dialogHeight, from going above the screen.
		if (dialogY <= dialogHeight) {
			dialogY = dialogHeight;
		}
		clampDialogY();
		// Null text keeps the given height and plays no sound.
		if (text == null) {
			return;
		}
		int widest = 0;
		for (int i = 0; i < dialogLines.length; i++) {
			if (GameScreen.textWidth(dialogLines[i]) > widest) {
				widest = GameScreen.textWidth(dialogLines[i]);
			}
		}
		// Final half-width is half the widest line plus 20. One button needs at least 37 and two
		// buttons at least 123, so the labels fit.
		dialogWidth = widest / 2 + 20;
		switch (buttons) {
		case 1:
			if (dialogWidth < 32) {
				dialogWidth = 37;
			}
			break;

		case 2:
			if (dialogWidth < 118) {
				dialogWidth = 123;
			}
			break;

		default:
			break;
		}
		clampDialogX();
		clampDialogY();
		playSfx(SE_TIP, true);
	}

	/**
	 * Advances the shared dialog by one frame and returns true only while it is fully open (state
	 * 2), which is when callers draw their content inside it. Opening takes three grow frames.
	 * Closing shrinks until the size drops below zero, then applies the result according to
	 * screenId and resets the phase, size, timer and dialogChoice.
	 */
	public final boolean updateDialog() {
		switch (dialogState) {
		case 0:
			if (fadeDialog((byte) 0)) {
				dialogState = 2;
			}
			break;
		case 1:
			if (fadeDialog((byte) 1)) {
				// A closing achievement notice sets the next game flag when that flag is 14 on
				// stage 2.
				if (GameScreen.achievementPending) {
					if (gameScreen.findNextFlag() == 14 && GameScreen.stage == 2) {
						GameScreen.setFlag(gameScreen.findNextFlag());
					}
					GameScreen.achievementPending = false;
				}
				// On the menu, the result goes to handleDialogResult; a return-to-menu answer of 1
				// asks GameCanvas to stop.
				switch (screenId) {
				case 2:
					dialogBlocking = false;
					handleDialogResult();
					if (GameScreen.returnToMenuAsked) {
						GameScreen.returnToMenuAsked = false;
						if (dialogChoice == 1) {
							GameCanvas.requestStop();
						}
					}
					break;
				// During gameplay, GameScreen's own screenId decides. 4 moves on to 7, and 5
				// answers the return-to-menu question. 7 handles payment results, then clears one
				// pending flag, adding pendingReward to coins when a level end was pending.
				case 6:
					switch (GameScreen.screenId) {
					case 4:
						gameScreen.requestScreen(7);
						break;
					case 5:
						if (GameScreen.returnToMenuAsked) {
							GameScreen.returnToMenuAsked = false;
							if (dialogChoice == 1) {
								requestScreen(2);
							}
						}
						break;
					case 7:
						handleDialogResult();
						if (GameScreen.achievementPending) {
							GameScreen.achievementPending = false;
							break;
						}
						if (GameScreen.resultUploaded) {
							GameScreen.resultUploaded = false;
							break;
						}
						if (GameScreen.levelEndPending) {
							GameScreen.levelEndPending = false;
							GameScreen.coins += GameScreen.pendingReward;
							GameScreen.lastScore = GameScreen.pendingReward;
						}
						break;
					default:
						break;
					}
					break;
				// Order matters here. An unlock notice grants its skill first. Then payment and
				// question results are handled, the notice flags are cleared and learnDone is
				// reset. Last, whichever question was open applies dialogChoice. A follow-up
				// dialog opened here starts growing on the next call, because the reset below
				// leaves the phase at opening.
				case 17:
					if (unlockNoticeShown) {
						unlockNoticeShown = false;
						GameConfig.skillLevels[unlockedSkillIndex]++;
						GameScreen.setRewardBit(unlockedSkillIndex);
						GameScreen.saveGameData();
					}

					handleDialogResult();

					if (notifyFlag) {
						notifyFlag = false;
					}
					if (dialogNoticeShown) {
						dialogNoticeShown = false;
					}
					learnDone = false;
					if (learnPending) {
						learnPending = false;
						switch (dialogChoice) {
						case 1:
							if (!checkEquipTutorial()) {
								// The cost is skillThresholds[skill][current level], so learning
								// from level 0 uses column 0 and the level rises only after
								// payment. If coins are short, the medal pack is offered instead.
								if (GameConfig.skillThresholds[groupIndex * 5 + itemIndex][GameConfig.skillLevels[groupIndex
										* 5 + itemIndex]] <= GameScreen.coins) {
									GameScreen.coins -= GameConfig.skillThresholds[groupIndex
											* 5 + itemIndex][GameConfig.skillLevels[groupIndex
											* 5 + itemIndex]];
									if (groupIndex * 5 + itemIndex == 0
											&& GameConfig.skillLevels[0] == 0) {
										showDialog(120, 159, 0, new StringBuffer()
												.append("\u4e60\u5f97\u51b2\u649e\u672f\uff0c\u83b7\u5f97")
												.append(30)
												.append("\u4e2a\u52c7\u6c14\u52cb\u7ae0\u5956\u52b1\uff01")
												.toString(), 1, false);
										GameScreen.coins += 30;
									} else {
										showDialog(120, 159, 0,
												"\u5b66\u4e60\u6210\u529f\uff01", 1, false);
									}

									GameConfig.skillLevels[groupIndex * 5 + itemIndex]++;
									GameScreen.saveGameData();
									learnDone = true;
									break;
								}
								offerMedalPack(false);
							}
							break;
						default:
							break;
						}
					}
					if (unlockMenuOpen) {
						unlockMenuOpen = false;
						switch (dialogChoice) {
						case 1:
							showDialog(120, 159, 0, "\u89e3\u9501\u6210\u529f\uff01", 1, false);
							GameConfig.skillLevels[groupIndex * 5 + itemIndex]++;
							GameScreen.saveGameData();
							notifyFlag = true;
							break;
						default:
							break;
						}
					}
					if (upgradePending && !checkEquipTutorial()) {
						upgradePending = false;
						switch (dialogChoice) {
						case 1:
							if (GameConfig.skillThresholds[groupIndex * 5 + itemIndex][GameConfig.skillLevels[groupIndex
									* 5 + itemIndex]] <= GameScreen.coins) {
								GameScreen.coins -= GameConfig.skillThresholds[groupIndex
										* 5 + itemIndex][GameConfig.skillLevels[groupIndex
										* 5 + itemIndex]];
								showDialog(120, 159, 0, "\u5347\u7ea7\u6210\u529f\uff01", 1, false);
								GameConfig.skillLevels[groupIndex * 5 + itemIndex]++;
								GameScreen.saveGameData();
								learnDone = true;
								break;
							}
							offerMedalPack(false);
							break;
						default:
							break;
						}
					}
					if (equipMenuOpen) {
						equipMenuOpen = false;

						// A cancelled menu leaves dialogChoice at -1, so no choice is applied.
						if (choiceCount > 0 && dialogChoice >= 0) {
							switch (selectionChoices[dialogChoice]) {
							case 0:
								// The first equip of any skill awards 20 coins. The skill index is
								// itemIndex because only group 0 offers equip.
								if (GameConfig.selectedSkill < 0) {
									GameScreen.coins += 20;
									showDialog(120, 159, 0, new StringBuffer()
											.append("\u88c5\u5907\u6210\u529f\uff0c\u83b7\u5f97")
											.append(20)
											.append("\u4e2a\u52c7\u6c14\u52cb\u7ae0\u5956\u52b1\uff01")
											.toString(), 1, false);
									learnDone = true;
								}
								GameConfig.selectedSkill = itemIndex;
								playSfx(SE_EQUIP, true);
								break;
							case 1:
								if (!checkEquipTutorial()) {
									if (gameScreen.findNextFlag() == 6
											&& groupIndex * 5 + itemIndex != 0
											&& GameConfig.skillLevels[groupIndex * 5 + itemIndex] == 0) {
										dialogNoticeShown = true;
										showDialog(120, 159, 0,
												"\u8bf7\u5148\u5b66\u4e60\u51b2\u649e\u672f", 1, false);
										break;
									}
									learnPending = true;
									showDialog(120, 159, 0, new StringBuffer()
											.append("\u6548\u679c\uff1a")
											.append(effectTextB.getLine((groupIndex * 5 + itemIndex) * 5
													+ GameConfig.skillLevels[groupIndex * 5 + itemIndex]))
											.append("\uff0c\u9700\u52c7\u6c14\u52cb\u7ae0")
											.append(GameConfig.skillThresholds[groupIndex * 5 + itemIndex][GameConfig.skillLevels[groupIndex
													* 5 + itemIndex]])
											.append("\u4e2a").append("\uff0c\u662f\u5426")
											.append(selectionChoices[dialogChoice] == 1 ? "\u5b66\u4e60" : "\u5347\u7ea7")
											.append("\uff1f").toString(), 2, false);
								}
								break;
							case 2:
								if (!checkEquipTutorial()) {
									upgradePending = true;
									showDialog(120, 159, 0, new StringBuffer()
											.append(effectTextA.getLine((groupIndex * 5 + itemIndex) * 5
													+ GameConfig.skillLevels[groupIndex * 5 + itemIndex]))
											.append("\uff0c\u9700\u52c7\u6c14\u52cb\u7ae0")
											.append(GameConfig.skillThresholds[groupIndex * 5 + itemIndex][GameConfig.skillLevels[groupIndex
													* 5 + itemIndex]])
											.append("\u4e2a").append("\uff0c\u662f\u5426")
											.append(selectionChoices[dialogChoice] == 1 ? "\u5b66\u4e60" : "\u5347\u7ea7")
											.append("\uff1f").toString(), 2, false);
								}
								break;
							case 3:
								unlockMenuOpen = true;
								showDialog(120, 159, 0, new StringBuffer()
										.append("\u89e3\u9501\u6761\u4ef6\uff1a|")
										.append(isLearnable(groupIndex * 5 + itemIndex) ? "#\u221a#" : "@\u00d7@")
										.append(loadUnlockCondition(groupIndex * 5 + itemIndex))
										.toString(), 2, false);
								break;
							default:
								break;
							}
						}
						resetChoices();
					}
					break;
				case 19:
					if (rankingDialogOpen) {
						rankingDialogOpen = false;
					}
					break;
				case 125:
					dialogBlocking = false;
					break;
				default:
					break;
				}
				// Resetting dialogChoice to 0 means the next dialog starts with its first option
				// highlighted.
				dialogState = 0;
				dialogGrow = 0;
				dialogTimer = 0;
				dialogChoice = 0;
			}
			break;
		// Open state: the box is redrawn at full size each frame, with a hint or OK/cancel labels
		// under the text. The OK label is greyed when an unlock dialog's skill is not learnable.
		// The dialog closes by itself only when dialogReady is set and more than 20 frames have
		// passed.
		case 2: {
			fadeDialog((byte) 2);
			dialogTimer++;
			if (dialogReady && dialogTimer > 20) {
				dialogTimer = 0;
				dialogState = 1;
			}

			switch (dialogButtonType) {
			case 1:
				GameScreen.drawPlainText("\u63095\u952e\u5173\u95ed", 160, dialogY
						+ dialogHeight - 2, 33, 6184540, true);
				break;

			case 2: {
				String okLabel = "\u786e\u5b9a";
				String cancelLabel = "\u53d6\u6d88";
				if (unlockMenuOpen) {
					okLabel = "\u89e3\u9501";
				}
				int color = unlockMenuOpen && !isLearnable(groupIndex * 5 + itemIndex)
						? 6711656 : 16772616;
				int color1 = unlockMenuOpen && !isLearnable(groupIndex * 5 + itemIndex)
						? 10790565 : 9182217;

				GameScreen.drawText(okLabel, dialogLeftX + 12, dialogY + dialogHeight
						- 10 - 24 + 2, 20, color, color1, (byte) 3, true);
				GameScreen.drawText(cancelLabel, 320 - dialogLeftX - 12, dialogY
						+ dialogHeight - 10 - 24 + 2, 24, 16772616, 9182217,
						(byte) 3, true);
				break;
			}
			default:
				break;
			}
			if (dialogLines == null) {
				return true;
			}
			if (dialogLines.length <= 0) {
				return true;
			}
			// The text is moved up 17 px only for two-button dialogs, to make room for the labels.
			int buttonShiftY = dialogButtonType != 0 && dialogButtonType != 1 ? -17 : 0;
			if (dialogLines.length == 1) {
				int strWidth = GameCanvas.font.stringWidth(dialogLines[0]);
				GameScreen.drawColoredText(dialogLines[0], (320 - strWidth) / 2,
						dialogY - 9 + buttonShiftY + 6, 16777215, 20, (byte) 3, false);
			} else {
				// Multi-line text is centred vertically on dialogY at 19 px per line. A single
				// line is centred horizontally instead.
				int top = dialogY - 19 * dialogLines.length / 2 + 5;
				for (int i = 0; i < dialogLines.length; i++) {
					GameScreen.drawColoredText(dialogLines[i], dialogLeftX + 20, top
							+ i * 19 + buttonShiftY, GameScreen.paymentPending ? 15264241
							: 16777215, 20, (byte) 3, false);
				}
			}
			return true;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Starts closing only after the dialog has been open for more than one frame, so the key that
	 * opened it cannot close it at once.
	 */
	private static boolean closeDialog() {
		if (dialogState == 2 && dialogTimer > 1) {
			dialogState = 1;
			playSfx(SE_OK, true);
			return true;
		}
		return false;
	}

	/**
	 * Closes the dialog on -7, -6, -5 or 5, subject to closeDialog's delay.
	 */
	public static void dialogAction(boolean isTouch) {
		switch (GameCanvas.prevKey) {
		case -7:
			closeDialog();
			break;
		case -6:
		case -5:
		case 53:
			closeDialog();
			return;
		default:
			break;
		}
	}

	/**
	 * Returns -9999, which matches no key case, until the dialog has been open for more than one
	 * frame.
	 */
	private static int filterDialogKey(int key) {
		if (dialogState == 2 && dialogTimer > 1) {
			return key;
		}
		return -9999;
	}

	/**
	 * Applies a closed dialog that was a payment step or one of the chained questions. subState 0
	 * (the offer) and subState 3 (retry after a failure) send the SMS on choice 1 and show a
	 * sending notice; any other answer cancels and resumes the music. Any other subState ends the
	 * payment and, for paymentStep 2 with rankingLoaded, saves progress.
	 */
	private void handleDialogResult() {
		if (GameScreen.paymentPending) {
			switch (GameScreen.subState) {
			case 0:
				switch (dialogChoice) {
				case 1:
					sendSms();
					showDialog(120, 159, 0, "\u77ed\u4fe1\u53d1\u9001\u4e2d\u2026\u2026", 0, false);
					GameScreen.setSubState(1);
					return;
				default:
					GameScreen.paymentPending = false;
					resumeBgm();
					return;
				}
			case 3:
				switch (dialogChoice) {
				case 1:
					sendSms();
					showDialog(120, 159, 0, "\u77ed\u4fe1\u53d1\u9001\u4e2d\u2026\u2026", 0, false);
					return;
				default:
					GameScreen.paymentPending = false;
					resumeBgm();
					return;
				}
			default:
				GameScreen.paymentPending = false;
				resumeBgm();
				if (GameScreen.paymentStep == 2 && GameScreen.rankingLoaded) {
					gameScreen.saveProgress();
					return;
				}
				break;
			}
		} else {
			// Answering the exitAsked question opens the payment offer as paymentStep 0. The
			// numbers inserted into its text depend on smsSender.getType(): 2 and 2 for type 0, 1
			// and 4 otherwise.
			if (GameScreen.exitAsked) {
				stopLoopSound();
				GameScreen.exitAsked = false;
				GameScreen.paymentPending = true;
				GameScreen.paymentStep = 0;

				String cm;
				if (GameScreen.progress == 0) {
					cm = new StringBuffer()
							.append("\u4e49\u4e0d\u5bb9\u8f9e\u63a5\u8fc7\u77ff\u5de5\u5c0f\u5b50\u7684\u91cd\u4efb\uff0c\u62ef\u6551\u4f60\u7684")
							.append(GameScreen.isMale ? "\u7761\u7f8e\u4eba" : "\u767d\u9a6c\u738b\u5b50")
							.append("\uff0c\u8bf7\u5148\u8fdb\u884c\u6b63\u7248\u9a8c\u8bc1\uff0c\u8f6c\u4e3a\u5b8c\u6574\u7248\u6e38\u620f\uff0c\u65bd\u5c55\u8d85\u4eba\u6280\u80fd\uff0c")
							.append("\u6311\u6218\u5168\u56fd\u5f3a\u4eba\uff0c")
							.append("\u66f4\u6709@1000\u679a\u52c7\u6c14\u52cb\u7ae0@\u5927\u793c\u5305\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d39")
							.append(4).append("\u5143\uff0c\u9700\u53d1\u9001")
							.append(smsSender.getType() == 0 ? 2 : 1)
							.append("\u6761\u77ed\u4fe1\uff0c")
							.append(smsSender.getType() == 0 ? 2 : 4)
							.append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002")
							.toString();
				} else {
					cm = new StringBuffer()
							.append("\u8bf7\u5148\u8fdb\u884c\u6b63\u7248\u9a8c\u8bc1\uff0c\u8f6c\u4e3a\u5b8c\u6574\u7248\u6e38\u620f\uff0c\u65bd\u5c55\u8d85\u4eba\u6280\u80fd\uff0c\u6311\u6218\u5168\u56fd\u5f3a\u4eba\uff0c\u66f4\u6709@1000\u679a\u52c7\u6c14\u52cb\u7ae0@\u5927\u793c\u5305\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d394\u5143\uff0c\u9700\u53d1\u9001")
							.append(smsSender.getType() == 0 ? 2 : 1)
							.append("\u6761\u77ed\u4fe1\uff0c")
							.append(smsSender.getType() == 0 ? 2 : 4)
							.append("\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5df2\u6210\u529f\u53d1\u90011\u6761\u3002")
							.toString();
				}
				showDialog(120, 159, 120, cm, 2, false);
				GameScreen.setSubState(0);
				return;
			}
			// The ratingShown answer sets isMale when choice 0 was picked, then chains to the
			// exitAsked question.
			if (GameScreen.ratingShown) {
				GameScreen.isMale = dialogChoice == 0;
				GameScreen.ratingShown = false;
				GameScreen.exitAsked = true;
				showDialog(120, 159, 120, null, 0, false);
			}
		}
	}

	/**
	 * Chooses the track for the current screen: BGM_TITLE on the menu, BGM_WAR in gameplay
	 * sub-screen 7, BGM_SKILLOPT on skills, and BGM_BACK1 otherwise.
	 */
	public final void resumeBgm() {
		int audioIndex = BGM_BACK1;
		switch (screenId) {
		case 2:
			audioIndex = BGM_TITLE;
			break;
		case 6:
			if (GameScreen.screenId == 7) {
				audioIndex = BGM_WAR;
			}
			break;
		case 17:
			audioIndex = BGM_SKILLOPT;
			break;
		default:
			break;
		}
		playBgmTrack(audioIndex);
	}

	/**
	 * With progress 2 or more, stops the music and opens the two-button offer as paymentStep 1. z
	 * leaves out the leading sentence, which is used when the offer comes from the 0 key.
	 * Otherwise only a one-button notice opens, and learnDone keeps skill input locked until it
	 * closes.
	 */
	private void offerMedalPack(boolean z) {
		if (GameScreen.progress >= 2) {
			stopLoopSound();
			showDialog(120, 159, 0, new StringBuffer()
					.append(z ? "" : "\u52c7\u6c14\u52cb\u7ae0\u4e0d\u8db3\uff01")
					.append("\u7acb\u5373\u62e5\u6709@90000\u679a@\u52c7\u6c14\u52cb\u7ae0\uff0c@\u53ef\u4f7f\u6240\u6709\u6280\u80fd\u5347\u6ee1\u5168\u7ea7@\uff0c\u6210\u4e3a\u50b2\u4e16\u5168\u56fd\u4e07\u4f17\u77a9\u76ee\u7684\u5f3a\u8005\uff0c\u53ea\u9700\u652f\u4ed8\u4fe1\u606f\u8d392\u5143\uff0c\u9700\u53d1\u90011\u6761\u77ed\u4fe1\uff0c2\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002")
					.toString(), 2, false);
			GameScreen.paymentPending = true;
			GameScreen.setSubState(0);
			GameScreen.paymentStep = 1;
			return;
		}
		showDialog(120, 159, 0, "\u52c7\u6c14\u52cb\u7ae0\u4e0d\u8db3\uff01", 1, false);
		learnDone = true;
	}

	/**
	 * At tutorial flag 6, while skill 0 is unlearned, shows a hint and returns true so the caller
	 * stops its action.
	 */
	private boolean checkLearnTutorial() {
		if (gameScreen.findNextFlag() == 6 && GameConfig.skillLevels[0] == 0) {
			dialogNoticeShown = true;
			showDialog(120, 159, 0, "\u8bf7\u5148\u5b66\u4e60\u51b2\u649e\u672f", 1, false);
			return true;
		}
		return false;
	}

	/**
	 * At tutorial flag 7, while skill 0 is learned but not equipped, shows a hint and returns true
	 * so the caller stops its action.
	 */
	private boolean checkEquipTutorial() {
		if (gameScreen.findNextFlag() == 7 && GameConfig.skillLevels[0] == 1
				&& GameConfig.selectedSkill != 0) {
			showDialog(120, 159, 0,
					"\u8bf7\u9009\u4e2d\u51b2\u649e\u672f\uff0c\u63095\u952e\u88c5\u5907", 1, false);
			dialogNoticeShown = true;
			return true;
		}
		return false;
	}

	/**
	 * Handles keys for dialogs with count options. Pointer codes 1101.. highlight an option, and a
	 * second tap on it closes the dialog. -7 cancels with choice -1 when handleUp is set. Confirm
	 * closes the dialog, forcing choice 1 when immediate is set. Up and down wrap over count
	 * options.
	 */
	public static void handleMenuKeys(int count, boolean handleUp,
			boolean immediate) {
		// touch keys 1101.. pick a dialog option directly
		if (GameCanvas.prevKey - 1101 >= 0 && GameCanvas.prevKey - 1101 <= 20) {
			if (dialogChoice == GameCanvas.prevKey - 1101) {
				closeDialog();
			} else {
				dialogChoice = GameCanvas.prevKey - 1101;
				playSfx(SE_CHOOSE, true);
			}
		}
		switch (filterDialogKey(GameCanvas.prevKey)) {
		case -7:
			if (!handleUp) {
				return;
			}
			if (closeDialog()) {
				dialogChoice = -1;
			}
			break;
		case -6:
		case -5:
		case 53:
			if (immediate) {
				dialogChoice = 1;
			}
			closeDialog();
			return;
		case -2:
		case 56:
			dialogChoice = GameCanvas.wrapIncrement(dialogChoice, count, true);
			playSfx(SE_CHOOSE, true);
			return;
		case -1:
		case 50:
			dialogChoice = GameCanvas.wrapDecrement(dialogChoice, count, true);
			playSfx(SE_CHOOSE, true);
			return;
		default:
			break;
		}
	}

	/**
	 * Draws a full-screen dim and the box at dialogGrow thirds of its half-size around (160,
	 * dialogY), then steps the size. Type 0 grows and returns true on reaching 3, type 1 shrinks
	 * and returns true below 0, and type 2 only draws. For example, half-sizes 158 and 65 give a
	 * 104 by 42 px box after one step.
	 */
	private static boolean fadeDialog(byte dialogType) {
		if (border2 == null) {
			border2 = ImageFactory.createAlphaImage(30, 30, 3838677, 3838677, 90, true);
		}
		if (border == null) {
			border = ImageFactory.createAlphaImage(30, 30, 0, 0, 40, true);
		}

		if (dialogGrow > 0) {
			if (border != null) {
				GameScreen.drawTiledImage(border, 0, 0, 320, 240);
			}
			clampDialogX();
			dialogStepW = dialogHeight / 3;
			dialogStepH = dialogWidth / 3;
			int width = dialogGrow * dialogStepH;
			int height = dialogGrow * dialogStepW;

			GameScreen.drawTiledImage(border2, 160 - width, dialogY - height,
					width << 1, height << 1);
			GameCanvas.graphics.setColor(61175);
			GameCanvas.graphics.drawRect(160 - width, dialogY - height,
					width << 1, height << 1);
			GameCanvas.graphics.setColor(29079);
			GameCanvas.graphics.drawRect(160 - width + 1, dialogY - height + 1,
					(width << 1) - 2, (height << 1) - 2);
		}

		if (dialogType == 0) {
			dialogGrow++;
		} else if (dialogType == 1) {
			dialogGrow--;
		}
		if (dialogGrow >= 3 && dialogType == 0) {
			return true;
		}
		if (dialogGrow < 0 && dialogType == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Keeps the half-width at most 158, so dialogLeftX stays at least 2.
	 */
	private static void clampDialogX() {
		if (dialogWidth >= 159) {
			dialogWidth = 158;
		}
		dialogLeftX = 160 - dialogWidth;
	}

	/**
	 * Shrinks the half-height so dialogY + dialogHeight stays below 240.
	 */
	private static void clampDialogY() {
		if (dialogY + dialogHeight >= 240) {
			dialogHeight = 240 - dialogY;
		}
	}

	/**
	 * -1 switches to stage 3 and offers a retry. 1 grants the purchase through the game screen.
	 */
	public final void onSmsResult(int result) {
		// Input, which sendSms turned off, comes back before either outcome is handled.
		GameCanvas.setActive(true);
		switch (result) {
		case -1:
			GameScreen.setSubState(3);
			showDialog(120, 159, 0, "\u53d1\u9001\u5931\u8d25\uff0c\u662f\u5426\u91cd\u8bd5\uff1f", 2, false);
			return;
		case 1:
			gameScreen.handlePayment();
			break;
		default:
			break;
		}
	}

	public final void onPurchaseDone() {
		// Nothing left to do: onSmsResult turned input back on; closing the result does the rest.
	}

	public final void clearScreen() {
		GameCanvas.fillScreen(0);
	}

	public final void drawLeftText(String s) {
		drawFooterText(s, 16777215);
	}

	public final void drawRightText(String s) {
		GameCanvas.graphics.setColor(16777215);
		GameCanvas.graphics.drawString(s, 314, 221, 24);
	}

	public final void setCanvasActive(boolean flag) {
		GameCanvas.setActive(flag);
	}

	/**
	 * Sets the ids directly, so no processPendingScreen teardown or setup runs.
	 */
	public final void enterBattle() {
		screenId = 6;
		GameScreen.screenId = 7;
		playBgmTrack(BGM_WAR);
	}

	/**
	 * Sets the id directly, skipping the menu setup in processPendingScreen.
	 */
	public final void enterMenu() {
		screenId = 2;
		playBgmTrack(BGM_TITLE);
		GameCanvas.setActive(true);
	}

	/**
	 * Returns to gameplay sub-screen 5 and restarts the track remembered by pauseSound, skipping
	 * processPendingScreen.
	 */
	public final void resumeGame() {
		screenId = 6;
		GameScreen.screenId = 5;
		playLoopSound(curSoundFile);
		GameCanvas.setActive(true);
	}

	public final void onSuccess() {
		System.out.println("ToSucceed....................................");
		onSmsResult(1);
	}

	public final void gotoScreen(int i) {
		requestScreen(i);
	}

	/**
	 * paymentStep (0..2) indexes all three SMS tables, and the two sender types use different
	 * tables.
	 */
	private static void sendSms() {
		// Input is turned off until onSmsResult reports back.
		GameCanvas.setActive(false);
		if (smsSender.getType() == 0) {
			smsSender.sendCodes(GameScreen.paymentStep == 2 ? 1 : 2,
					smsCodes[GameScreen.paymentStep], smsPorts[GameScreen.paymentStep]);
			return;
		}
		if (smsSender.getType() == 1) {
			smsSender.sendMessage("<SMS_SERVICE_NUMBER>",
					smsNumbers[GameScreen.paymentStep]);
		}
	}

	/**
	 * Resets the shown game, the opening animation and the banner position; the trail keeps its
	 * state.
	 */
	private void resetMoreGames() {
		cartoonIndex = 1;
		bobTick = 0;
		scrollX = 286;
	}

	/**
	 * Same four-offset outline as drawOutlinedText, but drawn on the given Graphics and anchored
	 * top-centre.
	 */
	private static void drawShadowText(Graphics g, String txt, int x, int y,
			int anchor, int frontClr, int backClr) {
		if (backClr != frontClr) {
			g.setColor(backClr);
			g.drawString(txt, x - 1, y, 17);
			g.drawString(txt, x + 1, y, 17);
			g.drawString(txt, x, y - 1, 17);
			g.drawString(txt, x, y + 1, 17);
		}
		g.setColor(frontClr);
		g.drawString(txt, x, y, 17);
	}

	/**
	 * Draws image 1 at the left and rotated 180 degrees (transform 3) at the right, each with one
	 * half of image 0 placed 5 px further out.
	 */
	private void drawArrows(Graphics g, int tx1, int tx2, int ty, int th, int tl) {
		g.drawImage(moreGameSprite.getImage(1), tx1, ty, 10);
		g.drawRegion(moreGameSprite.getImage(1), 0, 0,
				moreGameSprite.getImage(1).getWidth(),
				moreGameSprite.getImage(1).getHeight(), 3, tx2, ty, 6);
		g.drawRegion(moreGameSprite.getImage(0), 0, 0,
				moreGameSprite.getImage(0).getWidth() / 2,
				moreGameSprite.getImage(0).getHeight(), 0, tx1 - 5, ty, 10);
		g.drawRegion(moreGameSprite.getImage(0),
				moreGameSprite.getImage(0).getWidth() / 2, 0,
				moreGameSprite.getImage(0).getWidth() / 2,
				moreGameSprite.getImage(0).getHeight(), 0, tx2 + 5, ty, 6);
	}

	/**
	 * Shows the clipW by clipH region of img that starts at (drawX, drawY), placed at (clipX,
	 * clipY). The image is shifted under a clip, and the clip is then reset to 640x640, which
	 * covers the screen.
	 */
	public static void drawClippedImage(Image img, int clipX, int clipY,
			int drawX, int drawY, int clipW, int clipH) {
		GameCanvas.graphics.setClip(clipX, clipY, clipW, clipH);
		GameCanvas.graphics.drawImage(img, clipX - drawX, clipY - drawY, 20);
		GameCanvas.graphics.setClip(0, 0, 640, 640);
	}
}
