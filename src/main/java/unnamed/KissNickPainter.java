/*
 * Draws the nick text and, unless the nick is in kissedNicks, a kiss image just above it. A
 * red-nick variant is used when the text colour is strongly red. The constructor requests both
 * images. addKissedNick and removeKissedNick edit the set. paintNick wraps drawKiss so that any
 * exception still ends with the plain text drawn.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.NickKissPainter$NullPointerException;

import java.awt.Color;
import java.awt.Graphics;
import java.util.HashSet;
import java.util.Map;

public class KissNickPainter implements SpecialHyperlistEntryPainterNG {

	public final GroupChat chat;

	public final HyperList hyperList;

	private KImage kissImage;

	private KImage redKissImage;

	/**
	 * Nicks in this set get their text only, with no kiss image.
	 */
	public HashSet<String> kissedNicks = new HashSet<String>();

	public KissNickPainter(GroupChat gc, HyperList hl) {
		chat = gc;
		hyperList = hl;
		kissImage = chat.getImageFromCacheOrInitAsyncLoading("pics/features/nickknutscher/kisses2.gif", hl);
		redKissImage = chat.getImageFromCacheOrInitAsyncLoading("pics/features/nickknutscher/kisses2_rednick.gif", hl);
	}

	public void setNicks(Map<String, String> nicks) {
	}

	public boolean drawDefaultBackground() {
		return false;
	}

	public boolean drawDefaultNick() {
		return false;
	}

	public boolean paintBackground(Graphics g, PaintConfig config) {
		return false;
	}

	public boolean paintNick(Graphics g, PaintConfig config) {
		try {
			return drawKiss(g, config);
		} catch (Exception ex) {
			g.drawString(config.shownWord, config.drawX, config.drawY);
			return true;
		}
	}

	public boolean drawKiss(Graphics g, PaintConfig config) {
		g.drawString(config.shownWord, config.drawX, config.drawY);
		if (kissedNicks.contains(config.realWord)) return true;
		Color clr = g.getColor();
		int red = clr.getRed();
		int maxOtherColorComponent = Math.max(clr.getGreen(), clr.getBlue());
		// The colour counts as red when red is nonzero and above 2.5 × max(green, blue).
		// (200,60,40) passes, since 200 > 150; (200,90,0) fails, since 200 < 225.
		if (red != 0 && red > maxOtherColorComponent * 2.5) {
			// Both images start 8 pixels right of drawX. The red one ends at drawY and the other 1
			// pixel higher.
			g.drawImage(redKissImage.getImage(), config.drawX + 8, config.drawY
					- redKissImage.getHeight(null) - 0, hyperList);
		} else {
			g.drawImage(kissImage.getImage(), config.drawX + 8, config.drawY
					- kissImage.getHeight(null) - 1, hyperList);
		}
		return true;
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
		return true;
	}

	public void addKissedNick(String nick) {
		try {
			kissedNicks.add(nick);
		} catch (NickKissPainter$NullPointerException e) {
		}
	}

	public void removeKissedNick(String nick) {
		try {
			kissedNicks.remove(nick);
		} catch (NickKissPainter$NullPointerException e) {
		}
	}

}
