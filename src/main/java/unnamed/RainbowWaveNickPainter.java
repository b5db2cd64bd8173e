/*
 * Paints an animated rainbow band that waves behind a nick, and draws the nick with a faint
 * outline. paintBackground renders into one reused ARGB buffer that runs from the nick to the
 * screen's right edge. For each column it takes a vertical centre from a scrolling sine scaled by
 * waveOffset, and a half-thickness from waveEdge. It fills that span by blending neighbouring
 * RAINBOW_COLORS. The phase is the clock plus the nick's hash modulo 20 seconds, so nicks move out
 * of step and each pattern repeats every 20 seconds.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.RainbowWavesPainter$Exception;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.Map;

public class RainbowWaveNickPainter implements SpecialHyperlistEntryPainterNG {

    /**
     * The first and last entries have alpha 0, so the band fades out at its top and bottom edges
     * instead of ending hard.
     */
    private static Color[] RAINBOW_COLORS;

    private static final int PERIOD_MILLIS = 20_000;
    private static final double WAVE_X_SCALE = 10;
    private static final int WAVE_Y_OFFSET = 10;

    private HyperList list;
    private BufferedImage buffer;

    static {
        try{
            RAINBOW_COLORS = new Color[] {
                    new Color(241,58,58,0),
                    new Color(241,58,58),
                    new Color(255,136,48),
                    new Color(215,240,0),
                    new Color(44,231,43),
                    new Color(41,140,240),
                    new Color(132,81,201),
                    new Color(176,112,203),
                    new Color(176,112,203,0)};
        } catch (RainbowWavesPainter$Exception i){

        }

    }

    public RainbowWaveNickPainter(GroupChat mainBox, HyperList list) {
        this.list = list;
    }

    public void setNicks(Map<String, String> nickNames) {

    }

    public boolean paintNick(Graphics g, PaintConfig config) {
        try{
            // A text colour that ColorUtils rates below 400 gets a white outline at alpha 60, and
            // any other colour gets a black one. Size 2 means drawOutline paints 25 offset copies
            // of the word.
            boolean light = ColorUtils.getBrightness(g.getColor()) < 400;
            Color lightShadow = new Color(255,255,255,60), darkShadow = new Color(0,0,0, 60);
            return TextPaintUtils.drawWordWithOutline(g, config, g.getColor(), true, 0, light ? lightShadow : darkShadow, 2);
        } catch (RainbowWavesPainter$Exception i){
            return false;
        }
    }

    public boolean paintOverNick(Graphics g, PaintConfig config) {
        return false;
    }

    public boolean paintAfterNickIconsTwice() {
        return false;
    }

    public boolean paintOverNickUnderIcons(Graphics g, PaintConfig config) {
        return false;
    }

    public boolean paintOverAll(Graphics g, PaintConfig config) {
        return false;
    }

    public boolean drawDefaultNick() {
        return false;
    }

    public boolean drawDefaultBackground() {
        return false;
    }

    public boolean paintBackground(Graphics g, PaintConfig config) {
        // The clock is far larger than any int hash, so the sum stays positive and millis falls in
        // [0, 20000).
        double millis = (System.currentTimeMillis() + config.realWord.hashCode()) % PERIOD_MILLIS;
        // width must be positive for new BufferedImage, so this requires drawX to be less than
        // screenWidth.
        int width = config.screenWidth - config.drawX, height = config.lineHeight + 4;

        // The buffer is 20 pixels taller than the band area, which leaves room for the 10-pixel
        // WAVE_Y_OFFSET shift and the band's padding. It is rebuilt only when a dimension changes.
        if (buffer == null || buffer.getWidth() != width || buffer.getHeight() != height + 20){
            buffer = new BufferedImage(width,height+20, BufferedImage.TYPE_INT_ARGB);
        }
        Graphics2D g2 = (Graphics2D) buffer.getGraphics();

        // Writing 0xFFFFFF to each int pixel of a TYPE_INT_ARGB image stores alpha 0, which clears
        // the previous frame to full transparency.
        DataBuffer d = buffer.getRaster().getDataBuffer();
        for (int i = 0; i < d.getSize(); i++) {
            d.setElem(i,0xFFFFFF);
        }
        RenderingHints rh = new RenderingHints(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        rh.add(new RenderingHints(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON));

        g2.setRenderingHints(rh);
        g2.dispose();

        int y1 = 0, y2 = height;

        int middleY = (int) Math.floor((y1 + y2) / 2d);

        float xStep = 0.5f;

        // The band's centre swings up to a quarter of the height either side of middleY, before
        // waveOffset scales it.
        float amplitude = height / 4f;

        int lastX = 0;
        WritableRaster raster = buffer.getRaster();
        int[] rgba = new int[4];
        rgba[3] = 127;
        // Half-pixel steps can reach each column twice, and the lastX check skips the repeat. The
        // phase shifts the sine columns with wrap-around. For example, with width 200 and millis
        // 5000, the shift is 50, so xx=160 fills column 10. waveEdge and waveOffset still use the
        // unshifted xx, so the thickness envelope stays fixed while the wave scrolls through it.
        for (float xx = 0; xx < width; xx += xStep) {

            int x = (int) ((xx + (millis / PERIOD_MILLIS) * width) % width);

            //omit double pixels
            if (lastX != x)
                lastX = x;
            else continue;

            float stretch = waveEdge(xx, width, height);
            // Dividing x by 10 gives the sine a period of about 63 pixels.
            double y = amplitude * Math.sin(x / WAVE_X_SCALE);
            float centerY = (float) (middleY - waveOffset(xx,width) * y);

            float bandPadding = 2;

            // The band spans the centre plus or minus the stretch, moved down by WAVE_Y_OFFSET and
            // padded 2 pixels at each end.
            float topY = centerY - stretch + WAVE_Y_OFFSET - bandPadding, bottomY = centerY + stretch + WAVE_Y_OFFSET + bandPadding;

            // The span is cut into 8 equal steps between the 9 colours. For example, with topY 10
            // and bottomY 42, step is 4. Row 21 then gets index 2 and f = 0.75, which is 25% of
            // colour 2 and 75% of colour 3.
            float step = (bottomY - topY) / (RAINBOW_COLORS.length - 1);

            for (float y3 = topY; y3 < bottomY; y3+=1) {

                int index = (int) ((y3 - topY) / step);

                float f = 1/step * (y3 - topY - index*step);

                float ff = 1 - f;

                // Because y3 stays below bottomY, index is at most 7. The min therefore only
                // guards index+1.
                Color color = RAINBOW_COLORS[index], color2 = RAINBOW_COLORS[Math.min(index+1,RAINBOW_COLORS.length-1)];

                rgba[0] = (int) (ff * color.getRed() + f * color2.getRed());
                rgba[1] = (int) (ff * color.getGreen() + f * color2.getGreen());
                rgba[2] = (int) (ff * color.getBlue() + f * color2.getBlue());
                rgba[3] = (int) (ff * color.getAlpha() + f * color2.getAlpha());

                int yyy = (int) y3;

                // Rows or columns outside the buffer are skipped, and these are the only pixels
                // written.
                if (raster.getBounds().contains(x,yyy))
                    raster.setPixel(x,yyy,rgba);
            }
        }
        // The buffer is placed 1 pixel left of the nick, and the font size plus 13 pixels above
        // the baseline.
        g.drawImage(buffer, config.drawX-1, config.drawY - g.getFont().getSize()-3 -10, list);
        return true;
    }

    /**
     * xx is x as a percent of width, and picks one of 11 segments. Each segment returns a sine or
     * cosine factor in [-1, 1] that scales the wave's swing. In the first 10%, x/m runs from 0 to
     * π, so the factor goes from 1 down to -1.
     */
    private final double waveOffset(float x, int width){
        try{
            double xx = 100f / width * x;
            double m = width / 10f / Math.PI;
            double m2 = width / 20f / Math.PI;
            return xx <= 10 ? Math.cos(x / m) : xx <= 20 ? -Math.cos((float) (x-width*0.1) / m * 1.5) : xx <= 30 ? -Math.sin((float) (x - width*0.2) / m * 3)/2 : xx <= 35 ? Math.sin((float) (x - width*0.3) / m2) : xx <= 45 ? -Math.sin((float) (x - width*0.35) / m * 3)/2 : xx <= 55 ? Math.sin((float) (x - width*0.45) / m /2) : xx <= 60 ? Math.cos((float) (x - width*0.55) / m) : xx <= 75 ? -Math.sin((float) (x - width*0.6) / m2) : xx <= 85 ? Math.sin((float) (x - width*0.75) / m) : xx <= 90 ? -Math.sin((float) (x - width*0.85) / m) : -Math.cos((float) (x - width*0.9) / m2 * 1.5);
        } catch (RainbowWavesPainter$Exception i){
        }
        return 0;
    }

    /**
     * Gives the band's half-thickness at x as a piecewise-linear curve over 12 percent segments.
     * It moves between fractions of the height from height/3 down to height/8. For example, at
     * height 24 and 15% of width, it is 4 + (6 - 4) * 0.5 = 5.
     */
    private final float waveEdge(float x, int width, int height){
        //turning points:
        double xx = 100f / width * x;

        float w1 = width * 0.1f;
        float w1_2 = width * 0.05f;
        //stretchy thingy


        float nothing = height / 3f;
        float first = height / 4f;
        float second = height / 5f;
        float third = height / 6f;
        float fourth = height / 7f;
        float fifth = height / 8f;


        return xx <= 10 ? first : xx <= 20 ? third + (first - third)*(1-(float) (x-width*0.1) / w1) : xx <= 30 ? third + (nothing - third)*((float) (x - width*0.2) / w1) : xx <= 40 ? fifth + (nothing - fifth)*(1 - (float) (x - width*0.3) / w1) : xx <= 50 ? fifth + (second - fifth)*((float) (x - width*0.4) / w1) : xx <= 55 ? second + (nothing - second)*((float) (x-width*0.5) / w1_2) : xx <= 65 ? fourth + (nothing - fourth)*(1 - (float) (x - width*0.55) / w1) : xx <= 70 ? fourth : xx <= 80 ? fourth + (nothing - fourth)*((float) (x - width*0.7) / w1) : xx <= 85 ? second + (nothing - second)*(1 - (float) (x - width*0.8) / w1_2) : xx <= 90 ? third + (second - third)*(1 - (float) (x - width*0.85) / w1_2) : third + (first - third)*((float) (x - width*0.9) / w1);
    }
}
