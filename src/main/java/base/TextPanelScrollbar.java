package base;

import javax.swing.JScrollBar;

/**
 * The text panel's scrollbar. It counts in pixels of the panel's content.
 */
public class TextPanelScrollbar extends JScrollBar {
    public TextPanelScrollbar() {
        super(VERTICAL, 0, 0, 0, 0);
        setUnitIncrement(16);
    }

    public boolean isAtEnd() {
        return getValue() + getVisibleAmount() >= getMaximum();
    }
}
