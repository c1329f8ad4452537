package mobi.evvato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrerio.media.Gallery;
import com.velrerio.wallpaper.MediaStoreStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mobi.evvato.tool.Tool;
import mobi.evvato.widgets.CameraSurfaceView;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat's attachments (camera, gallery, video, files, map), what the chat does with them, and the profile photo. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AttachmentsTest.JpegCamera.class)
public class AttachmentsTest extends AppTest {
    static final byte[] JPEG = image(Bitmap.CompressFormat.JPEG);

    /** The device's camera: its pictures are this JPEG (Robolectric's own camera gives empty ones). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
            super.takePicture(shutter, raw, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    jpeg.onPictureTaken(JPEG, camera);
                }
            });
        }
    }

    Peer bob;
    AcChat chat;

    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
    }

    static byte[] image(Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return out.toByteArray();
    }

    void chatWithBob() throws Exception {
        startServer();
        bob = new Peer(server, "+380502223344", "Bob");
        signIn("+380501112233");
        chat = AcChatTest.openChat("user+" + bob.userId);
    }

    /** Waits for the chat's send bar and taps its button with this id. */
    void barButton(final String id) throws Exception {
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return chat.findViewById(R.id.llChatBar).findViewWithTag(id) != null;
            }
        }));
        click(chat.findViewById(R.id.llChatBar).findViewWithTag(id));
    }

    /** Builds the screen the app started for a result, as Android does: with its calling activity. */
    static <T extends Activity> T openForResult(final Class<T> cls, Activity caller) throws Exception {
        final Intent[] started = new Intent[1];
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (i != null && i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName()))
                    started[0] = i;
                return started[0] != null;
            }
        }));
        ActivityController<T> c = Robolectric.buildActivity(cls, started[0]);
        shadowOf(c.get()).setCallingActivity(caller.getComponentName());
        return c.setup().get();
    }

    /** Confirms the chat's "send this file?" question; returns the message the other user gets. */
    JSONObject confirmAndReceive(String cls) throws Exception {
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        JSONObject msg = bob.next("msg").getJSONObject("msg");
        assertEquals(cls, msg.getString("class"));
        return msg;
    }

    static byte[] served(JSONObject msg) throws Exception {
        return Tool.getBytes(new URL(msg.getJSONObject("model").getString("url")).openStream());
    }

    /** The device's surfaces appear: each SurfaceView of the screen gets surfaceCreated. */
    static void createSurfaces(View v) {
        if (v instanceof SurfaceView) {
            SurfaceHolder h = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : shadowOf((SurfaceView) v).getFakeSurfaceHolder().getCallbacks())
                cb.surfaceCreated(h);
        } else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                createSurfaces(((ViewGroup) v).getChildAt(i));
    }

    static void waitShown(final Activity act, final int id) throws Exception {
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return act.findViewById(id).isShown();
            }
        }));
    }

    AcCamera takePhoto(Activity caller) throws Exception {
        AcCamera cam = openForResult(AcCamera.class, caller);
        waitShown(cam, R.id.svPipBox);
        createSurfaces(cam.getWindow().getDecorView());
        click(cam.findViewById(R.id.ivTakePictrue));
        waitShown(cam, R.id.ivOkWithPicture);
        click(cam.findViewById(R.id.ivOkWithPicture));
        return cam;
    }

    /** A chat row (a new holder, bound) whose view with this id shows, waiting for it. */
    View row(final int id) throws Exception {
        final View[] found = new View[1];
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                RecyclerView rv = (RecyclerView) chat.findViewById(R.id.listChat);
                RecyclerView.Adapter a = rv.getAdapter();
                for (int i = a == null ? -1 : a.getItemCount() - 1; i >= 0; i--) {
                    RecyclerView.ViewHolder vh = a.createViewHolder(rv, a.getItemViewType(i));
                    a.bindViewHolder(vh, i);
                    if (vh.itemView.findViewById(id) != null && vh.itemView.findViewById(id).getVisibility() == View.VISIBLE)
                        return (found[0] = vh.itemView) != null;
                }
                return false;
            }
        }));
        return found[0];
    }

    static List<String> shown(AcFmanager fm) {
        ListView lv = (ListView) fm.findViewById(R.id.file_manager);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            names.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.tvFileName)).getText().toString());
        return names;
    }

    @Test
    public void photoTakenOrPickedIsSentAsAnImageThatOpensItsPreview() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        Camera c = Camera.open(0);
        shadowOf(c.getParameters()).setSupportedFlashModes("auto", "off");
        c.release();
        MediaStoreStandIn.install().addImage(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), 0);
        chatWithBob();

        barButton("photo");
        final AcCamera cam = openForResult(AcCamera.class, chat);
        waitShown(cam, R.id.ivFlash);
        click(cam.findViewById(R.id.ivFlash));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(cam).getBoolean("using_flash", true));
        click(cam.findViewById(R.id.ivToggleCamera));
        assertTrue(waitFor(new Condition() { // the preview runs on the other camera
            @Override
            public boolean holds() {
                return ((CameraSurfaceView) ((ViewGroup) cam.findViewById(R.id.svPipBox)).getChildAt(0)).isSafeToTakePicture();
            }
        }));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(cam.findViewById(R.id.ivTakePictrue));
        waitShown(cam, R.id.ivOkWithPicture);
        click(cam.findViewById(R.id.ivOkWithPicture));
        returnResult(chat, cam);
        assertArrayEquals(JPEG, served(confirmAndReceive("image")));

        // no picker app on the device: the app's own gallery
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        barButton("photo");
        AcCamera picker = openForResult(AcCamera.class, chat);
        click(picker.findViewById(R.id.ivPickLocalMedia));
        Gallery gallery = openForResult(Gallery.class, picker);
        GridView grid = (GridView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        returnResult(picker, gallery);
        returnResult(chat, picker);
        assertArrayEquals(image(Bitmap.CompressFormat.PNG), served(confirmAndReceive("image")));

        final View row = row(R.id.rlImageBody);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return row.findViewById(R.id.ivPicture).isClickable();
            }
        }));
        click(row.findViewById(R.id.ivPicture));
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(preview.isShowing());
        assertEquals("image1.png", shadowOf(preview).getTitle().toString());
        bob.close();
    }

    @Test
    public void recordedVideoPickedFileAndPickedPlaceAreSent() throws Exception {
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_CIF, ShadowCamcorderProfile.createProfile(
                0, CamcorderProfile.QUALITY_CIF, 2, 2, 1000000, 30, 352, 288, 3, 64000, 44100, 1));
        File root = Environment.getExternalStorageDirectory();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        new File(root, "Docs").mkdirs();
        new File(pictures, "Trip").mkdirs();
        for (File f : new File[]{new File(root, "Docs/report.pdf"), new File(root, ".hidden"), new File(root, "a.txt"), new File(pictures, "a.png"), new File(pictures, "b.mp3")})
            Files.write(f.toPath(), "%PDF".getBytes());
        AcFmanager images = Robolectric.buildActivity(AcFmanager.class, new Intent(App.getInstance(), AcFmanager.class).putExtra("type", "~image")).setup().get();
        assertEquals(Arrays.asList("Trip/", "a.png"), sorted(images));
        chatWithBob();

        barButton("video");
        final AcVideo video = openForResult(AcVideo.class, chat);
        createSurfaces(video.getWindow().getDecorView());
        for (int take = 0; take < 2; take++) {
            if (take == 1) {
                click(video.findViewById(R.id.iv_right)); // retake
                assertEquals("00:00", ((TextView) video.findViewById(R.id.rec_time)).getText().toString());
            }
            click(video.findViewById(R.id.iv_video_camera));
            assertTrue(waitFor(new Condition() {
                @Override
                public boolean holds() {
                    return "00:02".equals(((TextView) video.findViewById(R.id.rec_time)).getText().toString());
                }
            }));
            click(video.findViewById(R.id.iv_video_camera));
            waitShown(video, R.id.ivTouch);
        }
        click(video.findViewById(R.id.ivTouch));
        assertFalse(video.findViewById(R.id.ivPlay).isShown());
        waitShown(video, R.id.ivPlay); // played to its end
        click(video.findViewById(R.id.iv_video_camera));
        // Robolectric's recorder writes no file: these bytes stand in for the recording
        Files.write(new File(shadowOf(video).getResultIntent().getStringExtra("path")).toPath(), JPEG);
        returnResult(chat, video);
        assertArrayEquals(JPEG, served(confirmAndReceive("video")));

        barButton("file");
        AcFmanager fm = openForResult(AcFmanager.class, chat);
        assertEquals(Arrays.asList("Docs/", "a.txt"), sorted(fm));
        ListView lv = (ListView) fm.findViewById(R.id.file_manager);
        lv.performItemClick(null, shown(fm).indexOf("Docs/"), 0);
        assertEquals(Arrays.asList("report.pdf"), shown(fm));
        click(fm.findViewById(R.id.back));
        assertEquals(Arrays.asList("Docs/", "a.txt"), sorted(fm));
        lv.performItemClick(null, shown(fm).indexOf("Docs/"), 0);
        lv.performItemClick(null, 0, 0);
        returnResult(chat, fm);
        assertEquals("%PDF", new String(served(confirmAndReceive("file"))));

        barButton("location");
        AcMap map = openForResult(AcMap.class, chat);
        View mv = map.findViewById(R.id.mvMap);
        long now = SystemClock.uptimeMillis();
        mv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, mv.getWidth() / 2f + 50, mv.getHeight() / 2f - 20, 0));
        type(map, R.id.etMapDescription, "Cafe");
        click(map.findViewById(R.id.btMapDone));
        double lat = shadowOf(map).getResultIntent().getDoubleExtra("latitude", 0);
        double lon = shadowOf(map).getResultIntent().getDoubleExtra("longitude", 0);
        assertTrue(lat > 0 && lon > 0);
        returnResult(chat, map);
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject model = bob.next("msg").getJSONObject("msg").getJSONObject("model");
        assertEquals(lat, model.getDouble("lat"), 1e-9);
        assertEquals(lon, model.getDouble("lon"), 1e-9);
        assertEquals("Cafe", model.getString("textMsg"));
        click(row(R.id.llLocation).findViewById(R.id.llLocation));
        AcMap shown = open(AcMap.class);
        assertEquals(lat, shown.getIntent().getDoubleExtra("latitude", 0), 1e-9);
        assertEquals("Cafe", ((TextView) shown.findViewById(R.id.etMapDescription)).getText().toString());
        bob.close();
    }

    @Test
    public void receivedVideoIsSavedAndAudioPlaysToItsEnd() throws Exception {
        chatWithBob();
        String me = "user+" + server.getUserId("+380501112233");
        bob.send(new JSONObject().put("cmd", "UploadFileRequest").put("reqId", "1").put("ext", "mp4")
                .put("data", Base64.encodeToString(JPEG, Base64.NO_WRAP)));
        String url = bob.next("UploadFileResponse").getString("url");
        bob.send(new JSONObject().put("cmd", "MsgSendRequest").put("msg", new JSONObject().put("chatId", me).put("class", "video")
                .put("model", new JSONObject().put("url", url).put("name", "clip").put("type", "mp4"))));
        bob.send(new JSONObject().put("cmd", "MsgSendRequest").put("msg", new JSONObject().put("chatId", me).put("class", "audio")
                .put("model", new JSONObject().put("url", url).put("length", 1))));

        Intent play = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/mp4");
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "com.example.player";
        player.activityInfo.name = "Player";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(play, player);
        final View videoRow = row(R.id.ivVideoOverview);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return videoRow.findViewById(R.id.ivPicture).isClickable();
            }
        }));
        click(videoRow.findViewById(R.id.ivPicture));
        assertEquals(Uri.parse(url), shadowOf(chat).getNextStartedActivity().getData());
        final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4");
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() throws Exception {
                return saved.exists() && Arrays.equals(JPEG, Files.readAllBytes(saved.toPath()));
            }
        }));

        final View audioRow = row(R.id.llPlayer);
        final ImageView ivPlay = (ImageView) audioRow.findViewById(R.id.ivPlay);
        click(ivPlay);
        assertEquals(R.drawable._pause_s, shadowOf(ivPlay.getDrawable()).getCreatedFromResId());
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return shadowOf(ivPlay.getDrawable()).getCreatedFromResId() == R.drawable._play_s;
            }
        }));
        bob.close();
    }

    @Test
    public void photoTakenInSettingsBecomesTheProfilePhoto() throws Exception {
        startServer();
        signIn("+380501112233");
        AcSettings settings = Robolectric.buildActivity(AcSettings.class).setup().get();
        click(settings.findViewById(R.id.ivEdit));
        type(settings, R.id.etUserName, "Ann");
        click(settings.findViewById(R.id.ivAvatar));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btMakeAPhoto));
        returnResult(settings, takePhoto(settings));
        // the system's cropper writes its square to the output it is given
        Intent crop = shadowOf(settings).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        byte[] cropped = image(Bitmap.CompressFormat.JPEG);
        Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), cropped);
        shadowOf(settings).receiveResult(crop, Activity.RESULT_OK, new Intent());
        click(settings.findViewById(R.id.tvDone));
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return !server.getUserPhoto("+380501112233").isEmpty();
            }
        }));
        assertArrayEquals(cropped, Tool.getBytes(new URL(server.getUserPhoto("+380501112233")).openStream()));
    }

    @Test
    public void cameraLeftBeforeItsPreviewShowsPreviewsOnReturn() throws Exception {
        ActivityController<AcCamera> c = Robolectric.buildActivity(AcCamera.class).create().start().resume().pause();
        final ViewGroup box = (ViewGroup) c.get().findViewById(R.id.svPipBox);
        assertTrue(waitFor(new Condition() { // the preview's view comes after the pause
            @Override
            public boolean holds() {
                return box.getChildCount() > 0;
            }
        }));
        c.resume().visible();
        createSurfaces(box);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return ((CameraSurfaceView) box.getChildAt(0)).isSafeToTakePicture();
            }
        }));
    }

    @Test
    public void videoIsRecordedWithTheFrontCameraWhenItIsTheFirstOne() throws Exception {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());
        AcVideo video = Robolectric.buildActivity(AcVideo.class).setup().get();
        createSurfaces(video.getWindow().getDecorView());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
    }

    static List<String> sorted(AcFmanager fm) {
        List<String> names = shown(fm);
        Collections.sort(names);
        return names;
    }
}
