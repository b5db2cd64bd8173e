/*
 * Draws a nick with a translucent red shadow under its realWord part, from an image cached per
 * word, channel, colour and font size. paintNick moves drawX right by shadowOffset and sets the
 * entry width. On a cache miss, it renders the text into a new image three rows high through
 * drawShadowedNick. The image is drawn so that its inner baseline falls on drawY.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.NickHeartyPainter$ParseException;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;

public class HeartyNickPainter implements SpecialHyperlistEntryPainterNG {

	/**
	 * Set to 2 in the static block; it is static and not final, so all instances share it.
	 */
	private static int shadowOffset;

	private static final int BASE_OFFSET = 0;

	/**
	 * Two red tones, alpha 43 and 12, handed to the shadow effect.
	 */
	private static final Color[] SHADOW_COLORS;

	private GroupChat chat;

	private HyperList hyperList;

	static {
		shadowOffset = 2;
		SHADOW_COLORS = new Color[] {
				new Color(255, 0, 0, 43), new Color(255, 0, 0, 12)
		};
	}

	public HeartyNickPainter(GroupChat chat, HyperList hyperList) {
		this.chat = chat;
		this.hyperList = hyperList;
	}

	public void setNicks(Map<String, String> nicks) {
	}

	public boolean paintNick(Graphics g, PaintConfig config) {
		try {
			// The cache key holds shownWord, channel, colour and font size
			String id = "hearty" + config.shownWord + config.channelname + g.getColor() + g.getFont().getSize();
			int textWidth = g.getFontMetrics().stringWidth(config.shownWord);
			// The shift of drawX stays in config after the call
			config.r.width = textWidth + shadowOffset + BASE_OFFSET;
			config.drawX += shadowOffset;
			ImageCache.CachedImage ci = ImageCache.get(id);
			if (ci == null) {
				// Three rows high and 20 pixels wider than the text, leaving space around it for
				// the shadow.
				ci = ImageCache.create(id, textWidth + 20, config.r.height * 3);
				Graphics gr = ci.getGraphics();
				gr.setFont(g.getFont());
				gr.setColor(g.getColor());
				// realWord is measured with g's metrics, which gives where the remainder starts
				// inside the image.
				drawShadowedNick(gr, config, g.getFontMetrics().stringWidth(config.realWord));
				// The image top is 1.5 rows above drawY, where the inner baseline sits. Its left
				// edge is 3 pixels left of the shifted drawX: drawX 10 becomes 12, so the image
				// lands at 9.
				g.drawImage(ci.getImage(), config.drawX - 3, config.drawY - config.r.height
						- config.r.height / 2, hyperList);
			} else {
				g.drawImage(ci.getImage(), config.drawX - 3, config.drawY - config.r.height
						- config.r.height / 2, hyperList);
			}
			return false;
		} catch (NickHeartyPainter$ParseException e) {
			return false;
		}
	}

	private final void drawShadowedNick(Graphics gr, PaintConfig config, int nickWidth) {
		try {
			String realWordPart = config.shownWord.substring(0, config.realWord
					.length());
			String remainderPart = config.shownWord.substring(config.realWord.length());
			int x = BASE_OFFSET;
			// Baseline at r.height + r.height / 2 in integer maths, so a 15-pixel row gives 22.
			int y = config.r.height + config.r.height / 2;
			// Only the realWord part gets the shadow; the remainder is drawn plain after it.
			TextEffects.drawText(gr, x, y, realWordPart, 3, SHADOW_COLORS);
			gr.drawString(realWordPart, x, y);
			gr.drawString(remainderPart, x + nickWidth + BASE_OFFSET, y);
		} catch (NickHeartyPainter$ParseException e) {
		}
	}

	public boolean drawDefaultNick() {
		return false;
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
		return false;
	}

}
