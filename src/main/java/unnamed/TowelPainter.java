/*
 * Paints a nick in black with a white border on top of a towel backdrop built from three images
 * requested from the chat's image cache in the constructor. paintBackground draws the left image,
 * as many center tiles as fit the nick width, and the right image. paintNick draws the text 16 px
 * right of the row start and the postfix after it. Nicks whose realWord starts with MARKER_PREFIX
 * are drawn only while hovered, with the prefix removed.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.TextPanel;
import base.smileyfeatures.NicklistTowelPainter$NullPointerException;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;

public class TowelPainter implements SpecialHyperlistEntryPainterNG {
	
	private GroupChat chat;
	private HyperList list;
	public final static String MARKER_PREFIX = "\u0256\u0255";
	private static final int LEFT_PAD = 16;
	private static final String LEFT_IMAGE_PATH = "pics/features/handtuch/handtuch_l.png";
	private static final String CENTER_IMAGE_PATH = "pics/features/handtuch/handtuch_c.png";
	private static final String RIGHT_IMAGE_PATH = "pics/features/handtuch/handtuch_r.png";

	public KImage leftImage;
	public KImage centerImage;
	public KImage rightImage;
	/**
	 * Width of one center tile, and the step between tiles.
	 */
	private static final int CENTER_TILE_WIDTH = 26;
	
	public TowelPainter(GroupChat chat, HyperList list){
		
		this.chat = chat;
		this.list = list;

		leftImage  = chat.getImageFromCacheOrInitAsyncLoading(LEFT_IMAGE_PATH, list);
		centerImage  = chat.getImageFromCacheOrInitAsyncLoading(CENTER_IMAGE_PATH, list);
		rightImage  = chat.getImageFromCacheOrInitAsyncLoading(RIGHT_IMAGE_PATH, list);
	}
	
	public void setNicks(Map<String, String> nicks) {
	}

	public boolean paintNick(Graphics g, PaintConfig paintConfig) {

		Color oldC = g.getColor();
		String shownWord = paintConfig.shownWord;
		String realWord = paintConfig.realWord;
		if(realWord.startsWith(MARKER_PREFIX)){
			paintConfig.underlineOnHovered = false;
			// A marked nick that is not hovered returns without drawing any text.
			if(!paintConfig.isHovered)
				return true;
			
			shownWord = shownWord.substring(MARKER_PREFIX.length());
			realWord = realWord.substring(MARKER_PREFIX.length());
		}
		
		String nickPart = shownWord.substring(0,realWord.length());
		String postfix = shownWord.substring(realWord.length());

		int nickPartWidth = g.getFontMetrics().stringWidth(nickPart);
		g.setColor(Color.white);
		TextPanel.paintTextBorder(g, nickPart, paintConfig.drawX + LEFT_PAD, paintConfig.drawY, 1);

		g.setColor(Color.black);
		g.drawString(nickPart, paintConfig.drawX + LEFT_PAD,paintConfig.drawY);
		
		g.setColor(oldC);
		
		// The postfix sits 16 px past the nick, so the nick has 16 px of towel on each side.
		g.drawString(postfix, paintConfig.drawX  + LEFT_PAD * 2 + nickPartWidth,paintConfig.drawY);
		// Width is the shown word plus 32 px of padding; a 60 px word gives 92.
		int newWidth = g.getFontMetrics().stringWidth(shownWord) + LEFT_PAD * 2;
		if(paintConfig.r.width != newWidth)
		{
			paintConfig.r.width = newWidth;
		}
		return true;
	}

	public boolean paintOverNick(Graphics g, PaintConfig paintConfig) {
		return false;
	}

	public boolean paintAfterNickIconsTwice() {
		return false;
	}

	public boolean paintOverNickUnderIcons(Graphics g, PaintConfig paintConfig) {
		return false;
	}

	public boolean paintOverAll(Graphics g, PaintConfig paintConfig) {
		return true;
	}

	public boolean drawDefaultBackground() {
		return false;
	}

	public boolean drawDefaultNick() {
		return false;
	}

	public boolean paintBackground(Graphics g, PaintConfig paintConfig) {
		try{
			// Same text as nickPart in paintNick: the prefix is cut after the substring.
			String word = paintConfig.shownWord.substring(0,paintConfig.realWord.length());
			if(paintConfig.realWord.startsWith(MARKER_PREFIX))
				word = word.substring(MARKER_PREFIX.length());
			// Places the images' top at their height divided by 1.3 above the baseline; a 26 px
			// tall image starts 20 px above drawY.
			int y = (int)(paintConfig.drawY - leftImage.getHeight(null) / 1.3 );
			
			// Only whole tiles are drawn: a 60 px word gives 2 center tiles, a 20 px word none,
			// and then the right image directly follows the left one.
			double middleRepeats = (int)(g.getFontMetrics().stringWidth(word) / CENTER_TILE_WIDTH);
			
			g.drawImage(leftImage.getImage(), paintConfig.drawX, y, list);
			int startXCenter = paintConfig.drawX+leftImage.getWidth(null);
			
			while(middleRepeats-- > 0){
				g.drawImage(centerImage.getImage(), startXCenter, y, list);
				startXCenter+=CENTER_TILE_WIDTH;
			}
			
			g.drawImage(rightImage.getImage(), startXCenter, y, list);
			
			return false;
		}catch (NicklistTowelPainter$NullPointerException ex) {
			return false;
		}
	}
}
