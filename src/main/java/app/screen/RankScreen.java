package app.screen;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import app.view.GameCanvas;
import com.tencent.mbox.MBox;
import com.tencent.mbox.MBoxClient;
import com.tencent.mbox.cp.ResponseInfo;
import lib.core.service.DisplayPanel;

/**
 * The game's side of the online platform: shows the platform's own pages (ranking board,
 * community) over the game, and passes every platform reply on to the challenge screen.
 */
public final class RankScreen implements MBoxClient.Listener {
    /** While set, the platform page replaces the whole game frame. */
    public boolean showing;

    public MBox sdk;

    public DisplayPanel uploadPanel;

    private int leftSoft;

    private int rightSoft;

    /** 0 ranking board, 1 community. */
    private int page;

    private MenuController host;

    /** The reply to an upload, passed on at the end of the frame that sent it (paintOverlay). */
    private ResponseInfo uploadReply;

    public RankScreen(MIDlet midlet, Display display, GameCanvas canvas, int leftSoft,
            int rightSoft, int width, int height, int appId, int channelId, MenuController host) {
        this.leftSoft = leftSoft;
        this.rightSoft = rightSoft;
        this.host = host;
        sdk = new MBox(width, height);
        // Every platform reply comes back through onResponse.
        sdk.client.setListener(this);
        uploadPanel = new DisplayPanel(sdk.client);
    }

    /** Either soft key closes the page and returns to the main menu. */
    public void paint(Graphics g) {
        sdk.paint(g, page);
        // The check runs after painting, so the page's last frame is still drawn.
        if (GameCanvas.prevKey == leftSoft || GameCanvas.prevKey == rightSoft) {
            showing = false;
            host.enterMenu();
        }
    }

    /**
     * A successful upload also marks the result screen as uploaded and opens the reward notice;
     * MainCanvas grants pendingReward when it closes.
     */
    public void paintOverlay(int screenId, Graphics g) {
        // The reply is cleared before it is handled, so each upload reply is acted on once.
        ResponseInfo info = uploadReply;
        if (info != null) {
            uploadReply = null;
            // Code 0 is success. Any other code skips the reward notice but still reaches the
            // challenge screen.
            if (info.getCode() == 0) {
                GameScreen.rankingUploaded = true;
                GameScreen.levelEndPending = true;
                MainCanvas.showDialog(120, 159, 0, "成绩上传成功，获得" + GameScreen.pendingReward + "枚勇气勋章。", 1, false);
            }
            // The reply is passed on whether or not the upload succeeded.
            MainCanvas.rankingScreen.onResponse(3, info);
        }
    }

    public void onScreenChanged(int screenId) {
    }

    public void openRanking(int tab) {
        page = 0;
        // From the next frame on, paint replaces the game frame.
        showing = true;
    }

    public void openCommunity(int tab) {
        page = 1;
        showing = true;
    }

    /**
     * Every platform reply arrives here. The upload's waits for the end of the frame: the key
     * that sent it would otherwise also close the page it opens (GameScreen sub-screens 9, 10).
     */
    public void onResponse(int dataId, ResponseInfo info) {
        // Any reply ends the waiting state, including a failed one.
        DisplayPanel.loading = false;
        DisplayPanel.uploading = false;
        // Id 3 is the reply to DisplayPanel.upload.
        if (dataId == 3) {
            uploadReply = info;
        } else {
            MainCanvas.rankingScreen.onResponse(dataId, info);
        }
    }
}
