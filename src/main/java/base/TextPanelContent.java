/*
 * Lays the panel's lines out into rows of placed pieces, paints them together with the panel's
 * running features, and turns mouse input into hover state and commands. layoutText is the hub: it
 * rebuilds rows and boxes only when the width changed or when contentChanged or setBounds reset
 * laidOutWidth, and then sets the scrollbar's values. Painting and hit testing both read what it
 * leaves behind, and paintComponent calls it first. Rows hold unscrolled content coordinates, so
 * painting subtracts the scrollbar value and mouse handling adds it. A Swing timer repaints while
 * features exist and stops itself once there are none.
 */
package base;

import unnamed.PaintTarget;
import unnamed.TimeUtils;

import javax.swing.JComponent;
import javax.swing.Timer;
import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.ImageObserver;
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
    /**
     * Timer period: 40 ms gives 25 ticks a second.
     */
    private static final int FRAME_MILLIS = 40;
    /**
     * While no feature is active, only every 25th tick repaints, so an idle panel still repaints
     * once a second (25 × 40 ms).
     */
    private static final int IDLE_FRAMES = 25;

    private final TextPanel panel;
    private final Timer timer;
    private int idleTicks;
    /**
     * Wall-clock millis before which tick does not repaint; 0 means not paused.
     */
    private long pausedUntil;
    /**
     * Target of the repaints from tick, resumePainting, imageUpdate and repaint; the setter maps
     * null back to this.
     */
    private Component repaintComponent = this;
    /**
     * Rows in layout order, replaced as a whole by layoutText and read by painting and hit
     * testing.
     */
    private List<Row> rows = new ArrayList<>();
    /**
     * -1 forces the next layoutText to run even at an unchanged width.
     */
    private int laidOutWidth = -1;
    /**
     * A pending request to scroll to the bottom; the next layout that actually runs consumes it.
     */
    private boolean scrollToEnd;
    /**
     * The placed piece under the mouse, set only when it has a command or a hover image.
     */
    private Placed hovered;
    /**
     * Boxes opened by a laid-out piece, with top and bottom in content pixels.
     */
    private List<TextPanel.Box> boxes = new ArrayList<>();
    private TextPanel.Box hoveredBox;
    private boolean backgroundFilled = true;

    /**
     * One piece or token at content coordinates; between place and finishRow, y holds the font
     * descent, and afterwards the item's top.
     */
    private static class Placed {
        TextPanel.Piece piece;
        int x, y, width, height;
    }

    /**
     * One visual row; first is set only on the row that starts a Line, not on rows produced by
     * wrapping.
     */
    private static class Row {
        TextPanel.Line line;
        boolean first;
        int top, height, ascent, width;
        final List<Placed> items = new ArrayList<>();
    }

    TextPanelContent(TextPanel panel) {
        this.panel = panel;
        setOpaque(true);
        // Enabling these masks makes the process* overrides receive mouse events even when no
        // listener is registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        // Created stopped; featuresChanged starts it.
        timer = new Timer(FRAME_MILLIS, e -> tick());
    }

    private void tick() {
        boolean active = false;
        // Takes the same lock that paintComponent uses to copy panel.features.
        synchronized (panel.features) {
            if (panel.features.isEmpty()) {
                timer.stop();
                return;
            }
            for (TimeUtils feature : panel.features) {
                active |= feature.isActive();
            }
        }
        // Because of the short-circuit, idleTicks only counts ticks that are neither paused nor
        // active; e.g. on the 25th such tick 25 % 25 == 0 and a repaint happens.
        if (System.currentTimeMillis() >= pausedUntil && (active || ++idleTicks % IDLE_FRAMES == 0)) {
            repaintComponent.repaint();
        }
    }

    /**
     * Restarts the timer after tick stopped it for an empty feature list.
     */
    void featuresChanged() {
        if (!timer.isRunning()) {
            timer.start();
        }
        repaint();
    }

    void contentChanged(boolean toEnd) {
        // Follows the end when the caller asks or when the view is already at the end, so new
        // lines stay visible; |= keeps a pending request alive.
        scrollToEnd |= toEnd || panel.schieber.isAtEnd();
        // Forces a relayout even though the width is unchanged.
        laidOutWidth = -1;
        layoutText();
        repaint();
    }

    @Override
    public boolean pausePainting(int millis) {
        // Only tick honours the pause; direct repaint calls still paint.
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
        // super drives the repaint of this component as an image loads; when the panel is drawn
        // elsewhere, repaintComponent has to be told as well.
        boolean more = super.imageUpdate(img, flags, x, y, w, h);
        if (repaintComponent != this) {
            repaintComponent.repaint();
        }
        return more;
    }

    /** The height the text needs at the current width. */
    public int getContentHeight() {
        // Lays out first so the height matches the current width; the bottom of the last row is
        // taken as the end.
        layoutText();
        return rows.isEmpty() ? 0 : rows.get(rows.size() - 1).top + rows.get(rows.size() - 1).height;
    }

    private void layoutText() {
        int width = getWidth();
        // A zero width before the component is sized gives no layout; an unchanged width keeps the
        // cached rows.
        if (width <= 0 || width == laidOutWidth) {
            return;
        }
        laidOutWidth = width;
        List<Row> result = new ArrayList<>();
        int top = 0;
        synchronized (panel.lines) {
            for (TextPanel.Line line : panel.lines) {
                // Each line starts where the previous one ended; the padding is taken off both
                // sides, e.g. width 400 with padding 10 leaves 380 px from x 10 to 390.
                top = layoutLine(line, panel.getPaddingLeft(), width - panel.getPaddingLeft(), top, result);
            }
        }
        // A piece that opens a box sets the box's top to its row and its bottom, provisionally, to
        // the end of all content; its closing piece later moves the bottom to the end of its own
        // row. A box that is never closed therefore reaches the end, and only opening pieces put a
        // box into the list.
        List<TextPanel.Box> found = new ArrayList<>();
        for (Row row : result) {
            for (Placed placed : row.items) {
                TextPanel.Box box = placed.piece.box;
                if (box != null && !placed.piece.boxEnd) {
                    box.top = row.top;
                    box.bottom = top;
                    found.add(box);
                } else if (box != null) {
                    box.bottom = row.top + row.height;
                }
            }
        }
        boxes = found;
        rows = result;
        int extent = getHeight();
        // The range is at least one view high, so short text scrolls nowhere; e.g. content 1000
        // and view 300 give an end value of 700, while content 200 gives max 300 and value 0.
        int max = Math.max(top, extent);
        // Without a scroll request the old position is kept, clamped to the new end.
        int value = scrollToEnd ? max - extent : Math.min(panel.schieber.getValue(), max - extent);
        scrollToEnd = false;
        panel.schieber.setValues(value, extent, 0, max);
        // A page step keeps 16 px of overlap and is never less than 16 px.
        panel.schieber.setBlockIncrement(Math.max(16, extent - 16));
    }

    private static Row newRow(TextPanel.Line line, boolean first, int top) {
        Row row = new Row();
        row.line = line;
        row.first = first;
        row.top = top;
        return row;
    }

    /**
     * Cuts plain text in front of each space, so every token after the first starts with its
     * space: "a bc d" gives "a", " bc", " d". Links and pieces without text stay one token
     * (possibly null), and empty text yields no tokens, so nothing is placed for it.
     */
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

    /**
     * Lays a line (or a table cell) out between left and right, from top on, after its
     * {@code {aligntop}} or its position code; @return the top of the next line
     */
    private int layoutLine(TextPanel.Line line, int left, int right, int top, List<Row> result) {
        // alignTop places the line absolutely; otherwise it moves by dy from where the previous
        // line ended.
        top = line.alignTop >= 0 ? line.alignTop : top + line.dy;
        if (line.table != null) {
            // A table is laid out first, and the line's own row goes below it.
            top = layoutTable(line.table, left, right, top, result);
        }
        Row row = newRow(line, true, top);
        int cursor = 0;
        int start = 0;
        // the position of a hidden piece goes to the next piece shown
        int carriedX = -1;
        int carriedTab = -1;
        for (TextPanel.Piece piece : line.pieces) {
            // A piece without its own x inherits the x of hidden pieces before it, and it inherits
            // their tab only when it has neither x nor tab itself.
            int pieceX = piece.x >= 0 ? piece.x : carriedX;
            int pieceTab = piece.x < 0 && piece.tab < 0 ? carriedTab : piece.tab;
            if (!panel.isShown(piece)) {
                carriedX = pieceX;
                carriedTab = pieceTab;
                continue;
            }
            carriedX = -1;
            carriedTab = -1;
            // Only a piece's first token honours x or tab; later tokens continue at the cursor.
            boolean first = true;
            for (String token : tokens(piece)) {
                Placed placed = place(piece, token);
                // An explicit x counts from left; a tab counts from where the previous item
                // started, or from 0 on an empty row; e.g. previous item at 50 with tab 100 gives
                // x 150.
                int x = !first ? cursor : pieceX >= 0 ? pieceX : pieceTab >= 0 ? (row.items.isEmpty() ? 0 : start) + pieceTab : cursor;
                first = false;
                // Wraps when the token would pass the right margin, but never on an empty row, so
                // a token wider than the room keeps a row of its own, and never for zero-width
                // items.
                if (x + placed.width > right - left - line.rightMargin && !row.items.isEmpty() && placed.width > 0) {
                    top = finishRow(row, result, left, right);
                    row = newRow(line, false, top);
                    x = 0;
                    // A token made only of blanks that caused the wrap is dropped, so the new row
                    // does not begin with it.
                    if (token != null && token.isBlank()) {
                        continue;
                    }
                }
                placed.x = left + x;
                // start remembers this item's x as the base for the next tab.
                start = x;
                cursor = x + placed.width;
                row.width = Math.max(row.width, cursor);
                row.items.add(placed);
            }
        }
        // The last row is finished even when it is empty, which makes an empty line a blank row.
        return finishRow(row, result, left, right);
    }

    /** Lays the table's rows out, the columns sized by weight (weight 0: as wide as the cell's content). */
    private int layoutTable(TextPanel.Table table, int left, int right, int top, List<Row> result) {
        int columns = table.weights.length;
        for (List<TextPanel.Line> cells : table.rows) {
            // Widths are recomputed for each table row, because weight-0 columns follow that row's
            // cells.
            int[] widths = new int[columns];
            int free = right - left;
            int weights = 0;
            for (int c = 0; c < columns; c++) {
                if (table.weights[c] == 0) {
                    // A weight-0 column takes its cell's natural width, and 0 when the row has no
                    // cell there.
                    widths[c] = c < cells.size() ? naturalWidth(cells.get(c)) : 0;
                    free -= widths[c];
                } else {
                    weights += table.weights[c];
                }
            }
            for (int c = 0; c < columns; c++) {
                if (table.weights[c] > 0) {
                    // The remaining room is split by weight, with a negative remainder treated as
                    // 0; e.g. 300 px with a 60 px natural column and weights 1 and 2 gives 80 and
                    // 160.
                    widths[c] = Math.max(0, free) * table.weights[c] / weights;
                }
            }
            int x = left;
            int bottom = top;
            // Index in result where each cell's rows begin; the extra slot marks where the last
            // cell's rows end.
            int[] firstRow = new int[columns + 1];
            int[] cellBottom = new int[columns];
            // Cells beyond the number of weights are not laid out.
            int count = Math.min(columns, cells.size());
            for (int c = 0; c < count; c++) {
                firstRow[c] = result.size();
                // Every cell starts at the same top, side by side.
                cellBottom[c] = layoutLine(cells.get(c), x, x + widths[c], top, result);
                bottom = Math.max(bottom, cellBottom[c]);
                x += widths[c];
            }
            firstRow[count] = result.size();
            for (int c = 0; c < count; c++) {
                // A middle-aligned cell moves down by half its gap to the tallest cell, e.g.
                // bottom 100 and cell end 60 give 20; item y values are already final, so they
                // move too.
                int shift = table.middle[c] ? (bottom - cellBottom[c]) / 2 : 0;
                for (int r = firstRow[c]; r < firstRow[c + 1] && shift != 0; r++) {
                    result.get(r).top += shift;
                    for (Placed placed : result.get(r).items) {
                        placed.y += shift;
                    }
                }
            }
            // The next table row begins under the tallest cell.
            top = bottom;
        }
        return top;
    }

    /**
     * The width the shown pieces need on one row, each measured as a whole string without
     * wrapping, x or tab.
     */
    private int naturalWidth(TextPanel.Line line) {
        int width = 0;
        for (TextPanel.Piece piece : line.pieces) {
            if (panel.isShown(piece)) {
                width += place(piece, piece.text).width;
            }
        }
        return width;
    }

    private Placed place(TextPanel.Piece piece, String token) {
        Placed placed = new Placed();
        placed.piece = piece;
        if (piece.image != null) {
            // An explicit width overrides the image's; a negative width, which the image reports
            // while still unknown, counts as 0.
            placed.width = piece.width >= 0 ? piece.width : Math.max(0, piece.image.getWidth(this));
            placed.height = Math.max(0, piece.image.getHeight(this));
        } else if (piece.button != null) {
            placed.width = piece.button.width;
            placed.height = piece.button.height;
        } else if (piece.text != null) {
            FontMetrics metrics = getFontMetrics(piece.font);
            placed.width = metrics.stringWidth(token);
            // A text item's height is the font ascent, and y temporarily carries the descent for
            // finishRow.
            placed.height = metrics.getAscent();
            placed.y = metrics.getDescent();
            // The text item gets a fresh piece, so only the fields copied here carry over from the
            // original.
            placed.piece = new TextPanel.Piece();
            placed.piece.text = token;
            placed.piece.font = piece.font;
            placed.piece.color = piece.color;
            placed.piece.link = piece.link;
            placed.piece.hoverColor = piece.hoverColor;
        }
        return placed;
    }

    /**
     * Sets the row's height and alignment: an empty row is a blank line (none at the panel's
     * top), one of markers only takes no room; @return the top of the next row
     */
    private int finishRow(Row row, List<Row> result, int left, int right) {
        int descent = 0;
        boolean sized = false;
        for (Placed placed : row.items) {
            // The row's ascent is its tallest item, and its descent comes only from text items.
            row.ascent = Math.max(row.ascent, placed.height);
            descent = Math.max(descent, placed.piece.text != null ? placed.y : 0);
            sized |= placed.width > 0 || placed.height > 0;
        }
        if (row.items.isEmpty()) {
            // An empty row is a blank line of 1.3 × emptyHeight, rounded (14 gives 18), except as
            // the very first row, where it takes no room.
            row.height = result.isEmpty() ? 0 : Math.round(row.line.emptyHeight * 1.3f);
        } else {
            // Rows of zero-size items take no height; others get 2 px of spacing.
            row.height = sized ? row.ascent + descent + 2 : 0;
        }
        // align < 0 keeps the row left; 0 centres it with half the spare room; > 0 pushes it right
        // with all of it; e.g. 380 px of room and a row 200 wide, centred, shift by 90.
        int shift = row.line.align < 0 ? 0 : (right - left - row.line.rightMargin - row.width) / (row.line.align == 0 ? 2 : 1);
        for (Placed placed : row.items) {
            // A row wider than the room has a negative shift, which is clamped to 0.
            placed.x += Math.max(0, shift);
            // Bottom-aligns every item on the row's baseline, so text and image bottoms line up.
            placed.y = row.top + row.ascent - placed.height;
        }
        result.add(row);
        return row.top + row.height;
    }
    @Override
    public void setBounds(int x, int y, int width, int height) {
        // The size is compared before super changes it.
        boolean resized = width != getWidth() || height != getHeight();
        super.setBounds(x, y, width, height);
        if (resized) {
            // A view at the end before the resize stays at the end after it.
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
        if (backgroundFilled) {
            g.setColor(getBackground());
            g.fillRect(0, 0, width, height);
        }
        // The panel's own box covers the whole visible area and does not scroll.
        paintBox(g, panel.panelBox, 0, 0, width, height, false);
        List<TimeUtils> features;
        synchronized (panel.features) {
            // Features are copied under the lock and sorted by z, so painting works on a fixed
            // list.
            features = new ArrayList<>(panel.features);
        }
        features.sort(Comparator.comparingInt(TimeUtils::getZIndex));
        List<TimeUtils> finished = new ArrayList<>();
        for (TimeUtils feature : features) {
            if (!feature.isOverlay()) {
                // Features that are no overlay paint their paintOverlay here, underneath the text.
                overlay(feature, g, width, height, this, finished);
            }
        }
        int scroll = panel.schieber.getValue();
        Graphics2D text = (Graphics2D) g.create();
        text.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (TextPanel.Box box : boxes) {
            int x = box.x;
            // A box without a positive width spans the panel less its x on both sides.
            paintBox(text, box, x, box.top - scroll, box.width > 0 ? box.width : width - 2 * x, box.bottom - box.top, box == hoveredBox);
        }
        for (Row row : rows) {
            // Rows outside the view are skipped, except a line's first row that carries inline
            // features, so those features get a frame on every paint.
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
                    // Inline features start right after the end of their line's first row, in view
                    // coordinates.
                    frame(feature, g, panel.getPaddingLeft() + row.width, row.top - scroll, width, height, this, finished);
                }
            }
        }
        text.dispose();
        for (TimeUtils feature : features) {
            if (feature.isDetachedFromText()) {
                frame(feature, g, 0, 0, width, height, this, finished);
            }
        }
        for (TimeUtils feature : features) {
            if (feature.isOverlay()) {
                overlay(feature, g, width, height, this, finished);
            }
        }
        // Finished features are removed only after everything has been painted, so no list is
        // changed while it is being iterated.
        for (TimeUtils feature : finished) {
            panel.removeFeature(feature);
        }
    }

    private void paintPlaced(Graphics2D g, Placed placed, int scroll) {
        TextPanel.Piece piece = placed.piece;
        int y = placed.y - scroll;
        // An item is hot when it is hovered itself or when its top lies inside the hovered box.
        boolean hot = placed == hovered || hoveredBox != null && placed.y >= hoveredBox.top && placed.y < hoveredBox.bottom;
        if (piece.image != null) {
            KImage image = placed == hovered && piece.hover != null ? piece.hover : piece.image;
            image.paint(g, placed.x + piece.dx, y + piece.dy, this);
        } else if (piece.button != null) {
            paintButton(g, placed, y, placed == hovered);
        } else if (piece.text != null) {
            g.setFont(piece.font);
            g.setColor(hot && piece.hoverColor != null ? piece.hoverColor : piece.color);
            // placed.height is the ascent, so y + height is the baseline.
            g.drawString(piece.text, placed.x, y + placed.height);
            if (piece.link != null && placed == hovered) {
                // A hovered link is underlined 1 px below its baseline.
                g.drawLine(placed.x, y + placed.height + 1, placed.x + placed.width, y + placed.height + 1);
            }
        }
    }

    /** A box: its image stretched over it, its colour (the hover colour under the mouse) with its corners, its border. */
    private void paintBox(Graphics g, TextPanel.Box box, int x, int y, int width, int height, boolean hot) {
        if (box == null || width <= 0 || height <= 0) {
            return;
        }
        // Uses its own Graphics so the antialiasing hint does not reach the caller.
        Graphics2D own = (Graphics2D) g.create();
        own.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (box.image != null) {
            box.image.paint(own, x, y, width, height, this);
        }
        Color color = hot && box.hoverColor != null ? box.hoverColor : box.color;
        // The rounded-rect arc is a diameter, hence twice the radius; width − 1 keeps fill and
        // border inside the box.
        int arc = 2 * box.cornerRadius;
        if (color != null) {
            own.setColor(color);
            own.fillRoundRect(x, y, width - 1, height - 1, arc, arc);
        }
        if (box.borderColor != null) {
            own.setColor(box.borderColor);
            own.drawRoundRect(x, y, width - 1, height - 1, arc, arc);
        }
        own.dispose();
    }

    /** A button: its label on a gradient from its first colour to its second, bordered in its third; lighter under the mouse, faded when disabled. */
    private void paintButton(Graphics2D g, Placed placed, int y, boolean hot) {
        TextPanel.Button button = placed.piece.button;
        Graphics2D own = (Graphics2D) g.create();
        own.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (!button.enabled && button.transparentWhenDisabled) {
            own.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.45f));
        }
        Color top = hot && button.enabled ? button.colors[0].brighter() : button.colors[0];
        Color bottom = hot && button.enabled ? button.colors[1].brighter() : button.colors[1];
        own.setPaint(new GradientPaint(0, y, top, 0, y + button.height, bottom));
        own.fillRoundRect(placed.x, y, button.width - 1, button.height - 1, 12, 12);
        own.setColor(button.colors[2]);
        own.drawRoundRect(placed.x, y, button.width - 1, button.height - 1, 12, 12);
        Font font = placed.piece.font;
        // Shrinks the font a point at a time until the label fits with 4 px on each side, but not
        // below size 8.
        while (font.getSize() > 8 && own.getFontMetrics(font).stringWidth(button.label) > button.width - 8) {
            font = font.deriveFont(font.getSize2D() - 1f);
        }
        own.setFont(font);
        own.setColor(!button.enabled && button.disabledTextColor != null ? button.disabledTextColor : placed.piece.color);
        FontMetrics metrics = own.getFontMetrics();
        // Centres the label; e.g. height 24, ascent 12 and descent 4 put the baseline 16 px below
        // the top.
        own.drawString(button.label, placed.x + (button.width - metrics.stringWidth(button.label)) / 2,
                y + (button.height + metrics.getAscent() - metrics.getDescent()) / 2);
        own.dispose();
    }

    /** Whether painting fills the background colour first; a panel drawn into a scene leaves it to its {@code {bgImageBox}}. */
    public void setBackgroundFilled(boolean filled) {
        this.backgroundFilled = filled;
    }

    /** Repaints the repaint component too, when one is set (a panel drawn into a scene). */
    @Override
    public void repaint(long millis, int x, int y, int width, int height) {
        super.repaint(millis, x, y, width, height);
        if (repaintComponent != null && repaintComponent != this) {
            repaintComponent.repaint();
        }
    }

    /**
     * Calls the feature's paintOverlay on a Graphics of its own; a feature that throws goes to
     * finished. The nick list runs its features through this too.
     */
    public static void overlay(TimeUtils feature, Graphics g, int width, int height, ImageObserver observer, List<TimeUtils> finished) {
        // A Graphics of its own keeps the feature's changes to colour, transform or clip from
        // reaching the caller, and it is disposed even when the feature throws.
        Graphics own = g.create();
        try {
            feature.paintOverlay(own, width, height, observer);
        } catch (RuntimeException e) {
            GroupChat.debug(e);
            finished.add(feature);
        } finally {
            own.dispose();
        }
    }

    /** As {@link #overlay}, for paintFrame; a feature that is finished goes to finished too. */
    public static void frame(TimeUtils feature, Graphics g, int x, int y, int width, int height, ImageObserver observer,
            List<TimeUtils> finished) {
        Graphics own = g.create();
        try {
            // paintFrame returning true means the feature is done.
            if (feature.paintFrame(own, x, y, width, height, observer)) {
                finished.add(feature);
            }
        } catch (RuntimeException e) {
            GroupChat.debug(e);
            finished.add(feature);
        } finally {
            own.dispose();
        }
    }

    /** The piece at the point; of pieces drawn over each other the last, which is on top. */
    private Placed itemAt(int x, int y) {
        Placed found = null;
        for (Row row : rows) {
            for (Placed placed : row.items) {
                TextPanel.Piece piece = placed.piece;
                if (piece.image != null) {
                    int left = placed.x + piece.dx;
                    // Image hit areas use the drawing offset plus mouseY, and mouseHeight replaces
                    // the image height when it is set.
                    int top = placed.y + piece.dy + piece.mouseY;
                    int width = piece.image.getWidth(this);
                    int height = piece.mouseHeight >= 0 ? piece.mouseHeight : piece.image.getHeight(this);
                    if (x >= left && x < left + width && y >= top && y < top + height) {
                        found = placed;
                    }
                } else if (x >= placed.x && x < placed.x + placed.width && y >= placed.y && y < placed.y + Math.max(placed.height, row.height)) {
                    found = placed;
                }
            }
        }
        return found;
    }

    /** The box at the point that reacts to the mouse (hover colour or command), or null. */
    private TextPanel.Box boxAt(int x, int y) {
        TextPanel.Box found = null;
        for (TextPanel.Box box : boxes) {
            int width = box.width > 0 ? box.width : getWidth() - 2 * box.x;
            // Only boxes with a hover colour or a command count; of overlapping boxes the later
            // one in the list wins.
            if ((box.hover || box.command != null) && x >= box.x && x < box.x + width && y >= box.top && y < box.bottom) {
                found = box;
            }
        }
        return found;
    }

    /** Whether a click at the point (in the visible area) runs a command. */
    public boolean isActiveAt(int x, int y) {
        layoutText();
        // Turns view y into content y.
        int contentY = y + panel.schieber.getValue();
        TextPanel.Box box = boxAt(x, contentY);
        return command(itemAt(x, contentY)) != null || box != null && box.command != null;
    }

    /** The command a click on the piece runs: its link, or its button's when enabled; else null. */
    private static String command(Placed placed) {
        if (placed == null) {
            return null;
        }
        TextPanel.Button button = placed.piece.button;
        // A disabled button gives no command even when the piece has a link; an empty command
        // counts as none.
        String command = button != null ? (button.enabled ? button.command : null) : placed.piece.link;
        return command == null || command.isEmpty() ? null : command;
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        // When the delegator consumes the event, neither this panel nor its listeners see it.
        if (panel.getEventDelegator().delegate(e)) {
            return;
        }
        int y = e.getY() + panel.schieber.getValue();
        if (e.getID() == MouseEvent.MOUSE_PRESSED && e.getButton() == MouseEvent.BUTTON1) {
            String command = command(itemAt(e.getX(), y));
            TextPanel.Box box = boxAt(e.getX(), y);
            // A piece's command takes precedence over the box around it.
            if (command != null) {
                panel.runCommand(command);
            } else if (box != null && box.command != null) {
                panel.runCommand(box.command);
            }
        } else if (e.getID() == MouseEvent.MOUSE_EXITED && (hovered != null || hoveredBox != null)) {
            // Leaving the panel clears both hover states so nothing stays lit.
            hovered = null;
            hoveredBox = null;
            repaint();
        }
        super.processMouseEvent(e);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        if (panel.getEventDelegator().delegate(e)) {
            return;
        }
        int y = e.getY() + panel.schieber.getValue();
        Placed placed = itemAt(e.getX(), y);
        // Only pieces with a command or a hover image become hovered.
        Placed linked = command(placed) != null || placed != null && placed.piece.hover != null ? placed : null;
        TextPanel.Box box = boxAt(e.getX(), y);
        boolean hand = command(linked) != null || box != null && box.command != null;
        setCursor(Cursor.getPredefinedCursor(hand ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        // Repaints only when the hover actually changed.
        if (linked != hovered || box != hoveredBox) {
            hovered = linked;
            hoveredBox = box;
            repaint();
        }
        super.processMouseMotionEvent(e);
    }

    @Override
    protected void processMouseWheelEvent(MouseWheelEvent e) {
        if (panel.getEventDelegator().delegate(e)) {
            return;
        }
        // Three unit steps per wheel notch, e.g. one notch at 16 px scrolls 48 px; the scrollbar
        // model keeps the value inside its range.
        panel.schieber.setValue(panel.schieber.getValue() + e.getWheelRotation() * 3 * panel.schieber.getUnitIncrement());
    }
}
