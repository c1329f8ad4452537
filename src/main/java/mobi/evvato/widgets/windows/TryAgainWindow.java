package mobi.evvato.widgets.windows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import mobi.evvato.R;

public class TryAgainWindow extends AlertDialog.Builder {

    private Callback callback;

    public TryAgainWindow(final Activity act, Callback callback) {
        super(act);

        this.callback = callback;

        this.setCancelable(false);
        this.setMessage(act.getString(R.string.try_again_message));

        this.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onCancel();
            }
        });

        this.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onAccept();
            }
        });

        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                create();
            }
        });
    }

    public interface Callback {
        public void onAccept();
        public void onCancel();
    }
}
