package lib.core.service;

import app.screen.GameScreen;
import app.screen.MainCanvas;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.UserInfo;

/**
 * Score upload to the platform, and the state the platform screens share.
 */
public class DisplayPanel {
    /** Set while a platform request is out; the reply clears it. */
    public static boolean loading;

    public static boolean uploading;

    /** This user's own record on the platform; null until it is first fetched. */
    public static UserInfo userInfo;

    private MBoxClient client;

    public DisplayPanel(MBoxClient client) {
        this.client = client;
    }

    /**
     * Uploads a finished round. In challenge mode it also reports the challenge against the
     * opponent (result 1 = beaten, 2 = not); beating the opponent doubles the reward, as the
     * result screen says. The reply (id 3) comes back through RankScreen.
     */
    public void upload(int score, String data) {
        // This is cleared when RankScreen.onResponse receives any reply.
        uploading = true;
        // The reward is set before sending, so the success notice shows this round's reward.
        GameScreen.pendingReward = GameScreen.rankReward;
        if (MainCanvas.gameMode == 2) {
            OppUserInfo opp = MainCanvas.rankingScreen.opponent;
            // A tie counts as not beaten: the reward stays as it is and the result is 2.
            if (score > opp.score) {
                GameScreen.pendingReward *= 2;
            }
            client.uploadUserData(score, opp.uid, opp.score, score > opp.score ? 1 : 2, data, "", "");
        } else {
            // Outside challenge mode no opponent is sent.
            client.uploadUserData(score, "", 0, 0, data, "", "");
        }
    }
}
