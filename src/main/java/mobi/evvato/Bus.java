package mobi.evvato;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's event bus: an event goes to every subscriber registered under the event's simple class name,
 * and is delivered on the main thread: at once when posted there (a request is handled before post returns), else
 * through the main looper, to those registered when it is delivered.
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
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // delivered to those registered when the main thread takes it: a screen that asked in onCreate and
            // registers for the reply in onResume gets a reply that came in between
            handler.post(new Runnable() {
                @Override
                public void run() {
                    post(evt);
                }
            });
            return;
        }
        Set<Subscriber> set = subscribers.get(evt.getClass().getSimpleName());
        if (set == null)
            return;
        for (Subscriber subscriber : set) {
            if (set.contains(subscriber))
                subscriber.onEvent(evt);
        }
    }
}
