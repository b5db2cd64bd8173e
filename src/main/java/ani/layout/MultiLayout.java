package ani.layout;

import ani.Sprite;

import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Places sprites (or nested layouts) in a group, one after another: each element takes a slot
 * along its orientation's axis and the whole extent across it. Constraints per element: an
 * {@link Orientation} (Vertical when none), {@link Insets} as margins inside the slot, an Integer
 * for the slot's size along the axis (margins included), "wN" for weight N of the space the fixed
 * slots leave, and "FIX_PREFERRED_SIZE" to keep the element's preferred size at the slot's top
 * left; without size or weight the slot is the preferred size plus the margins. "RELATIVE" is
 * accepted, as every position is relative to the group already. The frame starts at the group's
 * position and has the group's size. It runs when the group is resized, when the group lays out,
 * and before the stage paints whenever elements were added or removed.
 */
public class MultiLayout implements ComponentListener {
    private static class Element {
        Object item;
        Orientation orientation = Orientation.Vertical;
        Insets insets = new Insets(0, 0, 0, 0);
        Integer size;
        int weight;
        boolean fixPreferredSize;
    }

    private final List<Element> elements = new ArrayList<>();
    private boolean valid;
    private int laidOutWidth = -1, laidOutHeight = -1;

    public synchronized void add(Object item, Object[] constraints) {
        Element element = new Element();
        element.item = item;
        for (Object constraint : constraints) {
            if (constraint instanceof Orientation) {
                element.orientation = (Orientation) constraint;
            } else if (constraint instanceof Insets) {
                element.insets = (Insets) constraint;
            } else if (constraint instanceof Integer) {
                element.size = (Integer) constraint;
            } else if ("FIX_PREFERRED_SIZE".equals(constraint)) {
                element.fixPreferredSize = true;
            } else if (constraint instanceof String && ((String) constraint).matches("w\\d+")) {
                element.weight = Integer.parseInt(((String) constraint).substring(1));
            }
        }
        elements.add(element);
        valid = false;
    }

    public synchronized void removeAll() {
        elements.clear();
        valid = false;
    }

    /** Whether the elements stand as last laid out in this container. */
    public synchronized boolean isValid(Sprite container) {
        if (!valid || container.getWidth() != laidOutWidth || container.getHeight() != laidOutHeight) {
            return false;
        }
        for (Element element : elements) {
            if (element.item instanceof MultiLayout && !((MultiLayout) element.item).valid) {
                return false;
            }
        }
        return true;
    }

    /** Lays the elements out over the container's whole size. */
    public synchronized void layoutContainer(Sprite container) {
        laidOutWidth = container.getWidth();
        laidOutHeight = container.getHeight();
        layout(0, 0, laidOutWidth, laidOutHeight);
    }

    private void layout(double frameX, double frameY, double frameWidth, double frameHeight) {
        valid = true;
        double[] fixed = new double[2];
        int[] weights = new int[2];
        for (Element element : elements) {
            int axis = element.orientation.ordinal();
            if (element.weight > 0) {
                weights[axis] += element.weight;
            } else {
                fixed[axis] += slotSize(element);
            }
        }
        double[] leftOver = {Math.max(0, frameWidth - fixed[0]), Math.max(0, frameHeight - fixed[1])};
        double[] cursor = {frameX, frameY};
        for (Element element : elements) {
            int axis = element.orientation.ordinal();
            double size = element.weight > 0 ? leftOver[axis] * element.weight / weights[axis] : slotSize(element);
            double x = axis == 0 ? cursor[0] : frameX;
            double y = axis == 1 ? cursor[1] : frameY;
            double width = axis == 0 ? size : frameWidth;
            double height = axis == 1 ? size : frameHeight;
            cursor[axis] += size;
            Insets in = element.insets;
            x += in.left;
            y += in.top;
            width -= in.left + in.right;
            height -= in.top + in.bottom;
            if (element.item instanceof MultiLayout) {
                ((MultiLayout) element.item).layout(x, y, width, height);
            } else if (element.item instanceof Sprite) {
                Sprite sprite = (Sprite) element.item;
                if (element.fixPreferredSize) {
                    width = sprite.getPreferredWidth();
                    height = sprite.getPreferredHeight();
                }
                sprite.setBounds((int) Math.round(x), (int) Math.round(y),
                        (int) Math.round(x + width) - (int) Math.round(x), (int) Math.round(y + height) - (int) Math.round(y));
            }
        }
    }

    /** The slot size along the element's axis when it has no weight. */
    private static double slotSize(Element element) {
        if (element.size != null) {
            return element.size;
        }
        Insets in = element.insets;
        boolean horizontal = element.orientation == Orientation.Horizontal;
        int margins = horizontal ? in.left + in.right : in.top + in.bottom;
        if (element.item instanceof Sprite) {
            Sprite sprite = (Sprite) element.item;
            return margins + (horizontal ? sprite.getPreferredWidth() : sprite.getPreferredHeight());
        }
        return margins;
    }

    @Override
    public void componentResized(ComponentEvent e) {
        if (e.getSource() instanceof Sprite) {
            layoutContainer((Sprite) e.getSource());
        }
    }

    @Override
    public void componentMoved(ComponentEvent e) {
    }

    @Override
    public void componentShown(ComponentEvent e) {
    }

    @Override
    public void componentHidden(ComponentEvent e) {
    }
}
