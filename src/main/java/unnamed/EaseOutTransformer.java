package unnamed;

import ani.TimeTransformer;

/**
 * Starts fast and slows down towards the end: 1 - (1 - progress) squared.
 */
public class EaseOutTransformer implements TimeTransformer {
    @Override
    public float transform(float progress, int durationMillis) {
        float rest = 1f - progress;
        return 1f - rest * rest;
    }
}
