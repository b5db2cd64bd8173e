package unnamed;

/**
 * Curves for things that wander, orbit and flutter. Times are in milliseconds, rates in radians
 * per second.
 */
public class MotionCurves {

    /**
     * A point; the curves write into it. As the resting place of a channel background item its
     * x is a share of the panel's width and its y is in pixels, also kept as the factor and baseY
     * of a ScalePair.
     */
    public static class ScreenPoint extends ChannelBgLayout.ScalePair {
        public double x;
        public double y;

        public ScreenPoint(double x, double y) {
            super(x, y);
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Writes into the point where a Lissajous figure stands at that time: x = sin(a) and
     * y = cos(a * lobes / spread) with a = time * speed / 1000, both within -1 and 1.
     *
     * @param speed  radians per second along the figure
     * @param lobes  with spread, how many turns y makes while x makes one
     * @param spread with lobes, how many turns y makes while x makes one
     */
    public static void computePoint(double speed, int lobes, double spread, long time, ScreenPoint point) {
        double a = time * speed / 1000.0;
        point.x = Math.sin(a);
        point.y = Math.cos(a * lobes / spread);
    }

    /**
     * A smooth wavering value within -1 and 1: the mean of three sine waves of the given rates
     * (radians per second) at that time.
     */
    public static double curveValue(double rate1, double rate2, double rate3, long time) {
        double seconds = time / 1000.0;
        return (Math.sin(rate1 * seconds) + Math.sin(rate2 * seconds) + Math.sin(rate3 * seconds)) / 3.0;
    }

    /**
     * The next place of something that eases from its last place towards a target: every
     * {@code stepMillis} that passed since the last update it covers the share {@code ease} of the
     * way left. It flutters up and down by {@code amplitude} pixels while it moves.
     *
     * @param last        the last place; null starts at the target
     * @param lastUpdate  when the last place was computed; 0 reaches the target at once
     */
    public static ScreenPoint nextPosition(double targetX, double targetY, double amplitude, ScreenPoint last,
            float ease, int stepMillis, long now, long lastUpdate) {
        if (last == null || lastUpdate <= 0) {
            return new ScreenPoint(targetX, targetY);
        }
        double steps = Math.max(0, now - lastUpdate) / (double) Math.max(1, stepMillis);
        double share = 1.0 - Math.pow(1.0 - ease, steps);
        double flutter = amplitude * Math.sin(now * 2.0 * Math.PI / 400.0);
        return new ScreenPoint(last.x + (targetX - last.x) * share, last.y + (targetY - last.y) * share + flutter * share);
    }
}
