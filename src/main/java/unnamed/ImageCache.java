package unnamed;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;

/**
 * Images drawn once and shown often (text with glow, labels), kept under a key.
 */
public class ImageCache {
    private static final Map<String, CachedImage> images = new HashMap<>();

    /** The image kept under the key, or null. */
    public static synchronized CachedImage get(String key) {
        return images.get(key);
    }

    /** A new transparent image of that size, kept under the key in place of any before it. */
    public static synchronized CachedImage create(String key, int width, int height) {
        CachedImage image = new CachedImage(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB));
        images.put(key, image);
        return image;
    }

    /** An image of the cache: draw into it once, then show it. */
    public static class CachedImage {
        private final BufferedImage image;

        CachedImage(BufferedImage image) {
            this.image = image;
        }

        /** A new Graphics that draws into the image. */
        public Graphics getGraphics() {
            return image.createGraphics();
        }

        public Image getImage() {
            return image;
        }
    }
}
