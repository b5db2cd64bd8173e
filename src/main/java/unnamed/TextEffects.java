package unnamed;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * Text with a soft halo: a glow, a shadow or an outline, depending on the colours. The halo
 * reaches {@code size} pixels around the letters; its colour runs from the first colour next to
 * the letters to the last colour at the outer edge. The letters themselves are filled with the
 * first colour, so a size of 0 with one colour is plain text in that colour. Both methods leave
 * the colour of g changed; callers set theirs again.
 */
public class TextEffects {

    /**
     * Draws the text with its halo in the current font: all passes of {@link #drawGlowString},
     * from the outermost ring in to the letters.
     *
     * @param size   how far the halo reaches around the letters, in pixels; 0 for none
     * @param colors the halo's colours from the letters outwards; one colour for an even halo
     */
    public static void drawText(Graphics g, int x, int y, String text, int size, Color[] colors) {
        for (int pass = size; pass >= 0; pass--) {
            drawGlowString(g, x, y, text, size, colors, pass);
        }
    }

    /**
     * Draws one pass of the halo: the band reaching {@code pass} pixels around the letters, in the
     * colour the halo has at that distance. Pass 0 fills the letters in the first colour. Drawn
     * from the outermost pass in, the translucent bands add up to a halo that grows stronger
     * towards the letters.
     *
     * @param glowSize how far the whole halo reaches, in pixels
     * @param pass     the distance of this band from the letters, 0 to glowSize
     */
    public static void drawGlowString(Graphics g, int x, int y, String text, int glowSize, Color[] colors, int pass) {
        if (text == null || text.isEmpty()) {
            return;
        }
        g.setColor(colorAt(colors, glowSize <= 0 ? 0f : pass / (float) glowSize));
        if (pass <= 0) {
            g.drawString(text, x, y);
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        Shape outline = g2.getFont().createGlyphVector(g2.getFontRenderContext(), text).getOutline(x, y);
        Stroke stroke = g2.getStroke();
        g2.setStroke(new BasicStroke(pass * 2f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g2.draw(outline);
        g2.fill(outline);
        g2.setStroke(stroke);
    }

    /** The colour at a share of the way (0 to 1) from the first colour to the last. */
    private static Color colorAt(Color[] colors, float share) {
        if (colors.length == 1 || share <= 0f) {
            return colors[0];
        }
        if (share >= 1f) {
            return colors[colors.length - 1];
        }
        float position = share * (colors.length - 1);
        int index = (int) position;
        float rest = position - index;
        Color from = colors[index];
        Color to = colors[index + 1];
        return new Color(mix(from.getRed(), to.getRed(), rest), mix(from.getGreen(), to.getGreen(), rest),
                mix(from.getBlue(), to.getBlue(), rest), mix(from.getAlpha(), to.getAlpha(), rest));
    }

    private static int mix(int from, int to, float share) {
        return Math.round(from + (to - from) * share);
    }
}
