package unnamed;

import ani.Stage;
import ani.TextPanelSprite;

import java.awt.Graphics2D;
import java.awt.event.MouseEvent;

/**
 * Stands in a layout for a text panel sprite with its scrollbar: the box it is given goes to the
 * panel less the bar's width at the right, where this sprite draws and works the panel's own
 * scrollbar.
 */
public class ScrollWrapperSprite extends ScrollbarSprite {
    private static final int BAR_WIDTH = 14;

    private final TextPanelSprite inner;

    public ScrollWrapperSprite(String id, int width, int height, TextPanelSprite inner, Stage stage) {
        super(inner.getLayer(), stage, id, width, height, inner.getPanel().schieber);
        this.inner = inner;
        setDragging(true);
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        inner.setAlignmentPoint(getAlignmentPoint());
        inner.setAttachmentPoint(getAttachmentPoint());
        inner.setBounds(x, y, Math.max(0, width - BAR_WIDTH), height);
    }

    @Override
    public void paint(Graphics2D g) {
        if (isScrollable()) {
            Graphics2D own = (Graphics2D) g.create(getWidth() - BAR_WIDTH, 0, BAR_WIDTH, getHeight());
            paintBar(own, BAR_WIDTH, getHeight());
            own.dispose();
        }
    }

    /** Only the bar takes the mouse, and only when there is something to scroll. */
    @Override
    public boolean takesMouse(MouseEvent e, int x, int y) {
        return isScrollable() && x >= getWidth() - BAR_WIDTH;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        barMouse(e, e.getY(), getHeight());
    }
}
