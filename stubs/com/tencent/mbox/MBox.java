package com.tencent.mbox;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the online game platform's SDK entry: holds the client and draws the platform's
 * own pages (ranking board, community), which offline only say that the platform is not reached.
 */
public class MBox {
    public MBoxClient client = new MBoxClient();

    private int width;

    private int height;

    public MBox(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Page 0 is the ranking board, 1 the community. */
    public void paint(Graphics g, int page) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(page == 0 ? "QQ积分榜" : "QQ社区", width / 2, 20, Graphics.TOP | Graphics.HCENTER);
        g.drawString("离线：未连接游戏平台", width / 2, height / 2 - 10, Graphics.TOP | Graphics.HCENTER);
        g.drawString("返回", width - 6, height - 19, Graphics.TOP | Graphics.RIGHT);
    }
}
