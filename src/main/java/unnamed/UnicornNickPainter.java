/*
 * Draws a unicorn image at the nick's start and moves pc.drawX and pc.r.x right by 30 px, so the
 * default nick text, enabled by drawDefaultNick returning true, follows after the image.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.BeAUnicornPainter$ParseException;

import java.awt.Graphics;
import java.util.Map;

public class UnicornNickPainter implements SpecialHyperlistEntryPainterNG {

	private KImage unicornImage;
	private HyperList hyperList;

	public UnicornNickPainter(GroupChat gc, HyperList hyperList) {
		this.hyperList = hyperList;
		this.unicornImage = gc.getImageFromCacheOrInitAsyncLoading("pics/features/unicorn/unicorn_nicklist.png",
				hyperList);
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig pc) {
		return false;
	}

	@Override
	public boolean paintOverNick(Graphics g, PaintConfig pc) {
		return false;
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
		return true;
	}

	@Override
	public boolean drawDefaultBackground() {
		return false;
	}

	@Override
	public boolean paintBackground(Graphics g, PaintConfig pc) {
		try {

			// The image top sits 18 px above the text baseline.
			g.drawImage(unicornImage.getImage(), pc.drawX, pc.drawY - 18, hyperList);
			// Changing the shared PaintConfig shifts all later drawing of this entry, and pc.r
			// moves with it.
			pc.drawX += 30;
			pc.r.x += 30;
			return true;

		} catch (BeAUnicornPainter$ParseException e) {
			return false;
		}
	}
}
