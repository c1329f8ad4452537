/*
 * Runs one background loop that, every 300 ms, drops typing users idle for more than five seconds
 * and reports the rest to a listener, e.g. "Ann, Bob" followed by the localized "writing" text and
 * cycling dots. getInstance creates the worker and starts it on App.tm when none exists, and
 * replaces listener and context on every call. When the list empties, the loop clears the shared
 * instance so the next call starts a fresh worker, then sends "" to the listener to clear the
 * display.
 */
package mobi.evvato.model;

import android.content.Context;

import java.util.concurrent.CopyOnWriteArrayList;

import mobi.evvato.App;
import mobi.evvato.R;

public class TypingFactory implements Runnable {
    private boolean running = false;
    private onTypingListener listener;
    private Context ctx;

    public interface onTypingListener {
        public void onTyping(String text);
    }

    private static TypingFactory instance;

    private TypingFactory(Context context, onTypingListener listener) {
        this.listener = listener;
        ctx = context;
        if (!running)
            App.tm.exec(this);
    }

    public static synchronized TypingFactory getInstance(Context context, onTypingListener listener) {
        if (instance == null)
            instance = new TypingFactory(context, listener);
        instance.listener = listener;
        instance.ctx = context;
        return instance;
    }

    private CopyOnWriteArrayList<TypingUser> mTypingUsers = new CopyOnWriteArrayList<>();

    /**
     * A user already present, matched by user id, only has its timestamp refreshed. A new user is
     * added here and also handed on if the loop has already been replaced.
     */
    public void add(TypingUser tu) {
        if (mTypingUsers.contains(tu)) {
            for (int i = 0; i < mTypingUsers.size(); i++) {
                if (mTypingUsers.get(i).equals(tu)) {
                    mTypingUsers.get(i).refresh();
                    return;
                }
            }
            return;
        }
        mTypingUsers.add(tu);
        TypingFactory live = getInstance(ctx, listener);
        if (live != this) // this worker had found no one typing and ended
            live.add(tu);
    }


    @Override
    public void run() {
        running = true;
        while (running) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                running = false;
                App.track(e);
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mTypingUsers.size(); i++) {
                if (mTypingUsers.get(i).isExpired())
                    mTypingUsers.remove(i--);
                else sb.append(mTypingUsers.get(i).getName()).append(", ");
            }
            String rez = sb.toString();
            // At least one name was appended, so the trailing ", " is cut, e.g. "Ann, Bob, "
            // becomes "Ann, Bob".
            if (rez.length() >= 2) {
                rez = rez.substring(0, rez.length() - 2);

                listener.onTyping(rez + " " + ctx.getString(R.string.writing) + getDots());
            }

            // Locks the class, the same lock as the static synchronized getInstance, so clearing
            // the instance cannot interleave with creating a new one.
            synchronized (TypingFactory.class) {
                running = running && mTypingUsers.size() > 0;
                if (!running)
                    instance = null;
            }
        }
        listener.onTyping("");
    }

    private int dots = 0;

    /**
     * Cycles through 0, 1, 2 and 3 dots, then back to 0, advancing once per 300 ms tick.
     */
    private String getDots() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < dots; i++) {
            sb.append(".");
        }
        if (dots < 3) dots++;
        else dots = 0;
        return sb.toString();
    }

}
