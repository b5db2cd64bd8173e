/*
 * Gives a nick an ice look. paintNick draws the text with two outlines via TextPaintUtils.
 * paintBackground tiles 16 px ice images behind the bold nick: one fade-in tile, a run of loop
 * tiles and one fade-out tile. A and B variants alternate, and their order flips between even and
 * odd rows, so neighbouring rows are staggered. setNicks ignores its map.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.FrozenNickPainter$ParseException;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Map;

public class IceFadeNickPainter implements SpecialHyperlistEntryPainterNG {
	
	private static final int ICE_X_INSET = 8;
	private HyperList hyperList;
	private KImage fadeInA;
	private KImage fadeInB;
	private KImage loopA;
	private KImage loopB;
	private KImage fadeOutA;
	private KImage fadeOutB;

	public IceFadeNickPainter(GroupChat chat, HyperList hyperList) {
		this.hyperList = hyperList;
		this.fadeInA = chat.getImageFromCacheOrInitAsyncLoading("pics/features/icenick/icefadein_a.png", hyperList);
		this.fadeInB = chat.getImageFromCacheOrInitAsyncLoading("pics/features/icenick/icefadein_b.png", hyperList);
		this.loopA = chat.getImageFromCacheOrInitAsyncLoading("pics/features/icenick/iceloop_a.png", hyperList);
		this.loopB = chat.getImageFromCacheOrInitAsyncLoading("pics/features/icenick/iceloop_b.png", hyperList);
		this.fadeOutA = chat.getImageFromCacheOrInitAsyncLoading("pics/features/icenick/icefadeout_a.png", hyperList);
		this.fadeOutB = chat.getImageFromCacheOrInitAsyncLoading("pics/features/icenick/icefadeout_b.png", hyperList);
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig pc) {
		try {
			// Passes white text, a faint translucent glow 8 px out and a 2 px blue border to the
			// two-outline helper.
			int overlap = 8;
			Color textColor = new Color(255, 255, 255, 255);
			int borderWidth = 2;
			Color border = new Color(144, 152, 229, 255);
			return TextPaintUtils.drawWordWithTwoOutlines(g, pc, textColor, true,
					overlap, new Color(168, 174, 234, 50), borderWidth, border, 1);
		} catch (FrozenNickPainter$ParseException e) {
			return false;
		}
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
		return false;
	}

	@Override
	public boolean drawDefaultBackground() {
		return false;
	}

	@Override
	public boolean paintBackground(Graphics g, PaintConfig pc) {
		// Row parity comes from the absolute y position divided by the row height.
		int line = pc.actualYPos / pc.lineHeight;
		boolean evenRow = (line % 2 == 0);

		// Sets the bold font before measuring, so the tile count follows the bold width.
		TextPaintUtils.makeBold(g);
		FontMetrics fm = g.getFontMetrics();

		int imageWidth = 16;
		int nickWidth = fm.stringWidth(pc.realWord) + imageWidth;

		// A bold width of 50 gives round(66 / 16) - 1 = 3 loop tiles, so the fade-out lands at
		// index 3. An empty nick gives 0 loop tiles, leaving only the fade-in and fade-out tiles.
		int iter = (int) (Math.round(nickWidth / (double) imageWidth) - 1);

		int imageHeight = 24;
		int y = pc.drawY - imageHeight;
		// The fade-in uses index -1, which places it at drawX + 8 - 16, one tile left of the loop
		// run.
		drawIceFrame(g, pc.drawX, evenRow, y, fadeInA, fadeInB, -1);
		for (int i = 0; i < iter; i++) {
			drawIceFrame(g, pc.drawX, evenRow, y, loopA, loopB, i);
		}
		drawIceFrame(g, pc.drawX, evenRow, y, fadeOutA, fadeOutB, iter);

		return false;
	}

	private final void drawIceFrame(Graphics g, int x, boolean evenRow, int y, KImage imageA, KImage imageB, int i) {
		// In Java -1 % 2 is -1, so the fade-in tile counts as odd. Indexes shift by 4 bits, i.e.
		// 16 px per tile.
		if ((i % 2 == 0) == evenRow) {
			g.drawImage(imageB.getImage(), x + ICE_X_INSET + (i << 4), y, hyperList);
		} else {
			g.drawImage(imageA.getImage(), x + ICE_X_INSET + (i << 4), y, hyperList);
		}
	}
}
