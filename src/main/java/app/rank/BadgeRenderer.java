package app.rank;

import app.view.GameCanvas;

/**
 * The pickups placed around platforms, by kind 1..4 (0 = empty slot). Every kind takes one 10 x 10
 * slot and is drawn as a coloured disc.
 */
public final class BadgeRenderer {
    /**
     * The same value serves as width and height, so every kind has the same box.
     */
    private static final int SIZE = 10;
    /** Energy of each kind: 1 common early, 2 special, 3 on spikes, 4 common later. */
    private static final int[] BONUS = {0, 1, 5, 10, 2};
    /**
     * COLORS is indexed by kind like BONUS, and entry 0 is never drawn.
     */
    private static final int[] COLORS = {0, 0xFFD700, 0xFF4040, 0xC040FF, 0x40E0FF};

    public static int getBadgeWidth(int kind) {
        return SIZE;
    }

    public static int getBadgeHeight(int kind) {
        return SIZE;
    }

    public static int getBonus(int kind) {
        return BONUS[kind];
    }

    /** Draws a badge with its bottom-left corner at (x, y); kind 0 draws nothing. */
    public static void drawBadge(int x, int y, int kind) {
        if (kind == 0) {
            return;
        }
        GameCanvas.graphics.setColor(COLORS[kind]);
        // fillArc takes the top-left of its box, hence y - SIZE for a bottom-left anchor.
        GameCanvas.graphics.fillArc(x, y - SIZE, SIZE, SIZE, 0, 360);
        GameCanvas.graphics.setColor(0);
        // drawArc covers width + 1 pixels, so SIZE - 1 keeps the outline inside the 10 x 10 disc.
        GameCanvas.graphics.drawArc(x, y - SIZE, SIZE - 1, SIZE - 1, 0, 360);
    }
}
