/*
 * Draws a nick with gaps on either side and small animated butterfly icons in them. paintNick
 * splits shownWord and adds a left and a right gap that depend on whether the nick is paired and
 * which index its partner picks. Pairing needs this instance's nickMap to give a partner and
 * ButterflyEffectPainter's static map to send that partner back to the nick. paintOverNick then
 * draws the cached ButterflySet icons, skipping the partner's slot. setNicks must run before
 * painting, since both gap methods and paintOverNick call nickMap.get.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.ButterflyNickPainter$NullPointerException;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.Map;

public  class ButterflyIconPainter implements SpecialHyperlistEntryPainterNG {

	/**
	 * getButterflySet waits three times this, 3000 ms, after the last change before it may swap a
	 * frame.
	 */
	private static long FRAME_INTERVAL_MS = 1000;
	private final GroupChat gc;
	private final HyperList hyperList;
	public static final int GAP_WIDE =16;
	public static final int GAP_NARROW = 15;
	public static final int GAP_MEDIUM = 10;
	/**
	 * Each path gets a variant number of 1 or 2 and the suffix appended; index 0 with variant 2
	 * gives ".../butterfly-left_move-02...alwayscopy.gif".
	 */
	private static final String[] ANIMATION_FRAME_PATHS = { "pics/features/butterflyeffect/butterfly-left_move-0",
			"pics/features/butterflyeffect/butterfly-right_move-0",
			"pics/features/butterflyeffect/butterfly-middle_move-0" };

	private static final String ALWAYS_COPY_SUFFIX = "...alwayscopy.gif";
	/**
	 * Loads the image and returns a copy of it for always-copy painting.
	 */
	private static KImage loadAlwaysCopyImage(GroupChat gc, final String path, Component co) {
		try {
			// The same component is used for the cache load and as the observer of the copy.
			return gc.getImageFromCacheOrInitAsyncLoading(path, co).copyForAlwaysCopy(new ImageObserver[] { co });
		} catch (ButterflyNickPainter$NullPointerException e) {
			return null;
		}

	}

	/**
	 * Pixel lift per icon slot, added after moving the icon up by the font size.
	 */
	private final int[] yOffsets = new int[] { -1 * 10, -1 * 20, -1 * 20 };

	public ButterflyIconPainter(GroupChat gc, HyperList hyperList) {
		this.gc = gc;
		this.hyperList = hyperList;
	}

	private Map<String, String> nickMap;

	@Override
	public void setNicks(Map<String, String> nicks) {
		try {
			this.nickMap = nicks;
		} catch (ButterflyNickPainter$NullPointerException e) {
		}
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig pc) {
		try {
			return drawNickWithWidth(g, pc);
		} catch (Exception e) {
			GroupChat.debug(e);
			return true;
		}
	}

	/**
	 * Returns true only when the new width differs from pc.r.width, which it then updates.
	 */
	public boolean drawNickWithWidth(Graphics g, PaintConfig pc) {
		try {
		String realWordPart = pc.shownWord.substring(0, pc.realWord.length());
		String remainderPart = pc.shownWord.substring(pc.realWord.length());

		// The gaps are in pixels. Example: an unpaired 50 px nick with a 20 px remainder gives
		// 16 + 50 + 15 + 20 = 101.
		int leftIconGap = getLeftIconGap(realWordPart);

		g.drawString(realWordPart, pc.drawX + leftIconGap, pc.drawY);

		int newWidth = g.getFontMetrics().stringWidth(realWordPart) + leftIconGap;
		int remainderXOffset = getRightIconGap(realWordPart);

		g.drawString(remainderPart, pc.drawX + newWidth + remainderXOffset, pc.drawY);
		newWidth += remainderXOffset;
		newWidth += g.getFontMetrics().stringWidth(remainderPart);

		if (pc.r.width != newWidth) {
			pc.r.width = newWidth;
			return true;
		} else {
			return false;
		}
		} catch (ButterflyNickPainter$NullPointerException e) {
			return false;
		}
	}

	/**
	 * frameCount matters only when a nick's set is first built; later calls return the cached set
	 * at its original size. A nick's first call builds one frame per slot from a random variant.
	 * After the wait, each call has a 3% chance to replace one frame: slot 1 with probability 0.3,
	 * slot 2 with 0.7 * 0.3 = 0.21, else slot 0. A slot past the set's length replaces nothing but
	 * still resets lastChange.
	 */
	public static ButterflySet getButterflySet(GroupChat gc, String nick, int frameCount, Component co) {
		long now = System.currentTimeMillis();

		ButterflySet result = butterflySets.get(nick);
		if (result == null) {
			result = new ButterflySet(frameCount);
			butterflySets.put(nick, result);

			for (int i = 0; i < result.frames.length; i++) {
				int pickNum = 1 + (int) (Math.random() * 2);
				KImage loadedKImage = loadAlwaysCopyImage(gc, ANIMATION_FRAME_PATHS[i] + pickNum + ALWAYS_COPY_SUFFIX,
						co);
				KImage currentFrame = result.frames[i] == null ? null : result.frames[i].getBaseImage();
				// The previous frame's base image is passed along with the new one; it is null on
				// the first build.
				result.frames[i] = new AnimatedImage(2, currentFrame, loadedKImage);
			}
			result.lastChange = now;
		} else {
			if (now > result.lastChange + FRAME_INTERVAL_MS * 3) {

				if (Math.random() < 0.03) {

					int frameIdx;
					if (Math.random() < 0.3) {
						frameIdx = 1;
					} else if (Math.random() > 0.7) {
						frameIdx = 2;
					} else {
						frameIdx = 0;
					}

					for (int i = 0; i < result.frames.length; i++) {
						if (frameIdx == i) {

							int pickNum = 1 + (int) (Math.random() * 2);
							KImage loadedKImage = loadAlwaysCopyImage(gc,
									ANIMATION_FRAME_PATHS[i] + pickNum + ALWAYS_COPY_SUFFIX, co);
							KImage currentFrame = result.frames[i] == null ? null : result.frames[i].getBaseImage();
							result.frames[i] = new AnimatedImage(2, currentFrame, loadedKImage);

						}
					}
					result.lastChange = now;

				}
			}
		}
		return result;
	}

	
	/**
	 * One per nick. lastChange is the time the frames were last built or swapped.
	 */
	public static class ButterflySet {
		public AnimatedImage[] frames;
		public long lastChange ;

		public ButterflySet(int frameCount) {
			this.frames = new AnimatedImage[frameCount];
		}
	}

	/**
	 * A static cache keyed by nick, shared by every instance and by ButterflyEffectPainter.
	 */
	public static HashMap<String, ButterflySet> butterflySets = new HashMap<String, ButterflySet>();

	/**
	 * An unpaired nick gets a 16 px left gap, as does a partner at index 1; a partner at index 0
	 * leaves no gap because that butterfly sits there.
	 */
	public int getLeftIconGap(String nick) {
		String nickOfThisWord = String.valueOf(nickMap.get(nick));
		int frameIdx = getButterflyIndex(nickOfThisWord, nick);
		if (frameIdx == -1) {
			return GAP_WIDE;
		} else {
			if (frameIdx == 0) {
				return 0;
			} else {
				return GAP_WIDE;
			}
		}
	}

	/**
	 * An unpaired nick gets 15 px, a partner at index 1 gets 0, and otherwise 12 px.
	 */
	private final int getRightIconGap(String nick) {
		String nickOfThisWord = String.valueOf(nickMap.get(nick));
		int frameIdx = getButterflyIndex(nickOfThisWord, nick);

		if (frameIdx == -1) {
			return GAP_NARROW;
		} else {
			if (frameIdx == 1) {
				return 0;
			} else {
				return GAP_NARROW - 3;
			}
		}
	}

	/**
	 * Draws two or three slots, by nick length, and skips the slot the partner's butterfly
	 * occupies. Slot 0 sits 2 px left, slot 1 near the word's end and slot 2 near its middle. With
	 * a 16 px left gap and a 60 px nick, slot 1 lands at 8 + 60 - 11 = 57 and slot 2 at 8 + 30 -
	 * 10 = 28.
	 */
	@Override
	public boolean paintOverNick(Graphics g, PaintConfig pc) {
		String selfNick = pc.realWord;

		String nickInTheMap = String.valueOf(nickMap.get(selfNick));
		int selfButterFlyIndex = getButterflyIndex(nickInTheMap, selfNick);

		int butterflyCount = ButterflyEffectPainter.getFrameCount(selfNick);
		ButterflySet butSet = getButterflySet(gc, selfNick, butterflyCount, hyperList);

		int xDiff;
		int fontSize = g.getFont().getSize();
		for (int i = 0; i < butterflyCount; i++) {
			if ((selfButterFlyIndex == -1 || i != selfButterFlyIndex)) {

				AnimatedImage frame = butSet.frames[i];
				int yPos = yOffsets[i];
				xDiff = -2;
				int leftIconGap = getLeftIconGap(selfNick);

				if (i == 1) {
					xDiff = (int) (leftIconGap / 2.0 + g.getFontMetrics().stringWidth(selfNick)
						- (leftIconGap == 0 ? 17 : 11));
				} else if (i == 2) {
					xDiff = (int) (leftIconGap / 2.0 + g.getFontMetrics().stringWidth(selfNick) / 2.0 - (leftIconGap == 0
							? 17 : 10));
				}

				frame.draw(g, pc.drawX + xDiff, pc.drawY - fontSize + yPos, hyperList);

			}
		}
		return true;
	}

	/**
	 * Returns -1 when the pair does not match, which the gap methods and paintOverNick read as
	 * "draw all slots, use default gaps".
	 */
	private final int getButterflyIndex(String nickInTheMap, String selfNick) {
		int selfButterFlyIndex = -1;
		if (ButterflyEffectPainter.matchesNick(nickInTheMap, selfNick)) {
			selfButterFlyIndex = ButterflyEffectPainter.pickButterflyIndex(nickInTheMap);

		}
		return selfButterFlyIndex;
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
	public boolean paintOverAll(Graphics g, PaintConfig pc) {
		return false;
	}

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
