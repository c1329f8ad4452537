package mobi.evvato.widgets.loadToast;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import mobi.evvato.R;

/**
 * A small toast-like label laid over the top of an activity: it stays until success() closes it.
 */
public class LoadToast {

    private Activity act;
    private TextView view;

    public LoadToast(Activity act) {
        this.act = act;
        view = new TextView(act);
        int pad = act.getResources().getDimensionPixelSize(R.dimen.load_toast_padding);
        view.setPadding(pad * 2, pad, pad * 2, pad);
        view.setTextColor(act.getResources().getColor(R.color.load_toast_text));
        view.setGravity(Gravity.CENTER);
    }

    public LoadToast setText(String text) {
        view.setText(text);
        return this;
    }

    public LoadToast setBackgroundColor(int color) {
        view.setBackgroundColor(color);
        return this;
    }

    public void show() {
        if (view.getParent() != null) {
            return;
        }
        ViewGroup content = (ViewGroup) act.findViewById(android.R.id.content);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = act.getResources().getDimensionPixelSize(R.dimen.load_toast_margin);
        view.setAlpha(0f);
        content.addView(view, lp);
        view.animate().alpha(1f).setDuration(300);
    }

    public void success() {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(300);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        }, 300);
    }
}
