package unnamed;

/**
 * Layout of the channel background items.
 */
public class ChannelBgLayout {

    /**
     * Where an item rests: {@code factor} is a share of the panel's width, {@code baseY} a
     * distance in pixels from the panel's top.
     */
    public static class ScalePair {
        public double factor;
        public double baseY;

        public ScalePair(double factor, double baseY) {
            this.factor = factor;
            this.baseY = baseY;
        }
    }
}
