package unnamed;

import base.GroupChat;
import base.TextPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Hashtable;

/**
 * A piece of markup drawn outside a text panel, e.g. a smiley in the nick list: it is laid out in
 * a small text panel of its own, which is never shown, and painted where the owner asks.
 */
public class SmileyElement {
    private final TextPanel element;

    /**
     * @param observer told when the element's images arrive
     * @param params   "text": the markup; "width", "height" (Integer): the element's size
     */
    public SmileyElement(GroupChat chat, Component observer, Hashtable params) {
        int width = ((Integer) params.get("width")).intValue();
        int height = ((Integer) params.get("height")).intValue();
        element = new TextPanel(chat);
        element.setBackgroundColor(new Color(0, 0, 0, 0));
        element.inhalt.setRepaintComponent(observer);
        element.schieber.setVisible(false);
        element.setBounds(0, 0, width, height);
        element.inhalt.setBounds(0, 0, width, height);
        element.printReplace((String) params.get("text"), true);
    }

    /** The text panel the markup is laid out in. */
    public TextPanel getElement() {
        return element;
    }

    /**
     * Paints the element with its top left corner at (x, y), cut to width and height.
     *
     * @param observer the component the element is painted on
     * @param options  paint options; none are read
     */
    public void paint(Graphics g, int x, int y, int width, int height, Component observer, Object options) {
        if (element.inhalt.getWidth() != width || element.inhalt.getHeight() != height) {
            element.inhalt.setBounds(0, 0, width, height);
        }
        Graphics own = g.create(x, y, width, height);
        try {
            element.inhalt.paint(own);
        } finally {
            own.dispose();
        }
    }
}
