package unnamed;

import java.awt.Color;

/**
 * Colour helpers.
 */
public class ColorUtils {
    /** Brightness as the sum of red, green and blue (0 to 765). */
    public static int getBrightness(Color color) {
        return color.getRed() + color.getGreen() + color.getBlue();
    }
}
