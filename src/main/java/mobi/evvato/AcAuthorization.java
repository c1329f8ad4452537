/*
 * Runs a multi-step sign-in flow on a pager the user cannot swipe, moving between pages as
 * AuthStepResponse events arrive on Bus and passing received codes from OtpReceiveEvent to the
 * adapter. showProgress shows a blocking dialog and arms a 25 second watchdog timer. Any bus event
 * dismisses that dialog and cancels the timer, while a timer that fires first shows a generic
 * error instead. Subscriptions are held only between onResume and onPause. Once the "is_auth"
 * preference is true, the screen closes on resume, or after a "success" step with a 2 second delay
 * that also opens the main screen.
 */
package mobi.evvato;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Timer;
import java.util.TimerTask;

import mobi.evvato.adapters.AuthorizationAdapter;
import mobi.evvato.events.AuthStepResponse;
import mobi.evvato.events.OtpReceiveEvent;
import mobi.evvato.tool.Tool;
import mobi.evvato.widgets.NonSwippingViewPager;

public class AcAuthorization extends BaseActivity implements Bus.Subscriber {

    /**
     * Watchdog for a pending request; sheduleTimer replaces it on every showProgress and stopTimer
     * cancels it.
     */
    protected Timer timer;
    private TimerTask timerTask;
    private NonSwippingViewPager vpAuthorization;
    private AuthorizationAdapter adapter;
    /**
     * Guards the delayed finish so that repeated "success" events schedule it only once.
     */
    private boolean isStarted;

    private ProgressDialog progress;

    /**
     * Set through setPhone and inserted into the "ivr" and "light_ivr" texts; an unset or empty
     * value is shown as an empty string.
     */
    private String phone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_authorization);
        vpAuthorization = (NonSwippingViewPager) findViewById(R.id.vp_authorization);
        // Pages change only through the setCurrentItem calls in onEvent.
        vpAuthorization.setPagingEnabled(false);
        adapter = new AuthorizationAdapter(this, vpAuthorization);
        // The adapter reads back what it wrote in onSaveInstanceState before it is attached to the
        // pager.
        adapter.restoreInstanceState(savedInstanceState);
        vpAuthorization.setAdapter(adapter);
        progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.please_wait));
        // Not cancelable, so the dialog stays until hidePreloader runs from an event or from the
        // watchdog.
        progress.setCancelable(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        adapter.saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Posted to the UI thread because the watchdog calls this from the Timer's own thread.
     */
    private void hidePreloader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Page 1 is the waiting page used by the "ivr", "light_ivr", "success" and "confirm"
        // steps, so any leftover input focus is dropped when the user returns to it.
        if (vpAuthorization.getCurrentItem() == 1 && getCurrentFocus() != null)
            getCurrentFocus().clearFocus();

        // Subscribed by simple class name; onPause unregisters, so events posted while paused
        // never reach this screen.
        Bus.getInstance().register(this, OtpReceiveEvent.class.getSimpleName());
        Bus.getInstance().register(this, AuthStepResponse.class.getSimpleName());

        // Closes the screen if sign-in completed while it was in the background.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("is_auth", false))
            finish();
    }

    @Override
    protected void onDestroy() {
        stopTimer();
        App.getInstance().setCurrentActivity(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Bus.getInstance().unregister(this);
    }

    public void showProgress() {
        sheduleTimer();
        // The watchdog is armed even when the dialog is not shown because it is already visible or
        // the screen is paused.
        if (!progress.isShowing() && !isPause()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        progress.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    private void sheduleTimer() {
        // A cancelled Timer cannot be reused, so the old one is cancelled and a new Timer is
        // built, keeping at most one watchdog active.
        stopTimer();
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread; hidePreloader and runOnUiThread move the dialog and
                // error work onto the UI thread.
                hidePreloader();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setError(getString(R.string.something_went_wrong));
                    }
                });
            }
        };
        // 25000 ms, that is 25 seconds without a bus event before the generic error is shown.
        timer.schedule(timerTask, 25000);
    }

    public void stopTimer() {
        if (timer != null)
            timer.cancel();
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public void onEvent(final Bus.Event evt) {
        // Every event, including an OTP delivery, counts as a reply and stops the watchdog.
        hidePreloader();
        stopTimer();
        if (evt instanceof AuthStepResponse) {
            final AuthStepResponse event = (AuthStepResponse) evt;
            App.log("AuthStepResponse received! Step=" + event.getStep() +" Error=" + event.getError());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Steps are matched case-insensitively; an unknown step leaves the pager and
                    // adapter unchanged.
                    if ("otp".equalsIgnoreCase(event.getStep())) {
                        adapter.setProcId(event.getProcId());
                        adapter.setInfo(null, null, false, event.getStep(), event.getWait());
                        vpAuthorization.setCurrentItem(2, true);
                        if (!Tool.isEmptyString(event.getError())) {
                            // The error text is used as a string resource name: an error "x" shows
                            // the resource named x, and getIdentifier returns 0 when no such
                            // resource exists, which selects the generic message.
                            int idError = getResources().getIdentifier(event.getError(), "string", getPackageName());
                            if (idError == 0)
                                adapter.setError(getString(R.string.something_went_wrong));
                            else
                                adapter.setError(getString(idError));
                        }
                    }
                    else if ("phone".equalsIgnoreCase(event.getStep())) {
                        adapter.setProcId(event.getProcId());
                        vpAuthorization.setCurrentItem(0, true);
                        if (!Tool.isEmptyString(event.getError())) {
                            int idError = getResources().getIdentifier(event.getError(), "string", getPackageName());
                            if (idError == 0)
                                adapter.setError(getString(R.string.something_went_wrong));
                            else
                                adapter.setError(getString(idError));
                        }
                    }

                    else if ("ivr".equalsIgnoreCase(event.getStep())) {
                        vpAuthorization.setCurrentItem(1, true);
                        adapter.setInfo(String.format(getString(R.string.call_code_wait), Tool.isEmptyString(phone) ? "" : phone),
                                null, true, event.getStep(), event.getWait());
                        if (Tool.isOpenKeyboard(AcAuthorization.this))
                            Tool.hideSoftKeyboard(AcAuthorization.this);
                    }
                    else if("light_ivr".equalsIgnoreCase(event.getStep())) {
                        vpAuthorization.setCurrentItem(1, true);
                        adapter.setInfo(getString(R.string.just_finished_call), Tool.isEmptyString(phone) ? "" : phone, false,
                                event.getStep(), event.getWait());
                        if (Tool.isOpenKeyboard(AcAuthorization.this))
                            Tool.hideSoftKeyboard(AcAuthorization.this);
                    }
                    else if ("success".equalsIgnoreCase(event.getStep())) {
                        // The success text is shown on page 1 while the delayed finish below runs.
                        adapter.setInfo(getString(R.string.success_waiting), null);
                        vpAuthorization.setCurrentItem(1, true);
                        if (!isStarted) {
                            isStarted = true;
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // The flag is read again when the delay ends; if it is still
                                    // false, the screen only closes without opening the main
                                    // screen.
                                    if (PreferenceManager.getDefaultSharedPreferences(AcAuthorization.this).getBoolean("is_auth", false))
                                        AcMain.launch(AcAuthorization.this);

                                    finish();
                                }
                            }, 2000);
                        }
                    }
                    else if ("confirm".equalsIgnoreCase(event.getStep())) {
                        vpAuthorization.setCurrentItem(1, true);
                        adapter.setProcId(event.getProcId());
                        // A missing device name is formatted as an empty string.
                        adapter.setInfo(String.format(getString(R.string.confirm_on_device), event.getDevName() == null ? "" : event.getDevName()), getString(R.string.or_authenticate), true,
                                event.getStep(), event.getWait());
                        if (Tool.isOpenKeyboard(AcAuthorization.this))
                            Tool.hideSoftKeyboard(AcAuthorization.this);
                    }
                }
            });
        }

        // A code is passed on only while the OTP page (index 2) is showing and is otherwise
        // dropped; this call runs on the event's thread, not through runOnUiThread.
        if (evt instanceof OtpReceiveEvent && vpAuthorization.getCurrentItem() == 2) {
            adapter.seOtp(((OtpReceiveEvent) evt).getOtp());
        }

    }
}
