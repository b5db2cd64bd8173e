package unnamed;

import base.KImage;
import base.module.Server;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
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
    /** When the feature was made, in nanoseconds of {@link #now()}. */
    protected final long startNanos;

    public TimeUtils(Server server, Hashtable params, int zIndex) {
        this.server = server;
        this.params = params == null ? new Hashtable() : params;
        this.zIndex = zIndex;
        this.startNanos = now();
    }

    /** The clock of all animations, in nanoseconds. */
    public static long now() {
        return System.nanoTime();
    }

    /** Wall-clock time in epoch milliseconds, the unit of the server's end times. */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /**
     * The share of the duration that has passed since the start (nanoseconds of {@link #now()}),
     * not clamped: past the end it grows over 1. A duration of 0 or less is over at once.
     */
    public static float progress(long startNanos, double durationMillis) {
        if (durationMillis <= 0) {
            return 1f;
        }
        return (float) (((now() - startNanos) / 1000000L) / durationMillis);
    }

    /** As {@link #progress}, for a start in epoch milliseconds of {@link #currentTime()}. */
    public static float getProgress(long startMillis, double durationMillis) {
        if (durationMillis <= 0) {
            return 1f;
        }
        return (float) ((currentTime() - startMillis) / durationMillis);
    }

    /** The milliseconds passed since a start in nanoseconds of {@link #now()}. */
    public static int elapsedMillis(long startNanos) {
        return (int) ((now() - startNanos) / 1000000L);
    }

    /** A parameter the feature was started with, or the default. */
    public String getParam(String key, String def) {
        Object value = params.get(key);
        return value == null ? def : value.toString();
    }

    public int getInt(String key, int def) {
        try {
            return Integer.parseInt(getParam(key, String.valueOf(def)).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** An image under pics/, shared through the client's cache. */
    public KImage loadImage(String path) {
        return loadImage(path, null);
    }

    /** An image under pics/, loaded for the observer. */
    public KImage loadImage(String path, ImageObserver observer) {
        return server.getImageFromCacheOrInitAsyncLoading("pics/" + path, observer);
    }

    /** Makes sure an image about to be drawn is loading. */
    public void registerImage(Image image) {
        if (image != null) {
            Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, null);
        }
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
