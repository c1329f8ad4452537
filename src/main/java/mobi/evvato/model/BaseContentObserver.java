/*
 * ContentObserver base that throttles change callbacks. onEv runs only if more than 10000 ms have
 * passed since the last call that ran it, and other calls are dropped. Subclasses supply
 * getContentName for the log and onEv for the work.
 */
package mobi.evvato.model;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import mobi.evvato.App;

public abstract class BaseContentObserver extends ContentObserver {
    private long evTime = 0;

    public BaseContentObserver(Handler handler) {
        super(handler);
    }

    @Override
    public void onChange(boolean selfChange) {
        onChange(selfChange, null);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        // Because evTime starts at 0, the first call passes.
        if ((System.currentTimeMillis() - evTime) > 10000) {
            evTime = System.currentTimeMillis();
            App.log("Event=" + getContentName() + " self=" + selfChange + " uri=" + uri);
            onEv();
        }
    }

    public abstract String getContentName();
    public abstract void onEv();
}
