package unnamed;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Alpha and antialiasing of a Graphics.
 */
public class GraphicsAlpha {
    /** The alpha the Graphics draws with now, 1 when it has none. */
    public static float getAlpha(Graphics g) {
        Composite composite = ((Graphics2D) g).getComposite();
        return composite instanceof AlphaComposite ? ((AlphaComposite) composite).getAlpha() : 1f;
    }

    /** Draws with this alpha from now on, kept within 0 and 1. */
    public static void setAlpha(Graphics g, float alpha) {
        float clamped = Math.max(0f, Math.min(1f, alpha));
        ((Graphics2D) g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, clamped));
    }

    public static void setAntialiasing(Graphics g, boolean on) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, on ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, on ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    public static boolean isAntialiasing(Graphics g) {
        return RenderingHints.VALUE_ANTIALIAS_ON.equals(((Graphics2D) g).getRenderingHint(RenderingHints.KEY_ANTIALIASING));
    }
}
