/*
 * Static helpers that draw a nick's text and set config.r.width to its measured width plus the
 * horizontal offset. drawWordInColor, drawWordInColorBold, drawWordShifted and drawWordWithOutline
 * each fill in one default (not bold, x 0, no outline) and call the next. The chain ends in
 * drawWordWithTwoOutlines. Outlines are made by drawing the text at every offset in a square
 * before drawing it once in the main colour. Every boolean method here returns false.
 */
package unnamed;

import base.SpecialHyperlistEntryPainterNG.PaintConfig;
import base.smileyfeatures.PainterTools$ParseException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

public class TextPaintUtils {

    /**
     * The bold style is ORed into the current style, so italic is kept. The new font stays on g
     * for all later drawing and measuring.
     */
    public static void makeBold(Graphics g) {
        try {
            Font f = g.getFont();
            g.setFont(new Font(f.getName(), Font.BOLD | f.getStyle(), f.getSize()));
        } catch (PainterTools$ParseException i) {}
    }

    public static boolean drawPrefixAt(Graphics g, PaintConfig config, int x) {
        boolean res = false;
        // Only the first realWord.length() characters are drawn, but the width below is measured
        // over the whole shownWord. substring throws if shownWord is shorter than realWord.
        g.drawString(config.shownWord.substring(0, config.realWord.length()), config.drawX + x, config.drawY);
        int nw = g.getFontMetrics().stringWidth(config.shownWord) + x;
        if (config.r.width != nw) config.r.width = nw;
        return res;
    }

    public static boolean drawWord(Graphics g, PaintConfig config) {
        boolean res = false;
        try {
            g.drawString(config.shownWord, config.drawX, config.drawY);
        } catch (PainterTools$ParseException i) {

        }
        return res;
    }

    public static boolean drawWordAt(Graphics g, PaintConfig config, int x) {
        boolean res = false;
        g.drawString(config.shownWord, config.drawX + x, config.drawY);
        int nw = g.getFontMetrics().stringWidth(config.shownWord) + x;
        if (config.r.width != nw) config.r.width = nw;
        return res;
    }


    /**
     * Unlike the word helpers, the rectangle width here comes from the given text, not from
     * config.shownWord.
     */
    public static boolean drawTextAt(Graphics g, PaintConfig config, String text,
                                     int x) {
        boolean res = false;
        g.drawString(text, config.drawX + x, config.drawY);
        int nw = g.getFontMetrics().stringWidth(text) + x;
        if (config.r.width != nw) config.r.width = nw;
        return res;
    }

    public static boolean drawWordInColor(Graphics g, PaintConfig config, Color c) {
        boolean res = false;
        try {
            res = drawWordInColorBold(g, config, c, false);
        } catch (PainterTools$ParseException i) {
        }
        return res;
    }

    public static boolean drawWordInColorBold(Graphics g, PaintConfig config, Color c, boolean bold) {
        boolean res = false;
        try {
            res = drawWordShifted(g, config, c, bold, 0);
        } catch (PainterTools$ParseException i) {

        }
        return res;
    }


    public static boolean drawWordShifted(Graphics g, PaintConfig config, Color c, boolean bold, int x) {
        boolean res = false;
        try {
            res = drawWordWithOutline(g, config, c, bold, x, null, 0);
        } catch (PainterTools$ParseException i) {

        }
        return res;
    }

    /**
     * A null colour means the text is drawn in g's current colour, without bold.
     */
    public static boolean drawWordOutlined(Graphics g, PaintConfig config, int x, Color outline, int size) {
        boolean res = false;
        try {
            res = drawWordWithTwoOutlines(g, config, null, false, x, outline, size, null, 0);
        } catch (PainterTools$ParseException i) {
        }
        return res;
    }

    public static boolean drawWordWithOutline(Graphics g, PaintConfig config, Color c, boolean bold, int x, Color outline, int size) {
        boolean res = false;
        try {
            res = drawWordWithTwoOutlines(g, config, c, bold, x, outline, size, null, 0);
        } catch (PainterTools$ParseException i) {
        }
        return res;
    }


    public static boolean drawWordWithTwoOutlines(Graphics g, PaintConfig config,
                                                  Color c, boolean bold, int x,
                                                  Color outline1, int size1,
                                                  Color outline2, int size2) {
        boolean res = false;

        // The colour is read before any outline changes it, so the text itself is still drawn in
        // the caller's colour.
        if (c == null)
            c = g.getColor();

        if (bold) {
            makeBold(g);
        }

        // shownWord is split where realWord ends, and the second piece is drawn at the first
        // piece's measured width so the two read as one word. This requires shownWord to be at
        // least as long as realWord.
        String startWord = config.shownWord.substring(0, config.realWord.length());
        String endWord = config.shownWord.substring(config.realWord.length());
        int widthStart = g.getFontMetrics().stringWidth(startWord);

        int drawX = config.drawX + x, drawY = config.drawY;

        // outline1 is painted first and outline2 over it, and the text goes last so it sits on top
        // of both.
        if (outline1 != null) {
            drawOutline(g, outline1, startWord, endWord, widthStart, drawX, drawY, size1, true);
        }

        if (outline2 != null) {
            drawOutline(g, outline2, startWord, endWord, widthStart, drawX, drawY, size2, true);
        }

        g.setColor(c);
        g.drawString(startWord, drawX, drawY);
        g.drawString(endWord, drawX + widthStart, drawY);


        // The width is measured with the font now on g, which is bold if bold was requested, so it
        // matches what was drawn.
        int nw = g.getFontMetrics().stringWidth(config.shownWord) + x;
        if (config.r.width != nw) config.r.width = nw;
        return res;
    }

    private static void drawOutline(Graphics g, Color outline, String startWord, String endWord, int widthStart, int drawX, int drawY, int size, boolean drawSecond) {
        try {
            g.setColor(outline);
            // The loop covers -size through size on both axes, including the centre. Size 2 draws
            // 5 × 5 = 25 copies of each piece.
            for (int xx = -size; xx < size + 1; xx++) {
                for (int yy = -size; yy < size + 1; yy++) {
                    g.drawString(startWord, drawX + xx, drawY + yy);
                    if (drawSecond) {
                        g.drawString(endWord, drawX + widthStart + xx, drawY + yy);
                    }
                }
            }
        } catch (PainterTools$ParseException i) {}
    }


    /**
     * Works like drawWordWithTwoOutlines but takes explicit coordinates and pieces and leaves
     * config untouched. The GraphicsAlpha.setAntialiasing(g, true) call sits between the two
     * outlines, so outline1 is drawn under g's earlier setting and outline2 and the text after the
     * call. It is called with false at the end.
     */
    public static void drawSplitText(Graphics g, Color textColor, boolean bold,
                                     int x, Color outline1, int size1,
                                     Color outline2, int size2, int drawX, int drawY, String startWord, String endWord) {

        if (textColor == null)
            textColor = g.getColor();

        if (bold) {
            makeBold(g);
        }

        int widthStart = g.getFontMetrics().stringWidth(startWord);

        int drawX2 = drawX + x, drawY2 = drawY;

        // A null or empty endWord is never drawn, including in the outlines; Graphics.drawString
        // throws a NullPointerException for a null string.
        boolean hasSecond = (endWord != null) && !endWord.isEmpty();

        if (outline1 != null) {
            drawOutline(g, outline1, startWord, endWord, widthStart, drawX2, drawY2, size1, hasSecond);
        }

        GraphicsAlpha.setAntialiasing(g, true);

        if (outline2 != null) {
            drawOutline(g, outline2, startWord, endWord, widthStart, drawX2, drawY2, size2, hasSecond);
        }

        g.setColor(textColor);
        g.drawString(startWord, drawX2, drawY2);
        if (hasSecond) {
            g.drawString(endWord, drawX2 + widthStart, drawY2);
        }

        GraphicsAlpha.setAntialiasing(g, false);
    }
}
