/*
 * Draws a beer crate near the bottom right of the text panel, with 20 bottle slots of which some
 * are shown empty, and ends when its end time passes or the frame's channel changes. The
 * constructor fixes the slot positions, loads the images, empties slots to match nrBeers and
 * registers this object as an event interceptor on the panel; kill unregisters it. Mouse events
 * inside the crate bounds are claimed, and a left press sends "/bier +drink" through the frame.
 * updateBeerCount adjusts the empty slots as the count changes.
 */
package unnamed;

import ani.handler.EventInterceptor;

import base.GroupFrame;
import base.GroupFrameStage;
import base.KImage;
import base.TextPanel;
import base.module.Server;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class BeerCase extends TimeUtils implements EventInterceptor {

	private static final int WIDTH = 185, HEIGHT = 160;
	private static final int RIGHT_INSET = 190;
	private static final int BOTTOM_INSET = 202;
	private static final int FRAME_STAGE_BOTTOM_INSET = 178;
	private static final String BACK_IMAGE_PATH = "features/bierkasten/bierkasten_back.png";
	private static final String BOTTLE_IMAGE_PATH = "features/bierkasten/bierflasche.png";
	private static final String FRONT_IMAGE_PATH = "features/bierkasten/bierkasten_front.png";
	private static final int MAX_BEERS = 20;
	private TextPanel panel;
	private GroupFrame frame;
	private String channelName;
	private long endTime;
	private int beerCount;
	private KImage backImage;
	private KImage frontImage;
	private KImage bottleImage;
	private final List<Point> bottlePositions = new ArrayList<Point>();
	private Rectangle bounds;
	private HashSet<Integer> emptySlots;

	public BeerCase(final Server server, final Hashtable params, final TextPanel panel, final GroupFrame frame) {
		super(server, params, 4 * 1000);

		// Slot offsets in the crate image's own pixels, before scaling: four rows of five, drawn
		// in list order so each later row paints over the one before.
		bottlePositions.add(new Point(61, 9));
		bottlePositions.add(new Point(81, 17));
		bottlePositions.add(new Point(102, 26));
		bottlePositions.add(new Point(122, 34));
		bottlePositions.add(new Point(146, 44));

		bottlePositions.add(new Point(47, 23));
		bottlePositions.add(new Point(67, 31));
		bottlePositions.add(new Point(88, 40));
		bottlePositions.add(new Point(108, 48));
		bottlePositions.add(new Point(132, 58));

		bottlePositions.add(new Point(32, 35));
		bottlePositions.add(new Point(53, 44));
		bottlePositions.add(new Point(75, 54));
		bottlePositions.add(new Point(96, 63));
		bottlePositions.add(new Point(120, 75));

		bottlePositions.add(new Point(18, 46));
		bottlePositions.add(new Point(40, 57));
		bottlePositions.add(new Point(63, 68));
		bottlePositions.add(new Point(84, 76));
		bottlePositions.add(new Point(108, 88));

		this.panel = panel;
		this.frame = frame;
		this.channelName = frame.getChannelName();
		// endtime is compared with System.currentTimeMillis(); the default 0 makes paintFrame
		// report done on its first call.
		this.endTime = Long.parseLong(getParam("endtime", "0"));
		this.beerCount = Integer.parseInt(getParam("nrBeers", "" + MAX_BEERS));

		this.bottleImage = loadImage(BOTTLE_IMAGE_PATH, panel);
		this.backImage = loadImage(BACK_IMAGE_PATH, panel);
		this.frontImage = loadImage(FRONT_IMAGE_PATH, panel);

		this.bounds = new Rectangle();
		this.bounds.setSize(WIDTH, HEIGHT);

		this.emptySlots = new HashSet<Integer>();
		// Starts with MAX_BEERS − beerCount distinct random slots empty, e.g. nrBeers 17 empties
		// 3; a count of 20 or more leaves every slot full.
		if (this.beerCount < MAX_BEERS) {
			for (int i = 0; i < MAX_BEERS - this.beerCount; ++i) {
				emptySlots.add(this.pickFullBottleSlot());
			}
		}
		panel.getEventDelegator().addEventInterceptor(this);
	}

	public boolean paintFrame(final Graphics g, final int x, final int y, final int visibleAreaWidth, final int ycoordinate, final ImageObserver observer) {
		// A missing frame or a switch to another channel ends the effect at once without drawing.
		if (this.frame == null || frame.getChannelName().equals(channelName) == false) {
			return true;
		}

		final Graphics2D g2d = (Graphics2D) g;
		final AffineTransform originalTransform = g2d.getTransform();

		double scale = 1;
		int crateX = 0;
		int crateY = 0;

		// Scales by the smaller of width and baseline once either is under 500. For example, 250
		// gives scale = 0.75, 400 gives 0.9 and 500 gives 1.0.
		if (visibleAreaWidth < 500 || ycoordinate < 500) {
			int minimum = (visibleAreaWidth < ycoordinate) ? visibleAreaWidth : ycoordinate;
			scale = 0.75 + (minimum - 250) / 250.0 * 0.25;
			crateX = (int) (visibleAreaWidth - RIGHT_INSET * scale);
			crateY = (int) (ycoordinate - BOTTOM_INSET * scale);
		} else {
			crateX = visibleAreaWidth - RIGHT_INSET;
			crateY = ycoordinate - BOTTOM_INSET;
		}
		if ((Object) frame instanceof GroupFrameStage) {
			crateY = (int) (ycoordinate - FRAME_STAGE_BOTTOM_INSET * scale);
		}
		// bounds keeps the unscaled 185 × 160 size and starts 5 px left of the crate; both event
		// methods test against it.
		bounds.setLocation(crateX - 5, crateY);

		// Translate then scale, so slot offsets and crate images shrink about the crate's top-left
		// corner; the original transform is restored afterwards.
		g2d.translate(crateX, crateY);
		g2d.scale(scale, scale);

		// Drawn as back image, bottles, then front image, so the front image paints over the
		// bottles.
		registerImage(backImage.getImage());
		backImage.paint(g, 0, 0, panel);

		for (int i = 0; i < bottlePositions.size(); ++i) {
			final Point location = bottlePositions.get(i);
			if (emptySlots.contains(i) == false) {
				registerImage(bottleImage.getImage());
				bottleImage.paint(g, location.x, location.y, panel);
			}
		}

		registerImage(frontImage.getImage());
		frontImage.paint(g, 0, 0, panel);

		g2d.setTransform(originalTransform);

		return System.currentTimeMillis() > endTime;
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

	/**
	 * Unregisters the interceptor and moves endTime to currentTime().
	 */
	public void kill() {
		if (panel.getEventDelegator() != null) {
			panel.getEventDelegator().removeEventInterceptor(this);
		}
		endTime = currentTime();
	}

	public String getName() {
		return "BeerCase";
	}

	/**
	 * Only mouse events inside bounds are claimed; any other event is passed on.
	 */
	public boolean shouldDispatchEvent(final AWTEvent event) {
		if (event instanceof MouseEvent) {
			final MouseEvent mouseEvent = (MouseEvent) event;
			return bounds.contains(mouseEvent.getX(), mouseEvent.getY());
		}
		return false;
	}

	public void dispatchEvent(final AWTEvent event) {
		if (event instanceof MouseEvent) {
			final MouseEvent mouseEvent = (MouseEvent) event;
			if (bounds.contains(mouseEvent.getX(), mouseEvent.getY())) {
				// Any mouse event over the crate sets the hand cursor; only a left button press
				// sends the drink command.
				panel.inhalt.getMouseCursorComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED && mouseEvent.getButton() == MouseEvent.BUTTON1 && mouseEvent.getClickCount() > 0) {
					this.frame.sendMsg("/bier +drink", false, false);
				}
			}
		}
	}

	public void updateBeerCount(final Hashtable params) {
		final int nrBeers = Integer.parseInt((String) params.get("nrBeers"));
		// A drop of any size empties exactly one slot. A higher count fills as many slots back. A
		// missing nrBeers throws NumberFormatException.
		if (nrBeers < beerCount) {
			emptySlots.add(this.pickFullBottleSlot());
		}
		// Refilling removes empty slots in HashSet iteration order, not necessarily the ones
		// emptied last.
		for (int i = beerCount; i < nrBeers && !emptySlots.isEmpty(); ++i) {
			emptySlots.remove(emptySlots.iterator().next());
		}
		beerCount = nrBeers;
	}

	/**
	 * Draws random indices until one is not in emptySlots; with 19 slots empty this takes 20 draws
	 * on average.
	 */
	private final int pickFullBottleSlot() {
		int index = (int) (Math.random() * bottlePositions.size());
		while (emptySlots.contains(index)) {
			index = (int) (Math.random() * bottlePositions.size());
		}
		return index;
	}
}
