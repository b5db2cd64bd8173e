package unnamed;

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
}
