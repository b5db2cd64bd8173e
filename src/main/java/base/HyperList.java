/*
 * Holds the channel's nick list as a panel that puts a HyperListContent in its centre, with the
 * GroupFrame that owns it. Nick lookups and row positions are passed on to that content, and the
 * channel name comes from the frame.
 */
package base;

import base.hyperlist.HyperListContent;
import base.hyperlist.HyperListEntry;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.List;

/**
 * The nick list of a channel window.
 */
public class HyperList extends JPanel {
    public final HyperListContent inhalt;
    private final GroupFrame groupFrame;

    public HyperList(GroupFrame groupFrame) {
        super(new BorderLayout());
        this.groupFrame = groupFrame;
        this.inhalt = new HyperListContent(this);
        add(inhalt, BorderLayout.CENTER);
        // The frame puts this panel at its east edge, where BorderLayout uses the preferred width
        // of 170 px.
        setPreferredSize(new Dimension(170, 300));
    }

    public GroupFrame getGroupFrame() {
        return groupFrame;
    }

    public String getChannelName() {
        // A null frame gives an empty channel name.
        return groupFrame == null ? "" : groupFrame.getChannelName();
    }

    public String[] getItems() {
        List<HyperListEntry> entries = inhalt.getEntries();
        String[] items = new String[entries.size()];
        for (int i = 0; i < items.length; i++) {
            // Items keep the order of the content's entries.
            items[i] = entries.get(i).nick;
        }
        return items;
    }

    public boolean isNickInChannel(String nick) {
        return inhalt.indexOf(nick) >= 0;
    }

    /** The top of the nick's row in the list less 2 px, or -1. */
    public int getYPosOnScreen(String nick) {
        // The content's relative y position is returned as it is, with no screen offset added
        // here.
        return inhalt.getRelativeYPos(nick);
    }
}
