package unnamed;

/**
 * Measures the time between start and stop.
 */
public class StopWatch {
    private long startNanos;
    private long stopNanos;

    public void start() {
        startNanos = System.nanoTime();
        stopNanos = 0;
    }

    public void stop() {
        stopNanos = System.nanoTime();
    }

    /** The milliseconds from start to stop, or to now while running. */
    public long getMilliTimeElapsed() {
        return ((stopNanos != 0 ? stopNanos : System.nanoTime()) - startNanos) / 1000000L;
    }
}
