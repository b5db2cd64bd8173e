/*
 * Draws a smiley in front of each nick. paintBackground fills the $SMILEY placeholder in
 * SMILEY_TABLE_TAG with the nick's value from nicks, wraps the result in a SmileyElement cached
 * per realWord, and paints it at SMILEY_SIZE square. It then moves drawX and r.x right so the
 * default nick, enabled by drawDefaultNick, follows the smiley. removeSmiley drops a cached
 * element so the next paint rebuilds it.
 */
package unnamed;

import base.GroupChat;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.SmileyNickPainter$ParseException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class SmileyTableNickPainter implements SpecialHyperlistEntryPainterNG {

	private GroupChat chat;
	/**
	 * Set to 40 in the static block at the end of the class.
	 */
	private static int SMILEY_SIZE;
	
	private Map<String, String> nicks;
	
	/**
	 * Cache of built smiley elements keyed by realWord.
	 */
	public HashMap<String, SmileyElement> smileys;

	/**
	 * Markup template; $SMILEY is replaced by the nick's smiley value.
	 */
	private static final String SMILEY_TABLE_TAG = "\u00b0>{table|w1,middle|0}<\u00b0\u00b0>center<>$SMILEY<\u00b0\u00b0>{tc}<>transparent1x1...h_40.gif<\u00b0\u00b0>{endtable}<\u00b0";
	
	public SmileyTableNickPainter(GroupChat chat, Component component) {
		super();
		this.chat = chat;
		this.component = component;
		this.smileys = new HashMap<String, SmileyElement>();
	}

	@Override
	public boolean paintNick(Graphics graphics, PaintConfig paintConfig) {
		return false;
	}

	@Override
	public void setNicks(Map<String, String> nicks) {
		try {
			this.nicks = nicks;
		} catch (SmileyNickPainter$ParseException e) {
		}
	}

	private final String lookupSmiley(String realWord) {
		try {
			return String.valueOf(nicks.get(realWord));
		} catch (SmileyNickPainter$ParseException e) {
			return null;
		}
	}

	@Override
	public boolean paintOverNick(Graphics graphics, PaintConfig paintConfig) {
		return false;
	}
	
	@Override
	public boolean paintAfterNickIconsTwice() {
		return false;
	}
	
	private final Component component;
	
	@Override
	public boolean paintOverNickUnderIcons(Graphics graphics, PaintConfig paintConfig) {
		return false;
	}

	@Override
	public boolean paintOverAll(Graphics graphics, PaintConfig paintConfig) {
		return true;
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
        // The tag is rebuilt on every call but is used only when no cached element exists, so a
        // changed value in nicks shows only after removeSmiley.
        String smileyTableTag = SMILEY_TABLE_TAG
        		.replace("$ID", "" + paintConfig.realWord.hashCode())
        		.replace("$SMILEY", lookupSmiley(paintConfig.realWord));
        
        Color color = graphics.getColor();
        
        SmileyElement smiley = smileys.get(paintConfig.realWord);
		if (smiley == null) {
		    Hashtable h = new Hashtable();
		    h.put("text", smileyTableTag);
		    // The element is given the same width and height as the square it is painted into.
		    h.put("width", SMILEY_SIZE);
		    h.put("height", SMILEY_SIZE);
		    smiley = new SmileyElement(chat, component, h);
		    // The element is told which component to repaint.
		    smiley.getElement().inhalt.setRepaintComponent(component);
		    smileys.put(paintConfig.realWord, smiley);
		}
		
		int smileyPaintX = paintConfig.drawX;
		// Centres the smiley on the text line: with drawY 100 and r.height 20 the top is 100 - 10
		// - 20 = 70.
		int smileyPaintY = paintConfig.drawY - paintConfig.r.height / 2 - SMILEY_SIZE / 2;
		smiley.paint(graphics, smileyPaintX, smileyPaintY, SMILEY_SIZE, SMILEY_SIZE, component, null);
		// Restores the colour saved before painting so the nick text that follows keeps its
		// colour.
		graphics.setColor(color);
        
		// With SMILEY_SIZE 40, both the text and the hit rectangle move 43 px right.
		paintConfig.drawX += SMILEY_SIZE + 3;
        paintConfig.r.x += SMILEY_SIZE + 3;
        
		return true;
	}

	public void removeSmiley(String realWord) {
		try {
			smileys.remove(realWord);
		} catch (SmileyNickPainter$ParseException e) {
		}
	}

	static {
		try {
			SMILEY_SIZE = 40;
		} catch (SmileyNickPainter$ParseException ex) {
		}
	}

}
