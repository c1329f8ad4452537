package mobi.evvato.connectors;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import mobi.evvato.App;

/** Google accounts on the phone and an OAuth token for one of them, through AccountManager. */
public class GAuthHelper {
    private static final String ACCOUNT_TYPE = "com.google";
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file";

    private final Activity act;
    private final AccountManager am;

    public interface OAuthCallbackListener {
        /** Called on the UI thread; token is null when cancelled or failed. */
        void callback(String token);
    }

    public GAuthHelper(Activity act) {
        this.act = act;
        am = AccountManager.get(act);
    }

    public String[] getAccNames() {
        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++)
            names[i] = accounts[i].name;
        return names;
    }

    public void getAuthToken(String accountName, final OAuthCallbackListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        Account account = null;
        for (Account a : am.getAccountsByType(ACCOUNT_TYPE))
            if (a.name.equals(accountName))
                account = a;
        if (account == null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.callback(null);
                }
            });
            return;
        }
        am.getAuthToken(account, SCOPE, null, act, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                String token = null;
                try {
                    token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                } catch (Exception e) {
                    App.track(e);
                }
                listener.callback(token);
            }
        }, handler);
    }
}
