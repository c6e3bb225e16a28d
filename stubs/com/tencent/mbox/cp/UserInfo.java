package com.tencent.mbox.cp;

/**
 * Stand-in for the online game platform's record of the signed-in user.
 */
public class UserInfo extends PlayerInfo {
}
