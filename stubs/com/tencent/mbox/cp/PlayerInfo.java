package com.tencent.mbox.cp;

/**
 * Stand-in for the online game platform's player record (one row of a ranking list).
 */
public class PlayerInfo {
    public String uid;

    public String nickName;

    /** 2 male, 1 female. */
    public int sex;

    public int level;

    public int score;

    /** The game's own data for the score: "secs,skill,level". */
    public String dataValue;
}
