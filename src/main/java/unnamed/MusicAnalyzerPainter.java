/*
 * Draws a nick over a row of bar images with music notes above it. All three paint methods take
 * the row length from countBarsFor, which gives one bar per full 13 px of text width plus one, so
 * the text, notes and bars share one span. paintBackground picks the dark or bright bar set by
 * comparing the brightness of the row background with that of the current drawing colour.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.MusicNickPainter$ArrayOutOfBoundsException;

import java.awt.Graphics;
import java.util.Map;

public class MusicAnalyzerPainter implements SpecialHyperlistEntryPainterNG {
	private GroupChat chat;
	private HyperList hyperList;

	/**
	 * Eight images per set, which paintBackground cycles through along the row.
	 */
	private KImage[] brightBars = new KImage[8];
	private KImage[] darkBars = new KImage[8];

	/**
	 * Both the horizontal step between bars and the unit countBarsFor divides by.
	 */
	private int barSpacing = 13;

	private KImage[] notes = new KImage[3];
	private int noteSpacing = 30;

	public MusicAnalyzerPainter(GroupChat chat, HyperList hyperList) {
		this.chat = chat;
		this.hyperList = hyperList;

		for (int i = 0; i < brightBars.length; i++) {
			brightBars[i] = this.chat.getImageFromCacheOrInitAsyncLoading("pics/features/musicnick/analyzer_bright_" + i + ".gif", hyperList);
			darkBars[i] = this.chat.getImageFromCacheOrInitAsyncLoading("pics/features/musicnick/analyzer_dark_" + i + ".gif", hyperList);
		}

		for (int i = 0; i < notes.length; i++) {
			notes[i] = this.chat.getImageFromCacheOrInitAsyncLoading("pics/features/musicnick/note_" + i + ".gif", hyperList);
		}
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
	}

	@Override
	public boolean paintNick(Graphics g, PaintConfig config) {
		try {
			int width = g.getFontMetrics().stringWidth(config.shownWord);
			int countWithOffset = this.countBarsFor(width);

			int realWidth = countWithOffset * barSpacing;
			// Example: text width 60 gives 5 bars and realWidth 65, so offset = (int) 2.5 = 2.
			int offset = (int) ((realWidth - width) / 2.0);

			return TextPaintUtils.drawWordAt(g, config, offset);
		} catch (MusicNickPainter$ArrayOutOfBoundsException e) {
			return false;
		}
	}

	private final int countBarsFor(int width) {
		try {
			// Integer division plus one, so an exact multiple still gets an extra bar: width 65
			// gives 6.
			return (width / barSpacing) + 1;
		} catch (MusicNickPainter$ArrayOutOfBoundsException e) {
			return 0;
		}
	}

	@Override
	public boolean paintOverNick(Graphics g, PaintConfig config) {
		final int HEIGHT_OFFSET = 19;

		int width = g.getFontMetrics().stringWidth(config.shownWord);
		int countWithOffset = this.countBarsFor(width);

		int realWidth = countWithOffset * barSpacing;

		// note stuff
		int countNotes = realWidth / noteSpacing;

		// Centers the notes in the bar span. With realWidth 65, two notes fill 60 px, so the
		// offset is 2 and the notes land at drawX + 2 and drawX + 32.
		int offset = (int) ((realWidth - (countNotes * this.noteSpacing)) / 2.0);

		int startX = config.drawX + offset;

		for (int i = 0; i < countNotes; i++) {
			// The three note images repeat in order 0, 1, 2.
			g.drawImage(this.notes[i % this.notes.length].getImage(), startX, config.drawY - HEIGHT_OFFSET, hyperList);

			startX += this.noteSpacing;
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
		try {
			final int HEIGHT_OFFSET = 19;

			KImage[] barArray;
			// The dark bars are used when the background is dimmer than the colour g is set to;
			// otherwise the bright set is used.
			if (ColorUtils.getBrightness(config.background) < ColorUtils.getBrightness(g.getColor())) {
				barArray = darkBars;
			} else {
				barArray = brightBars;
			}

			// Bars
			int width = g.getFontMetrics().stringWidth(config.shownWord);
			int count = this.countBarsFor(width);

			int startX = config.drawX;
			int startY = config.drawY - HEIGHT_OFFSET;

			for (int i = 0; i < count; i++) {
				// Bars start at drawX, 13 px apart and 19 px above drawY, cycling through the
				// eight images of the chosen set.
				g.drawImage(barArray[i % barArray.length].getImage(), startX, startY, hyperList);

				startX += barSpacing;
			}

			return true;
		} catch (MusicNickPainter$ArrayOutOfBoundsException e) {
			return false;
		}
	}
}
