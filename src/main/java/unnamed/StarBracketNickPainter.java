/*
 * Draws a nick between two star images. The part of shownWord as long as realWord follows the left
 * image, and the rest of shownWord follows the right image, with a gap of ICON_GAP on each side.
 * paintBackground draws both images; paintNick draws the two text pieces and widens the hit
 * rectangle. drawDefaultNick returns false because the text is drawn here.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.StarNickPainter$NullPointerException;

import java.awt.Graphics;
import java.util.Map;

public class StarBracketNickPainter implements SpecialHyperlistEntryPainterNG {

	private final String STARNICK_1_PATH = "pics/features/starnick/starnick_1.gif";
	private final String STARNICK_2_PATH = "pics/features/starnick/starnick_2.gif";
	/**
	 * Horizontal space in pixels reserved for each star image.
	 */
	private final int ICON_GAP = 37;
	
	private KImage leftImage;
	private KImage rightImage;
	private HyperList hyperList;
	
	public StarBracketNickPainter(GroupChat chat, HyperList hyperList) {
		super();
		this.hyperList = hyperList;
		
		this.leftImage = chat.getImageFromCacheOrInitAsyncLoading(STARNICK_1_PATH, hyperList);
		this.rightImage = chat.getImageFromCacheOrInitAsyncLoading(STARNICK_2_PATH, hyperList);
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
		
	}

	@Override
	public boolean paintNick(Graphics graphics, PaintConfig paintConfig) {
		
		// shownWord must be at least as long as realWord, otherwise substring throws
		// StringIndexOutOfBoundsException.
		String leftText = paintConfig.shownWord.substring(0, paintConfig.realWord.length());
		String rightText = paintConfig.shownWord.substring(paintConfig.realWord.length());
		
		int leftWidth = graphics.getFontMetrics().stringWidth(leftText);
		
		graphics.drawString(leftText, paintConfig.drawX + ICON_GAP, paintConfig.drawY);
		// With drawX 10 and leftWidth 50, the left text starts at 47 and the suffix at 134, just
		// past the right image placed at 97.
		graphics.drawString(rightText, paintConfig.drawX + leftWidth + ICON_GAP + ICON_GAP, paintConfig.drawY);
		
		int shownWidth = graphics.getFontMetrics().stringWidth(paintConfig.shownWord) + ICON_GAP;
		// The shift is applied only while the width still differs, so later calls that see the
		// updated width do not shift again.
		if (paintConfig.r.width != shownWidth) {
			paintConfig.r.width = shownWidth;
			paintConfig.drawX += ICON_GAP;
			paintConfig.r.x += ICON_GAP;
		}
		// Returns false even though text was drawn.
		return false;
	}

	@Override
	public boolean paintOverNick(Graphics graphics, PaintConfig paintConfig) {
		return false;
	}

	@Override
	public boolean paintAfterNickIconsTwice() {
		return false;
	}
	
	@Override
	public boolean paintOverNickUnderIcons(Graphics graphics, PaintConfig paintConfig) {

		return false;
	}

	@Override
	public boolean paintOverAll(Graphics graphics, PaintConfig paintConfig) {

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
	public boolean paintBackground(Graphics graphics, PaintConfig paintConfig) {

		try {
			int imageY;
			// The images sit half a line plus 2 px above the baseline; with lineHeight 20 that is
			// 12 px.
			imageY = paintConfig.lineHeight / 2 + 2;
			
			String leftText = paintConfig.shownWord.substring(0, paintConfig.realWord.length());
			
			int leftWidth = graphics.getFontMetrics().stringWidth(leftText);
			
			graphics.drawImage(leftImage.getImage(), paintConfig.drawX, paintConfig.drawY - imageY, hyperList);
			// The right image goes right after the left text, one gap further, where paintNick
			// leaves room before the suffix.
			graphics.drawImage(rightImage.getImage(), paintConfig.drawX + leftWidth + ICON_GAP, paintConfig.drawY - imageY, hyperList);
			return true;
		} catch (StarNickPainter$NullPointerException e) {
			return false;
		}
	}

}
