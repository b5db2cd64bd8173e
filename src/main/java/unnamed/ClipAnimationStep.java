package unnamed;

import ani.AnimationStep;

import java.awt.Rectangle;

/**
 * An animation step that keeps every part of the sprite's state it does not name: it holds, fades
 * in place, moves keeping alpha, scale and rotation, or sets the sprite's clip.
 */
public class ClipAnimationStep extends AnimationStep {
    /** Sets the sprite's clip and changes nothing else. */
    public ClipAnimationStep(Rectangle clip) {
        this(0);
        this.clip = new Rectangle(clip);
    }

    /** Holds the sprite as it is for the duration. */
    public ClipAnimationStep(int duration) {
        super(duration, 0, 0);
        keepPosition = true;
        keepScale = true;
        keepRotation = true;
        keepAlpha = true;
    }

    /** Fades to the alpha where the sprite is. */
    public ClipAnimationStep(int duration, int alpha, boolean removeAtEnd) {
        super(duration, 0, 0, alpha, removeAtEnd);
        keepPosition = true;
        keepScale = true;
        keepRotation = true;
    }

    /** Moves, keeping alpha, scale and rotation. */
    public ClipAnimationStep(int duration, int x, int y) {
        super(duration, x, y);
        keepScale = true;
        keepRotation = true;
        keepAlpha = true;
    }
}
