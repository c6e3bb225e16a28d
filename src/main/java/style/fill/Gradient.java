package style.fill;

/**
 * A colour style: edge colours and fill colours, each one colour or the two stops of a gradient.
 */
public final class Gradient {
    public final int[] edge;
    public final int[] fill;

    public Gradient(int[] edge, int[] fill) {
        this.edge = edge;
        this.fill = fill;
    }

    /** One plain colour, no edge. */
    public Gradient(int color) {
        // edge is null when there is no edge. fill has one entry for a plain colour and two for a
        // gradient.
        this(null, new int[] {color});
    }
}
