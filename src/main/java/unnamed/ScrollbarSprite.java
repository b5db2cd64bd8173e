package unnamed;

import ani.Sprite;
import ani.Stage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JScrollBar;

/**
 * Draws a scrollbar's track and thumb from its model and works it with the mouse: a press on the
 * track pages towards the press, the thumb can be dragged (when dragging is on), the wheel scrolls
 * by units. The stage repaints when the bar's value or range changes.
 */
public class ScrollbarSprite extends Sprite {
    private static final Color TRACK = new Color(232, 232, 232);
    private static final Color THUMB = new Color(170, 170, 170);
    private static final Color THUMB_ACTIVE = new Color(130, 130, 130);
    private static final int MIN_THUMB = 16;

    private final JScrollBar bar;
    private boolean horizontal;
    private boolean dragging;
    /** Where in the thumb the drag took it, or -1 when no drag runs. */
    private int dragOffset = -1;

    public ScrollbarSprite(int layer, Stage stage, String id, int width, int height, JScrollBar bar) {
        super(id, layer);
        this.bar = bar;
        setSize(width, height);
        bar.getModel().addChangeListener(e -> stage.requestRepaint());
    }

    public void setHorizontal(boolean horizontal) {
        this.horizontal = horizontal;
        repaint();
    }

    /** Whether the thumb can be dragged. */
    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public Component getScrollbarComponent() {
        return bar;
    }

    /** Whether the bar has anything to scroll. */
    protected boolean isScrollable() {
        return bar.getMaximum() - bar.getMinimum() > bar.getVisibleAmount();
    }

    /** The length of the track, the thumb's length and its start in the track. */
    private int[] thumb(int length) {
        int range = Math.max(1, bar.getMaximum() - bar.getMinimum());
        int extent = Math.min(range, bar.getVisibleAmount());
        int size = Math.max(MIN_THUMB, length * extent / range);
        int free = range - extent;
        int start = free <= 0 ? 0 : (int) ((long) (length - size) * (bar.getValue() - bar.getMinimum()) / free);
        return new int[] {size, Math.max(0, start)};
    }

    /** Draws the bar into the box of the given size at 0,0. */
    protected void paintBar(Graphics2D g, int width, int height) {
        Graphics2D own = (Graphics2D) g.create();
        own.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        own.setColor(TRACK);
        own.fillRoundRect(0, 0, width, height, 8, 8);
        if (isScrollable()) {
            int[] thumb = thumb(horizontal ? width : height);
            own.setColor(dragOffset >= 0 || isHovered() ? THUMB_ACTIVE : THUMB);
            if (horizontal) {
                own.fillRoundRect(thumb[1] + 1, 2, thumb[0] - 2, height - 4, 8, 8);
            } else {
                own.fillRoundRect(2, thumb[1] + 1, width - 4, thumb[0] - 2, 8, 8);
            }
        }
        own.dispose();
    }

    @Override
    public void paint(Graphics2D g) {
        paintBar(g, getWidth(), getHeight());
    }

    @Override
    public boolean isInteractive() {
        return true;
    }

    /** Works the bar for a mouse event at the point of a bar of that length. */
    protected void barMouse(MouseEvent e, int position, int length) {
        if (e instanceof MouseWheelEvent) {
            bar.setValue(bar.getValue() + ((MouseWheelEvent) e).getWheelRotation() * bar.getUnitIncrement());
            return;
        }
        int[] thumb = thumb(length);
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                if (dragging && position >= thumb[1] && position < thumb[1] + thumb[0]) {
                    dragOffset = position - thumb[1];
                } else {
                    int step = position < thumb[1] ? -bar.getBlockIncrement() : bar.getBlockIncrement();
                    bar.setValue(bar.getValue() + step);
                }
                break;
            case MouseEvent.MOUSE_DRAGGED:
                if (dragOffset >= 0 && length > thumb[0]) {
                    int free = bar.getMaximum() - bar.getMinimum() - bar.getVisibleAmount();
                    bar.setValue(bar.getMinimum() + (int) ((long) (position - dragOffset) * free / (length - thumb[0])));
                }
                break;
            case MouseEvent.MOUSE_RELEASED:
                dragOffset = -1;
                repaint();
                break;
            default:
                break;
        }
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        barMouse(e, horizontal ? e.getX() : e.getY(), horizontal ? getWidth() : getHeight());
    }
}
