/*
 * Paints a box the sprite's size, filled with one colour, plus a one-pixel border once a border
 * colour is set.
 */
package unnamed;

import ani.Sprite;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * A box filled with a colour (its alpha counts), with an optional border.
 */
public class ColorBoxSprite extends Sprite {
    private final Color color;
    private Color borderColor;

    public ColorBoxSprite(int layer, String id, Color color, int width, int height) {
        super(id, layer);
        this.color = color;
        setSize(width, height);
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        repaint();
    }

    @Override
    public void paint(Graphics2D g) {
        g.setColor(color);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (borderColor != null) {
            g.setColor(borderColor);
            // Minus one keeps the outline inside the box, since drawRect covers one pixel more
            // than the width and height it is given.
            g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
        }
    }
}
