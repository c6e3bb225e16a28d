/*
 * Runs a leaderboard and challenge screen as a state machine over an MBoxClient, switching between
 * the player list, a record panel, give-up prompts and various loading and error messages. Callers
 * queue a state with setNextState, and applyPendingState makes it current later, so a transition
 * takes effect on the next call to it rather than at once. render draws whatever state is current
 * each frame and reacts to GameCanvas.prevKey. Client requests run asynchronously, and onResponse
 * re-enables the canvas and queues the next state based on the data id and result code. Most
 * fields are static, so the current state, selection and rank type are shared by every instance.
 */
package app.screen;

import lib.core.service.DisplayPanel;
import app.config.GameConfig;
import app.view.GameCanvas;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;

import javax.microedition.lcdui.Graphics;

public final class RankingScreen {

	/**
	 * Leaderboard category from 1 to 4, sent to requestPlayerInfo; Left/Right cycle it with
	 * wraparound, and categories 1 and 2 require a logged-in client.
	 */
	public static int rankType = 1;

	/**
	 * Ensures the not-logged-in branch calls loadPlayers only once after login is detected;
	 * loadPlayers clears it, and so does the login launch.
	 */
	private static boolean dataRequested;

	/**
	 * Highlighted row in the list; reset to 0 whenever rankType changes.
	 */
	static int selectedIndex;

	/**
	 * Re-read from mboxClient on every frame spent in state 1.
	 */
	private PlayerInfo[] players;

	/**
	 * Selected button (0 or 1) in the record panel, reset to 0 by every applied transition.
	 */
	private static int tabIndex;

	/**
	 * Own level, shown in the record panel; set when response 7 succeeds.
	 */
	public static int myLevel;

	/**
	 * Sub-state of state 0: 0 while loading, -1 after a failed fetch, -2 when login is required; a
	 * successful fetch sets it to 1.
	 */
	private int loadState = 0;

	public OppUserInfo opponent;

	/**
	 * Captured before giveupChallenge so state 5 can still show whom the player gave up on.
	 */
	private String giveupName;

	public MBoxClient mboxClient;

	private MainCanvas host;

	private static int currentState;

	/**
	 * -1 means no transition is pending.
	 */
	private static int nextState = -1;

	/**
	 * Takes the client from MainCanvas.rankScreen.sdk when one exists, then queues state 2. render
	 * turns state 2 into a queued state 0, so the list request starts two applications later.
	 */
	public RankingScreen(MainCanvas host) {
		this.host = host;

		if (MainCanvas.rankScreen.sdk.client != null) {
			mboxClient = MainCanvas.rankScreen.sdk.client;
		}
		setNextState(2);
	}

	/**
	 * Does nothing if no state is pending; otherwise it consumes the pending state and resets
	 * tabIndex. Only state 0 has an entry action, which starts the player fetch.
	 */
	public final void applyPendingState() {
		if (nextState < 0) {
			return;
		}
		currentState = nextState;
		nextState = -1;
		tabIndex = 0;
		switch (currentState) {
		case 0:
			loadPlayers();
			break;
		}
	}

	/**
	 * Resets the load flags, then refuses categories 1 and 2 without login by setting loadState
	 * -2, which makes render show the login prompt. Otherwise it freezes the canvas, shows the
	 * loading indicator and asks for the list with the fixed arguments 10 and 1; the answer
	 * arrives in onResponse as id 9.
	 */
	private void loadPlayers() {
		dataRequested = false;
		loadState = 0;
		if (rankType == 1 || rankType == 2) {
			if (!mboxClient.isLogin()) {
				loadState = -2;
				return;
			}
		}
		GameCanvas.setActive(false);
		DisplayPanel.loading = true;
		mboxClient.requestPlayerInfo(rankType, 10, 1);
	}

	/**
	 * Drawn in state 10. It compares the user's best record from DisplayPanel.userInfo with the
	 * opponent's. parseField slot 0 is shown as seconds, slot 1 indexes GameConfig.skillNames and
	 * slot 2 is shown as a level. Keys are read here as well, so input is handled on every frame
	 * the panel is drawn.
	 */
	private void drawRecordPanel() {
		GameScreen.drawFrame(3, 50, Metrics.frameStyle, 0, 1, false, false);
		GameCanvas.graphics.setColor(36607);
		GameCanvas.graphics.fillRoundRect(15, 138, 290, 48, 5, 5);
		GameScreen
				.drawWrapped(
						("[LV" + myLevel + "]") + "我的最高纪录"
								+ DisplayPanel.userInfo.score + "层", 20, 140,
						280, 12, 16777215, -1, true);
		GameScreen.drawWrapped("所用时长："
				+ host.gameScreen.parseField(DisplayPanel.userInfo.dataValue, 0)
				+ "秒", 20, 153, 280, 12, 16777215, -1, true);
		GameScreen.drawWrapped(
				"技能："
						+ GameConfig.skillNames[host.gameScreen
								.parseField(DisplayPanel.userInfo.dataValue,
										1)]
						+ host.gameScreen.parseField(
								DisplayPanel.userInfo.dataValue, 2) + "级", 20,
				166, 280, 12, 16777215, -1, true);
		MainCanvas.drawHighlight(60, 10, true);
		GameScreen.drawMarquee("[LV" + opponent.level + "]"
				+ opponent.nickName + (opponent.sex == 2 ? "（男）" : "（女）"),
				20, 62, 20, 16777215, 2981375, 280, true, false);
		GameScreen.drawPlainText("最高纪录：" + (opponent.score) + "层", 20, 89, 20,
				36607, true);
		GameScreen.drawPlainText("所用时长："
				+ host.gameScreen.parseField(opponent.dataValue, 0) + "秒", 20,
				102, 20, 36607, true);
		GameScreen.drawPlainText(
				"技能："
						+ GameConfig.skillNames[host.gameScreen.parseField(
								opponent.dataValue, 1)]
						+ host.gameScreen.parseField(opponent.dataValue, 2) + "级",
				20, 115, 20, 36607, true);

		for (int i = 0; i < 2; i++) {
			// The selected button alternates between images 44/45 and 46/47 every two ticks:
			// frameTick%4 of 0 or 1 gives 44, and 2 or 3 gives 45. Unselected buttons use images
			// 42 and 43.
			GameScreen
					.drawBanner(40 + GameScreen.buttonSpacing * i, 192, 72,
							MainCanvas.fpSprite
									.getImage(tabIndex == i ? (44 + ((MainCanvas.frameTick % 4) < 2 ? 0
											: 1))
											: 42),
							MainCanvas.fpSprite.getImage(tabIndex == i ? (46 + ((MainCanvas.frameTick % 4) < 2 ? 0
									: 1))
									: 43));
			GameCanvas.graphics.drawImage(MainCanvas.fpSprite.getImage(i + 24),
					76 + GameScreen.buttonSpacing * i, 204, 3);
		}

		GameScreen.drawArrowLeft(6, 198, false);
		GameScreen.drawArrowRight(305, 198, false);

		switch (GameCanvas.prevKey) {
		case -7:/* Back */
			setNextState(0);
			MainCanvas.playSfx(10, true);
			break;
		case 53:/* Enter */
		case -5:
		case -6:
			// Tab 0 requests screen 17; tab 1 returns to the list by reloading through state 0.
			switch (tabIndex) {
			case 0:
				MainCanvas.requestScreen(17);MainCanvas.playSfx(10, true);
				break;
			case 1:
				setNextState(0);
				MainCanvas.playSfx(10, true);
				break;
			}
			break;
		case 54:/* 6 */
		case 52:/* 4 */
		case -4:
		case -3:
			// With two tabs any direction toggles the selection, for example 1 becomes 2%2 = 0.
			tabIndex = ++tabIndex % 2;
			MainCanvas.playSfx(11, true);
			break;
		}
	}

	/**
	 * Shows the loading indicator and asks the client for data 1001; it is used after the list
	 * loads without cached user info, and by the retry in state 12.
	 */
	private void requestMyData() {
		DisplayPanel.loading = true;
		mboxClient.requestData(1001);
	}
	
	/**
	 * Each case draws its state and then handles the key in GameCanvas.prevKey, usually by
	 * queueing a state or requesting another screen.
	 */
	public final void render(Graphics graphics) {
		switch (currentState) {
		case 0:
			switch (loadState) {
			case 0:
				GameScreen.drawFrame(5, 50, Metrics.frameStyle, -1, 1,
						false, false);
				GameScreen.drawText("正在获取数据...", 160, 111,
						17, 16777215, 0, (byte) 3,
						false);
				switch (GameCanvas.prevKey) {
				case -7:/* Back */
					MainCanvas.requestScreen(2);
					MainCanvas.playSfx(10, true);
					break;
				}
				break;
			case -1:
				GameScreen.drawFrame(5, 50, Metrics.frameStyle, 0, 1,
						false, false);
				GameScreen.drawText("获取数据失败！", 160, 111, 17,
						16777215, 0, (byte) 3, false);
				switch (GameCanvas.prevKey) {
				case -7:/* Back */
					setNextState(2);
					MainCanvas.playSfx(10, true);
					break;
				case -6:
					loadPlayers();MainCanvas.playSfx(10, true);
					break;
				}
				break;
			case -2:
				GameScreen.drawFrame(5, 50, Metrics.frameStyle, 0, 1,
						false, false);
				// Polls isLogin on every frame; once login succeeds, dataRequested makes sure the
				// fetch is issued a single time.
				if (mboxClient.isLogin()) {
					if (!dataRequested) {
						DisplayPanel.loading = true;
						loadPlayers();
						dataRequested = true;
					}
				} else {
					GameScreen.drawText("请先登录QQ", 160, 111, 17,
							16777215, 0, (byte) 3, false);
					switch (GameCanvas.prevKey) {
					case 53:/* Enter */
					case -5:
					case -6:
						// Overwrites the key with a value that no case here matches before the
						// MBox login UI opens.
						GameCanvas.prevKey = 268435455;
						try {
							GameCanvas.setActive(false);
							dataRequested = false;
							DisplayPanel.loading = true;

							// If starting MBox throws, the exception is printed, the loading flag
							// stays set and the click sound still plays.
							mboxClient.startMBox(1, 17);
						} catch (Exception e) {
							e.printStackTrace();
						}

						MainCanvas.playSfx(10, true);
						break;
					case -7:/* Back */
						MainCanvas.requestScreen(2);
						MainCanvas.playSfx(10, true);
						break;
					}
				}
				break;
			}
			break;
		case 1:
			GameCanvas.setActive(false);
			DisplayPanel.loading = true;
			// The list is refetched and the canvas is deactivated on every frame in this state.
			players = mboxClient.getPlayersInfo();
			GameScreen.drawFrame(5, 50, Metrics.frameStyle,
					players.length == 0 ? -1 : 3, 1, true,
					players.length > MainCanvas.visibleRows);
			host.drawRecordBar(0);

			if (players.length == 0) {
				GameScreen.drawText("无数据", 160, 111, 17, 16777215, 0,
						(byte) 3, false);
			} else {
				// Draws at most visibleRows entries starting at scrollOffset, for example rows 2–5
				// when the offset is 2, 4 rows are visible and there are 10 players. The selected
				// row takes 65 pixels plus rowGap so that its time and skill lines fit, and other
				// rows take 27 plus rowGap.
				for (int i = MainCanvas.scrollOffset,
				y = 70;
						i < MainCanvas.visibleRows + MainCanvas.scrollOffset
								&& i < players.length; i++) {
					MainCanvas.drawHighlight(y, 0, selectedIndex == i);
					// Names longer than five characters are cut to five characters followed by an
					// ellipsis.
					if(5<players[i].nickName.length()){
						GameScreen.drawText(players[i].nickName.substring(0,5)  + "…", 40, y + 2,
								20, 16777215, (selectedIndex == i ? 2981375 : 2383064), (byte) 3,
								false);
					}else{
						GameScreen.drawText(players[i].nickName, 40, y + 2,
								20, 16777215, (selectedIndex == i ? 2981375 : 2383064), (byte) 3,
								false);
					}
					graphics.drawImage(MainCanvas.fpSprite
							.getImage(players[i].sex == 2 ? 52 : 53), 20, y + 2, 20);
					int fontColor = selectedIndex == i ? 16777215 : 26265;
					int fontStroke = selectedIndex == i ? 2981375
							: -1;
					GameScreen.drawText("" + players[i].score + "层", 300, y + 2,
							24, fontColor, fontStroke, (byte) 3, false);
					if (selectedIndex == i) {
						GameScreen.drawPlainText("时长："
								+ host.gameScreen
										.parseField(players[i].dataValue,
												0) + "秒", 20, y + 2 + 27, 20,
								26265, true);
						GameScreen.drawPlainText(
								"技能："
										+ GameConfig.skillNames[host.gameScreen
												.parseField(
														players[i].dataValue,
														1)]
										+ host.gameScreen.parseField(
												players[i].dataValue, 2) + "级",
								20, y + 2 + 27 + 13, 20, 26265, true);
						y += (65 + MainCanvas.rowGap);
					} else {
						y += (27 + MainCanvas.rowGap);
					}
				}
			}

			// While the dialog is open, input goes to dialogAction and the list keys below are
			// skipped.
			if (MainCanvas.rankingDialogOpen) {
				MainCanvas.dialogAction(true);
				break;
			}

			switch (GameCanvas.prevKey) {
			case 50:/* 2 */
			case -1:/* Up */
				if (players.length > 0) {
					selectedIndex = GameCanvas
							.wrapDecrement(selectedIndex, players.length,
									true);
					// Wrapping from the top to the last entry shows the final page: with 10
					// players and 4 rows the offset becomes 6, and it is clamped to 0 when the
					// list is shorter than a page.
					if (selectedIndex == players.length - 1) {
						MainCanvas.scrollOffset = (players.length - MainCanvas.visibleRows);
						if (MainCanvas.scrollOffset < 0) {
							MainCanvas.scrollOffset = 0;
						}
					} else {
						if (selectedIndex <= MainCanvas.scrollOffset) {
							MainCanvas.scrollOffset = selectedIndex;
						}
					}
					MainCanvas.playSfx(11, true);
				}
				break;
			case 56:/* 8 */
			case -2:/* Down */
				if (players.length > 0) {
					selectedIndex = GameCanvas.wrapIncrement(selectedIndex, players.length,
							true);
					// Wrapping to the top resets the scroll. Otherwise the selection is kept as
					// the bottom visible row: selecting 4 with offset 0 and 4 rows moves the
					// offset to 1.
					if (selectedIndex == 0) {
						MainCanvas.scrollOffset = 0;
					} else {
						if (selectedIndex >= MainCanvas.scrollOffset + MainCanvas.visibleRows) {
							MainCanvas.scrollOffset = selectedIndex - MainCanvas.visibleRows + 1;
						}
					}
					MainCanvas.playSfx(11, true);
				}
				break;
			case 52:/* 4 */
			case -3:/* Left */
				rankType--;
				if (rankType < 1) {
					rankType = 4;
				}
				MainCanvas.scrollOffset = 0;
				selectedIndex = 0;
				MainCanvas.playSfx(11, true);
				// Queueing state 2 leads back to state 0, which refetches the list for the new
				// category.
				setNextState(2);
				break;
			case 54:/* 6 */
			case -4:/* Right */
				rankType++;
				if (rankType > 4) {
					rankType = 1;
				}
				MainCanvas.scrollOffset = 0;
				selectedIndex = 0;
				MainCanvas.playSfx(11, true);
				setNextState(2);
				break;
			case 53:/* Enter */
			case -5:
			case -6:
				// With an empty list Enter exits render immediately.
				if (this.players.length == 0) {
					return;
				}
				// Challenges are only sent when GameScreen.stage exceeds 2; otherwise a dialog
				// explains the requirement and sets rankingDialogOpen.
				if (GameScreen.stage > 2) {
					try {
						GameCanvas.setActive(false);
						DisplayPanel.loading = true;
						mboxClient.joinChallenge(
								this.players[selectedIndex].uid, "",
								this.players[selectedIndex].score);
						MainCanvas.playSfx(10, true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					MainCanvas.rankingDialogOpen = true;
					MainCanvas.showDialog(
							120,
							159,
							0,
							"全国强人一起来对决，万人大PK，看看你能排老几，尽在“全国强人赛”模式。您暂时不能参加全国强人赛，需要先到“挑战100层!”模式熟悉游戏，进行热身。",
							1, false);
				}
				break;
			case -7:/* Back */
				MainCanvas.requestScreen(2);
				MainCanvas.playSfx(10, true);
				break;
			}
			break;
		// Bounces to state 0 so that loadPlayers runs from applyPendingState.
		case 2:
			setNextState(0);
			break;
		// Asks whether to give up the challenge already in progress; Back returns to the list
		// without reloading.
		case 3:
			GameScreen.drawFrame(5, 50, Metrics.frameStyle, 4, 5, true,
					false);
			GameScreen.drawWrapped("当前正在挑战" + this.opponent.nickName
					+ "，是否放弃对" + this.opponent.nickName + "的挑战？", 30, 102, 260,
					19, 16777215, 0, false);
			switch (GameCanvas.prevKey) {
			case 53:/* Enter */
			case -5:
			case -6:
				GameCanvas.setActive(false);
				DisplayPanel.loading = true;
				giveupName = this.opponent.nickName;
				mboxClient.giveupChallenge(this.opponent.uid);
				MainCanvas.playSfx(10, true);
				break;
			case -7:/* Back */
				setNextState(1);
				MainCanvas.playSfx(10, true);
				break;
			}
			break;
		case 4:
			GameScreen.drawFrame(5, 50, Metrics.frameStyle, -1, 1,
					true, false);
			GameScreen.drawText("挑战错误", 160, 111, 17, 16777215, 0,
					(byte) 3, false);
			switch (GameCanvas.prevKey) {
			case -7:/* Back */
				setNextState(1);
				MainCanvas.playSfx(10, true);
				break;
			}
			break;
		case 5:
			GameScreen.drawFrame(5, 50, Metrics.frameStyle, 0, 1,
					true, false);
			GameScreen.drawWrapped("放弃了对" + giveupName + "的挑战", 30, 102,
					260, 19, 16777215, 0, false);
			switch (GameCanvas.prevKey) {
			case -7:/* Back */
			case 53:/* Enter */
			case -5:
			case -6:
				setNextState(0);
				MainCanvas.playSfx(10, true);
				break;
			}
			break;
		// Offers to retry giving up after a -1 result from response 11.
		case 6:
			GameScreen.drawFrame(5, 50, Metrics.frameStyle, 4, 5, true,
					false);
			GameScreen.drawWrapped("放弃挑战失败，是否重试？", 30, 102, 260, 19,
					16777215, 0, false);
			switch (GameCanvas.prevKey) {
			case 53:/* Enter */
			case -5:
			case -6:
				GameCanvas.setActive(false);
				DisplayPanel.loading = true;
				mboxClient.giveupChallenge(this.opponent.uid);
				MainCanvas.playSfx(10, true);
				break;
			case -7:/* Back */
				setNextState(0);
				MainCanvas.playSfx(10, true);
				break;
			}
			break;
		case 7:
			GameScreen.drawFrame(5, 50, Metrics.frameStyle, -1, 1,
					true, false);
			GameScreen.drawWrapped("放弃挑战出错", 30, 102, 260, 19, 16777215, 0,
					false);
			switch (GameCanvas.prevKey) {
			case -7:/* Back */
				setNextState(0);
				MainCanvas.playSfx(10, true);
				break;
			}
			break;
		// States 8 and 9 only set GameScreen.screenId.
		case 8:
			GameScreen.screenId = 9;
			break;
		case 9:
			GameScreen.screenId = 10;
			break;
		case 10:
			drawRecordPanel();
			break;
		// Waiting for personal data after the list loaded; Back leaves for screen 2.
		case 11:
			GameScreen.drawFrame(5, 50, Metrics.frameStyle, -1, 1,
					false, false);
			GameScreen.drawText("正在获取个人数据...", 160, 111, 17, 16777215,
					0, (byte) 3, false);
			switch (GameCanvas.prevKey) {
			case -7:/* Back */
				MainCanvas.requestScreen(2);
				MainCanvas.playSfx(10, true);
				break;
			}
			break;
		case 12:
			GameScreen.drawFrame(5, 50, Metrics.frameStyle, 0, 1,
					false, false);
			GameScreen.drawText("获取个人数据失败", 160, 111, 17, 16777215,
					0, (byte) 3, false);
			GameScreen.drawText("是否重试？", 160, 141, 17, 16777215, 0,
					(byte) 3, false);
			switch (GameCanvas.prevKey) {
			case 53:/* Enter */
			case -5:
			case -6:
				requestMyData();
				MainCanvas.playSfx(10, true);
				break;
			case -7:/* Back */
				MainCanvas.requestScreen(2);
				MainCanvas.playSfx(10, true);
				break;
			}
			break;
		}
	}

	/**
	 * Issues request 1002 and then reads opponent from the client straight away.
	 */
	private void requestOpponentData() {
		GameCanvas.setActive(false);
		DisplayPanel.loading = true;
		mboxClient.requestData(1002);
		opponent = mboxClient.getOppUserInfo();
	}

	/**
	 * Re-enables the canvas for every id, then maps the id and getCode() to the next state; 0
	 * marks success and -1 a distinct failure.
	 */
	public final void onResponse(int dataId, ResponseInfo info) {
		GameCanvas.setActive(true);
		System.out.println("status:" + dataId);
		switch (dataId) {
		case 3:
			if (info.getCode() == 0) {
				GameScreen.screenId = 9;
			} else {
				GameScreen.screenId = 10;
			}
			break;
		// On code 0 or -1 the opponent is loaded; 0 opens the record panel, -1 opens the give-up
		// prompt, and any other code shows the challenge error.
		case 10:
			if (info.getCode() == 0) {
				requestOpponentData();
				this.setNextState(10);
			} else if (info.getCode() == -1) {
				requestOpponentData();
				this.setNextState(3);
			} else {
				this.setNextState(4);
			}
			break;
		// Give-up result: 0 shows the confirmation, -1 offers a retry, and any other code shows an
		// error.
		case 11:
			if (info.getCode() == 0) {
				this.setNextState(5);
			} else if (info.getCode() == -1) {
				this.setNextState(6);
			} else {
				this.setNextState(7);
			}
			break;
		// On code -1 the state stays 0 and loadState -1 switches it to the failure message. On 0,
		// the later setNextState call wins, so a cached userInfo goes straight to the list, while
		// a missing one waits in state 11 for requestMyData. Other codes change nothing.
		case 9:
			if (info.getCode() == -1) {
				System.out.println("获取失败。。。");
				this.loadState = -1;
				return;
			} else if (info.getCode() == 0) {
				System.out.println("获取成功。。。");
				this.loadState = 1;
				this.setNextState(11);
				if (DisplayPanel.userInfo == null) {
					this.requestMyData();
				} else {
					this.setNextState(1);
				}
				return;
			}
			return;
		// Success caches the client's user info in DisplayPanel.userInfo, copies its level and
		// shows the list; failure shows the retry prompt of state 12.
		case 7:
			if (info.getCode() == 0) {
				myLevel = (DisplayPanel.userInfo = mboxClient.getUserInfo()).level;
				this.setNextState(1);
			} else {
				this.setNextState(12);
			}
			break;
		}
	}

	/**
	 * Only records the state, replacing any earlier pending one, until applyPendingState runs.
	 */
	public final void setNextState(int state) {
		nextState = state;
	}
}
