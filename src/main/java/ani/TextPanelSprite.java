package ani;

import base.GroupChat;
import base.TextPanel;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * A sprite showing a text panel: the panel is drawn into the stage at the sprite's box and gets
 * the mouse events on it, so its links, buttons and boxes work as in a window. The panel draws no
 * background colour of its own here; its {@code {bgImageBox}} does. It takes the mouse only where
 * its panel has something to click.
 */
public class TextPanelSprite extends Sprite {
    private final TextPanel panel;
    private boolean autoAdjustHeight;

    /**
     * @param scrollbarInside whether the panel shows its scrollbar itself (else a
     *        ScrollWrapperSprite may draw it)
     * @param padding, maxTextWidth and the last flag are taken as the callers pass them; the panel
     *        keeps its own padding
     */
    public TextPanelSprite(int layer, GroupChat chat, String id, int width, int height, boolean scrollbarInside,
            int padding, int maxTextWidth, boolean unused) {
        super(id, layer);
        panel = new TextPanel(chat);
        if (!scrollbarInside) {
            panel.remove(panel.schieber);
        }
        panel.inhalt.setBackgroundFilled(false);
        panel.inhalt.setDoubleBuffered(false);
        setSize(width, height);
    }

    public TextPanel getPanel() {
        return panel;
    }

    /** With true the sprite is as high as the panel's text. */
    public void setAutoAdjustHeight(boolean autoAdjustHeight) {
        this.autoAdjustHeight = autoAdjustHeight;
        repaint();
    }

    @Override
    public int getHeight() {
        return autoAdjustHeight ? panel.inhalt.getContentHeight() : super.getHeight();
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        fitPanel();
    }

    private void fitPanel() {
        if (panel.getWidth() != getWidth() || panel.getHeight() != getHeight()) {
            panel.setSize(getWidth(), getHeight());
            panel.doLayout();
        }
    }

    @Override
    public void paint(Graphics2D g) {
        if (stage != null && panel.inhalt.getRepaintComponent() != stage) {
            panel.inhalt.setRepaintComponent(stage);
        }
        fitPanel();
        Graphics2D own = (Graphics2D) g.create(0, 0, getWidth(), getHeight());
        try {
            panel.inhalt.paint(own);
        } finally {
            own.dispose();
        }
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    @Override
    public boolean takesMouse(MouseEvent e, int x, int y) {
        return panel.inhalt.isActiveAt(x, y) || e instanceof MouseWheelEvent;
    }

    /** Hands the event on to the panel, and the panel's cursor to the stage. */
    @Override
    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        MouseEvent inner;
        if (e instanceof MouseWheelEvent) {
            MouseWheelEvent w = (MouseWheelEvent) e;
            inner = new MouseWheelEvent(panel.inhalt, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(),
                    e.getClickCount(), false, w.getScrollType(), w.getScrollAmount(), w.getWheelRotation());
        } else {
            inner = new MouseEvent(panel.inhalt, e.getID(), e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(),
                    e.getClickCount(), false, e.getButton());
        }
        panel.inhalt.dispatchEvent(inner);
        if (stage != null && e.getID() != MouseEvent.MOUSE_EXITED) {
            stage.setCursor(panel.inhalt.getCursor());
        }
    }
}
