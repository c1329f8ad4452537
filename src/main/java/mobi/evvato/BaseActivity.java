/*
 * Base activity that registers itself with App as the current activity while resumed and sends an
 * authenticated user to a wallet verification screen until a synced flag is stored. It also hands
 * an activity result to a one-shot callback. startActivityWithCallback stores the callback,
 * onActivityResult stores the returned intent, and onPostResume delivers it shortly after the
 * activity is visible again.
 */
package mobi.evvato;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import mobi.evvato.events.SetMySelfRequest;
import mobi.evvato.tool.ActionExecutor;
import mobi.evvato.tool.LWallet;

public class BaseActivity extends FragmentActivity {

    private boolean isPause;
    private ActionExecutor.OnActivityResultCallback callback;
    private Intent data;
    private Handler mHandler;
    private SharedPreferences pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);
        isPause = false;

        // Every resume relaunches verification until doSetSelfInfo stores btc_synced_correctly as
        // true.
        if (pref.getBoolean("is_auth", false)) {
            if (pref.getBoolean("btc_synced_correctly", false) == false) {
                Intent i = new Intent(this, AcBtcPass.class);
                i.putExtra("mode", "verify");
                startActivityForResult(i, 11001);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The result is delivered 500 ms after resume, and then both fields are cleared so it is
        // delivered only once.
        if (callback != null && data != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callback.call(data);
                    data = null;
                    callback = null;
                }
            }, 500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPause = true;
        App.getInstance().setCurrentActivity(null);
    }

    public boolean isPause() {
        return isPause;
    }

    public void displayNetwork() {

    }

    public void hideNetwork() {

    }

    public void startActivityWithCallback(Intent intent, int requestCode, ActionExecutor.OnActivityResultCallback callback) {
        this.callback = callback;
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A non-OK 1009 result drops the callback, so it is never called for that request.
            case 1009: {
                if (resultCode == RESULT_OK) {
                    this.data = data;
                } else {
                    callback = null;
                }
                break;
            }
            case 11001: {
                // result of the wallet verification screen
                if (RESULT_OK == resultCode) {
                    String result = data.getStringExtra("result");
                    App.log("!~! result: " + result);
                    if ("created".equals(result)) {
                        doSetSelfInfo();
                    } else if ("restored".equals(result)) {
                        doSetSelfInfo();
                    } else {
                        Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    finish();
                }
                break;
            }
            default: {
                this.data = data;
                break;
            }

        }
    }

    /**
     * Posts the wallet's root public key and current receive address on Bus, then saves the synced
     * flags and the address so onResume stops requesting verification. If the wallet is null or a
     * step throws, nothing is saved, and verification is requested again on the next resume.
     */
    private void doSetSelfInfo() {
        App.log("BTCW = doSetSelfInfo");
        SetMySelfRequest request = new SetMySelfRequest();

        try {
            LWallet wallet = LWallet.getInstance(App.getInstance());
            if (wallet != null) {
                String payAddr;
                String pubKey = wallet.getMyRootPubKey();
                request.setMsgKey(pubKey);
                payAddr = wallet.currentReceiveAddress().toString();
                request.setPayKey(payAddr);
                Bus.getInstance().post(request);
                pref.edit().putBoolean("btc_sync_process", false).putBoolean("btc_synced_correctly", true)
                        .putString("btc_addr", payAddr).putLong("btc_addr_sent_time", System.currentTimeMillis()).putBoolean("btc_backuped", true).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
