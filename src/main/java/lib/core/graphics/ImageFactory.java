package lib.core.graphics;

import javax.microedition.lcdui.Image;

/**
 * Builds translucent images at run time: fill tiles and vertical gradients.
 */
public final class ImageFactory {
    /** Nothing to set up: images are built on demand. */
    public static void init() {
    }

    /**
     * A w x h image at alpha percent opacity. solid fills it with colorA; otherwise it fades from
     * colorA on the top row to colorB on the bottom row.
     */
    public static Image createAlphaImage(int w, int h, int colorA, int colorB, int alpha, boolean solid) {
        int[] argb = new int[w * h];
        // Opacity goes into the top byte: alpha 50 gives 50 * 255 / 100 = 127.
        int a = (alpha * 255 / 100) << 24;
        for (int y = 0; y < h; y++) {
            int c = colorA;
            // With h of 1 the division below would be by zero, so a one-row image keeps colorA.
            if (!solid && h > 1) {
                c = 0;
                // Blue, green and red are interpolated a byte at a time.
                for (int shift = 0; shift <= 16; shift += 8) {
                    int from = (colorA >> shift) & 0xFF;
                    int to = (colorB >> shift) & 0xFF;
                    // From 0 to 255 over h = 5 rows gives 0, 63, 127, 191, 255.
                    c |= (from + (to - from) * y / (h - 1)) << shift;
                }
            }
            for (int x = 0; x < w; x++) {
                argb[y * w + x] = a | c;
            }
        }
        return Image.createRGBImage(argb, w, h, true);
    }
}
