/*
 * Animates a surfer that rises out of the chat panel, rides from left to right dropping one letter
 * of the message text at a time, then sinks back out of view. The constructor loads images and
 * picks a fixed random row of wave frames, and paintOverlay rebuilds the letter sequence on each
 * call and fills the water colour under the scene. paintFrame then chooses one of three phases
 * from the shared clock fields: rising during the first 4 s, surfing until the travel time is used
 * up, then sinking for 4 s after the flip. Both paint methods may set flipTime and endTime, and
 * letters show only after paintOverlay has set travelTime and frameSequence.
 */
package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.KImage;
import base.TextPanel;
import base.smileyfeatures.TextPanelSpriteChannelSurfer$IOException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class SurferSprite extends TimeUtils {

	private static final long NANOS_PER_MILLI = 1000000L;
	private static final long NANOS_PER_SECOND = 1000000000L;
	/**
	 * Lower bound for travelTime, which is the time the surfer takes to cross the panel.
	 */
	private static final long PHASE_ONE_NANOS = 11200000000L;
	private static final long DELAY_NANOS = 4000000000L;
	private static final long HOLD_NANOS = 4000000000L;
	/**
	 * Upper bound for the first travelTime estimate in buildFrameSequence.
	 */
	private static final long CYCLE_NANOS = 36000000000L;

	private static final String LETTER_IMAGE_PREFIX = "features/surfer/letter_";
	private static final String SURFER_IMAGE_PATH = "features/surfer/surfer.gif";
	private static final String MASK_IMAGE_PATH = "features/surfer/bgmask.png";
	private static final String WAVE_IMAGE_PREFIX = "features/surfer/wave_";
	private static final String GIF_EXTENSION = ".gif";
	public int waterLevel = 77;
	/**
	 * Spacing in pixels for each of the four wave images, indexed the same way as the wave files.
	 */
	public int[] waveWidths = { 32, 64, 64, 128 };
	private long endTime;
	private long startTime;
	private GroupFrame frame;
	private String channelName;
	private TextPanel textPanel;
	private KImage[] letters;
	private KImage surfer;
	private KImage[] waves;
	private KImage mask;
	/**
	 * Horizontal step after each entry in waves, taken from waveWidths for the image chosen at the
	 * same index.
	 */
	public int[] waveOffsets;

	private int frameCount = 0;
	private long flipTime = -1L;
	private double travelTime = 0.0D;
	public Easing easing = new Easing();
	private static Color SURFER_COLOR;
	static {
		try {
			SURFER_COLOR = new Color(56, 121, 197);
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
	} // #3879C5
	private static final double WAVE_RATIO = 2.2D;
	private static final int SURFER_Y_OFFSET = 85;
	private static final int MASK_TILE_WIDTH = 64;
	private static final int WAVE_HEIGHT = 40;
	private static final long LETTER_SPACING_NANOS = 1200000000L;
	private static final long LETTER_START_NANOS = 850000000L;

	/**
	 * Largest gap in pixels allowed between two dropped letters before travelTime is stretched.
	 */
	private static final int MIN_WAVE_SPAN = 100;

	public SurferSprite(GroupChat chat, Hashtable hashtable, TextPanel textPanel, GroupFrame frame) {
		super(chat, hashtable, 6000);
		this.frame = frame;
		this.channelName = frame.getChannelName();
		this.textPanel = textPanel;

		// Any non-null value is turned into a String by concatenation; with no "txt" entry the
		// text is empty and no letters are loaded.
		Object txt = hashtable.containsKey("txt") ? hashtable.get("txt") : null;
		String text = "";
		if (txt != null)
			text = text + txt;
		this.startTime = now();

		this.surfer = loadImage(SURFER_IMAGE_PATH).copy();
		KImage[] images = new KImage[4];
		for (int i = 0; i < images.length; ++i) {
			images[i] = loadImage(WAVE_IMAGE_PREFIX + i + GIF_EXTENSION);
		}

		this.waves = new KImage[10];
		this.waveOffsets = new int[this.waves.length];
		for (int i = 0; i < this.waves.length; ++i) {
			// Each of the ten slots gets a random image, and its offset comes from the same index
			// so the spacing fits that image.
			int index = (int) (Math.random() * images.length);
			this.waves[i] = images[index];
			this.waveOffsets[i] = this.waveWidths[index];
		}

		this.mask = loadImage(MASK_IMAGE_PATH);

		this.letters = new KImage[text.length()];
		for (int i = 0; i < text.length(); ++i) {
			// The file name holds the character code, so 'A' loads letter_65.gif.
			this.letters[i] = loadImage(LETTER_IMAGE_PREFIX + ((int) text.charAt(i)) + GIF_EXTENSION);
		}
		// Code 32 is the space character; this image pads the letter row.
		this.spacerImage = loadImage(LETTER_IMAGE_PREFIX + 32 + GIF_EXTENSION);
		// This is an upper bound of 44 s. The flip in paintFrame or paintOverlay sets a new end time 4 s
		// after it.
		this.endTime = (this.startTime + CYCLE_NANOS + DELAY_NANOS + HOLD_NANOS);
		// Whole seconds of the clock, used to seed the wave indexes so the wave pattern stays the
		// same on every frame.
		this.startSecond = (now() / NANOS_PER_SECOND);
	}

	private long startSecond;
	public KImage[] frameSequence;
	private KImage spacerImage;

	/**
	 * Chooses travelTime so that letters dropped 1.2 s apart land at most 100 px apart, then
	 * centres the letters with spacers across the width. Example at width 1400 with 5 letters: 16
	 * s gives x 205 and 325 (gap 120), 18.5 s gives 177 and 281 (gap 104), and 21 s gives 156 and
	 * 247 (gap 91), so travelTime ends at 21 s.
	 */
	private final void buildFrameSequence(int width) {
		double rawNanos = 10000000000L + LETTER_SPACING_NANOS * this.letters.length;
		this.travelTime = (rawNanos < PHASE_ONE_NANOS ? PHASE_ONE_NANOS
				: rawNanos > CYCLE_NANOS ? CYCLE_NANOS : rawNanos);
		int firstX = positionAt(width, (long) this.travelTime,
				this.startTime + DELAY_NANOS + LETTER_START_NANOS + LETTER_SPACING_NANOS);
		int secondX = positionAt(width, (long) this.travelTime,
				this.startTime + DELAY_NANOS + LETTER_START_NANOS + LETTER_SPACING_NANOS * 2L);
		// A longer travel time slows the surfer, so the gap between letters shrinks; each step
		// adds 0.5 s per letter.
		while (this.travelTime > PHASE_ONE_NANOS && secondX - firstX > MIN_WAVE_SPAN) {
			this.travelTime += 5.0E8D * this.letters.length;
			firstX = positionAt(width, (long) this.travelTime,
					this.startTime + DELAY_NANOS + LETTER_START_NANOS + LETTER_SPACING_NANOS);
			secondX = positionAt(width, (long) this.travelTime,
					this.startTime + DELAY_NANOS + LETTER_START_NANOS + LETTER_SPACING_NANOS * 2L);
		}
		int letterSpan = secondX - firstX;
		int totalSpan = this.letters.length * letterSpan;

		// Example at width 800, 5 letters, span 75: total 375, (800-77-375)/75 = 4 spacers, 2
		// before and 2 after, 9 frames in all.
		if (totalSpan < width - this.waterLevel) {
			int padding = (width - this.waterLevel - totalSpan) / letterSpan;
			this.frameSequence = new KImage[this.letters.length + padding];
			int leadingPadding = padding / 2;
			int index = 0;
			while (index < leadingPadding) {
				this.frameSequence[index] = this.spacerImage;
				++index;
			}
			for (index = 0; index < this.letters.length; ++index) {
				this.frameSequence[index + leadingPadding] = this.letters[index];
			}
			for (index = leadingPadding + this.letters.length; index < this.frameSequence.length; ++index) {
				this.frameSequence[index] = this.spacerImage;
			}
		} else {
			// With no room to spare, the letters array itself is used without padding.
			this.frameSequence = this.letters;
		}
		this.frameCount = this.frameSequence.length;
	}

	public boolean paintFrame(Graphics graphics, int x, int y, int width, int height,
			ImageObserver observer) {
		try {
			// A missing frame or a switched channel reports the animation as finished at once.
			if ((this.frame == null) || (!this.frame.getChannelName().equals(this.channelName)))
				return true;
			long now = now();
			float progress = progress(this.startTime, (int) (this.travelTime / NANOS_PER_MILLI));
			// Once flipTime is set the sprite stays in the sinking phase; the first paint that
			// sees progress above 1 records the flip and allows 4 s more.
			if (this.flipTime != -1L) {
				paintRecovering(width, height, graphics, observer);
			} else if (progress > 1.0D) {
				this.flipTime = now();
				this.endTime = (now() + HOLD_NANOS);
				paintRecovering(width, height, graphics, observer);
			} else if (now < this.startTime + DELAY_NANOS) {
				paintSubmerging(width, height, graphics, observer);
			} else {
				paintSurfing(width, height, graphics, observer);
			}
			// kill sets endTime to the current time, so a later call returns true.
			return now() > this.endTime;
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
		return false;
	}

	private final void paintSurfing(int width, int height, Graphics graphics,
			ImageObserver observer) {
		try {
			int baseY = computeBaseY(height);
			paintWaterFill(graphics, baseY, width, observer);
			paintWaves(width, baseY, graphics, observer);
			paintSurferSprites(width, baseY, graphics, observer);
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
	}

	/**
	 * Maps a time to an x position: 0 at 4 s after start, max(width, 800) + 200 once the duration
	 * has passed, so at the end the surfer is past the right edge. Example: width 600, 16 s
	 * duration, 2050 ms elapsed gives (int) (1000 * 2050 / 16000) = 128.
	 */
	private final int positionAt(int width, long duration, long time) {
		try {
			int clampedWidth = width > 800 ? width : 800;
			return (int) ((clampedWidth + 200) * elapsedRatio(this.startTime + DELAY_NANOS,
					(int) (duration / NANOS_PER_MILLI), time));
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
		return 0;
	}

	public static int millisBetween(long start, long end) {
		try {
			// Nanosecond difference truncated to whole milliseconds.
			return (int) ((end - start) / NANOS_PER_MILLI);
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
		return 0;
	}

	public static float elapsedRatio(long start, double durationMillis, long time) {
		try {
			// A duration of zero or less counts as already complete.
			return durationMillis <= 0.0D ? 1.0F
					: (float) millisBetween(start, time) / (float) durationMillis;
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
		return 0;
	}

	/**
	 * Draws each letter where the surfer was at the moment it was dropped, so placed letters stay
	 * still while the surfer moves on. Before paintOverlay builds the sequence frameCount is 0 and
	 * nothing is drawn.
	 */
	private final void paintWaves(int width, int baseY, Graphics graphics,
			ImageObserver observer) {
		try {
			long now = now();
			for (int i = 0; i < this.frameCount; ++i) {
				KImage image = this.frameSequence[i];
				registerImage(image.getImage());
				// Letter i is dropped 4.85 s + i * 1.2 s after start, so letter 0 appears at 4.85
				// s.
				long startOffset = DELAY_NANOS + LETTER_START_NANOS + i * LETTER_SPACING_NANOS;
				if (now < startTime + startOffset)
					break;
				image.paint(graphics,
						positionAt(width, (long) this.travelTime, startTime + startOffset) + 20,
						baseY - 40, observer);
			}
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
	}

	private final void paintSubmerging(int width, int height, Graphics graphics, ImageObserver observer) {
		try {
			int baseY = computeEasedY(height);
			paintWaterFill(graphics, baseY, width, observer);
			paintSurferSprites(width, baseY, graphics, observer);
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
	}

	private final void paintSurferSprites(int width, int baseY, Graphics graphics, ImageObserver observer) {
		int surferX = positionAt(width, (long) this.travelTime, now());
		int waveIndex = (int) this.startSecond;
		// The row is anchored on the surfer's x, so the waves move with it.
		int waveX = surferX - waveOffsetAt(waveIndex);
		// waves behind the surfer, drawn leftwards until off screen
		while (waveX >= -130) {
			KImage waveFrame = waveFrameAt(waveIndex);
			registerImage(waveFrame.getImage());
			waveFrame.paint(graphics, waveX, baseY - SURFER_Y_OFFSET, observer);
			waveX -= waveOffsetAt(waveIndex - 1);
			--waveIndex;
		}
		registerImage(this.surfer.getImage());
		this.surfer.paint(graphics, surferX, baseY - SURFER_Y_OFFSET, observer);

		// waves ahead of the surfer, drawn rightwards up to the width
		waveIndex = (int) (this.startSecond * 2L);
		// Waves in front start waterLevel pixels to the right of the surfer.
		waveX = surferX + this.waterLevel;
		while (waveX < width) {
			KImage waveFrame = waveFrameAt(waveIndex);
			registerImage(waveFrame.getImage());
			waveFrame.paint(graphics, waveX, baseY - SURFER_Y_OFFSET, observer);
			waveX += waveOffsetAt(waveIndex);
			++waveIndex;
		}
	}

	private final int computeEasedY(int height) {
		try {
			float ratio = progress(this.startTime, 4000.0D);
			// Rises from height + 50, below the panel, toward the surfing line as the eased 4 s
			// ratio grows. When the eased value is 1 it equals computeBaseY, e.g. height 220 gives
			// 220 + 50 - 100 = 170.
			return (int) (height + 50 - height / WAVE_RATIO * easing.transform(ratio, 0L));
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
		return 0;
	}

	private final int computeBaseY(int height) {
		try {
			return (int) (height + 50 - height / WAVE_RATIO);
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
		return 0;
	}

	private final void paintWaterFill(Graphics graphics, int baseY, int width, ImageObserver observer) {
		try {
			registerImage(this.mask.getImage());
			// One extra tile covers the remainder of the width: width 600 gives 10 tiles spanning
			// 640 px.
			int tileCount = width / MASK_TILE_WIDTH + 1;
			int tileX = 0;
			int tile = 0;
			while (tile < tileCount) {
				this.mask.paint(graphics, tileX, baseY - 50, observer);
				tileX += MASK_TILE_WIDTH;
				++tile;
			}
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
	}

	private final void paintRecovering(int width, int height, Graphics graphics,
			ImageObserver observer) {
		try {
			int baseY = computeLiftY(height);
			paintWaterFill(graphics, baseY, width, observer);
			paintSurferSprites(width, baseY, graphics, observer);
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
	}

	private final int computeLiftY(int height) {
		try {
			// The reverse of computeEasedY: at the flip it is the surfing line, and it sinks to
			// height + 50 as progress since the flip moves from 0 to 1 over 4 s.
			return (int) (height + 50 - height / WAVE_RATIO * (1.0D - progress(this.flipTime, 4000.0D)));
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
		return 0;
	}

	private final KImage waveFrameAt(int index) {
		try {
			// abs after the modulo keeps negative indexes, reached while walking left, inside the
			// array.
			return this.waves[Math.abs(index % this.waves.length)];
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
		return null;
	}

	private final int waveOffsetAt(int index) {
		try {
			return this.waveOffsets[Math.abs(index % this.waveOffsets.length)];
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
		return 0;
	}

	/**
	 * Uses the same phase choice as paintFrame to find the water line, so the solid fill lines up
	 * with the water tiles drawn there.
	 */
	public void paintOverlay(Graphics graphics, int width, int height, ImageObserver observer) {
		// The sequence is rebuilt on every paint.
		buildFrameSequence(width);

		Color previousColor = graphics.getColor();
		graphics.setColor(SURFER_COLOR);
		float progress = progress(this.startTime, (int) (this.travelTime / NANOS_PER_MILLI));
		long now = now();

		int baseY;
		if (this.flipTime != -1L) {
			baseY = computeLiftY(height);
		} else {
			if (progress > 1.0D) {
				this.flipTime = now();
				this.endTime = (now() + HOLD_NANOS);
				baseY = computeLiftY(height);
			} else {
				if (now < this.startTime + DELAY_NANOS) {
					baseY = computeEasedY(height);
				} else {
					baseY = computeBaseY(height);
				}
			}
		}

		// The fill starts 15 px below the water line and is half the panel high.
		graphics.fillRect(0, baseY + 15, width, height / 2);
		graphics.setColor(previousColor);
	}

	/**
	 * Zero size, together with isDetachedFromText returning true, means the sprite takes up no
	 * room in the text layout.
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
		try {
			this.endTime = now();
		} catch (TextPanelSpriteChannelSurfer$IOException e) {
		}
	}

	public String getName() {
		return "Surfer";
	}
}
