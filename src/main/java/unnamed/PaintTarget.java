package unnamed;

/**
 * A surface that paints on its own timer, which a feature may hold still for a while.
 */
public interface PaintTarget {
    /** Holds painting still for at most the given milliseconds; @return true when it is now held. */
    boolean pausePainting(int millis);

    void resumePainting();
}
