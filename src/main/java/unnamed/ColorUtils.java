package unnamed;

import java.awt.Color;
import java.awt.Font;

/**
 * Colour helpers.
 */
public class ColorUtils {
    /** Brightness as the sum of red, green and blue (0 to 765). */
    public static int getBrightness(Color color) {
        return color.getRed() + color.getGreen() + color.getBlue();
    }

    /** A font of the default family in that style and size. */
    public static Font createFont(boolean bold, boolean italic, int size) {
        return new Font(Font.SANS_SERIF, (bold ? Font.BOLD : Font.PLAIN) | (italic ? Font.ITALIC : Font.PLAIN), size);
    }
}
