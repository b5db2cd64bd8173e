package unnamed;

import base.GroupChat;
import base.GroupFrame;
import base.TextPanel;

import java.awt.Rectangle;

/**
 * Shows the info pop-up of the channel background items.
 */
public interface PostitHost {
    /**
     * Opens the pop-up for the item {@code id} with the info's markup, at the item's bounds in
     * the text panel.
     */
    void showStarInfo(GroupChat chat, GroupFrame frame, TextPanel tp, String id, StarInfo info, Rectangle bounds);

    /** Closes the pop-up when it shows this markup. */
    void hideStarInfo(String markup);

    /** Shows this markup in the pop-up where it was last opened. */
    void showMarkup(String markup);
}
