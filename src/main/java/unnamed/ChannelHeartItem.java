/*
 * Animates two hearts that fly up from the bottom of the area to a slot chosen by the item's
 * index, then bounce, and then either fade out or idle with a periodic heartbeat. paint picks the
 * phase from state flags: while enabled the hearts fly; when the flight ends, enabled is cleared
 * and bouncing is set; bouncing lasts for the bounce plus hold time; after that a done item fades
 * until fadeFinished is set, and any other item idles. Each phase records its start time on its
 * first painted frame, so timing counts from when the phase first appears on screen. The markup,
 * attribute map and cache key are each built on first request and cached, and the attributes and
 * key both embed the markup.
 */
package unnamed;

import base.KImage;
import base.smileyfeatures.SFChannelBGHeart$ArrayOutOfBoundsException;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.Hashtable;
import java.util.Random;

public class ChannelHeartItem extends ChannelBgItem {

	/**
	 * getScale indexes this array with the item's index: factor is a fraction of the screen width
	 * and baseY an absolute Y, so on an 800 px wide screen index 0 lands at x 200, y 10.
	 */
	public static final ChannelBgLayout.ScalePair[] HEART_SCALES = new ChannelBgLayout.ScalePair[] {
		new ChannelBgLayout.ScalePair(0.25, 10), new ChannelBgLayout.ScalePair(0.43, 100)
	};
	/**
	 * Start X of the first and second heart as a fraction of the width; at w = 800 they start at
	 * 40 and 640.
	 */
	public static final double[] HEART_START_X = { 0.05, 0.8 };
	
	public static final String FLY_IMAGE_PATH = "features/channelheart/heart_fly.png";
	public static final String BOUNCE_IMAGE_PATH = "features/channelheart/heart_bounce_010.png";
	public static final String HOVER_IMAGE_PATH = "features/channelheart/heart_hover.png";

	
	private static final Font SMALL_FONT = new Font("Arial", Font.PLAIN, 11);
	private static final Font LARGE_FONT = new Font("Arial", Font.PLAIN, 15);
	
	/**
	 * Repeats the width, height and location values held in the constants below, so the cache key
	 * only matches the attributes while both are kept in step.
	 */
	private static final String ATTR_SUFFIX = ".w_207.h_126.location_1.content_";
	private static final String ATTR_PREFIX = "/openpulldown id_+ ";
	
	/**
	 * Pulldown width, used for the attribute map.
	 */
	private static final int HEART_WIDTH = 207;
	
	/**
	 * Pulldown height, used for the attribute map.
	 */
	private static final int HEART_HEIGHT = 126;

	/**
	 * Value of the "location" attribute.
	 */
	private static final int HEART_LOCATION = 1;
	
	/**
	 * Value of the "my" attribute.
	 */
	private static final int HEART_MY = -2;
	
	private static final String KEY_CONTENT = "content";
	private static final String KEY_WIDTH = "w";
	private static final String KEY_HEIGHT = "h";
	private static final String KEY_LOCATION = "location";
	private static final String KEY_MY = "my";
	
	private static final long FLY_DURATION_NS = 20 * NANOS_PER_SECOND;
	private static final long FADE_DURATION_NS = 4 * NANOS_PER_SECOND;
	private static final long BOUNCE_DURATION_NS = 3 * NANOS_PER_SECOND;
	private static final long HOLD_DURATION_NS = 1 * NANOS_PER_SECOND;
	/**
	 * Bound passed to nextInt, so each idle cycle adds 0 to 89 whole seconds to IDLE_PERIOD_NS.
	 */
	private static final int IDLE_JITTER_RANGE = 90; // seconds
	private static final long IDLE_PERIOD_NS = 90 * NANOS_PER_SECOND;
	/**
	 * Length of one frame in both the bounce and the beat animation: the 10 bounce frames span 1 s
	 * and the 12 beat frames span 1.2 s.
	 */
	private static final long FRAME_STEP_NS = 100 * NANOS_PER_MILLI;
	/**
	 * Flight time grows by one step for each full 70 px of height.
	 */
	private static final long STEP_NS = 1 * NANOS_PER_SECOND;
	
	private static final int HEART_X_OFFSET = 53;
	
	/**
	 * Shared by all heart items, so their idle jitter values come from one sequence.
	 */
	private static Random random = new Random();
	
	
	private String fotoFrom;
	private String fotoTo;
	private Hashtable attributes = null;
	private String markup = null;
	private String cacheKey = null;
	
	/**
	 * A value of 0 means the phase has not started; each paint method sets its own start time on
	 * its first call, and computeWobble also reads flyStart.
	 */
	private long flyStart = 0;
	private long fadeStart = 0;
	private long bounceStart = 0;
	private long idleStart = 0;
	
	/**
	 * Set when the flight ends and cleared once the bounce and hold time has passed.
	 */
	private boolean bouncing = false;
	private int idleJitter = 0;
	
	private KImage flyImageA;
	private KImage flyImageB;
	private KImage bounceBase;
	private KImage hoverImage;
	/**
	 * Sized to match the number of frame files the constructor loads into each array.
	 */
	private KImage[] bounceFrames = new KImage[10];
	private KImage[] beatFrames = new KImage[12];
	
	public ChannelHeartItem(
			String fotoFrom, String fotoTo, String primaryText, String secondaryText,
			int index, boolean enabled, ChannelStarSprite sprite) {
		super(primaryText, secondaryText, index, enabled);
		
		this.fotoFrom = fotoFrom; this.fotoTo = fotoTo;
		// Hit-box size and offset read by getBounds, which adds the offset to the position taken
		// from getScale.
		super.width = 105; super.height = 48;
		super.offsetX = 10; super.offsetY = 10;
		
		// The same file is loaded twice, giving each of the two flying hearts its own KImage.
		flyImageA = sprite.loadImage(FLY_IMAGE_PATH);
		flyImageB = sprite.loadImage(FLY_IMAGE_PATH);
		bounceBase = sprite.loadImage(BOUNCE_IMAGE_PATH);
		hoverImage = sprite.loadImage(HOVER_IMAGE_PATH);
		// Names run from heart_bounce_01 to heart_bounce_010, so the last frame is the same file
		// as BOUNCE_IMAGE_PATH.
		for(int i = 0; i < bounceFrames.length; i++)
			bounceFrames[i] = sprite.loadImage("features/channelheart/heart_bounce_0" + (i+1) + ".png");
		for(int i = 0; i < beatFrames.length; i++)
			beatFrames[i] = sprite.loadImage("features/channelheart/heartbeat_0" + (i+1) + "_0,1sec.png");
	}
	
	@Override
	public ChannelBgLayout.ScalePair getScale() {
		try { return HEART_SCALES[super.index]; } catch(SFChannelBGHeart$ArrayOutOfBoundsException aioobe) { return null; }
	}
	
	@Override
	public void paint(Graphics g, int width, int height, ImageObserver io, ChannelStarSprite sprite) {
		// Checks run in this order, so an item that is marked done during its bounce keeps
		// bouncing and only starts to fade afterwards.
		if(super.enabled) {
			paintFly(g, width, height, io, sprite);
		} else if(bouncing) {
			paintBounce(g, width, height, io, sprite);
		} else if(super.done) {
			paintFade(g, width, height, io, sprite);
		} else {
			paintIdle(g, width, height, io, sprite);
		}
	}
	
	private final void paintFly(Graphics g, int w, int h, ImageObserver io, ChannelStarSprite sprite) {
		if(flyStart == 0) flyStart = nowNanos();
		
		// Duration varies with the height, because everything flies up from the bottom.
		final long durationNS = Math.min((h / 70) * STEP_NS, FLY_DURATION_NS);
		
		// Example: h = 500 gives 500 / 70 = 7 steps, a 7 s flight; h = 1500 would give 21 s, which
		// is capped at 20 s. Below, alpha 0 places a heart at y = h and alpha 1 places it at
		// baseY.
		float alpha = ChannelStarSprite.progress(flyStart, (int)(durationNS / NANOS_PER_MILLI));
		
		// Both values are the same, so the two hearts rise side by side and land at the same
		// height.
		double endY0 = getScale().baseY;
		double endY1 = getScale().baseY;
		double y0 = endY0 + (h - endY0) * (1 - alpha);
		double y1 = endY1 + (h - endY1) * (1 - alpha);
		double startX0 = computeAnchor(true, w, h);
		double startX1 = computeAnchor(false, w, h);
		double endX0 = w * getScale().factor;
		// The second heart lands HEART_X_OFFSET pixels to the right of the first.
		double endX1 = (w * getScale().factor) + HEART_X_OFFSET;
		
		double x0 = startX0 + (endX0 - startX0) * alpha;
		double x1 = startX1 - (startX1 - endX1) * alpha;
		
		// The wobble is added after the straight-line position is known, so it only moves the
		// hearts sideways.
		x0 = computeWobble(x0, true, h, y0, endY0, durationNS);
		x1 = computeWobble(x1, false, h, y1, endY1, durationNS);
		
		sprite.applyImage(flyImageA.getImage());
		flyImageA.paint(g, (int)x0, (int)y0, io);
		
		sprite.applyImage(flyImageB.getImage());
		flyImageB.paint(g, (int)x1, (int)y1, io);
		
		// Ends the flight by clearing enabled, which makes the next paint call draw the bounce.
		if(nowNanos() > (flyStart + durationNS)) {
			super.enabled = false;
			bouncing = true;
		}
	}
	
	/**
	 * Adds a damped sine wobble to the given X value. The second heart swings
	 * in the opposite phase of the first one.
	 * 
	 * @param baseX The X position before wobbling.
	 * @param first True for the first heart, false for the second.
	 * @param h Height of the current window.
	 * @param currentY The heart's current Y position.
	 * @param endY The heart's final Y position.
	 * @param durationNS Total duration of flight.
	 */
	private final double computeWobble(double baseX, boolean first, int h, double currentY, double endY, long durationNS) {
		// Milliseconds since the flight began; both timestamps are cut to whole milliseconds
		// before subtracting.
		double ms = (nowNanos() / NANOS_PER_MILLI) - (flyStart / NANOS_PER_MILLI);
		double sec = ms / 1000;
		// Example: a 7 s flight gives 7 / 1.25 = 5.6, rounded up to 6.
		double totalTime = Math.ceil(durationNS / 1E9 / 1.25);
		double distance = h - endY;
		int ampDivisor = 5;
		
		// damping factor, kept between 0.1 and 0.9
		double e = 0.1 + ((100 - h / ampDivisor) / 100.0);
		// Example: h = 300 gives 0.1 + (100 - 60) / 100 = 0.5; h = 50 gives 1.0, which is clamped
		// to 0.9; h = 600 gives -0.1, which is raised to 0.1.
		if(e > 0.9) e = 0.9;
		else if(e < 0.1) e = 0.1;
		double eSub = e * (sec / 2);
		// The wobble decays as exp(-e * sec / 2), so taller areas, which get a smaller e, swing
		// for longer.
		double eTotal = Math.pow(Math.E, -eSub);
		
		// amplitude grows with the height, up to 100 pixels
		double amplitude = Math.min((double)(h / ampDivisor), 100.0) * eTotal;
		// Example: with distance 490 and totalTime 6 this is 1 / (70 + 81.7), about 0.0066 radians
		// per millisecond.
		double frequency = 1.0 / (70.0 + distance / totalTime);
		// The phase offset of PI makes the second heart swing opposite the first, and the cast
		// truncates the result to whole pixels.
		return (int)(baseX + amplitude * Math.sin(frequency * ms + (first ? 0 : Math.PI)));
	}
	
	private final double computeAnchor(boolean first, int w, int h) {
		try { return w *  HEART_START_X[first ? 0 : 1]; } catch(SFChannelBGHeart$ArrayOutOfBoundsException aioobe) { return 0; }
	}
	
	private final void paintBounce(Graphics g, int w, int h, ImageObserver io, ChannelStarSprite sprite) {
		if(bounceStart == 0) bounceStart = nowNanos();
		long now = nowNanos();
		// Saved so the alpha on g can be restored once the frame is drawn.
		float oldAlpha = GraphicsAlpha.getAlpha(g);
		
		KImage finalImage = bounceBase;
		
		// During the one-second hold after the bounce, alpha drops from 1.0 toward 0.5; before
		// that, the alpha already on g is used.
		if(now > bounceStart + BOUNCE_DURATION_NS)
			GraphicsAlpha.setAlpha(g, (float)(0.5 + (0.5 * (1 - ChannelStarSprite.progress(bounceStart + BOUNCE_DURATION_NS, 1000.0)))));
		
		// Picks the latest frame whose start time has passed: 250 ms into the bounce, i = 2 (200
		// ms) wins. Only at exactly bounceStart does the base image stay.
		for(int i = bounceFrames.length - 1; i >= 0; i--) {
			if(now > bounceStart + i * FRAME_STEP_NS) {
				finalImage = bounceFrames[i];
				break;
			}
		}
		
		sprite.applyImage(finalImage.getImage());
		finalImage.paint(g,
				(int)(w * getScale().factor),
				(int)getScale().baseY, io);
		
		GraphicsAlpha.setAlpha(g, oldAlpha);
		// After 3 s of bounce plus 1 s of hold, paint moves on to the fade or idle phase.
		if(nowNanos() > bounceStart + BOUNCE_DURATION_NS + HOLD_DURATION_NS) bouncing = false; 
	}
	
	private final void paintFade(Graphics g, int w, int h, ImageObserver io, ChannelStarSprite sprite) {
		try {
			if(fadeStart == 0) fadeStart = nowNanos();
			if(nowNanos() > fadeStart + FADE_DURATION_NS) {
				super.fadeFinished = true;
			} else {
				// Progress runs over 4000 ms, and the heart is drawn with 1 - progress as its
				// alpha.
				float alpha = ChannelStarSprite.progress(fadeStart, (double)(FADE_DURATION_NS / NANOS_PER_MILLI));
				float oldAlpha = GraphicsAlpha.getAlpha(g);
				GraphicsAlpha.setAlpha(g, 1 - alpha);
				
				sprite.applyImage(bounceBase.getImage());
				bounceBase.paint(g, (int)(w * getScale().factor), (int)getScale().baseY, io);
				
				GraphicsAlpha.setAlpha(g, oldAlpha);
			}
		} catch(SFChannelBGHeart$ArrayOutOfBoundsException aioobe) { }
	}
	
	private final void paintIdle(Graphics g, int w, int h, ImageObserver io, ChannelStarSprite sprite) {
		try {
			if(idleStart == 0) {
				idleStart = nowNanos();
				idleJitter = random.nextInt(IDLE_JITTER_RANGE);
			}
			
			// The next beat starts 90 s plus 0 to 89 s of jitter after idleStart, and until then
			// the heart is drawn at half alpha. Once its twelve frames have shown (1.2 s), the cycle
			// restarts with new jitter.
			long beatStart = idleStart + IDLE_PERIOD_NS + (idleJitter * NANOS_PER_SECOND);
			KImage finalImage = bounceBase;
			long now = nowNanos();
			float oldAlpha = GraphicsAlpha.getAlpha(g);
			
			// While selected, the hover image is shown and the beat timing goes unchecked, so an
			// overdue reset waits until the item is deselected.
			if(super.selected)
				finalImage = hoverImage;
			else if(now > beatStart + beatFrames.length * FRAME_STEP_NS) {
				// The frame that restarts the cycle draws the base image at the alpha already on
				// g.
				idleStart = nowNanos();
				idleJitter = random.nextInt(IDLE_JITTER_RANGE);
			} else {
				if(now > beatStart) {
					for(int i = beatFrames.length - 1; i >= 0; i--) {
						if(now > beatStart + i * FRAME_STEP_NS) {
							finalImage = beatFrames[i];
							
							sprite.applyImage(finalImage.getImage());
							finalImage.paint(g,
									(int)(w * getScale().factor),
									(int)getScale().baseY, io);
							
							GraphicsAlpha.setAlpha(g, oldAlpha);
							return;
						}
					}
				} else {
					GraphicsAlpha.setAlpha(g, 0.5f);
				}
			}
			
			sprite.applyImage(finalImage.getImage());
			finalImage.paint(g,
					(int)(w * getScale().factor),
					(int)getScale().baseY, io);
			
			GraphicsAlpha.setAlpha(g, oldAlpha);
		} catch(SFChannelBGHeart$ArrayOutOfBoundsException aioobe) { }
	}
	
	@Override
	public String getMarkup() {
		// Built once; the texts are final and fotoFrom and fotoTo are never reassigned, so the
		// cached string stays current. Each text appears both escaped in full and escaped after
		// TextUtil.truncate with its font and limit.
		if(markup == null) {
			String primary = TextUtil.escape(super.primaryText);
			String shortPrimary = TextUtil.escape(TextUtil.truncate(super.primaryText, 95, SMALL_FONT, "..."));
			String secondary = TextUtil.escape(super.secondaryText);
			String shortSecondary = TextUtil.escape(TextUtil.truncate(super.secondaryText, 110, LARGE_FONT, "..."));
			StringBuilder sb = new StringBuilder(); 
			
			sb.append("°>{bgImageBox}.noImages.bgColor_W.bgBorderColor_146,48,40<°"
					+ "#°12[146,48,40]+0001+9031°°>{table|w1|w1}<°");
			
			sb.append(fotoFrom); sb.append("°>{tc}<+0000°");
			sb.append(fotoTo); sb.append("°>{tr}<>CENTER<+9504°");
			
			sb.append("°>_h"); sb.append(shortPrimary); sb.append("|/ww "); sb.append(primary); sb.append("<°");
			sb.append("°>{tc}<>CENTER<+9504°");
			
			sb.append("°>_h"); sb.append(shortSecondary); sb.append("|/ww "); sb.append(secondary); sb.append("<°");
			sb.append("°>{endtable}<°#°>{aligntop}34<+0009°°");
			sb.append(">features/channelheart/foto-connection_heart.png<°");
			
			markup = sb.toString();
		} return markup;
	}

	@Override
	public Hashtable getAttributes() {
		// Built once, with the cached markup stored under "content".
		if(attributes == null) {
			attributes = new Hashtable();
			attributes.put(KEY_CONTENT, getMarkup());
			attributes.put(KEY_WIDTH, HEART_WIDTH);
			attributes.put(KEY_HEIGHT, HEART_HEIGHT);
			attributes.put(KEY_LOCATION, HEART_LOCATION);
			attributes.put(KEY_MY, HEART_MY);
		} return attributes;
	}

	@Override
	public String getCacheKey() {
		// Example: index 1 gives "/openpulldown id_+ 1.w_207.h_126.location_1.content_" followed
		// by the markup.
		if(cacheKey == null)
			cacheKey = ATTR_PREFIX + super.index + ATTR_SUFFIX + getMarkup();
		return cacheKey;
	}

	@Override
	public String toString() {
		try { return "HEART: " + super.primaryText + " " + super.secondaryText + " " + super.index; }
		catch(SFChannelBGHeart$ArrayOutOfBoundsException aioobe) { return null; }
	}
}
