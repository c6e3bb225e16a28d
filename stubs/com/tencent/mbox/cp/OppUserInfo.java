package com.tencent.mbox.cp;

/**
 * Stand-in for the online game platform's record of another player (a challenge opponent).
 */
public class OppUserInfo extends PlayerInfo {
}
