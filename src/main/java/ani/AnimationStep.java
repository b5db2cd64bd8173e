package ani;

import java.awt.Rectangle;

/**
 * One step of a sprite's animation: over its duration the sprite goes from the state the step
 * starts from to the step's target position, scale, rotation (radians) and alpha (0-255). Fields
 * the constructor does not name go to their defaults (scale 1, rotation 0, alpha 255). A step that
 * a sprite without a position starts with sets the target at once and holds it for the duration.
 * With removeAtEnd the sprite leaves the stage when the step ends.
 */
public class AnimationStep {
    protected final int duration;
    protected final int x, y;
    protected final float scaleX, scaleY, rotation;
    protected final int alpha;
    protected final boolean removeAtEnd;
    /** Fields a subclass keeps as the sprite has them instead of setting them. */
    protected boolean keepPosition, keepScale, keepRotation, keepAlpha;
    /** The clip the step gives the sprite when it starts, or null to leave it. */
    protected Rectangle clip;
    private TimeTransformer timeTransformer;
    private AnimationStepStopObserver stopObserver;

    private boolean begun;
    private double fromX, fromY;
    private float fromScaleX, fromScaleY, fromRotation, fromAlpha;

    /** Moves the sprite at once. */
    public AnimationStep(int x, int y) {
        this(0, x, y);
    }

    public AnimationStep(int duration, int x, int y) {
        this(duration, x, y, 255);
    }

    public AnimationStep(int duration, int x, int y, int alpha) {
        this(duration, x, y, alpha, false);
    }

    public AnimationStep(int duration, int x, int y, int alpha, boolean removeAtEnd) {
        this(duration, x, y, 1f, 0f, alpha, removeAtEnd);
    }

    public AnimationStep(int duration, int x, int y, float scale, float rotation, int alpha, boolean removeAtEnd) {
        this(duration, x, y, scale, scale, rotation, alpha, removeAtEnd, null);
    }

    public AnimationStep(int duration, int x, int y, float scaleX, float scaleY, float rotation, int alpha,
            boolean removeAtEnd, AnimationStepStopObserver stopObserver) {
        this.duration = Math.max(0, duration);
        this.x = x;
        this.y = y;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.rotation = rotation;
        this.alpha = alpha;
        this.removeAtEnd = removeAtEnd;
        this.stopObserver = stopObserver;
    }

    /** @return this step, for chaining */
    public AnimationStep setTimeTransformer(TimeTransformer timeTransformer) {
        this.timeTransformer = timeTransformer;
        return this;
    }

    public void setStopObserver(AnimationStepStopObserver stopObserver) {
        this.stopObserver = stopObserver;
    }

    public AnimationStepStopObserver getStopObserver() {
        return stopObserver;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isRemoveAtEnd() {
        return removeAtEnd;
    }

    /** Takes the sprite's state as the start; an unpositioned sprite jumps to the target. */
    void begin(Sprite sprite) {
        begun = true;
        if (clip != null) {
            sprite.clip = new Rectangle(clip);
        }
        boolean jump = !sprite.positioned && !keepPosition;
        fromX = jump ? x : sprite.x;
        fromY = jump ? y : sprite.y;
        fromScaleX = jump ? scaleX : sprite.scaleX;
        fromScaleY = jump ? scaleY : sprite.scaleY;
        fromRotation = jump ? rotation : sprite.rotation;
        fromAlpha = jump ? alpha : sprite.alpha;
        if (!keepPosition) {
            sprite.positioned = true;
        }
    }

    boolean isBegun() {
        return begun;
    }

    /** Sets the sprite to the state at the given linear progress (0 to 1). */
    void apply(Sprite sprite, float progress) {
        float p = progress >= 1f || timeTransformer == null ? progress : timeTransformer.transform(progress, duration);
        if (!keepPosition) {
            sprite.x = fromX + (x - fromX) * p;
            sprite.y = fromY + (y - fromY) * p;
        }
        if (!keepScale) {
            sprite.scaleX = fromScaleX + (scaleX - fromScaleX) * p;
            sprite.scaleY = fromScaleY + (scaleY - fromScaleY) * p;
        }
        if (!keepRotation) {
            sprite.rotation = fromRotation + (rotation - fromRotation) * p;
        }
        if (!keepAlpha) {
            sprite.alpha = Math.max(0f, Math.min(255f, fromAlpha + (alpha - fromAlpha) * p));
        }
    }
}
