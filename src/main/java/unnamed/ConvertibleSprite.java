package unnamed;

import ani.Sprite;
import ani.Stage;

import base.GroupChat;
import base.KImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;

/**
 * An item's picture: a stack of images (each path under the base path) drawn on top of each
 * other, and another stack while the mouse is over it. Once its images have loaded it fades in;
 * while they load, after the show delay, a load indicator (a sprite of its own on the indicator's
 * layer) sits in its middle. The hover stack fades in and out.
 */
public class ConvertibleSprite extends Sprite {
    private final String basePath;
    private final String[] images;
    private final String[] hoverImages;
    private final GroupChat chat;
    private KImage[] stack;
    private KImage[] hoverStack;
    private long showDelay;
    private long fadeInTime;
    private long fadeOutTime;
    private KImage loadIndicator;
    private int loadIndicatorLayer;
    private ImageSprite indicator;
    private long createdMillis = System.currentTimeMillis();
    /** When the images were first seen loaded, or 0. */
    private long loadedMillis;
    /** The hover stack's share, 0 to 1, and when and from where it last began to change. */
    private boolean hoverShown;
    private long hoverChangeMillis;
    private float hoverFrom;

    public ConvertibleSprite(int layer, String id, String basePath, String[] images, String[] hoverImages, GroupChat chat) {
        super(id, layer);
        this.basePath = basePath;
        this.images = images;
        this.hoverImages = hoverImages;
        this.chat = chat;
    }

    public void setShowDelay(long showDelay) {
        this.showDelay = showDelay;
    }

    public void setFadeInTime(long fadeInTime) {
        this.fadeInTime = fadeInTime;
    }

    public void setFadeOutTime(long fadeOutTime) {
        this.fadeOutTime = fadeOutTime;
    }

    public void setLoadIndicator(KImage loadIndicator) {
        this.loadIndicator = loadIndicator;
    }

    public void setLoadIndicatorLayer(int loadIndicatorLayer) {
        this.loadIndicatorLayer = loadIndicatorLayer;
    }

    private KImage[] load(String[] paths, Stage stage) {
        KImage[] loaded = new KImage[paths.length];
        for (int i = 0; i < paths.length; i++) {
            loaded[i] = chat.getImageFromCacheOrInitAsyncLoading(basePath + paths[i], stage);
        }
        return loaded;
    }

    private static boolean isLoaded(KImage[] stack, Stage stage) {
        for (KImage image : stack) {
            if (image.getWidth(stage) <= 0) {
                return false;
            }
        }
        return true;
    }

    /** The share of a fade begun at start that lasts the duration, 0 to 1. */
    private static float share(long start, long duration, long now) {
        return duration <= 0 ? 1f : Math.min(1f, (now - start) / (float) duration);
    }

    @Override
    public void paint(Graphics2D g) {
        Stage stage = getStage();
        if (stack == null) {
            stack = load(images, stage);
            hoverStack = load(hoverImages, stage);
        }
        long now = System.currentTimeMillis();
        boolean loaded = isLoaded(stack, stage);
        if (loaded && loadedMillis == 0) {
            loadedMillis = now;
        }
        showIndicator(!loaded && now - createdMillis >= showDelay);
        if (!loaded) {
            repaint();
            return;
        }
        if (isHovered() != hoverShown) {
            hoverFrom = hoverShare(now);
            hoverShown = isHovered();
            hoverChangeMillis = now;
        }
        float fadeIn = share(loadedMillis, fadeInTime, now);
        float hover = hoverShare(now);
        paintStack(g, stack, fadeIn * (1f - hover));
        if (hover > 0f && isLoaded(hoverStack, stage)) {
            paintStack(g, hoverStack, fadeIn * hover);
        }
        if (fadeIn < 1f || hover != (hoverShown ? 1f : 0f)) {
            repaint();
        }
    }

    private float hoverShare(long now) {
        float done = share(hoverChangeMillis, hoverShown ? fadeInTime : fadeOutTime, now);
        return hoverShown ? hoverFrom + (1f - hoverFrom) * done : hoverFrom * (1f - done);
    }

    private void paintStack(Graphics2D g, KImage[] stack, float alpha) {
        if (alpha <= 0f) {
            return;
        }
        Graphics2D own = (Graphics2D) g.create();
        own.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha * ((AlphaComposite) own.getComposite()).getAlpha()));
        for (KImage image : stack) {
            image.paint(own, 0, 0, getWidth(), getHeight(), getStage());
        }
        own.dispose();
    }

    /** Puts the load indicator in the middle of the sprite, or takes it away. */
    private void showIndicator(boolean show) {
        Stage stage = getStage();
        if (show && indicator == null && loadIndicator != null && stage != null) {
            indicator = new ImageSprite(loadIndicatorLayer, getID() + ":loading", loadIndicator);
            indicator.setGroupID(getID());
            indicator.setPosition(0, 0);
            stage.addSprite(indicator);
        } else if (!show && indicator != null) {
            stage.removeSprite(indicator);
            indicator = null;
        }
    }
}
