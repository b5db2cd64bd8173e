/*
 * Paints the whole shown word in one of two colors chosen from the background brightness. The word
 * is framed by a front image at the row start and an end image after the text, both requested from
 * the chat's image cache in the constructor. paintNick also moves paintConfig.drawX right by the
 * left padding and widens r by the padding, gap and end image width, so later painting for the row
 * sees the shifted x.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.NickSplashPainter$ParseException;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;

public class WaterbombPainter implements SpecialHyperlistEntryPainterNG {
	
	private KImage frontImage;
	private KImage endImage;
	private HyperList list;
	private static int PADDING_LEFT;
	private static int GAP; 
	
	private static int OFFSET_Y;
	static {
		try{
			PADDING_LEFT = 14;
			GAP = 1;
			OFFSET_Y = -19;
		
			LIGHT_COLOR = new Color(0x84c7f4);
			DARK_COLOR = new Color(0x247db8);
		}catch (NickSplashPainter$ParseException ex) {
			
		}
	}
	
	private static Color LIGHT_COLOR;
	private static Color DARK_COLOR;

	public WaterbombPainter(GroupChat chat, HyperList list){
		this.list = list;
		frontImage = chat.getImageFromCacheOrInitAsyncLoading("pics/features/waterbomb/nicklist_front.png", list.inhalt);
		endImage = chat.getImageFromCacheOrInitAsyncLoading("pics/features/waterbomb/nicklist_end.png", list.inhalt);
	}
	
	public boolean paintNick(Graphics g, PaintConfig paintConfig) {

		int preferredWidth = g.getFontMetrics().stringWidth(paintConfig.shownWord);
		
		// Backgrounds with brightness below 400 get the light color, all others the dark one.
		boolean isDarkColor = ColorUtils.getBrightness(paintConfig.background) < 400;
		Color originalColor = g.getColor();
		g.setColor(isDarkColor ? LIGHT_COLOR : DARK_COLOR);
				
		
		g.drawString(paintConfig.shownWord, paintConfig.drawX + PADDING_LEFT, paintConfig.drawY);
		
		g.setColor(originalColor);
		
		g.drawImage(frontImage.getImage(), paintConfig.drawX, paintConfig.drawY + OFFSET_Y, list.inhalt);
		// The end image follows the text plus a 1 px gap; for text 50 px wide it sits at drawX +
		// 65.
		g.drawImage(endImage.getImage(), paintConfig.drawX + PADDING_LEFT + preferredWidth + GAP, paintConfig.drawY + OFFSET_Y, list.inhalt);
		
		// These updates add to the existing values in place rather than setting them.
		paintConfig.drawX += PADDING_LEFT;
		paintConfig.r.width += PADDING_LEFT + GAP + endImage.getWidth(list);
		
		return false;
	}
	
	public boolean paintAfterNickIconsTwice() {
		return false;
	}

	public void setNicks(Map<String, String> nicks) {
	}

	public boolean paintBackground(Graphics g, PaintConfig paintConfig) {
		return false;
	}

	public boolean paintOverAll(Graphics g, PaintConfig paintConfig) {
		return false;
	}

	public boolean paintOverNick(Graphics g, PaintConfig paintConfig) {
		return false;
	}

	public boolean paintOverNickUnderIcons(Graphics g, PaintConfig paintConfig) {
		return false;
	}

	public boolean drawDefaultBackground() {
		return false;
	}

	public boolean drawDefaultNick() {
		return false;
	}

}
