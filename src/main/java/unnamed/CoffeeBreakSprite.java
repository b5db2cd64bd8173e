/*
 * Draws an animated machine sprite near the bottom-right corner of a text panel and, once
 * finished, shows a cup count that can be clicked. The constructor reads the mode, end time and
 * cup count from the parameter table, loads the images and sounds, and registers the object as an
 * event interceptor. paintFrame is then called for each frame and draws either the brewing machine
 * with its sounds or the finished machine with its count. onMachineClicked switches a running
 * sprite into the finished mode and applyState updates the count. The click area kept for the
 * finished mode lets shouldDispatchEvent and dispatchEvent turn left-button presses on the machine
 * into a chat command, and kill removes the interceptor and drops the images and the loop sound.
 */
package unnamed;

import ani.handler.EventInterceptor;

import base.GroupFrame;
import base.GroupFrameStage;
import base.KImage;
import base.TextPanel;
import base.module.Server;
import base.smileyfeatures.TextPanelSpriteCoffeeBreak$ArrayOutOfBoundsException;

import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.Hashtable;

public class CoffeeBreakSprite extends TimeUtils implements EventInterceptor {
	private static final String machinePath = "features/kaffeepause/machine.png";
	private static final String drippingPath = "features/kaffeepause/dripping...alwayscopy.gif";
	private static final String risingPath = "features/kaffeepause/rising...alwayscopy.gif";
	private static final String indicatorPath = "features/kaffeepause/indicator_active.gif";
	private static final String machineDoneBgPath = "features/kaffeepause/machine_done-bg.png";
	private static final String machineDoneAniPath = "features/kaffeepause/machine_done-ani.gif";
	private static final String risingDonePath = "features/kaffeepause/rising_done.png";
	private static final String brewingLoopPath = "pics/features/kaffeepause/brewing_loop...loop_29.mp";
	private static final String brewingDonePath = "pics/features/kaffeepause/brewing_done_fizz.mp";

	private TextPanel textPanel;
	private GroupFrame groupFrame;
	private String channelName;
	private String mode;
	private long endTime;
	private AudioClip loopSound;
	private boolean loopStarted = false;
	private boolean doneSoundPlayed = false;
	private Rectangle clickArea;
	private int spriteX;
	private int spriteY;
	private KImage machineImage;
	private KImage dripImage;
	private KImage risingImage;
	private KImage indicatorImage;
	private KImage doneBackImage;
	private KImage doneAniImage;
	private KImage risingDoneImage;

	/**
	 * Size of the click area in panel pixels; paintFrame moves the area every frame but never
	 * scales it.
	 */
	private static int clickWidth = 130;
	private static int clickHeight = 170;

	private static final int indicatorX = 81;
	private static final int indicatorY = 128;
	private static final int steamX = 26;
	private static final int steamY = 82;

	/**
	 * Distances from the panel's right and bottom edges to the sprite origin, before scaling.
	 * stageOffsetY takes the place of spriteOffsetY when the frame is a GroupFrameStage.
	 */
	private static final int spriteOffsetX = 140;
	private static final int spriteOffsetY = 184;
	private static final int stageOffsetY = 171;

	/**
	 * Number shown on the finished machine. It is -1 only until the constructor parses nrCups, and
	 * 0 makes paintFrame stop drawing.
	 */
	private int cupCount = -1;
	/**
	 * Set 26 seconds after construction; at that moment the brewing mode stops the loop sound and
	 * plays the finish sound once.
	 */
	private long doneTime;

	public CoffeeBreakSprite(Server server, Hashtable hashtable,
			TextPanel textPanel, GroupFrame groupFrame) {
		super(server, hashtable, 4000);
		this.textPanel = textPanel;
		this.groupFrame = groupFrame;
		channelName = groupFrame.getChannelName();
		mode = getParam("type", "machineStart");
		// With the default 0, paintFrame returns true from the first frame.
		endTime = Long.parseLong(getParam("endtime", "0"));
		loopSound = server.getSound(brewingLoopPath);
		// The clip returned here is not kept; paintFrame plays this path later through
		// server.play.
		server.getSound(brewingDonePath);
		machineImage = loadImage(machinePath, textPanel);
		dripImage = loadImage(drippingPath, textPanel)
				.copyForAlwaysCopy(new ImageObserver[] { textPanel });
		risingImage = loadImage(risingPath, textPanel).copyForAlwaysCopy(
				new ImageObserver[] { textPanel });
		indicatorImage = loadImage(indicatorPath, textPanel);
		doneBackImage = loadImage(machineDoneBgPath, textPanel);
		doneAniImage = loadImage(machineDoneAniPath, textPanel);
		risingDoneImage = loadImage(risingDonePath, textPanel);
		doneTime = System.currentTimeMillis() + 26000L;

		// A sprite created directly in the finished mode gets its click area at once and marks
		// both sounds as handled, so paintFrame never plays them.
		if (mode.equals("machineClick")) {
			clickArea = new Rectangle();
			clickArea.setSize(clickWidth, clickHeight);

			doneSoundPlayed = true;
			loopStarted = true;
		}

		// A cup count of 0 makes paintFrame return true without drawing. Non-numeric text makes
		// parseInt throw NumberFormatException.
		cupCount = Integer.parseInt(getParam("nrCups", "0"));

		// kill removes this registration again.
		textPanel.getEventDelegator().addEventInterceptor(this);
	}

	public String getName() {
		return "CoffeeBreak";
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

	/**
	 * Removes the interceptor only if the delegator still exists, sets endTime to the current
	 * time, and releases the images and the loop sound.
	 */
	public void kill() {
		if (textPanel.getEventDelegator() != null) {
			textPanel.getEventDelegator().removeEventInterceptor(this);
		}
		endTime = currentTime();

		machineImage = null;
		dripImage = null;
		risingImage = null;
		indicatorImage = null;
		doneAniImage = null;
		risingDoneImage = null;

		loopSound.stop();
		loopSound = null;
	}

	public void paintOverlay(Graphics g, int width, int height, ImageObserver observer) {
	}

	/**
	 * Returns true without drawing when the cup count is 0, or when the frame now shows another
	 * channel (the loop sound is stopped in that case). Otherwise it draws the current mode and
	 * returns true only once the clock has passed endTime.
	 */
	public boolean paintFrame(Graphics g, int x, int y, int screenWidth,
			int screenHeight, ImageObserver observer) {
		try {
			if (cupCount == 0) {
				return true;
			}

			if (groupFrame == null || !groupFrame.getChannelName().equals(channelName)) {
				loopSound.stop();
				return true;
			}

			Graphics2D g2 = (Graphics2D) g;
			AffineTransform trafo = g2.getTransform();
			// shrink the machine on small panels
			double scale;
			if ((screenWidth >= 500) && (screenHeight >= 500)) {
				scale = 1.0;
			} else {
				int smallerSide;
				if (screenWidth < screenHeight) {
					smallerSide = screenWidth;
				} else {
					smallerSide = screenHeight;
				}
				// Scales linearly from 0.75 at a smaller side of 250 to 1.0 at 500. For example,
				// 400 gives 0.75 + 150 / 250 * 0.25 = 0.9. Sides below 250 go under 0.75 with no
				// lower bound.
				scale = 0.75D + (smallerSide - 250.0D) / 250.0D * 0.25D;
			}
			// At 400 x 400 with scale 0.9: spriteX = 400 - 126 = 274 and spriteY = (int) (400 -
			// 165.6) = 234.
			spriteX = (int) (screenWidth - spriteOffsetX * scale);
			spriteY = (int) (screenHeight - spriteOffsetY * scale);
			if ((Object) groupFrame instanceof GroupFrameStage) {
				spriteY = (int) (screenHeight - stageOffsetY * scale);
			}
			if (clickArea != null) {
				// Keeps the click area on the sprite each frame, starting 5 px to its left.
				clickArea.setLocation(spriteX - 5, spriteY);
			}
			// After this translate and scale, every image below is drawn in unscaled sprite-local
			// coordinates; the saved transform is restored before returning.
			g2.translate(spriteX, spriteY);
			g2.scale(scale, scale);

			if (mode.equals("machineClick")) {
				registerImage(doneBackImage.getImage());
				doneBackImage.paint(g, -13, 0, textPanel);
				registerImage(doneAniImage.getImage());
				doneAniImage.paint(g, -13, 0, textPanel);

				registerImage(risingDoneImage.getImage());
				risingDoneImage.paint(g, steamX, steamY, textPanel);

				Font oldFont = g.getFont();
				g.setFont(super.server.getFont("Arial", true, false, 19));
				// A one-digit count starts at x 9 and a longer one at x 2, both at y 158 in sprite
				// coordinates, drawn with white and black.
				TextEffects.drawText(g, cupCount < 10 ? 9 : 2, 158, ""
						+ cupCount, 1, new Color[] { new Color(255, 255, 255),
						new Color(0, 0, 0) });
				g.setFont(oldFont);
			} else {
				// The loop is started only once, on the first brewing frame.
				if (!loopStarted) {
					loopStarted = true;
					super.server
							.play(brewingLoopPath);
				}
				// doneSoundPlayed makes this run once: after doneTime the loop clip stops and the
				// finish sound plays.
				if (!doneSoundPlayed && doneTime < System.currentTimeMillis()) {
					loopSound.stop();
					doneSoundPlayed = true;
					super.server
							.play(brewingDonePath);
				}

				registerImage(machineImage.getImage());
				machineImage.paint(g, 0, 0, textPanel);

				registerImage(indicatorImage.getImage());
				indicatorImage.paint(g, indicatorX, indicatorY, textPanel);

				registerImage(dripImage.getImage());
				dripImage.paint(g, steamX, steamY, textPanel);
				registerImage(risingImage.getImage());
				risingImage.paint(g, steamX, steamY, textPanel);
			}
			g2.setTransform(trafo);
			return System.currentTimeMillis() > endTime;
		} catch (TextPanelSpriteCoffeeBreak$ArrayOutOfBoundsException e) {
			return false;
		}
	}

	/**
	 * Switches to the finished mode and creates a new click area, which the next paintFrame
	 * positions. It then stops the loop sound and takes the cup count from the table.
	 */
	public void onMachineClicked(Hashtable hashtable) {
		try {
			mode = "machineClick";
			clickArea = new Rectangle();
			clickArea.setSize(clickWidth, clickHeight);
			loopSound.stop();
			applyState(hashtable);
		} catch (TextPanelSpriteCoffeeBreak$ArrayOutOfBoundsException e) {
			return;
		}
	}

	public void applyState(Hashtable hashtable) {
		try {
			// A missing nrCups entry hands null to parseInt, which throws NumberFormatException,
			// as non-numeric text does.
			cupCount = Integer.parseInt((String) hashtable.get("nrCups"));
		} catch (TextPanelSpriteCoffeeBreak$ArrayOutOfBoundsException e) {
			return;
		}
	}

	@Override
	public boolean shouldDispatchEvent(AWTEvent evt) {
		try {
			if (clickArea == null)
				return false;
			if (evt instanceof MouseEvent) {
				MouseEvent me = (MouseEvent) evt;
				return clickArea.contains(me.getX(), me.getY());
			}
			return false;
		} catch (TextPanelSpriteCoffeeBreak$ArrayOutOfBoundsException e) {
			return false;
		}
	}

	@Override
	public void dispatchEvent(AWTEvent evt) {
		if (evt instanceof MouseEvent) {
			MouseEvent me = (MouseEvent) evt;
			// Over the machine the cursor becomes a hand. A left-button press with a click count
			// above zero sends the chat command.
			if (clickArea.contains(me.getX(), me.getY())) {
				textPanel.inhalt.getMouseCursorComponent().setCursor(
						Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				boolean clicked = me.getID() == MouseEvent.MOUSE_PRESSED
						&& me.getButton() == MouseEvent.BUTTON1
						&& me.getClickCount() > 0;
				if (clicked) {
					groupFrame.sendMsg("/kaffeepause +drink", false, false);
				}
			}
		}
	}
}
