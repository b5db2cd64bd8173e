/*
 * Draws a bunny-ear image above each painted nick and moves the nick text right by a few pixels.
 * The constructor requests three ear images from the chat's image cache. setNicks supplies a map
 * from nick to colour name. For each entry, paintBackground looks up the colour for realWord and
 * draws the matching ears above the line. paintNick then draws the text at the shifted position
 * and widens the entry's rectangle to match.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.NickBunnyPainter$ArrayOutOfBoundsException;

import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

public class BunnyEarsNickPainter implements SpecialHyperlistEntryPainterNG {

	private static final String BROWN_EARS_PATH = "pics/features/hasenohren/bunny-ears_brown.png";

	private static final String PINK_EARS_PATH = "pics/features/hasenohren/bunny-ears_pink.png";

	private static final String BLUE_EARS_PATH = "pics/features/hasenohren/bunny-ears_blue.png";

	/**
	 * Pixels the text moves right in paintNick, also added to the entry width; it is static and
	 * not final, so every instance shares one value.
	 */
	private static int BUNNY_OFFSET_X = 4;

	private static final int BUNNY_PAD_LEFT = 0;

	/**
	 * Extra lift of the ears above the font: y = drawY - fontSize - 15, so drawY 20 with a
	 * 12-point font gives y = -7.
	 */
	private static final int BUNNY_LIFT = 15;

	private HyperList hyperList;

	/**
	 * Starts empty and is replaced, not merged, by setNicks.
	 */
	private Map<String,String> nickMap;

	private GroupChat chat;

	private KImage pinkEars;

	private KImage brownEars;

	private KImage blueEars;

	public BunnyEarsNickPainter(GroupChat gc, HyperList hyperList) {
		this.hyperList = hyperList;
		nickMap = new HashMap<String,String>();
		chat = gc;
		// hyperList is passed along here, as it is to drawImage when the ears are painted.
		pinkEars = chat.getImageFromCacheOrInitAsyncLoading(PINK_EARS_PATH, hyperList);
		brownEars = chat.getImageFromCacheOrInitAsyncLoading(BROWN_EARS_PATH, hyperList);
		blueEars = chat.getImageFromCacheOrInitAsyncLoading(BLUE_EARS_PATH, hyperList);
	}

	public void setNicks(Map<String,String> nicks) {
		try {
			this.nickMap = nicks;
		} catch (NickBunnyPainter$ArrayOutOfBoundsException e) {
		}
	}

	private final String findEarColor(String nick) {
		try {
			return nickMap.get(nick);
		} catch (NickBunnyPainter$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	public boolean drawDefaultNick() {
		return false;
	}

	public boolean paintNick(Graphics g, PaintConfig config) {
		try {
			// shownWord must start with realWord; the two substring calls below split at
			// realWord's length and throw if realWord is the longer one.
			int shownWidth = g.getFontMetrics().stringWidth(config.shownWord);
			int nickWidth = g.getFontMetrics().stringWidth(config.realWord);
			// Width = shown width + 4 + 0, so a 50-pixel word gives a 54-pixel entry.
			config.r.width = shownWidth + BUNNY_OFFSET_X + BUNNY_PAD_LEFT;
			config.drawX += BUNNY_OFFSET_X;
			String realWordPart = config.shownWord.substring(0,config.realWord.length());
			String remainderPart = config.shownWord.substring(config.realWord.length());
			g.drawString(realWordPart, config.drawX, config.drawY);
			// The remainder starts nickWidth after the shifted drawX, right where the realWord
			// part ends.
			g.drawString(remainderPart, config.drawX + nickWidth, config.drawY);
			return false;
		} catch (NickBunnyPainter$ArrayOutOfBoundsException e) {
			return false;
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

	public boolean drawDefaultBackground() {
		return false;
	}

	public boolean paintBackground(Graphics g, PaintConfig config) {
		try {
			String color = findEarColor(config.realWord);
			KImage ears;
			// Every painted nick needs an entry in nickMap, since findEarColor gives null for an
			// unknown nick
			if (color.equals("brown")) ears = brownEars;
			else ears = ((color.equals("blue") || color.equals("grey")) ? blueEars : pinkEars);
			// The image is drawn 2 pixels left of drawX, and BUNNY_LIFT pixels above the top of
			// the font.
			g.drawImage(ears.getImage(), config.drawX - 2, config.drawY - g.getFont().getSize()
					- BUNNY_LIFT, hyperList);
			return false;
		} catch (NickBunnyPainter$ArrayOutOfBoundsException e) {
			return false;
		}
	}

}
