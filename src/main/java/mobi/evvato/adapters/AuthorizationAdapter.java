/*
 * Drives a three-page sign-in flow in a non-swiping pager: page 0 takes a phone number, page 1
 * shows server-supplied info with a cancel button, and page 2 collects a four-digit code in four
 * single-digit fields. User actions become AuthStepRequest events posted on the Bus with a step
 * name ("phone", "otp", "ivr" or "break"), a value and the current procId. The activity pushes
 * results back through setProcId, setInfo, seOtp and setError. Views are captured only when a page
 * is instantiated, so the setters check them for null and keep values in fields that
 * instantiateItem applies when the page is built later.
 */
package mobi.evvato.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import mobi.evvato.AcAuthorization;
import mobi.evvato.AcEULA;
import mobi.evvato.App;
import mobi.evvato.Bus;
import mobi.evvato.R;
import mobi.evvato.events.AuthStepRequest;
import mobi.evvato.tool.Tool;
import mobi.evvato.widgets.NonSwippingViewPager;

public class AuthorizationAdapter extends PagerAdapter implements View.OnClickListener {
    private AcAuthorization act;
    /**
     * Last number sent or prefilled; kept in saved instance state and shown in the code page's
     * hint text.
     */
    private String phone;

    private TextView tvInfo, tvErrorSms, tvErrorPhone, tvTitle, tvErrorOtp;

    private String info, title;

    private EditText etPhoneNumber;
    private LinearLayout llOtp;
    /**
     * Process id sent with every step request; set through setProcId and cleared when the user
     * goes back to page 0.
     */
    private String procId;
    private Button btnCancelConfirm;
    private NonSwippingViewPager vpAuth;
    /**
     * Code delivered through seOtp, kept so page 2 can prefill its fields if it is built
     * afterwards.
     */
    private String otp;

    public AuthorizationAdapter(AcAuthorization act, NonSwippingViewPager vpAuth) {
        this.act = act;
        this.vpAuth = vpAuth;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(act).inflate(R.layout.pager_phone, null);
        if (position == 0) {
            view = LayoutInflater.from(act).inflate(R.layout.pager_phone, null);

            tvErrorPhone = (TextView) view.findViewById(R.id.tvErrorPhone);

            etPhoneNumber = (EditText) view.findViewById(R.id.etPhoneNumber);
            view.findViewById(R.id.tvAboutAuth).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    act.startActivity(new Intent(act, AcEULA.class));
                }
            });

            TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
            // Prefers a restored or earlier number and falls back to the device's line number only
            // when none is set.
            if (Tool.isEmptyString(phone)) {
                phone = Tool.normalizePhone(act, tm.getLine1Number());
            }
            // The field always starts with '+': a stored '15551234567' shows as '+15551234567',
            // and an empty value shows just '+'.
            etPhoneNumber.setText(!Tool.isEmptyString(phone) ? (phone.startsWith("+") ? phone : "+" + phone) : "+");

            // Puts the cursor at the end so typing continues the number.
            etPhoneNumber.setSelection(etPhoneNumber.getText().toString().length());

            Button btnReg = (Button) view.findViewById(R.id.btnReg);
            btnReg.setOnClickListener(this);
            etPhoneNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Shrink the text when the estimated text width exceeds the field width
                    float firstTextSize = etPhoneNumber.getTextSize();
                    // Estimated width is length × size × 7/12 (2/3 minus 1/12). With a 48 px size
                    // and 12 characters: 12 × 48 × 7/12 = 336 px, compared with the field width.
                    float textSize = (s.length() * firstTextSize) * 2 / 3 - (s.length() * (firstTextSize / 12));
                    if (etPhoneNumber.getWidth() < textSize) {
                        // The step is size divided by length, capped at 3: in the example 48/12 =
                        // 4 becomes 3, and the new size is the dp value of the old size minus 3,
                        // so each further edit past the width shrinks the text again.
                        float newSize = firstTextSize / s.length() > 3 ? 3 : firstTextSize / s.length();
                        etPhoneNumber.setTextSize(Tool.convertPixelsToDp(firstTextSize, act)
                                - newSize);
                    }
                }
            });
            etPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // A valid number returns false so the default Done handling still runs; an
                        // invalid one returns true, consuming the action.
                        return sendPhoneNumber();
                    }
                    return false;
                }
            });
            // The phone filter runs before the 16-character cap, which allows '+' plus 15 digits.
            etPhoneNumber.setFilters(new InputFilter[]{new PhoneNumberFilter(), new InputFilter.LengthFilter(16)});
        } else if (position == 1) {
            view = LayoutInflater.from(act).inflate(R.layout.pager_confirm, null);
            tvInfo = (TextView) view.findViewById(R.id.tvInfo);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            btnCancelConfirm = (Button) view.findViewById(R.id.btnCancelConfirm);
            // Values passed to setInfo before this page existed are applied here.
            if (!Tool.isEmptyString(info)) {
                tvInfo.setText(info);
            }
            if (!Tool.isEmptyString(title)) {
                tvTitle.setText(title);
            }
            btnCancelConfirm.setOnClickListener(this);
        } else if (position == 2) {
            view = LayoutInflater.from(act).inflate(R.layout.pager_sms, null);
            view.findViewById(R.id.btnOk).setOnClickListener(this);
            tvErrorSms = (TextView) view.findViewById(R.id.tvErrorSms);
            tvErrorSms.setOnClickListener(this);
            view.findViewById(R.id.tvBack).setOnClickListener(this);
            tvErrorOtp = (TextView) view.findViewById(R.id.tvErrorOtp);
            llOtp = (LinearLayout) view.findViewById(R.id.llOtp);
            final View finalView = view;
            InputFilter inputFilter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Only insertions are checked; deletions (end == start) pass. The whole source
                    // must be exactly one digit, so a pasted multi-digit string is rejected.
                    if (end > start) {
                        String sourceTxt = source.toString();
                        if (!sourceTxt.matches("[0-9]")) {
                            return "";
                        }
                    }
                    return null;
                }
            };
            ((EditText) llOtp.getChildAt(0)).addTextChangedListener(new NextTextWatcher(llOtp, 0));
            ((EditText) llOtp.getChildAt(0)).setFilters(new InputFilter[]{inputFilter});
            ((EditText) llOtp.getChildAt(1)).addTextChangedListener(new NextTextWatcher(llOtp, 1));
            ((EditText) llOtp.getChildAt(1)).setFilters(new InputFilter[]{inputFilter});
            ((EditText) llOtp.getChildAt(2)).addTextChangedListener(new NextTextWatcher(llOtp, 2));
            ((EditText) llOtp.getChildAt(2)).setFilters(new InputFilter[]{inputFilter});
            ((EditText) llOtp.getChildAt(3)).addTextChangedListener(new NextTextWatcher(llOtp, 3));
            ((EditText) llOtp.getChildAt(3)).setFilters(new InputFilter[]{inputFilter});

            // Prefills from a code delivered before this page was built, one character per field
            // of the same index. Setting the text fires the field watchers; any exception is
            // reported through App.track and the page is still built.
            try {
                if (!Tool.isEmptyString(otp)) {
                    for (int i = 0; i < otp.length(); i++) {
                        ((EditText) llOtp.getChildAt(i)).setText(String.valueOf(otp.charAt(i)));
                    }
                }
            } catch (Exception ex) {
                App.track(ex);
            }

            // Fields 1 to 3 get a Delete handler: when the field is already empty, focus moves to
            // the previous field and the cursor goes after its digit. Field 0 has no previous
            // field. Returning false lets the key still be handled normally.
            for (int i = 1; i < 4; i++) {
                final int pos = i;
                llOtp.getChildAt(i).setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (keyCode == KeyEvent.KEYCODE_DEL) {
                                EditText et = (EditText) v;
                                if (et.getText().length() == 0) {
                                    llOtp.getChildAt(pos - 1).requestFocus();
                                    if (((EditText) llOtp.getChildAt(pos - 1)).getText().length() != 0) {
                                        ((EditText) llOtp.getChildAt(pos - 1)).setSelection(1);
                                    }
                                }
                            }
                        }
                        return false;
                    }
                });
            }

            ((EditText) llOtp.getChildAt(3)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Done on the last field acts like pressing OK.
                        if (event == null || event.getAction() == KeyEvent.ACTION_UP) { // the soft keyboard gives no event
                            onClick(finalView.findViewById(R.id.btnOk));
                        }
                    }
                    return false;
                }
            });
            TextView tvOtpInfo = (TextView) view.findViewById(R.id.tvOtpInfo);
            // The hint shows the current phone value, formatted into the otp_info string.
            tvOtpInfo.setText(String.format(act.getString(R.string.otp_info), phone));

        }
        // The view itself is returned as the page key, which isViewFromObject compares by
        // identity.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // Fixed pages: phone entry, info with cancel, code entry.
        return 3;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnReg:

                // When offline, the error is shown on the current page and nothing is sent.
                if (Tool.isOnline(act)) {
                    sendPhoneNumber();
                } else {
                    setError(act.getString(R.string.no_internet));
                }

                break;
            case R.id.tvErrorSms:
                if (Tool.isOnline(act)) {
                    // Requests the ivr step with an empty value for the current process, then
                    // shows progress.
                    Bus.getInstance().post(new AuthStepRequest("ivr", "", procId));
                    act.showProgress();
                } else {
                    Tool.showToast(act, act.getString(R.string.no_internet));
                }
                break;
            case R.id.btnOk:
                if (Tool.isOnline(act)) {
                    authOTPRequest();
                } else {
                    setError(act.getString(R.string.no_internet));
                }
                break;
            case R.id.tvBack:
                // Going back clears procId, so the next phone request is sent without the old
                // process id.
                vpAuth.setCurrentItem(0, true);
                procId = "";
                break;
            case R.id.btnCancelConfirm:
                if (Tool.isOnline(act)) {
                    // Sends the same break request that setInfo's ivr timeout sends automatically.
                    Bus.getInstance().post(new AuthStepRequest("break", null, procId));
                    act.showProgress();
                } else {
                    Tool.showToast(act, act.getString(R.string.no_internet));
                }
        }
    }

    private boolean sendPhoneNumber() {
        // Requires '+', a non-zero digit, then 9 to 14 more digits, so 10 to 15 digits in total:
        // '+15551234567' (11 digits) passes, '+123' does not.
        if (etPhoneNumber.getText().toString().matches("^(\\+([1-9]([0-9]{9,14})))$")) {

            phone = etPhoneNumber.getText().toString();
            if (phone.matches("^(\\+([1-9]([0-9]{9,14})))$")) {
                Bus.getInstance().post(new AuthStepRequest("phone", phone, procId));
                act.showProgress();
                // The activity is also given the number.
                act.setPhone(phone);
                return false;
            } else {
                tvErrorPhone.setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(act, act.getString(R.string.not_correct_phone), Toast.LENGTH_LONG).show();
        }
        return true;
    }

    private void authOTPRequest() {
        String OTP = getOTP();
        // Exactly four characters are needed; each field holds at most one digit, so this means
        // every field is filled.
        if (OTP.length() == 4) {
            Bus.getInstance().post(new AuthStepRequest("otp", OTP, procId));
            act.showProgress();
        } else {
            Toast.makeText(act, act.getString(R.string.fill_otp), Toast.LENGTH_SHORT).show();
        }
    }

    public String getOTP() {
        StringBuilder stringBuilder = new StringBuilder();
        // Concatenates the fields in child order; empty fields add nothing, so the result can be
        // shorter than four.
        for (int i = 0; i < llOtp.getChildCount(); i++) {
            stringBuilder.append(((EditText) llOtp.getChildAt(i)).getText().toString());
        }
        return stringBuilder.toString();
    }

    /**
     * Stores the code for pages built later and, if page 2 exists, fills it on the UI thread,
     * expecting at least one character per field. Writing a digit into the last field triggers its
     * NextTextWatcher, which sends the code once all four fields are filled.
     */
    public void seOtp(final String otp) {
        this.otp = otp;
        if (llOtp != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < llOtp.getChildCount(); i++) {
                        EditText etOtp = (EditText) llOtp.getChildAt(i);
                        etOtp.setText(String.valueOf(otp.charAt(i)));
                        etOtp.setSelection(1);
                    }
                }
            });
        }

    }

    public void setProcId(String procId) {
        this.procId = procId;
    }

    public void setError(String error) {
        // Page 1 has no error view, so errors passed while it is shown are not displayed.
        switch (vpAuth.getCurrentItem()) {
            case 0:
                if (tvErrorPhone != null) {
                    tvErrorPhone.setText(error);
                    tvErrorPhone.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (tvErrorOtp != null) {
                    tvErrorOtp.setText(error);
                    tvErrorOtp.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    public void setInfo(String info, String title) {
        // Passes no step and a zero timeout with alwaysVisibleBtnCancel false, so the cancel
        // button ends up hidden.
        setInfo(info, title, false, null, 0);
    }

    class PhoneNumberFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            if (end > start) {
                String destTxt = dest.toString();
                // Builds the text the field would hold after the edit, so the whole number is
                // validated rather than just the typed part.
                String resultingTxt = destTxt.substring(0, dstart)
                        + source.subSequence(start, end)
                        + destTxt.substring(dend);

                // A lone non-zero digit becomes '+digit': typing '7' into an empty field yields
                // '+7'. Any result not of the form '+', a non-zero digit, then up to 14 digits is
                // refused by returning an empty string; '+0' is refused.
                if (resultingTxt.matches("[1-9]")) {
                    return "+" + resultingTxt;
                } else if (!resultingTxt.matches("^(\\+([1-9]([0-9]{0,14}?)?)?)$")) {
                    return "";
                }

            }
            // Returning null keeps the edit as typed.
            return null;
        }
    }

    public void saveInstanceState(Bundle outState) {
        // Only non-null values are stored; restoreInstanceState reads missing keys as empty
        // strings.
        if (title != null) {
            outState.putString("TEXT_TITLE_VALUE", title);
        }
        if (info != null) {
            outState.putString("TEXT_INFO_VALUE", info);
        }
        if (phone != null) {
            outState.putString("TEXT_PHONE_VALUE", phone);
        }

    }

    /**
     * Must run before the pages are instantiated for the restored title, info and phone to reach
     * the views.
     */
    public void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("TEXT_TITLE_VALUE", "");
            info = savedInstanceState.getString("TEXT_INFO_VALUE", "");
            phone = savedInstanceState.getString("TEXT_PHONE_VALUE", "");
        }
    }

    class NextTextWatcher implements TextWatcher {

        /**
         * The container of the four fields; currPos is this field's index within it.
         */
        View view;
        /**
         * Insertion offset from the latest onTextChanged, used to decide which of two characters
         * to keep.
         */
        int start;
        int currPos;

        public NextTextWatcher(View view, int currPos) {
            this.view = view;
            this.currPos = currPos;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.start = start;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Typing into a filled field leaves two characters, and the older one is removed. With
            // '3' and the cursor after it, typing '5' gives '35' at start 1, so index 0 goes and
            // '5' stays; typing before it (start 0) removes index 1 instead.
            if (s.length() == 2) {
                if (start == 0) {
                    s.delete(1, 2);
                } else {
                    s.delete(0, 1);
                }
            }

            // A digit moves focus forward and an emptied field moves it back; the first and last
            // fields stop at the ends.
            if (currPos != 3 && s.length() > 0)
                ((ViewGroup) view).getChildAt(currPos + 1).requestFocus();
            if (currPos > 0 && s.length() == 0) ((ViewGroup) view).getChildAt(currPos - 1).requestFocus();
            // When the last field gets a digit and all four fields are filled, the keyboard is
            // hidden and the code is sent without pressing OK.
            if (currPos == 3 && s.length() == 1) {
                String code = getOTP();
                if (code.length() == 4) {
                    if (Tool.isOpenKeyboard(act)) {
                        Tool.hideSoftKeyboard(act);
                    }
                    authOTPRequest();
                }
            }
        }
    }

    /**
     * Info and title are kept in fields so page 1 can show them if it is built later; a null title
     * hides the title view.
     */
    public void setInfo(String info, String title, boolean alwaysVisibleBtnCancel, String step, long timeout) {
        this.info = info;
        this.title = title;
        if (tvInfo != null) {
            tvInfo.setText(info);
        }
        if (tvTitle != null) {
            if (title == null) {
                tvTitle.setVisibility(View.GONE);
            } else {
                tvTitle.setText(title);
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
        App.log("step timeouot: " + timeout + ", " + step + ", " + alwaysVisibleBtnCancel);
        // For the code step, tvErrorSms is hidden and shown again after timeout seconds.
        if ("otp".equalsIgnoreCase(step)) {
            if (tvErrorSms != null) {
                tvErrorSms.setVisibility(View.GONE);
                executeAfterTimeout(new Runnable() {
                    @Override
                    public void run() {
                        tvErrorSms.setVisibility(View.VISIBLE);
                    }
                }, timeout * 1000);
            }
        } else if ("light_ivr".equalsIgnoreCase(step)
                || "ivr".equalsIgnoreCase(step)) {
            // For the ivr steps, cancel is hidden, and after timeout seconds a break request is
            // sent automatically, as if cancel had been pressed.
            btnCancelConfirm.setVisibility(View.GONE);
            executeAfterTimeout(new Runnable() {
                @Override
                public void run() {
                    if (Tool.isOnline(act)) {
                        Bus.getInstance().post(new AuthStepRequest("break", null, procId));
                        act.showProgress();
                    } else {
                        Tool.showToast(act, act.getString(R.string.no_internet));
                    }
                }
            }, timeout * 1000);
        } else {
            // Other steps: a positive timeout hides cancel and reveals it later, so 30 gives a
            // 30000 ms delay; with no timeout, alwaysVisibleBtnCancel alone decides.
            if (timeout > 0) {
                btnCancelConfirm.setVisibility(View.GONE);
                executeAfterTimeout(new Runnable() {
                    @Override
                    public void run() {
                        btnCancelConfirm.setVisibility(View.VISIBLE);
                    }
                }, timeout * 1000);
            } else if (alwaysVisibleBtnCancel) {
                btnCancelConfirm.setVisibility(View.VISIBLE);
            } else {
                btnCancelConfirm.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each call starts its own Timer. The task runs on the timer thread and posts the runnable to
     * the UI thread, where views may be changed.
     */
    private void executeAfterTimeout(final Runnable runnable, final long timeout) {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                act.runOnUiThread(runnable);
            }
        }, timeout);
    }
}
