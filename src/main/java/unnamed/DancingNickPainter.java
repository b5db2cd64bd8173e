/*
 * Animates a nick so it swings and pulses towards another entry of the list, the target named in a
 * message. setNickText takes the text after the first colon as the target and, if it is new,
 * stores a state whose trigger lies 500 ms ahead. On each paint, paintNick reads that state and
 * turns the elapsed time into a phase. drawDancingNick then renders the nick from a cached image
 * under a translate and scale, and returns a Runnable that draws that frame. When the nick is
 * enlarged and its target lies below, the frame is handed to the target's entry and drawn when
 * that row is painted. pairNicks switches two nicks that target each other into the faster
 * retiring cycle.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.NickDancingPainter$IOException;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Map;

public class DancingNickPainter implements SpecialHyperlistEntryPainterNG {

	// nick -> { target nick, trigger time, retiring flag[, deferred paint] }
	private HashMap<String,Object[]> states;

	private GroupChat chat;

	private HyperList hyperList;

	/**
	 * Turns of the phase over SHORT_HOLD_MS in the normal dance; fastSpeed is the count over
	 * FAST_CYCLE_MS while retiring.
	 */
	private int slowSpeed = 3;

	private static final int LONG_HOLD_MS = 30000;

	private static final int SHORT_HOLD_MS = 5000;

	private Easing easing;

	// nick -> "x:target", the nicks the list paints with this painter
	private Map<String,String> nicks;

	private int fastSpeed = 6;

	private static final int FAST_CYCLE_MS = 8000;

	public DancingNickPainter(GroupChat gc, HyperList hyperList) {
		this.hyperList = hyperList;
		states = new HashMap<String,Object[]>();
		chat = gc;
		easing = new Easing();
	}

	public void setNicks(Map<String,String> nicks) {
		this.nicks = nicks;
	}

	public void setNickText(String nick, String msg) {
		try {
			// The target is everything after the first colon, so "x:Bob" gives "Bob"; with no
			// colon, indexOf returns -1 and the whole message is kept.
			msg = msg.substring(msg.indexOf(":") + 1, msg.length());
			// A repeated message with the same target leaves the running state and its trigger
			// time untouched.
			if (states.get(nick) == null || !((String)states.get(nick)[0]).equals(msg)) {
				startDancing(nick, msg);
			}
		} catch (NickDancingPainter$IOException e) {
		}
	}

	private final void startDancing(String nick, String msg) {
		try {
			// The dance is timed from a trigger 500 ms ahead of now, not retiring, with no
			// deferred frame.
			states.put(nick, new Object[] {
					msg, System.currentTimeMillis() + 500L, false });
		} catch (NickDancingPainter$IOException e) {
		}
	}

	private final void startRetiring(String nick, String msg) {
		try {
			states
					.put(nick, new Object[] {
							msg, System.currentTimeMillis() + 500L, true });
		} catch (NickDancingPainter$IOException e) {
		}
	}

	private final void startIdle(String nick, String msg) {
		try {
			// Pushing the trigger 30 s ahead keeps drawDancingNick's "trigger + 5 s passed" test
			// false for the next 35 s, so the nick stays plain that long.
			states.put(nick, new Object[] {
					msg, System.currentTimeMillis() + LONG_HOLD_MS, false });
		} catch (NickDancingPainter$IOException e) {
		}
	}

	public boolean paintNick(Graphics g, PaintConfig config) {
		// A state for realWord must exist, put there by setNickText or pairNicks, since it is read
		// without a null check.
		Object[] state = states.get(config.realWord);
		String msg = (String) state[0];
		long triggerTime = ((Long) state[1]);
		boolean retiring = ((Boolean) state[2]);
		// A fourth slot holds a frame that another nick parked here to be drawn over this row.
		Runnable runAfter = state.length < 4 ? null : (Runnable)state[3];
		// The target counts as below when its relative y is greater than this entry's actualYPos.
		boolean isBelow = hyperList.inhalt.getRelativeYPos(msg) > config.actualYPos;
		double phase = computePhase(triggerTime, retiring);
		double scale = computeScale(isBelow, phase);
		Runnable r = drawDancingNick(g, config);
		// r is null when the target is not in the list or the phase is 0; then only a parked
		// frame, if any, is run.
		if (r != null && phase != 0.0) { 
			if (scale > 1.0) {
				if (isBelow && nicks.containsKey(msg)) {
					// While the nick is enlarged and the target is below, its frame goes into the
					// target's entry, beside the target's own state, and is drawn when that row is
					// painted (the list paints it with this painter only when it is in the map too)
					Object[] target = states.get(msg);
					states.put(msg, new Object[] {
							target[0], target[1], target[2], r });
				} else
					r.run();
			} else r.run();
			// The parked frame runs after this row's own drawing so it stays on top, and the state
			// is rewritten without it so it runs only once.
			if (runAfter != null) { runAfter.run(); states.put(config.realWord, new Object[] {
					msg, triggerTime, retiring }); }
				return true;
		} else {
			if (runAfter != null) { runAfter.run(); states.put(config.realWord, new Object[] {
					msg, triggerTime, retiring }); }
				return true;
		}
	}

	private final Runnable drawDancingNick(Graphics g, PaintConfig config) {
		try {
			Graphics2D g2 = (Graphics2D) g;
			AffineTransform at = g2.getTransform();
			Object[] state = states.get(config.realWord);
			String msg = (String) state[0];
			long triggerTime = ((Long) state[1]);
			boolean retiring = ((Boolean) state[2]);
			boolean isBelow = hyperList.inhalt.getRelativeYPos(msg) > config.actualYPos;
			String realWordPart = config.shownWord.substring(0, config.realWord
					.length());
			String remainderPart = config.shownWord.substring(config.realWord.length());
			int shownWidth = g.getFontMetrics().stringWidth(realWordPart);
			// A linear search gives the target's index, which is needed to measure it in its own
			// font.
			String[] items = hyperList.getItems();
			int index = 0;
			int i = -1;
			for (String item : items) {
				if (msg.equals(item)) {
					i = index;
					break;
				}
				index++;
			}
			if (i < 0) {
				// With no target to dance towards the nick is drawn plain
				drawSplitNick(g, config, realWordPart, remainderPart, shownWidth);
				return null;
			}
			int wordWidth = hyperList.getFontMetrics(hyperList.inhalt.getFontAt(i))
					.stringWidth(msg);
			// The remainder starts at the wider of the nick part and the target word: 40 and 55
			// pixels put it at drawX + 55.
			int offset = shownWidth > wordWidth ? shownWidth : wordWidth;
			double phase = computePhase(triggerTime, retiring);
			// Outside the animation, a nick whose trigger is more than 5 s past goes idle, and the
			// text is drawn unmoved.
			if (phase == 0.0) {
				if (System.currentTimeMillis() >= triggerTime + SHORT_HOLD_MS) {
					startIdle(config.realWord, (String) states.get(config.realWord)[0]);
				}
				drawSplitNick(g, config, realWordPart, remainderPart, offset);
				return null;
			}
			double swing = computeSwing(phase, isBelow);
			int height = g.getFont().getSize();
			double scale = computeScale(isBelow, phase);
			double y = computeOffsetY(isBelow, swing, config, height);
			g2.translate(config.drawX, (int) y);
			g2.scale(scale, scale);
			// The cache key holds nick, channel, colour and font size, so a change of any builds a
			// new image
			String id = "dancing" + config.realWord + config.channelname + g.getColor() + g.getFont().getSize();
			ImageCache.CachedImage sharedImage = ImageCache.get(id);
			if (sharedImage == null) {
				// The image is 20 pixels wider than the nick part and one row high; the text sits
				// at a baseline equal to the font size.
				sharedImage = ImageCache.create(id, shownWidth + 20, config.r.height);
				Graphics gr = sharedImage.getGraphics();
				gr.setFont(g.getFont());
				gr.setColor(g.getColor());
				GraphicsAlpha.setAntialiasing(gr, true);
				gr.drawString(realWordPart, 0, height);
				gr.drawString(realWordPart, 1, height);
				GraphicsAlpha.setAntialiasing(gr, false);
			}
			// The frame keeps the translate-and-scale transform set above, so it can be drawn
			// later; g2 is reset to the saved transform at once.
			Runnable r = new DancingFrame(g, sharedImage, g2.getTransform(),
					hyperList);
			g2.setTransform(at);
			g.drawString(remainderPart, config.drawX + offset, config.drawY);
			g.drawString(remainderPart, config.drawX + offset + 1, config.drawY);
			int w = offset + g.getFontMetrics().stringWidth(remainderPart);
			// The width covers the offset plus the remainder, matching where the remainder was
			// drawn.
			if (config.r.width != w) config.r.width = w;
			return r;
		} catch (NickDancingPainter$IOException e) {
			return null;
		}
	}

	/**
	 * Gives the top of the moving image. Swing runs from -1 to 1 around the line edge that faces
	 * the target. Below, with actualYPos 100, lineHeight 20, drawY 115 and height 12: swing 0
	 * gives 114, swing 1 gives 125, and swing -1 gives 103.
	 */
	private final double computeOffsetY(boolean isBelow, double swing,
			PaintConfig config, int height) {
		double y;
		if (isBelow) {
			y = config.actualYPos
					+ config.lineHeight
					+ swing
					* (config.actualYPos + config.lineHeight - config.drawY + height
							/ 2.0) - height / 2.0;
		} else {
			y = config.actualYPos
					+ swing
					* (config.drawY
							- config.actualYPos
							- (height - 1) + height / 2.0) - height / 2.0;
		}
		return y;
	}

	/**
	 * Scale runs from 0.9 to 1.1. The above case is sin(phase - π) = -sin(phase), so it grows when
	 * the below case shrinks.
	 */
	private final double computeScale(boolean isBelow, double phase) {
		try {
			double scale;
			if (isBelow) {
				scale = 1.0 + 0.1 * Math.sin(phase);
			} else {
				scale = 1.0 + 0.1 * Math.sin(phase - Math.PI);
			}
			return scale;
		} catch (NickDancingPainter$IOException e) {
			return 0.0;
		}
	}

	private final void drawSplitNick(Graphics g, PaintConfig config,
			String realWordPart, String remainderPart, int offset) {
		// Antialiasing is switched on only for these draws and switched off again after them.
		GraphicsAlpha.setAntialiasing(g, true);
		g.drawString(realWordPart, config.drawX, config.drawY);
		g.drawString(realWordPart, config.drawX + 1, config.drawY);
		g.drawString(remainderPart, config.drawX + offset, config.drawY);
		g.drawString(remainderPart, config.drawX + offset + 1, config.drawY);
		GraphicsAlpha.setAntialiasing(g, false);
		int w = offset + g.getFontMetrics().stringWidth(remainderPart);
		if (config.r.width != w) config.r.width = w;
	}

	// Returns 0 while the animation is not running
	private final double computePhase(long triggerTime, boolean retiring) {
		int speed = slowSpeed;
		int fullTime = SHORT_HOLD_MS;
		if (retiring) {
			speed = fastSpeed;
			fullTime = FAST_CYCLE_MS;
		}
		float t = TimeUtils.getProgress(triggerTime, fullTime);
		if (t < 0 || t > 1) {
			return 0.0;
		} else {
			return speed * 2.0 * Math.PI
					* easing.transform(t, fullTime);
		}
	}

	/**
	 * Below, sin(phase - π/2) = -cos(phase), so the swing starts at -1. Above, it is cos(phase),
	 * which starts at +1. Either way it starts on the near side.
	 */
	private final double computeSwing(double phase, boolean isBelow) {
		try {
			double swing;
			if (isBelow) {
				swing = Math.sin(phase - Math.PI / 2.0);
			} else {
				swing = Math.sin(phase - 3.0 * Math.PI / 2.0);
			}
			return swing;
		} catch (NickDancingPainter$IOException e) {
			return 0.0;
		}
	}

	public boolean paintOverNick(Graphics g, PaintConfig config) {
		return false;
	}

	public boolean paintAfterNickIconsTwice() {
		return false;
	}

	public boolean paintOverNickUnderIcons(Graphics g, PaintConfig config) {
		return false;
	}

	public boolean paintOverAll(Graphics g, PaintConfig config) {
		return false;
	}

	public boolean drawDefaultNick() {
		return false;
	}

	public boolean drawDefaultBackground() {
		return false;
	}

	public boolean paintBackground(Graphics g, PaintConfig config) {
		return false;
	}

	/**
	 * Once its state is gone, the nick must not be painted by this painter again before a new
	 * setNickText.
	 */
	public void removeNick(String nick) {
		try {
			states.remove(nick);
		} catch (NickDancingPainter$IOException e) {
		}
	}

	/**
	 * Acts only when each nick's target is the other. Both then restart in the retiring cycle,
	 * with a trigger 500 ms ahead, once s1's phase under retiring timing reads 0.
	 */
	public void pairNicks(String s1, String s2) {
		Object[] state1 = states.get(s1);
		Object[] state2 = states.get(s2);
		if (state1 == null) {
			return;
		}
		if (!((String)state1[0]).equals(s2)) {
			return;
		}
		if (state2 == null) {
			return;
		}
		if (!((String)state2[0]).equals(s1)) {
			return;
		}
		if (computePhase( ((Long) state1[1]), true) == 0.0) {
			startRetiring(s1, s2);
			startRetiring(s2, s1);
		}
	}

	/**
	 * Draws the cached image at 0,0 under the transform captured at creation, and restores the
	 * transform the Graphics had when run.
	 */
	private static class DancingFrame implements
			Runnable {

		private Graphics graphics;

		private ImageCache.CachedImage cachedImage;

		private AffineTransform frameTransform;

		private HyperList hyperList;

		public DancingFrame(Graphics g, ImageCache.CachedImage img, AffineTransform at, HyperList hl) {
			graphics = g;
			cachedImage = img;
			frameTransform = at;
			hyperList = hl;
		}

		@Override
		public void run() {
			try {
				Graphics2D g = (Graphics2D) graphics;
				AffineTransform at = g.getTransform();
				g.setTransform(frameTransform);
				graphics.drawImage(cachedImage.getImage(), 0, 0, hyperList);
				g.setTransform(at);
			} catch (NickDancingPainter$IOException e) {
			}
		}

	}

}
