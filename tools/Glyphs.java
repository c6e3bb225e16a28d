import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Glyph bitmaps for tools/make_resources.py: java tools/Glyphs.java HEIGHT HEXCODE... prints, per
 * character, HEIGHT rows of 8 pixels as hex bytes (leftmost pixel in the high bit), drawn in the
 * host's CJK font (Debian fonts-wqy-microhei) squeezed to 7 px wide.
 */
public class Glyphs {
    public static void main(String[] args) {
        int height = Integer.parseInt(args[0]);
        // Scaling x by 7/height squeezes the square em to 7 px, e.g. 0.4375 for height 16.
        Font font = new Font("WenQuanYi Micro Hei", Font.PLAIN, height)
                .deriveFont(AffineTransform.getScaleInstance(7.0 / height, 1));
        for (int i = 1; i < args.length; i++) {
            BufferedImage img = new BufferedImage(8, height, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setFont(font);
            // The baseline sits 2 rows above the bottom to leave room for descenders.
            g.drawString(String.valueOf((char) Integer.parseInt(args[i], 16)), 0, height - 2);
            StringBuilder rows = new StringBuilder();
            for (int y = 0; y < height; y++) {
                int bits = 0;
                for (int x = 0; x < 8; x++) {
                    // The glyph is drawn light on a black image, so gray above 90 of 255 counts as
                    // ink.
                    if (img.getRaster().getSample(x, y, 0) > 90) {
                        bits |= 0x80 >> x;
                    }
                }
                // Each row is two hex digits, so a character prints 2*HEIGHT digits.
                rows.append(String.format("%02x", bits));
            }
            System.out.println(rows);
        }
    }
}
