package unnamed;

import ani.AnimationStep;
import ani.AnimationStepStopObserver;
import ani.Sprite;

import base.GroupChat;
import base.GroupFrame;
import base.KImage;
import base.TextPanel;

import java.awt.Color;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Forty-four clover sprites fly in from offscreen, gather into a shamrock, hold, and fly away,
 * optionally under a text label. Durations are in milliseconds. The effect removes its sprites and
 * kills itself when the first clover's last step stops.
 */
public class ShamrockEffect extends StageFeature {
	
	private static final int FIRST_STEP_DELAY = 1000;
	
	/** Prefixes the random integer used for the image: 'pics/features/shamrock/sprite_' */
	private static final String CLOVER_IMAGE_PREFIX = "pics/features/shamrock/sprite_";

	/** After the random integer is produced, the suffix for image: '.png' */
	private static final String CLOVER_IMAGE_SUFFIX = ".png";

	/** The light green. */
	private static final Color LIGHT_COLOR = new Color(191, 237, 158);
	
	/** The dark green. */
	private static final Color DARK_COLOR = new Color(54, 116, 13);
	
	/** The shamrock image was created to work with these dimensions. */
	private static final int DESIGN_WIDTH = 800;
	/**
	 * cloverPoints are given in this 800 x 675 design space.
	 */
	private static final int DESIGN_HEIGHT = 675;

	/**
	 * How far past the edge of the view a random offscreen point may lie.
	 */
	private static final int OFFSCREEN_MARGIN = 210;
	
	/** How long the label waits before it fades in. */
	private static final int APPEAR_DELAY = FIRST_STEP_DELAY;
	
	/** How long each clover takes to move to its place in the shamrock. */
	private static final int DRIFT_DURATION = 3 * 1000;
	
	/** How long the shamrock remains on the screen before flying away. */
	private static final int HOLD_DURATION = 7 * 1000;

	/** How long each clover takes to fly back off the screen. */
	private static final int EXIT_DURATION = 3 * 1000;
	
	/** Amount of time a clover takes to appear. */
	private static final int STEP_DURATION = 500;

	/** The group id assigned to sprites added to the stage. */
	private static final String GROUP_ID = "all";
	
	/** The points that represent each of the coordinates that make up the shamrock. */
	private final List<Point> cloverPoints = new ArrayList<Point>();

	/**
	 * Creates an instance of the ShamrockEffect class. 
	 * 
	 * @param frame The frame in which the shamrock appears.
	 * @param chat The chat used to load the clover images.
	 * @param panel The panel the shamrock is anchored to
	 * @param line The text shown as a label, or null for none.
	 */
	public ShamrockEffect(final GroupFrame frame, GroupChat chat, final TextPanel panel, final String line) {
		super("Shamrock", frame, chat, panel, new Hashtable(), 0);

		// One clover is created per point, so the list size sets the number of clovers.
		this.cloverPoints.add(new Point(202, 114));
		this.cloverPoints.add(new Point(260, 94));
		this.cloverPoints.add(new Point(316, 87));
		this.cloverPoints.add(new Point(348, 129));
		this.cloverPoints.add(new Point(378, 177));
		this.cloverPoints.add(new Point(367, 245));
		this.cloverPoints.add(new Point(264, 300));
		this.cloverPoints.add(new Point(261, 269));
		this.cloverPoints.add(new Point(213, 263));
		this.cloverPoints.add(new Point(180, 210));
		this.cloverPoints.add(new Point(174, 160));
		this.cloverPoints.add(new Point(446, 165));
		this.cloverPoints.add(new Point(452, 122));
		this.cloverPoints.add(new Point(487, 87));
		this.cloverPoints.add(new Point(540, 64));
		this.cloverPoints.add(new Point(600, 83));
		this.cloverPoints.add(new Point(639, 128));
		this.cloverPoints.add(new Point(637, 189));
		this.cloverPoints.add(new Point(600, 214));
		this.cloverPoints.add(new Point(555, 250));
		this.cloverPoints.add(new Point(423, 304));
		this.cloverPoints.add(new Point(438, 253));
		this.cloverPoints.add(new Point(177, 430));
		this.cloverPoints.add(new Point(218, 378));
		this.cloverPoints.add(new Point(260, 355));
		this.cloverPoints.add(new Point(314, 331));
		this.cloverPoints.add(new Point(333, 499));
		this.cloverPoints.add(new Point(286, 529));
		this.cloverPoints.add(new Point(228, 524));
		this.cloverPoints.add(new Point(192, 488));
		this.cloverPoints.add(new Point(570, 317));
		this.cloverPoints.add(new Point(616, 358));
		this.cloverPoints.add(new Point(637, 400));
		this.cloverPoints.add(new Point(632, 466));
		this.cloverPoints.add(new Point(580, 503));
		this.cloverPoints.add(new Point(545, 533));
		this.cloverPoints.add(new Point(498, 528));
		this.cloverPoints.add(new Point(461, 491));
		this.cloverPoints.add(new Point(451, 442));
		this.cloverPoints.add(new Point(518, 476));
		this.cloverPoints.add(new Point(402, 472));
		this.cloverPoints.add(new Point(410, 527));
		this.cloverPoints.add(new Point(420, 568));
		this.cloverPoints.add(new Point(434, 618));

		setPaintSuspended(true);
		setOverlay(true);
		stage.setFocusable(false);
		stage.addGroup(ShamrockEffect.GROUP_ID);

		if (line != null) {
			LabelSprite shamrockMarqueeSprite = new LabelSprite(
					"nick", 50, line, null, 90, 1, LIGHT_COLOR, DARK_COLOR, 640, 0);

			shamrockMarqueeSprite.setGroupID(ShamrockEffect.GROUP_ID);
			stage.addSprite(shamrockMarqueeSprite);
			
			// Label timeline: wait 1 s invisible, fade in over 2 s, hold 7 s, then fade out over 3
			// s, 13 s in all.
			int y = -10;
			shamrockMarqueeSprite.addAnimationStep(
					new AnimationStep(ShamrockEffect.APPEAR_DELAY, 0, y, 0));
			shamrockMarqueeSprite.addAnimationStep(
					new AnimationStep(2000, 
						   		      0, y, 255));
			shamrockMarqueeSprite.addAnimationStep(new AnimationStep(
					ShamrockEffect.HOLD_DURATION, 0, y, 255));
			shamrockMarqueeSprite.addAnimationStep(new AnimationStep(
					ShamrockEffect.EXIT_DURATION, 0, y, 0, true));
		}
		
		for (int i = 0; i < cloverPoints.size(); i++) {
			// Each clover randomly uses sprite image 3 or 4, roughly half each.
			KImage image = chat.getImage(ShamrockEffect.CLOVER_IMAGE_PREFIX + 
										 	 (Math.random() > .5 ? "3" : "4") +
										 	 ShamrockEffect.CLOVER_IMAGE_SUFFIX);
			ImageSprite cloverIntro = new ImageSprite(2 + i, "clover" + i, image);
			cloverIntro.setGroupID(ShamrockEffect.GROUP_ID);
			stage.addSprite(cloverIntro);
			// Zooms the image just slightly.
			float zoom = (float)(.75 + (.25 * Math.random()));
			
			Point point = randomOffscreenPoint();
			// Rotates the image a smidgeon.
			float r = (float)(2.5f * Math.random());

			// Clover timeline: appear at the offscreen point, fade in over 500 ms, drift 3 s into
			// place, hold 7 s, fly out 3 s, then fade to 0 in a final 500 ms step. That is 14 s in
			// all, the same for every clover.
			cloverIntro.addAnimationStep(new AnimationStep(0, point.x, point.y, zoom, r, 0, false));
			cloverIntro.addAnimationStep(new AnimationStep(ShamrockEffect.STEP_DURATION, 
					                                       point.x, point.y, zoom, r, 255, false));
			
			// Moves the clover to its place in the shamrock.
			int x = cloverPoints.get(i).x * DESIGN_WIDTH  / DESIGN_WIDTH  - DESIGN_WIDTH  / 2;
			// Multiplying and dividing by the same size leaves a point unchanged, so this only
			// makes it centre-relative: (202, 114) becomes (202 - 400, 114 - 337) = (-198, -223).
			int y = cloverPoints.get(i).y * DESIGN_HEIGHT / DESIGN_HEIGHT - DESIGN_HEIGHT / 2;
			r = (float)(2.5f * Math.random());
			cloverIntro.addAnimationStep(new AnimationStep(DRIFT_DURATION, x, y, zoom, r, 255, false)
								.setTimeTransformer(new EaseInTransformer()));
			cloverIntro.addAnimationStep(new ClipAnimationStep(HOLD_DURATION));
			point = randomOffscreenPoint();
			// Rotate the image a smidge more.
			float exitRotation = (float)(2.5f * Math.random());
			cloverIntro.addAnimationStep(new AnimationStep(EXIT_DURATION, point.x, point.y, zoom, exitRotation, 255, false)
								.setTimeTransformer(new EaseOutTransformer()));
			// The final exit step keeps turning 0.1 further in the direction of the turn from
			// drift to exit.
			exitRotation  = r < exitRotation ? exitRotation + .1f : exitRotation - .1f;
			
			AnimationStep exitStep = null;
			// Extend the exit path a little further along its slope...
			int originX = 0;
			int deltaX = point.x - x;
			int originY = 0;
			int deltaY = point.y - y;
			// Carries the exit 70 px further along x on the same line from the drift point. With
			// an offset of (500, 100), the slope is 0.2 and the step ends at (x + 570, y + 114).
			if (point.x > DESIGN_WIDTH / 2 && point.y > 0) {
				double slope = (deltaY - originY) 
							 / (double)(deltaX - originX);
				int finalY = (int)(slope * (deltaX + 70));
				exitStep = new AnimationStep(
						ShamrockEffect.STEP_DURATION, (int)(finalY / slope) + x, finalY + y, zoom, exitRotation, 0, true);
			}
			else {
				exitStep = new AnimationStep(
						ShamrockEffect.STEP_DURATION, point.x, point.y, zoom, exitRotation, 0, true);
			}
			// Only the first clover gets the observer. Every clover's steps add up to the same
			// length.
			if (i == 0) {
				exitStep.setStopObserver(new AnimationStepStopObserver() {
					public void animationStopped(Sprite sprite) {
						stage.removeGroupRecursive(ShamrockEffect.GROUP_ID);
						kill();
					}
				});
			}
			cloverIntro.addAnimationStep(exitStep);
		}
	}
	
	/**
	 * Finds a random point in the text panel plus 105px falling just outside of the view 
	 * area plus the margin.
	 * 
	 * @return a random point in the text panel plus 105px falling just outside of the view area plus the margin.
	 */
	private final Point randomOffscreenPoint() {
		// Find a random location on the screen plus the bubble width...
		int width = (DESIGN_WIDTH + 105) + 105;
		// For the design size this gives a 1010 x 885 area. scaleFactors of the design size
		// returns 1 on both axes, so neither side is enlarged here.
		int height = (DESIGN_HEIGHT + 105) + 105;
		float[] scalars = scaleFactors(DESIGN_WIDTH, DESIGN_HEIGHT);
		if (scalars[0] < 1) {
			width += (width * (1 - scalars[0]));
		}
		if (scalars[1] < 1) {
			height += (height * (1 - scalars[1]));
		}
		// Flip a coin on the axis...
		boolean xAxis = Math.random() > .5;
		// One axis is chosen. On that axis the point falls in a 210 px band before 0 or past the
		// size; on the other it falls anywhere along the size.
		int x = (int)(xAxis ? Math.random() > .5 ? (0 - Math.random() * OFFSCREEN_MARGIN) : (width + (OFFSCREEN_MARGIN * Math.random()))
								: (width * Math.random()));
		int y = (int)(xAxis ? (height * Math.random()) 
							: Math.random() > .5 ? (0 - Math.random() * OFFSCREEN_MARGIN) : (height + (OFFSCREEN_MARGIN * Math.random())));
		x = x - 105;
		y = y - 105;
		// Multiplying and dividing by the same value leaves x and y unchanged. Subtracting half
		// the size makes the point centre-relative, as for the clover positions.
		return new Point(
				x * width  / width  - width  / 2,
				y * height / height - height / 2);
	}

	
   	/**
	 * Called when the window changes size, this method rescales and repositions
	 * the shamrock in the middle of the screen.
	 * 
	 * @param anchorX
	 *            unused. 
	 * @param anchorY
	 *            unused.
	 * @param viewWidth
	 *            the width of the text panel showing the shamrock.
	 * @param viewHeight
	 *            the height of the text panel showing the shamrock.
	 */
	@Override
	public void onSizeChanged(int anchorX, int anchorY, int viewWidth, int viewHeight) {
		float scalarX;
		float scalarY;
		
        // For example, a 400 x 675 view gives 0.5 on both axes.
        float[] scalars = scaleFactors(viewWidth, viewHeight);
        scalarX = scalars[0];
        scalarY = scalars[1];

    	// Adds another step at the end of current animation steps, shrinking
		// or stretching the image to a new size.
		stage.getSprite(ShamrockEffect.GROUP_ID).addAnimationStep(
					new AnimationStep(
							0, 
							viewWidth / 2, viewHeight / 2, 
							scalarX, scalarY, 
							0F, 255, false, null));
	}
	
	/**
	 * Simply calculates the X, Y scaling factors necessary to make sure the
	 * opening sequence fits on smaller screens.
	 * 
	 * @param viewWidth
	 *            the width of the text panel serving as the backdrop.
	 * @param viewHeight
	 *            the height of the text panel serving as the backdrop.
	 * @return an array containing the calculated X, Y scaling factors.
	 */
	private final float[] scaleFactors(int viewWidth, int viewHeight) {
		float scalarX;
		float scalarY;
		// Ensure that we don't scale down beyond 50%...
		scalarX = viewWidth  / (float)DESIGN_WIDTH;
		scalarY = viewHeight / (float)DESIGN_HEIGHT;
		// Each factor is at least 0.5, with no upper bound: a 1600 x 1350 view scales by 2.
		if (scalarX < .5) { scalarX = .5f; }
		if (scalarY < .5) { scalarY = .5f; }
		// Ensure that our scaling ratios are maintained...
		if (scalarX > scalarY) { scalarX = scalarY; }
		// Both factors end equal to the smaller one, keeping the aspect ratio: 1200 x 540 gives
		// 1.5 and 0.8, so 0.8 for both.
		if (scalarY > scalarX) { scalarY = scalarX; }
		
		return new float[]{scalarX, scalarY};
	}
}
