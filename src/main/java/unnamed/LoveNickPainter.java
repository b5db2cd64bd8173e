/*
 * Paints nick-list entries as nick, icon and partner nick in the LeckerliOne font, over a
 * background image sized to the text. setNicks supplies the nick-to-partner map that both
 * paintLovenick and paintBackground read. paintLovenick renders the row into an image cached under
 * channel, font, shown word, partner and postfix presence, and widens the row rectangle when it
 * needs more room. paintNick falls back to the plain word if that rendering throws. The flag
 * methods tell the list to skip its default nick and background.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.NickLovenickPainter$Exception;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Map;

/**
 * Modul zum Zeichnen von Verliebt-Nicks
 * 
 * Zeichnet Nick, Icon und Partnernick in eigener Schrift,
 * der Hintergrund wird anhand der Nickbreite gewählt.
 */
public class LoveNickPainter implements SpecialHyperlistEntryPainterNG {
	// Pfad zur LeckerliOne-Schrift
	private static final String FONT_PATH = "fonts/LeckerliOne-Regular.ttf";
	
  // Bilderpfad
  private static final String ICON_PATH = "pics/features/verliebt/verliebt_nickicon.png";
  private static final String BG_1L_LARGE_PATH = "pics/features/verliebt/verliebt_nickbg_1l_large.png";
  private static final String BG_1L_MEDIUM_PATH = "pics/features/verliebt/verliebt_nickbg_1l_medium.png";
  private static final String BG_1L_SMALL_PATH = "pics/features/verliebt/verliebt_nickbg_1l_small.png";
  private static final String BG_2L_LARGE_PATH = "pics/features/verliebt/verliebt_nickbg_2l_large.png";
  private static final String BG_2L_MEDIUM_PATH = "pics/features/verliebt/verliebt_nickbg_2l_medium.png";
  private static final String BG_2L_SMALL_PATH = "pics/features/verliebt/verliebt_nickbg_2l_small.png";
  
  private static final int BADGE_HEIGHT = 44;
  /**
   * Background image widths in px; drawBackgroundImage compares the text width against each width
   * minus 20.
   */
  private static final int LARGE_WIDTH = 189;
  private static final int MEDIUM_WIDTH = 126;
  private static final int SMALL_WIDTH = 88;
  /**
   * Space for the icon, added to every width sum and to the xOffset advance.
   */
  private static final int ICON_WIDTH = 30;
  
  // Farben
  private static final Color NICK_TEXT_WHITE = new Color(255,255,255);
  private static final Color NICK_BG_LIGHT = new Color(255,215,215);
  private static final Color NICK_BG_PINK = new Color(255,141,141);
  private static final Color NICK_OUTLINE_RED = new Color(239,48,48);
	
  
  // Variablen
	private GroupChat chat;
	private HyperList hyperList;
	/**
	 * Nick to partner nick; it stays null until setNicks is called.
	 */
	private Map<String, String> nicks;
	
	private KImage iconImage;
    private KImage bgOneLargeImage;
    private KImage bgOneMediumImage;
    private KImage bgOneSmallImage;
    private KImage bgTwoLargeImage;
    private KImage bgTwoMediumImage;
    private KImage bgTwoSmallImage;
    
  /**
   * Konstruktor
   * lädt alle Hintergrundbilder und das Icon
   */
  public LoveNickPainter(GroupChat chat,HyperList hyperList) {
    this.chat = chat;
    this.hyperList = hyperList;
    this.bgOneLargeImage = chat.getImageFromCacheOrInitAsyncLoading(BG_1L_LARGE_PATH, hyperList);
    this.bgOneMediumImage = chat.getImageFromCacheOrInitAsyncLoading(BG_1L_MEDIUM_PATH, hyperList);
    this.bgOneSmallImage = chat.getImageFromCacheOrInitAsyncLoading(BG_1L_SMALL_PATH, hyperList);
    this.bgTwoLargeImage = chat.getImageFromCacheOrInitAsyncLoading(BG_2L_LARGE_PATH, hyperList);
    this.bgTwoMediumImage = chat.getImageFromCacheOrInitAsyncLoading(BG_2L_MEDIUM_PATH, hyperList);
    this.bgTwoSmallImage = chat.getImageFromCacheOrInitAsyncLoading(BG_2L_SMALL_PATH, hyperList);
    this.iconImage = chat.getImageFromCacheOrInitAsyncLoading(ICON_PATH, hyperList);
  }
  
  // Setzt die Zuordnung Nick -> Partnernick
  public void setNicks(Map<String, String> nicks) {
	try {
	  this.nicks  = nicks;
	} catch (NickLovenickPainter$Exception e) {
	}
  }
  
  // Liefert den Partnernick zum übergebenen Nick
  private final String lookupNick(String text) {
	try {
	  return nicks.get(text);
	} catch (NickLovenickPainter$Exception e) {
	  return null;
	}
  }
  
  /**
   * Zeichnet den Lovenick, bei einem Fehler
   * wird der normale Nick gezeichnet
   */
  @Override
  public boolean paintNick(Graphics g, PaintConfig pc) {
	  try {
       return paintLovenick(g,pc);
	  }catch(Exception ex) {
		  g.drawString(pc.shownWord, pc.drawX, pc.drawY);
		  return true;
	  }
  }
  
  /**
   * Hauptfunktion und berechnet die benötigte Menge an
   * Pixeln und zeichnet NICK <Icon> NICK!
   */
  public boolean paintLovenick(Graphics g, PaintConfig pc) {
	    // realWord is the nick and shownWord may add text after it. If shownWord is shorter than
	    // realWord, substring throws and paintNick draws the plain word instead.
	    String nickStr = pc.shownWord.substring(0, pc.realWord.length());
	    String postfix = pc.shownWord.substring(pc.realWord.length());
	    boolean postfixExists = !postfix.isEmpty();
	    String lovenickStr = lookupNick(nickStr);
	    
	    Color oldColor = g.getColor();
		Font normalFont = g.getFont();	

	    // Schrift LeckerliOne laden
	    Font nickFont = chat.getFont(FONT_PATH, false, false, normalFont.getSize()-2);
    	  		
	    // Font neusetzen (mit GRÖßE) und Textbreite ermitteln
	    g.setFont(nickFont);
	    // Covers nick, partner and postfix text plus the icon, with 4 px extra when a postfix
	    // follows and 10 px otherwise; 90 px of text without a postfix gives 90 + 30 + 10 = 130.
	    int width = g.getFontMetrics().stringWidth(nickStr + lovenickStr + (postfixExists ? postfix : "")) + ICON_WIDTH + (postfixExists?4:10);
	    int height = pc.r.height;
	    
	    // Bild wird im Cache mit doppelter Höhe abgelegt
	    String key = "lovenick" + pc.channelname + nickFont.getName() + nickFont.getSize() + pc.shownWord + lovenickStr + postfix.isEmpty();
		// A change in channel, font name or size, shown word, partner or postfix presence yields a
		// new cached image.
		ImageCache.CachedImage c = ImageCache.get(key);
		// Bild aus dem Cache zeichnen, sonst neu anlegen
		if (c != null) {
			// Cached images are twice the row height and are drawn with their top at drawY -
			// height, so the baseline at y = pc.r.height inside the image lands on drawY.
			g.drawImage(c.getImage(), pc.drawX-3, pc.drawY - height, hyperList);
		} else {
			// Neues Cache-Bild anlegen
			c = ImageCache.create(key, width+20, (height << 1));					
			// Grafikobjekt des Cache-Bildes holen
			Graphics imageGraphics = c.getGraphics();				
			// Zeichenfarbe setzen
			imageGraphics.setColor(oldColor);
			imageGraphics.setFont(nickFont);
	
			// Zeichnet Nick + Icon + Partnernick
			int xOffset=2;					
			// Each drawNickText call returns the text width plus 4 px, so xOffset moves from nick
			// to icon slot (30 px) to partner. The icon is drawn 3 px into its slot, with its top
			// one font size above the baseline.
			xOffset += drawNickText(imageGraphics, pc, nickStr,normalFont, xOffset, NICK_TEXT_WHITE);
			imageGraphics.drawImage(iconImage.getImage(), xOffset+3, pc.r.height - normalFont.getSize(), hyperList);
			xOffset += ICON_WIDTH;	
			xOffset += drawNickText(imageGraphics, pc, lovenickStr,normalFont, xOffset, NICK_BG_LIGHT);
			
			imageGraphics.setColor(oldColor);
			imageGraphics.setFont(normalFont);
			// The postfix uses the list's normal font and colour and follows the partner nick.
			if (postfixExists)	imageGraphics.drawString(postfix,xOffset+3,pc.r.height);
			// Zeichnen des Bildes
			g.drawImage(c.getImage(), pc.drawX-3, pc.drawY - height, hyperList);	
			
		}
			    
	    // Breite anpassen, falls geändert
	    if (pc.r.width != width) {
		    pc.r.width = width;
		    return true;
	    }else {
		    return false;		    
	    }
	  }    
  
  // Zeichnet das Hintergrundbild passend zur Nickbreite
  private final void drawBackgroundImage(Graphics g, PaintConfig pc, String nickStr, String lovenickStr, int width) {
    int xo;
	int yo;
	// The partner's row position is compared with this row to detect a partner directly above or
	// directly below.
	int realNicklistYPos = hyperList.inhalt.getRelativeYPos(lovenickStr);
	boolean partnerMarked = false;
	boolean displayNickAbove = realNicklistYPos < pc.actualYPos;
	boolean doesNickDisplayBelow = realNicklistYPos == pc.actualYPos + pc.lineHeight - 2;
	boolean nickOccupiesTwoLines = false;
	
	// Partnernick ist in der Nickliste markiert
	if (lovenickStr != null && (chat.getNicklistMarkings("lovenick").containsKey(lovenickStr))) partnerMarked = true;
	
	if (!partnerMarked) {
	  // Single-line background with its top at drawY - font size + 1.
	  yo = pc.drawY - g.getFont().getSize() + 1;
 	}else {
 	  // Liegt der Partnernick eine Zeile darüber, wird nicht gezeichnet
 	  if (displayNickAbove && realNicklistYPos == pc.actualYPos-pc.lineHeight-2){
 	    return;
 	  }else if (doesNickDisplayBelow) {
 	    nickOccupiesTwoLines = true;
 	    // A marked partner at lineHeight - 2 below selects the two-line background, whose top sits
 	    // BADGE_HEIGHT / 2 - 2 = 20 px above the end of this line.
 	    yo = pc.actualYPos + pc.lineHeight - BADGE_HEIGHT / 2 + 2;
 	  }else {
 	    yo = pc.drawY - g.getFont().getSize() + 1;
 	  }
	}
	  KImage image;
	  int imageWidth;
	  // Thresholds are the image widths minus 20: above 169 px large, above 106 px medium,
	  // otherwise small, each in a one-line or two-line variant.
	  if (width > (LARGE_WIDTH-20)) {
	      image = nickOccupiesTwoLines ? bgTwoLargeImage : bgOneLargeImage;
	      imageWidth = LARGE_WIDTH;
	  } else if (width > (MEDIUM_WIDTH-20))  {
	      image = nickOccupiesTwoLines ? bgTwoMediumImage : bgOneMediumImage;
	      imageWidth = MEDIUM_WIDTH;
	  } else {
	      image = nickOccupiesTwoLines ? bgTwoSmallImage : bgOneSmallImage;
	      imageWidth = SMALL_WIDTH;
	  }
	  // Centres the image over the text: width 150 takes the 126 px medium image at drawX + 75 -
	  // 63 = drawX + 12.
	  xo = pc.drawX + (width/2 - imageWidth/2);
	  g.drawImage(image.getImage(), xo, yo, hyperList);
  }
   //HILFSFUNKTION UM DEN TEXT ZU ZEICHNEN
  private final int drawNickText(Graphics g, PaintConfig pc, String text, Font font, int x, Color textColor) {
	try {
	  // Draws the text with a 2 px red outline and a pink backing on the row's baseline; returning
	  // 0 on the caught exception leaves the caller's xOffset unchanged.
	  TextPaintUtils.drawSplitText(g, textColor, false, 2, NICK_OUTLINE_RED, 2, NICK_BG_PINK, 1, x, pc.r.height, text, "");               
	  return (g.getFontMetrics().stringWidth(text) + 4);
	} catch (NickLovenickPainter$Exception e) {
	  return 0;
	} 
  }
  
  @Override
  public boolean paintOverNick(Graphics g, PaintConfig pc) {
    return false;    
  }
  
  @Override
  public boolean paintAfterNickIconsTwice() {
    return false;    
  }

  @Override
  public boolean paintOverNickUnderIcons(Graphics g, PaintConfig pc) {
    return false;    
  }

  @Override
  public boolean paintOverAll(Graphics g, PaintConfig pc) {
    return true;    
  }

  /**
   * With both default flags false, the list depends on paintNick and paintBackground to show this
   * entry.
   */
  @Override
  public boolean drawDefaultNick() {
    return false;
  }  
  
  @Override
  public boolean drawDefaultBackground() {
    return false;
  }

  @Override
  public boolean paintBackground(Graphics g, PaintConfig pc) {	  
  try {
    String nickStr = pc.shownWord.substring(0, pc.realWord.length());
    String lovenickStr = lookupNick(nickStr);

	// Zeichnet das Hintergrundbild
    drawBackgroundImage(g, pc, nickStr, lovenickStr, g.getFontMetrics().stringWidth(nickStr + lovenickStr) + ICON_WIDTH);
    return false;
  }catch(NickLovenickPainter$Exception ex) {
	  return false;
  }
  }
 
}
