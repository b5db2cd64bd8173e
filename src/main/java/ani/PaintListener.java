package ani;

import java.awt.Graphics;
import java.awt.image.ImageObserver;

/**
 * Called around each paint of a stage: before its sprites are drawn and after.
 */
public interface PaintListener {
    void beforePaint(Graphics g, int width, int height, ImageObserver observer);

    void afterPaint(Graphics g, int width, int height, ImageObserver observer);
}
