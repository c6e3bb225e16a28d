package app.screen;

/**
 * Layout constants of the 320 x 240 screen. Bodies of framed pages start at y = 50.
 */
public final class Metrics {
    /** Body height of list pages (skill list, ranking lists); the record bar sits below it. */
    public static final int contentHeight = 140;
    /** Body height of the ranking pages: the same as contentHeight. */
    public static final int frameStyle = contentHeight;
    /** Body height of the result and upload pages, ending above the buttons at y = 180. */
    public static final int panelHeight = 128;
    /** Body height of the options, help and about pages: 6 text lines of 19 px. */
    public static final int panelWidth = 160;
    /** Wrap width of the tutorial panel text. */
    public static final int wrapWidth = 280;
    /** Top of the tutorial panel, which fills the screen below it. */
    public static final int footerSize = 180;
    /** Y of the first tutorial text line. */
    public static final int listTopOffset = 190;
}
