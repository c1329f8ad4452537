package mobi.evvato.tool;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import mobi.evvato.App;

/**
 * Whether the contacts and the dialogs are synced with the server, and whether a contacts sync is running.
 * The synced flags are kept in the default prefs so they survive restarts; "syncing" lives only while
 * the process does (a sync cut short by a restart isn't running any more).
 */
public class SyncHelper {
    private static final String CT_SYNCED = "ct_synced";
    private static final String DLG_SYNCED = "dlg_synced";

    private static volatile boolean ctSyncing;

    private static SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    public static boolean isCtSynced() {
        return pref().getBoolean(CT_SYNCED, false);
    }

    public static boolean isCtSyncing() {
        return ctSyncing;
    }

    public static boolean isDlgSynced() {
        return pref().getBoolean(DLG_SYNCED, false);
    }

    public static void setCtSynced() {
        ctSyncing = false;
        pref().edit().putBoolean(CT_SYNCED, true).commit();
    }

    public static void setCtUnSynced() {
        pref().edit().putBoolean(CT_SYNCED, false).commit();
    }

    public static void setCtSyncing(boolean syncing) {
        ctSyncing = syncing;
    }

    public static void setDlgSynced() {
        pref().edit().putBoolean(DLG_SYNCED, true).commit();
    }

    public static void setDlgUnSynced() {
        pref().edit().putBoolean(DLG_SYNCED, false).commit();
    }
}
