package mobi.evvato.widgets.windows;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import mobi.evvato.R;

/**
 * Warns that a new wallet leaves the bitcoins of the old one out of reach; asks to go on or cancel.
 */
public class BtcLostWarningWindow extends AlertDialog.Builder {

    public BtcLostWarningWindow(Activity act, final WindowCallback callback) {
        super(act);

        this.setCancelable(false);
        this.setTitle(R.string.btc_lost_warning_title);
        this.setMessage(R.string.btc_lost_warning);

        this.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onCancel();
            }
        });

        this.setPositiveButton(R.string.btc_lost_warning_accept, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                callback.onAccept();
            }
        });
    }

    public interface WindowCallback {
        public void onAccept();
        public void onCancel();
    }
}
