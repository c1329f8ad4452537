package mobi.evvato;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's event bus: an event goes to every subscriber registered under the event's simple class name,
 * and is delivered on the main thread: at once when posted there (a request is handled before post returns), else
 * through the main looper.
 */
public class Bus {
    public interface Event {
    }

    public interface Subscriber {
        void onEvent(Event evt);
    }

    private static final Bus instance = new Bus();

    private final ConcurrentHashMap<String, Set<Subscriber>> subscribers = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static Bus getInstance() {
        return instance;
    }

    public void register(Subscriber subscriber, String eventSimpleName) {
        Set<Subscriber> set = subscribers.get(eventSimpleName);
        if (set == null) {
            subscribers.putIfAbsent(eventSimpleName, new CopyOnWriteArraySet<Subscriber>());
            set = subscribers.get(eventSimpleName);
        }
        set.add(subscriber);
    }

    public void unregister(Subscriber subscriber) {
        for (Set<Subscriber> set : subscribers.values())
            set.remove(subscriber);
    }

    public void post(final Event evt) {
        final Set<Subscriber> set = subscribers.get(evt.getClass().getSimpleName());
        if (set == null)
            return;
        for (final Subscriber subscriber : set) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                subscriber.onEvent(evt);
                continue;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (set.contains(subscriber))
                        subscriber.onEvent(evt);
                }
            });
        }
    }
}
