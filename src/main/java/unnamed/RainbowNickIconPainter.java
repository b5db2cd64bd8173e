/*
 * Draws a fixed icon at the nick's position and the nick text 28 pixels to its right. Then it
 * shifts config.drawX and config.r.width by the same 28 pixels, so that anything painted later for
 * this row starts after the icon. The icon comes from the chat's image cache with list.inhalt as
 * its observer. The background and every other hook return false.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.RainbowPrefixPainter$NullPointerException;

import java.awt.Graphics;
import java.util.Map;

public class RainbowNickIconPainter implements SpecialHyperlistEntryPainterNG {

    private KImage icon;
    private HyperList list;

    /**
     * offsetX is the horizontal room kept for the icon before the text. offsetY lifts the icon 15
     * pixels above the text baseline at drawY.
     */
    private static int offsetX = 28, offsetY = -15;

    public RainbowNickIconPainter(GroupChat mainBox, HyperList list) {
        this.list = list;
        this.icon = mainBox.getImageFromCacheOrInitAsyncLoading("pics/features/rainbow/rainbow_nicklist2.png", list.inhalt);
    }

    public void setNicks(Map<String, String> nickNames) {

    }

    public boolean paintNick(Graphics g, PaintConfig config) {
        try{
            g.drawImage(icon.getImage(), config.drawX, config.drawY + offsetY, list.inhalt);

            g.drawString(config.shownWord, config.drawX + offsetX, config.drawY);
            // These changes are made in place on the shared config, so later painters for the same
            // row see the shifted x and the wider rectangle.
            config.drawX+=offsetX;
            config.r.width+=offsetX;
        } catch (RainbowPrefixPainter$NullPointerException i){}
        return false;
    }

    public boolean paintOverNick(Graphics g, PaintConfig config) {
        return false;
    }

    public boolean paintAfterNickIconsTwice() {
        return false;
    }

    public boolean paintOverNickUnderIcons(Graphics g, PaintConfig config) {
        return false;
    }

    public boolean paintOverAll(Graphics g, PaintConfig config) {
        return false;
    }

    public boolean drawDefaultNick() {
        return false;
    }

    public boolean drawDefaultBackground() {
        return false;
    }

    public boolean paintBackground(Graphics g, PaintConfig config) {
        return false;
    }
}
