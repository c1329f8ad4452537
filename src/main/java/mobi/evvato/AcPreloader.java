/*
 * Acts as a startup gate on every onStart. Until the licence text has been accepted, it shows that
 * text in a dialog. Otherwise a stored "is_auth" flag opens the main screen, and its absence
 * starts registration. Accepting the dialog stores "eula_accepted" and makes the same two-way
 * choice, while declining closes this screen.
 */
package mobi.evvato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.util.Locale;

import mobi.evvato.events.OnRegEvent;
import mobi.evvato.events.SendLocaleRequest;

public class AcPreloader extends BaseActivity {
    private SharedPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_preloader);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!App.checkEula()) {
            showEula();
        }
        else if (pref.getBoolean("is_auth", false)) {
            doNext();
        }
        else {
            startReg();
        }
    }

    public void showEula() {
        String eula = "";
        try {
            InputStream inputStream = getResources().openRawResource(
                    R.raw.eula);

            // The buffer is sized by available() and filled by a single read, then decoded with
            // the platform default charset.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);

            eula = new String(buffer);
            inputStream.close();
        } catch (Exception ex) {
            App.track(ex);
            finish();
        }
        final String msg = eula;
        // The dialog cannot be cancelled, so the back key or an outside tap cannot skip the
        // choice.
        new AlertDialog.Builder(this).setTitle(R.string.eula_title)
                .setMessage(msg)
                .setPositiveButton(R.string.eula_accept,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface,
                                                int i) {

                                pref.edit().putBoolean("eula_accepted", true)
                                        .apply();

                                if (pref.getBoolean("is_auth", false)) {
                                    doNext();
                                }
                                else {
                                    startReg();
                                }

                                dialogInterface.dismiss();
                            }
                        })
                .setNegativeButton(R.string.eula_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                finish();

                            }
                        }).setCancelable(false).create().show();
    }

    /**
     * Starts the dispatcher, then posts the language ahead of OnRegEvent. The language comes from
     * the saved "locale" preference, or else from the device.
     */
    private void startReg() {
		App.startDispatcher();
        Bus.getInstance().post(new SendLocaleRequest(pref.getString("locale", Locale.getDefault().getLanguage())));
        Bus.getInstance().post(new OnRegEvent());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Starts the dispatcher, opens the main screen, and finishes this one with a fade-out
     * transition.
     */
    private void doNext() {
		App.startDispatcher();
        AcMain.launch(this);
        finish();
        overridePendingTransition(R.anim.hold, R.anim.fadeout);
    }
}
