/*
 * Paints twenty heart images that circle a nick, scaled by depth so that nearer hearts look
 * larger. The constructor requests three heart sizes and gives each heart a random phase.
 * paintNick records the paint time, draws the text with a reddish glow, and paints the hearts
 * either before the text (the back ones) or after it (the front ones). Which side is drawn depends
 * on the single drawAfterText flag, so each call draws one side only.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.NickBigLovePainter$IOException;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Map;

public class HeartNickPainter implements
		SpecialHyperlistEntryPainterNG {

	private static final int HEART_COUNT = 20;

	private final GroupChat chat;

	private HyperList hyperList;

	/**
	 * One flag for all nicks; setDrawAfterText ignores its nick argument.
	 */
	private boolean drawAfterText;

	private final KImage[] hearts;

	/**
	 * Set at the start of paintNick, so every heart in one call shares the same clock.
	 */
	private long paintTime;

	private double heartPhases[][] = new double[2][HEART_COUNT];

	public HeartNickPainter(GroupChat chat, HyperList hl) {
		this.chat = chat;
		this.hyperList = hl;
		KImage h1 = chat.getImageFromCacheOrInitAsyncLoading("pics/features/biglove/heart_small.png",
				hl);
		KImage h2 = chat.getImageFromCacheOrInitAsyncLoading("pics/features/biglove/heart_medium.png",
				hl);
		KImage h3 = chat.getImageFromCacheOrInitAsyncLoading("pics/features/biglove/heart_large.png",
				hl);
		// Heart i uses image i % 4 in this order: small, large, small, medium. So heart 5 is
		// large.
		hearts = new KImage[] { h1, h3, h1, h2 };
		for (int i = 0; i < HEART_COUNT; ++i) {
			heartPhases[0][i] = Math.random();
			heartPhases[1][i] = Math.random();
		}
	}

	public void setNicks(Map<String, String> nicks) {
	}

	public void setDrawAfterText(String nick, boolean afterText) {
		try {
			this.drawAfterText = afterText;
		} catch (NickBigLovePainter$IOException e) {
		}
	}

	public boolean paintNick(Graphics g, PaintConfig config) {
		paintTime = System.currentTimeMillis();
		Color c = g.getColor();
		// The colour is saved first and restored before the plain text, so the text keeps its
		// colour after the glow call.
		if (!drawAfterText) paintHearts((Graphics2D) g, config, false);
		TextEffects.drawText(g, config.drawX, config.drawY, config.shownWord, 3,
				new Color[] { new Color(255, 200, 200, 100), new Color(255, 100, 100, 0) });
		g.setColor(c);
		g.drawString(config.shownWord, config.drawX, config.drawY);
		if (drawAfterText) {
			// The shift of actualYPos up one line stays in config after the call.
			config.actualYPos -= config.lineHeight;
			paintHearts((Graphics2D) g, config, true);
		}
		g.setColor(c);
		int width = g.getFontMetrics().stringWidth(config.shownWord);
		if (config.r.width != width) config.r.width = width;
		return true;
	}

	private final void paintHearts(Graphics2D g, PaintConfig config, boolean front) {
		try {
			for (int i = 0; i < HEART_COUNT; ++i) {
				paintHeart(g, config, i, hearts[i % hearts.length], front);
			}
		} catch (NickBigLovePainter$IOException e) {
		}
	}

	// Hearts circle the nick; only those on the requested side (front/back) are drawn
	private final void paintHeart(Graphics2D g, PaintConfig config, int i, KImage h, boolean front) {
		try {
			// Each heart gets its own speed factor 1 + 0.5(i - 10)/20: 0.75 for heart 0, up to
			// 1.225 for heart 19.
			double scaledTime = paintTime * 0.6 * (1.0 + 0.5 * (i - HEART_COUNT / 2.0) / HEART_COUNT);
			int heightOfHeart = h.getHeight(null);
			// A fixed x from 0 to 97 for each heart; heart 3 gives 9 × 7773 % 98 = 83.
			int x = i * i * 7773 % 98;
			double phase = scaledTime / 300.0 + heartPhases[1][i] * 2.0 * Math.PI;
			double depth = Math.cos(phase);
			// Hearts with cos(phase) > 0 count as the front side; only those on the requested side
			// are drawn.
			if ((depth > 0) == front) {
				// The orbit height is r.height + sin(phase)(r.height + h/3) - h/4, with h/4 in
				// integer division. So r.height 16, h 12 and sin 1 give 33.
				int y = (int) (config.r.height + Math.sin(phase)
						* (config.r.height + heightOfHeart / 3.0) - heightOfHeart / 4);
				double scale = 1.0 + depth * 0.1;
				AffineTransform saveT = g.getTransform();
				// The scale is applied after the translate, so x and y are scaled too and the
				// heart drifts slightly with depth.
				g.translate(config.actualXPos, config.actualYPos);
				g.scale(scale, scale);
				h.paint(g, x, y, hyperList);
				g.setTransform(saveT);
			}
		} catch (NickBigLovePainter$IOException e) {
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
		return true;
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

}
