/*
 * Shows a QR image built from the phone number passed in the intent and lets the user scan another
 * QR code. Scan results go one of two ways: a "callback=" url is signed with the wallet and sent
 * over HTTP on a background thread, and any other text is posted on the Bus as a SendQRRequest.
 * For a SendQRRequest, a progress dialog and a 60-second timer cover the wait, and a
 * FormReceiveEvent ends it and may open a chat screen. The activity is registered for
 * FormReceiveEvent only between onResume and onPause.
 */
package mobi.evvato;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import mobi.evvato.events.FormReceiveEvent;
import mobi.evvato.events.SendQRRequest;
import mobi.evvato.tool.LWallet;
import mobi.evvato.tool.Tool;

public class AcQrCode extends BaseActivity implements Bus.Subscriber {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The same animation pair is used again in onBackPressed, so opening and closing slide the
        // same way.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_qrcode);
        // One listener serves both image buttons and chooses the action by view id.
        listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.iv_scan) { //scan
                    // Starts CaptureActivity with request code 1, limited to QR codes, with a 300
                    // dp square converted to pixels and the saved "locale" preference (default
                    // "ru"); the result returns in onActivityResult.
                    Intent intentScan = new Intent(AcQrCode.this, CaptureActivity.class);
                    intentScan.setAction("com.google.zxing.client.android.SCAN");
                    intentScan.addCategory(Intent.CATEGORY_DEFAULT);
                    intentScan.putExtra("SCAN_FORMATS", "QR_CODE_MODE");
                    intentScan.putExtra("SCAN_WIDTH", (int) Tool.convertDpToPixel(300, AcQrCode.this));
                    intentScan.putExtra("SCAN_HEIGHT", (int) Tool.convertDpToPixel(300, AcQrCode.this));
                    intentScan.putExtra("locale", PreferenceManager.getDefaultSharedPreferences(AcQrCode.this).getString("locale", "ru"));
                    startActivityForResult(intentScan, 1);
                } else if (v.getId() == R.id.iv_back) { //back
                    onBackPressed();
                }

            }

        };
        findViewById(R.id.iv_scan).setOnClickListener(listener);
        findViewById(R.id.iv_back).setOnClickListener(listener);
        ImageView ivQr = (ImageView) findViewById(R.id.ivQr);
        // The phone number titles the screen, is encoded into the QR image, and is compared
        // against scan results.
        phone = getIntent().getStringExtra("phone_number");
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(phone);

        String urlQr = null;
        try {
            // The "qr_address" preference, falling back to the string resource, is a format
            // pattern filled with width 400, height 400, the url-encoded phone and the url-encoded
            // literal "L|0"; if the UTF-8 encoding throws, urlQr stays null and no image is
            // loaded.
            urlQr = String.format(PreferenceManager.getDefaultSharedPreferences(this).getString("qr_address", getString(R.string.qr_address)), 400, 400, URLEncoder.encode(phone), URLEncoder.encode("L|0", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            App.track(e);
        }
        if (!Tool.isEmptyString(urlQr)) {
            Tool.loadImage(this, urlQr, null, ivQr, 0, 0);
        }
        // The dialog is built once and shown by showPreloader; it is cancelable, but cancelling it
        // does not stop the timeout timer.
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.login_request_proccess));
        pd.setCancelable(true);
    }


    /**
     * Coordinates of the last ACTION_DOWN, compared against the ACTION_UP position.
     */
    private float lastX;
    private float lastY;

    // a swipe to the right closes the screen
    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {

        switch (touchevent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                lastX = touchevent.getX();
                lastY = touchevent.getY();
                break;
            }
        }
        if (MotionEvent.ACTION_UP == touchevent.getAction()) {
            float currentX = touchevent.getX();
            float currentY = touchevent.getY();
            // Down at (50,300) and up at (300,350) gives dx 250 > 200 and dy 50 < 100, so the
            // screen closes; a leftward swipe gives a negative dx and never triggers.
            if (currentX - lastX > 200 && Math.abs(lastY - currentY) < 100) {
                onBackPressed();
            }
        }
        return super.onTouchEvent(touchevent);

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Any result other than RESULT_OK, such as a cancelled scan, is ignored, and requestCode
        // is not checked.
        if (resultCode == RESULT_OK) {
            final String contents = intent.getStringExtra("SCAN_RESULT");
            // A scan equal to this screen's own phone number shows the failure toast instead of
            // being sent.
            if (contents.equals(phone)) {
                Toast.makeText(this, getString(R.string.scan_qr_failed), Toast.LENGTH_LONG).show();
            } else {
                App.log("scan result: " + contents);
                // The text after "callback=" is used as a url; if LWallet.getInstance returns
                // null, nothing happens.
                if (contents.startsWith("callback=")) {
                    final String s = contents.substring("callback=".length());
                    final LWallet wallet = LWallet.getInstance(this);
                    if (wallet != null) {
                        // the code signs with the wallet and goes to the url the QR code holds: the user confirms it first
                        new AlertDialog.Builder(this).setTitle(R.string.are_you_sure).setMessage(s)
                                .setNegativeButton(R.string.no, null)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Signing and the address lookup run on the UI thread once the
                                // user confirms; only the HTTP request moves to a background
                                // thread.
                                final String sign = wallet.sign(s);
                                final String addr = wallet.currentReceiveAddress().toString();
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Parameters are appended with "&", so the scanned url
                                            // is expected to carry a query already; code repeats
                                            // the url itself in encoded form. Any exception gives
                                            // the internal_error toast.
                                            String req = s + "&code=" + URLEncoder.encode(s) + "&sign=" + URLEncoder.encode(sign) + "&addr=" + URLEncoder.encode(addr);
                                            App.log(req);
                                            Tool.httpGet(req);
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(AcQrCode.this, R.string.code_send_success, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText(AcQrCode.this, R.string.internal_error, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            }
                        }).show();
                    }

                } else {
                    // Starts the 60-second timeout before posting; the reply arrives as a
                    // FormReceiveEvent through onEvent.
                    showPreloader();
                    Bus.getInstance().post(new SendQRRequest(contents));

                }
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Subscribes by the event class's simple name, matching the instanceof check in onEvent.
        Bus.getInstance().register(this, FormReceiveEvent.class.getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bus.getInstance().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending timeout so its toast cannot appear after the activity is destroyed.
        stopTimer();
    }

    private View.OnClickListener listener;
    private String phone;
    private ProgressDialog pd;

    private void showPreloader() {
        // Each call restarts the timeout, and the dialog is shown only if it is not already
        // showing.
        sheduleTimer();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pd != null && !pd.isShowing()) pd.show();
            }
        });
    }

    private void hidePreloader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pd != null && pd.isShowing()) pd.dismiss();
            }
        });
    }

    protected Timer timer;
    private TimerTask timerTask;

    private void sheduleTimer() {
        // Cancels any earlier timer so only one timeout is pending; a cancelled Timer cannot
        // schedule again, so a new one is created.
        stopTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the dialog and toast work is posted
                // to the UI thread after 60000 ms.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hidePreloader();
                        Toast.makeText(AcQrCode.this, getString(R.string.timeout_error), Toast.LENGTH_LONG).show();
                    }
                });
            }
        };
        timer.schedule(timerTask, 60000L);
    }

    public void stopTimer() {
        // The field stays non-null after cancel; calling this again is harmless because
        // Timer.cancel may be repeated.
        if (timer != null)
            timer.cancel();
    }

    @Override
    public void onEvent(Bus.Event evt) {
        // Events of other types are ignored.
        if (evt instanceof FormReceiveEvent) {
            onFormReceive((FormReceiveEvent) evt);
        }
    }

    private void onFormReceive(FormReceiveEvent evt) {
        hidePreloader();
        stopTimer();
        // Without a true "forceOpen" in the form model, the reply only ends the wait and the
        // screen stays open.
        if (evt.getFm().getModel().has("forceOpen") && evt.getFm().getModel().optBoolean("forceOpen")) {
            // Tool.chatScreen picks the activity class from the chat id; this screen's extras,
            // including phone_number, are copied along with the chat id.
            Intent intent = new Intent(this, Tool.chatScreen(evt.getFm().getChatId()));
            intent.putExtras(getIntent());
            intent.putExtra("extra_chat_id", evt.getFm().getChatId());
            if ("addCtByUserId".equals(evt.getFm().getFormClass()) && evt.getAddUserName() != null) {
                intent.putExtra("user_name", evt.getAddUserName());
            } else if (evt.getFm().getChatId().startsWith("user+")) {
                intent.putExtra("user_id", evt.getFm().getChatId().replace("user+", ""));
            }
            startActivity(intent);
            // Finishing here means back from the chat screen does not return to this scanner.
            finish();
            overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
        }
    }
}
