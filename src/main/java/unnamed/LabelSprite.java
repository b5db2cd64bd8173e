/*
 * All layout happens in setText: it wraps the words, measures the lines and sets the sprite's
 * size. paint only measures each line again to place it. Lines break only at single spaces, and
 * the outline adds its thickness as padding on every side.
 */
package unnamed;

import ani.Sprite;

import javax.swing.SwingConstants;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.util.ArrayList;
import java.util.List;

/**
 * A text, broken into lines no wider than the maximum width (0 for no limit), optionally with an
 * outline in a second colour. Its size is the text's.
 */
public class LabelSprite extends Sprite {
    /**
     * Measuring uses this fixed context (antialiased, fractional metrics) rather than the Graphics
     * that paint draws into.
     */
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private final Font font;
    private final Color color;
    private final Color outlineColor;
    private final int maxWidth;
    private final int alignment;
    private final int outline;
    private String text;
    private List<String> lines = new ArrayList<>();
    private float ascent, lineHeight;

    public LabelSprite(String id, int layer, String text, int size, int style, Color color, Color outlineColor, int maxWidth) {
        this(id, layer, text, null, size, style, color, outlineColor, maxWidth, SwingConstants.CENTER);
    }

    /**
     * @param fontName a font family, or null for the default
     * @param style the font style (Font.BOLD ...)
     * @param alignment how lines of different width line up: SwingConstants.CENTER (0), LEFT or RIGHT
     */
    public LabelSprite(String id, int layer, String text, String fontName, int size, int style, Color color,
            Color outlineColor, int maxWidth, int alignment) {
        super(id, layer);
        this.font = new Font(fontName == null ? Font.SANS_SERIF : fontName, style, size);
        this.color = color;
        this.outlineColor = outlineColor;
        this.maxWidth = maxWidth;
        this.alignment = alignment;
        // Outline thickness is size / 20, at least 1. For example, size 48 gives 2, and any size
        // up to 39 gives 1. It is 0 without an outline colour, so there is then no padding.
        this.outline = outlineColor == null ? 0 : Math.max(1, size / 20);
        setText(text);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        List<String> broken = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        // Runs of spaces give empty words, which join back as extra spaces inside a line. An empty
        // text gives one empty line.
        for (String word : this.text.split(" ")) {
            String candidate = line.length() == 0 ? word : line + " " + word;
            // A word is only moved to a new line when the line already has one, so a word wider
            // than maxWidth stays whole on its own line. For example, with maxWidth 50, "aa bb"
            // measuring 60 becomes "aa" and "bb".
            if (maxWidth > 0 && line.length() > 0 && width(candidate) > maxWidth) {
                broken.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(candidate);
            }
        }
        broken.add(line.toString());
        // An empty text is measured as a space, so an empty label still has one line's height.
        LineMetrics metrics = font.getLineMetrics(this.text.isEmpty() ? " " : this.text, FRC);
        ascent = metrics.getAscent();
        lineHeight = metrics.getHeight();
        int widest = 0;
        for (String each : broken) {
            widest = Math.max(widest, width(each));
        }
        // The new list is swapped in only once it is complete. paint copies the reference, so it
        // always walks one whole list.
        lines = broken;
        // For example, 3 lines at a height of 14.6 give round(43.8) = 44, plus twice the outline.
        setSize(widest + 2 * outline, Math.round(lineHeight * broken.size()) + 2 * outline);
        repaint();
    }

    public String getText() {
        return text;
    }

    private int width(String s) {
        return (int) Math.ceil(font.getStringBounds(s, FRC).getWidth());
    }

    @Override
    public void paint(Graphics2D g) {
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // This comes from getWidth, so if the size is set from outside, alignment follows that
        // width.
        int inner = getWidth() - 2 * outline;
        List<String> current = lines;
        for (int i = 0; i < current.size(); i++) {
            String line = current.get(i);
            int free = inner - width(line);
            // LEFT adds nothing, RIGHT adds all the free space, and anything else adds half. For
            // example, with inner 100 and a line of 60, a centred line starts at outline + 20.
            int x = outline + (alignment == SwingConstants.LEFT ? 0 : alignment == SwingConstants.RIGHT ? free : free / 2);
            int y = outline + Math.round(ascent + i * lineHeight);
            if (outlineColor != null) {
                g.setColor(outlineColor);
                // The outline is the text drawn at the eight offsets of plus or minus outline
                // around the spot, skipping the centre. The fill colour then draws over it.
                for (int dx = -outline; dx <= outline; dx += outline) {
                    for (int dy = -outline; dy <= outline; dy += outline) {
                        if (dx != 0 || dy != 0) {
                            g.drawString(line, x + dx, y + dy);
                        }
                    }
                }
            }
            g.setColor(color);
            g.drawString(line, x, y);
        }
    }
}
