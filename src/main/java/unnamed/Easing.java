package unnamed;

/**
 * Eases a movement in and out: slow at the start, fastest in the middle, slow at the end, like a
 * swing.
 */
public class Easing {

    /**
     * The eased share of the way for a share of the time, both from 0 to 1. The curve is the same
     * for every duration.
     *
     * @param t              the share of the time that has passed
     * @param durationMillis the movement's duration
     */
    public float transform(float t, long durationMillis) {
        return (float) ((1.0 - Math.cos(t * Math.PI)) / 2.0);
    }
}
