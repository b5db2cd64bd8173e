/*
 * Paints the nick list with one 24 px row per entry, starting 22 px down, and tracks which row the
 * mouse is over. For each row it runs, phase by phase, every painter whose marking map holds that
 * nick, and then draws the nick itself unless one of them declines. Each paint call returns
 * whether something moves, and a one-shot timer is restarted only then, so animation continues
 * frame by frame and stops once all is still. Features use the text panel's overlay and frame
 * helpers, and setItems reuses the entries of nicks that stay.
 */
package base.hyperlist;

import base.HyperList;
import base.SpecialHyperlistEntryPainterNG;
import base.SpecialHyperlistEntryPainterNG.PaintConfig;
import base.TextPanelContent;
import unnamed.TimeUtils;

import javax.swing.JComponent;
import javax.swing.Timer;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of the nick list. Each row is painted top to bottom on the one Graphics, with the
 * painters whose map holds its nick; their paintOverAll comes after all rows. While a painter says
 * it drew something that moves, the list repaints from a timer.
 */
public class HyperListContent extends JComponent {
    /**
     * The y of the first row's top.
     */
    public static final int TOP = 22;
    public static final int LEFT = 8;
    public static final int LINE_HEIGHT = 24;
    private static final int FRAME_MILLIS = 80;

    private final HyperList list;
    private final List<HyperListEntry> entries = new ArrayList<>();
    /**
     * Insertion order decides the order in which painters run within each phase.
     */
    private final Map<String, SpecialHyperlistEntryPainterNG> painters = new LinkedHashMap<>();
    /**
     * Each painter's key maps to the very map object that painter was given through setNicks.
     */
    private final Map<String, Map<String, String>> markings = new HashMap<>();
    /**
     * Fires once (see the constructor); every paint that reports movement restarts it.
     */
    private final Timer timer = new Timer(FRAME_MILLIS, e -> repaint());
    /** The features that play over the list (NickKiss), run like the text panel runs its own. */
    private final List<TimeUtils> features = new ArrayList<>();
    /**
     * Index of the row under the mouse, -1 for none.
     */
    private int hoveredIndex = -1;

    public HyperListContent(HyperList list) {
        this.list = list;
        setOpaque(true);
        setBackground(Color.WHITE);
        timer.setRepeats(false);
        enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    public List<HyperListEntry> getEntries() {
        return entries;
    }

    public void setItems(List<String> nicks) {
        // Entries are reused by nick so their font and colour survive reordering; a nick listed
        // twice shares one entry object.
        Map<String, HyperListEntry> old = new HashMap<>();
        for (HyperListEntry entry : entries) {
            old.put(entry.nick, entry);
        }
        entries.clear();
        for (String nick : nicks) {
            entries.add(old.containsKey(nick) ? old.get(nick) : new HyperListEntry(nick));
        }
        repaint();
    }

    public int indexOf(String nick) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).nick.equals(nick)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The top of the nick's row less 2 px, or -1: a painter finds the row below its own at its
     * actualYPos + lineHeight - 2, the one above at actualYPos - lineHeight - 2.
     */
    public int getRelativeYPos(String nick) {
        int index = indexOf(nick);
        // E.g. index 2 gives 22 + 48 − 2 = 68.
        return index < 0 ? -1 : TOP + index * LINE_HEIGHT - 2;
    }

    public Font getFontAt(int index) {
        return entries.get(index).font;
    }

    public int getMaxItemHeight() {
        return LINE_HEIGHT;
    }

    public double getDeltaX() {
        return 0;
    }

    public SpecialHyperlistEntryPainterNG getPainter(String key) {
        return painters.get(key);
    }

    public void addPainter(String key, SpecialHyperlistEntryPainterNG painter) {
        painters.put(key, painter);
        // Adding a key again replaces its painter and starts it with an empty marking map.
        markings.put(key, new HashMap<>());
        painter.setNicks(markings.get(key));
    }

    /** The nicks (and their values) that the painter of that key draws now. */
    public Map<String, String> getMarkings(String key) {
        return markings.get(key);
    }

    /** Starts a feature over the list: its paintOverlay under the rows, its paintFrame over them. */
    public void addFeature(TimeUtils feature) {
        features.add(feature);
        repaint();
    }

    /** Stops the feature and kills it. */
    public void removeFeature(TimeUtils feature) {
        // Kills a feature only when it was still in the list, so a second removal does not kill it
        // twice.
        if (features.remove(feature)) {
            feature.kill();
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        Graphics2D g = (Graphics2D) graphics;
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // A copy, so removeFeature at the end does not change the list being iterated.
        List<TimeUtils> running = new ArrayList<>(features);
        List<TimeUtils> finished = new ArrayList<>();
        for (TimeUtils feature : running) {
            // The HyperList is passed as the image observer.
            TextPanelContent.overlay(feature, g, getWidth(), getHeight(), list, finished);
        }
        Map<PaintConfig, List<SpecialHyperlistEntryPainterNG>> painted = new LinkedHashMap<>();
        // Running features keep the timer going even when no painter moves.
        boolean moving = !running.isEmpty();
        for (int i = 0; i < entries.size(); i++) {
            HyperListEntry entry = entries.get(i);
            PaintConfig pc = config(entry, i);
            List<SpecialHyperlistEntryPainterNG> own = new ArrayList<>();
            boolean defaultNick = true;
            for (Map.Entry<String, SpecialHyperlistEntryPainterNG> painter : painters.entrySet()) {
                if (markings.get(painter.getKey()).containsKey(entry.nick)) {
                    own.add(painter.getValue());
                    // The default nick is drawn only when every painter of the row allows it; a
                    // row without painters gets it.
                    defaultNick &= painter.getValue().drawDefaultNick();
                }
            }
            // Graphics state is saved here and restored after the row, so one row's painters
            // cannot change the next row.
            Font font = g.getFont();
            Color color = g.getColor();
            Composite composite = g.getComposite();
            RenderingHints hints = (RenderingHints) g.getRenderingHints().clone();
            AffineTransform transform = g.getTransform();
            g.setFont(entry.font);
            g.setColor(entry.color);
            for (SpecialHyperlistEntryPainterNG painter : own) {
                moving |= painter.paintBackground(g, pc);
            }
            for (SpecialHyperlistEntryPainterNG painter : own) {
                moving |= painter.paintNick(g, pc);
            }
            if (defaultNick) {
                g.setFont(entry.font);
                g.setColor(entry.color);
                g.drawString(pc.shownWord, pc.drawX, pc.drawY);
            }
            for (SpecialHyperlistEntryPainterNG painter : own) {
                moving |= painter.paintOverNickUnderIcons(g, pc);
            }
            for (SpecialHyperlistEntryPainterNG painter : own) {
                moving |= painter.paintOverNick(g, pc);
            }
            if (pc.isHovered && pc.underlineOnHovered) {
                g.setColor(entry.color);
                g.drawLine(pc.r.x, pc.drawY + 2, pc.r.x + pc.r.width, pc.drawY + 2);
            }
            g.setFont(font);
            g.setColor(color);
            g.setComposite(composite);
            g.setRenderingHints(hints);
            g.setTransform(transform);
            // Remembered with its config for the paintOverAll pass after all rows.
            painted.put(pc, own);
        }
        for (Map.Entry<PaintConfig, List<SpecialHyperlistEntryPainterNG>> entry : painted.entrySet()) {
            for (SpecialHyperlistEntryPainterNG painter : entry.getValue()) {
                moving |= painter.paintOverAll(g, entry.getKey());
            }
        }
        for (TimeUtils feature : running) {
            TextPanelContent.frame(feature, g, 0, 0, getWidth(), getHeight(), list, finished);
        }
        // Removal waits until all painting is done.
        for (TimeUtils feature : finished) {
            removeFeature(feature);
        }
        if (moving) {
            timer.restart();
        }
    }

    private PaintConfig config(HyperListEntry entry, int index) {
        PaintConfig pc = new PaintConfig();
        int top = TOP + index * LINE_HEIGHT;
        pc.realWord = entry.nick;
        pc.shownWord = entry.nick;
        pc.drawX = LEFT;
        // Centres the baseline on the ascent and lifts it by 2 px; e.g. ascent 12 gives top + 18 −
        // 2 = top + 16.
        pc.drawY = top + (LINE_HEIGHT + getFontMetrics(entry.font).getAscent()) / 2 - 2;
        pc.r = new Rectangle(pc.drawX, top, getFontMetrics(entry.font).stringWidth(entry.nick), LINE_HEIGHT);
        pc.lineHeight = LINE_HEIGHT;
        pc.actualXPos = 0;
        pc.actualYPos = top;
        pc.channelname = list.getChannelName();
        pc.background = getBackground();
        pc.isHovered = index == hoveredIndex;
        pc.screenWidth = getWidth();
        return pc;
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        // Maps y to a row; e.g. y 70 gives (70 − 22) / 24 = 2, and anything above TOP gives none.
        int index = e.getY() < TOP ? -1 : (e.getY() - TOP) / LINE_HEIGHT;
        // Below the last entry also counts as no row.
        index = index < entries.size() ? index : -1;
        if (index != hoveredIndex) {
            hoveredIndex = index;
            repaint();
        }
        super.processMouseMotionEvent(e);
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        // Leaving the list clears the hover so no row stays underlined.
        if (e.getID() == MouseEvent.MOUSE_EXITED && hoveredIndex >= 0) {
            hoveredIndex = -1;
            repaint();
        }
        super.processMouseEvent(e);
    }
}
