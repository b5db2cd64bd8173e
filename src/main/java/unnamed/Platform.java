package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

/**
 * Timers and small helpers of the client. Timed tasks run once, on the event dispatch thread.
 */
public class Platform {
    /** Extra output for finding faults; set with -Dchat.debug=true. */
    public static final boolean DEBUG = Boolean.getBoolean("chat.debug");

    private static final Map<String, Timer> namedTimers = new HashMap<>();

    /** Runs the task once after the delay. */
    public static void schedule(long delayMillis, Runnable task) {
        Timer timer = new Timer((int) Math.max(0, delayMillis), e -> task.run());
        timer.setRepeats(false);
        timer.start();
    }

    /** Runs the task once after the delay, unless cancelled by name first; replaces a timer of that name. */
    public static void scheduleNamed(long delayMillis, String name, Runnable task) {
        Timer timer = new Timer((int) Math.max(0, delayMillis), null);
        timer.addActionListener(e -> {
            synchronized (namedTimers) {
                if (namedTimers.get(name) == timer) {
                    namedTimers.remove(name);
                }
            }
            task.run();
        });
        timer.setRepeats(false);
        synchronized (namedTimers) {
            Timer old = namedTimers.put(name, timer);
            if (old != null) {
                old.stop();
            }
        }
        timer.start();
    }

    /** Stops the timer of that name if it has not run yet. */
    public static void cancelTimer(String name) {
        synchronized (namedTimers) {
            Timer timer = namedTimers.remove(name);
            if (timer != null) {
                timer.stop();
            }
        }
    }

    /** Runs the task later on the event dispatch thread. */
    public static void invokeLater(Runnable task) {
        SwingUtilities.invokeLater(task);
    }

    /** The perceived brightness of a colour, 0 (black) to 255 (white). */
    public static int getBrightness(Color color) {
        return (int) Math.round(0.299 * color.getRed() + 0.587 * color.getGreen() + 0.114 * color.getBlue());
    }
}
