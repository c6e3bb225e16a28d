package com.tencent.mbox;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import com.tencent.mbox.cp.OppUserInfo;
import com.tencent.mbox.cp.PlayerInfo;
import com.tencent.mbox.cp.ResponseInfo;
import com.tencent.mbox.cp.UserInfo;

/**
 * Stand-in for the online game platform's client (sign-in, rankings, challenges, uploads): an
 * offline server on this machine. Its players come from players.txt beside this class; the first
 * entry is this phone's own account. It starts signed out. Every request is answered to the
 * listener inside the call, with code 0 for success and -1 or -2 as noted per request.
 */
public class MBoxClient {
    /** dataId: 9 list, 7 own or opponent data, 10 join, 11 give up, 3 upload. */
    public interface Listener {
        void onResponse(int dataId, ResponseInfo info);
    }

    private Listener listener;

    private boolean login;

    private UserInfo user;

    /** Everyone but the user. */
    private Vector players = new Vector();

    /** The players listed per rank type 1..4; the user is among them. */
    private Vector[] ranks = new Vector[5];

    private PlayerInfo[] list = new PlayerInfo[0];

    /** The player challenged, until the challenge is given up; each round against them is uploaded to it. */
    private OppUserInfo challenge;

    public MBoxClient() {
        for (int t = 1; t < 5; t++) {
            ranks[t] = new Vector();
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    getClass().getResourceAsStream("/com/tencent/mbox/players.txt"), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                String[] f = line.split("\\|");
                PlayerInfo p;
                if (user == null) {
                    p = user = new UserInfo();
                } else {
                    p = new OppUserInfo();
                    players.addElement(p);
                }
                p.uid = f[0];
                p.nickName = f[1];
                p.sex = Integer.parseInt(f[2]);
                p.level = Integer.parseInt(f[3]);
                p.score = Integer.parseInt(f[5]);
                p.dataValue = f[6];
                for (int i = 0; i < f[4].length(); i++) {
                    ranks[f[4].charAt(i) - '0'].addElement(p);
                }
            }
            in.close();
        } catch (Exception e) {
            throw new RuntimeException("players.txt: " + e);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public boolean isLogin() {
        return login;
    }

    /** Opens the sign-in; offline the user is signed in at once. */
    public void startMBox(int a, int b) {
        login = true;
    }

    /** Reply 9: -1 for rank types 1 and 2 while signed out, and for other types than 1..4. */
    public void requestPlayerInfo(int rankType, int count, int page) {
        if (rankType < 1 || rankType > 4 || rankType < 3 && !login) {
            reply(9, -1);
            return;
        }
        Vector v = ranks[rankType];
        // Best score first.
        PlayerInfo[] all = new PlayerInfo[v.size()];
        for (int i = 0; i < all.length; i++) {
            PlayerInfo p = (PlayerInfo) v.elementAt(i);
            int j = i;
            for (; j > 0 && all[j - 1].score < p.score; j--) {
                all[j] = all[j - 1];
            }
            all[j] = p;
        }
        int from = Math.min((page - 1) * count, all.length);
        list = new PlayerInfo[Math.min(count, all.length - from)];
        System.arraycopy(all, from, list, 0, list.length);
        reply(9, 0);
    }

    public PlayerInfo[] getPlayersInfo() {
        return list;
    }

    /** Reply 10: -1 while a challenge is open; -2 when signed out, or for oneself or an unknown uid. */
    public void joinChallenge(String uid, String message, int score) {
        int code = -1;
        if (challenge == null) {
            for (int i = 0; login && i < players.size(); i++) {
                if (((PlayerInfo) players.elementAt(i)).uid.equals(uid)) {
                    challenge = (OppUserInfo) players.elementAt(i);
                }
            }
            code = challenge == null ? -2 : 0;
        }
        reply(10, code);
    }

    /** Reply 11: -1 with no challenge open, -2 for another player than the one challenged. */
    public void giveupChallenge(String uid) {
        int code = -1;
        if (challenge != null) {
            code = challenge.uid.equals(uid) ? 0 : -2;
            if (code == 0) {
                challenge = null;
            }
        }
        reply(11, code);
    }

    /** 1001 own data, 1002 the opponent's; reply 7: -1 when signed out, or 1002 with no challenge open. */
    public void requestData(int what) {
        reply(7, login && (what == 1001 || what == 1002 && challenge != null) ? 0 : -1);
    }

    public OppUserInfo getOppUserInfo() {
        return challenge;
    }

    /** The user's record itself, so it follows the uploads. */
    public UserInfo getUserInfo() {
        return user;
    }

    /**
     * Reply 3. An upload naming no opponent (normal mode) is stored under this phone's own record
     * whether or not signed in; one naming an opponent answers -1 when signed out or when that
     * player is not the open challenge. The user's record keeps the best score, with the data sent
     * with it (empty data keeps the old). The challenge stays open for the next round against
     * the same player until it is given up.
     */
    public void uploadUserData(int score, String oppUid, int oppScore, int result, String data,
            String s2, String s3) {
        if (oppUid.length() > 0 && (!login || challenge == null || !challenge.uid.equals(oppUid))) {
            reply(3, -1);
            return;
        }
        if (score > user.score) {
            user.score = score;
            if (data.length() > 0) {
                user.dataValue = data;
            }
        }
        reply(3, 0);
    }

    private void reply(int dataId, int code) {
        listener.onResponse(dataId, new ResponseInfo(code));
    }
}
