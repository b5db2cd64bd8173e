package base;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageObserver;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An image of the client's, loaded asynchronously from the picture folder (the setting
 * {@code chat.pics}, default {@code pics/} under the working directory). Options after
 * {@code ...} in a file name ({@code x...w_15.h_24.gif}) are read, never part of the file name.
 * A missing file gives a blank placeholder: a plain light box, half transparent, sized by the
 * w_/h_ options, else 32x32. The option recolor_R,G,B tints the image (the placeholder too).
 */
public class KImage {
    public static final String PICS_PROPERTY = "chat.pics";
    private static final Map<File, Integer> FRAME_COUNTS = new ConcurrentHashMap<>();

    private final File file;
    private final Map<String, String> options;
    private final Image image;

    private KImage(File file, Map<String, String> options, Image image) {
        this.file = file;
        this.options = options;
        this.image = image;
    }

    /** Starts loading the image that a "pics/..." path names. */
    public static KImage load(String path) {
        String name = path.startsWith("pics/") ? path.substring(5) : path;
        Map<String, String> options = new HashMap<>();
        int dots = name.indexOf("...");
        if (dots >= 0) {
            String rest = name.substring(dots + 3);
            int ext = rest.lastIndexOf('.');
            String optionText = ext >= 0 ? rest.substring(0, ext) : rest;
            name = name.substring(0, dots) + (ext >= 0 ? rest.substring(ext) : "");
            for (String option : optionText.split("\\.")) {
                int sep = option.indexOf('_');
                options.put(sep >= 0 ? option.substring(0, sep) : option, sep >= 0 ? option.substring(sep + 1) : "");
            }
        }
        File file = new File(System.getProperty(PICS_PROPERTY, "pics"), name);
        return new KImage(file, options, image(file, options));
    }

    /** The file's image, or the placeholder, tinted by the recolor_R,G,B option when it has one. */
    private static Image image(File file, Map<String, String> options) {
        Image image = file.isFile() ? Toolkit.getDefaultToolkit().createImage(file.getPath())
                : placeholder(intOption(options, "w", 32), intOption(options, "h", 32));
        if (!options.containsKey("recolor")) {
            return image;
        }
        String[] rgb = options.get("recolor").split(",");
        try {
            int red = Integer.parseInt(rgb[0].trim());
            int green = Integer.parseInt(rgb[1].trim());
            int blue = Integer.parseInt(rgb[2].trim());
            return Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(image.getSource(), new RGBImageFilter() {
                @Override
                public int filterRGB(int x, int y, int argb) {
                    return argb & 0xff000000 | (argb >> 16 & 0xff) * red / 255 << 16
                            | (argb >> 8 & 0xff) * green / 255 << 8 | (argb & 0xff) * blue / 255;
                }
            }));
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // not R,G,B: as it is
            return image;
        }
    }

    /** A light box, half transparent, so that pictures drawn over each other all show. */
    private static Image placeholder(int width, int height) {
        BufferedImage box = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = box.createGraphics();
        g.setColor(new Color(235, 235, 235, 160));
        g.fillRect(0, 0, box.getWidth(), box.getHeight());
        g.dispose();
        return box;
    }

    private static int intOption(Map<String, String> options, String key, int def) {
        try {
            String value = options.get(key);
            return value == null || value.isEmpty() || Integer.parseInt(value) <= 0 ? def : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Loads the image for the observer, which is told as it arrives. */
    public void prepare(ImageObserver observer) {
        Toolkit.getDefaultToolkit().prepareImage(image, -1, -1, observer);
    }

    public Image getImage() {
        return image;
    }

    public boolean hasImage() {
        return image != null;
    }

    public int getWidth(ImageObserver observer) {
        return image.getWidth(observer);
    }

    public int getHeight(ImageObserver observer) {
        return image.getHeight(observer);
    }

    public int getInt(String key, int def) {
        try {
            return options.containsKey(key) ? Integer.parseInt(options.get(key)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public void paint(Graphics g, int x, int y, ImageObserver observer) {
        g.drawImage(image, x, y, observer);
    }

    public void paint(Graphics g, int x, int y, int width, int height, ImageObserver observer) {
        g.drawImage(image, x, y, width, height, observer);
    }

    /**
     * The number of frames of one run of the animation; 1 for a still image or a placeholder.
     * Each file is read once; its copies share the count.
     */
    public int getFrameCount() {
        return FRAME_COUNTS.computeIfAbsent(file, KImage::countFrames);
    }

    private static int countFrames(File file) {
        if (!file.isFile()) {
            return 1;
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = readers.next();
                reader.setInput(in);
                return Math.max(1, reader.getNumImages(true));
            }
        } catch (IOException e) {
            // unreadable: one frame
        }
        return 1;
    }

    /** The same picture with an animation state of its own. */
    public KImage copy() {
        return file.isFile() ? new KImage(file, options, image(file, options)) : this;
    }

    /** A copy of its own, loaded for the given observers. */
    public KImage copyForAlwaysCopy(ImageObserver[] observers) {
        KImage copy = copy();
        for (ImageObserver observer : observers) {
            if (observer != null) {
                copy.prepare(observer);
            }
        }
        return copy;
    }

    public static class PaintParams {
        public final ImageObserver observer;

        public PaintParams(ImageObserver observer) {
            this.observer = observer;
        }
    }
}
