/*
 * Paints a nick-list entry with a glowing outline, randomly sized letters and an overlay picture,
 * but only when the nick's mapped channel equals the channel being painted; otherwise it draws
 * plain text. setNicks supplies the nick-to-channel map, while setInvisibleNick and setVisibleNick
 * record timestamps that paintNick turns into a fade-out or fade-in. The glowing outline is
 * rendered once per font name, channel and nick into ImageCache and reused on later paints. Every
 * other painter hook returns false.
 */
package base.smileyfeatures;

import base.GroupChat;
import base.HyperList;
import base.KImage;
import base.SpecialHyperlistEntryPainterNG;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.ImageObserver;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import unnamed.TimeUtils;
import unnamed.ColorUtils;
import unnamed.GraphicsAlpha;
import unnamed.ImageCache;
import unnamed.TextEffects;

public class NickAlienPainter implements SpecialHyperlistEntryPainterNG {

    /**
     * Overlay picture loaded through the chat's image cache and copied five times by the
     * constructor.
     */
    private final static String NICK_OVERLAY_PATH = "pics/features/alienabduction/nick_overlay...alwayscopy.gif";
    /**
     * Time each nick was hidden. If a nick has an entry here, paintNick takes the fade-out branch,
     * whatever visibleSince holds.
     */
    private HashMap<String, Long> invisibleSince;
    /**
     * Time each nick was shown again, used by paintNick to fade the effect in.
     */
    private HashMap<String, Long> visibleSince;
    private HyperList hyperList;
    /**
     * Horizontal shift in pixels applied to the outline glyphs, the overlay, the trailing text,
     * the reported width and pc.drawX.
     */
    private final static int outlineInset = 2;
    private final static int glyphPadding = 2;
    private GroupChat groupChat;
    /**
     * Five copies of the same overlay; paintNick picks one per nick with the nick-seeded
     * generator.
     */
    private KImage[] overlayImages;
    /**
     * Maps each nick to its channel. setNicks replaces the whole map.
     */
    private Map<String, String> nickChannels;


    /**
     * Keeps a reference to the caller's map, so later changes the caller makes to it show up in
     * paintNick.
     */
    public void setNicks(Map<String, String> nicks) {
        try {
            nickChannels = nicks;
        } catch (NickAlienPainter$ArrayOutOfBoundsException e) {
        }
    }

    /**
     * Returns null for a nick without an entry. paintNick's equals check then fails, and the nick
     * is drawn plain.
     */
    private final String getNickChannel(String nick) {
        try {
            return nickChannels.get(nick);
        } catch (NickAlienPainter$ArrayOutOfBoundsException e) {
            return null;
        }
    }

    /**
     * Loads the overlay through the chat's cache and makes five copies, each given the hyperlist
     * as its ImageObserver.
     */
    public NickAlienPainter(GroupChat chat, HyperList hyperlist) {
        hyperList = hyperlist;
        nickChannels = new HashMap<String, String>();
        invisibleSince = new HashMap<String, Long>();
        visibleSince = new HashMap<String, Long>();
        groupChat = chat;
        KImage overlayImage = chat.getImageFromCacheOrInitAsyncLoading(NICK_OVERLAY_PATH, hyperlist);
        overlayImages = new KImage[]{overlayImage.copyForAlwaysCopy(new ImageObserver[]{hyperlist}),
                overlayImage.copyForAlwaysCopy(new ImageObserver[]{hyperlist}),
                overlayImage.copyForAlwaysCopy(new ImageObserver[]{hyperlist}),
                overlayImage.copyForAlwaysCopy(new ImageObserver[]{hyperlist}),
                overlayImage.copyForAlwaysCopy(new ImageObserver[]{hyperlist})};
    }

    /**
     * Returns true when it painted the effect or a fade step. Returns false when it drew only
     * plain text or the fade-out has ended.
     */
    public boolean paintNick(Graphics g, PaintConfig pc) {
        if (!pc.channelname.equals(getNickChannel(pc.realWord))) {
            // not in this channel: draw the plain nick
            g.drawString(pc.shownWord, pc.drawX, pc.drawY);
            return false;
        }
        if (invisibleSince.containsKey(pc.realWord)) {
            // draw fadeout
            Long since = invisibleSince.get(pc.realWord);
            float currAlpha = GraphicsAlpha.getAlpha(g);
            // While progress is at most 1 the nick is drawn with opacity 1 - progress; for
            // example, 0.25 gives 0.75.
            float progress = TimeUtils.getProgress(since.longValue(), 1000.0d);
            if (progress <= 1.0f) {
                float opacity = 1f - progress;
                GraphicsAlpha.setAlpha(g, opacity);
                System.out.println("ALIENNICK: fadeout opacity: " + opacity);

                g.drawString(pc.shownWord, pc.drawX, pc.drawY);
                // Restores the saved alpha so that later painting on g is not left translucent.
                GraphicsAlpha.setAlpha(g, currAlpha);
                return true;
            }
            // Once the fade-out has passed 1, nothing is drawn at all.
            return false;
        } else {
            // This alpha is restored at the end of the branch, after any fade-in change.
            float currAlpha = GraphicsAlpha.getAlpha(g);
            if (visibleSince.containsKey(pc.realWord)) {
                // Opacity equals the progress, so the effect fades in. Above 1 the alpha is left
                // untouched.
                float opacity = TimeUtils.getProgress(visibleSince.get(pc.realWord).longValue(), 1000.0d);
                if (opacity <= 1f) {
                    GraphicsAlpha.setAlpha(g, opacity);
                    System.out.println("ALIENNICK: fadein opacity: " + opacity);
                }
            }
            // draw and simulate ufo light emitter
            char[] charArray = pc.shownWord.substring(0, pc.realWord.length()).toCharArray();
            Font font = g.getFont();
            int origFontSize = font.getSize();

            Random ranGen = new Random(pc.realWord.hashCode()); // seeded by nick, so the sizes stay the same on every paint
            Font[] charFonts = new Font[charArray.length];
            for (int i = 0; i < charArray.length; i++) {
                // nextDouble()*6 cast to int gives 0..5, minus 2 gives -2..+3; with a 12pt font,
                // glyph sizes range from 10 to 15.
                int newFontSize = origFontSize + (int) (ranGen.nextDouble() * 6) - 2;
                charFonts[i] = ColorUtils.createFont(true, font.isItalic(), newFontSize);
            }
            // The width is summed glyph by glyph in each glyph's own font. It sizes the cached
            // image and positions the trailing text. This loop leaves g set to the last glyph's
            // font, whose name goes into the cache key.
            int overallWordWidth = 0;
            for (int i = 0; i < charArray.length; i++) {
                char c = charArray[i];
                Font f = charFonts[i];
                g.setFont(f);
                FontMetrics pFontMetrics = g.getFontMetrics();
                overallWordWidth = overallWordWidth + pFontMetrics.stringWidth("" + c) + 0;
            }

            String cacheImageid = "alien" + g.getFont().getName() + pc.channelname + pc.realWord;
            ImageCache.CachedImage outlineImage = ImageCache.get(cacheImageid);
            if (outlineImage == null) {
                int originalHeight = pc.r.height;
                int pxToAdd = 10;
                // The image gets 10px of margin on each side and three rows of height; a 60px word
                // in a 16px row gives 80x48.
                outlineImage = ImageCache.create(cacheImageid, overallWordWidth + pxToAdd + pxToAdd, originalHeight * 3);
                Graphics gi = outlineImage.getGraphics();
                gi.setFont(g.getFont());
                drawOutline(gi, pc, charFonts, outlineInset, pc.r.height + pc.r.height / 2);
                // The -3 cancels part of drawOutline's xOffset of inset+3. Glyphs therefore start
                // at drawX + 2, that is, drawX + outlineInset.
                g.drawImage(outlineImage.getImage(), pc.drawX - 3, pc.drawY - pc.r.height - pc.r.height / 2, hyperList);
            } else {
                g.drawImage(outlineImage.getImage(), pc.drawX - 3, pc.drawY - pc.r.height - pc.r.height / 2, hyperList);
            }
            // Restores the original font so the trailing text is drawn and measured in it, not in
            // the last glyph font.
            g.setFont(font);
            // The suffix of shownWord beyond realWord is drawn plain, right after the effect word.
            String theRest = pc.shownWord.substring(pc.realWord.length());
            g.drawString(theRest, pc.drawX + outlineInset + overallWordWidth, pc.drawY);
            // ranGen continues after the font sizes, so each nick always gets the same overlay
            // index: 0..4 for five images.
            int overlayImgIndex = (int) (ranGen.nextDouble() * overlayImages.length);
            // The overlay is placed at pc.actualYPos, not at the text baseline.
            g.drawImage(overlayImages[overlayImgIndex].getImage(), pc.drawX + outlineInset, pc.actualYPos, hyperList);
            FontMetrics pFontMetrics = g.getFontMetrics();
            int theRestW = pFontMetrics.stringWidth(theRest);
            // Reports the painted width back through pc: effect width plus both insets plus the
            // trailing text.
            pc.r.width = (overallWordWidth + outlineInset + outlineInset + theRestW);
            // Mutates pc so the caller sees the nick start shifted by the inset.
            pc.drawX += outlineInset;
            GraphicsAlpha.setAlpha(g, currAlpha);
            return true;
        }
    }

    /**
     * Draws each glyph with glow six times, for penumbraWidth 5 down to 0, then once in plain
     * white on top. It advances x by each glyph's width in its own font, the same way paintNick
     * measures, so the trailing text lines up.
     */
    private final void drawOutline(Graphics gi, PaintConfig pc, Font[] charFonts, int inset, int y) {
        char[] charArray;
        charArray = pc.shownWord.substring(0, pc.realWord.length()).toCharArray();
        GraphicsAlpha.setAntialiasing(gi, true);
        gi.setColor(Color.white);
        int glowSize = 5;
        int overallWordWidth = 0;
        int xOffset = inset + 3; // keeps the glow inside the image
        for (int penumbraWidth = glowSize; penumbraWidth >= 0; penumbraWidth--) {
            overallWordWidth = 0;
            for (int i = 0; i < charArray.length; i++) {
                char c = charArray[i];
                Font f = charFonts[i];
                gi.setFont(f);
                // pc.shownWord.charAt(i) is the same character as c, because charArray is a prefix
                // of shownWord.
                TextEffects.drawGlowString(gi, overallWordWidth + xOffset, y, (pc.shownWord.charAt(i) + ""), glowSize, new Color[]{new Color(210, 255, 210, 255), new Color(10, 68, 10, 5)}, penumbraWidth);
                FontMetrics pFontMetrics = gi.getFontMetrics();
                overallWordWidth = overallWordWidth + pFontMetrics.stringWidth("" + c) + 0;
            }
        }
        // Resets x so the white core lands exactly on the glow positions.
        overallWordWidth = 0;
        for (int i = 0; i < charArray.length; i++) {
            char c = charArray[i];
            Font f = charFonts[i];
            gi.setFont(f);
            TextEffects.drawGlowString(gi, overallWordWidth + xOffset, y, (pc.shownWord.charAt(i) + ""), 0, new Color[]{new Color(255, 255, 255, 255)}, 0);
            FontMetrics pFontMetrics = gi.getFontMetrics();
            overallWordWidth = overallWordWidth + pFontMetrics.stringWidth("" + c) + 0;
        }
    }

    public boolean paintOverNick(Graphics g, PaintConfig pc) {
        return false;
    }

    public boolean paintAfterNickIconsTwice() {
        return false;
    }

    public boolean paintOverNickUnderIcons(Graphics g, SpecialHyperlistEntryPainterNG.PaintConfig pc) {
        return false;
    }

    public boolean paintOverAll(Graphics g, PaintConfig pc) {
        return false;
    }

    public boolean drawDefaultNick() {
        return false;
    }

    public boolean drawDefaultBackground() {
        return false;
    }

    public boolean paintBackground(Graphics g, SpecialHyperlistEntryPainterNG.PaintConfig pc) {
        return false;
    }

    /**
     * Starts the fade-out from now. visibleSince is left as it is, but the fade-out branch is
     * checked first.
     */
    public void setInvisibleNick(String nick) {
        try {
            invisibleSince.put(nick, TimeUtils.currentTime());
        } catch (NickAlienPainter$ArrayOutOfBoundsException e) {
        }
    }

    public void setVisibleNick(String nick) {
        try {
            visibleSince.put(nick, TimeUtils.currentTime());
            // Removing the hidden entry lets paintNick leave the fade-out branch, and the fade-in
            // starts from the time just stored.
            invisibleSince.remove(nick);
        } catch (NickAlienPainter$ArrayOutOfBoundsException e) {
        }
    }

}
