package ani;

/**
 * Told when an animation step has run to its end (after the sprite was removed, if the step
 * removes it).
 */
public interface AnimationStepStopObserver {
    void animationStopped(Sprite sprite);
}
