/*
 * Draws an animated stars image centred above each nick in paintOverNick, and lets the default
 * nick text be drawn as usual. The hit rectangle is set to the width of the shown word. All other
 * hooks return false.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;

import java.awt.Font;
import java.awt.Graphics;
import java.util.Map;

public class StarsOverNickPainter implements SpecialHyperlistEntryPainterNG {

	private static final String STARS_PATH = "pics/features/ohrfeige20/stars_ani.gif";
	private HyperList hyperList;

	private KImage starsImage;
	
	public StarsOverNickPainter(GroupChat chat, HyperList hyperList) {
		super();
		this.hyperList = hyperList;
		this.starsImage = chat.getImageFromCacheOrInitAsyncLoading(STARS_PATH, hyperList);
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
	}

	@Override
	public boolean paintNick(Graphics graphics, PaintConfig paintConfig) {
		
		return false;
	}

	@Override
	public boolean paintOverNick(Graphics graphics, PaintConfig paintConfig) {
		
		Font font = graphics.getFont();
		int wordWidth = graphics.getFontMetrics().stringWidth(paintConfig.realWord);
		
		// Centres the image on the width of realWord: with a word 60 px wide and an image 40 px
		// wide it starts at drawX + 10.
		double imageX = paintConfig.drawX + (wordWidth / 2.0 - starsImage.getWidth(null) / 2.0);
		
		// Places the image's middle one font size above the baseline: with size 12 and image
		// height 30 the top is at drawY - 27.
		double imageY = paintConfig.drawY - font.getSize() - starsImage.getHeight(null) / 2.0;
		
		graphics.drawImage(starsImage.getImage(), (int) imageX, (int) imageY, hyperList);
		
		// The hit width uses shownWord, while centring uses realWord.
		int shownWidth = graphics.getFontMetrics().stringWidth(paintConfig.shownWord);
		if (paintConfig.r.width != shownWidth) {
			paintConfig.r.width = shownWidth;
		}
		
		return true;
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

		return true;
	}

	@Override
	public boolean drawDefaultBackground() {
		return false;
	}

	@Override
	public boolean paintBackground(Graphics graphics, PaintConfig paintConfig) {
		return false;
	}

	

}
