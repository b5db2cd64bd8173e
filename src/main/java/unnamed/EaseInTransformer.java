package unnamed;

import ani.TimeTransformer;

/**
 * Starts slowly and speeds up: progress squared.
 */
public class EaseInTransformer implements TimeTransformer {
    @Override
    public float transform(float progress, int durationMillis) {
        return progress * progress;
    }
}
