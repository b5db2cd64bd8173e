package base;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Map;

/**
 * Draws an effect on the nicks of the nick list that its map names. For each such entry the list
 * calls, on one Graphics: paintBackground, paintNick, (the default nick when drawDefaultNick),
 * paintOverNickUnderIcons, paintOverNick; and paintOverAll after all rows.
 */
public interface SpecialHyperlistEntryPainterNG {
    /** The nicks this painter draws, each with its value. */
    void setNicks(Map<String, String> nicks);

    boolean paintBackground(Graphics g, PaintConfig pc);

    boolean paintNick(Graphics g, PaintConfig pc);

    boolean paintOverNick(Graphics g, PaintConfig pc);

    boolean paintOverNickUnderIcons(Graphics g, PaintConfig pc);

    boolean paintOverAll(Graphics g, PaintConfig pc);

    boolean paintAfterNickIconsTwice();

    boolean drawDefaultNick();

    boolean drawDefaultBackground();

    /** One entry's place and state while it is painted; painters move drawX and r. */
    class PaintConfig {
        /** The nick. */
        public String realWord;
        /** The text shown: the nick and what follows it. */
        public String shownWord;
        public int drawX;
        /** The text's baseline. */
        public int drawY;
        public Rectangle r;
        public int lineHeight;
        public int actualXPos;
        /** The top of the row. */
        public int actualYPos;
        public String channelname;
        public Color background;
        public boolean isHovered;
        public boolean underlineOnHovered = true;
        public int screenWidth;
    }
}
