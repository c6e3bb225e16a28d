package app.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import app.view.GameCanvas;

/**
 * Draws pieces of composed frames on GameCanvas.graphics.
 */
public final class ImageUtil {
    /**
     * Draws one tile of a group at (tileX, tileY) inside the group box at (baseX, baseY), turned by
     * transform (a Sprite transform). With flip TRANS_MIRROR the whole group is mirrored inside its
     * width: the tile moves to the other side and is mirrored as well. groupH is not needed for that.
     */
    public static void drawTile(Image img, int tileX, int tileY, int baseX, int baseY, int groupW, int groupH,
            int transform, int flip) {
        // Mirroring is taken across the group width. With groupW 40, a tile at tileX 4 that is 10
        // wide moves to 40 - 4 - 10 = 26.
        if (flip == Sprite.TRANS_MIRROR) {
            // Rotations by 90 or 270 degrees (transforms 4..7) swap width and height
            tileX = groupW - tileX - (transform < 4 ? img.getWidth() : img.getHeight());
            // Mirroring after the tile's own transform: 0<->2, 1<->3, 4<->5, 6<->7
            transform ^= transform < 4 ? 2 : 1;
        }
        // The whole image is the region. With a TOP | LEFT anchor, the turned result's top-left
        // lands at baseX + tileX, baseY + tileY.
        GameCanvas.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, baseX + tileX,
                baseY + tileY, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws the w x h region at (srcX, srcY) of img turned by transform, its top left at (dstX, dstY). */
    public static void drawTileFlipped(Image img, int dstX, int dstY, int srcX, int srcY, int w, int h, int transform) {
        // This is drawTile for a sub-region of img, with no group mirroring.
        GameCanvas.graphics.drawRegion(img, srcX, srcY, w, h, transform, dstX, dstY, Graphics.TOP | Graphics.LEFT);
    }
}
