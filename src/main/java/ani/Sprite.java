package ani;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Something drawn on a stage. Its position is relative to its group (the sprite named by its
 * group id, looked up when drawn) or, without a group, to the stage's top left: the parent box's
 * attachment point plus the position gives the point where the sprite's alignment point sits. A
 * sprite is drawn by layer over the whole stage, and only once it has a position; alpha, scale and
 * clip apply to its group's members as well. Its animation steps run one after another.
 */
public class Sprite {
    /** Stands in as the source of component events until they are retargeted to the sprite. */
    private static final Component EVENT_SOURCE = new Component() {
    };

    private final String id;
    private final int layer;
    private String groupId;
    Stage stage;
    /** The order in which it came onto the stage, for sprites of one layer. */
    long order;

    double x, y;
    float scaleX = 1f, scaleY = 1f, rotation = 0f, alpha = 255f;
    boolean positioned;
    Rectangle clip;
    private int width, height;
    private int preferredWidth = -1, preferredHeight = -1;
    private AlignmentPoint alignmentPoint = AlignmentPoint.CENTER;
    private AlignmentPoint attachmentPoint = AlignmentPoint.CENTER;

    private final LinkedList<AnimationStep> steps = new LinkedList<>();
    /** When the first queued step started or starts, in milliseconds of {@link Stage#now()}. */
    private long stepStart;

    private String clickFunction;
    private Cursor mouseCursor;
    private MouseListener mouseEventListener;
    private final List<ComponentListener> componentListeners = new ArrayList<>();
    private boolean generateComponentEvents;
    boolean hovered, pressed;

    public Sprite(String id, int layer) {
        this.id = id;
        this.layer = layer;
    }

    public String getID() {
        return id;
    }

    public int getLayer() {
        return layer;
    }

    public String getGroupID() {
        return groupId;
    }

    /** Puts the sprite into the group of that id; may be called before or after it is added. */
    public void setGroupID(String groupId) {
        this.groupId = groupId;
        repaint();
    }

    public Stage getStage() {
        return stage;
    }

    // ---- state ----

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        positioned = true;
        repaint();
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** Alpha 0 to 255. */
    public float getAlpha() {
        return alpha;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** A size of -1 keeps that side as it is. Fires componentResized when asked to. */
    public void setSize(int width, int height) {
        int newWidth = width < 0 ? getWidth() : width;
        int newHeight = height < 0 ? getHeight() : height;
        boolean changed = newWidth != this.width || newHeight != this.height;
        this.width = newWidth;
        this.height = newHeight;
        if (changed) {
            if (generateComponentEvents) {
                ComponentEvent event = new ComponentEvent(EVENT_SOURCE, ComponentEvent.COMPONENT_RESIZED);
                event.setSource(this);
                for (ComponentListener listener : new ArrayList<>(componentListeners)) {
                    listener.componentResized(event);
                }
            }
            repaint();
        }
    }

    public void setPreferredSize(int width, int height) {
        preferredWidth = width;
        preferredHeight = height;
    }

    /** The preferred size, or the size when none was given. */
    public int getPreferredWidth() {
        return preferredWidth < 0 ? getWidth() : preferredWidth;
    }

    public int getPreferredHeight() {
        return preferredHeight < 0 ? getHeight() : preferredHeight;
    }

    /**
     * Gives the sprite this box, measured from its group's position (the frame a layout uses): its
     * size, and the position that puts the box there.
     */
    public void setBounds(int x, int y, int width, int height) {
        setSize(width, height);
        Sprite parent = getParent();
        double refX = 0, refY = 0;
        if (parent != null) {
            refX = (attachmentPoint.fx - parent.alignmentPoint.fx) * parent.getWidth();
            refY = (attachmentPoint.fy - parent.alignmentPoint.fy) * parent.getHeight();
        }
        setPosition((int) Math.round(x - refX + alignmentPoint.fx * getWidth()),
                (int) Math.round(y - refY + alignmentPoint.fy * getHeight()));
    }

    public void setAlignmentPoint(AlignmentPoint alignmentPoint) {
        this.alignmentPoint = alignmentPoint;
        repaint();
    }

    public AlignmentPoint getAlignmentPoint() {
        return alignmentPoint;
    }

    public void setAttachmentPoint(AlignmentPoint attachmentPoint) {
        this.attachmentPoint = attachmentPoint;
        repaint();
    }

    public AlignmentPoint getAttachmentPoint() {
        return attachmentPoint;
    }

    /** Clips the sprite and its group's members to this box, from the sprite's top left. */
    public void setClip(Rectangle clip) {
        this.clip = clip == null ? null : new Rectangle(clip);
        repaint();
    }

    // ---- animation ----

    public void addAnimationStep(AnimationStep step) {
        synchronized (steps) {
            if (steps.isEmpty()) {
                stepStart = Stage.now();
            }
            steps.add(step);
        }
        if (stage != null) {
            stage.wake();
        }
    }

    /** Stops where the sprite is now and drops the steps still to run. */
    public void cancelAnimationSteps() {
        if (stage != null) {
            advance(Stage.now());
        }
        synchronized (steps) {
            steps.clear();
        }
    }

    /** True while steps are to run; the stage keeps repainting then. */
    public boolean isAnimating() {
        synchronized (steps) {
            return !steps.isEmpty();
        }
    }

    /** Runs the steps up to the time given; ended steps are reported to the stage. */
    void advance(long now) {
        while (true) {
            AnimationStep step;
            synchronized (steps) {
                if (steps.isEmpty()) {
                    return;
                }
                step = steps.getFirst();
            }
            if (!step.isBegun()) {
                step.begin(this);
            }
            long end = stepStart + step.getDuration();
            if (now < end) {
                step.apply(this, (now - stepStart) / (float) step.getDuration());
                return;
            }
            step.apply(this, 1f);
            synchronized (steps) {
                steps.remove(step);
                stepStart = end;
            }
            if (stage != null) {
                stage.stepEnded(this, step);
            }
            if (step.isRemoveAtEnd()) {
                return;
            }
        }
    }

    // ---- geometry ----

    /** The sprite named by the group id, or null. */
    public Sprite getParent() {
        return groupId == null || stage == null ? null : stage.getParentOf(this);
    }

    /** Maps the sprite's own coordinates (its position at 0,0) to its group's. */
    AffineTransform getLocalTransform() {
        Sprite parent = getParent();
        double refX = 0, refY = 0;
        if (parent != null) {
            refX = (attachmentPoint.fx - parent.alignmentPoint.fx) * parent.getWidth();
            refY = (attachmentPoint.fy - parent.alignmentPoint.fy) * parent.getHeight();
        }
        AffineTransform transform = AffineTransform.getTranslateInstance(refX + x, refY + y);
        transform.rotate(rotation);
        transform.scale(scaleX, scaleY);
        return transform;
    }

    /** Maps the sprite's own coordinates to the stage's, through its groups. */
    AffineTransform getStageTransform() {
        AffineTransform transform = getLocalTransform();
        Sprite parent = getParent();
        for (int depth = 0; parent != null && depth < Stage.MAX_DEPTH; depth++) {
            transform.preConcatenate(parent.getLocalTransform());
            parent = parent.getParent();
        }
        return transform;
    }

    /** The left of the sprite's box in its own coordinates. */
    double getBoxX() {
        return -alignmentPoint.fx * getWidth();
    }

    double getBoxY() {
        return -alignmentPoint.fy * getHeight();
    }

    /** The centre of the sprite's box on the stage. */
    public Point2D getCenterOnScreen() {
        return getStageTransform().transform(
                new Point2D.Double(getBoxX() + getWidth() / 2.0, getBoxY() + getHeight() / 2.0), null);
    }

    public void doLayout() {
    }

    // ---- painting ----

    /** Draws the sprite into its box, which starts at 0,0 of the graphics given. */
    public void paint(Graphics2D g) {
    }

    /** Asks the stage to paint again. */
    public void repaint() {
        if (stage != null) {
            stage.requestRepaint();
        }
    }

    public boolean isHovered() {
        return hovered;
    }

    public boolean isPressed() {
        return pressed;
    }

    // ---- mouse ----

    /** The action command a click on the sprite sends to the stage's action listeners. */
    public void setClickFunction(String clickFunction) {
        this.clickFunction = clickFunction;
    }

    public String getClickFunction() {
        return clickFunction;
    }

    public void setMouseCursor(Cursor mouseCursor) {
        this.mouseCursor = mouseCursor;
    }

    public Cursor getMouseCursor() {
        return mouseCursor;
    }

    /** Gets the mouse events on the sprite, with the sprite as their source. */
    public void setMouseEventListener(MouseListener mouseEventListener) {
        this.mouseEventListener = mouseEventListener;
    }

    /** Whether the sprite takes mouse events (and so covers what lies below it). */
    public boolean isInteractive() {
        return clickFunction != null || mouseEventListener != null;
    }

    /**
     * Whether the sprite takes this mouse event at this point of its box (and so covers what lies
     * below it there); by default where it takes the mouse at all. A sprite without click function
     * whose listener takes the wheel (a MouseWheelListener, as the converter's scroll area) takes
     * only wheel events.
     */
    public boolean takesMouse(MouseEvent e, int x, int y) {
        return isInteractive() && (clickFunction != null || !(mouseEventListener instanceof MouseWheelListener)
                || e instanceof MouseWheelEvent);
    }

    /**
     * Handles a mouse event on the sprite: its coordinates are in the sprite's box and its source
     * is the sprite. This hands it to the mouse event listener.
     */
    protected void processMouseEvent(MouseEvent e) {
        MouseListener listener = mouseEventListener;
        if (listener == null) {
            return;
        }
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                listener.mousePressed(e);
                break;
            case MouseEvent.MOUSE_RELEASED:
                listener.mouseReleased(e);
                break;
            case MouseEvent.MOUSE_CLICKED:
                listener.mouseClicked(e);
                break;
            case MouseEvent.MOUSE_ENTERED:
                listener.mouseEntered(e);
                break;
            case MouseEvent.MOUSE_EXITED:
                listener.mouseExited(e);
                break;
            case MouseEvent.MOUSE_WHEEL:
                if (listener instanceof MouseWheelListener) {
                    ((MouseWheelListener) listener).mouseWheelMoved((MouseWheelEvent) e);
                }
                break;
            default:
                break;
        }
    }

    // ---- component events ----

    public void addComponentListener(ComponentListener listener) {
        componentListeners.add(listener);
    }

    List<ComponentListener> getComponentListeners() {
        return componentListeners;
    }

    /** With true, a change of size fires componentResized to the component listeners. */
    public void setGenerateComponentEvents(boolean generateComponentEvents) {
        this.generateComponentEvents = generateComponentEvents;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
