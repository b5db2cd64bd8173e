/*
 * Draws a crown image around nicks in a list, choosing the variant for each nick from a map
 * supplied through setNicks. paintNick sets the entry's rectangle width to the nick width, shifts
 * the nick right and draws the crown's back image at the old position. paintOverNick then draws
 * the front image on top of the nick. The nick text itself is left to the default drawing, since
 * drawDefaultNick returns true. All four images come from the chat's image cache, loaded
 * asynchronously with the list as observer.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.CrownNickPainter$ArrayOutOfBoundsException;

import java.awt.Graphics;
import java.util.Map;

public class CrownNickPainter implements SpecialHyperlistEntryPainterNG {
	private HyperList hyperList;
	/**
	 * Maps a nick to its crown type as text. The value 2 selects the female images and any other
	 * number selects the male ones.
	 */
	private Map<String, String> crownTypes;

	/**
	 * crownXOffset shifts the nick right in paintNick and is subtracted again when drawing, so
	 * crowns sit at the unshifted x. The two y offsets lift each variant above drawY.
	 */
	private static final int crownXOffset = 11;
	private static final int maleYOffset = 29;
	private static final int femaleYOffset = 26;
	private static final String maleFrontPath = "pics/features/krone/crown_m_front.png";
	private static final String femaleFrontPath = "pics/features/krone/crown_f_front.png";
	private static final String maleBackPath = "pics/features/krone/crown_m_bg.png";
	private static final String femaleBackPath = "pics/features/krone/crown_f_bg.png";

	private KImage maleFrontImage;
	private KImage femaleFrontImage;
	private KImage maleBackImage;
	private KImage femaleBackImage;

	public CrownNickPainter(GroupChat groupchat, HyperList hyperList) {
		this.hyperList = hyperList;
		maleFrontImage = groupchat.getImageFromCacheOrInitAsyncLoading(
				maleFrontPath, hyperList);
		femaleFrontImage = groupchat.getImageFromCacheOrInitAsyncLoading(
				femaleFrontPath, hyperList);
		maleBackImage = groupchat.getImageFromCacheOrInitAsyncLoading(
				maleBackPath, hyperList);
		femaleBackImage = groupchat.getImageFromCacheOrInitAsyncLoading(
				femaleBackPath, hyperList);
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig config) {
		try {
			// shift the nick right to make room for the crown
			int nickWidth = g.getFontMetrics().stringWidth(config.shownWord);
			// The nick text moves by crownXOffset (11 px), while the hit rectangle moves by 14 px.
			config.r.width = nickWidth;
			config.drawX += crownXOffset;
			config.r.x += 14;
			drawCrown(config, false, g);
			return false;
		} catch (CrownNickPainter$ArrayOutOfBoundsException e) {
			return false;
		}
	}

	@Override
	public boolean paintOverNick(Graphics g, PaintConfig config) {
		try {
			// draw crown image
			drawCrown(config, true, g);
			return false;
		} catch (CrownNickPainter$ArrayOutOfBoundsException e) {
			return false;
		}
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
		try {
			this.crownTypes = nicks;
		} catch (CrownNickPainter$ArrayOutOfBoundsException e) {
			return;
		}
	}

	/**
	 * Integer.valueOf throws NumberFormatException when the nick has no entry (null) or its text
	 * is not a number. crownTypes must be set through setNicks before any painting, or get is
	 * called on null.
	 */
	private final Integer parseCrownType(String nick) {
		try {
			return Integer.valueOf(crownTypes.get(nick));
		} catch (CrownNickPainter$ArrayOutOfBoundsException e) {
			return null;
		}
	}

	private final void drawCrown(PaintConfig config, boolean foreground,
			Graphics g) {
		try {
			Integer crownType = parseCrownType(config.realWord);
			KImage image;
			int yOffset;
			// A null crown type falls through to the male images and maleYOffset.
			if (crownType != null
					&& crownType.intValue() == 2) {
				if (foreground) {
					image = femaleFrontImage;
				} else {
					image = femaleBackImage;
				}
				yOffset = femaleYOffset;
			} else {
				if (foreground) {
					image = maleFrontImage;
				} else {
					image = maleBackImage;
				}
				yOffset = maleYOffset;
			}
			// Subtracting crownXOffset undoes the shift made in paintNick. For example, a nick at
			// drawX 100 is moved to 111, and its back crown is drawn at 100.
			g.drawImage(image.getImage(), config.drawX - crownXOffset,
					config.drawY - yOffset, hyperList);
		} catch (CrownNickPainter$ArrayOutOfBoundsException e) {
			return;
		}
	}

	@Override
	public boolean paintAfterNickIconsTwice() {
		return false;
	}

	@Override
	public boolean paintOverNickUnderIcons(Graphics g, PaintConfig config) {
		return false;
	}

	@Override
	public boolean paintOverAll(Graphics g, PaintConfig config) {
		return false;
	}

	/**
	 * Returns true, as this painter draws no nick text of its own.
	 */
	@Override
	public boolean drawDefaultNick() {
		return true;
	}

	@Override
	public boolean drawDefaultBackground() {
		return false;
	}

	@Override
	public boolean paintBackground(Graphics g, PaintConfig config) {
		return false;
	}
}
