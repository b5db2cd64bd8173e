/*
 * Paints a nick as a gold plate. paintBackground lays down a left piece, a run of alternating
 * center pieces and a right piece. paintNick draws the word in a custom font with a glow and a
 * shadow outline. paintOverNick scatters short-lived sparkle animations over the plate. All three
 * take the plate size from the same piece count, which countPieces computes from the width of the
 * shown word, so the text offset and the sparkle area follow the plate. Sparkles are kept per real
 * word in entriesByWord across repaints and are aged by wall-clock time.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.GoldenNickPainter$ParseException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GoldNickEffectPainter implements SpecialHyperlistEntryPainterNG {
	private static final String FONT_PATH = "fonts/PoetsenOne-Regular.ttf";
	private static final int BORDER_WIDTH = 3;
	private static final int LEFT_PAD = 16;
	private static final int NICK_HEIGHT_OFFSET = 19;
	private static final int RIGHT_PAD = 36;
	private static final int TOTAL_PAD = 39;
	private static final int ROW_OFFSET = 23;

	private static final Color COLOR_TEXT = new Color(112, 247, 255);
	private static final Color COLOR_GLOW = new Color(255, 255, 86, 80);
	private static final Color COLOR_SHADOW = new Color(12, 67, 134);

	private GroupChat chat;
	private HyperList hyperList;

	private KImage leftPiece;
	private KImage centerPiece1;
	private KImage centerPiece2;
	private KImage rightPiece;
	private KImage blingImage;

	/**
	 * Sparkles per real word, kept between repaints; paintOverNick creates each list on first use
	 * and only adds while it holds fewer than two, so a list never exceeds two entries.
	 */
	private Map<String, List<SparkleEntry>> entriesByWord = new HashMap<String, List<SparkleEntry>>();

	/**
	 * Shared by every instance; within this class only randomBetween uses it.
	 */
	public static Random random = new Random();

	/**
	 * Plate width is baseWidth + pieces * pieceWidth + extraWidth, the same formula in paintNick
	 * and measureNick; countPieces subtracts baseWidth and extraWidth back out.
	 */
	private int baseWidth = 33;
	private int pieceWidth = 28;
	private int extraWidth = 61;

	public GoldNickEffectPainter(GroupChat chat, HyperList hyperList) {
		this.chat = chat;
		this.hyperList = hyperList;

		leftPiece = chat.getImageFromCacheOrInitAsyncLoading("pics/features/goldnick/left_piece.png", hyperList);
		centerPiece1 = chat.getImageFromCacheOrInitAsyncLoading("pics/features/goldnick/center_piece_1.png", hyperList);
		centerPiece2 = chat.getImageFromCacheOrInitAsyncLoading("pics/features/goldnick/center_piece_2.png", hyperList);
		rightPiece = chat.getImageFromCacheOrInitAsyncLoading("pics/features/goldnick/right_piece.png", hyperList);

		blingImage = chat.getImageFromCacheOrInitAsyncLoading("pics/features/goldnick/gold_bling...alwayscopy.gif", hyperList);
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig config) {
		try {
			Font oldFont = g.getFont();

			// The custom font takes the size of the current font and is used only while the word
			// is drawn; the old font is restored before returning.
			g.setFont(chat.getFont(FONT_PATH, true, false, oldFont.getSize()));

			int textWidth = g.getFontMetrics().stringWidth(config.shownWord);
			int pieces = this.countPieces(textWidth);
			int nickW = this.baseWidth + (pieces * pieceWidth) + this.extraWidth;
			// Example: textWidth 100 gives 3 pieces and nickW 33 + 84 + 61 = 178, so offset = (78
			// / 2.0) * 19 / 39 = 19.
			int offset = (int) ((nickW - textWidth) / 2.0 * NICK_HEIGHT_OFFSET / TOTAL_PAD);

			boolean ret = TextPaintUtils.drawWordWithTwoOutlines(g, config, COLOR_TEXT, true, offset, COLOR_GLOW, BORDER_WIDTH, COLOR_SHADOW, 1);

			g.setFont(oldFont);

			return ret;
		} catch (GoldenNickPainter$ParseException e) {
			return false;
		}
	}

	/**
	 * Center pieces needed: ceil((textWidth + 19 + 39 - baseWidth - extraWidth) / pieceWidth).
	 * With the defaults, textWidth 100 gives ceil(64 / 28) = 3. Very short text can give zero or a
	 * negative count, and the center loop in paintBackground then draws nothing.
	 */
	private final int countPieces(int textWidth) {
		try {
			return (int) Math.ceil(((double) (textWidth + NICK_HEIGHT_OFFSET + TOTAL_PAD - this.baseWidth - this.extraWidth)) / this.pieceWidth);
		} catch (GoldenNickPainter$ParseException e) {
			return 0;
		}
	}

	@Override
	public boolean paintOverNick(Graphics g, PaintConfig config) {
		// Read once, so every sparkle in this call is aged against the same instant.
		long now = System.currentTimeMillis();

		String realName = config.realWord;
		List<SparkleEntry> entries = entriesByWord.get(realName);

		if (entries == null) {
			entries = new ArrayList<SparkleEntry>();
			entriesByWord.put(realName, entries);
		}

		// While a word has fewer than two sparkles, each call has a 2% chance to spawn one, so
		// sparkles appear at irregular repaints.
		if (entries.size() < 2) {
			if (Math.random() < 0.02) {
				// Each sparkle gets its own copy of the bling image, with hyperList as its
				// observer.
				KImage copy = this.blingImage.copyForAlwaysCopy(new ImageObserver[] { hyperList });
				// x stays within the plate, 16 px in from its left edge and 36 px in from its
				// right. y runs from 7 px below the plate top (drawY - 23) down to the line bottom
				// minus 23.
				int leftMin = config.drawX + LEFT_PAD;
				int rightMax = config.drawX + this.measureNick(g, config.shownWord) - RIGHT_PAD;
				int topMin = config.drawY - ROW_OFFSET + 7;
				int topMax = config.drawY + config.lineHeight - ROW_OFFSET;

				int x = this.randomBetween(leftMin, rightMax);
				int y = this.randomBetween(topMin, topMax);

				entries.add(new SparkleEntry(new AnimatedImage(1, null, copy), x, y));
			}
		}

		// At most one sparkle is removed per call, even when several have expired. Entries are
		// appended, so index 0 is always the oldest.
		boolean removeSparkle = false;

		for (SparkleEntry entry : entries) {
			entry.sprite.draw(g, entry.x, entry.y, hyperList);

			// Each sparkle lives 1200 ms from its creation.
			if (entry.createdAt + 1200L < now) {
				removeSparkle = true;
			}
		}

		if (removeSparkle) {
			entries.remove(0);
		}

		return true;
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
	 * Inclusive on both ends. For example, min 10 and max 12 give nextInt(3) + 10, so 10, 11 or
	 * 12.
	 */
	private final int randomBetween(int min, int max) {
		try {
			return random.nextInt(max - min + 1) + min;
		} catch (GoldenNickPainter$ParseException e) {
			return 0;
		}
	}

	/**
	 * Same plate width as in paintNick, but measured with whatever font g holds when called.
	 */
	private final int measureNick(Graphics g, String nick) {
		try {
			int textWidth = g.getFontMetrics().stringWidth(nick);
			int pieces = this.countPieces(textWidth);
			return this.baseWidth + (pieces * pieceWidth) + this.extraWidth;
		} catch (GoldenNickPainter$ParseException e) {
			return 0;
		}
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
		// Measured with the font g has on entry, not the custom font that paintNick switches to.
		int textWidth = g.getFontMetrics().stringWidth(config.shownWord);
		int pieces = this.countPieces(textWidth);

		int startX = config.drawX;

		// drawPiece returns the x just past the piece it drew, so each piece starts where the
		// previous one ended.
		startX = this.drawPiece(g, config, leftPiece, startX);

		for (int i = 0; i < pieces; i++) {
			// Even indices use centerPiece1 and odd ones centerPiece2, so the two alternate
			// starting with the first.
			if (i % 2 == 0) {
				startX = this.drawPiece(g, config, centerPiece1, startX);
			} else {
				startX = this.drawPiece(g, config, centerPiece2, startX);
			}
		}

		startX = this.drawPiece(g, config, rightPiece, startX);

		return false;
	}

	private final int drawPiece(Graphics g, PaintConfig config, KImage piece, int startX) {
		try {
			// Every piece shares the top y drawY - 23.
			g.drawImage(piece.getImage(), startX, config.drawY - ROW_OFFSET, hyperList);

			return startX + piece.getWidth(null);
		} catch (GoldenNickPainter$ParseException e) {
			return 0;
		}
	}

	/**
	 * createdAt is stamped at construction and read by paintOverNick for the 1200 ms expiry.
	 */
	private static class SparkleEntry {
		public AnimatedImage sprite;
		public int x;
		public int y;
		public long createdAt;

		public SparkleEntry(AnimatedImage sparkle, int x, int y) {
			this.sprite = sparkle;
			this.x = x;
			this.y = y;

			this.createdAt = System.currentTimeMillis();
		}
	}
}
