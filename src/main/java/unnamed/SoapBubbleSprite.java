package unnamed;

import ani.handler.EventInterceptor;

import base.GroupFrame;
import base.KImage;
import base.TextPanel;
import base.module.Server;
import base.smileyfeatures.TextPanelSpriteBubble$ArrayOutOfBoundsException;

import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Random;

/**
 * Animated soap-bubble overlay sprite for the chat text panel.
 *
 * <p>Spawns a set of randomly-sized bubbles plus one or two labelled bubbles
 * and routes mouse interaction (clicks popping a bubble, hovering a cursor
 * change) through the {@link EventInterceptor} API.</p>
 */
public class SoapBubbleSprite extends TimeUtils implements EventInterceptor {
    /** Number of nanoseconds in one second of system time. */
    private static final long NANOS_PER_SECOND = 1_000_000_000L;

    /** One million; divides nanoseconds down to milliseconds. */
    private static final long NANOS_PER_MILLI = 1_000_000L;

    /** How long the sprite lives before it removes itself. */
    private static final long LIFETIME = 40 * NANOS_PER_SECOND;

    /** Total pop animation duration in nanoseconds. */
    private static final double POP_DURATION_NANOS = 0.1 * NANOS_PER_SECOND;

    /** Pop animation duration converted to milliseconds for burst frame lookup. */
    private static final int POP_DURATION_MILLIS = (int) (POP_DURATION_NANOS / NANOS_PER_MILLI);

    /** Path of the static font ttf asset. */
    private static final String FONT_PATH = "fonts/Miniver-Regular.ttf";

    /** Image of a plain bubble. */
    private static final String BUBBLE_IMAGE_PATH = "features/soapbubbles/bubble_01.png";

    /** Name prefix of the burst frames; the frame number and ".png" are appended. */
    private static final String BURST_IMAGE_PREFIX = "features/soapbubbles/bubble-burst_0";

    /**
     * The bubble image shared by every spawned bubble.
     * Loaded once by the constructor and handed to {@link Bubble} instances.
     */
    private KImage bubbleImage;

    /** Path of the pop sound. */
    private static final String POP_SOUND_PATH = "pics/features/soapbubbles/popbubble_001.mp";

    /** The parent text panel — registers the event interceptor and owns the mouse cursor. */
    private TextPanel panel;

    /** Parent frame used for the channel-name check in {@link #paintFrame}. */
    private GroupFrame frame;

    /** Channel name of the frame at creation time, compared on every paint. */
    private String channelName;

    /** Computed timestamp at which the sprite should end. */
    private long endTime;

    /** Random source for bubble sizes, positions and timing. */
    private Random random;

    /** After this instant popped or escaped bubbles are no longer respawned. */
    private long fadeStart;

    /** Number of free-floating bubbles spawned at intervals. */
    private static final int BUBBLE_COUNT = 10;

    /** Default time a bubble takes to rise from the bottom of the panel to the top. */
    private static final long RISE_TIME_NANOS = 13 * NANOS_PER_SECOND;

    /** Pixel size of the labelled bubbles. */
    private static final int TEXT_BUBBLE_WIDTH = 273;

    /**
     * Size tables for the free-floating bubbles. Each holds two
     * {@code {minPx, rangePx}} pairs, one of which is picked at random, so a
     * roll yields {@code minPx + random(rangePx)}. The small table is used
     * when {@code random(10) < 7}, the large one otherwise.
     */
    private static final int[] SMALL_SIZE_RANGES={40,15,90,15};
    private static final int[] LARGE_SIZE_RANGES={160,15,210,15};

    /** Panel height (in pixels) below which the bubbles are scaled down. */
    private static final double PANEL_HEIGHT = 500.0;

    /** Minimum scale applied for small panels. */
    private static final double MIN_SCALE = 0.5;

    /** Identity scale used when the panel is at least {@link #PANEL_HEIGHT} tall. */
    private static final double IDENTITY_SCALE = 1.0;

    private static final int DEFAULT_SLOT = 4;

    /** Font size at which {@link #fitText} stops growing the label. */
    private static final int MAX_FONT_SIZE = 40;

    /** Height of the cached label image. */
    private static final int TEXT_HEIGHT = 100;

    /** The bubbles currently in flight (free-floating + the text bubbles). */
    private ArrayList<Bubble> bubbles;
    /** Last panel width passed to {@link #paintFrame}. */
    private int panelWidth;
    /** Last effective panel height used for bubble layout. */
    private int layoutHeight=0;
    /** Sound played when a bubble is popped. */
    private final AudioClip popSound;
    /** The current proportional zoom factor applied to the bubbles. */
    private double scale=IDENTITY_SCALE;
    /** The three burst frames played on pop. */
    private KImage[] burstFrames;

    /**
     * Creates a new soap-bubble sprite.
     *
     * @param serverInfo client configuration / networking object
     * @param args       arguments hashtable — contains {@code "starter"} (name
     *                   shown on the first labelled bubble) and optionally
     *                   {@code "target"} (name shown on a second labelled bubble)
     * @param panel      the parent text panel to route mouse interaction through
     * @param frame      the frame whose channel the sprite belongs to
     */
    public SoapBubbleSprite(Server serverInfo, Hashtable args, TextPanel panel, final GroupFrame frame) {
        super(serverInfo, args, 2000);
        this.panel = panel;
        this.frame = frame;
        channelName = frame.getChannelName();

        // respawning stops a full rise plus two seconds before the end
        endTime = now() + LIFETIME;
        // fadeStart is 40 - 13 - 2 = 25 s after creation. A bubble respawned just before it still
        // has 15 s, more than any rise duration.
        fadeStart = endTime - RISE_TIME_NANOS - 2L * NANOS_PER_SECOND;

        this.bubbleImage = loadImage(BUBBLE_IMAGE_PATH, null);

        // Frames are kept in file order 1, 2, 3, the order the burst plays them.
        burstFrames = new KImage[]{loadImage(BURST_IMAGE_PREFIX + 1 + ".png", null), loadImage(BURST_IMAGE_PREFIX + 2 + ".png", null), loadImage(BURST_IMAGE_PREFIX + 3 + ".png", null)};
        popSound = serverInfo.getDiscreteSound(POP_SOUND_PATH);

        random = new Random();
        bubbles = new ArrayList<Bubble>();
        long startDelay = 0L;
        // Delays accumulate, so the tenth bubble starts between 2.7 and 11.7 s after creation.
        for (int i = 0; i < BUBBLE_COUNT; i++) {
            // sizeMode picks one pair: index sizeMode << 1 is the minimum, the next entry the
            // range. Diameters come out as 40-54 or 90-104 px when small and 160-174 or 210-224 px
            // when large.
            int sizeMode = random.nextInt(2);
            int size;
            if (random.nextInt(10) < 7)
                size = SMALL_SIZE_RANGES[sizeMode << 1] + random.nextInt(SMALL_SIZE_RANGES[(sizeMode << 1) + 1]);
            else
                size = LARGE_SIZE_RANGES[sizeMode << 1] + random.nextInt(LARGE_SIZE_RANGES[(sizeMode << 1) + 1]);
            bubbles.add(new Bubble(bubbleImage, startDelay, size, null, 0.0));
            // next bubble starts 0.3-1.3 s later
            startDelay = (long) (startDelay + (random.nextDouble() + 0.3) * NANOS_PER_SECOND);
        }

        // labelled bubble for the starter after 3-7 s, and one for the target after 4-5 s
        String targetName = (String) args.get("target");
        // Position ratio 0.4 when alone, 0.2 beside the target bubble at 0.5. A nonzero ratio
        // skips random placement. Without "starter" the text is null and this acts as a plain
        // 273-pixel bubble: clickable, respawned, with a shortened rise.
        bubbles.add(new Bubble(bubbleImage, (random.nextInt(5) + 3) * NANOS_PER_SECOND, TEXT_BUBBLE_WIDTH, (String) args.get("starter"), targetName == null ? 0.4 : 0.2));
        if (targetName != null) {
            // nextInt(2) + 4 gives a delay of 4 or 5 s.
            bubbles.add(new Bubble(bubbleImage, (random.nextInt(2) + 4) * NANOS_PER_SECOND, TEXT_BUBBLE_WIDTH, targetName, 0.5));
        }
        // Registered last because shouldDispatchEvent walks bubbles, which must already be filled.
        this.panel.getEventDelegator().addEventInterceptor(this);
    }

    // -- sprite-specific logic ------------------------------------------------

    /**
     * Recursively grows the font size until the label, drawn with sizes that
     * rise towards the middle and fall again, would be wider than 223 pixels.
     * Returns the last fitting font size and its label width.
     */
    private final int[] fitText(Graphics2D gfx, String str, int currentFontSize, int maxWidth) {
        int newFontSize = currentFontSize + 1;
        // Sizes stop at 39. Starting from 3, as drawBubble does, that is at most 37 calls. An
        // empty label never gets wider than 0, so it ends here with {39, 0}.
        if (newFontSize >= MAX_FONT_SIZE)
            return new int[]{currentFontSize, maxWidth};
        int peakSize = newFontSize << 1;
        double halfLength = str.length() / 2.0;
        // The peak is twice the size, so the per-character step is the size divided by half the
        // label length. A six-character label at size 10 has step 10 / 3 and is measured at 10,
        // 13, 16, 13, 10, 7.
        double sizeDelta = (peakSize - newFontSize) / halfLength;

        char[] chars = str.toCharArray();
        int width = 0;
        for (int i = 0; i < chars.length; i++) {
            width += gfx.getFontMetrics(super.server.getFont(FONT_PATH, true, false, newFontSize)).charWidth(chars[i]);
            newFontSize = (int) Math.round(i < halfLength - 1.0 ? newFontSize + sizeDelta : newFontSize - sizeDelta);
        }
        // Too wide: the previous size is returned with the width measured at it. Only when the
        // first size tried already overflows (maxWidth still 0) is the overflowing width returned.
        if (width > 223)
            return new int[]{currentFontSize, maxWidth == 0 ? width : maxWidth};
        // The width just measured becomes maxWidth, so it is what gets returned if the next size
        // overflows.
        return fitText(gfx, str, currentFontSize + 1, width);
    }
    // -- soap-bubble paint pass ------------------------------------------------

    /**
     * Draws a label centred in a bubble. The label is rendered once, character
     * by character with font sizes growing towards the middle and shrinking
     * again, into a cached image that is blitted on later calls.
     */
    public void drawLabel(Graphics2D gfx, int labelFontSize, int bubbleSize, int labelWidth, String label, ImageObserver observer) {
        try {
            Font saveFont = gfx.getFont();
            int currentFontSize = labelFontSize;
            double peakSize = labelFontSize * 2.0;
            double halfLength = label.length() / 2.0;
            double sizeDelta = (peakSize - labelFontSize) / halfLength; // font size change per char
            Font labelFont = super.server.getFont(FONT_PATH, true, false, 15);
            // The label is appended to this key, which holds no font size. Once an entry exists,
            // later calls blit it whatever labelFontSize they pass.
            String cacheKey = ("bubble" + labelFont.getName() + channelName);

            final double labelX = bubbleSize / 2.0 - labelWidth / 2.0;
            final double labelY = bubbleSize / 2.8;
            ImageCache.CachedImage cached = ImageCache.get(cacheKey + label);
            if (cached == null) {
                // The buffer is the label width plus 20 pixels wide and TEXT_HEIGHT tall, leaving
                // room for the 5-pixel left margin used below.
                ImageCache.CachedImage created = ImageCache.create(cacheKey + label, labelWidth + 20, TEXT_HEIGHT);
                Graphics gfxBuf = created.getGraphics();
                char[] chars = label.toCharArray();
                int xPos = 0;
                double yOffset = 0.0;
                for (int i = 0; i < chars.length; i++) {
                    Font tempFont = super.server.getFont(FONT_PATH, true, false, currentFontSize);
                    gfxBuf.setFont(tempFont);
                    drawOutlinedText(gfxBuf, 5 + xPos, (int) (60.0 + yOffset), String.valueOf(chars[i]));
                    xPos += gfxBuf.getFontMetrics(tempFont).charWidth(chars[i]);
                    final int lastFontSize = currentFontSize;
                    // Must follow the same size sequence as fitText, or the cached image would not
                    // have the width used to centre it.
                    currentFontSize = (int) Math.round(i < halfLength - 1.0 ? currentFontSize + sizeDelta : currentFontSize - sizeDelta);
                    // The baseline drops by a third of each size increase and rises back on
                    // decreases. A six-letter label at size 10 gets sizes 10, 13, 16, 13, 10, 7
                    // and baselines 60, 61, 62, 61, 60, 60.
                    double baselineStep = (currentFontSize - lastFontSize) / 3.0;
                    double previousOffset = yOffset;
                    // the baseline never rises above its starting position
                    yOffset = previousOffset + (previousOffset <= 0.0 && baselineStep < 0.0 ? 0.0 : baselineStep);
                }
                // The 5 subtracted undoes the buffer's left margin. A 273-pixel bubble with a
                // 200-pixel label is blitted at x = 36 - 5 = 31, y = 273 / 2.8, truncated to 97.
                gfx.drawImage(created.getImage(), (int) labelX - 5, (int) labelY, observer);
            } else {
                gfx.drawImage(cached.getImage(), (int) labelX - 5, (int) labelY, observer);
            }
            gfx.setFont(saveFont);
        } catch (TextPanelSpriteBubble$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Draws a string with a dark translucent outline, then overlays it with
     * a white fill.
     */
    private final void drawOutlinedText(Graphics gfx, int x, int y, String s) {
        try {
            TextEffects.drawText(gfx, x, y, s, 3, new Color[]{new Color(0, 0, 0, 225), new Color(0, 0, 0, 20)});
            TextEffects.drawText(gfx, x, y, s, 0, new Color[]{Color.white, Color.white});
        } catch (TextPanelSpriteBubble$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Picks a random horizontal offset ratio for a free-floating bubble.
     * Bubbles wider than 160 pixels are shifted left by 0.15; smaller ones by
     * 0.1, with a fresh random ratio whenever that would go below zero.
     */
    private final double pickRandomOffset(int bubbleWidth) {
        try {
            double ratio = random.nextDouble();
            // Large bubbles get ratios from -0.15 to 0.85, so they can start partly past the left
            // edge. Small ones never go below 0 and may reach nearly 1.
            if (bubbleWidth > 160) {
                ratio -= 0.15;
            } else {
                ratio -= 0.1;
                if (ratio < 0.0)
                    ratio = random.nextDouble();
            }
            return ratio;
        } catch (TextPanelSpriteBubble$ArrayOutOfBoundsException e) {
            return 0.0;
        }
    }

    // -- public sprite API ----------------------------------------------------

    /**
     * Paints every bubble onto the panel's graphics, scaled down for panels
     * lower than {@link #PANEL_HEIGHT}. Asks for removal once the frame has
     * switched to another channel.
     *
     * @param g           target graphics
     * @param x           unused
     * @param y           unused
     * @param width       panel width
     * @param panelHeight panel height used for the zoom scale calculation
     * @param observer    ImageObserver to pass to every drawImage call
     * @return {@code true} when the sprite should be removed
     */
    public boolean paintFrame(Graphics g, int x, int y, int width, int panelHeight, ImageObserver observer) {
        if (frame == null || !frame.getChannelName().equals(channelName))
            return true;

        panelWidth = width;
        if (panelHeight < PANEL_HEIGHT) {
            // A 300-pixel panel gives scale 0.6 and layout height 300 + 120 = 420, drawn 252
            // pixels tall after scaling. Below 250 pixels the scale stays at 0.5.
            scale = panelHeight / PANEL_HEIGHT;
            if (scale < MIN_SCALE)
                scale = MIN_SCALE;
            // enlarge the layout height so scaled bubbles still cover the panel
            layoutHeight = panelHeight + (int) ((IDENTITY_SCALE - scale) * panelHeight);
        } else {
            scale = IDENTITY_SCALE;
            layoutHeight = panelHeight;
        }

        Graphics2D g2 = (Graphics2D) g;
        AffineTransform transform = g2.getTransform();
        g2.scale(scale, scale);
        // Bubbles are laid out in scaled coordinates from the unscaled width and layout height;
        // containsPoint applies the same scale to match.
        for (Bubble b : bubbles) {
            Bubble.paintBubble(b, g, width, layoutHeight, observer);
        }
        // Restored so the caller keeps drawing with its own transform.
        g2.setTransform(transform);

        // remove once the 40-second lifetime has elapsed
        return now() > endTime;
    }

    /**
     * All paint work happens in {@link #paintFrame}; nothing is drawn here.
     */
    @Override
    public void paintOverlay(Graphics g, int width, int height, ImageObserver observer) {
    }

    /**
     * The sprite takes no space in the text layout.
     *
     * @return always 0
     */
    public int getHeight() {
        return 0;
    }

    /**
     * The sprite takes no space in the text layout.
     *
     * @return always 0
     */
    public int getWidth() {
        return 0;
    }

    /**
     * Returns {@code true} because bubbles float independently above the
     * text layer.
     *
     * @return {@code true} always
     */
    public boolean isDetachedFromText() {
        return true;
    }

    /**
     * Removes the event interceptor and marks the sprite ended so the next
     * {@link #paintFrame} call drops it.
     */
    public void kill() {
        if (panel.getEventDelegator() != null) {
            panel.getEventDelegator().removeEventInterceptor(this);
        }
        // Removal happens only when paintFrame next runs and finds the time past this.
        endTime = now();                                         // Immediate end → removes on next paint
    }

    /**
     * @return the sprite name {@code "Bubble"}
     */
    public String getName() {
        return "Bubble";
    }

    // -- inner helpers --------------------------------------------------------

    /**
     * Intercepts only mouse events that land on one of the bubbles.
     */
    public boolean shouldDispatchEvent(AWTEvent e) {
        // Labelled and popping bubbles never contain a point, so events over them are not
        // intercepted.
        if (!(e instanceof MouseEvent))
            return false;
        MouseEvent mouseEvent = (MouseEvent) e;
        return bubbleAt(mouseEvent.getX(), mouseEvent.getY()) != null;
    }

    /**
     * Returns the first bubble, in spawn order, that contains {@code (x, y)},
     * or {@code null}.
     */
    private final Bubble bubbleAt(int x, int y) {
        try {
            for (Bubble bubble : bubbles) {
                if (bubble.containsPoint(x, y)) {
                    return bubble;
                }
            }
            return null;
        } catch (TextPanelSpriteBubble$ArrayOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Shows the hand cursor over a bubble and pops it when pressed with the
     * left mouse button.
     */
    public void dispatchEvent(AWTEvent e) {
        if (!(e instanceof MouseEvent))
            return;
        MouseEvent mouseEvent = (MouseEvent) e;
        Bubble hit = bubbleAt(mouseEvent.getX(), mouseEvent.getY());
        if (hit != null) {
            // The hand cursor is set on any mouse event over a clickable bubble; nothing here sets
            // it back.
            panel.inhalt.getMouseCursorComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            boolean clicked = mouseEvent.getID() == MouseEvent.MOUSE_PRESSED && mouseEvent.getButton() == MouseEvent.BUTTON1 && mouseEvent.getClickCount() > 0;
            if (clicked)
                hit.pop();
        }
    }

    // -- accessors used by the bubbles ------------------------------------------

    public static double getRandomOffset(SoapBubbleSprite sp, int bubbleWidth) {
        try {
            return sp.pickRandomOffset(bubbleWidth);
        } catch (TextPanelSpriteBubble$ArrayOutOfBoundsException e) {
            return 0.0;
        }
    }
    public static Random getRandom(SoapBubbleSprite sp) { return sp.random; }
    public static long getRiseTime() { return RISE_TIME_NANOS; }
    public static long getNanosPerSecond() { return NANOS_PER_SECOND; }
    public static long getFadeStart(SoapBubbleSprite sp){ return sp.fadeStart; }
    public static int getPopMillis() { return POP_DURATION_MILLIS; }
    public static KImage[] getBurstFrames(SoapBubbleSprite sp){ return sp.burstFrames;}
    public static void registerBubbleImage(SoapBubbleSprite sp, Image img) {
        try {
            sp.registerImage(img);
        } catch (TextPanelSpriteBubble$ArrayOutOfBoundsException e) {
        }
    }
    public static int[] measureText(SoapBubbleSprite sp, Graphics2D gfx, String s, int fontSize, int maxWidth) {
        try {
            return sp.fitText(gfx, s, fontSize, maxWidth);
        } catch (TextPanelSpriteBubble$ArrayOutOfBoundsException e) {
            return null;
        }
    }
    public static int getPanelWidth(SoapBubbleSprite sp){ return sp.panelWidth; }
    public static double getScale(SoapBubbleSprite sp){ return sp.scale; }
    public static int getLayoutHeight(SoapBubbleSprite sp){ return sp.layoutHeight; }
    public static double getPopDuration(){ return POP_DURATION_NANOS;}
    public static AudioClip getPopSound(SoapBubbleSprite sp){ return sp.popSound; }

    // -- data -----------------------------------------------------------------

    /**
     * One soap bubble. Manages its position (horizontal ratio + rising
     * progress), a time-driven sine wobble, an optional label and the pop
     * burst animation.
     */
    private class Bubble {
        private double xRatio;      // Horizontal position 0-1 of panel width
        private double yRatio;      // Vertical position, 1 at the bottom, decreasing while rising

        private final KImage image;

        private long startTime;     // Absolute time to enable this bubble

        private double wobbleSpeed; // Random angular speed
        private long riseDuration;  // Time in milliseconds to complete ascent
        private int size;           // Pixel diameter of the bubble

        private final String text;

        public Rectangle bounds;    // Hover detection rectangle

        private int labelSize;      // Label font size (cached after first calc)
        private int labelWidth;     // Rendered label width, used for centering

        private long popTime = 0L;  // When the pop was triggered

        /**
         * Constructs a new bubble.
         * <p>
         * Randomizes the horizontal position unless one is given, randomizes
         * the wobble frequency, and shortens the rise duration of plain
         * bubbles by a random number of seconds.
         *
         * @param img        bubble image
         * @param delay      ns until the bubble becomes active
         * @param size       side length in pixels
         * @param text       optional label text; {@code null} for a plain bubble
         * @param xRatio     horizontal position ratio; 0 for a random position
         */
        public Bubble(KImage img, long delay, int size, String text, double xRatio) {
            this.image = img;
            this.text = text;
            if (xRatio == 0.0)
                this.xRatio = getRandomOffset(SoapBubbleSprite.this, size);
            else
                this.xRatio = xRatio;
            yRatio = 1.0;                                                                  // Start at bottom
            this.startTime = now() + delay;
            // 0.005 to 0.010 radians per millisecond, a wobble period of about 1.26 s down to 0.63
            // s.
            this.wobbleSpeed = 0.005 + getRandom(SoapBubbleSprite.this).nextInt(6) / 1000.0;
            // Converted from nanoseconds to milliseconds. Labelled bubbles rise in 13000 ms, plain
            // ones in 7000 to 13000 ms.
            this.riseDuration = (text != null ? getRiseTime() : getRiseTime() - getRandom(SoapBubbleSprite.this).nextInt(7) * getNanosPerSecond()) / 1000000L;
            this.size = size;
            bounds = new Rectangle(0, 0, size, size);
        }

        /** Draws the bubble at its current position, respawning it when popped or escaped. */
        private final void drawBubble(Graphics g, int panelWidth, int layoutHeight, ImageObserver observer) {
            // Travel height includes one bubble size, so at yRatio 1 the bubble starts fully below
            // the panel. It counts as escaped once yRatio < -size / travelHeight, that is, drawn
            // fully above the top. Layout height 480 and size 100 give 580 and a threshold of
            // about -0.17.
            final int travelHeight = layoutHeight + size;
            final long currentTime = now();
            // Respawns set startTime to the current time, so this only holds back bubbles that
            // have never been shown.
            if (yRatio == 1.0 && startTime > currentTime)
                return;                   // before start time: do nothing

            // -- Pop handling -------------------------------------------------------
            if (isPopped()) {
                // After fadeStart, and always for labelled bubbles, a popped bubble is not
                // respawned. popTime stays set, so it remains hidden and unclickable for the rest
                // of the sprite's life.
                if (currentTime >= getFadeStart(SoapBubbleSprite.this) || text != null)
                    return;
                this.yRatio = 1.0;
                this.xRatio = getRandomOffset(SoapBubbleSprite.this, this.size);
                this.startTime = currentTime;
                this.popTime = 0L;
            }

            // -- Rise progress -------------------------------------------------------
            yRatio = 1.0 - progress(startTime, (int) riseDuration);
            double escapeRatio = (double) this.size / travelHeight;
            // Same rule as for pops: only plain bubbles before fadeStart go back to the bottom.
            if (yRatio < -escapeRatio) {
                // Bubble has fully escaped the top of the panel
                if (currentTime >= getFadeStart(SoapBubbleSprite.this) || text != null)
                    return;
                this.yRatio = 1.0;
                this.xRatio = getRandomOffset(SoapBubbleSprite.this, this.size);
                this.startTime = currentTime;
                this.popTime = 0L;
            }
            Graphics2D g2 = (Graphics2D) g;
            AffineTransform orig = g2.getTransform();
            try {
                // -- Transform setup & pop-animation-aware drawing ---------------------
                final double wobble = Math.sin(wobbleSpeed * (currentTime / NANOS_PER_MILLI)); // Wobble phase
                // With size 100 and sin at 1 the width grows by 7 px and the height becomes 10000
                // / 107, about 93 px, so the bubble squashes as it widens.
                final double wobbleWidth = wobble * (0.07 * size);  // Wobble width
                final double bubbleHeight = Math.pow(size, 2.0) / (size + wobbleWidth); // Bubble height
                // Shifts by half the width and height changes so the wobble stays centred on the
                // bubble's position.
                g2.translate((int) (xRatio * panelWidth - wobbleWidth / 2.0), (int) (yRatio * travelHeight + (size - bubbleHeight) / 2.0));
                g2.scale(1.0 + wobble * 0.07, bubbleHeight / size);                   // Apply wobble scaling
                KImage drawn = image;

                if (popTime != 0L) {
                    // -- Burst animation frame selection --------------------------------
                    final float pct = progress(popTime, getPopMillis());
                    // Burst frame index is pct times three, so below 1/3 the first frame shows,
                    // below 2/3 the second, else the third. It stays inside the array only while
                    // pct is below 1; once the pop duration has passed, isPopped is true and the
                    // branch above either respawns the bubble with popTime 0 or returns before
                    // reaching here.
                    drawn = getBurstFrames(SoapBubbleSprite.this)[(int) (pct * getBurstFrames(SoapBubbleSprite.this).length)];
                }
                registerBubbleImage(SoapBubbleSprite.this, drawn.getImage());
                drawn.paint(g2, 0, 0, this.size, this.size, observer);
                // -- Label rendering for text bubbles ----------------------------------
                if (text != null) {
                    if (labelSize == 0) {
                        // Measured once, on the first paint of a labelled bubble. Starting at 3
                        // makes 4 the first size tried; labelSize 0 means not yet measured.
                        int[] fits = measureText(SoapBubbleSprite.this, g2, text, 3, 0);
                        this.labelSize = fits[0];
                        this.labelWidth = fits[1];
                    }
                    // The bubble size goes in as bubbleSize and the measured label width as
                    // labelWidth, so drawLabel centres the label at (size - labelWidth) / 2.
                    drawLabel(g2, labelSize, this.size, labelWidth, text, observer);
                }
            } finally {
                // Restores the sprite-wide scale before the next bubble draws.
                g2.setTransform(orig);
            }
        }

        /**
         * Tests whether a panel-coordinate point lies inside this bubble (for
         * click routing).
         *
         * @param x point x
         * @param y point y
         * @return {@code true} when the point hits the bounds rectangle
         */
        public boolean containsPoint(int x, int y) {
            // Checking popTime stops a bubble from being popped again while its burst plays.
            if (text != null || popTime != 0L || isPopped())
                return false;                 // Text bubbles and popping bubbles cannot be clicked
            // Mirrors the drawing transform by hand. paintFrame scales by scale, and drawBubble
            // places the bubble at xRatio times panel width and yRatio times (layout height plus
            // size), so both are multiplied by scale here. Wobble offset and stretch are left out,
            // and the width and height are those stored by the last paint; before the first paint
            // both are 0.
            bounds.setLocation((int) (xRatio * getPanelWidth(SoapBubbleSprite.this) * getScale(SoapBubbleSprite.this)), (int) (yRatio * (getLayoutHeight(SoapBubbleSprite.this) + size) * getScale(SoapBubbleSprite.this)));
            bounds.setSize((int) (size * getScale(SoapBubbleSprite.this)), (int) (size * getScale(SoapBubbleSprite.this)));
            return bounds.contains(x, y);
        }

        private final boolean isPopped() {
            try {
                // True only after the pop has run its full duration. During the burst it is false,
                // so the burst frames get drawn.
                return popTime == 0L ? false : now() > popTime + getPopDuration();
            } catch (TextPanelSpriteBubble$ArrayOutOfBoundsException e) {
                return false;
            }
        }

        /**
         * Triggers the pop burst animation and plays the pop sound.
         */
        public void pop() {
            try {
                getPopSound(SoapBubbleSprite.this).play();
                popTime = now();
            } catch (TextPanelSpriteBubble$ArrayOutOfBoundsException e) {
            }
        }

        public static void paintBubble(Bubble bubble, Graphics g, int panelWidth, int layoutHeight, ImageObserver observer) {
            try {
                bubble.drawBubble(g, panelWidth, layoutHeight, observer);
            } catch (TextPanelSpriteBubble$ArrayOutOfBoundsException e) {
            }
        }
    }
}
