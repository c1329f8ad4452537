package mobi.evvato;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.evvato.connectors.Dispatcher;
import mobi.evvato.model.FMessage;
import mobi.evvato.tool.Notificator;

/**
 * The application: app-wide state (current and main screen, my user id), logging, the background pool,
 * toasts from any thread, notifications, and the start of the Dispatcher.
 */
public class App extends Application {
    private static final String TAG = "Evvato";

    private static App instance;

    public static boolean SIP_SERVICE_SUPPORT = true;

    /** The background pool: App.tm.exec(runnable). */
    public static final TaskManager tm = new TaskManager();

    private Activity currentActivity;
    private AcMain mainActivity;
    private Handler handler;

    public static class TaskManager {
        private final ExecutorService pool = Executors.newCachedThreadPool();

        public void exec(final Runnable r) {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        r.run();
                    } catch (Throwable t) {
                        track(t);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        handler = new Handler(Looper.getMainLooper());
        SIP_SERVICE_SUPPORT = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SIP_SERVICE_SUPPORT_KEY", true);
        applyLocale();
        initImageLoader();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyLocale(); // the system's configuration replaced the chosen language
    }

    private void applyLocale() {
        String locale = PreferenceManager.getDefaultSharedPreferences(this).getString("locale", "");
        // the language chosen in settings, applied as AcSettings.setLocale does
        if (!locale.isEmpty()) {
            getResources().getConfiguration().locale = new Locale(locale);
            getResources().updateConfiguration(getResources().getConfiguration(), getResources().getDisplayMetrics());
        }
    }

    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .diskCacheSize(50 * 1024 * 1024)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public static App getInstance() {
        return instance;
    }

    public static void log(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void track(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static boolean checkEula() {
        return PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("eula_accepted", false);
    }

    /** Starts the one Dispatcher; a second call does nothing. */
    public static void startDispatcher() {
        Dispatcher.start(instance);
    }

    /** The per-chat notification of an incoming message. */
    public static void postNotification(FMessage msg) {
        Notificator.getInstance(instance).showNotification(msg);
    }

    public String getMyUserId() {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("my_user_id", "");
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public AcMain getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(AcMain activity) {
        mainActivity = activity;
    }

    public void showToast(final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.this, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }
}
