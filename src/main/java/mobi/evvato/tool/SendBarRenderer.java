package mobi.evvato.tool;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import mobi.evvato.App;
import mobi.evvato.R;
import mobi.evvato.model.FMessage;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws a send bar from its JSON ({"input": bool, "onlyForOperators": bool, "buttons": [{"id", "title",
 * "actions": [{"oper", "params"}]}]}): one button per entry and, when "input" is set and a BarListener
 * is given, a text field with a send button. In the contact card (ForwardActionListener) a button only
 * forwards its actions.
 */
public class SendBarRenderer {

    public interface BarListener {
        void doAction(String oper, Map<String, Object> params);

        void doSend(String msg);

        void doTyping(String msg);
    }

    public interface ForwardActionListener {
        void onForward(String actId, JSONArray args);
    }

    public interface MsgEditListener {
        void onEdited(String newMessage);
    }

    private Activity act;
    private JSONObject bar;
    private BarListener listener;
    private ForwardActionListener forwardListener;
    private String chatId;
    private String userId;
    private boolean cryptoEnabled;
    private boolean opened;
    private MsgEditListener editListener;
    private EditText etText;

    public SendBarRenderer(Activity act, JSONObject bar, BarListener listener, String chatId) {
        this.act = act;
        this.bar = bar != null ? bar : new JSONObject();
        this.listener = listener;
        this.chatId = chatId;
    }

    public SendBarRenderer(Activity act, JSONObject bar, ForwardActionListener listener, String chatId) {
        this.act = act;
        this.bar = bar != null ? bar : new JSONObject();
        this.forwardListener = listener;
        this.chatId = chatId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public SendBarRenderer setCryptoEnabled(boolean enabled) {
        cryptoEnabled = enabled;
        if (etText != null)
            etText.setHint(enabled ? R.string.send_bar_hint_encrypted : R.string.send_bar_hint);
        return this;
    }

    public boolean isOnlyForOperators() {
        return bar.optBoolean("onlyForOperators", false);
    }

    public boolean isOpenTextInput() {
        return opened;
    }

    public View init() {
        View root = LayoutInflater.from(act).inflate(R.layout.view_send_bar, null, false);
        LinearLayout llButtons = (LinearLayout) root.findViewById(R.id.llBarButtons);
        JSONArray buttons = bar.optJSONArray("buttons");
        for (int i = 0; buttons != null && i < buttons.length(); i++) {
            final JSONObject b = buttons.optJSONObject(i);
            if (b == null)
                continue;
            Button btn = new Button(act);
            btn.setText(b.optString("title", b.optString("id")));
            btn.setTag(b.optString("id"));
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    minimize();
                    execActions(b.optString("id"), b.optJSONArray("actions"));
                }
            });
            llButtons.addView(btn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }

        etText = (EditText) root.findViewById(R.id.etBarText);
        if (listener == null || !bar.optBoolean("input", false)) {
            root.findViewById(R.id.llBarInput).setVisibility(View.GONE);
        } else {
            etText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    opened = true;
                    return false;
                }
            });
            etText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() > 0) {
                        opened = true;
                        if (editListener == null)
                            listener.doTyping(s.toString());
                    }
                }
            });
            root.findViewById(R.id.btnBarSend).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String text = etText.getText().toString();
                    if (text.trim().isEmpty())
                        return;
                    MsgEditListener l = editListener;
                    editListener = null;
                    etText.setText("");
                    if (l != null)
                        l.onEdited(text);
                    else
                        listener.doSend(text);
                }
            });
        }
        setCryptoEnabled(cryptoEnabled);
        return root;
    }

    // runs each action of a button through the BarListener, or forwards them all
    public void execActions(String actId, JSONArray actions) {
        if (actions == null)
            return;
        if (forwardListener != null) {
            forwardListener.onForward(actId, actions);
            return;
        }
        App.log("bar " + chatId + " actions of " + actId + ": " + actions);
        for (int i = 0; i < actions.length(); i++) {
            JSONObject a = actions.optJSONObject(i);
            if (a == null || listener == null)
                continue;
            Map<String, Object> params = new HashMap<>();
            JSONObject p = a.optJSONObject("params");
            if (p != null) {
                Iterator<String> keys = p.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    params.put(k, p.opt(k));
                }
            }
            if (userId != null && !params.containsKey("userId"))
                params.put("userId", userId);
            listener.doAction(a.optString("oper"), params);
        }
    }

    public void setText(String s) {
        if (etText == null)
            return;
        etText.setText(s);
        etText.setSelection(etText.getText().length());
        openInput();
    }

    // the next send calls the listener's onEdited instead of doSend
    public void beginMsgEdit(FMessage msg, MsgEditListener l) {
        if (etText == null)
            return;
        editListener = l;
        etText.setText(msg.getModel() != null ? msg.getModel().optString("text") : "");
        etText.setSelection(etText.getText().length());
        openInput();
    }

    public void minimize() {
        if (etText != null) {
            InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(etText.getWindowToken(), 0);
            etText.clearFocus();
        }
        opened = false;
    }

    private void openInput() {
        etText.requestFocus();
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(etText, 0);
        opened = true;
    }
}
