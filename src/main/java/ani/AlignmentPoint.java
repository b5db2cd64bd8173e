package ani;

/**
 * A point of a sprite's box, as fractions of its width and height. A sprite's alignment point is
 * the point of its own box that sits at its position; its attachment point is the point of its
 * parent's box its position is measured from.
 */
public enum AlignmentPoint {
    TOP_LEFT(0f, 0f),
    TOP(0.5f, 0f),
    TOP_RIGHT(1f, 0f),
    LEFT(0f, 0.5f),
    CENTER(0.5f, 0.5f),
    RIGHT(1f, 0.5f),
    BOTTOM_LEFT(0f, 1f),
    BOTTOM(0.5f, 1f),
    BOTTOM_RIGHT(1f, 1f);

    /** The point's share of the width and of the height, from the top left. */
    public final float fx, fy;

    AlignmentPoint(float fx, float fy) {
        this.fx = fx;
        this.fy = fy;
    }
}
