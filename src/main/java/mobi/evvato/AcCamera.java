/*
 * Runs a full-screen photo capture screen on the legacy android.hardware.Camera API and returns
 * the chosen image's file path to the caller under the extra "path_to_media". Each onResume reads
 * the saved camera id and flash choice, starts a once-per-second storage check, wires listeners
 * once and opens the camera. The preview view is built inside a Runnable handed to App.tm.exec and
 * attached on the UI thread. An orientation listener rotates the controls and the JPEG rotation to
 * match the device. A shot keeps the JPEG bytes in memory until confirm writes them to a file or
 * cancel reopens the camera; a gallery pick returns its path the same way.
 */
package mobi.evvato;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerio.media.Gallery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mobi.evvato.tool.Tool;
import mobi.evvato.widgets.CameraSurfaceView;

/**
 * The activity is its own JPEG callback and click listener; device orientation comes from the
 * OrientationEventListener built in init, not from the sensor callbacks at the end.
 */
public class AcCamera extends BaseActivity implements Camera.PictureCallback, SensorEventListener, View.OnClickListener {
    /**
     * Null whenever no camera is open; set only by initCamera and cleared only by releaseCamera,
     * so code that can run after a release checks it first.
     */
    private Camera camera;
    private CameraSurfaceView svCamera;
    /**
     * JPEG bytes from the last onPictureTaken, written to disk when the shot is confirmed.
     */
    private byte[] image;
    /**
     * -1 until the first reading; setRotation stores 1, 2, 3 or 4 for rotations 0, -90, 180 and 90
     * so the listener skips a band it already applied.
     */
    private byte orientation = -1;
    /**
     * Index passed to Camera.open, kept in the preference "camera_id" across launches.
     */
    private int currentCameraId;
    private OrientationEventListener orientationEventListener;
    /**
     * Mirrors the preference "using_flash" (default true); true selects auto flash, false turns
     * flash off.
     */
    private boolean isUsingFlash;

    /**
     * Set inside init's UI runnable so later resumes re-enable the existing listener instead of
     * creating another.
     */
    private boolean initialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing zero resources suppresses the window transition animation for this screen.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viCamera);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no camera only the placeholder is shown and init never runs, so
        // orientationEventListener stays null, which onPause allows for.
        if (!hasCamera()) {
            findViewById(R.id.ivNoCamera).setVisibility(View.VISIBLE);
        } else {
            /*
             * check sd card status
             */
            handler.post(checkCardStatus);

            /*
             * set up current camera
             */
            setUpCurrentCamera();

            /*
             * init
             */
            if (!initialized) {
                // init runs once per instance; later resumes only re-enable the listener that
                // onPause disabled. The camera id is read just before and the camera opened just
                // after on every resume, since onPause released it.
                init();
            } else
                orientationEventListener.enable();

            /*
             * init camera
             */
            initCamera();
        }
    }

    private void setUpCurrentCamera() {
        // -1 means no camera has been saved yet.
        currentCameraId = PreferenceManager.getDefaultSharedPreferences(this).getInt("camera_id", -1);
        isUsingFlash = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("using_flash", true);

        if (currentCameraId == -1) {
            // The loop breaks on its first pass, so with at least one camera it picks index 0.
            for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
                Camera.CameraInfo info = new Camera.CameraInfo();
                Camera.getCameraInfo(i, info);
                /*
                 * take the first camera id
                 */
                currentCameraId = i;
                // Saving the choice lets later resumes skip this loop; commit writes
                // synchronously.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("camera_id", currentCameraId).commit();
                break;
            }
        }
    }

    /**
     * True once a check has found storage not mounted.
     */
    private boolean isWaitingSDCard;
    private Handler handler = new Handler();
    /**
     * Polls external storage from onResume until onPause removes it. The status text appears only
     * when two consecutive checks, one second apart, find storage unmounted; a single unmounted
     * check only sets the flag, and a mounted check hides the text and clears it.
     */
    Runnable checkCardStatus = new Runnable() {
        public void run() {
            String status = Environment.getExternalStorageState();
            App.log(AcCamera.class.getSimpleName(), "status: " + status);
            if (!status.equals(Environment.MEDIA_MOUNTED)) {
                if (isWaitingSDCard)
                    findViewById(R.id.tvStatus).setVisibility(View.VISIBLE);

                isWaitingSDCard = true;
            } else if (status.equals(Environment.MEDIA_MOUNTED)) {
                findViewById(R.id.tvStatus).setVisibility(View.GONE);
                isWaitingSDCard = false;
            }
            // Reposting on every run keeps the poll going in both states; removeCallbacks in
            // onPause is what stops it.
            handler.postDelayed(this, 1000);

        }
    };

    private void showFlash() {
        // The flash button is shown only when auto flash is supported; its icon still tracks
        // isUsingFlash when hidden.
        if (camera.getParameters().getSupportedFlashModes() != null && camera.getParameters().getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO))
            findViewById(R.id.ivFlash).setVisibility(View.VISIBLE);
        else
            findViewById(R.id.ivFlash).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.ivFlash)).setImageResource(isUsingFlash ? R.drawable.flash_on : R.drawable.flash_off);
        // The toggle appears only when the device reports more than one camera.
        findViewById(R.id.ivToggleCamera).setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);
    }

    private boolean hasCamera() {
        return Camera.getNumberOfCameras() > 0;
    }

    private void init() {
        // runOnUiThread runs the body at once when called on the main thread, as from onResume and
        // onConfigurationChanged, so initialized is true when init returns there.
        runOnUiThread(new Runnable() {
            public void run() {

                findViewById(R.id.ivTakePictrue).setOnClickListener(AcCamera.this);
                findViewById(R.id.ivFinish).setOnClickListener(AcCamera.this);
                findViewById(R.id.tvOrientationHelp).setOnClickListener(AcCamera.this);
                findViewById(R.id.ivOkWithPicture).setOnClickListener(AcCamera.this);
                findViewById(R.id.ivCancleWithPicture).setOnClickListener(AcCamera.this);
                findViewById(R.id.tvOrientationHelp).setOnClickListener(AcCamera.this);
                findViewById(R.id.ivFlash).setOnClickListener(AcCamera.this);
                findViewById(R.id.ivToggleCamera).setOnClickListener(AcCamera.this);

                // Degrees run 0 to 359. Only readings within about 20 degrees of 0, 90, 180 or 270
                // change the rotation; readings between bands keep the last one. For example 95
                // calls setRotation(-90) once, later 100 is skipped because orientation is already
                // 2, and 120 does nothing.
                orientationEventListener = new OrientationEventListener(AcCamera.this) {
                    @Override
                    public void onOrientationChanged(int degrees) {
                        if (degrees != OrientationEventListener.ORIENTATION_UNKNOWN) {
                            if ((degrees > 339 || degrees < 20) && orientation != 1)
                                setRotation(0);
                            else if (degrees > 69 && degrees < 109 && orientation != 2) {
                                setRotation(-90);
                            } else if (degrees > 159 && degrees < 199 && orientation != 3)
                                setRotation(180);
                            else if (degrees > 249 && degrees < 289 && orientation != 4)
                                setRotation(90);
                        }
                    }
                };
                initialized = true;

                orientationEventListener.enable();
            }
        });

    }

    /**
     * Turns the six controls by the given angle and sets the JPEG rotation for the next capture;
     * views rotate opposite to the device, so a device reading near 90 arrives here as -90.
     */
    private void setRotation(int rotation) {
        if (camera == null) // released by finish() before onPause disables the listener
            return;

        findViewById(R.id.ivTakePictrue).setRotation(rotation);
        findViewById(R.id.ivFlash).setRotation(rotation);
        findViewById(R.id.tvOrientationHelp).setRotation(rotation);
        findViewById(R.id.ivToggleCamera).setRotation(rotation);
        findViewById(R.id.ivOkWithPicture).setRotation(rotation);
        findViewById(R.id.ivCancleWithPicture).setRotation(rotation);
        // Parameters are applied only by the setParameters call at the end of this method.
        Camera.Parameters params = camera.getParameters();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(currentCameraId, cameraInfo);

        // Portrait cases depend on which way the lens faces, landscape cases do not. For example a
        // device held near 175 degrees calls setRotation(180), which stores orientation 3 and sets
        // JPEG rotation 270 for the back camera or 90 for the front.
        switch (rotation) {
            case 0:
                orientation = 1;

                ((TextView) findViewById(R.id.tvOrientationHelp)).setText(getString(R.string.help_horizontal));

                // Upright portrait: back camera 90, front camera 270.
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    params.setRotation(90);
                else
                    params.setRotation(270);
                break;
            case 180:
                orientation = 3;

                ((TextView) findViewById(R.id.tvOrientationHelp)).setText(getString(R.string.help_horizontal));

                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                    params.setRotation(270);
                else
                    params.setRotation(90);
                break;
            case -90:
                orientation = 2;

                ((TextView) findViewById(R.id.tvOrientationHelp)).setText("X");

                // Landscape cases use one JPEG rotation regardless of which way the lens faces.
                params.setRotation(180);
                break;
            case 90:
                orientation = 4;

                ((TextView) findViewById(R.id.tvOrientationHelp)).setText("X");

                params.setRotation(0);
                break;

        }
        camera.setParameters(params);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the storage poll and frees the camera while paused; onResume restarts both.
        handler.removeCallbacks(checkCardStatus);
        releaseCamera();
        // not created when the device has no camera
        if (orientationEventListener != null)
            orientationEventListener.disable();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; 3001 is the request code used by both pickers in
        // onClick.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case 3001:
                    if (data != null) {
                        Intent intent = new Intent();
                        // The picked content Uri is turned into a file path and returned under the
                        // same extra as a captured photo; the path is null when the query yields
                        // no cursor.
                        String fullPath = getRealPathFromURI(this, data.getData());
                        intent.putExtra("path_to_media", fullPath);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else
                        Toast.makeText(this, R.string.unable_to_get_media, Toast.LENGTH_LONG).show();
                    break;

                default:
                    break;
            }
    }

    /**
     * Queries only the DATA column and reads it from the first row; the cursor is closed in
     * finally on every path, including when getColumnIndexOrThrow throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null)
                return null;
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Called after takePicture; stopping the preview leaves the captured frame on screen while the
     * confirm and cancel buttons are shown.
     */
    public void onPictureTaken(byte[] data, Camera camera) {
        showPictureTakenUi();
        image = data;
        camera.stopPreview();
    }

    private void showPictureTakenUi() {
        // Wrapped in runOnUiThread so the view changes run on the main thread whichever thread
        // delivers the callback.
        runOnUiThread(new Runnable() {

            public void run() {
                findViewById(R.id.ivTakePictrue).setVisibility(View.GONE);
                findViewById(R.id.ivFinish).setVisibility(View.GONE);
                findViewById(R.id.ivCancleWithPicture).setVisibility(View.VISIBLE);
                findViewById(R.id.ivOkWithPicture).setVisibility(View.VISIBLE);
                findViewById(R.id.tvOrientationHelp).setVisibility(View.GONE);
            }
        });
    }

    /**
     * The inverse of showPictureTakenUi; initCamera calls it, so cancelling a shot returns to this
     * state.
     */
    private void showPreviewingUi() {
        findViewById(R.id.pbWaiting).setVisibility(View.GONE);
        findViewById(R.id.svPipBox).setVisibility(View.VISIBLE);
        findViewById(R.id.ivTakePictrue).setVisibility(View.VISIBLE);
        findViewById(R.id.ivFinish).setVisibility(View.VISIBLE);
        findViewById(R.id.ivCancleWithPicture).setVisibility(View.GONE);
        findViewById(R.id.ivOkWithPicture).setVisibility(View.GONE);
        findViewById(R.id.tvOrientationHelp).setVisibility(View.VISIBLE);
    }

    /**
     * Combines display rotation with the sensor's mounting angle. Back: (360 - degrees +
     * info.orientation) % 360, so a sensor at 90 with ROTATION_0 gives 90. Front: (720 - degrees -
     * info.orientation) % 360, so a sensor at 270 with ROTATION_0 gives 90. The sums stay
     * non-negative before the modulo: back is at least 90 and front at least 180.
     */
    void setCameraDisplayOrientation(int cameraId) {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        int result = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            result = 360 - degrees + info.orientation;
        } else if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = 360 - degrees - info.orientation + 360;
        }
        result = result % 360;

        camera.setDisplayOrientation(result);

        Camera.Parameters params = camera.getParameters();
        // The front camera's JPEG rotation uses its sensor angle and the back camera's uses the
        // display result; setRotation later replaces either when the orientation listener fires.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            params.setRotation(info.orientation);
        else
            params.setRotation(result);
        camera.setParameters(params);
    }

    /**
     * Releases any open camera first, since the toggle and cancel buttons call this while one is
     * open. On an open failure it toasts and finishes; otherwise the preview view is built in the
     * Runnable passed to App.tm.exec and the rest is posted back to the UI thread.
     */
    public void initCamera() {
        releaseCamera();
        /*
         * start initialize
         */
        try {
            // Camera.open throws a RuntimeException when the camera is unavailable; the null check
            // routes a null result to the same failure path.
            camera = Camera.open(currentCameraId);
            if (camera == null)
                throw new Exception("camera is null");
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.ac_camera_unable_to_instantiate), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        App.tm.exec(new Runnable() {
            public void run() {
                try {
                    // Looper.prepare throws when the thread already has a Looper; the catch lets
                    // the runnable continue either way.
                    Looper.prepare();
                } catch (Exception e) {
                    // ignored
                }

                // A new view is added at index 0 of svPipBox so the controls stay above it; an
                // existing one is handed the newly opened camera instead.
                final boolean isFristCreate = svCamera == null;

                if (svCamera == null) {
                    svCamera = new CameraSurfaceView(AcCamera.this, camera);

                    svCamera.setOnTouchListener(new View.OnTouchListener() {

                        public boolean onTouch(View v, MotionEvent event) {
                            // Tapping the preview refocuses on finger release, only while the view
                            // reports a capture is allowed; returning true consumes every touch
                            // event.
                            if (event.getAction() == MotionEvent.ACTION_UP) {

                                if (svCamera.isSafeToTakePicture()) {
                                    camera.cancelAutoFocus();
                                    camera.autoFocus(null);
                                }
                            }
                            return true;
                        }
                    });
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    svCamera.setLayoutParams(layoutParams);
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        // the camera is released when the screen paused or finished before this ran
                        if (camera != null) {
                            // Parameters and display orientation are applied before the preview
                            // controls and the flash button are shown.
                            resetParams();
                            setCameraDisplayOrientation(currentCameraId);
                            showPreviewingUi();
                            showFlash();
                        }
                        if (isFristCreate)
                            ((RelativeLayout) findViewById(R.id.svPipBox)).addView(svCamera, 0);
                        else
                            svCamera.setCamera(camera);
                    }
                });
            }
        });

    }

    /**
     * Sets auto focus when supported. Flash becomes AUTO when enabled and supported, OFF when
     * disabled and supported, and is left unchanged otherwise. A setParameters failure is only
     * tracked, so opening the camera continues.
     */
    private void resetParams() {

        if (camera != null) {

            Camera.Parameters params = camera.getParameters();
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(currentCameraId, info);

            if (params.getSupportedFocusModes() != null && params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_AUTO) && isUsingFlash) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            } else if (params.getSupportedFlashModes() != null && params.getSupportedFlashModes().contains(Camera.Parameters.FLASH_MODE_OFF) && !isUsingFlash) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }

            try {
                camera.setParameters(params);
            } catch (Exception e) {
                App.track(e);
            }
        }
    }

    /**
     * Handles every button on this screen by view id.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.ivTakePictrue) {
            if (camera != null)
                if (svCamera.isSafeToTakePicture()) {
                    camera.cancelAutoFocus();
                    camera.autoFocus(null);
                    svCamera.setSafeToTakePicture(false);
                    App.tm.exec(new Runnable() {
                        public void run() {
                            camera.takePicture(null, null, AcCamera.this);
                        }
                    });
                }
        } else if (v.getId() == R.id.ivFlash) {

            // Flips the flag, updates the icon, applies the mode to an open camera and saves it;
            // resetParams applies the saved value when a camera is opened later.
            isUsingFlash = !isUsingFlash;

            if (isUsingFlash) {

                ((ImageView) findViewById(R.id.ivFlash)).setImageResource(R.drawable.flash_on);

                if (camera != null) {
                    Camera.Parameters params = camera.getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                    camera.setParameters(params);
                }
            } else {
                ((ImageView) findViewById(R.id.ivFlash)).setImageResource(R.drawable.flash_off);
                if (camera != null) {
                    Camera.Parameters params = camera.getParameters();
                    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    camera.setParameters(params);
                }
            }

            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("using_flash", isUsingFlash).commit();
        } else if (v.getId() == R.id.ivToggleCamera) {
            // Picks the lowest index that differs from the current one, so camera 0 goes to 1 and
            // any other goes to 0; with three cameras the button cycles 0, 1, 0.
            for (int i = 0; i < Camera.getNumberOfCameras(); ++i) {
                if (currentCameraId != i) {
                    currentCameraId = i;
                    break;
                }
            }

            // The new id is saved before reopening so it survives a pause and relaunch.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("camera_id", currentCameraId).commit();

            initCamera();

        } else if (v.getId() == R.id.ivFinish) {
            finish();
        } else if (v.getId() == R.id.ivPickFromMedia) {
        } else if (v.getId() == R.id.ivPickLocalMedia) {
            // Tries the system image picker first and falls back to the bundled Gallery activity
            // when none is available; both results arrive in onActivityResult under 3001.
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(intent, 3001);
            } catch (ActivityNotFoundException e) {
                Intent intent = new Intent(this, Gallery.class);
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(intent, 3001);
            }
        } else if (v.getId() == R.id.ivCancleWithPicture) {
            // Reopening the camera restarts the preview and restores the capture controls; the
            // held bytes are replaced by the next shot.
            initCamera();
        } else if (v.getId() == R.id.ivOkWithPicture) {
            try {
                // The directory is everything up to and including the last slash, so "/a/b/c.jpeg"
                // gives "/a/b/", which is created when missing.
                String imagePath = Tool.getRandomFileName("jpeg");
                String dir = imagePath.substring(0, imagePath.lastIndexOf("/") + 1);
                File file = new File(dir);
                if (!file.exists()) {
                    if (file.mkdirs())
                        writePhoto(imagePath, image);
                    else
                        throw new IOException("can't create " + dir);
                } else
                    writePhoto(imagePath, image);
                // The result is set only after the write succeeds; on any failure a toast is shown
                // and, since setResult was not reached, the caller gets RESULT_CANCELED when
                // finally finishes.
                Intent intent = new Intent();
                intent.putExtra("path_to_media", imagePath);
                setResult(RESULT_OK, intent);
            } catch (Exception e) {
                App.track(e);
                Toast.makeText(this, R.string.operation_is_failed, Toast.LENGTH_LONG).show();
            } finally {
                finish();
            }
        }
    }

    @Override
    public void finish() {
        // Releasing here frees the camera at once on the failure and confirm paths; the null check
        // in releaseCamera makes the later call from onPause do nothing.
        releaseCamera();
        super.finish();
    }

    /**
     * Stops the preview and detaches the callback before releasing, then nulls the field so other
     * code can see the camera is gone.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        overridePendingTransition(0, 0);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {

        }

        // Reinflating replaces every view, so the preview view is recreated, the old listener is
        // disabled before init builds a new one and wires the new buttons, and the camera is
        // reopened.
        setContentView(R.layout.viCamera);
        // the new layout gets a preview view and the buttons' listeners of its own
        svCamera = null;
        if (orientationEventListener != null)
            orientationEventListener.disable();
        init();

        initCamera();
    }

    /**
     * Overwrites any existing file at the path; the stream is closed in finally even when the
     * write throws.
     */
    private void writePhoto(String imagePath, byte[] data) throws IOException {
        FileOutputStream fos = new FileOutputStream(imagePath, false);
        try {
            fos.write(data);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    public void onSensorChanged(SensorEvent event) {
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

}
