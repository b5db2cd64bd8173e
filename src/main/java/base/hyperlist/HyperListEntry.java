package base.hyperlist;

import java.awt.Color;
import java.awt.Font;

/** One nick of the nick list, with its font, colour and icons. */
public class HyperListEntry {
    public final String nick;
    public Font font = new Font(Font.SANS_SERIF, Font.BOLD, 13);
    public Color color = new Color(30, 30, 120);
    public final IconList icons = new IconList();

    public HyperListEntry(String nick) {
        this.nick = nick;
    }
}
