/*
 * Runs a timed fireworks overlay on a chat frame. Each paintFrame call darkens the view, may
 * launch one rocket under a limit that grows over three phases, and asks every rocket launched so
 * far to paint itself. A Rocket rises from the bottom centre toward a random burst point, leaving
 * white trail sparks, and on its first frame past its flight time it creates a fixed set of burst
 * Sparks in one palette colour. Each Spark works out its position and fade from elapsed time
 * alone. All timing reads now() from TimeUtils against startTime and endTime, and kill ends the
 * cycle by moving endTime.
 */
package unnamed;

import base.GroupFrame;
import base.KImage;
import base.TextPanel;
import base.module.Server;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * A 30 second overlay: the view darkens, rockets rise from the bottom centre and burst into
 * sparks, and paintFrame reports completion once the cycle has run out. All times are nanoseconds,
 * matching the values compared with now().
 */
public class FireworksEffect extends TimeUtils {

	/**
	 * Converts nanosecond durations into the milliseconds that progress takes, e.g.
	 * LAUNCH_DURATION 2,000,000,000 / 1,000,000 = 2000 ms.
	 */
	private static final long NANOS_PER_MS = 1000000L;

    
	/**
	 * Spark.paint divides elapsed nanoseconds by this value to get the seconds its motion formula
	 * uses.
	 */
	private static long NANOS_PER_SECOND = 1000L * NANOS_PER_MS;
    /** The total amount of time between the creation of this effect and its end. */
	private static long CYCLE_LENGTH = 30L * NANOS_PER_SECOND;

	/**
	 * The panel passed in at construction; the shown code stores it but never reads it.
	 */
	private TextPanel panel;
    private GroupFrame frame;
    /**
     * The channel name captured at construction; paintFrame ends the effect as soon as the frame
     * reports a different one.
     */
    private String channelName;
    /**
     * The end of the cycle, CYCLE_LENGTH after construction. kill pulls it back to now, which
     * stops launches, switches the darkening to its fade-out branch and makes paintFrame report
     * completion.
     */
    private long    endTime;


    /**
     * A burst picks one index into both this array and sparkImages: the colour drives the spark
     * lines and the image drives the burning points. Both arrays hold 21 entries in the same
     * order, and each path's name carries the RGB of the colour at its index, so an entry added to
     * one must be added to the other at the same index.
     */
    private static Color[] PALETTE = {
       new Color (255, 255, 255, 255),    /* White */      new Color (248,  12,  12, 255),    /* Red */
       new Color (248,  12, 223, 255),    /* Pink */       new Color (251, 184, 244, 255),    /* Faded pink */
       new Color ( 14,  58, 244, 255),    /* Blue */       new Color (  7, 206, 249, 255),    /* Light blue */
       new Color (  7, 249, 201, 255),    /* Cyan */       new Color (178, 253, 238, 255),    /* Faded cyan */
       new Color (  5, 248, 102, 255),    /* Green */      new Color ( 31, 246,  46, 255),    /* Green */
       new Color (253, 250,   8, 255),    /* Yellow */     new Color (249, 248, 124, 255),    /* Lemon yellow */
       new Color (249,   5, 124, 255),    /* Hot pink */   new Color (212,   3,  48, 255),    /* Red */
       new Color ( 49, 169,  36, 255),    /* Grass */      new Color ( 49, 169, 246, 255),    /* Sky */
       new Color (152,  19, 191, 255),    /* Purple */     new Color (203, 103, 232, 255),    /* Lavender */
       new Color (203, 251, 250, 255),    /* Light blue */ new Color ( 15,   1, 208, 255),    /* Blue */
       new Color (243, 142,  20, 255),    /* Gold */
    };
    private static String[] SPARK_IMAGE_PATHS = new String[] {
    		"features/fireworks/spark_255,255,255.png", "features/fireworks/spark_248,12,12.png",
    		"features/fireworks/spark_248,12,223.png",  "features/fireworks/spark_251,184,244.png",
            "features/fireworks/spark_14,58,244.png",   "features/fireworks/spark_7,206,249.png",
            "features/fireworks/spark_7,249,201.png",   "features/fireworks/spark_178,253,238.png",
    		"features/fireworks/spark_5,248,102.png",   "features/fireworks/spark_31,246,46.png",
            "features/fireworks/spark_253,250,8.png",   "features/fireworks/spark_249,248,124.png",
            "features/fireworks/spark_249,5,124.png",   "features/fireworks/spark_212,3,48.png",
    		"features/fireworks/spark_49,169,36.png",   "features/fireworks/spark_49,169,246.png",
            "features/fireworks/spark_152,19,191.png",  "features/fireworks/spark_203,103,232.png",
            "features/fireworks/spark_203,251,250.png", "features/fireworks/spark_15,1,208.png",
            "features/fireworks/spark_243,142,20.png"
        };

    /**
     * Static and shared by all instances; each constructor reloads every entry from
     * SPARK_IMAGE_PATHS.
     */
    private static KImage[] sparkImages = new KImage[SPARK_IMAGE_PATHS.length];
    
    /**
     * Pairs of x, y points outlining the shape of a trailing burst.
     */
    private static double[] TRAJECTORY = {
        // Up in Y is down on the screen...
    	   0.00, -20, 10.00, -36, 20.00, -44, 30.00, -47, 40.00, -47, 50.00, -44, 55.00, -41, 60.00, -37, 65.00, -26, 67.00, -18,
           66.00, -10,  62.00,   0,  55.00,   8,  50.00,   9,  40.00,  21,  25.00,  31,  10.00,  42,  00.00,  50
    };
    
    /** Controls how long the rocket is seen rising on the screen. */
    private static final long LAUNCH_DURATION = 2L * NANOS_PER_SECOND;
    /**
     * The time after a rocket's flight ends during which its burst sparks are painted. It is also
     * the full lifetime of a non-trail spark, and launches stop two of these before endTime so the
     * last bursts can play out.
     */
    private static final long BURST_DURATION  = 3L * NANOS_PER_SECOND;
        
    /** How gravity will act on each individual spark following a burst. */
    private static final double GRAVITY = 15.0;
    
    /** How far a spark will travel before dropping prey to gravity. */
    private static final double BURST_RADIUS = 120;
    
    /**
     * How long the sparkles of a rocket's trail live.
     */
    private static final long FADE_DURATION = 2L * NANOS_PER_SECOND;
    /**
     * No rockets launch during this first second, while the darkening ramps up from nothing.
     */
    private static final long FADE_IN_DURATION  = 1L * NANOS_PER_SECOND;
    /**
     * During the last second before endTime the darkening fades back out.
     */
    private static final long FADE_OUT_DURATION = 1L * NANOS_PER_SECOND;

    /**
     * Read only once, in the constructor; changing it afterwards does not change sparkleImage,
     * which every rocket uses as its rising head.
     */
    public String sparkleImagePath = "features/starlight/sparkle_medium.png";
    private KImage sparkleImage;
    
    /**
     * Image used for sparks, but also just a generally useful sparkle image.
     */
    private static final String SPARKLE_IMAGE_PATH = "features/starlight/sparkle_medium.png";
    /**
     * Static and reassigned by every constructor; trail sparks and the rising-trail points draw
     * with it through getSharedSparkle.
     */
    private static KImage sharedSparkle;
    
    /**
     * Base number of sparks in a burst.
     */
    private static final int PARTICLE_COUNT = 100;
    
    private static final int START_OFFSET = 0;
    


    /**
     * This class only adds to the list, so its size is the number of rockets launched so far. The
     * launch limits in paintFrame cap that total.
     */
    public ArrayList<Rocket> rockets = new ArrayList<>();
    
    /**
     * Set once at construction; all phase boundaries in paintFrame and drawDarkening are measured
     * from it.
     */
    private long startTime;
    /**
     * These three values are randomised per effect and set how many rockets may have been launched
     * in each phase. minBurstCount falls in 3–5, burstCountBase in 4–8 and burstCountScale in
     * 8–12.
     */
    private double minBurstCount;
    private double burstCountBase;
    private double burstCountScale;
    
    /**
     * Records the cycle times and loads every image before any frame is painted; paintFrame
     * depends on startTime and endTime already being set.
     */
    public FireworksEffect(Server server, Hashtable features, TextPanel panel, GroupFrame frame) {
        super(server, features, 1000 * 2);
        this.panel = panel;
        this.frame = frame;
        channelName = frame.getChannelName();
        startTime = now();
        endTime = startTime + CYCLE_LENGTH;
        sparkleImage = loadImage(sparkleImagePath);
        sharedSparkle = loadImage(SPARKLE_IMAGE_PATH);
        
        for (int i = 0; i < SPARK_IMAGE_PATHS.length; i++) {
        	sparkImages[i] = loadImage(SPARK_IMAGE_PATHS[i]);
        }
        // Example: a random value of .5 gives minBurstCount 4; with base 6 and scale 10 the last
        // phase allows up to about 4 + 6 + 10 = 20 rockets when its progress reaches 1.
        minBurstCount = 3 + 2 * Math.random();
        burstCountBase = 4 + (4 * Math.random());
        burstCountScale = 8 + (4 * Math.random());
    }
    
    /**
     * Does nothing: all drawing happens in paintFrame across the view it is given.
     */
    public void paintOverlay(Graphics graphics, int viewWidth, int viewHeight, ImageObserver observer) {
        // Ignore
    }

    /**
     * Returns true once the effect is finished, either because the frame is gone or has switched
     * channel, or because now() has passed endTime. The darkening is drawn first so that rockets
     * appear over it, and the caller's antialiasing setting is put back before returning.
     */
    public boolean paintFrame(Graphics graphics, int xpos, int ypos, int viewWidth, int viewHeight, ImageObserver observer) {
        // A missing frame or a changed channel ends the effect at once without drawing anything.
        if (frame == null || !frame.getChannelName().equals(channelName)) {
            return true;
        }
        drawDarkening(graphics, viewWidth, viewHeight);

        long currTime = now();
        // The caller's antialiasing flag is saved here and put back at the end, so turning it on
        // for the rockets does not leak into other painting.
        boolean smoothing = GraphicsAlpha.isAntialiasing(graphics);
        GraphicsAlpha.setAntialiasing(graphics, true);
        
        // During fade-in nothing is launched or painted apart from the darkening.
        if (currTime > startTime + FADE_IN_DURATION) {
            // The first rocket goes up on the first frame after fade-in, with no limit check and
            // no trail; it counts toward the limits of the first phase.
            if (rockets.isEmpty()) {
                Rocket rocket = new Rocket(.5,                                                         // Starting x
                                           randomLaunchX(),                                             // Ending x
                                           randomLaunchY(),                                            // Burst height
                                           currTime,                                                 // Launch time
                                           LAUNCH_DURATION,                                         // Launch duration
                                           sparkleImage,                                           // The image to launch
                                           false); // No trail for the first rocket
                rockets.add(rocket);
            }
            else {
                // Basic intervals for all fireworks events, reduced by the fading in/out
                double intervals = (CYCLE_LENGTH - FADE_IN_DURATION - 2L * BURST_DURATION) / 3D;
                
                // A rocket launched at the 24 s cut-off flies for 2 s and bursts for 3 s, so it
                // finishes at 29 s, before endTime.
                if (currTime <= endTime - 2 * BURST_DURATION) {
                    // Decide how many rockets may be in the air, by phase of the effect
                    if (currTime > startTime + FADE_IN_DURATION + 2 * intervals ) {
                        float sign = Math.random() < .5 ? -1 : 1;
                        // progress takes its duration in milliseconds. intervals is in
                        // nanoseconds, hence the division by 1E06, giving about 7667 ms.
                        float x = progress((long)(startTime + FADE_IN_DURATION + 2 * intervals), intervals / 1E06);
                        x = (float)(x + (sign * (.3 * Math.random())));
                        double limit = minBurstCount + burstCountBase + burstCountScale * x;
                        if (rockets.size() < limit) {
                            launchRocket(currTime);
                        }
                    }
                    else if (currTime > startTime + FADE_IN_DURATION + intervals ) {
                        // Phase two's limit rises from minBurstCount toward minBurstCount +
                        // burstCountBase as the phase progresses.
                        float x = progress((long)(startTime + FADE_IN_DURATION + intervals), intervals / 1E06);
                        double limit = minBurstCount + burstCountBase * x;
                        if (rockets.size() < limit) {
                            launchRocket(currTime);
                        }
                    }
                    else {
                        // Phase one's limit rises from 0 to minBurstCount. Because the first
                        // rocket already counts, with min 4 the second launch waits until x passes
                        // .25, about 1.9 s into the phase.
                        float x = progress(startTime + FADE_IN_DURATION, intervals / 1E06);
                        double limit = minBurstCount * x;
                        if (rockets.size() < limit) {
                            launchRocket(currTime);
                        }
                    }

                }
            }
            
            // Every rocket ever launched is painted in launch order, so later rockets draw over
            // earlier ones; spent rockets still paint their trail list.
            for (Rocket rocket : rockets) {
                Rocket.drawRocket(rocket, graphics, viewWidth, viewHeight, observer);
            }
        }
        GraphicsAlpha.setAntialiasing(graphics, smoothing);
        
        // Reads the clock again instead of using currTime, so completion follows the time after
        // drawing.
        return now() > endTime;
    }
    

    /**
     * Builds a rocket the same way as the first one in paintFrame but with a chance of a trail. A
     * trail doubles its burst spark count and shapes their velocities with TRAJECTORY.
     */
    private final void launchRocket(final long frameTime) {
        Rocket rocket = new Rocket(.5,                                                          // Starting x
                                 randomLaunchX(),                                             // Ending x
                                 randomLaunchY(),                                            // Burst height
                                 frameTime,                                                 // Launch time
                                 LAUNCH_DURATION,                                          // Launch duration
                                 sparkleImage,                                            // The image to launch
                                 Math.random() >= .8);   // About 20% will trail
        rockets.add(rocket);
    }
    
    /**
     * @return A fraction of the view width at which a rocket bursts.
     */
    private final double randomLaunchX() {
        // Subtracts .2, clamps at 0 and adds .15, giving a fraction in [.15, .95). The fifth of
        // draws below .2 all burst at .15. Example: .9 → .7 → .85 of the width.
        double x = Math.random() - .2D;
        return (x < 0D ? 0D : x) + .15;
    }
    
    /**
     * @return A fraction of the view height, measured from the top edge, at which a rocket bursts.
     */
    private final double randomLaunchY() {
        // .3 × random − .1 lies in [−.1, .2); clamping and adding .15 gives [.15, .35) of the
        // height from the top. A third of draws land at exactly .15.
        double y = .3D * Math.random() - .1D;
        return (y < 0D ? 0D : y) + .15;
    }

    /**
     * Darkens the background.
     * 
     * @param graphics The graphics context to draw with.
     * @param viewWidth The width of the graphics context.
     * @param viewHeight The height of the graphics context.
     */
    private final void drawDarkening(Graphics graphics, int viewWidth, int viewHeight) {
        // Takes its own reading of the clock, which can differ slightly from paintFrame's
        // currTime.
        long currTime = now();
        // The colour and alpha are saved so that they can be restored at the end; otherwise the
        // black fill settings would leak into the rocket drawing.
        Color color = graphics.getColor();
        float alpha = GraphicsAlpha.getAlpha(graphics);
        // Fade from .4f to 0f
        if (currTime > endTime - FADE_OUT_DURATION) {
            // progress gets 1000 ms here, the fade-out length converted from nanoseconds.
            GraphicsAlpha.setAlpha(graphics, (float)(.4 * (1f - progress(endTime - FADE_OUT_DURATION, (int)(FADE_OUT_DURATION / NANOS_PER_MS)))));
            graphics.setColor(Color.BLACK);
            graphics.fillRect(0, 0, viewWidth, viewHeight);            
        }
        // Hold at .4f
        else if (currTime > startTime + FADE_IN_DURATION) {
            // Between fade-in and fade-out the view stays covered by black at a constant .4 alpha.
            GraphicsAlpha.setAlpha(graphics, .4f);
            graphics.setColor(Color.BLACK);
            graphics.fillRect(0, 0, viewWidth, viewHeight);            
        }
        // Fade from 0f to .4f
        else {
            // Over the first 1000 ms the alpha rises from 0 to .4 with progress.
            GraphicsAlpha.setAlpha(graphics, (float)(.4 * progress(startTime, (int)(FADE_IN_DURATION / NANOS_PER_MS))));
            graphics.setColor(Color.BLACK);
            graphics.fillRect(0, 0, viewWidth, viewHeight);            
        }
        graphics.setColor(color);
        GraphicsAlpha.setAlpha(graphics, alpha);
    }

    /**
     * Reports no size of its own; the drawing covers whatever view size paintFrame receives.
     */
    public int getHeight() {
        return 0;
    }

    public int getWidth() {
        return 0;
    }

    public boolean isDetachedFromText() {
        return true;
    }
    
    public void kill() {
        // The next paintFrame draws the fade-out darkening and launches nothing more, because
        // currTime is past endTime − 2 × BURST_DURATION, and it returns true once the clock moves
        // past endTime.
        endTime = now();
    }

    public String getName() {
        return "Pyro";
    }
    

    /**
     * Keeps its flight path as fractions of the view, so a rising rocket follows the current view
     * size. The burst point is fixed in pixels on the first burst frame.
     */
    private class Rocket {
        private final double startX;
        private final double endX;
        private final double yFraction; // What fraction down from the top edge of the panel.
        /**
         * This rocket's own flight end; its burst runs from here for BURST_DURATION.
         */
        private final long endTime;
        private final KImage image;
        
        /**
         * Gains two sparks on every rising frame and is never cleared. Each spark stops drawing
         * once its own lifetime runs out.
         */
        public ArrayList<Spark> trailSparks = new ArrayList<>();
        /**
         * Stays null until the first burst frame; the null check makes the burst sparks get
         * created only once.
         */
        public ArrayList<Spark> burstSparks = null;
        
        /**
         * Burst position in pixels; 0 means not yet set.
         */
        private int x;
        private int y;
        private long startTime;
        private long duration;
        private boolean hasTrail;
        
        public Rocket(double startX,
                      double endX,
                      double yFraction,
                      long launchTime,
                      long flightDuration,
                      KImage image,
                      boolean hasTrail) {
        	this.startX = startX;
        	this.endX = endX;
        	this.yFraction = yFraction;
        	this.endTime = launchTime + flightDuration;
        	this.image = image;
        	this.startTime = launchTime;
        	this.duration = flightDuration;
            this.hasTrail = hasTrail;
        }
                
        /**
         * Static entry point that paintFrame uses; it only forwards to the instance method.
         */
        public static void drawRocket(Rocket r, Graphics g, int viewWidth, int viewHeight, ImageObserver o) {
            r.paintRocket(g, viewWidth, viewHeight, o);
        }
        
        /**
         * Chooses by time between three phases. Before endTime the rocket rises and adds trail
         * sparks. Until endTime + BURST_DURATION its burst sparks are painted. After that only the
         * trail loop at the end runs.
         */
        private final void paintRocket(Graphics graphics, int viewWidth, int viewHeight, ImageObserver observer) {
            long fireworkFrameTime = TimeUtils.now();
            if (fireworkFrameTime > endTime + FireworksEffect.BURST_DURATION) {
                
            }
            else if (fireworkFrameTime > endTime) {
                // The burst position is fixed on the first burst frame.
                this.x = (this.x == 0 ? (int)((endX) * viewWidth) : this.x);
                // Because x and y keep their first non-zero values, the burst stays where it began
                // even if the view is resized.
                this.y = (this.y == 0 ? (int)(yFraction * viewHeight) : this.y);
                if (burstSparks == null) {
                    burstSparks = new ArrayList<>();
                    // One random index in 0–20 serves both PALETTE and sparkImages, so a burst's
                    // lines and points match in colour.
                    int paletteIndex = (int)(Math.random() * PALETTE.length);
                    Color paletteColor = PALETTE[paletteIndex];
                    KImage baseImage = sparkImages[paletteIndex];
                    // Shared by all sparks of the burst: up to half of each spark's progress is
                    // used as the lag of its tail.
                    double trailPercent = .5 * Math.random();
                    int particleCount = PARTICLE_COUNT + (int)(0D * Math.random()); 
                    // A trailing rocket doubles the 100 sparks to 200.
                    if (this.hasTrail) {
                        particleCount <<= 1;
                    }
                    for (int k = 0; k < particleCount; k++) {
                        // All sparks start at the same time and point with a radius of 120 px per
                        // second; they differ only in their random velocities.
                        Spark spark = new Spark(BURST_RADIUS, 
                                                fireworkFrameTime, 
                                                x,
                                                y,
                                                paletteColor,
                                                baseImage,
                                                trailPercent,
                                                hasTrail,
                                                false);
                        burstSparks.add(spark);
                    }
                }
                // Sparks keep no per-frame state, so painting them repeatedly just recomputes
                // their positions from the clock.
                for (int i = 0; i < burstSparks.size(); i++) {
                    Spark spark = burstSparks.get(i);
                    spark.paint(graphics);
                }
            }
            else {
                // Determine the location of the rocket
                float x = progress(this.startTime, (int)(duration / NANOS_PER_MS));
                int rocketX = 0;
                if (endX >= startX) {
                    rocketX = (int)((startX + (endX - startX) * x) * viewWidth);
                }
                else {
                    rocketX = (int)((startX - (startX - endX) * x) * viewWidth);
                }
                // y moves from the bottom edge at fraction 0 to yFraction of the height at
                // fraction 1. Example: height 600 and yFraction .2 give 120 + 480 × (1 − .5) = 360
                // at the halfway point.
                double yFullDistance = (yFraction * viewHeight);
                int rocketY = (int)(yFullDistance + (viewHeight - yFullDistance) * (1 - x));
                // Paint the rocket
                FireworksEffect.applyImage(FireworksEffect.this, image.getImage());
                image.paint(graphics, rocketX, rocketY, observer);
                
                // Be sure to set x and y for the trail -- the trail will be painted below...
                {
                // Trail sparks use radius 12 and bigBurst true, which gives them short random
                // lives and the shared sparkle image. They are jittered 0–3 px to the right and
                // 0–20 px below the head.
                Spark spark = new Spark(12, 
                                        fireworkFrameTime, 
                                        (int)(rocketX + (Math.random() * 3)),
                                        (int)(rocketY + (Math.random() * 20)),
                                        Color.white,
                                        FireworksEffect.getSharedSparkle(),
                                        0D,
                                        hasTrail,
                                        true);
                trailSparks.add(spark);
                }
                // Two trail sparks are added each frame while the rocket rises.
                {
                Spark spark = new Spark(12, 
                                        fireworkFrameTime, 
                                        (int)(rocketX + (Math.random() * 3)),
                                        (int)(rocketY + (Math.random() * 20)),
                                        Color.white,
                                        FireworksEffect.getSharedSparkle(),
                                        0D,
                                        hasTrail,
                                        true);
                trailSparks.add(spark);
                }

            }
            // Draw the trail
            for (int k = 0; k < trailSparks.size(); k++) {
                Spark spark = trailSparks.get(k);
                spark.paint(graphics);
            }
        }
    }
    
    
    /**
     * Holds a spark's fixed start state and velocity; paint derives its position, tail and fade
     * purely from elapsed time.
     */
    private class Spark {
    	private double vx;
        private double vy;
        private final int originX;
        private final int originY;
        private final long startTime;
        private final Color color;
        private final double trailRatio;
        private final boolean bigBurst;
        /**
         * Multiplies the spark's lifetime: 1 for burst sparks, a random value below about .48 for
         * trail sparks.
         */
        private final float lifeScale;
        private final KImage image;

        public Spark(double radius,
        		     long startTime,
        		     int originX,
        		     int originY,
        		     Color color,
        		     KImage image,
        		     double trailRatio,
        		     boolean hasTrail,
        		     boolean bigBurst) {
            this.startTime = startTime;
            this.originX   = originX;
            this.originY   = originY;
            this.color     = color;
            this.image     = image;
            this.trailRatio = trailRatio;
            this.bigBurst   = bigBurst;
            // Trail sparks draw x from [0, .833) and raise it to the fourth power. Example: x .6
            // gives .1296, a life of 2 s × .1296 ≈ 259 ms.
            float x = (float)(bigBurst ? Math.random() / 1.2 : 1D);
            lifeScale = x * x * x * x;
            
            // We have to pick from all real x values between -radius and +radius...
            vx = Math.cos(Math.random() * Math.PI) * radius;
            vy = Math.cos(Math.random() * Math.PI) * Math.sqrt(radius * radius - vx * vx);
            // For trailing rockets the speed is rescaled by the distance of the TRAJECTORY point
            // whose slope matches the spark's slope vy/|vx|. The first point lies 20 px out with a
            // first-segment slope of −3.6, and the last lies 50 px out with a last-segment slope
            // of 4.2.
            if (hasTrail) {
                double ir = Math.abs(vx) == 0D ? 0D : vy / Math.abs(vx);
                double tr = FireworksEffect.getTrajectory()[2] == 0D ? 
                                             0D : FireworksEffect.getTrajectory()[3] / FireworksEffect.getTrajectory()[2];
                double fd = 0D; // The distance from the origin that meets the initial rocket slope...
                fd = distance(FireworksEffect.getTrajectory()[0], FireworksEffect.getTrajectory()[1]);
                int lastPoint = FireworksEffect.getTrajectory().length - 4;
                double ld = 0D; // The distance from the origin that meets the last rocket slope...
                double lr = FireworksEffect.getTrajectory()[2] == 0D ? 
                            0D : FireworksEffect.getTrajectory()[lastPoint + 1] / FireworksEffect.getTrajectory()[lastPoint];
                ld = distance(FireworksEffect.getTrajectory()[lastPoint + 2], FireworksEffect.getTrajectory()[lastPoint + 2 + 1]);
                double radiusSkew = 0D;
                // Slopes steeper upward than −3.6 take the first point's distance of 20, and
                // slopes steeper downward than 4.2 take the last point's 50. Anything between
                // searches for the pair of consecutive points whose slopes bracket it.
                if (ir < 0 && ir < tr) {
                    radiusSkew = fd;
                }
                else if (ir > 0 && ir > lr) {
                    radiusSkew = ld;
                }
                else {
                    for (int i = 0; i < FireworksEffect.getTrajectory().length; i += 2) {
                        double r1 = FireworksEffect.getTrajectory()[i] == 0D ?
                            0D : FireworksEffect.getTrajectory()[i + 1] / FireworksEffect.getTrajectory()[i];
                        double d1 = distance(FireworksEffect.getTrajectory()[i], FireworksEffect.getTrajectory()[i + 1]); 
                        if (ir >= r1) {
                            if (FireworksEffect.getTrajectory().length <= i + 2) {
                                radiusSkew = d1;
                                break;
                            }
                            double r2 = FireworksEffect.getTrajectory()[i + 2] == 0D ?
                                0D : FireworksEffect.getTrajectory()[i + 3] / FireworksEffect.getTrajectory()[i + 2];
                            if (ir < r2) {
                                radiusSkew = d1;
                                break;
                            } 
                        }                
                    }
                }
                // The outline distance is normalised by 65 and x is damped further by .7. Example:
                // a distance of 50 scales vy by about .77 and vx by about .54.
                vx = vx * (radiusSkew / 65D) * .7D;
                vy = vy * (radiusSkew / 65D);
            }
        }
        
        /**
         * Distance of a TRAJECTORY point from the burst origin.
         */
        public double distance(double x, double y) {
            return Math.sqrt(Math.pow(x - 0D, 2D) + Math.pow(y - 0D, 2D));
        }
        
        /**
         * Burst sparks live BURST_DURATION (3 s), and trail sparks live FADE_DURATION (2 s) times
         * lifeScale. alphaN = 510 × (1 − progress), so a spark stays fully opaque until halfway
         * and disappears once progress reaches 1. Example: progress .75 gives 127.
         */
        public void paint(Graphics graphics) {
        	long fireworkFrameTime = TimeUtils.now();
            long newDurationNanos = (long) ((bigBurst ? FireworksEffect.getFadeDuration()
                    										 : FireworksEffect.getBurstDuration()) * lifeScale);
            float percentDone = progress(this.startTime, (int)(newDurationNanos / NANOS_PER_MS));
            int alphaN = (int)(255 * (2 * (1 - percentDone)));
            if (alphaN <= 0) {
                return;
            }
            // Elapsed real time in seconds; together with velocities in pixels per second this
            // gives positions in pixels.
            double seconds = 1D * (fireworkFrameTime - startTime) / FireworksEffect.getNanosPerSecond();
            // Current position of the spark...
            double ix = originX + seconds * vx;
            // Position is origin + v·t + GRAVITY·t², with y growing downward. Example: t 1 s and
            // vy −80 give originY − 80 + 15 = originY − 65.
            double iy = originY + seconds * vy + Math.pow(seconds, 2D) * FireworksEffect.GRAVITY;
            // The tail end is the position percentDone × trailRatio seconds earlier. Example:
            // trailRatio .4 at progress .5 gives a tail 0.2 s behind. Before that much time has
            // passed the tail uses the current time, so the line has zero length.
            double time = percentDone * trailRatio;
            seconds = seconds < time ? seconds : seconds - time;
            // Position of the end of its tail...
            double fx = originX + seconds * vx;
            double fy = originY + seconds * vy + Math.pow(seconds, 2D) * FireworksEffect.GRAVITY;
            Color paintColor = graphics.getColor();
            // Full colour for the first half of the life, then the alpha computed above, clamped
            // to 0–255.
            Color newColor = percentDone < .5F ? color
                                      :
                                          new Color(color.getRed(),
                                                    color.getGreen(),
                                                    color.getBlue(),
                                                    alphaN > 255 ? 255 : alphaN < 0 ? 0 : alphaN);
            graphics.setColor(newColor);
            graphics.drawLine((int)ix, (int)iy, (int)fx, (int)fy);
            
            float oldAlpha = GraphicsAlpha.getAlpha(graphics);
            // The burning point fades from .5 opacity to 0 over the spark's life, independent of
            // the line's alpha.
            GraphicsAlpha.setAlpha(graphics, (1F - percentDone) / 2F);
            // Draw burning points...
            KImage sparkImage = bigBurst ? FireworksEffect.getSharedSparkle() : image;
            // Shifts the image up and left by 4 px for trail sparks or 8 px for burst sparks,
            // around the computed point.
            int offset = bigBurst ? 4 : 8;
            FireworksEffect.applySparkImage(FireworksEffect.this, sparkImage.getImage());
            sparkImage.paint(graphics, (int)(ix - offset), (int)(iy - offset), null);
            // The caller's alpha and colour are restored so that the next spark or rocket starts
            // from the same graphics state.
            GraphicsAlpha.setAlpha(graphics, oldAlpha);
            
            graphics.setColor(paintColor);
        }
    }

	/**
	 * Static accessors such as this one let the inner classes reach the timing constants and
	 * shared images.
	 */
	public static long getBurstDuration() {
		return BURST_DURATION;
	}

	public static Color[] getPalette() {
		return PALETTE;
	}

	public static KImage[] getSparkImages() {
		return sparkImages;
	}

	/**
	 * Forwards the image to registerImage on the given effect; applySparkImage below does the
	 * same.
	 */
	public static void applyImage(FireworksEffect fireworksEffect, Image image) {
		fireworksEffect.registerImage(image);
	}

	public static KImage getSharedSparkle() {
		return sharedSparkle;
	}

	public static double[] getTrajectory() {
		return FireworksEffect.TRAJECTORY;
	}

	public static long getFadeDuration() {
		return FireworksEffect.FADE_DURATION;
	}

	public static long getNanosPerSecond() {
		return NANOS_PER_SECOND;
	}

	public static void applySparkImage(FireworksEffect fireworksEffect, Image image) {
		fireworksEffect.registerImage(image);
	}
}
