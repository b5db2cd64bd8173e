/*
 * Models one falling spark in a particle animation. The constructor picks random values: a start
 * height, a fall speed, a sway amplitude and period, and one of five three-shade palettes.
 * drawParticle places the spark from the elapsed time. Once it passes a threshold line set by its
 * palette, it eases in over one second from a point 50 pixels outside the left or right edge. When
 * its fall first reaches zero, startOffset is doubled so the spark reappears higher and falls
 * again. On the next landing it returns false. compareTo orders sparks by time to land.
 */
package unnamed;

import base.smileyfeatures.Particle$IOException;

import java.awt.Color;
import java.awt.Graphics;

public class SparkParticle implements Comparable {

    private static Color SHADOW_COLOR;

    private static Color[][] PALETTES;

    private final int paletteIndex;
    private int startOffset;
    private Color[] colors;
    private int speed;
    private double amplitude, period;

    /**
     * startMillis stays -1 until the spark first crosses its threshold line, and it is not drawn
     * before then.
     */
    public int startMillis = -1;
    public boolean bounced;

    private static final Color makeColor(int r, int g, int b){
        try{
            return new Color(r, g, b);
        } catch (Particle$IOException i){
            return null;
        }
    }

    static {
        try{
            SHADOW_COLOR = new Color(0,0,0,51);

            PALETTES = new Color[][] {

                    {makeColor(255,0,0), makeColor(255,148,148), makeColor(178,0,0)}, //red

                    {makeColor(0,170,237), makeColor(148,219,247), makeColor(0,118,165)}, //blue

                    {makeColor(255,255,0), makeColor(255,255,148), makeColor(178,178,0)}, //yellow

                    {makeColor(50,220,0), makeColor(169,240,148), makeColor(35,154,0)}, //green

                    {makeColor(145,0,255), makeColor(209,148,255), makeColor(100,0,178)}, //purple

            };
        } catch (Particle$IOException i){

        }
    }

    public SparkParticle(int startY) {
        // The start height is startY plus a random 0 to 2000 units.
        this.startOffset = (int) (startY + Math.random() * 1000 * 2);

        paletteIndex = (int) (Math.random() * PALETTES.length);
        colors = PALETTES[paletteIndex];

        // speed is 100 to 140 units of fall per second. The amplitude is plus or minus 10 to 20
        // pixels of sway, over a period of 30 to 50 units of fall.
        speed = (int) (100 + Math.random() * 40);
        amplitude = Math.random() < 0.5 ? -1 : 1;
        amplitude *= 10 + Math.random() * 10;
        period = Math.random() * 20 + 30;
    }

    public void drawDot(Graphics g, int x, int y, int sx, int sy, int currentTime, int colorIndex) {
        int drawX, drawY;
        // Each logical unit is 2 pixels. x is counted from the horizontal centre, and y upward
        // from 2 pixels above the bottom.
        drawX = sx / 2 + (x << 1);
        drawY = sy - (y << 1) - 2;

        // Colour indices 0 and 1 are swapped and 2 is kept, so index 0 gets the palette's light
        // shade.
        g.setColor(colors[colorIndex == 0 ? 1 : colorIndex == 1 ? 0 : colorIndex]);
        g.fillRect(drawX, drawY, 2, 2);
    }

    public boolean drawParticle(Graphics g, int x, int y, int sx, int sy, int currentTime, int colorIndex) {
        try {
            int drawX, drawY;
            float drawOffset = startOffset - currentTime * speed / 1000f;
            if (drawOffset < 0) drawOffset = 0;
            int sway = (int) (Math.sin(drawOffset / period) * amplitude);
            drawX = sx / 2 + (x << 1) + sway;
            drawY = sy - (y << 1) - 2 - (int) drawOffset;

            // Odd palettes start 50 pixels left of the area and get an extra sy/10 on their
            // threshold; even ones start 50 pixels right of sx. For example, with sy 500 and
            // palette 3, offsetY is 100 + 50 = 150.
            boolean offsetToRight = (paletteIndex & 1) == 1;
            int offsetY = (sy / 5) * (paletteIndex / 2);

            int offsetX;
            if (offsetToRight) {
                offsetX = -50;
                offsetY += (sy / 10);
            } else {
                offsetX = sx + 50;
            }

            if (drawY > offsetY) {
                if (startMillis < 0)
                    startMillis = currentTime;

                int elapsed = currentTime - startMillis;
                int dur = 1000;

                if (elapsed < dur) {

                    // This is an ease-out, mix = 1 - (1 - t)². At 500 ms, mix is 0.75, so the
                    // spark is three quarters of the way from its entry point to its fall
                    // position.
                    float mix = 1 - elapsed / (float) dur;

                    mix = mix * mix;

                    mix = 1 - mix;

                    drawX = lerp(offsetX, drawX, mix);
                    drawY = lerp(offsetY, drawY, mix);
                }
            }

            if (startMillis >= 0) {
                // The parity of each coordinate XOR its seventh makes dx and dy 0 or 1. These
                // choose a 2 or 3 pixel size and a shade, so the spark flickers as it moves.
                int dx = (drawX ^ drawX / 7) & 1;
                int dy = (drawY ^ drawY / 7) & 1;

                boolean drawShadow = true;
                // A landed spark has no sway offset and no shadow, and it takes its colour from
                // colorIndex the same way drawDot does.
                if (drawOffset == 0) {
                    drawShadow = false;
                    dx = 0;
                    dy = 0;

                    g.setColor(colors[colorIndex == 0 ? 1 : colorIndex == 1 ? 0 : colorIndex]);
                } else {

                    g.setColor(colors[dx + dy == 2 ? 1 : dx + dy == 0 ? 2 : 0]);
                }

                g.fillRect(drawX, drawY, 2 + dx, 2 + dy);

                if (drawShadow) {
                    g.setColor(SHADOW_COLOR);
                    g.drawRect(drawX - 1, drawY - 1, 2 + dx + 1, 2 + dy + 1);
                }
                if (drawOffset > 0) {
                    return true;
                } else {
                    if (bounced) {
                        return false;
                    } else {
                        bounced = true;
                        // Doubling startOffset while currentTime keeps running sets drawOffset
                        // back to about its old start height. The spark then falls once more
                        // before the bounced check ends it.
                        startOffset <<= 1;
                        return true;
                    }
                }
            } else {
                return true;
            }
        } catch (Particle$IOException i){
            return false;
        }
    }

    private final int lerp(int from, int to, float mix) {
        try {
            return (int) (from * (1 - mix) + to * mix);
        } catch (Particle$IOException i){
            return 0;
        }
    }

    @Override
    public int compareTo(Object o) {
        SparkParticle p = (SparkParticle) o;
        // Fall time is startOffset divided by speed, in seconds. Sparks that land sooner sort
        // first.
        float ownFallTime = (startOffset / (float) speed),
                otherFallTime = ((p.startOffset / (float) p.speed));
        return ownFallTime < otherFallTime ? -1 : ownFallTime > otherFallTime ? 1 : 0;
    }
}
