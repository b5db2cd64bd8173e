package unnamed;

import base.module.Server;

import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

/**
 * The base of every feature that plays in a text panel or the nick list. The panel calls
 * {@link #paintOverlay} behind the text (or over it, when the feature is an overlay) and
 * {@link #paintFrame} over the text; a feature whose paintFrame returns true is removed and killed.
 */
public abstract class TimeUtils {
    protected final Server server;
    protected final Hashtable params;
    private final int zIndex;
    private boolean active = true;
    private boolean overlay = false;
    private boolean silent = false;

    public TimeUtils(Server server, Hashtable params, int zIndex) {
        this.server = server;
        this.params = params == null ? new Hashtable() : params;
        this.zIndex = zIndex;
    }

    /** @return true when the feature is finished */
    public abstract boolean paintFrame(Graphics g, int x, int y, int width, int height, ImageObserver observer);

    public abstract void paintOverlay(Graphics g, int width, int height, ImageObserver observer);

    public abstract String getName();

    public abstract int getWidth();

    public abstract int getHeight();

    /** false for a feature drawn at its line in the text */
    public abstract boolean isDetachedFromText();

    public abstract void kill();

    public int getZIndex() {
        return zIndex;
    }

    /** An active feature animates and wants frequent repaints. */
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** An overlay feature's {@link #paintOverlay} is drawn over the text. */
    public boolean isOverlay() {
        return overlay;
    }

    public void setOverlay(boolean overlay) {
        this.overlay = overlay;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}
