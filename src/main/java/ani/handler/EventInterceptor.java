package ani.handler;

import java.awt.AWTEvent;

public interface EventInterceptor {
    /** @return true to claim the event */
    boolean shouldDispatchEvent(AWTEvent event);

    void dispatchEvent(AWTEvent event);

    /** Interceptors with a higher z are asked first. */
    default int getZIndex() {
        return 0;
    }
}
