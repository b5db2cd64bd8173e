/*
 * Picks one of three images on each paint from the mouse state the base class reports and draws it
 * stretched to the sprite's box. A pressed image wins over a hover image, and either falls back to
 * the plain image when it is null. Each setter swaps one image and asks for a repaint. Width and
 * height follow the plain image until setSize is first called.
 */
package unnamed;

import ani.Sprite;

import base.KImage;

import java.awt.Graphics2D;

/**
 * A sprite showing an image, with other images while the mouse is over it or presses it. Its size
 * is the image's unless set.
 */
public class ImageSprite extends Sprite {
    private KImage image, hoverImage, pressedImage;
    /**
     * Set by setSize and never cleared, so after one setSize the sprite keeps its own size even
     * when the image changes.
     */
    private boolean sized;

    public ImageSprite(int layer, String id, KImage image) {
        this(layer, id, image, null, null, null);
    }

    public ImageSprite(int layer, String id, KImage image, KImage hoverImage, KImage pressedImage, String clickFunction) {
        super(id, layer);
        this.image = image;
        this.hoverImage = hoverImage;
        this.pressedImage = pressedImage;
        setClickFunction(clickFunction);
    }

    public void setImage(KImage image) {
        this.image = image;
        repaint();
    }

    public void setHoverImage(KImage hoverImage) {
        this.hoverImage = hoverImage;
        repaint();
    }

    public void setPressedImage(KImage pressedImage) {
        this.pressedImage = pressedImage;
        repaint();
    }

    @Override
    public void setSize(int width, int height) {
        sized = true;
        super.setSize(width, height);
    }

    @Override
    public int getWidth() {
        // A negative size from the image counts as 0, and a null image falls back to the base
        // class's size.
        return sized || image == null ? super.getWidth() : Math.max(0, image.getWidth(getStage()));
    }

    @Override
    public int getHeight() {
        return sized || image == null ? super.getHeight() : Math.max(0, image.getHeight(getStage()));
    }

    /** The image for the mouse's state: pressed, hovered or plain. */
    protected KImage currentImage() {
        if (isPressed() && pressedImage != null) {
            return pressedImage;
        }
        if (isHovered() && hoverImage != null) {
            return hoverImage;
        }
        return image;
    }

    @Override
    public void paint(Graphics2D g) {
        KImage current = currentImage();
        if (current != null) {
            // A hover or pressed image of another size is scaled to the same box as the plain
            // image.
            current.paint(g, 0, 0, getWidth(), getHeight(), getStage());
        }
    }
}
