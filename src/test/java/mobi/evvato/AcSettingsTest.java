package mobi.evvato;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import mobi.evvato.connectors.DbHelper;
import mobi.evvato.tool.LWallet;
import mobi.evvato.tool.SyncHelper;
import mobi.evvato.tool.Tool;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcSettingsTest extends AppTest {
    static final String PHONE = "+380501112233";
    static final int[] SWITCHES = {R.id.swContent18, R.id.swFilter, R.id.swReadStatus, R.id.swBackground,
            R.id.swLocation, R.id.swVoipSupport, R.id.swNotifications, R.id.swSound};

    private static SharedPreferences pref() {
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance());
    }

    private AcSettings openSettings(AcMain main) throws Exception {
        click(main.findViewById(R.id.iv_settings));
        return open(AcSettings.class);
    }

    /** Confirms the latest dialog. */
    private static void ok() {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static boolean[] switches(AcSettings s) {
        boolean[] on = new boolean[SWITCHES.length];
        for (int i = 0; i < SWITCHES.length; i++)
            on[i] = ((Switch) s.findViewById(SWITCHES[i])).isChecked();
        return on;
    }

    @Test
    public void switchesAndCallSettingAreKeptAcrossARestartAndRestoreToDefaults() throws Exception {
        ActivityController<AcSettings> first = Robolectric.buildActivity(AcSettings.class).setup();
        boolean[] defaults = switches(first.get());
        for (int id : SWITCHES)
            click(first.get().findViewById(id));
        ((Spinner) first.get().findViewById(R.id.spAcceptCalls)).setSelection(2);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return "nobody".equals(pref().getString("accept_calls", ""));
            }
        }));
        first.pause().stop().destroy();

        AcSettings again = Robolectric.buildActivity(AcSettings.class).setup().get();
        boolean[] flipped = switches(again);
        for (int i = 0; i < SWITCHES.length; i++)
            assertEquals(!defaults[i], flipped[i]);
        assertEquals(2, ((Spinner) again.findViewById(R.id.spAcceptCalls)).getSelectedItemPosition());
        assertFalse(App.SIP_SERVICE_SUPPORT);

        click(again.findViewById(R.id.tvSettingRestore));
        ok();
        boolean[] restored = switches(again);
        for (int i = 0; i < SWITCHES.length; i++)
            assertEquals(SWITCHES[i] == R.id.swVoipSupport ? flipped[i] : defaults[i], restored[i]);
    }

    /** The text a settings screen, built now, shows on its 18+ switch. */
    private static String shownSwitchText() {
        ActivityController<AcSettings> c = Robolectric.buildActivity(AcSettings.class).setup();
        String text = ((Switch) c.get().findViewById(R.id.swContent18)).getText().toString();
        c.pause().stop().destroy();
        return text;
    }

    @Test
    public void languageIsStoredSentToTheServerShownAndKeptAfterARestart() throws Exception {
        startServer();
        AcSettings s = openSettings(signIn(PHONE));
        ((Spinner) s.findViewById(R.id.spLang)).setSelection(1);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                JSONObject req = received("SendLocaleRequest");
                return req != null && "uk".equals(req.optString("locale"));
            }
        }));
        assertEquals("uk", pref().getString("locale", ""));
        assertEquals("Показувати вміст 18+", shownSwitchText());
        assertEquals("Налаштування", App.getInstance().getMainActivity().findViewById(R.id.iv_settings)
                .getContentDescription().toString());

        // turning the phone brings the system's configuration, and the system tells the app; it applies the saved language again
        RuntimeEnvironment.setQualifiers("+land");
        App.getInstance().onConfigurationChanged(Resources.getSystem().getConfiguration());
        assertEquals("Показувати вміст 18+", shownSwitchText());
        AcMain turned = Robolectric.buildActivity(AcMain.class).setup().get();
        assertEquals("Налаштування", turned.findViewById(R.id.iv_settings).getContentDescription().toString());
        s = Robolectric.buildActivity(AcSettings.class).setup().get();
        assertEquals("Українська", ((Spinner) s.findViewById(R.id.spLang)).getAdapter().getItem(1).toString());
        assertEquals("Від моїх контактів", ((Spinner) s.findViewById(R.id.spAcceptCalls)).getAdapter().getItem(1).toString());

        // a new process starts in the default language; App.onCreate applies the saved one
        Resources res = App.getInstance().getResources();
        res.getConfiguration().locale = Locale.ENGLISH;
        res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
        assertEquals("Show 18+ content", shownSwitchText());
        App.getInstance().onCreate();
        assertEquals("Показувати вміст 18+", shownSwitchText());
        s = openSettings(App.getInstance().getMainActivity());
        ((Spinner) s.findViewById(R.id.spLang)).setSelection(0);
        assertTrue(waitFor(() -> "en".equals(pref().getString("locale", ""))));
        assertEquals("Show 18+ content", shownSwitchText());
    }

    @Test
    public void newNameDescriptionAndPhotoReachTheServerAndTheMainHeaderAndThePhotoCanBeRemoved() throws Exception {
        startServer();
        final AcMain main = signIn(PHONE);
        AcSettings s = openSettings(main);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(s.findViewById(R.id.ivEdit));
        type(s, R.id.etUserName, "Alice");
        type(s, R.id.etUserDescription, "At work");
        click(s.findViewById(R.id.ivAvatar));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btMakeAPhoto));
        ShadowActivity.IntentForResult camera = shadowOf(s).getNextStartedActivityForResult();
        assertEquals(AcCamera.class.getName(), camera.intent.getComponent().getClassName());
        String shot = Tool.getRandomFileName("jpeg");
        writeJpeg(shot);
        shadowOf(s).receiveResult(camera.intent, RESULT_OK, new Intent().putExtra("path_to_media", shot));
        ShadowActivity.IntentForResult crop = shadowOf(s).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        writeJpeg(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(s).receiveResult(crop.intent, RESULT_OK, new Intent());
        click(s.findViewById(R.id.tvDone));
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                String photo = server.getUserPhoto(PHONE);
                return "Alice".equals(server.getUserName(PHONE)) && photo.startsWith("http")
                        && "Alice".equals(((TextView) main.findViewById(R.id.tv_name)).getText().toString())
                        && "At work".equals(((TextView) main.findViewById(R.id.tv_info)).getText().toString())
                        && ((ImageView) main.findViewById(R.id.iv_avatar)).getDrawable() instanceof BitmapDrawable;
            }
        }));

        click(s.findViewById(R.id.ivEdit));
        click(s.findViewById(R.id.ivAvatar));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btDeletePhoto));
        click(s.findViewById(R.id.tvDone));
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return server.getUserPhoto(PHONE).isEmpty() && pref().getString("url_photo", "x").isEmpty()
                        && !(((ImageView) main.findViewById(R.id.iv_avatar)).getDrawable() instanceof BitmapDrawable);
            }
        }));
    }

    private static void writeJpeg(String path) throws Exception {
        FileOutputStream out = new FileOutputStream(path);
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    @Test
    public void signingOutClearsTheStoreAndOpensSignIn() throws Exception {
        startServer();
        AcSettings s = openSettings(signIn(PHONE));
        click(s.findViewById(R.id.tvSettingEnableAllFalse));
        ok();
        open(AcAuthorization.class);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return server.countSessions(PHONE) == 0 && !pref().contains("token")
                        && DbHelper.getInstance().getChatUsers().isEmpty();
            }
        }));
    }

    @Test
    public void endingOtherDevicesDropsASecondSession() throws Exception {
        startServer();
        AcSettings s = openSettings(signIn(PHONE));
        Peer tablet = new Peer(server, PHONE, "Me");
        assertEquals(2, server.countSessions(PHONE));
        click(s.findViewById(R.id.tvSettingDisableOtherDevices));
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return server.countSessions(PHONE) == 1;
            }
        }));
        assertEquals(AcChat.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        tablet.close();
    }

    @Test
    public void theWalletKeyIsExportedWithAGoogleAccountsToken() throws Exception {
        startServer();
        AcSettings s = openSettings(signIn(PHONE));
        Account account = new Account("me@gmail.com", "com.google");
        shadowOf(AccountManager.get(s)).addAccount(account);
        AccountManager.get(s).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive.file", "g-token");
        click(s.findViewById(R.id.tvExportBitcoinKey));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                JSONObject req = received("SendGAuthTokenRequest");
                return req != null && "g-token".equals(req.optString("token"));
            }
        }));
        assertEquals("g-token", pref().getString("google_auth_token", ""));
    }

    @Test
    public void obtainingAKeySendsMyPublicKey() throws Exception {
        startServer();
        AcSettings s = openSettings(signIn(PHONE));
        click(s.findViewById(R.id.tvObtainKey));
        final String key = LWallet.getInstance(App.getInstance()).getMyRootPubKey();
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                JSONObject req = received("SetMySelfRequest");
                return req != null && key.equals(req.optString("msgKey")) && !req.has("name");
            }
        }));
    }

    @Test
    public void aNewBitcoinKeyIsCreatedAndItsAddressSent() throws Exception {
        startServer();
        final AcMain main = signIn(PHONE);
        final String old = LWallet.getInstance(App.getInstance()).currentReceiveAddress().toString();
        AcSettings s = openSettings(main);
        click(s.findViewById(R.id.tvCreateBitcoinKey));
        final AcBtcPass pass = open(AcBtcPass.class);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return pass.getString(R.string.enter_passw_restore).equals(((TextView) pass.findViewById(R.id.title)).getText().toString());
            }
        }));
        click(pass.findViewById(R.id.tv_create_wallet));
        ok();
        for (int i = 0; i < 2; i++) {
            type(pass, R.id.btc_pass, "5678");
            click(pass.findViewById(R.id.confirm));
        }
        returnResult(s, pass);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                JSONObject req = received("SetMySelfRequest");
                return req != null && req.has("payKey") && !old.equals(req.optString("payKey"))
                        && req.optString("payKey").equals(pref().getString("btc_addr", ""));
            }
        }));
        assertTrue(pref().getBoolean("btc_synced_correctly", false));
    }

    @Test
    public void clearingHistoryEmptiesTheChatsHereAndOnTheServer() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        AcSettings s = openSettings(signIn(PHONE));
        final String chatId = "user+" + bob.userId;
        bob.send(AcChatTest.text("user+" + server.getUserId(PHONE), "Hi"));
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return DbHelper.getInstance().getMessages(chatId, 0).size() == 1;
            }
        }));
        click(s.findViewById(R.id.tvSettingClearHistory));
        ok();
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                mobi.evvato.model.Dialog d = DbHelper.getInstance().findDialog(chatId, false, false);
                return SyncHelper.isDlgSynced() && d != null && d.getLastMessage().isEmpty()
                        && DbHelper.getInstance().getMessages(chatId, 0).isEmpty();
            }
        }));
        bob.close();
    }

    @Test
    public void clearingMediaDeletesTheAppsMediaFiles() throws Exception {
        AcSettings s = Robolectric.buildActivity(AcSettings.class).setup().get();
        File f = new File(Tool.getRandomFileName("jpeg"));
        writeJpeg(f.getPath());
        click(s.findViewById(R.id.tvSettingClearMedia));
        ok();
        assertFalse(f.exists());
    }

    @Test
    public void thePhotoRemovedWithANewNameIsRemovedOnTheServer() throws Exception {
        startServer();
        Peer tablet = new Peer(server, PHONE, "Me");
        tablet.send(new JSONObject().put("cmd", "SetMySelfRequest").put("photo", "/9j/AQID").put("photoType", "jpeg"));
        tablet.next("GetMySelfResponse");
        AcSettings s = openSettings(signIn(PHONE));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(s.findViewById(R.id.ivEdit));
        type(s, R.id.etUserName, "Alice");
        click(s.findViewById(R.id.ivAvatar));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btDeletePhoto));
        click(s.findViewById(R.id.tvDone));
        assertTrue(waitFor(() -> "Alice".equals(server.getUserName(PHONE)) && server.getUserPhoto(PHONE).isEmpty()));
        tablet.close();
    }

    @Test
    public void aCropReturningToARecreatedScreenIsReportedAsNoImage() throws Exception {
        ActivityController<AcSettings> c = Robolectric.buildActivity(AcSettings.class).setup();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(c.get().findViewById(R.id.ivEdit));
        click(c.get().findViewById(R.id.ivAvatar));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btMakeAPhoto));
        String shot = Tool.getRandomFileName("jpeg");
        writeJpeg(shot);
        shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivityForResult().intent, RESULT_OK,
                new Intent().putExtra("path_to_media", shot));
        Intent crop = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        c.recreate(); // the phone is turned while the cropper is open
        shadowOf(c.get()).receiveResult(crop, RESULT_OK, new Intent());
        assertEquals(c.get().getString(R.string.err_not_image), ShadowToast.getTextOfLatestToast());
    }
}
