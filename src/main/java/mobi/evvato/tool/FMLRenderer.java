package mobi.evvato.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobi.evvato.App;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a form's view JSON (FML) into Android views. The format:
 * <pre>
 * {"type": "vertical" | "horizontal", "items": [view, ...]}        a container (may carry "name")
 * {"type": "text", "text": "..."}                                  a label
 * {"type": "image", "url": "http://..."}                           a picture by URL
 * {"type": "input", "name": "amount", "input": "text" | "number" | "phone",
 *  "hint": "...", "value": "..."}                                   a text field
 * {"type": "button", "title": "Send", "submit": true}              sends {name: value} of every input
 * {"type": "button", "title": "Call", "oper": "call", "params": {"phone": "+1..."}}
 *                                                                   runs the oper (see ActionExecutor)
 * </pre>
 * "disabled": true on an input or a button (set by disableView) makes it read-only.
 */
public class FMLRenderer {

    public interface SendListener {
        void doSend(JSONObject data);

        void doAction(String name, JSONObject jo, Map<String, Object> d, ActionProcessListener apl);
    }

    public interface ActionProcessListener {
        void onProcess(boolean disableForm);
    }

    // pictures of forms already loaded, by URL
    private static final Map<String, Bitmap> preloaded = new HashMap<>();

    private Context ctx;

    public FMLRenderer(Context ctx) {
        this.ctx = ctx;
    }

    public static void resetPreload() {
        synchronized (preloaded) {
            preloaded.clear();
        }
    }

    public View makeView(JSONObject view, SendListener listener) throws JSONException {
        return makeView(view, listener, new HashMap<String, EditText>(), new ArrayList<View>());
    }

    private View makeView(JSONObject view, final SendListener listener, final Map<String, EditText> inputs,
                          final List<View> controls) throws JSONException {
        String type = view.getString("type");
        int pad = dp(4);
        View v;
        if ("vertical".equals(type) || "horizontal".equals(type)) {
            LinearLayout ll = new LinearLayout(ctx);
            ll.setOrientation("vertical".equals(type) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            JSONArray items = view.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                View child = makeView(items.getJSONObject(i), listener, inputs, controls);
                if (ll.getOrientation() == LinearLayout.HORIZONTAL)
                    child.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                ll.addView(child);
            }
            v = ll;
        } else if ("text".equals(type)) {
            TextView tv = new TextView(ctx);
            tv.setText(view.optString("text"));
            v = tv;
        } else if ("image".equals(type)) {
            final ImageView iv = new ImageView(ctx);
            iv.setAdjustViewBounds(true);
            iv.setMaxHeight(dp(200));
            final String url = view.getString("url");
            Bitmap bm;
            synchronized (preloaded) {
                bm = preloaded.get(url);
            }
            if (bm != null)
                iv.setImageBitmap(bm);
            else
                ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                        if (bitmap == null)
                            return;
                        synchronized (preloaded) {
                            preloaded.put(url, bitmap);
                        }
                        iv.setImageBitmap(bitmap);
                    }
                });
            v = iv;
        } else if ("input".equals(type)) {
            EditText et = new EditText(ctx);
            String input = view.optString("input", "text");
            et.setInputType("number".equals(input) ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    : "phone".equals(input) ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_TEXT);
            et.setHint(view.optString("hint"));
            et.setText(view.optString("value"));
            et.setEnabled(!view.optBoolean("disabled"));
            inputs.put(view.getString("name"), et);
            controls.add(et);
            v = et;
        } else if ("button".equals(type)) {
            final Button btn = new Button(ctx);
            btn.setText(view.optString("title"));
            btn.setEnabled(!view.optBoolean("disabled"));
            final boolean submit = view.optBoolean("submit");
            final String oper = view.optString("oper");
            final JSONObject params = view.optJSONObject("params");
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View b) {
                    JSONObject data = new JSONObject();
                    try {
                        for (Map.Entry<String, EditText> e : inputs.entrySet())
                            data.put(e.getKey(), e.getValue().getText().toString());
                    } catch (JSONException e) {
                        App.track(e);
                    }
                    if (submit) {
                        setEnabled(controls, false);
                        listener.doSend(data);
                    } else {
                        Map<String, Object> d = new HashMap<>();
                        if (params != null) {
                            Iterator<String> keys = params.keys();
                            while (keys.hasNext()) {
                                String k = keys.next();
                                d.put(k, params.opt(k));
                            }
                        }
                        listener.doAction(oper, data, d, new ActionProcessListener() {
                            @Override
                            public void onProcess(boolean disableForm) {
                                if (disableForm)
                                    setEnabled(controls, false);
                            }
                        });
                    }
                }
            });
            controls.add(btn);
            v = btn;
        } else
            throw new JSONException("unknown FML type: " + type);

        v.setPadding(pad, pad, pad, pad);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return v;
    }

    private static void setEnabled(final List<View> controls, final boolean enabled) {
        for (View c : controls)
            c.setEnabled(enabled);
    }

    private int dp(int dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density);
    }

    // the view with the data's values in its inputs, inputs and buttons disabled
    public static JSONObject disableView(JSONObject view, JSONObject data) {
        return fill(view, data, true);
    }

    // the view with the data's values in its inputs
    public static JSONObject refreshView(JSONObject view, JSONObject data) {
        return fill(view, data, false);
    }

    private static JSONObject fill(JSONObject view, JSONObject data, boolean disable) {
        try {
            JSONObject copy = new JSONObject(view.toString());
            fillItem(copy, data, disable);
            return copy;
        } catch (JSONException e) {
            App.track(e);
            return view;
        }
    }

    private static void fillItem(JSONObject item, JSONObject data, boolean disable) throws JSONException {
        String type = item.optString("type");
        if ("input".equals(type) && data != null && data.has(item.optString("name")))
            item.put("value", data.optString(item.optString("name")));
        if (disable && ("input".equals(type) || "button".equals(type)))
            item.put("disabled", true);
        JSONArray items = item.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++)
            fillItem(items.getJSONObject(i), data, disable);
    }
}
