package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.TextPanel;
import base.smileyfeatures.RoseNickPainter$NullPointerException;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Map;

/**
 * Nick painter that draws a rose vine around the nick.
 */
public class RoseNickPainter implements SpecialHyperlistEntryPainterNG{

	/**
	 * Default nick color: red.
	 */
	private static final String DEFAULT_NICK_COLOR = "255,0,0";
	
	/**
	 * Map of nick colors.
	 * Maps a nickname to its color in "R,G,B" format.
	 */
	private Map<String, String> nickColors;
	
	
	private static final int TEXT_X_OFFSET = 32;
	private static final int LEFT_PAD = TEXT_X_OFFSET - 5;
	private static final int TOP_OFFSET = 22;
	
	
	public int firstStipeX = 12;
	public int stipeWidth = 29;
	public int stipeSpacing = 30;
	public int minNickWidth = 46;
	
	
	// derived from the values above
	public int repeatStep = stipeSpacing + stipeWidth;
	/**
	 * Field initializers run once, so repeatStep (30 + 29 = 59) and firstRepeatX (12 + 29 = 41)
	 * keep their construction values even if the public stipe fields are changed later.
	 */
	public int firstRepeatX = firstStipeX + stipeWidth;
	
	private GroupChat chat;
	private KImage roseOverlay;
	private KImage stipeFront1;
	private KImage stipeEnd;
	private KImage stipeBack;
	private KImage stipeFront3;

	private static final String ROSE_OVERLAY_PATH = "pics/features/rosenranke/rose_overlay.png";
	private static final String STIPE_1_PATH = "pics/features/rosenranke/stipe_1_front.png";
	private static final String STIPE_END_PATH = "pics/features/rosenranke/stipe_end_front.png";
	private static final String STIPE_2_PATH = "pics/features/rosenranke/stipe_2_back.png";
	private static final String STIPE_3_PATH = "pics/features/rosenranke/stipe_3_front.png";
	private static final String RECOLOR_PATH_PREFIX = "pics/features/rosenranke/rose_color...recolor_";
	private static final String PNG_SUFFIX = ".png";
	

	private HyperList hyperList;
	
	
	public RoseNickPainter(GroupChat chat, HyperList hyperList) {
		this.chat = chat;
		this.hyperList = hyperList;
		roseOverlay = chat.getImageFromCacheOrInitAsyncLoading(ROSE_OVERLAY_PATH, hyperList);
		stipeFront1 = chat.getImageFromCacheOrInitAsyncLoading(STIPE_1_PATH, hyperList);
		stipeEnd = chat.getImageFromCacheOrInitAsyncLoading(STIPE_END_PATH, hyperList);
		stipeBack = chat.getImageFromCacheOrInitAsyncLoading(STIPE_2_PATH, hyperList);
		stipeFront3 = chat.getImageFromCacheOrInitAsyncLoading(STIPE_3_PATH, hyperList);
		
	}
	
	
	public boolean paintNick(Graphics g, PaintConfig pc) {
		try{
			
			// shownWord is split at the length of realWord, so realWord must not be longer than
			// shownWord or substring throws. nickPart is the nick and postfix whatever follows it.
			String nickPart = pc.shownWord.substring(0, pc.realWord.length());
			String postfix = pc.shownWord.substring(pc.realWord.length());
			int nickPartWidth = g.getFontMetrics().stringWidth(nickPart);
			
		    String color = lookupNickColor(nickPart);
		    
		    
			KImage recolored = chat.getImageFromCacheOrInitAsyncLoading(RECOLOR_PATH_PREFIX + color + PNG_SUFFIX, 
					hyperList.inhalt);
			recolored.paint(g, pc.drawX, pc.drawY - TOP_OFFSET + 3, hyperList.inhalt);
			g.drawImage(roseOverlay.getImage(), pc.drawX, pc.drawY - TOP_OFFSET + 3, hyperList.inhalt); // overlay
			
			// how often we need to repeat decorations if necessary
			int stepCount = 0;
			// Extra stipes are added only for nicks wider than 41 + 46 = 87 px. Example:
			// nickPartWidth 150 gives (150 - 39 - 23) / 59 = 1.49, truncated to 1, plus 1 = 2
			// steps; minNickWidth / 2 is integer division.
			if(nickPartWidth > firstRepeatX + minNickWidth) {
				stepCount = (int)((double)(nickPartWidth - (firstRepeatX - 2) - minNickWidth / 2) / repeatStep) + 1;
			}

			// Back stipes are drawn before the text and front stipes after it, so the nick sits
			// between the two layers of the vine. stepCount + 1 back stipes are drawn, 59 px
			// apart.
			int curStipeX = pc.drawX + LEFT_PAD + firstStipeX;
			for(int i = 0; i < stepCount; ++i) {
				// paint back stipes between rose start and rose end
				g.drawImage(stipeBack.getImage(), curStipeX, pc.drawY - TOP_OFFSET, hyperList);
				curStipeX += stipeWidth + stipeSpacing;
			}
			g.drawImage(stipeBack.getImage(), curStipeX, pc.drawY - TOP_OFFSET, hyperList);
			
			// paint border text
			Color borderTextCol = ColorUtils.getBrightness(g.getColor())<400 ? Color.white : Color.black;
			// The border is white around dark text and black around light text. The original color
			// is restored before each string is drawn.
			Color old = g.getColor();
			g.setColor(borderTextCol);
			TextPanel.paintTextBorder(g, nickPart, pc.drawX + TEXT_X_OFFSET, pc.drawY, 1);
			g.setColor(old);

			// paint actual text
			g.drawString(nickPart, pc.drawX + TEXT_X_OFFSET, pc.drawY);
			
			// paint border text
			g.setColor(borderTextCol);
			TextPanel.paintTextBorder(g, postfix, pc.drawX + TEXT_X_OFFSET + nickPartWidth, pc.drawY, 1);
			g.setColor(old);
			
			// paint actual text
			g.drawString(postfix, pc.drawX + TEXT_X_OFFSET + nickPartWidth, pc.drawY);
			
			// paint front part of the rose
			curStipeX = pc.drawX + LEFT_PAD;
			g.drawImage(stipeFront1.getImage(), curStipeX, pc.drawY - TOP_OFFSET, null);
			
			// Each front stipe sits 29 px right of its back stipe, first at drawX + 27 + 12 + 29
			// and then every 59 px. The end piece follows the last one.
			curStipeX += firstStipeX;
			for(int i = 0; i < stepCount; ++i) {
				// paint front stipes between rose start and rose end
				curStipeX += stipeWidth;
				g.drawImage(stipeFront3.getImage(), curStipeX, pc.drawY - TOP_OFFSET, null);
				curStipeX += stipeSpacing;
			}
			curStipeX += stipeWidth;
			g.drawImage(stipeEnd.getImage(), curStipeX, pc.drawY - TOP_OFFSET, null);
			
			// The hit rectangle spans the whole shown word. drawX and r.x move past the rose so
			// later painting starts after it.
			pc.r.width = g.getFontMetrics().stringWidth(pc.shownWord);
			
			pc.drawX += TEXT_X_OFFSET;
			pc.r.x += TEXT_X_OFFSET + 3;
			
			return false;
			
		}catch(RoseNickPainter$NullPointerException npe){
			return false;
		}
	}
	
	public void setNicks(Map<String, String> nicks){
		try{
			nickColors = nicks;				
		}catch(RoseNickPainter$NullPointerException npe){
			return;
		}
	}
	
	/**
	 * Retrieves a given nick's color in String format ("R,G,B").
	 * 
	 * @param nick   The nick to retrieve the colors of.
	 * @return       <code>nick</code>'s color in <code>"R,G,B"</code> format.
	 */
	private final String lookupNickColor (String nick) {
		{
			// String.valueOf turns a missing entry into "null", and a stored "null" string also
			// maps to the default. setNicks must have been called first, since nickColors starts
			// out null.
			String props = String.valueOf(nickColors.get(nick));
			if ("null".equals(props))
				return DEFAULT_NICK_COLOR;
			else 
				return props;
		}
	}

	public boolean paintOverNick(Graphics g, PaintConfig pc) {
		return false;
	}

	public boolean paintAfterNickIconsTwice() {
		return false;
	}

	public boolean paintOverNickUnderIcons(Graphics g, PaintConfig pc) {
		return false;
	}

	public boolean paintOverAll(Graphics g, PaintConfig pc) {
		return false;
	}

	public boolean drawDefaultNick () {
		return false;
	}
	
	public boolean drawDefaultBackground() {
		return false;
	}

	public boolean paintBackground(Graphics g, PaintConfig pc) {
		return false;
	}
}
