package mobi.evvato.widgets.windows;

import android.app.AlertDialog;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import mobi.evvato.BaseActivity;
import mobi.evvato.R;

/**
 * A dialog showing a chat picture full size (loaded through Universal Image Loader), titled with its file name (name plus type).
 */
public class PicturePreviewWindow extends AlertDialog.Builder {

    public PicturePreviewWindow(final BaseActivity act, String uri, String name, String type) {
        super(act);

        ImageView iv = new ImageView(act);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ImageLoader.getInstance().displayImage(uri != null && uri.startsWith("/") ? "file://" + uri : uri, iv);

        if (name != null && !name.isEmpty())
            setTitle(type == null || type.isEmpty() || name.endsWith(type) ? name : name + "." + type);
        setView(iv);
        setPositiveButton(R.string.ok, null);
    }
}
