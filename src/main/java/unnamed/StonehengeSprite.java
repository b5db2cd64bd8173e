/*
 * Plays a timed overlay in which a figure walks to the centre, hammers up to three text lines into
 * place as falling stone letters, then walks off while the screen lightens again. The constructor
 * reads up to three text parameters, builds a letter array and a shadow array for each line, and
 * fixes finishNanos. On each repaint, paintFrame picks one phase from the current time and calls
 * the draw methods for it. Per-row state (hammerCount, the two sound flags, dropStartNanos,
 * shakenSteps) changes only inside paintFrame's hammer stage, so rows advance and shakes apply
 * only while repaints keep coming. Strikes and landings also play sounds and move the enclosing
 * top-level Frame up and down.
 */
package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.KImage;
import base.TextPanel;
import base.module.Server;

import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Each phase boundary is an offset from either the inherited startNanos or finishNanos, so
 * changing one duration constant shifts every later phase.
 */
public class StonehengeSprite extends TimeUtils
{
    private static final int defaultSize = 32;
    
    // Timing constants (in nanoseconds)
    private static final long nanosPerMilli = 1000000L;
    /**
     * It is assigned first in the static block, because every duration there is a multiple of it.
     */
    private static long secondNanos;
    private static final long tickNanos = 50000000L;
    /**
     * The 16s covers the phases that don't depend on the line count: 2s shadow fade, 5s walk to
     * the centre, 2s turn to the front, then 2s turn to the side and 5s walk off.
     */
    private static final long walkNanos;
    /**
     * Both walks use it: the walk in from the left edge to the centre and the walk from the centre
     * off the right edge.
     */
    private static final long walkInNanos;
    /**
     * Each turn lasts this long, the one to the front before hammering and the one to the side
     * before leaving.
     */
    private static final long turnNanos;
    /**
     * It times the opening dim fade, the closing fade after finishNanos and the extra time before
     * paintFrame returns true.
     */
    private static final long hammerNanos;
    /**
     * Each hammered row gets this much time, and one more rowNanos holds the still pose after the
     * last row.
     */
    private static final long rowNanos;
    /**
     * This is the delay from the start of a row to its strike; it is a double, so it is cast to
     * long wherever a strike time is computed.
     */
    private static final double dropDelayNanos;
    
    // Fade and color constants
    private static final float fadeStart = 0.5F;
    /**
     * drawFadeOut lowers the overlay from this opacity back towards 0 over hammerNanos.
     */
    private static final float dimAlpha = 0.4F;
    /**
     * This fixed pixel offset places the second shadow of a space slot; both line painters apply
     * it without multiplying by the shrink scale.
     */
    private static final int spaceWidth = 19;
    
    // Image path constants
    private static final String letterImagePrefix = "features/carved-in-stone/letter_";
    /**
     * Letter and shadow file names are built from the character's int code, so 'A' loads
     * letter_65.gif and shadow_65.png.
     */
    private static final String gifExtension = ".gif";
    private static final String shadowImagePrefix = "features/carved-in-stone/shadow_";
    private static final String pngExtension = ".png";
    /**
     * The space image is also the padding slot at both ends of every line.
     */
    private static final String letterSpaceImagePath = "features/carved-in-stone/letter_space.gif";
    private static final String shadowStartImagePath = "features/carved-in-stone/shadow_start.png";
    private static final String shadowEndImagePath = "features/carved-in-stone/shadow_end.png";
    private static final String smileyWalkImagePath = "features/carved-in-stone/smiley_walk.gif";
    private static final String smileyTurnFrontImagePath = "features/carved-in-stone/smiley_turnfront.gif";
    private static final String smileyHammerDownImagePath = "features/carved-in-stone/smiley_hammerdown.gif";
    private static final String smileyTurnSideImagePath = "features/carved-in-stone/smiley_turnside.gif";
    private static final String spotlightImagePath = "features/carved-in-stone/spotlight_inclshadow.png";
    /**
     * Sounds load through server.getSound, not loadImage, and their paths carry a pics/ prefix
     * that the image paths lack.
     */
    private static final String hammerSoundPath = "pics/features/carved-in-stone/hammerdown_003.mp";
    private static final String stoneDropSoundPath = "pics/features/carved-in-stone/stonedrop_short_001.mp";
    
    // Screen percentage positions for different line counts
    private static final double[][] rowScales;
    
    private static final double dampingFactor = 0.003334;
    
    // Instance fields
    private GroupFrame frame;
    /**
     * It is captured at construction, and paintFrame ends the effect as soon as the frame's
     * channel no longer matches it.
     */
    private String channelName;
    /**
     * Every smiley pose is placed using walkImage's width and height, so this image sets the
     * figure's size for all sprites.
     */
    private KImage walkImage;
    private AnimatedImage turnFrontSprite;
    private AnimatedImage turnSideSprite;
    private KImage spotlightImage;
    private AudioClip hammerSound;
    private AudioClip stoneDropSound;
    private KImage letterSpaceImage;
    private KImage shadowStartImage;
    private KImage shadowEndImage;
    /**
     * It is replaced with a new instance each time the hammer stage moves on to the next row.
     */
    private AnimatedImage hammerSprite;
    /**
     * After the constructor's shift, any null entry comes only after the non-null ones.
     */
    private String[] texts = new String[3];
    /**
     * Each built line has length text+2, with a space image at both ends; a line that was not
     * built stays null, which drawLine checks.
     */
    private KImage[][] letterImages = new KImage[3][];
    // Each entry is either a single KImage shadow or a two-element KImage[] {end, start} for spaces
    private Object[][] shadowImages = new Object[3][];
    /**
     * Its only use is to find the top-level container that shiftFrame moves.
     */
    private TextPanel textPanel;
    /**
     * This is the moment the figure has walked off; the closing fade runs hammerNanos past it.
     */
    private long finishNanos;
    /**
     * buildLine increments it, so it ends at 1 to 3 and selects the rowScales row.
     */
    private int lineCount;
    /**
     * This is the index (0..2) of the row being hammered; it advances only when a next row exists.
     */
    private int hammerCount;
    /**
     * This flag and dropSoundPlayed are once-per-row guards, reset whenever hammerCount advances.
     */
    private boolean hammerSoundPlayed;
    private boolean dropSoundPlayed;
    /**
     * Zero means the current row has not landed yet. Once set, it times the landing shake.
     */
    private long dropStartNanos;
    /**
     * Holds step keys: 0-9 for the strike shake and 10-19 for the landing shake. A key
     * present means that frame shift was already applied.
     */
    public HashSet<Integer> shakenSteps;

    /**
     * Loads all images and sounds first, builds each present line, then sets finishNanos from the
     * now() taken before building. Example: with two lines, finishNanos = start + 16s + 3 × 3s =
     * start + 25s.
     */
    public StonehengeSprite(Server server, Hashtable hashtable, TextPanel textPanel, GroupFrame frame)
    {
        super(server, hashtable, 2000);
        hammerCount = 0;
        hammerSoundPlayed = false;
        dropSoundPlayed = false;
        dropStartNanos = 0L;
        shakenSteps = new HashSet<Integer>();
        this.textPanel = textPanel;
        this.frame = frame;
        channelName = frame.getChannelName();
        // txt1 defaults to "", so line 0 is always built, even if empty. txt2 and txt3 default to
        // null and are skipped; a txt3 without txt2 moves up, so the built lines are 0..lineCount-1.
        texts[0] = getParam("txt1", "");
        texts[1] = getParam("txt2", null);
        texts[2] = getParam("txt3", null);
        if(texts[1] == null)
        {
            texts[1] = texts[2];
            texts[2] = null;
        }
        walkImage = loadImage(smileyWalkImagePath);
        // Each later sprite is built on getBaseImage() of the one before it, so these three lines
        // must stay in this order.
        turnFrontSprite = new AnimatedImage(2, walkImage, loadImage(smileyTurnFrontImagePath).copy());
        hammerSprite = new AnimatedImage(2, turnFrontSprite.getBaseImage(), loadImage(smileyHammerDownImagePath).copy());
        turnSideSprite = new AnimatedImage(2, hammerSprite.getBaseImage(), loadImage(smileyTurnSideImagePath).copy());
        spotlightImage = loadImage(spotlightImagePath);
        letterSpaceImage = loadImage(letterSpaceImagePath);
        shadowStartImage = loadImage(shadowStartImagePath);
        shadowEndImage = loadImage(shadowEndImagePath);
        hammerSound = server.getSound(hammerSoundPath);
        stoneDropSound = server.getSound(stoneDropSoundPath);
        // This value is used only for finishNanos, while paintFrame times the early phases from
        // the inherited startNanos.
        long stonehengeStartNanos = now();
        // Each buildLine call increments lineCount, so lineCount equals the number of calls made
        // here.
        buildLine(0);
        if(texts[1] != null)
            buildLine(1);
        if(texts[2] != null)
            buildLine(2);
        finishNanos = stonehengeStartNanos + walkNanos + (long)(lineCount + 1) * rowNanos;
    }

    /**
     * Fills letterImages[i] and shadowImages[i] for texts[i] and counts the line. Slot 0 and the
     * last slot are padding spaces, and slot j (1..length) holds character j-1. Example, "AB CD":
     * 7 slots; slot 3 is the space and gets {shadowEnd, shadowStart}, because 'B' comes before it
     * and 'C' after it.
     */
    private final void buildLine(int i)
    {
        letterImages[i] = new KImage[texts[i].length() + 2];
        shadowImages[i] = new Object[texts[i].length() + 2];
        KImage letterImagesForLine[] = letterImages[i];
        Object shadowImagesForLine[] = shadowImages[i];
        String s = texts[i];
        letterImagesForLine[0] = letterSpaceImage;
        // The leading pad has only a start shadow, which drawLine paints spaceWidth pixels into
        // the slot.
        shadowImagesForLine[0] = (new KImage[] {
            null, shadowStartImage
        });
        for(int j = 1; j < s.length() + 1; j++)
        {
            char c = s.charAt(j - 1);
            // A space gets a two-element shadow array instead of a single KImage, so the painters
            // can draw an end shadow and a start shadow in one slot.
            if(c == ' ')
            {
                letterImagesForLine[j] = letterSpaceImage;
                KImage spaceShadows[] = new KImage[2];
                // The end shadow is added only when the previous slot is a real letter; j > 1
                // skips the leading pad, so a line that starts with a space gets neither shadow
                // for that space.
                if(j > 1 && !letterImagesForLine[j - 1].equals(letterSpaceImage))
                    spaceShadows[0] = shadowEndImage;
                // s.charAt(j) is the next character, because slot j maps to charAt(j-1); no start
                // shadow follows the last character or comes before another space.
                if(j > 1 && s.length() > j && s.charAt(j) != ' ')
                    spaceShadows[1] = shadowStartImage;
                shadowImagesForLine[j] = spaceShadows;
                continue;
            }
            letterImagesForLine[j] = loadImage(letterImagePrefix + (int)c + gifExtension);
            shadowImagesForLine[j] = loadImage(shadowImagePrefix + (int)c + pngExtension);
        }

        // The trailing pad closes the last run of letters with an end shadow at its left edge.
        letterImagesForLine[s.length() + 1] = letterSpaceImage;
        shadowImagesForLine[s.length() + 1] = (new KImage[] {
            shadowEndImage, null
        });
        lineCount++;
    }

    /**
     * Picks one phase per call by comparing now() with the boundaries from the latest phase back
     * to the earliest, so each branch needs only a lower bound. With one line and startNanos taken
     * as the moment of construction (finishNanos = start + 22s): fade 0–2s, walk in 2–7s, turn
     * 7–9s, hammer 9–12s, still 12–15s, turn 15–17s, walk off 17–22s, closing fade 22–24s.
     */
    public boolean paintFrame(Graphics g, int x, int y, int w, int h, ImageObserver target)
    {
        // It returns true at once, drawing nothing, when the frame is gone or shows another
        // channel.
        if(this.frame == null || !this.frame.getChannelName().equals(channelName))
            return true;
        long currentNanos = now();
        if(currentNanos > finishNanos)
        {
            // The overlay is painted first and the letters on top, so the fading text is not
            // darkened by it.
            drawFadeOut(g, w, h);
            drawFadingLetters(g, w, h, target);
        } else
        if(currentNanos > finishNanos - walkInNanos)
        {
            drawDimmed(g, w, h);
            drawWalkIn(g, w, h, target);
            // From the still phase on, all three lines are drawn; drawLine returns early for a
            // line that was not built.
            drawLine(g, w, h, target, 0);
            drawLine(g, w, h, target, 1);
            drawLine(g, w, h, target, 2);
        } else
        if(currentNanos > finishNanos - walkInNanos - turnNanos)
        {
            drawDimmed(g, w, h);
            drawTurnSide(g, w, h, target);
            drawLine(g, w, h, target, 0);
            drawLine(g, w, h, target, 1);
            drawLine(g, w, h, target, 2);
        } else
        if(currentNanos > finishNanos - walkInNanos - turnNanos - rowNanos)
        {
            drawDimmed(g, w, h);
            drawSmileyStill(g, w, h, target);
            drawLine(g, w, h, target, 0);
            drawLine(g, w, h, target, 1);
            drawLine(g, w, h, target, 2);
        } else
        if(currentNanos > startNanos + hammerNanos + walkInNanos + turnNanos)
            drawHammerStage(g, w, h, target, currentNanos);
        else
        if(currentNanos > startNanos + hammerNanos + walkInNanos)
        {
            drawDimmed(g, w, h);
            drawTurnFront(g, w, h, target);
        } else
        if(currentNanos > startNanos + hammerNanos)
        {
            drawDimmed(g, w, h);
            drawWalkAway(g, w, h, target);
        } else
        {
            drawShadowFade(g, w, h);
        }
        // The result stays false through the closing fade and turns true hammerNanos after
        // finishNanos.
        return currentNanos > finishNanos + hammerNanos;
    }

    private final void drawShadowFade(Graphics g, int w, int h)
    {
        // progress takes its duration in milliseconds, so the nanosecond constant is divided by
        // nanosPerMilli, giving 2000 here.
        float f = progress(startNanos, (int)(hammerNanos / nanosPerMilli));
        // The fade-in ends at dimAlpha, the same darkness every dimmed phase uses.
        fillWithAlpha(g, w, h, Color.black, dimAlpha * f);
    }

    private final void drawDimmed(Graphics g, int w, int h)
    {
        fillWithAlpha(g, w, h, Color.black, dimAlpha);
    }

    /**
     * Mirrors the opening fade: it starts at finishNanos and lowers the black overlay from
     * dimAlpha towards 0 over the same 2000 ms that drawFadingLetters uses.
     */
    private final void drawFadeOut(Graphics g, int w, int h)
    {
        float f = progress(finishNanos, (int)(hammerNanos / nanosPerMilli));
        fillWithAlpha(g, w, h, Color.black, dimAlpha * (1.0F - f));
    }

    private final void drawFlash(Graphics g, int w, int h, long mStartNanos)
    {
        // White overlay for the first 0.2s after the strike, in two 0.1s pieces that each restart
        // progress. After that it falls back to the normal dim.
        if(now() > mStartNanos + 0.2D * (double)secondNanos)
            drawDimmed(g, w, h);
        else
        if(now() > mStartNanos + 0.1D * (double)secondNanos)
        {
            float f1 = progress((long)(mStartNanos + 0.1D * (double)secondNanos), (int)(0.1D * (double)secondNanos / nanosPerMilli));
            // Alpha climbs from 0.4 to 0.7 in each 0.1s half, so the white drops back to 0.4 at
            // the 0.1s mark.
            fillWithAlpha(g, w, h, Color.white, 0.4F + 0.3F * f1);
        } else
        {
            float f = progress(mStartNanos, (int)(0.1D * (double)secondNanos / nanosPerMilli));
            fillWithAlpha(g, w, h, Color.white, 0.4F + 0.3F * f);
        }
    }

    /**
     * Paints a full w×h rectangle in the given color and alpha, then restores the caller's color
     * and alpha so later draws in the same paint are unaffected.
     */
    private final void fillWithAlpha(Graphics g2, int w, int h, Color color, float alpha)
    {
        Color oldColor = g2.getColor();
        float oldAlpha = GraphicsAlpha.getAlpha(g2);
        GraphicsAlpha.setAlpha(g2, alpha);
        g2.setColor(color);
        g2.fillRect(0, 0, w, h);
        g2.setColor(oldColor);
        GraphicsAlpha.setAlpha(g2, oldAlpha);
    }

    /**
     * Holds the hammer sprite centred on w/2 and 75% down the height; the spotlight's top edge
     * sits 5 px above the figure's mid-height.
     */
    private final void drawSmileyStill(Graphics g2, int w, int h, ImageObserver target)
    {
        int centreX = (int)((double)w / 2D);
        int smileyY = (int)(0.75D * (double)h);
        registerImage(spotlightImage.getImage());
        spotlightImage.paint(g2, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
        registerImage(hammerSprite.getImage());
        hammerSprite.draw(g2, centreX - walkImage.getWidth(target) / 2, smileyY, centreX - walkImage.getWidth(target) / 2, smileyY, target);
    }

    /**
     * Runs one of three near-identical blocks chosen by hammerCount, each split at the row's
     * strike time (row start + dropDelayNanos) and its end (row start + rowNanos). Before the
     * strike it shows the finished rows; after it, the flash and the falling row through
     * drawLineStrike; past the end, the row at rest, and hammerCount moves on if another line
     * exists. Example: row 1 starts 12s after startNanos, strikes at 12.8s and ends at 15s.
     */
    private final void drawHammerStage(Graphics g, int w, int h, ImageObserver target, long currentNanos)
    {
        int centreX = (int)((double)w / 2D);
        int smileyY = (int)(0.75D * (double)h);
        if(hammerCount == 0)
        {
            if(currentNanos > startNanos + hammerNanos + walkInNanos + turnNanos + rowNanos)
            {
                drawDimmed(g, w, h);
                registerImage(spotlightImage.getImage());
                spotlightImage.paint(g, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
                registerImage(hammerSprite.getImage());
                hammerSprite.draw(g, centreX - walkImage.getWidth(target) / 2, smileyY, centreX - walkImage.getWidth(target) / 2, smileyY, target);
                drawLine(g, w, h, target, 0);
                if(lineCount > 1)
                {
                    // The new sprite comes from a fresh copy of the hammer-down image. Resetting
                    // the flags and dropStartNanos lets the next row play its sounds and time its
                    // landing anew; this happens on the first paint past the row's end.
                    hammerSprite = new AnimatedImage(2, hammerSprite.getBaseImage(), loadImage(smileyHammerDownImagePath).copy());
                    hammerCount++;
                    hammerSoundPlayed = false;
                    dropSoundPlayed = false;
                    dropStartNanos = 0L;
                }
            } else
            if(currentNanos > startNanos + hammerNanos + walkInNanos + turnNanos + dropDelayNanos)
            {
                // This is row 0's strike time; the flash, the sound, the fall and both shakes all
                // count from it.
                long l = startNanos + hammerNanos + walkInNanos + turnNanos + (long)dropDelayNanos;
                drawFlash(g, w, h, l);
                registerImage(spotlightImage.getImage());
                spotlightImage.paint(g, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
                registerImage(hammerSprite.getImage());
                hammerSprite.draw(g, centreX - walkImage.getWidth(target) / 2, smileyY, centreX - walkImage.getWidth(target) / 2, smileyY, target);
                drawLineStrike(g, w, h, target, l, 0);
            } else
            {
                drawDimmed(g, w, h);
                registerImage(spotlightImage.getImage());
                spotlightImage.paint(g, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
                registerImage(hammerSprite.getImage());
                hammerSprite.draw(g, centreX - walkImage.getWidth(target) / 2, smileyY, centreX - walkImage.getWidth(target) / 2, smileyY, target);
            }
        } else
        if(hammerCount == 1)
        {
            // Row 1 ends two rowNanos after row 0 starts.
            if(currentNanos > startNanos + hammerNanos + walkInNanos + turnNanos + rowNanos + rowNanos)
            {
                drawDimmed(g, w, h);
                drawLine(g, w, h, target, 0);
                drawLine(g, w, h, target, 1);
                registerImage(spotlightImage.getImage());
                spotlightImage.paint(g, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
                registerImage(hammerSprite.getImage());
                hammerSprite.draw(g, centreX - walkImage.getWidth(target) / 2, smileyY, centreX - walkImage.getWidth(target) / 2, smileyY, target);
                // A third row exists only when lineCount is 3.
                if(lineCount > 2)
                {
                    hammerSprite = new AnimatedImage(2, hammerSprite.getBaseImage(), loadImage(smileyHammerDownImagePath).copy());
                    hammerCount++;
                    hammerSoundPlayed = false;
                    dropSoundPlayed = false;
                    dropStartNanos = 0L;
                }
            } else
            if(currentNanos > startNanos + hammerNanos + walkInNanos + turnNanos + rowNanos + dropDelayNanos)
            {
                long l1 = startNanos + hammerNanos + walkInNanos + turnNanos + rowNanos + (long)dropDelayNanos;
                drawFlash(g, w, h, l1);
                drawLine(g, w, h, target, 0);
                registerImage(spotlightImage.getImage());
                spotlightImage.paint(g, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
                registerImage(hammerSprite.getImage());
                hammerSprite.draw(g, centreX - walkImage.getWidth(target) / 2, smileyY, centreX - walkImage.getWidth(target) / 2, smileyY, target);
                drawLineStrike(g, w, h, target, l1, 1);
            } else
            {
                drawDimmed(g, w, h);
                drawLine(g, w, h, target, 0);
                registerImage(spotlightImage.getImage());
                spotlightImage.paint(g, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
                registerImage(hammerSprite.getImage());
                hammerSprite.draw(g, centreX - walkImage.getWidth(target) / 2, smileyY, centreX - walkImage.getWidth(target) / 2, smileyY, target);
            }
        } else
        if(hammerCount == 2)
            if(currentNanos > startNanos + hammerNanos + walkInNanos + turnNanos + rowNanos + rowNanos + rowNanos)
            {
                // Row 2 is the last possible row, so its end branch never changes hammerCount.
                drawDimmed(g, w, h);
                drawLine(g, w, h, target, 0);
                drawLine(g, w, h, target, 1);
                drawLine(g, w, h, target, 2);
                registerImage(spotlightImage.getImage());
                spotlightImage.paint(g, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
                registerImage(hammerSprite.getImage());
                hammerSprite.draw(g, centreX - walkImage.getWidth(target) / 2, smileyY, centreX - walkImage.getWidth(target) / 2, smileyY, target);
            } else
            if(currentNanos > startNanos + hammerNanos + walkInNanos + turnNanos + rowNanos + rowNanos + dropDelayNanos)
            {
                long l2 = startNanos + hammerNanos + walkInNanos + turnNanos + rowNanos + rowNanos + (long)dropDelayNanos;
                drawFlash(g, w, h, l2);
                drawLine(g, w, h, target, 0);
                drawLine(g, w, h, target, 1);
                registerImage(spotlightImage.getImage());
                spotlightImage.paint(g, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
                registerImage(hammerSprite.getImage());
                hammerSprite.draw(g, centreX - walkImage.getWidth(target) / 2, smileyY, centreX - walkImage.getWidth(target) / 2, smileyY, target);
                drawLineStrike(g, w, h, target, l2, 2);
            } else
            {
                drawDimmed(g, w, h);
                drawLine(g, w, h, target, 0);
                drawLine(g, w, h, target, 1);
                registerImage(spotlightImage.getImage());
                spotlightImage.paint(g, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
                registerImage(hammerSprite.getImage());
                hammerSprite.draw(g, centreX - walkImage.getWidth(target) / 2, smileyY, centreX - walkImage.getWidth(target) / 2, smileyY, target);
            }
    }

    /**
     * Letters fade with the same progress as the overlay in drawFadeOut. The caller's alpha is put
     * back after.
     */
    private final void drawFadingLetters(Graphics g2, int w, int h, ImageObserver target)
    {
        float f = progress(finishNanos, (int)(hammerNanos / nanosPerMilli));
        float oldAlpha = GraphicsAlpha.getAlpha(g2);
        GraphicsAlpha.setAlpha(g2, 1.0F - f);
        drawLine(g2, w, h, target, 0);
        drawLine(g2, w, h, target, 1);
        drawLine(g2, w, h, target, 2);
        GraphicsAlpha.setAlpha(g2, oldAlpha);
    }

    /**
     * Paints one built line at rest: each slot's shadows first, then the letter on top at the same
     * x. x advances only by each letter's scaled width, so shadows take up no room, and the whole
     * line is centred on w/2 after scaling.
     */
    private final void drawLine(Graphics g2, int w, int h, ImageObserver target, int line)
    {
        if(letterImages[line] == null)
            return;
        // Row is picked by lineCount - 1 and column by line index, as a fraction of height. The
        // built lines are 0..lineCount-1, so the 0.0 columns are never reached.
        int y = (int)((double)h * rowScales[lineCount - 1][line]);
        double totalWidth = 0.0D;
        for(KImage image : letterImages[line])
            if(image != null)
                totalWidth += image.getWidth(target);

        // shrink in 5% steps (down to half size) until the line fits
        double scale = 1.0D;
        double scaledWidth = totalWidth;
        if(scaledWidth > (double)w)
        {
            // Example: a 1000 px line in an 800 px panel steps through 0.95, 0.9 and 0.85 and
            // stops near 0.8; a line still too wide at about half size is drawn at that size
            // anyway.
            while(scaledWidth > (double)w && scale > 0.5D)
            {
                scale -= 0.05D;
                scaledWidth = totalWidth * scale;
            }

        }
        // Centring uses the unscaled total times scale, which matches the scaled currentX steps
        // below.
        double x = ((double)w / 2D - (totalWidth * scale) / 2D);
        int currentX = 0;
        for(int i = 0; i < letterImages[line].length; i++)
        {
            Object obj = shadowImages[line][i];
            if(obj != null && (obj instanceof KImage))
            {
                KImage shadow = (KImage)obj;
                registerImage(shadow.getImage());
                shadow.paint(g2, (int)x + currentX, y, (int)((double)shadow.getWidth(target) * scale), (int)((double)shadow.getHeight(target) * scale), target);
            } else
            if(obj != null)
            {
                KImage shadowParts[] = (KImage[])obj;
                for(int n = 0; n < shadowParts.length; n++)
                {
                    KImage shadow = shadowParts[n];
                    if(shadow != null)
                    {
                        int offset = 0;
                        // A space slot's start shadow sits spaceWidth px into the slot, unscaled,
                        // and its end shadow at the slot's left edge.
                        if(n == 1)
                            offset = spaceWidth;
                        registerImage(shadow.getImage());
                        shadow.paint(g2, (int)x + currentX + offset, y, (int)((double)shadow.getWidth(target) * scale), (int)((double)shadow.getHeight(target) * scale), target);
                    }
                }

            }
            KImage letter = letterImages[line][i];
            if(letter != null)
            {
                registerImage(letter.getImage());
                letter.paint(g2, (int)x + currentX, y, (int)((double)letter.getWidth(target) * scale), (int)((double)letter.getHeight(target) * scale), target);
                // currentX is truncated to an int after each letter, so rounding adds up along a
                // long line.
                currentX = (int)((double)currentX + (double)letter.getWidth(target) * scale);
            }
        }

    }

    /**
     * Called on every paint of the strike branch: it plays the hammer sound once, runs the strike
     * shake, then draws the falling row.
     */
    private final void drawLineStrike(Graphics g, int w, int h, ImageObserver target, long mStartNanos, int line)
    {
        // Both progress ranges and the once-only sound are timed from the strike time mStartNanos.
        float f1 = progress(mStartNanos, (int)(1L * secondNanos / nanosPerMilli));
        float f = f1 > 1.0F ? 1.0F : f1;
        if(!hammerSoundPlayed)
        {
            hammerSoundPlayed = true;
            hammerSound.play();
        }
        shakeWindow(mStartNanos);
        drawDroppingLine(g, w, h, target, line, mStartNanos, f);
    }

    /**
     * The ten 50 ms windows apply 10, 3, 2, -2, -3, -10, -3, -2, 2, 3 px in order, which sum to 0,
     * so the frame ends where it began only if every window gets a paint. A window with no paint
     * loses its step. Keys 0-9 are never cleared here; shakeWindowOnLanding clears the whole set.
     */
    private final void shakeWindow(long l)
    {
        long currentNanos = now();
        // Runs only in the first 0.5s after the strike, also after the line lands. Each 50ms
        // window applies its shift once, using keys 0-9.
        if(currentNanos <= l + 500000000L)
        {
            if(currentNanos > l + 450000000L)
                shiftFrame(3, 9);
            else
            if(currentNanos > l + 400000000L)
                shiftFrame(2, 8);
            else
            if(currentNanos > l + 350000000L)
                shiftFrame(-2, 7);
            else
            if(currentNanos > l + 300000000L)
                shiftFrame(-3, 6);
            else
            if(currentNanos > l + 250000000L)
                shiftFrame(-10, 5);
            else
            if(currentNanos > l + 200000000L)
                shiftFrame(-3, 4);
            else
            if(currentNanos > l + 150000000L)
                shiftFrame(-2, 3);
            else
            if(currentNanos > l + 100000000L)
                shiftFrame(2, 2);
            else
            if(currentNanos > l + 50000000L)
                shiftFrame(3, 1);
            else
            if(currentNanos > l)
                shiftFrame(10, 0);
        }
    }

    /**
     * Times the landing shake from dropStartNanos: steps of 10, 5, -10, -5, -5, 5, 3, -3, -1, 1 px
     * with keys 10-19, which also sum to 0. Past 0.5s every call clears shakenSteps, which also
     * frees keys 0-9 for the next row. The landing comes after the strike, so by then the strike
     * shake's 0.5s is over and is not replayed.
     */
    private final void shakeWindowOnLanding(long startNanos)
    {
        long nanos = now();
        if(nanos > startNanos + 500000000L)
            shakenSteps.clear();
        else
        if(nanos > startNanos + 450000000L)
            shiftFrame(1, 19);
        else
        if(nanos > startNanos + 400000000L)
            shiftFrame(-1, 18);
        else
        if(nanos > startNanos + 350000000L)
            shiftFrame(-3, 17);
        else
        if(nanos > startNanos + 300000000L)
            shiftFrame(3, 16);
        else
        if(nanos > startNanos + 250000000L)
            shiftFrame(5, 15);
        else
        if(nanos > startNanos + 200000000L)
            shiftFrame(-5, 14);
        else
        if(nanos > startNanos + 150000000L)
            shiftFrame(-5, 13);
        else
        if(nanos > startNanos + 100000000L)
            shiftFrame(-10, 12);
        else
        if(nanos > startNanos + 50000000L)
            shiftFrame(5, 11);
        else
        if(nanos > startNanos)
            shiftFrame(10, 10);
    }

    /**
     * Draws a row during its fall: letters drop from the top while the shadows grow in place at
     * the row's final y. The fall is about 0.6 px per elapsedMillis unit, capped at y; reaching y
     * counts as the landing, which starts the landing shake and plays the drop sound once.
     * Example: h = 600 with one line gives y = 240, reached when elapsedMillis is about 400.
     */
    private final void drawDroppingLine(Graphics g, int w, int h, ImageObserver target, int line, long mStartNanos, float f1)
    {
        Graphics2D g2 = (Graphics2D)g;
        AffineTransform old = g2.getTransform();
        // Shadow opacity ramps over the first 0.5s after the strike.
        float f = progress(mStartNanos, (int)(0.5D * (double)secondNanos / nanosPerMilli));
        int y = (int)((double)h * rowScales[lineCount - 1][line]);
        double elapsedMs = elapsedMillis(mStartNanos);
        int dropY = (int)(0.001667D * Math.sqrt(elapsedMs) + 0.6D * elapsedMs);
        int currentY = dropY <= y ? dropY : y;
        float oldAlpha = GraphicsAlpha.getAlpha(g);
        double totalWidth = 0.0D;
        for(KImage image : letterImages[line])
            if(image != null)
                totalWidth += image.getWidth(target);

        double scale = 1.0D;
        double scaledWidth = totalWidth;
        if(scaledWidth > (double)w)
            while(scaledWidth > (double)w && scale > 0.5D)
            {
                scale -= 0.05D;
                scaledWidth = totalWidth * scale;
            }
        totalWidth = totalWidth * scale;
        if(currentY >= y)
        {
            // dropStartNanos stays 0 until the first paint at or past y, so the landing shake is
            // timed from that paint, not from the computed landing moment.
            if(dropStartNanos == 0L)
                dropStartNanos = now();
            shakeWindowOnLanding(dropStartNanos);
            if(!dropSoundPlayed)
            {
                dropSoundPlayed = true;
                stoneDropSound.play();
            }
        }
        double x = (double)w / 2D - totalWidth / 2D;
        int currentX = 0;
        // This factor equals currentY / y, which is 0 at the top and 1 at rest. dropScale grows
        // the shadows from half to full size, and xOffset keeps them centred: with w = 800 and a
        // scaled width of 400, the shadows span 300–500 at the top and 200–600 on landing.
        double heightFactor = 1.0D - ((double)y - (double)currentY) / (double)y;
        double dropScale = 0.5D + 0.5D * heightFactor;
        double xOffset = ((double)w / 2D - totalWidth / 2D / 2D) - (totalWidth / 2D / 2D) * heightFactor;
        for(int i = 0; i < letterImages[line].length; i++)
        {
            // Transform and alpha are set per slot and undone before the letter, so only shadows
            // are scaled, placed at the row's final y and faded. currentX is multiplied by
            // dropScale too, so the shadow spacing shrinks with it.
            g2.translate(xOffset, y);
            g2.scale(dropScale, dropScale);
            GraphicsAlpha.setAlpha(g, f);
            Object obj = shadowImages[line][i];
            if(obj != null && (obj instanceof KImage))
            {
                KImage shadow = (KImage)obj;
                registerImage(shadow.getImage());
                shadow.paint(g, currentX, 0, (int)((double)shadow.getWidth(target) * scale), (int)((double)shadow.getHeight(target) * scale), target);
            } else
            if(obj != null)
            {
                KImage shadowParts[] = (KImage[])obj;
                for(int l = 0; l < shadowParts.length; l++)
                {
                    KImage shadow = shadowParts[l];
                    if(shadow != null)
                    {
                        int offset = 0;
                        if(l == 1)
                            offset = spaceWidth;
                        registerImage(shadow.getImage());
                        shadow.paint(g, currentX + offset, 0, (int)((double)shadow.getWidth(target) * scale), (int)((double)shadow.getHeight(target) * scale), target);
                    }
                }

            }
            g2.setTransform(old);
            GraphicsAlpha.setAlpha(g, oldAlpha);
            KImage letter = letterImages[line][i];
            if(letter != null)
            {
                registerImage(letter.getImage());
                // Letters ignore dropScale: they are drawn at full line scale at the falling
                // currentY and centred by x.
                letter.paint(g, (int)x + currentX, currentY, (int)((double)letter.getWidth(target) * scale), (int)((double)letter.getHeight(target) * scale), target);
                currentX = (int)((double)currentX + (double)letter.getWidth(target) * scale);
            }
        }

    }

    /**
     * Walks the figure from the centre off the right edge: over walkInNanos, starting at
     * finishNanos - walkInNanos, its centre moves from w/2 to w plus its own width. Example: w =
     * 800 and a 32 px figure end with the image's left edge at 816.
     */
    private final void drawWalkIn(Graphics g2, int w, int h, ImageObserver target)
    {
        float f = progress(finishNanos - walkInNanos, (int)(walkInNanos / nanosPerMilli));
        int centreX = (int)((double)w / 2D + ((double)w / 2D + (double)walkImage.getWidth(target)) * (double)f);
        int smileyY = (int)(0.75D * (double)h);
        registerImage(spotlightImage.getImage());
        spotlightImage.paint(g2, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
        registerImage(walkImage.getImage());
        walkImage.paint(g2, centreX - walkImage.getWidth(target) / 2, smileyY, target);
    }

    /**
     * Shows the side-turn pose at the centre spot between the still pose and the walk off.
     */
    private final void drawTurnSide(Graphics g2, int w, int h, ImageObserver target)
    {
        int centreX = (int)((double)w / 2D);
        int smileyY = (int)(0.75D * (double)h);
        registerImage(spotlightImage.getImage());
        spotlightImage.paint(g2, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
        registerImage(turnSideSprite.getImage());
        turnSideSprite.draw(g2, centreX - walkImage.getWidth(target) / 2, smileyY, centreX - walkImage.getWidth(target) / 2, smileyY, target);
    }

    /**
     * Shows the front-turn pose at the centre spot between the walk in and the hammering.
     */
    private final void drawTurnFront(Graphics g2, int w, int h, ImageObserver target)
    {
        int centreX = (int)((double)w / 2D);
        int smileyY = (int)(0.75D * (double)h);
        registerImage(spotlightImage.getImage());
        spotlightImage.paint(g2, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
        registerImage(turnFrontSprite.getImage());
        turnFrontSprite.draw(g2, centreX - walkImage.getWidth(target) / 2, smileyY, centreX - walkImage.getWidth(target) / 2, smileyY, target);
    }

    /**
     * Walks the figure in from the left: starting hammerNanos after startNanos, its centre goes
     * from x = 0 to w/2 over walkInNanos, ending where the turn and hammer poses are drawn.
     */
    private final void drawWalkAway(Graphics g2, int w, int h, ImageObserver target)
    {
        float f = progress(startNanos + hammerNanos, (int)(walkInNanos / nanosPerMilli));
        int centreX = (int)(((double)w / 2D) * (double)f);
        int smileyY = (int)(0.75D * (double)h);
        registerImage(spotlightImage.getImage());
        spotlightImage.paint(g2, centreX - spotlightImage.getWidth(target) / 2, smileyY + walkImage.getHeight(target) / 2 - 5, target);
        registerImage(walkImage.getImage());
        walkImage.paint(g2, centreX - walkImage.getWidth(target) / 2, smileyY, target);
    }

    /**
     * Moves the top-level Frame vertically by y pixels and keeps its x; keyCode names the shake
     * step.
     */
    private final void shiftFrame(int y, int keyCode)
    {
        // Each key moves the window only once, however often paintFrame runs within its window. The key
        // is recorded even when the top parent is not a Frame.
        if(!shakenSteps.contains(keyCode))
        {
            Container parent = GroupChat.getTopParent(textPanel);
            if(parent instanceof Frame)
            {
                Frame f = (Frame)parent;
                f.setLocation(f.getX(), f.getY() + y);
            }
            shakenSteps.add(keyCode);
        }
    }

    public String getName()
    {
        return "Stonehenge";
    }

    public boolean isDetachedFromText()
    {
        return true;
    }

    public int getHeight()
    {
        return 0;
    }

    public int getWidth()
    {
        return 0;
    }

    /**
     * The method is empty; every draw happens in paintFrame.
     */
    public void paintOverlay(Graphics g, int w, int h, ImageObserver obs)
    {
    }

    /**
     * The method is empty, so it resets no state and stops no sound.
     */
    public void kill()
    {
    }

    static 
    {
        secondNanos = 1000000000L;
        walkNanos = 16L * secondNanos;
        walkInNanos = 5L * secondNanos;
        turnNanos = 2L * secondNanos;
        hammerNanos = 2L * secondNanos;
        rowNanos = 3L * secondNanos;
        dropDelayNanos = 0.8D * (double)secondNanos;
        rowScales = (new double[][] {
            new double[] {
                0.4D, 0.0D, 0.0D
            }, new double[] {
                0.5D, 0.3D, 0.0D
            }, new double[] {
                0.5D, 0.35D, 0.2D
            }
        });
    }
}
