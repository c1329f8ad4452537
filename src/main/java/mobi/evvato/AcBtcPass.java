/*
 * Lets the user create or restore a wallet whose seed phrase is kept, encrypted with a password,
 * in storage reached through Bus. Each resume posts StorageGetRequest, and the reply chooses the
 * mode. A missing or blank value gives create mode, where the password is typed twice; a stored
 * value gives verify mode, where the password decrypts it. confirm does its work on the App.tm
 * executor. In create mode it makes a fresh seed, encrypts it, posts StorageSetRequest and returns
 * "created". In verify mode it decrypts the seed, and doImport rebuilds the wallet, sets sync
 * flags and returns "restored". A failed storage read offers a retry or leaves for the home
 * screen.
 */
package mobi.evvato;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;

import mobi.evvato.events.StorageGetRequest;
import mobi.evvato.events.StorageGetResponseEvent;
import mobi.evvato.events.StorageSetRequest;
import mobi.evvato.tool.LWallet;
import mobi.evvato.tool.Tool;
import mobi.evvato.widgets.windows.BtcLostWarningWindow;
import mobi.evvato.widgets.windows.TryAgainWindow;

public class AcBtcPass extends Activity implements Bus.Subscriber {
    private EditText pass;
    /**
     * First password entry in create mode: null means the first entry is expected, non-null means
     * the confirmation is expected.
     */
    private String newPassword;
    private LWallet bt;

    /**
     * Taken from the intent, then overwritten by the start methods with "create" or "verify";
     * confirm also accepts "btc_pass_changed".
     */
    private String mode;

    /**
     * Shown around the import step and dismissed in onPause.
     */
    private ProgressDialog progressDialog;
    private TextView title;
    private TextView tvCreateWallet;
    private Button btnConfirm;
    /**
     * Wait dialog for the storage request; each sendStorageRequest replaces it.
     */
    private ProgressDialog pd;

    /**
     * Stored encrypted seed phrase with any leading "+++P24+++" removed, filled in by onEvent.
     */
    private String encryptedMnemonic;

    private SharedPreferences pref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.ac_btcpass);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.setCanceledOnTouchOutside(false);
        title = (TextView) findViewById(R.id.title);
        pass = (EditText) findViewById(R.id.btc_pass);
        mode = getIntent().getStringExtra("mode");
        tvCreateWallet = (TextView) findViewById(R.id.tv_create_wallet);
        btnConfirm = (Button) findViewById(R.id.confirm);
        // This sets the first screen from the intent, but the storage reply handled in onEvent
        // picks the mode again after each resume.
        if ("create".equalsIgnoreCase(mode)) {
            startWalletCreateMode();
        } else {
            if ("verify".equalsIgnoreCase(mode)) {
                startPasswordVerifyMode();
            }
        }
        try {
            // On failure the screen shows a network error and closes.
            bt = LWallet.getInstance(this);
        } catch (Exception e) {
            App.track(e);
            Toast.makeText(this, getString(R.string.btc_no_network), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Restarts the two-entry password flow; it is also reached after a mismatch, after the
     * lost-wallet warning is accepted and when storage holds nothing.
     */
    private void startWalletCreateMode() {
        newPassword = null;
        title.setText(R.string.enter_passw_created);
        title.setTextAppearance(AcBtcPass.this, android.R.style.TextAppearance);
        pass.setHint(R.string.typepass);
        pass.getText().clear();
        tvCreateWallet.setVisibility(View.GONE);

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPasswords();
            }
        });

        mode = "create";
    }

    /**
     * Both the button and the keyboard Done action lead to confirm; the editor listener is
     * installed only here.
     */
    private void startPasswordVerifyMode() {
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        title.setText(R.string.enter_passw_restore);
        title.setTextAppearance(AcBtcPass.this, android.R.style.TextAppearance);
        pass.getText().clear();
        pass.setHint(R.string.enter_password);
        tvCreateWallet.setVisibility(View.VISIBLE);
        pass.setOnEditorActionListener(new TextConfirmListener());
        mode = "verify";
    }

    /**
     * The dialog is built on the UI thread, but the request is posted at once from the calling
     * thread; the reply comes back in onEvent.
     */
    private void sendStorageRequest() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (pd != null) // the wait of a request sent before the screen paused
                        pd.dismiss();
                    pd = new ProgressDialog(AcBtcPass.this);
                    pd.setMessage(getString(R.string.wait_btc_creation));
                    pd.setCancelable(false);
                    pd.show();
                } catch (Exception e) {
                    App.track(e);
                }
            }
        });

        Bus.getInstance().post(new StorageGetRequest());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the request is sent so the reply is not missed.
        Bus.getInstance().register(this, StorageGetResponseEvent.class.getSimpleName());
        sendStorageRequest();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bus.getInstance().unregister(this);
        // Only progressDialog is closed here; pd and any confirm wait dialog are not.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Shows a wait dialog on the UI thread and then runs the password work on App.tm. Fewer than 4
     * characters is rejected, so "abc" fails while "abcd" continues. Every path that follows
     * closes the wait dialog through hideWaitDialog.
     */
    public void confirm() {
        final ProgressDialog waitDialog = new ProgressDialog(AcBtcPass.this);
        waitDialog.setMessage(getString(R.string.please_wait_passcheck));
        waitDialog.setCancelable(false);
        waitDialog.show();

        App.tm.exec(new Runnable() {
            @Override
            public void run() {
                if (pass.getText().length() < 4) {
                    App.getInstance().showToast(getString(R.string.too_short));
                    hideWaitDialog(waitDialog);
                }
                else {
                    if ("create".equalsIgnoreCase(mode)) {
                        try {
                            // A fresh instance is taken for creation; its exported seed is fed
                            // back into regenerate and then encrypted.
                            bt = LWallet.getInstance(AcBtcPass.this, true);
                            String s = bt.exportSeed();
                            bt.regenerate(s);
                            App.log("new mnemonic generated");
                            // The same typed password is what verify mode later gives to
                            // decryptPass.
                            String encrypted = LWallet.encryptPass(s, pass.getText().toString());
                            // The encrypted seed is handed to Bus for storage, and no reply is
                            // awaited before the screen returns "created".
                            Bus.getInstance().post(new StorageSetRequest(encrypted));
                            App.getInstance().showToast(R.string.btc_created_enter_pass_hint);

                            final Intent ii = new Intent();
                            ii.putExtra("result", "created");

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setResult(RESULT_OK, ii);
                                    finish();
                                    Tool.hideSoftKeyboard(AcBtcPass.this);
                                }
                            });
                        }
                        catch (Exception e) {
                            App.track(e);
                            App.getInstance().showToast(getString(R.string.btc_create_error));
                        }
                        finally {
                            hideWaitDialog(waitDialog);
                        }
                    }
                    // A separate if rather than else-if; the mode values cannot match both
                    // branches, so at most one of them runs.
                    if ("verify".equalsIgnoreCase(mode) || "btc_pass_changed".equalsIgnoreCase(mode)) {
                        try {
                            // Any exception from decryptPass ends in the catch below and shows
                            // bad_pass.
                            final String mnemonic = LWallet.decryptPass(encryptedMnemonic, pass.getText().toString());
                            final double currBal = 0;

                            if (currBal > 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        new AlertDialog.Builder(AcBtcPass.this)
                                                .setTitle(getString(R.string.are_you_sure))
                                                .setMessage(getString(R.string.user_friendly_hint_about_amount_of_btc) + "" +
                                                        new BigDecimal(currBal).setScale(8, BigDecimal.ROUND_HALF_UP).toPlainString() +
                                                        getString(R.string.user_friendly_hint_about_importing_of_wallet))
                                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        title.setText(R.string.enter_passw_created);
                                                        pass.setHint(R.string.typepass);
                                                    }
                                                })
                                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        progressDialog.show();
                                                        doImport(mnemonic);
                                                    }
                                                }).create().show();
                                    }
                                });
                            }
                            else {
                                // Runs on the worker thread; the Yes button path calls doImport on
                                // the UI thread instead.
                                doImport(mnemonic);
                            }
                        }
                        catch (Exception e) {
                            App.track(e);
                            App.getInstance().showToast(getString(R.string.bad_pass));
                        }
                        finally {
                            hideWaitDialog(waitDialog);
                        }
                    }
                }
            }
        });
    }

    /**
     * Accepts any AlertDialog, which includes ProgressDialog, and dismisses it on the UI thread
     * because confirm calls this from the worker.
     */
    private void hideWaitDialog(final AlertDialog dialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        });
    }

    /**
     * Rebuilds the wallet from the decrypted seed phrase, records it as backed up and synced, and
     * returns "restored". On any exception it shows import_error and the screen stays open.
     */
    private void doImport(String decrypted) {
        try {
            Tool.hideSoftKeyboard(AcBtcPass.this);
            bt.regenerate(decrypted);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    App.getInstance().showToast(getString(R.string.import_success));
                }
            });

            // Marks syncing as finished, the wallet as backed up and as synced correctly; apply
            // writes asynchronously.
            pref.edit()
                    .putBoolean("btc_sync_process", false)
                    .putBoolean("btc_backuped", true)
                    .putBoolean("btc_synced_correctly", true)
                    .apply();

            final Intent ii = new Intent();
            ii.putExtra("result", "restored");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK, ii);
                    finish();
                }
            });
        } catch (Exception e) {
            App.track(e);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    App.getInstance().showToast(getString(R.string.import_error));
                }
            });
        }
    }

    /**
     * Takes a View so it can serve as a click handler. The warning must be accepted before create
     * mode starts, and cancelling keeps the current mode.
     */
    public void createWallet(View v) {
        BtcLostWarningWindow btcLostWarningWindow = new BtcLostWarningWindow(this, new BtcLostWarningWindow.WindowCallback() {
            @Override
            public void onCancel() {
                // nothing to do
            }

            @Override
            public void onAccept() {
                startWalletCreateMode();
            }
        });
        btcLostWarningWindow.show();
    }

    @Override
    public void onEvent(final Bus.Event evt) {
        if (evt instanceof StorageGetResponseEvent) {
            StorageGetResponseEvent event = (StorageGetResponseEvent) evt;
            // On a failed read the wait dialog closes and the user can retry, which resends the
            // request, or cancel, which closes this screen and opens the home screen.
            if (!event.isRespOk()) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pd != null)
                            pd.dismiss();

                        TryAgainWindow tryAgainWindow = new TryAgainWindow(AcBtcPass.this, new TryAgainWindow.Callback() {
                            @Override
                            public void onCancel() {
                                finish();

                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_HOME);
                                // NEW_TASK is set on the home intent, which is started after
                                // finish has been requested.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }

                            @Override
                            public void onAccept() {
                                sendStorageRequest();
                            }
                        });
                        tryAgainWindow.show();
                    }
                });
            }
            else {
                encryptedMnemonic = event.getData();
                // A null or whitespace-only value leads to create mode in the else branch.
                if (encryptedMnemonic != null && encryptedMnemonic.trim().length() != 0) {
                    // The prefix is removed, so "+++P24+++abc" becomes "abc"; a value that is only
                    // the prefix becomes empty and selects create mode below.
                    if (encryptedMnemonic.startsWith("+++P24+++"))
                        encryptedMnemonic = encryptedMnemonic.substring("+++P24+++".length());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pd != null)
                                pd.dismiss();
                            if (encryptedMnemonic.isEmpty())
                                startWalletCreateMode();
                            else
                                startPasswordVerifyMode();

                        }
                    });
                }
                else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pd != null)
                                pd.dismiss();
                            startWalletCreateMode();
                        }
                    });
                }
            }
        }
    }

    /**
     * First call stores an entry of at least 4 characters and clears the field for confirmation.
     * The second call proceeds to confirm only on an exact match, with newPassword reset first. A
     * mismatch restarts create mode and discards the first entry.
     */
    public void checkPasswords() {
        if (newPassword == null) {
            if (pass.getText().length() < 4)
                App.getInstance().showToast(getString(R.string.too_short));
            else{
                newPassword = pass.getText().toString();
                pass.getText().clear();
                pass.setHint(R.string.confirm_password);
            }
        }
        else {
            if (!newPassword.isEmpty() && newPassword.equals(pass.getText().toString())) {
                newPassword = null;
                confirm();
            }
            else {
                startWalletCreateMode();
                App.getInstance().showToast(getString(R.string.passwords_dont_match));
            }
        }
    }

    /**
     * Maps the keyboard Done action to the handler for the current mode; returning false lets the
     * default editor action handling run too.
     */
    class TextConfirmListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if ("verify".equalsIgnoreCase(mode)) {
                    // The keyboard is hidden before confirm shows its wait dialog.
                    Tool.hideSoftKeyboard(AcBtcPass.this);
                    confirm();
                }
                else if ("create".equalsIgnoreCase(mode)) {
                    checkPasswords();
                }
            }
            return false;
        }
    }
}
