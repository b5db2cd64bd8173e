package base;

import ani.handler.EventDelegator;
import unnamed.TimeUtils;

import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

/**
 * A panel of chat text written in the client's markup, with the features that play over it.
 * <p>
 * Markup: {@code °...°} holds codes: digits set the size, a capital letter or {@code [r,g,b]} the
 * colour, {@code b} ends bold, {@code +NNNN} places, {@code >...<} an element (an image path with
 * {@code |hover}, a link {@code _hLabel|/command}, an alignment {@code CENTER}/{@code RIGHT}/
 * {@code LEFT}). Outside: {@code #} breaks the line, {@code _} toggles bold and {@code \} takes the
 * next character as it is.
 */
public class TextPanel extends JPanel {
    public static final int DEFAULT_SIZE = 13;
    private static final String COLOR_CODES = "KWABRGOYPVC";
    private static final Color[] COLORS = {Color.BLACK, Color.WHITE, Color.GRAY, new Color(0, 0, 190),
            new Color(190, 0, 0), new Color(0, 140, 0), new Color(230, 120, 0), new Color(200, 180, 0),
            new Color(220, 70, 160), new Color(120, 0, 160), new Color(0, 150, 170)};

    public final TextPanelContent inhalt;
    public final TextPanelScrollbar schieber;
    final GroupChat chat;
    private final EventDelegator eventDelegator = new EventDelegator();
    final List<TimeUtils> features = new ArrayList<>();
    final List<Line> lines = new ArrayList<>();
    private Window parentWindow;
    private float lineBreakFontSize = DEFAULT_SIZE;
    private final int paddingLeft = 4;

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

    // ---- markup ----

    /** One piece of a line: text, or an image; either may link to a command. */
    static class Piece {
        String text;
        KImage image;
        KImage hover;
        Font font;
        Color color;
        String link;
    }

    static class Line {
        final List<Piece> pieces = new ArrayList<>();
        final List<TimeUtils> inline = new ArrayList<>();
        int align = -1;
        float emptyHeight;
    }

    private static class Style {
        int size = DEFAULT_SIZE;
        boolean bold;
        Color color = Color.BLACK;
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
                line = new Line();
                line.align = align;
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

    private void element(String element, Line line, Style style) {
        String upper = element.toUpperCase();
        if (upper.equals("CENTER") || upper.equals("RIGHT") || upper.equals("LEFT")) {
            line.align = upper.equals("LEFT") ? -1 : upper.equals("CENTER") ? 0 : 1;
        } else if (element.startsWith("_h")) {
            int bar = element.indexOf('|');
            String label = bar < 0 ? element.substring(2) : element.substring(2, bar);
            String command = bar < 0 ? "" : element.substring(bar + 1);
            if (label.isEmpty() && !line.pieces.isEmpty()) {
                line.pieces.get(line.pieces.size() - 1).link = command;
            } else {
                Piece piece = textPiece(label, style);
                piece.link = command;
                line.pieces.add(piece);
            }
        } else if (!element.startsWith("{") && !element.equals("--") && element.contains(".")) {
            String[] paths = element.split("\\|");
            Piece piece = new Piece();
            piece.image = chat.getImageFromCacheOrInitAsyncLoading("pics/" + paths[0], inhalt);
            if (paths.length > 1) {
                piece.hover = chat.getImageFromCacheOrInitAsyncLoading("pics/" + paths[1], inhalt);
            }
            line.pieces.add(piece);
        }
    }

    private static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    private static void addText(Line line, StringBuilder text, Style style) {
        if (text.length() > 0) {
            line.pieces.add(textPiece(text.toString(), style));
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
