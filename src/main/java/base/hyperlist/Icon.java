package base.hyperlist;

import base.KImage;

public class Icon {
    public final KImage image;
    /** null for the image's own width; Integer.MIN_VALUE for the image's "minw" option */
    public final Integer width;

    public Icon(KImage image, Integer width) {
        this.image = image;
        this.width = width;
    }
}
