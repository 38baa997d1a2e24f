package org.simple.eventbus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the EventBus library (org.simple.eventbus), which no registry serves: post(event,
 * tag) hands the event to every subscriber of that tag, on the posting thread.
 */
public class EventBus {

    public interface Subscriber {
        void onEvent(Object event);
    }

    private static final EventBus DEFAULT = new EventBus();
    private final Map<String, List<Subscriber>> subscribers = new HashMap<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public synchronized void subscribe(String tag, Subscriber subscriber) {
        List<Subscriber> list = subscribers.get(tag);
        if (list == null) {
            list = new ArrayList<>();
            subscribers.put(tag, list);
        }
        list.add(subscriber);
    }

    public synchronized void unsubscribe(String tag, Subscriber subscriber) {
        List<Subscriber> list = subscribers.get(tag);
        if (list != null) {
            list.remove(subscriber);
        }
    }

    public void post(Object event, String tag) {
        List<Subscriber> list;
        synchronized (this) {
            // Subscribers are looked up by tag alone, unlike the library, which also matches the
            // event's type against each subscribing method's parameter type.
            List<Subscriber> found = subscribers.get(tag);
            list = found == null ? new ArrayList<Subscriber>() : new ArrayList<>(found);
        }
        for (Subscriber subscriber : list) {
            subscriber.onEvent(event);
        }
    }
}
