package app.screen;

/**
 * Text colours picked by the two-digit colour tags of TextView: red, green, orange.
 */
public final class Palette {
    /**
     * Indexed in the order red, green, orange. Add new colours only at the end so earlier indices
     * keep their colour.
     */
    public static final int[] colors = {0xFD0000, 0x05C903, 0xF58D0A};
}
