/*
 * Keeps a list of sprites and paints them. Each paint runs the group layouts that changed,
 * advances every sprite's animation steps to the current millisecond, and calls the paint
 * listeners before and after drawing. It draws the positioned non-group sprites by layer and then
 * by order of adding, each with its transform, clip and alpha combined up its group chain. The
 * list of what was drawn is kept for the mouse: hit tests walk it from the top, hover and press
 * live in hoveredSprite and pressedSprite, and events are rebuilt in the sprite's box coordinates
 * before being handed on. Ended steps are queued during a paint and acted on only after drawing. A
 * Swing timer asks for repaints while anything moves.
 */
package ani;

import ani.handler.EventInterceptor;

import base.module.Server;
import unnamed.PaintTarget;

import javax.swing.Timer;
import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scene of sprites. It is a component of its own (as in the converter's window) or is painted
 * into another component's graphics (a stage feature in a text panel, which hands it the panel's
 * mouse events as an {@link EventInterceptor}). Each paint runs the layouts that changed, moves
 * every sprite's animation to the present, draws the positioned sprites by layer and then tells
 * the stop observers of the steps that ended. While anything moves a timer asks for repaints.
 * A click (press and release on one sprite) on a sprite with a click function sends that function
 * as the action command to the action listeners.
 */
public class Stage extends Component implements EventInterceptor, PaintTarget {
    /**
     * Bounds each walk up a group chain, so a chain of groups that leads back to itself stops
     * after 64 steps instead of looping.
     */
    static final int MAX_DEPTH = 64;
    /**
     * Timer period; 40 ms gives about 25 repaint requests a second.
     */
    private static final int FRAME_MILLIS = 40;

    private final Server server;
    private final int maxWidth, maxHeight;
    private int defaultWidth, defaultHeight;
    private final List<Sprite> sprites = new ArrayList<>();
    /**
     * Held back until addAllDelayedSprites; guarded by the lock of sprites.
     */
    private final List<Sprite> delayedSprites = new ArrayList<>();
    /**
     * The first sprite for each id, rebuilt by ids() when null; every change to the list sets it
     * to null.
     */
    private Map<String, Sprite> byId = new HashMap<>();
    /**
     * Grows with each add, so sprites of one layer paint in adding order; a sprite added again
     * gets a new, later order.
     */
    private long nextOrder;
    private final List<ActionListener> actionListeners = new ArrayList<>();
    private final List<PaintListener> paintListeners = new ArrayList<>();
    /**
     * Filled by stepEnded while sprites advance and emptied by flushEnded after drawing; both
     * lists are guarded by the lock of endedObservers.
     */
    private final List<Sprite> endedRemovals = new ArrayList<>();
    private final List<Runnable> endedObservers = new ArrayList<>();
    private final Timer timer;
    private Component repaintComponent;
    /**
     * The container the stage is painted into, set by setParent; used only by requestRepaint when
     * the stage is not displayable.
     */
    private Container parent;
    private int zIndex;
    private boolean scalingEnabled;
    private boolean clipOffscreenSprites;
    private boolean firstActionTargetOnly;
    private int clickDragTolerance = 5;
    /**
     * Wall-clock milliseconds (not the animation clock); 0 means not paused.
     */
    private long pausedUntil;
    private boolean disposed;

    /** What the last paint drew, top last, for the mouse. */
    private List<Drawn> drawn = new ArrayList<>();
    /**
     * pressedSprite is set on a press over a sprite and cleared on the release; while it is set
     * every mouse event is claimed.
     */
    private Sprite hoveredSprite, pressedSprite;
    /**
     * Stage point of the last press, measured against the release point for the click tolerance.
     */
    private Point2D pressPoint;

    /**
     * One entry per drawn sprite: transform maps the sprite's own coordinates into stage
     * coordinates (before the scaling of paint), clip is in the same stage coordinates, alpha is 0
     * to 1 and already multiplied up the group chain.
     */
    private static class Drawn {
        Sprite sprite;
        AffineTransform transform;
        Shape clip;
        float alpha;
    }

    /**
     * @param width the initial and default size
     * @param maxWidth the largest size the stage takes
     */
    public Stage(Server server, int width, int height, int maxWidth, int maxHeight) {
        this.server = server;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
        this.defaultWidth = width;
        this.defaultHeight = height;
        // Goes through the override below, so an initial size over the maximum is cut to it.
        setSize(width, height);
        // Makes the processMouse methods run even with no AWT mouse listener registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        // Created stopped; wake starts it.
        timer = new Timer(FRAME_MILLIS, e -> tick());
    }

    /** The clock of the animations, in milliseconds. */
    static long now() {
        // nanoTime is monotonic, so animations do not jump when the wall clock is set; only
        // differences between two calls mean anything.
        return System.nanoTime() / 1000000L;
    }

    public Server getServer() {
        return server;
    }

    // ---- sprites ----

    public void addSprite(Sprite sprite) {
        synchronized (sprites) {
            // Stage and order are set under the lock so a paint never sees the sprite without
            // them.
            sprite.stage = this;
            sprite.order = nextOrder++;
            sprites.add(sprite);
            byId = null;
        }
        // Steps queued before the sprite was added did not start the timer, since the sprite had
        // no stage then.
        wake();
        requestRepaint();
    }

    /** Queues the sprite for {@link #addAllDelayedSprites()}. */
    public void addSpriteDelayed(Sprite sprite) {
        synchronized (sprites) {
            delayedSprites.add(sprite);
        }
    }

    public void addAllDelayedSprites() {
        List<Sprite> queued;
        synchronized (sprites) {
            // Copies and clears under the lock, then adds outside it; sprites queued meanwhile
            // wait for the next call.
            queued = new ArrayList<>(delayedSprites);
            delayedSprites.clear();
        }
        for (Sprite sprite : queued) {
            addSprite(sprite);
        }
    }

    /** Adds an empty group of size 0. */
    public Sprite addGroup(String id) {
        return addGroup(id, null);
    }

    public Sprite addGroup(String id, String parentId) {
        GroupSprite group = new GroupSprite(id, parentId);
        addSprite(group);
        return group;
    }

    /** @return true when the sprite was on the stage */
    public boolean removeSprite(Sprite sprite) {
        boolean removed;
        synchronized (sprites) {
            // Sprite does not override equals, so this removes by identity. Members of a removed
            // group stay but are no longer drawn, as their group id finds no sprite.
            removed = sprites.remove(sprite);
            byId = null;
        }
        if (removed) {
            // Cleared so a later hover change forwards no exit event to a sprite that has left.
            if (sprite == hoveredSprite) {
                hoveredSprite = null;
            }
            requestRepaint();
        }
        return removed;
    }

    /** Removes the groups of that id with everything in them. */
    public void removeGroupRecursive(String id) {
        synchronized (sprites) {
            // Iterates a copy because removeSubtree changes the list; the contains check skips a
            // match that an earlier match already removed as its member.
            for (Sprite sprite : new ArrayList<>(sprites)) {
                if (id.equals(sprite.getID()) && sprites.contains(sprite)) {
                    removeSubtree(sprite);
                }
            }
        }
        requestRepaint();
    }

    private void removeSubtree(Sprite root) {
        // Members are found through the group-id lookup, so they must be collected before the root
        // leaves the list and the lookup stops finding it.
        List<Sprite> members = getMembers(root);
        sprites.remove(root);
        byId = null;
        if (root == hoveredSprite) {
            hoveredSprite = null;
        }
        for (Sprite member : members) {
            removeSubtree(member);
        }
    }

    /** The first sprite on the stage with that id, or null. */
    public Sprite getSprite(String id) {
        // Among sprites sharing an id, the earliest added wins, since ids() fills the map with
        // putIfAbsent in list order.
        return ids().get(id);
    }

    /** The sprites whose group is the one given. */
    List<Sprite> getMembers(Sprite group) {
        List<Sprite> members = new ArrayList<>();
        for (Sprite sprite : snapshot()) {
            // Calls getParent on every sprite, so this costs a full pass over the stage for each
            // group asked about.
            if (sprite != group && sprite.getParent() == group) {
                members.add(sprite);
            }
        }
        return members;
    }

    Sprite getParentOf(Sprite sprite) {
        // If the first sprite with the group id is the sprite itself, another sprite with that id
        // is sought instead, so a sprite is never its own parent; null when there is none.
        Sprite parent = ids().get(sprite.getGroupID());
        if (parent == sprite) {
            synchronized (sprites) {
                for (Sprite other : sprites) {
                    if (other != sprite && sprite.getGroupID().equals(other.getID())) {
                        return other;
                    }
                }
            }
            return null;
        }
        return parent;
    }

    private Map<String, Sprite> ids() {
        synchronized (sprites) {
            // The map is only ever replaced, never changed after it is built, so callers may read
            // the returned map outside the lock.
            if (byId == null) {
                byId = new HashMap<>();
                for (Sprite sprite : sprites) {
                    byId.putIfAbsent(sprite.getID(), sprite);
                }
            }
            return byId;
        }
    }

    private List<Sprite> snapshot() {
        synchronized (sprites) {
            // A copy lets callers iterate without holding the lock while sprites call back into
            // the stage.
            return new ArrayList<>(sprites);
        }
    }

    /** Called by a sprite when one of its steps has ended. */
    void stepEnded(Sprite sprite, AnimationStep step) {
        // Only records; the sprite stays on the stage until flushEnded, so this frame still draws
        // it at the step's end state.
        synchronized (endedObservers) {
            if (step.isRemoveAtEnd()) {
                endedRemovals.add(sprite);
            }
            AnimationStepStopObserver observer = step.getStopObserver();
            if (observer != null) {
                endedObservers.add(() -> observer.animationStopped(sprite));
            }
        }
    }

    // ---- layout ----

    /** Runs the layouts of all groups. */
    @Override
    public void doLayout() {
        for (Sprite sprite : snapshot()) {
            // Only groups with no parent, since GroupSprite.doLayout already recurses into nested
            // groups. A group whose group id names no sprite counts as top-level here.
            if (sprite instanceof GroupSprite && sprite.getParent() == null) {
                sprite.doLayout();
            }
        }
    }

    private void validateLayouts() {
        // Nested groups included, but each runs only its layouts that report themselves invalid.
        for (Sprite sprite : snapshot()) {
            if (sprite instanceof GroupSprite) {
                ((GroupSprite) sprite).validateLayouts();
            }
        }
    }

    // ---- painting ----

    @Override
    public void paint(Graphics g) {
        if (disposed) {
            return;
        }
        // Layouts run first so the sizes and positions they set are used by this frame's animation
        // and drawing.
        validateLayouts();
        long now = now();
        for (Sprite sprite : snapshot()) {
            sprite.advance(now);
        }
        int width = getWidth();
        int height = getHeight();
        List<PaintListener> listeners;
        synchronized (paintListeners) {
            listeners = new ArrayList<>(paintListeners);
        }
        for (PaintListener listener : listeners) {
            listener.beforePaint(g, width, height, this);
        }
        // A copy keeps the background colour and transforms off the caller's Graphics, which the
        // after-paint listeners receive as it was.
        Graphics2D g2 = (Graphics2D) g.create();
        if (isBackgroundSet()) {
            g2.setColor(getBackground());
            g2.fillRect(0, 0, width, height);
        }
        AffineTransform base = g2.getTransform();
        if (scalingEnabled && defaultWidth > 0 && defaultHeight > 0) {
            // Scales from the default size to the real one: default 400x300 drawn at 800x600 gives
            // factor 2, so a stage point 100,50 lands on pixel 200,100. stagePoint applies the
            // inverse to the mouse.
            base.scale(width / (double) defaultWidth, height / (double) defaultHeight);
        }
        List<Drawn> toDraw = collect(width, height);
        for (Drawn d : toDraw) {
            // A fresh copy per sprite keeps one sprite's clip, transform and composite from
            // reaching the next.
            Graphics2D sg = (Graphics2D) g2.create();
            sg.setTransform(base);
            // The clip is applied in stage coordinates, before the sprite's transform, because
            // d.clip was built in those coordinates.
            if (d.clip != null) {
                sg.clip(d.clip);
            }
            sg.transform(d.transform);
            // Moves 0,0 to the box's top left: a CENTER-aligned 100x40 sprite shifts by -50,-20.
            sg.translate(d.sprite.getBoxX(), d.sprite.getBoxY());
            // Alpha multiplies through groups: 128 inside a group at 128 gives about 0.502 × 0.502
            // ≈ 0.25.
            if (d.alpha < 1f) {
                sg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, d.alpha));
            }
            try {
                d.sprite.paint(sg);
            } finally {
                sg.dispose();
            }
        }
        g2.dispose();
        // Set after drawing so hit tests use exactly what this frame showed.
        drawn = toDraw;
        for (PaintListener listener : listeners) {
            listener.afterPaint(g, width, height, this);
        }
        // Last, so removals and stop observers happen after the frame that showed the step's end
        // state.
        flushEnded();
    }

    /** The positioned sprites in paint order, each with its transform, clip and alpha on the stage. */
    private List<Drawn> collect(int width, int height) {
        List<Sprite> all = snapshot();
        // List.sort is stable; lower layers come first and so lie below, which is why spriteAt
        // walks the list backwards.
        all.sort(Comparator.comparingInt(Sprite::getLayer).thenComparingLong(s -> s.order));
        List<Drawn> result = new ArrayList<>();
        Rectangle2D view = new Rectangle2D.Double(0, 0, width, height);
        for (Sprite sprite : all) {
            // Groups draw nothing; they only lend transform, clip and alpha to their members.
            if (sprite instanceof GroupSprite) {
                continue;
            }
            Drawn d = new Drawn();
            d.sprite = sprite;
            // Starts from the local transform and pre-concatenates each parent's local transform,
            // giving the same result as getStageTransform but with the hiding checks below.
            d.transform = sprite.getLocalTransform();
            d.alpha = sprite.alpha / 255f;
            // The clip starts in the group's coordinates; each step up moves it into the next
            // group's coordinates and intersects it with that group's own clip there.
            Area clip = clipArea(sprite);
            boolean shown = sprite.positioned;
            Sprite parent = sprite.getGroupID() == null ? null : sprite.getParent();
            // A group id that names no sprite on the stage hides the sprite.
            if (sprite.getGroupID() != null && parent == null) {
                shown = false;
            }
            // After MAX_DEPTH steps the walk stops and the sprite is drawn with the transform
            // gathered so far.
            for (int depth = 0; shown && parent != null && depth < MAX_DEPTH; depth++) {
                // An unpositioned group hides all its members, however deep.
                if (!parent.positioned) {
                    shown = false;
                    break;
                }
                AffineTransform parentTransform = parent.getLocalTransform();
                d.transform.preConcatenate(parentTransform);
                if (clip != null) {
                    clip.transform(parentTransform);
                }
                Area parentClip = clipArea(parent);
                if (parentClip != null) {
                    if (clip == null) {
                        clip = parentClip;
                    } else {
                        clip.intersect(parentClip);
                    }
                }
                d.alpha *= parent.alpha / 255f;
                Sprite next = parent.getGroupID() == null ? null : parent.getParent();
                if (parent.getGroupID() != null && next == null) {
                    shown = false;
                }
                parent = next;
            }
            if (!shown) {
                continue;
            }
            d.clip = clip;
            // Sprites of zero width or height are always kept; others are dropped when their
            // transformed box misses the rectangle 0,0,width,height.
            if (clipOffscreenSprites && sprite.getWidth() > 0 && sprite.getHeight() > 0) {
                Shape box = d.transform.createTransformedShape(new Rectangle2D.Double(
                        sprite.getBoxX(), sprite.getBoxY(), sprite.getWidth(), sprite.getHeight()));
                if (!box.intersects(view)) {
                    continue;
                }
            }
            result.add(d);
        }
        return result;
    }

    /** The sprite's own clip in its group's coordinates, or null. */
    private static Area clipArea(Sprite sprite) {
        Rectangle clip = sprite.clip;
        if (clip == null) {
            return null;
        }
        // The clip is measured from the box's top left: a CENTER-aligned 100x40 sprite with clip
        // 10,0,50,40 gets the rectangle from -40,-20 in its own coordinates, then the local
        // transform moves it into the group's.
        Area area = new Area(new Rectangle2D.Double(sprite.getBoxX() + clip.x, sprite.getBoxY() + clip.y, clip.width, clip.height));
        area.transform(sprite.getLocalTransform());
        return area;
    }

    private void flushEnded() {
        List<Sprite> removals;
        List<Runnable> observers;
        synchronized (endedObservers) {
            // Both lists are taken under the lock and acted on outside it, so observers may queue
            // steps on the stage without holding it.
            removals = new ArrayList<>(endedRemovals);
            observers = new ArrayList<>(endedObservers);
            endedRemovals.clear();
            endedObservers.clear();
        }
        if (!removals.isEmpty()) {
            synchronized (sprites) {
                for (Sprite sprite : removals) {
                    // The sprite may already be gone, for example with a group removed just
                    // before; removeSubtree takes its members too.
                    if (sprites.contains(sprite)) {
                        removeSubtree(sprite);
                    }
                }
            }
        }
        // Run after the removals, so an observer finds a removing step's sprite already off the
        // stage.
        for (Runnable observer : observers) {
            observer.run();
        }
    }

    /**
     * Repaints the repaint component if one is set, else the stage, or the container it plays in
     * when the stage is painted into that container rather than shown itself.
     */
    public void requestRepaint() {
        Component component = repaintComponent;
        if (component != null) {
            component.repaint();
        } else if (!isDisplayable() && parent != null) {
            parent.repaint();
        } else {
            repaint();
        }
    }

    /** Starts the frame timer, which runs while anything moves. */
    void wake() {
        // After dispose the timer is never started again.
        if (!disposed && !timer.isRunning()) {
            timer.start();
        }
    }

    private boolean isMoving() {
        synchronized (paintListeners) {
            // Any registered paint listener counts as moving, so the timer runs for as long as one
            // is registered.
            if (!paintListeners.isEmpty()) {
                return true;
            }
        }
        for (Sprite sprite : snapshot()) {
            if (sprite.isAnimating()) {
                return true;
            }
        }
        return false;
    }

    private void tick() {
        // The timer stops itself once nothing moves; wake restarts it.
        if (disposed || !isMoving()) {
            timer.stop();
            return;
        }
        // While paused the timer keeps ticking but asks for no repaint; other repaint requests
        // still go through.
        if (System.currentTimeMillis() >= pausedUntil) {
            requestRepaint();
        }
    }

    @Override
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
        // Repaints for each new frame or piece of a loading image; returning false once the image
        // is complete or failed asks for no more updates.
        if ((infoflags & (FRAMEBITS | ALLBITS | SOMEBITS)) != 0) {
            requestRepaint();
        }
        return (infoflags & (ALLBITS | ABORT | ERROR)) == 0;
    }

    @Override
    public boolean pausePainting(int millis) {
        // For example 500 stops the timer's repaints for the next 500 ms of wall-clock time;
        // resumePainting ends the pause at once.
        pausedUntil = System.currentTimeMillis() + millis;
        return true;
    }

    @Override
    public void resumePainting() {
        pausedUntil = 0;
        requestRepaint();
    }

    public void addPaintListener(PaintListener listener) {
        synchronized (paintListeners) {
            paintListeners.add(listener);
        }
        wake();
    }

    /** The component repainted in the stage's place (the text panel a stage is painted into), or null. */
    public void setRepaintComponent(Component repaintComponent) {
        this.repaintComponent = repaintComponent;
    }

    /** The container the stage plays in. */
    public void setParent(Container parent) {
        this.parent = parent;
    }

    @Override
    public void setSize(int width, int height) {
        // Each side is capped separately: with maxWidth 800, a width of 1000 becomes 800.
        super.setSize(Math.min(width, maxWidth), Math.min(height, maxHeight));
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, Math.min(width, maxWidth), Math.min(height, maxHeight));
    }

    public void setDefaultSize(int width, int height) {
        // Read by the scaling in paint and in stagePoint.
        defaultWidth = width;
        defaultHeight = height;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }

    /** With true, the sprites are drawn scaled from the default size to the stage's size. */
    public void setScalingEnabled(boolean scalingEnabled) {
        this.scalingEnabled = scalingEnabled;
    }

    /** With true, sprites wholly outside the stage are not drawn. */
    public void setClipOffscreenSpritesEnabled(boolean clipOffscreenSprites) {
        this.clipOffscreenSprites = clipOffscreenSprites;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    @Override
    public int getZIndex() {
        return zIndex;
    }

    /** Stops the animations and the timer. */
    public void kill() {
        // cancelAnimationSteps advances each sprite to now before dropping its steps, so sprites
        // stay where they are; steps that end in that advance are acted on at the next paint.
        timer.stop();
        for (Sprite sprite : snapshot()) {
            sprite.cancelAnimationSteps();
        }
    }

    /** Ends the stage: nothing is drawn or moved from now on. */
    public void dispose() {
        if (disposed) {
            return;
        }
        kill();
        // From here paint, wake, shouldDispatchEvent and handleMouse return at once.
        disposed = true;
        synchronized (sprites) {
            sprites.clear();
            delayedSprites.clear();
            byId = null;
        }
        synchronized (paintListeners) {
            paintListeners.clear();
        }
        actionListeners.clear();
        drawn = new ArrayList<>();
        hoveredSprite = null;
        pressedSprite = null;
    }

    // ---- mouse and actions ----

    public void addActionListener(ActionListener listener) {
        synchronized (actionListeners) {
            actionListeners.add(listener);
        }
    }

    /** With true, an action goes to the first action listener only. */
    public void setFirstActionTargetOnly(boolean firstActionTargetOnly) {
        this.firstActionTargetOnly = firstActionTargetOnly;
    }

    /** How far (pixels) the mouse may move between press and release for a click. */
    public void setMouseClickDragTolerance(int pixels) {
        this.clickDragTolerance = pixels;
    }

    private void fireAction(String command) {
        List<ActionListener> listeners;
        synchronized (actionListeners) {
            listeners = new ArrayList<>(actionListeners);
        }
        // The stage is the source and the sprite's click function the command.
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command);
        for (ActionListener listener : listeners) {
            listener.actionPerformed(event);
            if (firstActionTargetOnly) {
                break;
            }
        }
    }

    /** The topmost drawn sprite that takes the mouse at this stage point, or null. */
    private Sprite spriteAt(Point2D point, MouseEvent e) {
        // Read once, since a paint may replace the list meanwhile.
        List<Drawn> last = drawn;
        for (int i = last.size() - 1; i >= 0; i--) {
            Drawn d = last.get(i);
            // Fully transparent sprites, sprites that take no mouse, and points outside a sprite's
            // clip let the search go on to lower sprites.
            if (d.alpha <= 0f || !d.sprite.isInteractive() || (d.clip != null && !d.clip.contains(point))) {
                continue;
            }
            Point2D local = toLocal(d, point);
            // The box is half-open: a width of 100 accepts local x from 0 up to but not including
            // 100.
            if (local != null && local.getX() >= 0 && local.getY() >= 0
                    && local.getX() < d.sprite.getWidth() && local.getY() < d.sprite.getHeight()
                    && d.sprite.takesMouse(e, (int) Math.floor(local.getX()), (int) Math.floor(local.getY()))) {
                return d.sprite;
            }
        }
        return null;
    }

    /** The point in the sprite's box as last drawn, or null. */
    private static Point2D toLocal(Drawn d, Point2D point) {
        try {
            // A transform with a zero scale has no inverse; null then counts as no hit.
            Point2D local = d.transform.inverseTransform(point, null);
            return new Point2D.Double(local.getX() - d.sprite.getBoxX(), local.getY() - d.sprite.getBoxY());
        } catch (NoninvertibleTransformException e) {
            return null;
        }
    }

    private Point2D stagePoint(MouseEvent e) {
        double x = e.getX(), y = e.getY();
        // The inverse of the scaling in paint: default width 400 on a stage 800 wide turns mouse x
        // 300 into stage x 150. Zero sizes skip it.
        if (scalingEnabled && defaultWidth > 0 && defaultHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            x = x * defaultWidth / getWidth();
            y = y * defaultHeight / getHeight();
        }
        return new Point2D.Double(x, y);
    }

    private Drawn drawnOf(Sprite sprite) {
        for (Drawn d : drawn) {
            if (d.sprite == sprite) {
                return d;
            }
        }
        // Null when the last paint did not draw the sprite; forward then keeps the event's own
        // coordinates.
        return null;
    }

    /**
     * Claims the mouse events over a sprite that takes the mouse, and those of a press on one until
     * it is released. A move off the sprites ends the hover here and leaves the event to others.
     */
    @Override
    public boolean shouldDispatchEvent(AWTEvent event) {
        if (disposed || !(event instanceof MouseEvent)) {
            return false;
        }
        MouseEvent e = (MouseEvent) event;
        // While a press lasts every event is claimed, so drags and the release reach the pressed
        // sprite even off it.
        if (pressedSprite != null) {
            return true;
        }
        if (spriteAt(stagePoint(e), e) != null) {
            return true;
        }
        // handleMouse will not see this event, so the hover ends here with an exit event to the
        // old sprite.
        if (hoveredSprite != null) {
            setHovered(null, e);
        }
        return false;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        // Handled before super, so registered AWT listeners still get the event afterwards.
        handleMouse(e);
        super.processMouseEvent(e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        handleMouse(e);
        super.processMouseMotionEvent(e);
    }

    @Override
    protected void processMouseWheelEvent(MouseWheelEvent e) {
        handleMouse(e);
        super.processMouseWheelEvent(e);
    }

    private void handleMouse(MouseEvent e) {
        if (disposed) {
            return;
        }
        Point2D point = stagePoint(e);
        // Computed for every event from the last paint's list.
        Sprite hit = spriteAt(point, e);
        switch (e.getID()) {
            case MouseEvent.MOUSE_MOVED:
            case MouseEvent.MOUSE_ENTERED:
                setHovered(hit, e);
                // An entered event only updates the hover, as setHovered already forwards its own
                // entered event.
                if (hit != null && e.getID() == MouseEvent.MOUSE_MOVED) {
                    forward(hit, e, point);
                }
                break;
            case MouseEvent.MOUSE_EXITED:
                setHovered(null, e);
                break;
            case MouseEvent.MOUSE_DRAGGED:
                // Drags go only to the pressed sprite, even off it, and the hover stays as it was
                // until the release.
                if (pressedSprite != null) {
                    forward(pressedSprite, e, point);
                }
                break;
            case MouseEvent.MOUSE_PRESSED:
                setHovered(hit, e);
                if (hit != null) {
                    pressedSprite = hit;
                    pressPoint = point;
                    hit.pressed = true;
                    hit.repaint();
                    forward(hit, e, point);
                }
                break;
            case MouseEvent.MOUSE_RELEASED:
                Sprite pressed = pressedSprite;
                // Cleared before forwarding, so shouldDispatchEvent stops claiming events once the
                // release is handled.
                pressedSprite = null;
                if (pressed != null) {
                    pressed.pressed = false;
                    pressed.repaint();
                    forward(pressed, e, point);
                    // Press at 10,10 and release at 13,14 is 5 pixels apart, a click with the
                    // default tolerance of 5; a release over another sprite is never a click.
                    if (hit == pressed && pressPoint.distance(point) <= clickDragTolerance
                            && pressed.getClickFunction() != null) {
                        fireAction(pressed.getClickFunction());
                    }
                }
                // Catches up the hover that stood still during the drag.
                setHovered(hit, e);
                break;
            case MouseEvent.MOUSE_CLICKED:
            // The AWT clicked event is only forwarded; actions come from the press and release
            // above.
            case MouseEvent.MOUSE_WHEEL:
                if (hit != null) {
                    forward(hit, e, point);
                }
                break;
            default:
                break;
        }
    }

    private void setHovered(Sprite sprite, MouseEvent e) {
        Sprite old = hoveredSprite;
        if (old == sprite) {
            return;
        }
        hoveredSprite = sprite;
        if (old != null) {
            old.hovered = false;
            // The old sprite gets its exit before the new one gets its entry.
            forward(old, retyped(e, MouseEvent.MOUSE_EXITED), stagePoint(e));
            old.repaint();
        }
        if (sprite != null) {
            sprite.hovered = true;
            forward(sprite, retyped(e, MouseEvent.MOUSE_ENTERED), stagePoint(e));
            sprite.repaint();
        }
        // The cursor goes to the repaint component when one is set, as the stage itself is then
        // not on screen.
        Cursor cursor = sprite != null && sprite.getMouseCursor() != null ? sprite.getMouseCursor() : Cursor.getDefaultCursor();
        (repaintComponent != null ? repaintComponent : this).setCursor(cursor);
    }

    /**
     * Keeps the component coordinates; forward converts them to the sprite's box.
     */
    private static MouseEvent retyped(MouseEvent e, int id) {
        return new MouseEvent(e.getComponent(), id, e.getWhen(), e.getModifiersEx(), e.getX(), e.getY(),
                e.getClickCount(), false, e.getButton());
    }

    /** Hands the event to the sprite in its box's coordinates, with the sprite as source. */
    private void forward(Sprite sprite, MouseEvent e, Point2D point) {
        Drawn d = drawnOf(sprite);
        Point2D local = d == null ? null : toLocal(d, point);
        // Coordinates are floored: 12.7 becomes 12 and -0.3 becomes -1.
        int x = local == null ? e.getX() : (int) Math.floor(local.getX());
        int y = local == null ? e.getY() : (int) Math.floor(local.getY());
        MouseEvent event;
        // Wheel events are rebuilt as wheel events, so a MouseWheelListener still gets the scroll
        // type, amount and rotation.
        if (e instanceof MouseWheelEvent) {
            MouseWheelEvent w = (MouseWheelEvent) e;
            event = new MouseWheelEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiersEx(), x, y,
                    e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), false, w.getScrollType(),
                    w.getScrollAmount(), w.getWheelRotation(), w.getPreciseWheelRotation());
        } else {
            event = new MouseEvent(e.getComponent(), e.getID(), e.getWhen(), e.getModifiersEx(), x, y,
                    e.getXOnScreen(), e.getYOnScreen(), e.getClickCount(), false, e.getButton());
        }
        // The constructor needs a Component source, so the sprite is set as source afterwards.
        event.setSource(sprite);
        sprite.processMouseEvent(event);
    }
}
