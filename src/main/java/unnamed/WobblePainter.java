/*
 * Animates the nick part of a row by flipping it horizontally, then vertically, on a 7000 ms cycle
 * offset by the nick's hash, and draws the postfix plainly after it. paintNick replaces the
 * transform with a fresh one that carries only the old translation. It draws the scaled nick at
 * the origin and restores the saved transform before drawing the postfix.
 */
package unnamed;

import base.GroupChat;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.NickMirrorPainter$ParseException;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.Map;

public class WobblePainter implements SpecialHyperlistEntryPainterNG {
	
	private GroupChat chat;
	private final static long MILLION = 1000000;
	private static long BILLION;
	static{
		try{
			BILLION = 1000000000L;
		}catch (NickMirrorPainter$ParseException ex) {
			
		}
	}

	public WobblePainter(GroupChat chat){
		this.chat = chat;
	}

	public void setNicks(Map<String, String> nicks) {

	}

	public boolean paintAfterNickIconsTwice() {
		return false;
	}

	public boolean paintBackground(Graphics g, PaintConfig paintConfig) {
		return false;
	}
	public boolean paintNick(Graphics g, PaintConfig paintConfig) {
		
		String nickPart = paintConfig.shownWord.substring(0,paintConfig.realWord.length());
		String postfix = paintConfig.shownWord.substring(paintConfig.realWord.length());

		int stringWidth = g.getFontMetrics().stringWidth(nickPart);
		
		Graphics2D g2d = (Graphics2D)g;
		AffineTransform defaultAffineTransform = g2d.getTransform();
		
		// Values from 0 to 6999: 1..1499 flips horizontally, 3000..4499 flips vertically, and
		// anything else draws unscaled.
		double modulo = (System.currentTimeMillis() + nickPart.hashCode()) % 7000;
		
		if(modulo >= 1 && modulo < 1500){
			g2d.setTransform(new AffineTransform());
			// Factor follows cos over one turn: 1 at 0, 0 at 375, -1 at 750 (mirrored), and 1
			// again at 1500. Translating by half the lost width keeps the nick's horizontal center
			// fixed.
			double factor = Math.cos(modulo / 1500 * 2.0 * Math.PI) ;
			g2d.translate(defaultAffineTransform.getTranslateX() + paintConfig.drawX + g.getFontMetrics().stringWidth(nickPart) * (1 - factor) / 2,
					defaultAffineTransform.getTranslateY() + paintConfig.drawY);
			g2d.scale(factor, 1);
			g.drawString(nickPart, 0, 0);
		}else if(modulo >= 3000 && modulo < 4500){
			g2d.setTransform(new AffineTransform());
			double factor = Math.cos((modulo - 3000) / 1500 * 2.0 * Math.PI) ;
			
			// While scaling, the line y px above the baseline stays fixed; with ascent 12 and
			// height 16 that line is 4 px above drawY.
			int y = g.getFontMetrics().getAscent() - paintConfig.r.height / 2;
			
			g2d.translate(defaultAffineTransform.getTranslateX() + paintConfig.drawX,
					defaultAffineTransform.getTranslateY() + paintConfig.drawY + y * factor - y);
			g2d.scale(1, factor);
			g.drawString(nickPart, 0, 0);
		}
		else{
			g.drawString(nickPart, paintConfig.drawX,paintConfig.drawY);
		}

		// Restoring here keeps the postfix unscaled, at drawX plus the unscaled nick width.
		g2d.setTransform(defaultAffineTransform);

		g.drawString(postfix,
				paintConfig.drawX + stringWidth,paintConfig.drawY);
		int shownWidth = g.getFontMetrics().stringWidth(paintConfig.shownWord);
		// Stores the new width and returns true only when it differs from the old one.
		if(paintConfig.r.width != shownWidth)
		{
			paintConfig.r.width = shownWidth;
			return true;
		}
		return false;
	}

	public boolean paintOverAll(Graphics g, PaintConfig paintConfig) {
		return true;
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
