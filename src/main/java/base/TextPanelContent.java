package base;

import unnamed.PaintTarget;
import unnamed.TimeUtils;

import javax.swing.JComponent;
import javax.swing.Timer;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The visible area of a text panel: it lays the text out, paints it with the running features and
 * hands mouse events to the features' interceptors before the links get them.
 * <p>
 * Each frame: the background; {@code paintOverlay} of the features that are no overlay, by rising
 * z; the text, with each inline feature's {@code paintFrame} at its line; {@code paintFrame} of
 * each detached feature; {@code paintOverlay} of the overlays. A feature whose paintFrame returns
 * true, or that throws, is removed and killed.
 */
public class TextPanelContent extends JComponent implements PaintTarget {
    private static final int FRAME_MILLIS = 40;
    private static final int IDLE_FRAMES = 25;

    private final TextPanel panel;
    private final Timer timer;
    private int idleTicks;
    private long pausedUntil;
    private Component repaintComponent = this;
    private List<Row> rows = new ArrayList<>();
    private int laidOutWidth = -1;
    private boolean scrollToEnd;
    private Placed hovered;

    private static class Placed {
        TextPanel.Piece piece;
        int x, y, width, height;
    }

    private static class Row {
        TextPanel.Line line;
        boolean first;
        int top, height, ascent, width;
        final List<Placed> items = new ArrayList<>();
    }

    TextPanelContent(TextPanel panel) {
        this.panel = panel;
        setOpaque(true);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        timer = new Timer(FRAME_MILLIS, e -> tick());
    }

    private void tick() {
        boolean active = false;
        synchronized (panel.features) {
            if (panel.features.isEmpty()) {
                timer.stop();
                return;
            }
            for (TimeUtils feature : panel.features) {
                active |= feature.isActive();
            }
        }
        if (System.currentTimeMillis() >= pausedUntil && (active || ++idleTicks % IDLE_FRAMES == 0)) {
            repaintComponent.repaint();
        }
    }

    void featuresChanged() {
        if (!timer.isRunning()) {
            timer.start();
        }
        repaint();
    }

    void contentChanged(boolean toEnd) {
        scrollToEnd |= toEnd || panel.schieber.isAtEnd();
        laidOutWidth = -1;
        layoutText();
        repaint();
    }

    @Override
    public boolean pausePainting(int millis) {
        pausedUntil = System.currentTimeMillis() + millis;
        return true;
    }

    @Override
    public void resumePainting() {
        pausedUntil = 0;
        repaintComponent.repaint();
    }

    public Component getRepaintComponent() {
        return repaintComponent;
    }

    public void setRepaintComponent(Component component) {
        this.repaintComponent = component == null ? this : component;
    }

    public Component getMouseCursorComponent() {
        return this;
    }

    @Override
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        boolean more = super.imageUpdate(img, flags, x, y, w, h);
        if (repaintComponent != this) {
            repaintComponent.repaint();
        }
        return more;
    }

    /** The height the text needs at the current width. */
    public int getContentHeight() {
        layoutText();
        return rows.isEmpty() ? 0 : rows.get(rows.size() - 1).top + rows.get(rows.size() - 1).height;
    }

    private void layoutText() {
        int width = getWidth();
        if (width <= 0 || width == laidOutWidth) {
            return;
        }
        laidOutWidth = width;
        List<Row> result = new ArrayList<>();
        int top = 0;
        synchronized (panel.lines) {
            for (TextPanel.Line line : panel.lines) {
                Row row = newRow(line, true, top);
                for (TextPanel.Piece piece : line.pieces) {
                    for (String token : tokens(piece)) {
                        Placed placed = place(piece, token);
                        if (row.width + placed.width > width - panel.getPaddingLeft() && !row.items.isEmpty()) {
                            top = finishRow(row, result, width);
                            row = newRow(line, false, top);
                            if (token.isBlank()) {
                                continue;
                            }
                        }
                        placed.x = panel.getPaddingLeft() + row.width;
                        row.width += placed.width;
                        row.items.add(placed);
                    }
                }
                top = finishRow(row, result, width);
            }
        }
        rows = result;
        int extent = getHeight();
        int max = Math.max(top, extent);
        int value = scrollToEnd ? max - extent : Math.min(panel.schieber.getValue(), max - extent);
        scrollToEnd = false;
        panel.schieber.setValues(value, extent, 0, max);
        panel.schieber.setBlockIncrement(Math.max(16, extent - 16));
    }

    private static Row newRow(TextPanel.Line line, boolean first, int top) {
        Row row = new Row();
        row.line = line;
        row.first = first;
        row.top = top;
        return row;
    }

    private List<String> tokens(TextPanel.Piece piece) {
        List<String> tokens = new ArrayList<>();
        if (piece.text == null || piece.link != null) {
            tokens.add(piece.text);
            return tokens;
        }
        int start = 0;
        for (int i = 1; i <= piece.text.length(); i++) {
            if (i == piece.text.length() || piece.text.charAt(i) == ' ') {
                tokens.add(piece.text.substring(start, i));
                start = i;
            }
        }
        return tokens;
    }

    private Placed place(TextPanel.Piece piece, String token) {
        Placed placed = new Placed();
        placed.piece = piece;
        if (piece.image != null) {
            placed.width = Math.max(0, piece.image.getWidth(this));
            placed.height = Math.max(0, piece.image.getHeight(this));
        } else {
            FontMetrics metrics = getFontMetrics(piece.font);
            placed.width = metrics.stringWidth(token);
            placed.height = metrics.getAscent();
            placed.y = metrics.getDescent();
            placed.piece = new TextPanel.Piece();
            placed.piece.text = token;
            placed.piece.font = piece.font;
            placed.piece.color = piece.color;
            placed.piece.link = piece.link;
        }
        return placed;
    }

    /** Sets the row's height and alignment; @return the top of the next row */
    private int finishRow(Row row, List<Row> result, int width) {
        int descent = 0;
        for (Placed placed : row.items) {
            row.ascent = Math.max(row.ascent, placed.height);
            descent = Math.max(descent, placed.piece.image == null ? placed.y : 0);
        }
        row.height = row.items.isEmpty() ? Math.round(row.line.emptyHeight * 1.3f) : row.ascent + descent + 2;
        int shift = row.line.align < 0 ? 0 : (width - 2 * panel.getPaddingLeft() - row.width) / (row.line.align == 0 ? 2 : 1);
        for (Placed placed : row.items) {
            placed.x += Math.max(0, shift);
            placed.y = row.top + row.ascent - placed.height;
        }
        result.add(row);
        return row.top + row.height;
    }

    @Override
    public void setBounds(int x, int y, int width, int height) {
        boolean resized = width != getWidth() || height != getHeight();
        super.setBounds(x, y, width, height);
        if (resized) {
            scrollToEnd |= panel.schieber.isAtEnd();
            laidOutWidth = -1;
            layoutText();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        layoutText();
        int width = getWidth();
        int height = getHeight();
        g.setColor(getBackground());
        g.fillRect(0, 0, width, height);
        List<TimeUtils> features;
        synchronized (panel.features) {
            features = new ArrayList<>(panel.features);
        }
        features.sort(Comparator.comparingInt(TimeUtils::getZIndex));
        List<TimeUtils> finished = new ArrayList<>();
        for (TimeUtils feature : features) {
            if (!feature.isOverlay()) {
                overlay(feature, g, width, height, finished);
            }
        }
        int scroll = panel.schieber.getValue();
        Graphics2D text = (Graphics2D) g.create();
        text.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (Row row : rows) {
            if (row.top - scroll > height || row.top + row.height - scroll < 0) {
                if (!row.first || row.line.inline.isEmpty()) {
                    continue;
                }
            }
            for (Placed placed : row.items) {
                paintPlaced(text, placed, scroll);
            }
            if (row.first) {
                for (TimeUtils feature : new ArrayList<>(row.line.inline)) {
                    frame(feature, g, panel.getPaddingLeft() + row.width, row.top - scroll, width, height, finished);
                }
            }
        }
        text.dispose();
        for (TimeUtils feature : features) {
            if (feature.isDetachedFromText()) {
                frame(feature, g, 0, 0, width, height, finished);
            }
        }
        for (TimeUtils feature : features) {
            if (feature.isOverlay()) {
                overlay(feature, g, width, height, finished);
            }
        }
        for (TimeUtils feature : finished) {
            panel.removeFeature(feature);
        }
    }

    private void paintPlaced(Graphics2D g, Placed placed, int scroll) {
        TextPanel.Piece piece = placed.piece;
        int y = placed.y - scroll;
        if (piece.image != null) {
            KImage image = placed == hovered && piece.hover != null ? piece.hover : piece.image;
            image.paint(g, placed.x, y, this);
        } else {
            g.setFont(piece.font);
            g.setColor(piece.color);
            g.drawString(piece.text, placed.x, y + placed.height);
            if (piece.link != null && placed == hovered) {
                g.drawLine(placed.x, y + placed.height + 1, placed.x + placed.width, y + placed.height + 1);
            }
        }
    }

    private void overlay(TimeUtils feature, Graphics g, int width, int height, List<TimeUtils> finished) {
        Graphics own = g.create();
        try {
            feature.paintOverlay(own, width, height, this);
        } catch (RuntimeException e) {
            GroupChat.debug(e);
            finished.add(feature);
        } finally {
            own.dispose();
        }
    }

    private void frame(TimeUtils feature, Graphics g, int x, int y, int width, int height, List<TimeUtils> finished) {
        Graphics own = g.create();
        try {
            if (feature.paintFrame(own, x, y, width, height, this)) {
                finished.add(feature);
            }
        } catch (RuntimeException e) {
            GroupChat.debug(e);
            finished.add(feature);
        } finally {
            own.dispose();
        }
    }

    private Placed itemAt(int x, int y) {
        for (Row row : rows) {
            for (Placed placed : row.items) {
                if (x >= placed.x && x < placed.x + placed.width && y >= placed.y && y < placed.y + Math.max(placed.height, row.height)) {
                    return placed;
                }
            }
        }
        return null;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        if (panel.getEventDelegator().delegate(e)) {
            return;
        }
        if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseEvent.BUTTON1) {
            Placed placed = itemAt(e.getX(), e.getY() + panel.schieber.getValue());
            if (placed != null && placed.piece.link != null && !placed.piece.link.isEmpty()) {
                panel.runCommand(placed.piece.link);
            }
        }
        super.processMouseEvent(e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        if (panel.getEventDelegator().delegate(e)) {
            return;
        }
        Placed placed = itemAt(e.getX(), e.getY() + panel.schieber.getValue());
        Placed linked = placed != null && (placed.piece.link != null || placed.piece.hover != null) ? placed : null;
        setCursor(Cursor.getPredefinedCursor(linked != null && linked.piece.link != null ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        if (linked != hovered) {
            hovered = linked;
            repaint();
        }
        super.processMouseMotionEvent(e);
    }

    @Override
    protected void processMouseWheelEvent(MouseWheelEvent e) {
        if (panel.getEventDelegator().delegate(e)) {
            return;
        }
        panel.schieber.setValue(panel.schieber.getValue() + e.getWheelRotation() * 3 * panel.schieber.getUnitIncrement());
    }
}
