/*
 * Draws a nick in grey in a smaller font in place of the default nick, since drawDefaultNick
 * returns false and every other hook paints nothing. paintNick picks the grey and the font step
 * from the background brightness and draws through TextPaintUtils. It then puts the caller's
 * colour and font back, so later painting is unaffected. The constructor and setNicks ignore their
 * arguments.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.GreyNickException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.util.Map;

public class GreyNickPainter
implements SpecialHyperlistEntryPainterNG {
    /**
     * These three colours are public and mutable, so callers may change them after construction;
     * nickColor is used on dark backgrounds, darkNickColor and lightColor on light ones.
     */
    public Color nickColor = new Color(178, 178, 178);
    public Color darkNickColor = new Color(130, 130, 130);
    public Color lightColor = new Color(204, 204, 204);

    public GreyNickPainter(GroupChat groupChat, HyperList hyperList) {
    }

    @Override
    public void setNicks(Map<String, String> nicks) {
    }

    @Override
    public boolean paintNick(Graphics graphics, SpecialHyperlistEntryPainterNG.PaintConfig pc) {
        Color oldColor = graphics.getColor();
        Color color = this.nickColor;
        boolean painted;
        boolean lightBackground = this.isLightBackground(pc.background);
        if (lightBackground) {
            color = this.darkNickColor;
        }
        graphics.setColor(color);
        Font oldFont = graphics.getFont();
        if (lightBackground) {
            // On a light background the font drops 4 points, and lightColor and 1 are passed where
            // the dark case passes null and 0; a 12-point font becomes 8 here and 9 in the other
            // branch.
            graphics.setFont(new Font(oldFont.getName(), oldFont.getStyle(), oldFont.getSize() - 4));
		    painted = TextPaintUtils.drawWordWithTwoOutlines(graphics, pc, color, oldFont.isBold(), 0, this.lightColor, 1, null, 0);
        } else {
            graphics.setFont(new Font(oldFont.getName(), oldFont.getStyle(), oldFont.getSize() - 3));
		    painted = TextPaintUtils.drawWordWithTwoOutlines(graphics, pc, color, oldFont.isBold(), 0, null, 0, null, 0);
        }
        // Restored before returning so the caller's Graphics keeps its colour and font for the
        // next entry.
        graphics.setColor(oldColor);
        graphics.setFont(oldFont);
        return painted;
    }

    private final boolean isLightBackground(Color color) {
		try {
        	// Brightness above 130 counts as light; exactly 130 counts as dark.
        	return Platform.getBrightness(color) > 130;
		} catch (GreyNickException e) { return false; }
    }

    @Override
    public boolean paintOverNick(Graphics graphics, SpecialHyperlistEntryPainterNG.PaintConfig pc) {
        return false;
    }

    @Override
    public boolean paintAfterNickIconsTwice() {
        return false;
    }

    @Override
    public boolean paintOverNickUnderIcons(Graphics graphics, SpecialHyperlistEntryPainterNG.PaintConfig pc) {
        return false;
    }

    @Override
    public boolean paintOverAll(Graphics graphics, SpecialHyperlistEntryPainterNG.PaintConfig pc) {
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
    public boolean paintBackground(Graphics g, SpecialHyperlistEntryPainterNG.PaintConfig pc) {
        return false;
    }
}
