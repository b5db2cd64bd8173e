/*
 * Decorates a nick with a zigzag row of flower images behind white text with translucent pink
 * outlines. paintBackground and paintNick share one width rule: countPieces gives ceil((text width
 * + 6) / 14) flowers, and centerOffset centers the word in that row widened by 4 px. The order of
 * the six flowers is shuffled once per real word and cached in shuffleByWord, so a nick keeps the
 * same pattern across repaints.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.HanamiPainter$IOException;

import java.awt.Color;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HanamiFlowerPainter implements SpecialHyperlistEntryPainterNG {
	private static final int PIECE_COUNT = 6;
	private static final int BORDER = 3;
	private static final int PIECE_WIDTH = 14;

	/**
	 * Static, but each constructor assigns a new Random, so all instances use the one made last.
	 */
	private static Random random;

	private HyperList hyperList;

	private List<KImage> flowerImages = new ArrayList<KImage>();

	/**
	 * A permutation of flower indices 0 to 5 per real word, filled by shuffledOrderFor.
	 */
	private Map<String, Byte[]> shuffleByWord = new HashMap<String, Byte[]>();

	public HanamiFlowerPainter(GroupChat chat, HyperList hyperList) {
		this.hyperList = hyperList;

		random = new Random();

		// flower_1 to flower_6 land at list indices 0 to 5, which match the values in each
		// permutation.
		for (int i = 1; i <= PIECE_COUNT; i++) {
			flowerImages.add(chat.getImageFromCacheOrInitAsyncLoading("pics/features/hanami/flower_" + i + ".gif", hyperList));
		}
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig config) {
		try {
			Color color = new Color(255, 255, 255, 255);
			Color outerOutline = new Color(236, 107, 128, 20);
			Color innerOutline = new Color(236, 107, 128, 50);

			// The outer outline is 2 px at alpha 20 and the inner one 1 px at alpha 50, both in
			// the same pink.
			return TextPaintUtils.drawWordWithTwoOutlines(g, config, color, true, this.centerOffset(g, config.shownWord), outerOutline, 2, innerOutline, 1);
		} catch (HanamiPainter$IOException e) {
			return false;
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
		// The font is made bold before measuring, so the piece count uses the bold width.
		TextPaintUtils.makeBold(g);

		int pieces = this.countPieces(g, config.shownWord);
		boolean top = true;
		// top starts true, so the first flower sits 6 px below baseY (AWT y grows downward), the
		// next 6 px above, and so on.
		int baseY = config.drawY - 15;

		Byte[] flowerOrder;

		if (this.shuffleByWord.containsKey(config.realWord)) {
			flowerOrder = this.shuffleByWord.get(config.realWord);
		} else {
			flowerOrder = this.shuffledOrderFor(config.realWord);
		}

		for (int i = 0; i < pieces; i++) {
			int yOffset = (top ? 1 : -1) * 6;

			// flowerOrder[i % 6] repeats the word's permutation every six flowers, and each flower
			// is placed 14 px right of the previous one.
			g.drawImage(flowerImages.get(flowerOrder[i % PIECE_COUNT]).getImage(), config.drawX + (i * PIECE_WIDTH), baseY + yOffset, hyperList);
			top = !top;
		}

		return false;
	}

	private final int countPieces(Graphics g, String shownName) {
		try {
			// Example: text width 50 gives 56 / 14 = 4 flowers, while width 51 gives ceil(57 / 14)
			// = 5.
			return (int) Math.ceil((double) (g.getFontMetrics().stringWidth(shownName) + 6) / PIECE_WIDTH);
		} catch (HanamiPainter$IOException e) {
			return 0;
		}
	}

	private final int blockWidth(Graphics g, String shownName) {
		try {
			return this.countPieces(g, shownName) * PIECE_WIDTH + 4;
		} catch (HanamiPainter$IOException e) {
			return 0;
		}
	}

	private final int centerOffset(Graphics g, String shownName) {
		try {
			// Example: text width 50 gives a block of 4 * 14 + 4 = 60, so the word starts (60 -
			// 50) / 2 = 5 px in.
			return (this.blockWidth(g, shownName) - g.getFontMetrics().stringWidth(shownName)) / 2;
		} catch (HanamiPainter$IOException e) {
			return 0;
		}
	}

	// Erzeugt eine zufällige Reihenfolge der Blumen und merkt sie sich für den Nick
	private final Byte[] shuffledOrderFor(String nick) {
		List<Byte> bytes = new ArrayList<Byte>();

		for (byte i = 0; i < PIECE_COUNT; i++) {
			bytes.add(i);
		}

		// Uses the shared random, so two nicks usually get different orders.
		Collections.shuffle(bytes, random);

		Byte[] shuffled = bytes.toArray(new Byte[PIECE_COUNT]);

		// Cached so the containsKey branch in paintBackground reuses this order on later repaints.
		this.shuffleByWord.put(nick, shuffled);

		return shuffled;
	}
}
