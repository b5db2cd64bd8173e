package ani;

/**
 * Maps the linear progress of an animation step (0 to 1) to the progress it shows.
 */
public interface TimeTransformer {
    float transform(float progress, int durationMillis);
}
