package unnamed;

import base.KImage;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;

/**
 * An animation that takes over from the image shown before it. Until the animation has a frame
 * to show, the previous image (the placeholder, may be null) is drawn instead; the animation then
 * plays its frames {@code loops} times (0: for ever) and holds its last frame, so that a finished
 * animation still draws.
 */
public class AnimatedImage implements ImageObserver {
    private final int loops;
    private final KImage placeholder;
    private final KImage animation;
    private final int frameCount;
    private int framesShown;
    private boolean started;
    /** The last frame, kept once all loops have played. */
    private BufferedImage lastFrame;
    private ImageObserver observer;

    /**
     * @param loops       how often the animation plays before it stops on its last frame; 0 for ever
     * @param placeholder the image drawn until the animation has a frame, or null for nothing
     * @param animation   the animation, a copy of its own (it keeps the animation state)
     */
    public AnimatedImage(int loops, KImage placeholder, KImage animation) {
        this.loops = loops;
        this.placeholder = placeholder;
        this.animation = animation;
        this.frameCount = animation.getFrameCount();
    }

    /**
     * Draws the animation at (x, y), or the placeholder there until the animation has a frame.
     *
     * @return false when nothing could be drawn yet
     */
    public boolean draw(Graphics g, int x, int y, ImageObserver observer) {
        return draw(g, x, y, x, y, observer);
    }

    /**
     * Draws the placeholder at (fromX, fromY) until the animation has a frame, then the animation
     * at (toX, toY): a move from the previous image's place to the new one's.
     *
     * @return false when nothing could be drawn yet
     */
    public boolean draw(Graphics g, int fromX, int fromY, int toX, int toY, ImageObserver observer) {
        this.observer = observer;
        if (lastFrame != null) {
            g.drawImage(lastFrame, toX, toY, null);
            return true;
        }
        if (isStarted()) {
            g.drawImage(animation.getImage(), toX, toY, this);
            return true;
        }
        Toolkit.getDefaultToolkit().prepareImage(animation.getImage(), -1, -1, this);
        if (placeholder != null && placeholder.getWidth(null) > 0) {
            placeholder.paint(g, fromX, fromY, observer);
            return true;
        }
        return false;
    }

    /** The image shown now: the animation once it has a frame, else the placeholder. */
    public KImage getBaseImage() {
        return isStarted() || placeholder == null ? animation : placeholder;
    }

    /** The picture shown now, for callers that watch it load. */
    public Image getImage() {
        return lastFrame != null ? lastFrame : getBaseImage().getImage();
    }

    public int getHeight(ImageObserver observer) {
        return getBaseImage().getHeight(observer);
    }

    private boolean isStarted() {
        if (!started) {
            int flags = Toolkit.getDefaultToolkit().checkImage(animation.getImage(), -1, -1, null);
            started = (flags & (FRAMEBITS | ALLBITS)) != 0;
        }
        return started;
    }

    /** Counts the frames shown; after the last loop the last frame is kept and the updates stop. */
    @Override
    public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        if ((infoflags & (FRAMEBITS | ALLBITS)) != 0) {
            started = true;
            framesShown++;
            if (loops > 0 && (framesShown >= loops * frameCount || (infoflags & ALLBITS) != 0) && lastFrame == null) {
                BufferedImage frame = new BufferedImage(Math.max(1, img.getWidth(null)), Math.max(1, img.getHeight(null)), BufferedImage.TYPE_INT_ARGB);
                Graphics2D fg = frame.createGraphics();
                fg.drawImage(img, 0, 0, null);
                fg.dispose();
                lastFrame = frame;
            }
        }
        ImageObserver target = observer;
        boolean more = target == null || target.imageUpdate(img, infoflags, x, y, width, height);
        return more && lastFrame == null && (infoflags & (ALLBITS | ERROR | ABORT)) == 0;
    }
}
