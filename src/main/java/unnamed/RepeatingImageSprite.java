/*
 * Size comes from the image's current size on every call: n copies with n − 1 gaps between them.
 * For example, 3 columns of 20 px with gapX 4 give 3 × 24 − 4 = 68. paint places copies at their
 * natural size from the top left.
 */
package unnamed;

import ani.Sprite;

import base.KImage;

import java.awt.Graphics2D;

/**
 * An image repeated in columns and rows, with gaps between the copies.
 */
public class RepeatingImageSprite extends Sprite {
    private final KImage image;
    private final int columns, rows, gapX, gapY;

    public RepeatingImageSprite(int layer, String id, KImage image, int columns, int rows, int gapX, int gapY) {
        super(id, layer);
        this.image = image;
        this.columns = columns;
        this.rows = rows;
        this.gapX = gapX;
        this.gapY = gapY;
    }

    @Override
    public int getWidth() {
        // Zero columns would give −gapX, which clamps to 0.
        return Math.max(0, columns * (image.getWidth(getStage()) + gapX) - gapX);
    }

    @Override
    public int getHeight() {
        return Math.max(0, rows * (image.getHeight(getStage()) + gapY) - gapY);
    }

    @Override
    public void paint(Graphics2D g) {
        int width = image.getWidth(getStage());
        int height = image.getHeight(getStage());
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Copies are not scaled, so a box set from outside does not change where they
                // fall.
                image.paint(g, column * (width + gapX), row * (height + gapY), getStage());
            }
        }
    }
}
