// Stand-in for the vendored event bus library, which no registry serves: events posted under a
// tag reach the receivers registered for that tag, on the main thread.
package com.selrifen.v5.libs.eventbus;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    private static final EventBus DEFAULT = new EventBus();
    private final Map<String, List<Receiver>> receivers = new ConcurrentHashMap<>();

    public interface Receiver {
        void onEvent(Object event);
    }

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public void register(String tag, Receiver receiver) {
        receivers.computeIfAbsent(tag, t -> new CopyOnWriteArrayList<>()).add(receiver);
    }

    public void unregister(Receiver receiver) {
        for (List<Receiver> list : receivers.values()) {
            list.remove(receiver);
        }
    }

    /** Delivered at once on the main thread, else posted to it. */
    public void post(final Object event, String tag) {
        List<Receiver> list = receivers.get(tag);
        if (list == null) {
            return;
        }
        for (final Receiver receiver : list) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                receiver.onEvent(event);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> receiver.onEvent(event));
            }
        }
    }
}
