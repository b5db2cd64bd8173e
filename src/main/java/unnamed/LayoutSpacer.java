package unnamed;

import ani.Sprite;

/**
 * An empty place in a layout: a sprite that draws nothing and takes no mouse.
 */
public class LayoutSpacer extends Sprite {
    public LayoutSpacer() {
        this(null);
    }

    public LayoutSpacer(String id) {
        super(id, 0);
    }
}
