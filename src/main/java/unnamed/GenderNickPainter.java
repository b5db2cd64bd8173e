/*
 * Draws a gender icon in front of each nick of a HyperList, then lets the list draw the nick
 * itself. The constructor starts loading both icons. setNicks supplies the nick-to-code map, and
 * it must run before the first paintBackground because getGenderCode reads that map.
 * paintBackground picks the icon from the nick's code and shifts the drawing position right, so
 * the default nick is drawn after the icon.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.VKNickPainter$IOException;

import java.awt.Graphics;
import java.util.Map;

public class GenderNickPainter
implements SpecialHyperlistEntryPainterNG {
    private HyperList list;
    private KImage maleIcon;
    private KImage femaleIcon;
    /**
     * Maps a nick to its gender code as text; a value of "2" selects the female icon.
     */
    private Map<String, String> nicks;

    public GenderNickPainter(GroupChat groupChat, HyperList hyperList) {
        this.list = hyperList;
        this.maleIcon = groupChat.getImageFromCacheOrInitAsyncLoading("pics/features/vk/male.png", hyperList);
        this.femaleIcon = groupChat.getImageFromCacheOrInitAsyncLoading("pics/features/vk/female.png", hyperList);
    }

    /**
     * A nick missing from the map or with a value that is no number gives null.
     */
    private final Integer getGenderCode(String nick) {
		try {
        	return Integer.valueOf(this.nicks.get(nick));
		} catch (VKNickPainter$IOException | NumberFormatException e) { return null; }
    }

    @Override
    public void setNicks(Map<String, String> nicks) {
		try {
    	    this.nicks = nicks;
		} catch (VKNickPainter$IOException e) {}
    }

    @Override
    public boolean paintNick(Graphics graphics, SpecialHyperlistEntryPainterNG.PaintConfig pc) {
        return false;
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
        // Returns true so the list still draws the nick text itself, after the 20 px that
        // paintBackground reserved.
        return true;
    }

    @Override
    public boolean drawDefaultBackground() {
        return false;
    }

    @Override
    public boolean paintBackground(Graphics g, SpecialHyperlistEntryPainterNG.PaintConfig pc) {
        // Code 2 selects the female icon; any other code, or none, selects the male icon. Both drawX
        // and r.x advance by 20 so that they stay in step.
        KImage img = Integer.valueOf(2).equals(getGenderCode(pc.realWord)) ? femaleIcon : maleIcon;
        // The list is the ImageObserver, so an icon still loading when drawn is reported to the
        // list as its data arrives; the icon's top sits 15 px above drawY.
        g.drawImage(img.getImage(), pc.drawX, pc.drawY-15, this.list);
        pc.drawX += 20;
        pc.r.x += 20;
        return false;
    }
}
