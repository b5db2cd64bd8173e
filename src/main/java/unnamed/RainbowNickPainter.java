/*
 * Draws each nick in colors that cycle through five hues: a base color plus two outline layers,
 * each layer with its own alpha. paintNick picks the current and next palette entries from the
 * time plus an offset for each nick, and blends between them with blendColor. It hands the
 * resulting colors to TextPaintUtils and updates the entry width. The palette arrays and the cycle
 * length are public fields, read on every paint.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.ColorchangeNickPainter$ParseException;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;

public class RainbowNickPainter implements SpecialHyperlistEntryPainterNG {
	private HyperList hyperList;

	/**
	 * The three arrays are indexed together and must have the same length, because only
	 * baseColors.length bounds the index.
	 */
	public Color[] baseColors = new Color[] { new Color(170, 255, 0),
			new Color(255, 170, 0), new Color(255, 0, 170),
			new Color(170, 0, 255), new Color(0, 170, 255) };
	public Color[] glowColors = new Color[] { new Color(130, 215, 0, 80),
			new Color(215, 130, 0, 80), new Color(215, 0, 130, 80),
			new Color(130, 0, 215, 80), new Color(0, 130, 215, 80) };
	public Color[] haloColors = new Color[] { new Color(150, 235, 0, 20),
			new Color(235, 150, 0, 20), new Color(235, 0, 150, 20),
			new Color(150, 0, 235, 20), new Color(0, 150, 235, 20) };

	public int cycleMillis = 5000;

	public RainbowNickPainter(GroupChat groupchat, HyperList hyperList) {
		this.hyperList = hyperList;
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig config) {
		// each nick gets its own phase in the color cycle
		String realWord = config.shownWord.substring(0, config.realWord
				.length());
		// The offset comes from shownWord's hash and realWord's length, so different nicks change
		// color at different moments.
		long fixedTimeOffset = Math.abs(config.shownWord.hashCode())
				+ (10000 * realWord.length());
		long now = System.currentTimeMillis() + fixedTimeOffset;
		// The index advances once every cycleMillis (5000 ms) and wraps after five steps. For
		// example, a shifted time of 12,300 ms gives cycle 2, blending from entry 2 toward entry
		// 3.
		long cycleCount = now / cycleMillis;
		int currentIdx = (int) (cycleCount % baseColors.length);

		Color baseColor1 = baseColors[currentIdx];
		Color glowColor1 = glowColors[currentIdx];
		Color haloColor1 = haloColors[currentIdx];

		Color baseColor2 = baseColors[(int) ((cycleCount + 1) % baseColors.length)];
		Color glowColor2 = glowColors[(int) ((cycleCount + 1) % baseColors.length)];
		Color haloColor2 = haloColors[(int) ((cycleCount + 1) % baseColors.length)];

		Color baseColor = blendColor(baseColor1, baseColor2, 255, now);
		Color glowColor = blendColor(glowColor1, glowColor2, 80, now);
		Color haloColor = blendColor(haloColor1, haloColor2, 20, now);

		TextPaintUtils
				.drawWordWithTwoOutlines(g, config, baseColor, true, 2,
						haloColor, 3, glowColor, 1);

		int newWidth = g.getFontMetrics().stringWidth(config.shownWord);
		if (config.r.width != newWidth) {
			// Two pixels are added to the measured width. The method returns true on every call.
			config.r.width = newWidth + 2;
		}
		return true;
	}

	private final Color blendColor(Color base1, Color base2, int alphaValue,
			long now) {
		try {
			// xBlend grows from 0 to 399 across a cycle (0.08 per ms), and each channel moves
			// toward the next color by at most that many units. For example, red going from 170 to
			// 255 at 1000 ms into the cycle gives min(255, 170 + 80) = 250. A full 255-unit change
			// finishes about 3188 ms in and then holds. The alphaValue argument replaces each
			// palette color's own alpha.
			int xBlend = (int) ((now % cycleMillis) * 0.08);
			int red2 = stepTowards(base1.getRed(), base2.getRed(), xBlend);
			int green2 = stepTowards(base1.getGreen(), base2.getGreen(), xBlend);
			int blue2 = stepTowards(base1.getBlue(), base2.getBlue(), xBlend);
			return new Color(red2, green2, blue2, alphaValue);
		} catch (ColorchangeNickPainter$ParseException e) {
			return null;
		}
	}

	/**
	 * Moves at most step units and never passes val2, so the result always lies between the two
	 * values.
	 */
	private final int stepTowards(int val1, int val2, long step) {
		if (val2 < val1) {
			return (int) (Math.max(val2, val1 - step));
		} else if (val2 > val1) {
			return (int) (Math.min(val2, val1 + step));
		} else {
			return val1;
		}
	}

	@Override
	public boolean paintOverNick(Graphics g, PaintConfig config) {
		return false;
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

	@Override
	public boolean drawDefaultNick() {
		return false;
	}

	@Override
	public boolean drawDefaultBackground() {
		return false;
	}

	@Override
	public boolean paintBackground(Graphics g, PaintConfig config) {
		return false;
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
		/* empty */
	}
}
