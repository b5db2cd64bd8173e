/*
 * Paints a paired nick with a butterfly that, in stages, appears near the partner's row, flies,
 * drifts back to the owner's word, and then rests as an animated icon. paintNick shifts the nick
 * text to make room for the butterfly. paintOverAll runs a per-channel, per-nick state machine
 * kept in butterflyStates and timed by System.currentTimeMillis, so it advances only as often as
 * paintOverAll is called. pickButterflyIndex selects the image, y offset and x offset that each
 * nick uses. nickMap is static, so setNicks on any instance replaces the map read by every
 * instance and by matchesNick.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.ButterflyHeartNickPainter$NullPointerException;
import unnamed.ButterflyIconPainter.ButterflySet;
import unnamed.MotionCurves.ScreenPoint;

import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

public class ButterflyEffectPainter implements SpecialHyperlistEntryPainterNG {

	private GroupChat gc;
	private HyperList hyperList;
	private static final long ANIMATION_PERIOD_MS = 1000;
	/**
	 * Indexed by pickButterflyIndex; the constructor starts async loads, so drawing uses whatever
	 * the cache holds at paint time.
	 */
	public KImage[] butterflyImages = new KImage[3];

	/**
	 * Vertical pixel offsets per butterfly index, added to a row's y position; index 1 sits 18 px
	 * above the row.
	 */
	private final int[] yOffsets =  new int[] {-1*10 , -1*18, -1*17};
	public ButterflyEffectPainter(GroupChat gc, HyperList hyperList) {
		this.gc = gc;
		this.hyperList = hyperList;
		butterflyImages[0] = gc.getImageFromCacheOrInitAsyncLoading(
				"pics/features/butterflyeffect/butterfly-left_fly.gif", hyperList);
		butterflyImages[1] = gc.getImageFromCacheOrInitAsyncLoading(
				"pics/features/butterflyeffect/butterfly-right_fly.gif", hyperList);
		butterflyImages[2] = gc.getImageFromCacheOrInitAsyncLoading(
				"pics/features/butterflyeffect/butterfly-middle_fly.gif", hyperList);
	}
	private static Map<String, String> nickMap;

	@Override
	public void setNicks(Map<String, String> nicks) {
		nickMap = nicks;
	}

	/**
	 * True only when the shared map sends nick to selfNick; a null map or a missing key gives
	 * false.
	 */
	public static boolean matchesNick(String nick, String selfNick) {
		if (nickMap == null) {
			return false;
		}
		String nickInMap = nickMap.get(nick);
		if (nickInMap != null && nickInMap.equals(selfNick)) {
			return true;
		}

		return false;
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig pc) {
		// Any exception not handled in drawShownWord is logged here and reported as true, as if
		// the width had changed.
		try {
			return drawShownWord(g, pc);
		} catch (Exception e) {
			GroupChat.debug(e);
			return true;
		}
	}

	/**
	 * String.valueOf turns a missing entry into the text "null", which is then looked up as a
	 * nick. shownWord must start with realWord, because it is split at realWord's length. Returns
	 * true only when the measured width differs from pc.r.width, and updates that width. Example:
	 * index 0, a 40 px nick and a 10 px remainder give 16 + 40 + 0 + 10 = 66.
	 */
	private final boolean drawShownWord(Graphics g, PaintConfig pc) {
		try {
			String realWord = pc.realWord;
			String nickOfThisWord = String.valueOf(nickMap.get(realWord));
			boolean isNickInChannel = hyperList.isNickInChannel(nickOfThisWord);
			int newWidth = 0;
			if (!isNickInChannel) {
				g.drawString(pc.shownWord, pc.drawX, pc.drawY);
				newWidth = g.getFontMetrics().stringWidth(pc.shownWord);
			} else {
				String realWordPart = pc.shownWord.substring(0, pc.realWord.length());
				String remainderPart = pc.shownWord.substring(pc.realWord.length());
				int frameIdx = pickButterflyIndex(realWordPart);
				// Index 0 draws the butterfly left of the word, so the text moves right by 16 px;
				// index 1 instead opens a 15 px gap before the remainder.
				g.drawString(realWordPart, pc.drawX + (frameIdx == 0 ? 16 : 0), pc.drawY);
				newWidth = g.getFontMetrics().stringWidth(realWordPart)+ (frameIdx == 0 ? 16 : 0);
				int remainderXOffset = frameIdx == 1 ? 15 : 0;
				g.drawString(remainderPart, pc.drawX + newWidth + remainderXOffset, pc.drawY);
				newWidth += remainderXOffset;
				newWidth += g.getFontMetrics().stringWidth(remainderPart);
			}
			if (pc.r.width != newWidth) {
				pc.r.width = newWidth;
				return true;
			} else {
				return false;
			}
		} catch (ButterflyHeartNickPainter$NullPointerException e) {
			return false;
		}
	}

	@Override
	public boolean paintOverAll(Graphics g, PaintConfig pc) {
		String selfNick = pc.realWord;
		String nickInTheMap = String.valueOf(nickMap.get(selfNick));
		boolean partnerInChannel = hyperList.isNickInChannel(nickInTheMap);
		if (!partnerInChannel) {
			// skip them
			return false;
		}
		long now = System.currentTimeMillis();
		int userYPos = hyperList.getYPosOnScreen(nickInTheMap);
		double yDiff = hyperList.getYPosOnScreen(selfNick) - userYPos;
		long speed = 7000 + (long) (Math.abs(yDiff) / 10 * 2000);
		// A state missing from the map comes back fresh and unstored, so only the branches that
		// call putButterflyState make a new state persist; the other branches change the stored
		// object in place.
		ButterflyState butState = getButterflyState(pc.channelname, selfNick);
		// First call: the start point is fixed at the partner's row, using the owner's offsets.
		if (butState.startTime == 0) {
			butState.startTime = now;
			int yPos = userYPos + getYOffset(selfNick);
			int xPos = pc.drawX + getXOffset(g, selfNick, nickInTheMap);
			ScreenPoint drPoint = new ScreenPoint(xPos, yPos);
			butState.position = drPoint; 
			putButterflyState(pc.channelname, selfNick, butState);
			drawButterflyAt(g, selfNick, drPoint);
		} else if (!butState.started && now > butState.startTime + ANIMATION_PERIOD_MS) {
			butState.started = true;
			drawButterflyAt(g, selfNick, butState.position);
		} else if (!butState.started) {
			drawButterflyAt(g, selfNick, butState.position);
		} else if (butState.started && butState.lastUpdate == 0) {
			butState.startTime = now;
			butState.lastUpdate = now;
			putButterflyState(pc.channelname, selfNick, butState);
			drawFlyingButterfly(g, pc, selfNick, nickInTheMap, speed);
		} else if (!butState.leaving && now < (butState.startTime + speed)) {
			drawFlyingButterfly(g, pc, selfNick, nickInTheMap, speed);
		} else if (!butState.leaving) {
			butState.leaving = true;
			butState.startTime = now;
			putButterflyState(pc.channelname, selfNick, butState);
			drawButterflyStep(g, pc, selfNick, nickInTheMap, speed);
		} else if (butState.leaving && now < (butState.startTime + speed)) {
			drawButterflyStep(g, pc, selfNick, nickInTheMap, speed);
		} else {
			drawButterflyIcons(g, pc, selfNick);

		}
		return true;
	}

	/**
	 * position holds the last drawn point. lastUpdate is the time of that draw, which nextPosition
	 * receives to scale its step.
	 */
	private static class ButterflyState {
		public ButterflyState() {

		}

		public boolean leaving = false;
		public boolean started = false;
		public long startTime = 0;
		public ScreenPoint position ;
		public long lastUpdate =  0;
	}

	/**
	 * Returns a new, unstored state when either the channel or the nick has no entry.
	 */
	private final ButterflyState getButterflyState(String channelName, String nick) {
		try {
			HashMap<String, ButterflyState> channelStates = butterflyStates.get(channelName);
			if (channelStates == null) {
				return new ButterflyState();
			} else {
				ButterflyState butState = channelStates.get(nick);
				if (butState == null) {
					return new ButterflyState();
				}
				return butState;
			}
		} catch (ButterflyHeartNickPainter$NullPointerException e) {
			return null;
		}
	}

	/**
	 * Creates the channel's inner map on first use and writes it back along with the state.
	 */
	private final void putButterflyState(String channelName, String nick, ButterflyState butState) {
		HashMap<String, ButterflyState> channelStates = butterflyStates.get(channelName);
		if (channelStates == null) {
			channelStates = new HashMap<String, ButterflyState>();
		}
		channelStates.put(nick, butState);
		butterflyStates.put(channelName, channelStates);
	}

	private HashMap<String, HashMap<String, ButterflyState>> butterflyStates = new HashMap<String, HashMap<String, ButterflyState>>();

	/**
	 * Gives 0 or 1 from the parity of the absolute hash; "abc" hashes to 96354, which is even, so
	 * it gets 0.
	 */
	public static int pickButterflyIndex(String nick) {
		try {
			int nickHash = Math.abs(nick.hashCode()) % 2;
			int animationFrameCount = getFrameCount(nick);
			if (nickHash >= animationFrameCount) {
				return nickHash - 1;
			} else {
				return nickHash;
			}
		} catch (ButterflyHeartNickPainter$NullPointerException e) {
			return 0;
		}
	}
	
	/**
	 * Nicks of up to 10 characters get 2, longer ones 3; "abcdefghijk" (11 characters) gets 3.
	 */
	public static int getFrameCount(String nick) {
		if (nick.length() <= 10)
			return 2;
		else
			return 3;

	}	


	/**
	 * Draws the plain butterfly KImage, not an animated set, at the curve point computed for this
	 * frame.
	 */
	private final void drawFlyingButterfly(Graphics g, PaintConfig pc, String selfNick, String nickInTheMap,
			long speed) {
		try {
			ScreenPoint p = computeFlightPosition(hyperList.getYPosOnScreen(nickInTheMap), hyperList.getYPosOnScreen(selfNick), speed,
					pc.channelname, selfNick);
			g.drawImage(getButterflyImage(selfNick).getImage(), (int) p.x, (int) p.y, null);
		} catch (ButterflyHeartNickPainter$NullPointerException e) {

		}
	}

	/**
	 * The target is the owner's row plus the same x and y offsets that drawButterflyIcons uses
	 * later. Each call moves from the stored position and writes the new point back, so successive
	 * calls converge on the target.
	 */
	private final void drawButterflyStep(Graphics g, PaintConfig pc, String selfNick, String nickInTheMap, long speed) {
		try {
			ButterflyState butState = getButterflyState(pc.channelname, selfNick);
			long now = System.currentTimeMillis();
			int xOffsetToWord = getXOffset(g, selfNick, selfNick);

			int yOffsetToWord = getYOffset(selfNick);
			int targetX = pc.drawX + xOffsetToWord;
			int targetY = hyperList.getYPosOnScreen(selfNick) + yOffsetToWord;
			final int riseSpeed = 50;
			ScreenPoint animPos = MotionCurves.nextPosition(targetX, targetY, 1, butState.position, 0.1f,
					riseSpeed, now, butState.lastUpdate);

			butState.lastUpdate = now;
			butState.position = animPos;
			g.drawImage(getButterflyImage(selfNick).getImage(), (int) animPos.x, (int) animPos.y, null);
		} catch (ButterflyHeartNickPainter$NullPointerException e) {

		}
	}

	private static final int RISE_SPEED = 30;

	/**
	 * progressTime runs from 0 to 1 over the speed interval. timeDifference counts down to the
	 * phase end and drives both curve values through this instance's random parameters.
	 */
	private final ScreenPoint computeFlightPosition(int startY, int endY, long speed, String channelname,
			String selfNick) {

		ButterflyState butState = getButterflyState(channelname, selfNick);

		long startTime = butState.startTime;
		ScreenPoint lastPosition = butState.position;
		long lastUpdate = butState.lastUpdate;
		long now = System.currentTimeMillis();
		long phaseEnd = startTime + speed;
		long timeDifference = phaseEnd - now;

		double valueRaise = MotionCurves.curveValue(wobbleAmplitude, riseRate, sideSpeed, timeDifference);
		double valueSway = MotionCurves.curveValue(swayFrequency, swayAmplitude, driftRate, timeDifference);
		double avgAmp = 1;
		double progressTime = (double) (now - startTime) / speed;
		// Example: startY 200, endY 100 gives endHeight 100 and intermHeightRaise 80. heightFromTop
		// starts at 100 and ends at (valueRaise + 1) / 2 * 80; the other direction runs in reverse.
		double endHeight = Math.abs(startY - endY);
		double intermHeightRaise = endHeight * 4 / 5;
		// If curveValue stays within -1..1, targetX spans 0 to 170.
		double targetX = (valueSway + 1) / 2 * 170;
		double heightFromTop;
		// Moving upward, the height moves from endHeight toward the curve height as progress
		// grows; moving downward, it does so as progress shrinks.
		if (startY > endY) {
			heightFromTop = endHeight - (endHeight - (valueRaise + 1) / 2 * intermHeightRaise) * progressTime;
		} else {
			heightFromTop = endHeight - (endHeight - (valueRaise + 1) / 2 * intermHeightRaise) * (1 - progressTime);
		}

		// y is measured from the upper of the two rows. targetX is passed without pc.drawX, unlike
		// the targets in drawButterflyStep.
		ScreenPoint animPos = MotionCurves.nextPosition(targetX, Math.min(startY, endY) + heightFromTop, avgAmp, lastPosition, 0.1f,
					RISE_SPEED, now, lastUpdate);

		// Written back to the stored state so the next frame continues from this point and time.
		butState.lastUpdate = now;
		butState.position = animPos;

		return animPos;
	}

	/**
	 * Drawn once per instance, so each painter keeps one flight shape for its lifetime; riseRate
	 * and driftRate are always negative.
	 */
	private final double swayAmplitude = 2.5 + Math.random() * 2;
	private final double swayFrequency = 2 + Math.random();
	private final double wobbleAmplitude = 1 + Math.random();
	private final double riseRate = -1 - Math.random() * 2;
	private final double sideSpeed = 1.5 + Math.random() * 2;
	private final double driftRate = -0.9 - Math.random();
	private static final int DRIFT_SPEED = 50;

	/**
	 * Asks for a three-frame set. If the set was cached earlier with fewer frames, it is returned
	 * at that size. The frame is drawn 1 px up and left of the return-phase target.
	 */
	private final void drawButterflyIcons(Graphics g, PaintConfig pc, String selfNick) {
		try {
			int butterflyCount = 3;
			ButterflySet butSet = ButterflyIconPainter.getButterflySet(gc, selfNick, butterflyCount, hyperList);
			int userYPos = hyperList.getYPosOnScreen(selfNick);
			int yPos = userYPos + getYOffset(selfNick);
			int xOffsetToWord = getXOffset(g, selfNick, selfNick);

			int targetX = pc.drawX + xOffsetToWord;
			AnimatedImage butterflyImage = butSet.frames[pickButterflyIndex(selfNick)];
			butterflyImage.draw(g, targetX - 1, yPos - 1, hyperList);
		} catch (ButterflyHeartNickPainter$NullPointerException e) {

		}
	}

	/**
	 * Draws the animated frame for the owner's index from the shared cached set at a stored point.
	 */
	private final void drawButterflyAt(Graphics g, String selfNick, ScreenPoint position) {
		try {
			ButterflyIconPainter.getButterflySet(gc, selfNick, 3, hyperList).frames[pickButterflyIndex(selfNick)]
					.draw(g, (int) position.x, (int) position.y, hyperList);
		} catch (ButterflyHeartNickPainter$NullPointerException e) {

		}
	}

	private final KImage getButterflyImage(String selfNick) {
		try {

			return butterflyImages[pickButterflyIndex(selfNick)];
		} catch (ButterflyHeartNickPainter$NullPointerException e) {
			return null;
		}
	}

	private final int getYOffset(String selfNick) {
		try {
			return yOffsets[pickButterflyIndex(selfNick)];
		} catch (ButterflyHeartNickPainter$NullPointerException e) {
			return 0;

		}
	}

	/**
	 * Index 0 needs no shift. For index 1 with a partner at index 0 and a 60 px partner nick, the
	 * result is 16/2 + 60 - 6 = 62.
	 */
	private final int getXOffset(Graphics g, String selfNick, String nickInTheMap) {
		try {
			int firstButInd = pickButterflyIndex(selfNick);

			int secondButInd = pickButterflyIndex(nickInTheMap);

			int partSecond = secondButInd == 1 ? 0 : 16;

			if (firstButInd == 0) {
				return 0;
			} else if (firstButInd == 1) {

				return (int) (partSecond / 2.0 + g.getFontMetrics().stringWidth(nickInTheMap) - (partSecond == 0 ? 16
						: 6));
			} else {
				return (int) (partSecond / 2.0 + g.getFontMetrics().stringWidth(nickInTheMap) / 2.0 - (partSecond == 0
						? 27 : 20));
			}
		} catch (ButterflyHeartNickPainter$NullPointerException e) {
			return 0;
		}
	}

	@Override
	public boolean paintAfterNickIconsTwice() {
		return false;
	}

	@Override
	public boolean paintOverNickUnderIcons(Graphics g, PaintConfig pc) {
		return false;
	}

	@Override
	public boolean paintOverNick(Graphics g, PaintConfig pc) {
		return false;
	}

	/**
	 * Returns false; paintNick draws the text itself.
	 */
	@Override
	public boolean drawDefaultNick() {
		return false;
	}

	@Override
	public boolean drawDefaultBackground() {
		return false;
	}

	@Override
	public boolean paintBackground(Graphics g, PaintConfig pc) {
		return false;
	}

}
