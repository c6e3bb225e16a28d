package app.screen;

/**
 * Ids of this game on the online game platform (numeric strings).
 */
public final class AppInfo {
    /**
     * RankScreen's constructor takes these ids as int.
     */
    public static final String appId = "100001";
    public static final String channelId = "1";
}
