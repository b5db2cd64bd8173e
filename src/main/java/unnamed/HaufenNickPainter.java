/*
 * Paints a nick in bold brown and draws a per-nick animated image just after the text. paintNick
 * draws the word and widens the hit rectangle to cover the image. paintBackground gives each nick
 * its own copy of one shared image, cached with its creation time in currentEntries. After four
 * seconds that entry moves to previousAnimations and the next paint makes a fresh copy, which
 * restarts the animation. The old animation is drawn in any frame where the new copy's draw
 * returns false.
 */
package unnamed;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;
import base.smileyfeatures.PileOfShitNickPainter$ArrayOutOfBoundsException;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.Map;

public class HaufenNickPainter implements SpecialHyperlistEntryPainterNG {

    private HyperList list;
    private Color NICK_COLOR = new Color(155,102,65);
    private KImage img;
    /**
     * Both maps are keyed by config.realWord. currentEntries holds the live copy per nick, and
     * previousAnimations holds the last expired copy as a fallback.
     */
    private Map<String, CachedEntry> currentEntries = new HashMap<>();
    private Map<String, AnimatedImage> previousAnimations = new HashMap<>();

    public HaufenNickPainter(GroupChat mainBox, HyperList list){
        this.list = list;
        img = mainBox.getImageFromCacheOrInitAsyncLoading("pics/features/hundehaufen/hundehaufen_nickicon...alwayscopy.gif", list);
    }

    public void setNicks(Map<String, String> nickNames){

    }

    public boolean paintNick(Graphics g, PaintConfig config) {
        try{
            TextPaintUtils.drawWordInColorBold(g, config, NICK_COLOR, true);
            // The font is bold here, because drawWordInColorBold was called with bold true. The
            // measured width plus 24 pixels overwrites the width that helper just set, so the
            // row's rectangle also spans the image that paintBackground draws after the text.
            config.r.width = g.getFontMetrics().stringWidth(config.shownWord) + 24;
        } catch (PileOfShitNickPainter$ArrayOutOfBoundsException e){
        }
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
        long time = System.currentTimeMillis();
        String realWord = config.realWord;
        CachedEntry entry = currentEntries.get(realWord);

        // The copy is made lazily on the first paint for a nick, and again on the first paint
        // after the entry expires.
        if (entry ==null){
            KImage copy = img.copyForAlwaysCopy(new ImageObserver[]{list});
            entry = new CachedEntry(new AnimatedImage(1,null,copy));
            currentEntries.put(realWord,entry);
        }

        Font f = g.getFont();
        // Making the font bold keeps stringWidth equal to the bold text drawn in paintNick; with
        // the plain font the image would start inside the nick.
        g.setFont(new Font(f.getName(), Font.BOLD | f.getStyle(), f.getSize()));

        int textWidth = g.getFontMetrics().stringWidth(config.shownWord);
        int posx = config.drawX + textWidth;
        int posy = config.drawY - 17;
        // A false result from the new copy falls back to the nick's previous animation, if one
        // exists, so the image does not blink out while the copy starts.
        if (!entry.image.draw(g,posx,posy, list)){
            if (previousAnimations.containsKey(realWord)){
                previousAnimations.get(realWord).draw(g,posx,posy, list);
            }
        }

        // Expiry is 4000 ms after creation. For example, an entry created at 10_000 is retired on
        // the first paint after 14_000, and its image becomes the fallback.
        if (entry.timestamp + 1000*4 < time) {
            currentEntries.remove(realWord);
            previousAnimations.put(realWord, entry.image);
        }

        return true;
    }

    /**
     * Pairs an animation with the wall-clock time it was created, which the four-second expiry in
     * paintBackground is measured from.
     */
    private static class CachedEntry {
        public AnimatedImage image;
        public long timestamp;

        public CachedEntry(AnimatedImage animation){
            image = animation;
            timestamp = System.currentTimeMillis();
        }
    }
}
