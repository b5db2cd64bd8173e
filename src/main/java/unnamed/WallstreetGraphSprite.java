/*
 * Draws a line graph as a sprite. setSegments replaces the whole segment list with a copy of the
 * given set and asks for a repaint. paint strokes each segment in the set colour with round caps
 * and joins.
 */
package unnamed;

import ani.Sprite;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A line graph: segments drawn from the sprite's position, y growing downwards (values above
 * the position are negative).
 */
public class WallstreetGraphSprite extends Sprite {
    private final Color color;
    private final int lineWidth;
    private final boolean antialias;
    /**
     * Volatile and only ever replaced, never changed in place, so paint iterates whichever
     * complete list it read last.
     */
    private volatile List<Line2D> segments = new ArrayList<>();

    public WallstreetGraphSprite(String id, int layer, Color color, int lineWidth, boolean antialias) {
        super(id, layer);
        this.color = color;
        this.lineWidth = lineWidth;
        this.antialias = antialias;
    }

    public void setSegments(Set<Line2D> segments) {
        this.segments = new ArrayList<>(segments);
        repaint();
    }

    @Override
    public void paint(Graphics2D g) {
        g.setColor(color);
        g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        // When false, the hint is left as g already had it.
        if (antialias) {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        for (Line2D segment : segments) {
            g.draw(segment);
        }
    }
}
