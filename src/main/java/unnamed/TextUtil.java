package unnamed;

import java.awt.Font;
import java.awt.font.FontRenderContext;

/**
 * Text helpers for the client's markup.
 */
public class TextUtil {
    private static final String SPECIAL = "\\°#_<>|{}";

    /** User text made safe to put into markup: every markup character is taken as it is. */
    public static String escape(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder escaped = new StringBuilder(text.length() + 8);
        for (char c : text.toCharArray()) {
            if (SPECIAL.indexOf(c) >= 0) {
                escaped.append('\\');
            }
            escaped.append(c);
        }
        return escaped.toString();
    }

    /**
     * The text cut to at most maxWidth pixels in the font; a cut text ends with the suffix, which
     * counts into the width.
     */
    public static String truncate(String text, int maxWidth, Font font, String suffix) {
        FontRenderContext context = new FontRenderContext(null, true, true);
        if (text == null || font.getStringBounds(text, context).getWidth() <= maxWidth) {
            return text;
        }
        int end = text.length();
        while (end > 0 && font.getStringBounds(text.substring(0, end) + suffix, context).getWidth() > maxWidth) {
            end--;
        }
        return text.substring(0, end) + suffix;
    }
}
