package ani.handler;

import java.awt.AWTEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Offers a component's events to its interceptors, the highest z first and among equals the
 * last added first; the first that claims an event gets it alone.
 */
public class EventDelegator {
    private final List<EventInterceptor> interceptors = new ArrayList<>();

    public synchronized void addEventInterceptor(EventInterceptor interceptor) {
        interceptors.add(interceptor);
    }

    public synchronized void removeEventInterceptor(EventInterceptor interceptor) {
        interceptors.remove(interceptor);
    }

    /** @return true when an interceptor took the event */
    public boolean delegate(AWTEvent event) {
        List<EventInterceptor> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<>(interceptors);
        }
        Collections.reverse(snapshot);
        snapshot.sort(Comparator.comparingInt(EventInterceptor::getZIndex).reversed());
        for (EventInterceptor interceptor : snapshot) {
            if (interceptor.shouldDispatchEvent(event)) {
                interceptor.dispatchEvent(event);
                return true;
            }
        }
        return false;
    }
}
