/*
 * Plays one timed full-panel animation: the background fades in for 3 seconds, the characters of
 * the text parameter then appear one by one, and random star images twinkle while the letters run.
 * Everything fades out in the 2 seconds before endTime. The constructor derives the per-character
 * delay from the 45-second lifetime. Each paintFrame call advances charIndex, lastCharTime,
 * finishing and the current star from the clock, then draws. It returns true once the clock passes
 * endTime or the frame shows another channel. All time fields are compared against nanosecond
 * constants.
 */
package unnamed;

import base.GroupFrame;
import base.KImage;
import base.module.Server;
import base.smileyfeatures.TextPanelSpriteStarrySky$Exception;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

/**
 * Rendert die große, wunderschöne charakter-animation.
 */
public class StarrySkySprite extends TimeUtils
{
    private final String text;
    private long endTime;
    private long startTime;
    /**
     * A letter's image path is this prefix, the character's numeric code and the suffix, so 'A'
     * loads letter_65.png.
     */
    public String letterPathPrefix = "features/sternenhimmel/letter_";
    public String letterSuffix = ".png";
    public String backgroundPath = "features/sternenhimmel/star-message_BG.jpg";
    public String[] starImagePaths = new String[] { "features/sternenhimmel/star_big.png",
            "features/sternenhimmel/star_middle.png", "features/sternenhimmel/star_small.png" };
    /**
     * Peak alpha of the background, reached after the fade-in.
     */
    private static final float MAX_ALPHA = 0.7f;
    private static final Color FILL_COLOR = new Color(95, 100, 113);

    private KImage background;
    private final static long nanoPerSec = 1000 * 1000 * 1000;
    /**
     * Divides nanosecond spans into the millisecond durations passed to progress.
     */
    private final static long MILLION = 1000 * 1000;
    /**
     * Total lifetime, after which paintFrame returns true.
     */
    private final static long DISPLAY_DURATION = 45 * nanoPerSec;
    private final static long FADE_IN_DURATION = 3 * nanoPerSec;
    private final static long FADE_OUT_DURATION = 2 * nanoPerSec;
    /**
     * Caps the delay per character so that short texts do not stretch over the whole lifetime.
     */
    private static final long MAX_CHAR_DELAY = 3 * nanoPerSec;
    /**
     * Nanoseconds each non-space character stays on screen. A space advances after half this
     * delay.
     */
    private double charDelay;
    private long lastCharTime = 0;
    /**
     * At -1, no letter is shown until the first advance after the fade-in.
     */
    private int charIndex = -1;
    private boolean finishing = false;

    private final GroupFrame frame;
    private final String channelName;

    private long starTime = 0;
    private Point starPos;
    public KImage[] starImages = new KImage[3];

    private KImage currentStar = null;
    public long starShowNanos = (long) (1.5 * nanoPerSec);
    public long starFadeNanos = (long) (1.5 * nanoPerSec);

    public final static String NAME = "StarrySky";

    private static final int SIDE_MARGIN = 32;
    /**
     * Keeps star x positions at least this far from both side edges.
     */
    private static final int STAR_MARGIN = 38;

    public StarrySkySprite(Server server, Hashtable params, GroupFrame frame)
    {
        super(server, params, 1000);
        this.frame = frame;

        text = getParam("text", "");
        channelName = getParam("CHANNEL_NAME", "");

        long now = now();

        endTime = now + DISPLAY_DURATION;
        startTime = now;
        background = loadImage(backgroundPath);

        // Spreads 39 seconds (lifetime minus fade-in, fade-out and one spare second) over the
        // text. For example, "HI YOU" has length 6 and one space. The per-character share is
        // 39e9/6 = 6.5e9 by long division. The space takes 6.5e9, leaving 32.5e9 for five letters,
        // or 6.5e9 each, which the cap lowers to 3e9. An empty text divides by zero in double
        // arithmetic, giving Infinity, which the cap also turns into 3e9.
        int spaceCounter = 0;
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == ' ')
            {
                spaceCounter += 1;
            }
        }
        int charCounter = text.length() - spaceCounter;
        double spacePart = (double) spaceCounter
                * ((DISPLAY_DURATION - FADE_IN_DURATION - FADE_OUT_DURATION - 1 * nanoPerSec) / Math.max(1, text.length()));
        double spaceCorrection = DISPLAY_DURATION - FADE_IN_DURATION - FADE_OUT_DURATION - 1 * nanoPerSec - spacePart;
        charDelay = spaceCorrection / charCounter;
        charDelay = charDelay > MAX_CHAR_DELAY ? MAX_CHAR_DELAY : charDelay;

        starPos = new Point();

        lastCharTime = now;

        for (int i = 0; i < starImagePaths.length; i++)
        {
            starImages[i] = loadImage(starImagePaths[i]);
        }
    }

    public boolean paintFrame(Graphics g, int x, int y, int width, int height, ImageObserver observer)
    {
        try
        {
            if (channelName.equals(frame.getChannelName()))
            {
                drawBackground(g, width, height, observer);

                long now = now();
                double memCharDelay, currentChar = 0;

                // The current character stays 0, and so gets the full delay, at index 0 and
                // outside the text.
                if (charIndex > 0 && charIndex < text.length())
                {
                    currentChar = text.charAt(charIndex);
                }
                if (currentChar == ' ')
                {
                    memCharDelay = charDelay / 2.0;
                }
                else
                {
                    memCharDelay = charDelay;
                }
                // Letters only advance after the background fade-in, and by one step per call at
                // most.
                if (now > startTime + FADE_IN_DURATION) // nach fadein
                {
                    if (now > lastCharTime + memCharDelay)
                    {
                        lastCharTime = now;
                        charIndex++;
                    }

                }
                // Once the index passes the end of a text shorter than 10 characters, endTime is
                // moved once to 3 seconds from now. For example, "HELLO" ends about 3 seconds
                // after its last letter instead of at the 45-second mark. Longer texts keep the
                // original endTime.
                if (charIndex >= 0)
                {
                    if (text.length() > charIndex)
                    {
                        drawLetter(g, width, height, observer);
                    }
                    else if (text.length() < 10 && !finishing)
                    {
                        finishing = true;
                        endTime = now + 3 * nanoPerSec;
                    }
                }
                // Stars run only after the first letter, and stop when finishing starts or the
                // fade-out period begins.
                if (charIndex > 0 && !finishing && (now < endTime - FADE_OUT_DURATION))
                {
                    drawStar(g, width, height, observer);
                }

                return now() > endTime;
            }
            else
            {
                return true;
            }
        }
        catch (TextPanelSpriteStarrySky$Exception e)
        {
            // On that exception, false keeps the sprite alive for the next frame.
            return false;
        }
    }

    /**
     * With no star showing, each call has a 40% chance to start one of the three images at a
     * random position. Alpha is set from progress over starShowNanos, then falls from 0.8 toward 0
     * over starFadeNanos. After that the star is cleared so a new one can start, and the caller's
     * alpha is always restored.
     */
    private void drawStar(Graphics g, int width, int height, ImageObserver observer)
    {
        long now = now();
        if (currentStar == null && (Math.random() < 0.4))// 40% chance to show star
        {
            starTime = now;
            starPos.x = randomStarX(width);
            starPos.y = randomStarY(height);
            currentStar = starImages[(int) (Math.random() * starImages.length)];
        }
        if (currentStar != null)
        {
            float alpha = GraphicsAlpha.getAlpha(g);

            if (now < starTime + starShowNanos) // fadein
            {
                GraphicsAlpha.setAlpha(g, progress(starTime, (int) (starShowNanos / MILLION)));
                registerImage(currentStar.getImage());
                currentStar.paint(g, starPos.x, starPos.y, observer);
            }
            else if (now < starTime + (starShowNanos + starFadeNanos))// fadeout
            {
                GraphicsAlpha.setAlpha(g, (float) (0.8 * (1.0 - progress(starTime + starShowNanos,
                        (int) (starFadeNanos / MILLION)))));
                registerImage(currentStar.getImage());
                currentStar.paint(g, starPos.x, starPos.y, observer);
            }
            else
            // after
            {
                currentStar = null;
            }
            GraphicsAlpha.setAlpha(g, alpha);
        }
    }

    /**
     * Alpha follows an envelope measured from lastCharTime: a rise from progress over the first
     * third of charDelay, then a step down to 0.8 over the next eighth, a hold, and a fade from
     * 0.8 over the last quarter. With charDelay at 3 seconds, the spans are 0–1 s, 1–1.375 s, hold
     * until 2.25 s, and fade until 3 s.
     */
    private void drawLetter(Graphics g, int width, int height, ImageObserver observer)
    {
        long now = now();
        KImage image;
        char currChar = text.charAt(charIndex);
        if (currChar != ' ')
        {
            image = loadImage(letterPathPrefix + (int) currChar + letterSuffix);
        }
        else
        {
            return;
        }
        float alpha = GraphicsAlpha.getAlpha(g);

        if (now < lastCharTime + charDelay / 3.0)
        {
            GraphicsAlpha.setAlpha(g, progress(lastCharTime, (int) ((charDelay / 3.0) / MILLION)));
        }
        else if (now < lastCharTime + (charDelay / 3.0 + charDelay / 8.0))
        {
            GraphicsAlpha.setAlpha(g, 0.8f + (float) (0.2 * (1.0 - progress((long) (lastCharTime + charDelay / 3.0),
                    (int) ((charDelay / 8.0) / MILLION)))));
        }
        else if (now > lastCharTime + (charDelay - charDelay / 4.0))
        {
            GraphicsAlpha.setAlpha(g, (float) (0.8 * (1.0 - progress((long) (lastCharTime + (charDelay - charDelay / 4.0)),
                    (int) ((charDelay / 4.0) / MILLION)))));
        }
        else
        {
            GraphicsAlpha.setAlpha(g, 0.8f);
        }

        registerImage(image.getImage());
        // Centered horizontally and placed at one fifth of the height.
        image.paint(g, (int) ((double) width / 2.0 - image.getWidth(observer) / 2.0), height / 5, observer);

        GraphicsAlpha.setAlpha(g, alpha);
    }

    /**
     * Returns an x in [38, width-38). For example, width 500 gives 38 to 461.
     */
    private int randomStarX(int width)
    {
        int num = 0;
        try
        {
            num = STAR_MARGIN + (int) (Math.random() * (width - (STAR_MARGIN + STAR_MARGIN)));
        }
        catch (TextPanelSpriteStarrySky$Exception e)
        {
            num = 0;
        }

        return num;
    }

    /**
     * Returns a y in [0, height*6/7). For example, height 700 gives 0 to 599, so stars stay out of
     * the bottom seventh.
     */
    private int randomStarY(int height)
    {
        int num = 0;
        try
        {
            num = (int) (Math.random() * (height - (double) height / 7));
        }
        catch (TextPanelSpriteStarrySky$Exception e)
        {
            num = 0;
        }

        return num;
    }

    private void drawBackground(Graphics g, int width, int height, ImageObserver observer)
    {
        try
        {

            Color colAux = g.getColor();
            float alpha = GraphicsAlpha.getAlpha(g);

            long now = now();
            // Background alpha ramps from 0 to MAX_ALPHA during the fade-in, holds, and ramps back
            // down over the final FADE_OUT_DURATION before endTime, which moves if finishing
            // shortened the run.
            if (now < startTime + FADE_IN_DURATION)
            {
                GraphicsAlpha.setAlpha(g, MAX_ALPHA * progress(startTime, (int) (FADE_IN_DURATION / MILLION)));
            }
            else if (now > endTime - FADE_OUT_DURATION)
            {
                GraphicsAlpha.setAlpha(g, MAX_ALPHA * (1 - progress(endTime - FADE_OUT_DURATION, (int) (FADE_OUT_DURATION / MILLION))));
            }
            else
            {
                GraphicsAlpha.setAlpha(g, MAX_ALPHA);
            }

            // tile the background horizontally over the whole width
            double part = width / background.getWidth(observer);
            int i;
            for (i = 0; i < (part + 1); i++)
            {
                registerImage(background.getImage());
                background.paint(g, 0 + i * background.getWidth(observer), 0, observer);
            }

            // Fills any area below the single row of tiles with FILL_COLOR at the same alpha.
            if (height > background.getHeight(observer))
            {
                g.setColor(FILL_COLOR);
                g.fillRect(0, background.getHeight(observer), width,
                        height - background.getHeight(observer));
            }

            // Restores the caller's color and alpha so later sprites draw unchanged.
            g.setColor(colAux);
            GraphicsAlpha.setAlpha(g, alpha);
        }
        catch (TextPanelSpriteStarrySky$Exception e)
        {
            return;
        }
    }

    public void paintOverlay(Graphics g, int width, int height, ImageObserver imageObserver)
    {
        // nothing to paint
    }

    public String getName()
    {
        return NAME;
    }

    public int getHeight()
    {
        return 0;
    }

    public int getWidth()
    {
        return 0;
    }

    public boolean isDetachedFromText()
    {
        return true;
    }

    public void kill()
    {
    }

}
