package mobi.evvato.widgets;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import mobi.evvato.App;

/**
 * The camera preview of AcCamera: starts the preview on its surface. A picture may be taken once the
 * preview runs (isSafeToTakePicture).
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;
    private boolean safeToTakePicture;

    public CameraSurfaceView(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    public boolean isSafeToTakePicture() {
        return safeToTakePicture;
    }

    public void setSafeToTakePicture(boolean safeToTakePicture) {
        this.safeToTakePicture = safeToTakePicture;
    }

    /** Shows the preview of another (newly opened) camera. */
    public void setCamera(Camera camera) {
        this.camera = camera;
        startPreview();
        safeToTakePicture = true;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
            safeToTakePicture = true;
        } catch (Exception e) {
            App.track(e);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        safeToTakePicture = false;
    }
}
