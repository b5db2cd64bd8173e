package base;

import ani.handler.EventDelegator;
import unnamed.TimeUtils;

import javax.swing.JPanel;
import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.ImageObserver;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A panel of chat text written in the client's markup, with the features that play over it.
 * <p>
 * Markup: {@code °...°} holds codes: digits set the size, a capital letter or {@code [r,g,b]} the
 * colour, {@code b} ends bold, {@code +NNNN} places, {@code >...<} an element (an image path with
 * {@code |hover}, a link {@code _hLabel|/command}, an alignment {@code CENTER}/{@code RIGHT}).
 * Outside: {@code #} breaks the line, {@code _} toggles bold and {@code \} takes the
 * next character as it is.
 */
public class TextPanel extends JPanel {
    public static final int DEFAULT_SIZE = 13;
    private static final String COLOR_CODES = "KWABRG";
    private static final Color[] COLORS = {Color.BLACK, Color.WHITE, Color.GRAY, new Color(0, 0, 190),
            new Color(190, 0, 0), new Color(0, 140, 0)};

    public final TextPanelContent inhalt;
    public final TextPanelScrollbar schieber;
    final GroupChat chat;
    private final EventDelegator eventDelegator = new EventDelegator();
    final List<TimeUtils> features = new ArrayList<>();
    final List<Line> lines = new ArrayList<>();
    private Window parentWindow;
    private float lineBreakFontSize = DEFAULT_SIZE;
    private final int paddingLeft = 4;
    /** The box behind the whole panel ({@code {bgImageBox}}), or null. */
    Box panelBox;
    private final Set<Integer> activeDisplayGroups = new LinkedHashSet<>();

    public TextPanel(GroupChat chat) {
        super(new BorderLayout());
        this.chat = chat;
        this.inhalt = new TextPanelContent(this);
        this.schieber = new TextPanelScrollbar();
        add(inhalt, BorderLayout.CENTER);
        add(schieber, BorderLayout.EAST);
        schieber.addAdjustmentListener(e -> inhalt.repaint());
        setBackgroundColor(Color.WHITE);
    }

    /** Adds the markup as new lines at the end; a panel shown at its end stays there. */
    public void print(String markup) {
        synchronized (lines) {
            lines.addAll(parse(markup));
        }
        inhalt.contentChanged(true);
    }

    /** Replaces all text with the markup. */
    public void printReplace(String markup, boolean keepScrollPosition) {
        synchronized (lines) {
            lines.clear();
            panelBox = null;
            lines.addAll(parse(markup));
        }
        inhalt.contentChanged(!keepScrollPosition);
    }

    public void setBackgroundColor(Color color) {
        inhalt.setBackground(color);
        inhalt.repaint();
    }

    public void setParentWindow(Window window) {
        this.parentWindow = window;
    }

    public Window getParentWindow() {
        return parentWindow;
    }

    public void setLineBreakFontSize(float size) {
        this.lineBreakFontSize = size;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public EventDelegator getEventDelegator() {
        return eventDelegator;
    }

    /**
     * Draws the text shifted by size pixels in all eight directions, in the current colour: a
     * border for text drawn at (x, y) afterwards.
     */
    public static void paintTextBorder(Graphics g, String text, int x, int y, int size) {
        int[] shifts = {-size, 0, size};
        for (int dx : shifts) {
            for (int dy : shifts) {
                if (dx != 0 || dy != 0) {
                    g.drawString(text, x + dx, y + dy);
                }
            }
        }
    }

    /** Starts a feature on this panel; one that is not detached from the text stays at the last line. */
    public void addFeature(TimeUtils feature) {
        synchronized (features) {
            features.add(feature);
        }
        synchronized (lines) {
            if (!feature.isDetachedFromText() && !lines.isEmpty()) {
                lines.get(lines.size() - 1).inline.add(feature);
            }
        }
        inhalt.featuresChanged();
    }

    /** The running feature of that name, or null. */
    public TimeUtils getFeature(String name) {
        synchronized (features) {
            for (TimeUtils feature : features) {
                if (name.equals(feature.getName())) {
                    return feature;
                }
            }
        }
        return null;
    }

    /** Stops the feature and kills it. */
    public void removeFeature(TimeUtils feature) {
        boolean removed;
        synchronized (features) {
            removed = features.remove(feature);
        }
        synchronized (lines) {
            for (Line line : lines) {
                line.inline.remove(feature);
            }
        }
        if (removed) {
            feature.kill();
        }
        inhalt.featuresChanged();
    }

    /** Runs a command of a link in this panel. */
    void runCommand(String command) {
        chat.visitMe(null, getParentWindow(), this, command, false);
    }

    /**
     * Draws the middle square of the image, scaled to size x size at (x, y): the picture of a
     * user, whatever its shape.
     */
    public static void drawQuadCut(Graphics g, KImage image, int x, int y, int size, ImageObserver observer,
            KImage.PaintParams params) {
        int width = image.getWidth(observer);
        int height = image.getHeight(observer);
        if (width <= 0 || height <= 0) {
            return;
        }
        int side = Math.min(width, height);
        int left = (width - side) / 2;
        int top = (height - side) / 2;
        g.drawImage(image.getImage(), x, y, x + size, y + size, left, top, left + side, top + side, params.observer);
    }

    /**
     * Draws a frame around the box of the given size at (x, y) in which the image is shown: next
     * to the box an inner band in the inner colour, then a gap in the panel's background, then an
     * outer band in the outer colour.
     */
    public static void drawImageFrameBorder(TextPanel panel, Graphics g, int x, int y, KImage image, int outerWidth,
            int gap, int innerWidth, Color outerColor, Color innerColor, Dimension size) {
        Color old = g.getColor();
        int inside = innerWidth + gap;
        g.setColor(outerColor);
        for (int i = 0; i < outerWidth; i++) {
            g.drawRect(x - inside - 1 - i, y - inside - 1 - i, size.width + 2 * (inside + i) + 1, size.height + 2 * (inside + i) + 1);
        }
        g.setColor(panel.inhalt.getBackground());
        for (int i = innerWidth; i < inside; i++) {
            g.drawRect(x - 1 - i, y - 1 - i, size.width + 2 * i + 1, size.height + 2 * i + 1);
        }
        g.setColor(innerColor);
        for (int i = 0; i < innerWidth; i++) {
            g.drawRect(x - 1 - i, y - 1 - i, size.width + 2 * i + 1, size.height + 2 * i + 1);
        }
        g.setColor(old);
    }

    /**
     * Draws the text, {@code #} breaking its lines, in the box at (x, y) less the insets: each
     * line centred, the lines together centred in the box's height, at the alpha. A null font is
     * made from size, bold and italic. mode and flag are taken as callers pass them; they change
     * nothing here.
     */
    public static void paintCenteredTextStatic(Graphics g, float alpha, int x, int y, int size, String text,
            Color color, byte mode, boolean bold, boolean italic, int insetX, int insetY, Dimension box,
            boolean flag, Font font) {
        Graphics2D own = (Graphics2D) g.create();
        own.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0f, Math.min(1f, alpha))));
        own.setFont(font != null ? font : new Font(Font.SANS_SERIF, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), size));
        own.setColor(color);
        FontMetrics metrics = own.getFontMetrics();
        List<String> rows = new ArrayList<>();
        for (String row : text.split("#")) {
            if (!row.isEmpty()) {
                rows.add(row);
            }
        }
        int width = box.width - 2 * insetX;
        int top = y + insetY + (box.height - 2 * insetY - rows.size() * metrics.getHeight()) / 2;
        for (String row : rows) {
            own.drawString(row, x + insetX + (width - metrics.stringWidth(row)) / 2, top + metrics.getAscent());
            top += metrics.getHeight();
        }
        own.dispose();
    }

    // ---- markup ----

    /** One piece of a line: text, or an image; either may link to a command. */
    static class Piece {
        String text;
        KImage image;
        KImage hover;
        Font font;
        Color color;
        String link;
        /** The colour of linked text under the mouse ({@code {linkhovercolor}}), or null. */
        Color hoverColor;
        /** Display group: n shows the piece while group n is active, -n while it is not, 0 always. */
        int group;
        /** {@code +0NNN}: the piece starts NNN px from the left; {@code +7NNN}: NNN px after the start of the piece before. */
        int x = -1;
        int tab = -1;
        /** An image's options: w_ the room it takes in the line, mx_/my_ where it is drawn, mouse* where it is hit. */
        int width = -1;
        int dx;
        int dy;
        int mouseY;
        int mouseHeight = -1;
        Button button;
        /** A marker that opens ({@code boxEnd} false) or closes an image box. */
        Box box;
        boolean boxEnd;
    }

    /** A {@code {button}}: a label in a coloured box that runs its command when enabled. */
    static class Button {
        String label;
        String command;
        int width = 100;
        int height = 30;
        Color[] colors = {new Color(70, 190, 70), new Color(70, 190, 70), new Color(0, 120, 0)};
        boolean enabled = true;
        boolean transparentWhenDisabled;
        Color disabledTextColor;
    }

    /**
     * A box behind the lines from {@code {imageboxstart}} to {@code {imageboxend}} (options
     * bgColor_, bgColorH_ and hover for its colour under the mouse, mx_/mw_ for its left and
     * width, click_ for a command), or behind the whole panel ({@code {bgImageBox}},
     * {@code {bgimagebox}}: bgColor_, bgBorderColor_, bgCornerRadius_, or an image).
     */
    static class Box {
        Color color;
        Color hoverColor;
        Color borderColor;
        int cornerRadius;
        KImage image;
        boolean hover;
        int x;
        int width = -1;
        String command;
        /** Set by the layout: the box's top and bottom in the panel. */
        int top;
        int bottom;
    }

    /** A {@code {table|w1|w1}}: rows of cells, each cell a line of its own, columns sized by weight. */
    static class Table {
        final List<List<Line>> rows = new ArrayList<>();
        int[] weights;
        boolean[] middle;
        boolean closed;

        Line cell() {
            List<Line> row = rows.get(rows.size() - 1);
            return row.get(row.size() - 1);
        }
    }

    static class Line {
        final List<Piece> pieces = new ArrayList<>();
        final List<TimeUtils> inline = new ArrayList<>();
        int align = -1;
        float emptyHeight;
        /** {@code +9NNN}: the line moves NNN - 500 px down when NNN is 500 or more, else NNN px up. */
        int dy;
        /** {@code {aligntop}N}: the line's top, or -1. */
        int alignTop = -1;
        /** {@code +5NNN}: the room kept free at the right. */
        int rightMargin;
        Table table;
    }

    private static class Style {
        int size = DEFAULT_SIZE;
        boolean bold;
        Color color = Color.BLACK;
        Color hoverColor;
        int group;
        int x = -1;
        int tab = -1;
        Box box;
    }

    /** The line the next pieces go to: the open table's current cell, else the line. */
    private static Line target(Line line) {
        return line.table != null && !line.table.closed ? line.table.cell() : line;
    }

    List<Line> parse(String markup) {
        List<Line> result = new ArrayList<>();
        Line line = new Line();
        Style style = new Style();
        StringBuilder text = new StringBuilder();
        int n = markup.length();
        for (int i = 0; i < n; i++) {
            char c = markup.charAt(i);
            if (c == '\\' && i + 1 < n) {
                text.append(markup.charAt(++i));
            } else if (c == '°') {
                addText(line, text, style);
                int end = i + 1;
                while (end < n && markup.charAt(end) != '°') {
                    char d = markup.charAt(end);
                    end = d == '\\' ? end + 2 : d == '>' ? skipElement(markup, end) + 1 : end + 1;
                }
                segment(markup.substring(i + 1, Math.min(end, n)), line, style);
                i = end;
            } else if (c == '#') {
                addText(line, text, style);
                line.emptyHeight = lineBreakFontSize;
                result.add(line);
                int align = line.align;
                int rightMargin = line.rightMargin;
                line = new Line();
                line.align = align;
                line.rightMargin = rightMargin;
            } else if (c == '_') {
                addText(line, text, style);
                style.bold = !style.bold;
            } else {
                text.append(c);
            }
        }
        addText(line, text, style);
        line.emptyHeight = lineBreakFontSize;
        result.add(line);
        return result;
    }

    /** @return the index of the '<' that closes the element opened at start */
    private static int skipElement(String markup, int start) {
        int i = start + 1;
        while (i < markup.length() && markup.charAt(i) != '<') {
            i += markup.charAt(i) == '\\' ? 2 : 1;
        }
        return i;
    }

    private void segment(String codes, Line line, Style style) {
        int n = codes.length();
        for (int i = 0; i < n; i++) {
            char c = codes.charAt(i);
            if (Character.isDigit(c)) {
                int start = i;
                while (i + 1 < n && Character.isDigit(codes.charAt(i + 1))) {
                    i++;
                }
                style.size = Integer.parseInt(codes.substring(start, i + 1));
            } else if (c == '+') {
                position(codes.substring(i + 1, Math.min(n, i + 5)), target(line), style);
                i = Math.min(n - 1, i + 4);
            } else if (c == '[') {
                int end = codes.indexOf(']', i);
                String[] rgb = codes.substring(i + 1, end < 0 ? n : end).split(",");
                try {
                    style.color = new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()),
                            Integer.parseInt(rgb[2].trim()));
                } catch (RuntimeException e) {
                    // not a colour: the code is left out
                }
                i = end < 0 ? n : end;
            } else if (c == 'b') {
                style.bold = false;
            } else if (c == '>') {
                int end = skipElement(codes, i);
                element(unescape(codes.substring(i + 1, Math.min(end, n))), line, style);
                i = end;
            } else if (COLOR_CODES.indexOf(c) >= 0) {
                style.color = COLORS[COLOR_CODES.indexOf(c)];
            }
        }
    }

    /**
     * A position code: 9 moves the line down (NNN - 500 px from 500 on) or up (NNN px), 0 places
     * the next piece NNN px from the left, 7 NNN px after the start of the piece before it, and 5
     * keeps NNN px free at the right.
     */
    private static void position(String code, Line line, Style style) {
        if (code.length() < 4 || !code.chars().allMatch(Character::isDigit)) {
            return;
        }
        int value = Integer.parseInt(code.substring(1));
        switch (code.charAt(0)) {
            case '9':
                line.dy += value >= 500 ? value - 500 : -value;
                break;
            case '0':
                style.x = value;
                break;
            case '7':
                style.tab = value;
                break;
            case '5':
                line.rightMargin = value;
                break;
            default:
                break;
        }
    }

    private void element(String element, Line line, Style style) {
        String upper = element.toUpperCase();
        if (element.startsWith("{")) {
            block(element, line, style);
        } else if (upper.equals("CENTER") || upper.equals("RIGHT")) {
            target(line).align = upper.equals("CENTER") ? 0 : 1;
        } else if (element.startsWith("_h")) {
            int bar = element.indexOf('|');
            String label = bar < 0 ? element.substring(2) : element.substring(2, bar);
            String command = bar < 0 ? "" : element.substring(bar + 1);
            List<Piece> pieces = target(line).pieces;
            if (label.isEmpty() && !pieces.isEmpty()) {
                pieces.get(pieces.size() - 1).link = command;
            } else {
                Piece piece = textPiece(label, style);
                piece.link = command;
                add(line, piece, style);
            }
        } else if (!element.equals("--") && element.contains(".")) {
            String[] paths = element.split("\\|");
            Piece piece = new Piece();
            piece.image = chat.getImageFromCacheOrInitAsyncLoading("pics/" + paths[0], inhalt);
            if (paths.length > 1) {
                piece.hover = chat.getImageFromCacheOrInitAsyncLoading("pics/" + paths[1], inhalt);
            }
            piece.width = piece.image.getInt("w", -1);
            piece.dx = piece.image.getInt("mx", 0);
            piece.dy = piece.image.getInt("my", 0);
            piece.mouseY = piece.image.getInt("mousey", 0);
            piece.mouseHeight = piece.image.getInt("mouseh", -1);
            add(line, piece, style);
        }
    }

    /** The {@code {name}...} elements: buttons, boxes, tables, display groups and alignment. */
    private void block(String element, Line line, Style style) {
        int close = element.indexOf('}');
        String name = element.substring(1, Math.max(1, close)).toLowerCase();
        String rest = close < 0 ? "" : element.substring(close + 1);
        switch (name.startsWith("table|") ? "table" : name) {
            case "button":
                add(line, button(rest), style);
                break;
            case "bgimagebox":
                panelBox = box(rest);
                break;
            case "imageboxstart":
                style.box = box(rest);
                Piece start = new Piece();
                start.box = style.box;
                add(line, start, style);
                break;
            case "imageboxend":
                if (style.box != null) {
                    Piece end = new Piece();
                    end.box = style.box;
                    end.boxEnd = true;
                    add(line, end, style);
                    style.box = null;
                }
                break;
            case "linkhovercolor":
                style.hoverColor = style.color;
                break;
            case "aligntop":
                target(line).alignTop = number(rest, -1);
                break;
            case "setdisplaygroup":
                synchronized (activeDisplayGroups) {
                    activeDisplayGroups.clear();
                    activeDisplayGroups.add(number(rest, 0));
                }
                break;
            case "displaygroup":
                style.group = rest.startsWith("!") ? -number(rest.substring(1), 0) : number(rest, 0);
                break;
            case "displaygroupend":
                style.group = 0;
                break;
            case "table":
                String[] columns = name.substring(6).split("\\|");
                Table table = new Table();
                table.weights = new int[columns.length];
                table.middle = new boolean[columns.length];
                for (int c = 0; c < columns.length; c++) {
                    table.weights[c] = number(columns[c].replaceAll("[^0-9,]", "").split(",", 2)[0], 0);
                    table.middle[c] = columns[c].contains("middle");
                }
                table.rows.add(new ArrayList<>(List.of(new Line())));
                line.table = table;
                break;
            case "tc":
                if (line.table != null && !line.table.closed) {
                    line.table.rows.get(line.table.rows.size() - 1).add(new Line());
                }
                break;
            case "tr":
                if (line.table != null && !line.table.closed) {
                    line.table.rows.add(new ArrayList<>(List.of(new Line())));
                }
                break;
            case "endtable":
                if (line.table != null) {
                    line.table.closed = true;
                }
                break;
            default:
                break;
        }
    }

    /** {@code Label||key|value|...}: call (the command), width, height (or heigth), color (3 x r,g,b joined by ~), enabled, disabledTransparency, disabledtextcolor. */
    private static Piece button(String spec) {
        Piece piece = new Piece();
        Button button = new Button();
        int split = spec.indexOf("||");
        button.label = split < 0 ? spec : spec.substring(0, split);
        String[] pairs = split < 0 ? new String[0] : spec.substring(split + 2).split("\\|");
        for (int k = 0; k + 1 < pairs.length; k += 2) {
            String value = pairs[k + 1];
            switch (pairs[k]) {
                case "call":
                    button.command = value;
                    break;
                case "width":
                    button.width = number(value, button.width);
                    break;
                case "height":
                case "heigth":
                    button.height = number(value, button.height);
                    break;
                case "color":
                    String[] colors = value.split("~");
                    for (int c = 0; c < colors.length && c < 3; c++) {
                        button.colors[c] = color(colors[c], button.colors[c]);
                    }
                    break;
                case "enabled":
                    button.enabled = !value.equals("0");
                    break;
                case "disabledTransparency":
                    button.transparentWhenDisabled = value.equals("1");
                    break;
                case "disabledtextcolor":
                    button.disabledTextColor = color(value, null);
                    break;
                default:
                    break;
            }
        }
        piece.button = button;
        return piece;
    }

    /** The options of a box, joined by dots; a name before the first dot names its images (path_ holds their folder). */
    private Box box(String spec) {
        Box box = new Box();
        String[] options = spec.split("\\.");
        String folder = "";
        for (String option : options) {
            int sep = option.indexOf('_');
            String key = sep < 0 ? option : option.substring(0, sep);
            String value = sep < 0 ? "" : option.substring(sep + 1);
            switch (key) {
                case "bgColor":
                    box.color = color(value, null);
                    break;
                case "bgColorH":
                    box.hoverColor = color(value, null);
                    break;
                case "bgBorderColor":
                    box.borderColor = color(value, null);
                    break;
                case "bgCornerRadius":
                    box.cornerRadius = number(value, 0);
                    break;
                case "hover":
                    box.hover = true;
                    break;
                case "mx":
                    box.x = number(value, 0);
                    break;
                case "mw":
                    box.width = number(value, -1);
                    break;
                case "click":
                    box.command = value.substring(Math.max(0, value.indexOf('/')));
                    break;
                case "path":
                    folder = value + "/";
                    break;
                default:
                    break;
            }
        }
        if (!options[0].isEmpty()) {
            box.image = chat.getImageFromCacheOrInitAsyncLoading("pics/" + folder + options[0] + "_cc.gif", inhalt);
        }
        return box;
    }

    private static int number(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** A colour letter or "r,g,b". */
    private static Color color(String text, Color def) {
        if (text.length() == 1 && COLOR_CODES.indexOf(text.charAt(0)) >= 0) {
            return COLORS[COLOR_CODES.indexOf(text.charAt(0))];
        }
        String[] rgb = text.split(",");
        try {
            return new Color(Integer.parseInt(rgb[0].trim()), Integer.parseInt(rgb[1].trim()), Integer.parseInt(rgb[2].trim()));
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Adds a piece to the line (or its table's cell) with the style's display group and pending position. */
    private static void add(Line line, Piece piece, Style style) {
        piece.group = style.group;
        piece.hoverColor = style.hoverColor;
        piece.x = style.x;
        piece.tab = style.tab;
        if (piece.text != null || piece.image != null || piece.button != null) {
            style.x = -1;
            style.tab = -1;
        }
        if (piece.font == null) {
            piece.font = new Font(Font.SANS_SERIF, style.bold ? Font.BOLD : Font.PLAIN, style.size);
            piece.color = style.color;
        }
        target(line).pieces.add(piece);
    }

    /** The display groups shown now, as set by {@code {setDisplayGroup}} or {@code /tp-showgrp}. */
    public Collection getActiveDisplayGroupIds() {
        synchronized (activeDisplayGroups) {
            return new ArrayList<>(activeDisplayGroups);
        }
    }

    /** Shows display group id instead of the one shown ({@code /tp-showgrp}). */
    public void showDisplayGroup(int id) {
        synchronized (activeDisplayGroups) {
            activeDisplayGroups.clear();
            activeDisplayGroups.add(id);
        }
        inhalt.contentChanged(false);
    }

    /** Whether the piece's display group lets it show. */
    boolean isShown(Piece piece) {
        synchronized (activeDisplayGroups) {
            return piece.group == 0 || (piece.group > 0) == activeDisplayGroups.contains(Math.abs(piece.group));
        }
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static void addText(Line line, StringBuilder text, Style style) {
        if (text.length() > 0) {
            add(line, textPiece(text.toString(), style), style);
            text.setLength(0);
        }
    }

    private static Piece textPiece(String text, Style style) {
        Piece piece = new Piece();
        piece.text = text;
        piece.font = new Font(Font.SANS_SERIF, style.bold ? Font.BOLD : Font.PLAIN, style.size);
        piece.color = style.color;
        return piece;
    }
}
