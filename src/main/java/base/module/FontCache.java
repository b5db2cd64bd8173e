package base.module;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * One loaded font face and the styles and sizes derived from it.
 */
public class FontCache {
    private final Font base;
    private final Map<String, Font> derived = new HashMap<>();

    public FontCache(Font base) {
        this.base = base;
    }

    public synchronized Font getFont(boolean bold, boolean italic, float size) {
        int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
        return derived.computeIfAbsent(style + ":" + size, k -> base.deriveFont(style, size));
    }
}
