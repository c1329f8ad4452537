package mobi.evvato.connectors;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The app's default SharedPreferences, loaded once under a lock (DbHelper loads them when it's built). */
public class SynchronizedSharedPreferences {
    private final Context ctx;
    private SharedPreferences pref;

    private SynchronizedSharedPreferences(Context ctx) {
        this.ctx = ctx;
    }

    public static SynchronizedSharedPreferences create(Context ctx) {
        return new SynchronizedSharedPreferences(ctx);
    }

    public synchronized SynchronizedSharedPreferences init() {
        if (pref == null)
            pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        return this;
    }
}
