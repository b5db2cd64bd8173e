/*
 * Spawns rose petals at random positions for 30 seconds from construction and animates them down
 * to the baseline given to paintFrame, each drawn with an offset shadow. Every paintFrame call
 * draws all petals at 0.95 alpha and then, while the spawn window is open, may add one petal with
 * a chance that depends on elapsed time. Each Petal either falls straight with sideways drift or
 * swings in eased half arcs. On reaching the ground band it bounces briefly, freezes its position,
 * holds and fades, and then sets its finished flag, which allPetalsFinished polls to end the
 * effect.
 */
package unnamed;

import base.GroupFrame;
import base.KImage;
import base.TextPanel;
import base.module.Server;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Rains rose petals for 30 seconds. Each petal falls or sways down, settles near the baseline,
 * holds for 1 s and fades over 5 s. paintFrame() reports completion only after the spawn window has
 * closed and every petal has faded.
 */
public class BedOfRosesEffect extends TimeUtils {

	private static final long NANOS_PER_MILLI = 1000000L;
	private static final long NANOS_PER_SECOND = 1000000000L;
	/**
	 * endTime is startTime plus DURATION_NANOS, and both come from now(), the same clock every
	 * petal timestamp is read from.
	 */
	private long startTime;
	private long endTime;
	/**
	 * The two path arrays are parallel: index i of PETAL_IMAGE_PATHS pairs with index i of
	 * PETAL_SHADOW_IMAGE_PATHS, and the constructor relies on both having the same length.
	 */
	private static final String[] PETAL_IMAGE_PATHS = new String[] { "features/bedofroses/rosepetal_001.png", "features/bedofroses/rosepetal_002.png", "features/bedofroses/rosepetal_003.png", "features/bedofroses/rosepetal_004.png", "features/bedofroses/rosepetal_005.png", "features/bedofroses/rosepetal_006.png" };
	private static final String[] PETAL_SHADOW_IMAGE_PATHS = new String[] { "features/bedofroses/rosepetal_shadow_001.png", "features/bedofroses/rosepetal_shadow_002.png", "features/bedofroses/rosepetal_shadow_003.png", "features/bedofroses/rosepetal_shadow_004.png", "features/bedofroses/rosepetal_shadow_005.png", "features/bedofroses/rosepetal_shadow_006.png" };
	private KImage[] petalImages;
	private KImage[] shadowImages;
	private Easing curve;
	private static final long DURATION_NANOS = NANOS_PER_SECOND * 30;

	public BedOfRosesEffect(final Server server, final Hashtable params, final TextPanel textPanel, final GroupFrame frame) {
		super(server, params, 2000);
		this.startTime = now();
		this.endTime = this.startTime + DURATION_NANOS;
		this.petalImages = new KImage[PETAL_IMAGE_PATHS.length];
		this.shadowImages = new KImage[PETAL_IMAGE_PATHS.length];
		for (int i = 0; i < PETAL_IMAGE_PATHS.length; ++i) {
			this.petalImages[i] = loadImage(PETAL_IMAGE_PATHS[i]);
			this.shadowImages[i] = loadImage(PETAL_SHADOW_IMAGE_PATHS[i]);
		}
		this.petals = new ArrayList<Petal>();
		// One petal is placed at once, with originX from 100 up to 200, so the list is never empty
		// before the first frame.
		int randomImageIndex = (int) (Math.random() * this.petalImages.length);
		this.petals.add(new Petal(this.petalImages[randomImageIndex], this.shadowImages[randomImageIndex], (int) (100.0 + Math.random() * 100.0)));
		this.curve = new Easing();
	}

	public boolean paintFrame(final Graphics g, final int x, final int y, final int visibleAreaWidth, final int ycoordinate, final ImageObserver observer) {
		// The caller's alpha is saved and restored so the 0.95 applies only to petal drawing.
		final float composite = GraphicsAlpha.getAlpha(g);
		GraphicsAlpha.setAlpha(g, 0.95f);
		for (final Petal petal : this.petals) {
			petal.render(g, observer, ycoordinate);
		}
		GraphicsAlpha.setAlpha(g, composite);
		final long now = now();
		if (now < this.endTime) {
			// t marks 10 s steps: the spawn chance per call is 0.04 for the first 10 s, 0.07 from
			// 10 s to 20 s and 0.04 again until endTime. Expected spawns per second are the chance
			// times the frame rate, e.g. 0.07 × 30 frames ≈ 2.
			final double t = 10000000000.0;
			double chance = 0.04;
			if (now > this.startTime + 2.0 * t) {
				chance = 0.04;
			} else if (now > this.startTime + t) {
				chance = 0.07;
			}
			if (Math.random() < chance) {
				final int randomImageIndex = (int) (Math.random() * this.petalImages.length);
				// Later petals start with originX between 100 and visibleAreaWidth − 100, e.g. 100
				// to 700 for an 800 px wide area.
				this.petals.add(new Petal(this.petalImages[randomImageIndex], this.shadowImages[randomImageIndex], (int) (100.0 + Math.random() * (visibleAreaWidth - 100 - 100))));
			}
		}
		return this.allPetalsFinished();
	}

	/**
	 * Nothing is ever removed from petals, so this walks every petal spawned; it can only return
	 * true after endTime, once no more petals are added.
	 */
	private final boolean allPetalsFinished() {
		if ((now() > this.endTime) == false) {
			return false;
		}
		for (Petal petal : this.petals) {
			if (petal.isFinished() == false) {
				return false;
			}
		}
		return true;
	}

	public void paintOverlay(final Graphics g, final int width, final int visibleAreaHeight, final ImageObserver observer) {
	}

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
	}

	public String getName() {
		return "BedOfRoses";
	}

	/**
	 * Filled by the constructor and paintFrame; entries stay for the whole life of the effect,
	 * finished or not.
	 */
	public ArrayList<Petal> petals;

	/**
	 * Animation state for one petal. render dispatches on landedX: −1 means airborne, any other
	 * value means the position is frozen and only the hold and fade remain.
	 */
	private class Petal {

		private final KImage shadowImage;
		private final boolean flutters;
		private double angle;
		private double baseAngle;
		private final KImage petalImage;
		private int originX;
		private int originY;
		private double swayWidth;
		private double swayHeight;
		private double fallSpeed;
		private long startTimeNanos;
		private long durationNanos;
		private int landedX;
		private double spinRate;
		private double driftX;
		/**
		 * landedSinceNanos is when the petal first crossed groundY and starts the bounce,
		 * landedAtNanos is when the position froze and starts the 1 s hold, and landedShift is the
		 * frozen height above ycoordinate; all three use −1 for not yet set.
		 */
		public long landedSinceNanos = -1;
		public int landedShift = -1;
		public int shadowOffsetX = 3;
		public int shadowOffsetY = 3;
		public boolean finished = false;
		public long landedAtNanos = -1;

		public Petal(final KImage petalImage, final KImage shadowImage, final int originX) {
			this.baseAngle = 0.0;
			this.landedX = -1;
			this.petalImage = petalImage;
			this.shadowImage = shadowImage;
			this.originX = originX;
			// Starts 5 px above the top edge, fully out of view.
			this.originY = 0 - petalImage.getHeight(null) - 5;
			this.startTimeNanos = now();
			// One half swing of a swaying petal lasts 500 ms × 3 = 1.5 s.
			this.durationNanos = NANOS_PER_MILLI * 500 * 3;
			this.flutters = (Math.random() < 0.5);
			// spinRate lies between −0.2 and 0.3, so falling petals turn up to that many times per
			// second in either direction; driftX lies between −50 and 50.
			this.spinRate = 0.05 + (Math.random() - 0.5) * 0.5;
			this.driftX = Math.random() * 50.0;
			if (Math.random() > 0.5) {
				this.driftX *= -1.0;
			}
			if (this.flutters) {
				// Falling petals move down at 45 to 55 px per second; swaying petals instead get
				// an arc width and height of 20 to 25 px each.
				this.fallSpeed = 45.0 + Math.random() * 10.0;
			} else {
				this.swayWidth = 20.0 + Math.random() * 5.0;
				this.swayHeight = 20.0 + Math.random() * 5.0;
			}
			this.angle = Math.random() * spinRate * Math.PI;
			this.baseAngle = this.angle;
		}

		public boolean isFinished() {
			return this.finished;
		}

		/**
		 * After landing, the petal is drawn at the frozen landedX and landedShift. The fade
		 * multiplies the caller's alpha, so it stacks with the 0.95 set in paintFrame.
		 */
		private final void render(final Graphics g, final ImageObserver imageObserver, final int ycoordinate) {
			// Hold for 1 s at the caller's alpha, fade over the next 5 s, then set finished; a
			// finished petal is no longer drawn but stays in the list.
			if (this.landedX != -1) {
				final long now = now();
				if (now < this.landedAtNanos + NANOS_PER_SECOND * 1) {
					this.drawAt(g, imageObserver, this.landedX, ycoordinate - this.landedShift, this.angle);
				} else if (now < this.landedAtNanos + NANOS_PER_SECOND * 6) {
					float scalar = progress(this.landedAtNanos + NANOS_PER_SECOND * 1, 1000 * 5);
					float oldComposite = GraphicsAlpha.getAlpha(g);
					GraphicsAlpha.setAlpha(g, oldComposite * (1.0f - scalar));
					this.drawAt(g, imageObserver, this.landedX, ycoordinate - this.landedShift, this.angle);
					GraphicsAlpha.setAlpha(g, oldComposite);
				} else {
					this.finished = true;
				}
				return;
			}
			if (this.flutters) {
				this.renderFalling(g, imageObserver, ycoordinate);
			} else {
				this.renderSwaying(g, imageObserver, ycoordinate);
			}
		}

		private final void renderFalling(final Graphics g, final ImageObserver imageObserver, final int ycoordinate) {
			// time is seconds since spawn, and progress is its fraction of the time needed to fall
			// ycoordinate pixels, so the full driftX is reached near the baseline. Example:
			// ycoordinate 500 and fallSpeed 50 give 10 s, and at 5 s x = originX + 0.5 × driftX.
			double time = (now() - this.startTimeNanos) / 1000000000.0;
			final float progress = (float) (time / (ycoordinate / this.fallSpeed));
			double x = this.originX + progress * this.driftX;
			double y = this.originY + time * this.fallSpeed;
			// Past groundY the petal bounces: a lift of timeSpan² × 20 is subtracted from the
			// still growing linear y.
			if (y > this.groundY(ycoordinate)) {
				if (this.landedSinceNanos == -1L) {
					this.landedSinceNanos = now();
				}
				double gravity = 20.0;
				final double timeSpan = (now() - this.landedSinceNanos) / 1000000000.0;
				final double deltaY = timeSpan * gravity * 2.0;
				// The bounce ends after fallSpeed / 40 seconds, e.g. 1.25 s for fallSpeed 50;
				// landedShift then keeps the value from the previous frame.
				if (deltaY >= this.fallSpeed) {
					if (this.landedX == -1) {
						this.landedX = (int) x;
						this.landedAtNanos = now();
					}
					this.drawAt(g, imageObserver, this.landedX, ycoordinate - this.landedShift, this.angle);
					return;
				}
				y -= timeSpan * timeSpan * gravity;
				// landedShift records the current height above the baseline, so a freeze on either
				// branch draws the petal where it last was.
				this.landedShift = (int) Math.abs(y - ycoordinate);
				// Sinking below landingY also freezes the petal before the bounce time runs out.
				if (y > this.landingY(ycoordinate)) {
					if (this.landedX == -1) {
						this.landedX = (int) x;
						this.landedAtNanos = now();
					}
					this.drawAt(g, imageObserver, this.landedX, ycoordinate - this.landedShift, this.angle);
					return;
				}
			}
			// The angle is only updated while airborne, so a landed petal keeps its last rotation.
			this.angle = time * this.spinRate * 2.0 * Math.PI;
			this.drawAt(g, imageObserver, (int) x, (int) y, this.angle);
		}

		private final void renderSwaying(final Graphics g, final ImageObserver imageObserver, final int ycoordinate) {
			// time is the fraction of the current 1.5 s half swing, eased only within 0 to 1;
			// above 1 it grows linearly until the swing is restarted below.
			double time = (double) (now() - this.startTimeNanos) / this.durationNanos;
			if (time <= 1.0) {
				time = getCurve(BedOfRosesEffect.this).transform((float) time, 0L);
			}
			final double timeRad = time * Math.PI;
			final double movementHeight = this.swayHeight * 3.0;
			// Over one half swing x moves from originX − swayWidth to originX + swayWidth, while y
			// dips by up to swayHeight and drops 3 × swayHeight, e.g. 60 px per 1.5 s for
			// swayHeight 20.
			double x = -Math.cos(timeRad) * this.swayWidth + this.originX;
			double y = Math.sin(timeRad) * this.swayHeight + this.originY + time * movementHeight;
			if (y > this.groundY(ycoordinate)) {
				if (this.landedSinceNanos == -1L) {
					this.landedSinceNanos = now();
				}
				final double gravity = 30.0;
				final double timeSpan = (now() - this.landedSinceNanos) / 1000000000.0;
				final double deltaY = timeSpan * gravity * 2.0;
				// The bounce uses gravity 30 and ends once timeSpan × 60 reaches 1.5 × swayHeight,
				// e.g. after 0.5 s for swayHeight 20.
				if (deltaY >= this.swayHeight + this.swayHeight / 2.0) {
					if (this.landedX == -1) {
						this.landedX = (int) x;
						this.landedAtNanos = now();
					}
					this.drawAt(g, imageObserver, this.landedX, ycoordinate - this.landedShift, this.angle);
					return;
				}
				y -= timeSpan * timeSpan * gravity;
				// Clamping y to the last recorded height keeps the petal from rising above it
				// during the bounce.
				if (this.landedShift != -1 && y < ycoordinate - this.landedShift) {
					y = ycoordinate - this.landedShift;
				}
				this.landedShift = (int) Math.abs(y - ycoordinate);
				if (y > this.landingY(ycoordinate)) {
					if (this.landedX == -1) {
						this.landedX = (int) x;
						this.landedAtNanos = now();
					}
					this.drawAt(g, imageObserver, this.landedX, ycoordinate - this.landedShift, this.angle);
					return;
				}
			} else if (timeRad > Math.PI) {
				// half swing done: continue from the reached height, possibly mirrored
				this.originY += (int) (time * movementHeight);
				// Advancing by exactly one duration carries any overshoot into the new swing
				// instead of restarting it at zero.
				this.startTimeNanos += this.durationNanos;
				// With the sign flipped the next swing starts at originX + swayWidth, where this
				// one ended, and runs back. In the other branch originX moves by 2 × swayWidth and
				// the sign is restored, so the swing keeps its direction: width 20 at originX 100
				// goes 80 to 120, then 120 to 160.
				this.swayWidth *= -1.0;
				// baseAngle carries the rotation reached so far into the new swing.
				this.baseAngle = this.angle;
				if (Math.random() < 0.5) {
					this.originX = (int) (this.originX - this.swayWidth * 2.0);
					this.swayWidth *= -1.0;
				}
				// This frame still draws at the x and y computed before the restart; only the
				// angle uses the new time.
				time = (double) (now() - this.startTimeNanos) / this.durationNanos;
				if (time <= 1.0) {
					time = getCurve(BedOfRosesEffect.this).transform((float) time, 0L);
				}
			}
			// Rotation grows by one radian per eased half swing and turns with the sign of
			// swayWidth.
			this.angle = this.baseAngle + time * ((this.swayWidth < 0.0) ? -1 : 1);
			this.drawAt(g, imageObserver, (int) x, (int) y, this.angle);
		}

		/**
		 * For a 30 px tall petal, groundY is 30 px above the baseline where the bounce starts and
		 * landingY 10 px above it where the petal freezes.
		 */
		private final int landingY(final int ycoordinate) {
			return ycoordinate - this.petalImage.getHeight(null) / 3;
		}

		private final int groundY(final int ycoordinate) {
			return ycoordinate - this.petalImage.getHeight(null);
		}

		/**
		 * Shadow first, offset by shadowOffsetX and shadowOffsetY, then the petal, each rotated by
		 * angle about its own centre; the saved transform is restored after each so the rotations
		 * do not compound. The Graphics must be a Graphics2D.
		 */
		private final void drawAt(final Graphics originalG2D, final ImageObserver imageObserver, final int x, final int y, final double angle) {
			final Graphics2D g = (Graphics2D) originalG2D;
			AffineTransform originalTransform = g.getTransform();
			if (true) {
				g.translate(x + this.shadowOffsetX, y + this.shadowOffsetY);
				g.rotate(angle, this.shadowImage.getWidth(imageObserver) / 2.0, this.shadowImage.getHeight(imageObserver) / 2.0);
				applyShadowImage(BedOfRosesEffect.this, this.shadowImage.getImage());
				this.shadowImage.paint(originalG2D, 0, 0, imageObserver);
				g.setTransform(originalTransform);
			}
			g.translate(x, y);
			g.rotate(angle, this.petalImage.getWidth(imageObserver) / 2.0, this.petalImage.getHeight(imageObserver) / 2.0);
			applyPetalImage(BedOfRosesEffect.this, this.petalImage.getImage());
			this.petalImage.paint(originalG2D, 0, 0, imageObserver);
			g.setTransform(originalTransform);
		}
	}

	/**
	 * Static accessor that lets Petal reach the Easing held by its enclosing effect.
	 */
	public static Easing getCurve(final BedOfRosesEffect effect) {
		return effect.curve;
	}

	/**
	 * This and applyPetalImage only forward to registerImage.
	 */
	public static void applyShadowImage(final BedOfRosesEffect effect, final Image paramImage) {
		effect.registerImage(paramImage);
	}

	public static void applyPetalImage(final BedOfRosesEffect effect, final Image paramImage) {
		effect.registerImage(paramImage);
	}
}
