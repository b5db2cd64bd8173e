package base.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Observers registered by the names of the protocols they want to see.
 */
public class EventObservers {
    private final Map<Object, List<IEventObserver>> observers = new HashMap<>();

    public synchronized void registerObserver(Object[] types, IEventObserver observer) {
        for (Object type : types) {
            observers.computeIfAbsent(type, k -> new ArrayList<>()).add(observer);
        }
    }

    public synchronized void removeObserver(Object[] types, IEventObserver observer) {
        for (Object type : types) {
            List<IEventObserver> list = observers.get(type);
            if (list != null) {
                list.remove(observer);
            }
        }
    }

    /**
     * @return true when one of the observers of this type consumed the token
     */
    public boolean fire(Object type, IEventToken token) {
        List<IEventObserver> list;
        synchronized (this) {
            list = observers.containsKey(type) ? new ArrayList<>(observers.get(type)) : List.of();
        }
        for (IEventObserver observer : list) {
            if (observer.treat(token)) {
                return true;
            }
        }
        return false;
    }
}
