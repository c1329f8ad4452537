/*
 * Settings screen that reads and writes the default shared preferences, edits the user's own
 * profile and starts account-wide actions such as clearing history, clearing media or disabling
 * devices. init wires every switch, spinner and button to this activity and fills them from the
 * preferences, and onCheckedChanged and the spinner listeners write any change back at once. A
 * profile edit keeps the new name, description and avatar bytes in fields and posts at most one
 * SetMySelfRequest on Done. An avatar image goes from the picker or camera to request 2001, then
 * through the system cropper to request 2002. Server-side effects are requested by posting events
 * to Bus, and a GetMySelfResponse event refreshes the profile views from the preferences.
 */
package mobi.evvato;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.velrerio.media.Gallery;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import mobi.evvato.connectors.DbHelper;
import mobi.evvato.connectors.GAuthHelper;
import mobi.evvato.events.ClearDataEvent;
import mobi.evvato.events.ClearHistoryRequest;
import mobi.evvato.events.DisableDevicesRequest;
import mobi.evvato.events.DisconnectRequest;
import mobi.evvato.events.GetMySelfResponse;
import mobi.evvato.events.OnRegEvent;
import mobi.evvato.events.SendGAuthTokenRequest;
import mobi.evvato.events.SendLocaleRequest;
import mobi.evvato.events.SetMySelfRequest;
import mobi.evvato.model.ChatUser;
import mobi.evvato.tool.FMLRenderer;
import mobi.evvato.tool.LWallet;
import mobi.evvato.tool.SyncHelper;
import mobi.evvato.tool.Tool;
import mobi.evvato.widgets.CircularImageView;

/**
 * The activity is its own click, switch and Bus listener, so onClick, onCheckedChanged and onEvent
 * dispatch by view id or event type.
 */
public class AcSettings extends BaseActivity implements View.OnClickListener,
                CompoundButton.OnCheckedChangeListener, Bus.Subscriber {

        /**
         * Path of the JPEG the cropper is told to write; set when request 2001 launches the crop,
         * read for request 2002, and reset to null once the file is deleted.
         */
        private String                        outputFilePath;
        /**
         * JPEG bytes of a newly cropped avatar waiting to be sent on Done; null when no new photo
         * was picked or after the delete-photo button.
         */
        private byte[]                        bAvatar;
        private SharedPreferences             pref;
        /**
         * Supplies the Google account names for the export picker and fetches an auth token for
         * the chosen account in saveToken.
         */
        private GAuthHelper                   gah;
        private CircularImageView             civAvatar;
        private TextView                      tvUsername, tvUserDescription;
        private EditText                      etUserDescription, etUsername;
        private ImageView                     ivEdit;
        /**
         * Set by the delete-photo button and cleared at the end of a successful Done, so a removal
         * only reaches the server through endProfileEdit.
         */
        private boolean                       isPhotoRemoved = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                // Called before super.onCreate with zero animation resources, so the screen opens
                // without an enter animation.
                overridePendingTransition(0, 0);
                super.onCreate(savedInstanceState);
                setContentView(R.layout.ac_settings);

                // pref must be assigned before init, which reads every stored setting from it.
                pref = PreferenceManager.getDefaultSharedPreferences(this);
                gah = new GAuthHelper(this);
                init();
        }

        /**
         * Returns the wallet's root public key, or null when there is no wallet instance or when
         * any exception is thrown while getting it; the exception is only printed.
         */
        private static String getMsgKey() {
                String pubKey = null;

                try {
                        final LWallet wallet = LWallet.getInstance(App.getInstance().getApplicationContext());
                        if (wallet == null) {
                                pubKey = null;
                        } else {
                                pubKey = wallet.getMyRootPubKey();
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
                return pubKey;
        }

        /**
         * Binds every control to this activity and loads its state from the preferences. It runs
         * again after a settings reset to show the restored defaults, and it ends by subscribing
         * to GetMySelfResponse.
         */
        private void init() {
                findViewById(R.id.btnBack).setOnClickListener(this);


                // Each switch gets its listener before setChecked, so when the stored value
                // differs from the switch's current state, onCheckedChanged fires and commits that
                // same value back under the same key.
                final Switch sw18 = (Switch) findViewById(R.id.swContent18);
                sw18.setOnCheckedChangeListener(this);
                sw18.setChecked(pref.getBoolean("content_18", true));


                final Switch swFilter = (Switch) findViewById(R.id.swFilter);
                swFilter.setOnCheckedChangeListener(this);
                swFilter.setChecked(pref.getBoolean("filter_msg", true));

                final Switch swReadStatus = (Switch) findViewById(R.id.swReadStatus);
                swReadStatus.setOnCheckedChangeListener(this);
                swReadStatus.setChecked(pref.getBoolean("send_read_status", true));

                final Switch swBackground = (Switch) findViewById(R.id.swBackground);
                swBackground.setOnCheckedChangeListener(this);
                swBackground.setChecked(pref.getBoolean("background", true));


                final Switch swLocation = (Switch) findViewById(R.id.swLocation);
                swLocation.setOnCheckedChangeListener(this);
                // Location tracking is the only switch here whose default, when no value is
                // stored, is off.
                swLocation.setChecked(pref.getBoolean("track_location", false));


                // The position indexes R.array.loc, so the spinner's entries must be in the same
                // order as that array.
                final Spinner lang = (Spinner) findViewById(R.id.spLang);
                lang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                lang.setSelection(position);
                                final String loc = getResources().getStringArray(R.array.loc)[position];
                                // Writes only when the choice differs from the stored locale, or
                                // from the device language when none is stored. setLocale
                                // recreates this activity and init selects the entry again; when
                                // the spinner reports that selection after the recreate, the
                                // stored value already matches and no second recreate starts.
                                if (!loc.equalsIgnoreCase(pref.getString("locale", Locale.getDefault().getLanguage()))) {
                                        pref.edit().putString("locale", loc).commit();
                                        setLocale(loc);
                                        Bus.getInstance().post(new SendLocaleRequest(loc));
                                }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                });
                // Selects the entry equal, ignoring case, to the stored locale or else the device
                // language; for example a stored "de" selects the index where locs holds "de".
                // When nothing matches, no selection is set here.
                final String[] locs = getResources().getStringArray(R.array.loc);
                {
                        for (int i = 0; i < locs.length; i++) {
                                if (pref.getString("locale", Locale.getDefault().getLanguage()).equalsIgnoreCase(locs[i])) {
                                        lang.setSelection(i);
                                        break;
                                }
                        }
                }

                final Switch swVoipSupport = (Switch) findViewById(R.id.swVoipSupport);
                swVoipSupport.setOnCheckedChangeListener(this);
                // VoIP support defaults to on; onCheckedChanged also copies its value into
                // App.SIP_SERVICE_SUPPORT.
                swVoipSupport.setChecked(pref.getBoolean("SIP_SERVICE_SUPPORT_KEY", true));

                // Same pattern as the language spinner, using R.array.accept_calls and a default
                // of "all", but a change is only stored, with no recreate and no Bus request.
                final Spinner calls = (Spinner) findViewById(R.id.spAcceptCalls);
                calls.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                calls.setSelection(position);
                                final String acceptCall = getResources().getStringArray(R.array.accept_calls)[position];
                                if (!acceptCall.equalsIgnoreCase(pref.getString("accept_calls", "all"))) {
                                        pref.edit().putString("accept_calls", acceptCall).commit();
                                }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {}
                });
                final String[] callAccept = getResources().getStringArray(R.array.accept_calls);
                {
                        for (int i = 0; i < callAccept.length; i++) {
                                if (pref.getString("accept_calls", "all").equalsIgnoreCase(callAccept[i])) {
                                        calls.setSelection(i);
                                        break;
                                }
                        }
                }


                // These rows have no state of their own; onClick routes each one by id.
                findViewById(R.id.tvBlacklist).setOnClickListener(this);
                findViewById(R.id.tvObtainKey).setOnClickListener(this);
                findViewById(R.id.tvExportBitcoinKey).setOnClickListener(this);
                findViewById(R.id.tvCreateBitcoinKey).setOnClickListener(this);


                final Switch swNotifications = (Switch) findViewById(R.id.swNotifications);
                swNotifications.setOnCheckedChangeListener(this);
                swNotifications.setChecked(pref.getBoolean("notifications", true));

                final Switch swSound = (Switch) findViewById(R.id.swSound);
                swSound.setOnCheckedChangeListener(this);
                swSound.setChecked(pref.getBoolean("sound", true));


                // All of these open a confirmation dialog except disabling other devices, which
                // acts at once.
                findViewById(R.id.tvSettingRestore).setOnClickListener(this);
                findViewById(R.id.tvSettingEnableAllFalse).setOnClickListener(this);
                findViewById(R.id.tvSettingDisableOtherDevices).setOnClickListener(this);
                findViewById(R.id.tvSettingClearMedia).setOnClickListener(this);
                findViewById(R.id.tvSettingClearHistory).setOnClickListener(this);


                // Edit, Done and Cancel switch the profile block between read-only mode and edit
                // mode.
                findViewById(R.id.ivEdit).setOnClickListener(this);
                findViewById(R.id.tvDone).setOnClickListener(this);
                findViewById(R.id.tvCancel).setOnClickListener(this);

                civAvatar = (CircularImageView) findViewById(R.id.ivAvatar);
                // The avatar stays unclickable outside edit mode; enableProfileEditMode installs
                // the photo listener, and both exit paths remove it again.
                civAvatar.setOnClickListener(null);
                tvUsername = (TextView) findViewById(R.id.tvUserName);
                tvUserDescription = (TextView) findViewById(R.id.tvUserDescription);
                etUserDescription = (EditText) findViewById(R.id.etUserDescription);
                etUsername = (EditText) findViewById(R.id.etUserName);
                ivEdit = (ImageView) findViewById(R.id.ivEdit);

                // Profile values come from the preferences with empty-string defaults. The
                // read-only TextView and the hidden EditText both get the same text, so edit mode
                // starts from the current value.
                String userName = pref.getString("my_name", "");
                tvUsername.setText(userName);
                etUsername.setText(userName);
                // Tool.loadImage gets the stored photo URL, the avatar size in pixels from the
                // dimension resource, and the add-photo drawable, the same image shown after a
                // photo is removed.
                Tool.loadImage(this, pref.getString("url_photo", ""), null, civAvatar, (int) (getResources().getDimension(R.dimen.mc_ac_info_avatar_size)), R.drawable.contact_info_add_photo);
                String userDescription = pref.getString("my_description", "");
                tvUserDescription.setText(userDescription);
                etUserDescription.setText(userDescription);

                // Registers under the event's simple class name; onEvent acts only on
                // GetMySelfResponse.
                Bus.getInstance().register(this, GetMySelfResponse.class.getSimpleName());
        }

        /**
         * Applies the language to this activity's resources, then recreates the main activity if
         * one is alive and then this one, so both redraw with the new strings.
         */
        private void setLocale(String lang) {
                Locale locale;
                locale = new Locale(lang);
                // Changes the configuration object in place and passes it back through
                // updateConfiguration so the resources pick up the new locale.
                getResources().getConfiguration().locale = locale;
                getResources().updateConfiguration(getResources().getConfiguration(), getResources().getDisplayMetrics());
                {
                        // getMainActivity can return null when the main screen is not running, and
                        // then only this activity is recreated.
                        final AcMain a = App.getInstance().getMainActivity();
                        if (a != null) {
                                a.recreate();
                        }
                }
                this.recreate();
        }

        /**
         * Routes clicks by view id; an id without a case does nothing.
         */
        @Override
        public void onClick(View v) {
                switch (v.getId()) {
                        case R.id.btnBack:
                                onBackPressed();
                                break;
                        case R.id.tvBlacklist:
                                showBlackList();
                                break;
                        case R.id.tvObtainKey:
                                obtainKey();
                                break;
                        case R.id.tvCreateBitcoinKey:
                                // The BTC password screen is opened in "create" mode with request
                                // code 11001, which onActivityResult has no case for, so its
                                // result is not processed here.
                                Intent intentC = new Intent(AcSettings.this, AcBtcPass.class);
                                intentC.putExtra("mode", "create");
                                startActivityForResult(intentC, 11001);
                                break;
                        case R.id.tvExportBitcoinKey:
                                // Lists the stored Google accounts; when there are none, only a
                                // toast is shown and no dialog opens.
                                final String[] accountNames = gah.getAccNames();

                                if (accountNames.length == 0) {
                                        Toast.makeText(this, "Stored Google accounts not found", Toast.LENGTH_LONG).show();
                                        break;
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setTitle("Select a Google account");
                                // The dialog index maps directly into accountNames, so the picked
                                // name is passed to saveToken.
                                builder.setItems(accountNames, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int index) {
                                                saveToken(accountNames[index]);
                                        }
                                });
                                builder.create().show();
                                break;
                        case R.id.tvSettingRestore:
                                resetSettingsDialog();
                                break;
                        case R.id.tvSettingEnableAllFalse:
                                disableCurrentDeviceDialog();
                                break;
                        case R.id.tvSettingDisableOtherDevices:
                                disableOtherDevices();
                                break;
                        case R.id.tvSettingClearMedia:
                                clearMediaDialog();
                                break;
                        case R.id.tvSettingClearHistory:
                                clearHistoryDialog();
                                break;
                        case R.id.ivEdit:
                                enableProfileEditMode();
                                break;
                        case R.id.tvDone:
                                endProfileEdit();
                                break;
                        case R.id.tvCancel:
                                disableProfileEditMode();
                                break;
                }
        }

        /**
         * Returns to read-only mode by showing the TextViews, hiding the EditTexts and the Done
         * and Cancel buttons, and showing the edit icon. Cancel only switches views, so the
         * EditTexts keep whatever was typed.
         */
        private void disableProfileEditMode() {
                tvUserDescription.setVisibility(View.VISIBLE);
                tvUsername.setVisibility(View.VISIBLE);
                etUserDescription.setVisibility(View.GONE);
                etUsername.setVisibility(View.GONE);
                findViewById(R.id.tvDone).setVisibility(View.INVISIBLE);
                findViewById(R.id.tvCancel).setVisibility(View.INVISIBLE);
                ivEdit.setVisibility(View.VISIBLE);
                civAvatar.setOnClickListener(null);
        }

        /**
         * Checks the name, leaves edit mode and posts at most one SetMySelfRequest, choosing among
         * three cases. The TextViews are updated only after the choice, because the middle case
         * compares against their old text.
         */
        private void endProfileEdit() {
                // An empty name keeps edit mode open and only shows a toast.
                if (TextUtils.isEmpty(etUsername.getText())) {
                        Toast.makeText(this, R.string.field_username_empty, Toast.LENGTH_LONG).show();
                } else {
                        disableProfileEditMode();
                        final String userName = etUsername.getText().toString();
                        final String userDescription = etUserDescription.getText().toString();
                        // Case 1: a new cropped photo exists, so the name, description and photo
                        // bytes are sent together with the last flag false.
                        if (bAvatar != null && bAvatar.length > 0) {
                                Bus.getInstance().post(new SetMySelfRequest(userName, bAvatar, userDescription, "jpeg", civAvatar, false));
                        } else if (userName.equals(tvUsername.getText().toString()) && userDescription.equals(tvUserDescription.getText().toString())) {
                                if (isPhotoRemoved) {
                                        // bAvatar is null here unless it is an empty array, so the
                                        // last flag is normally true. The stored photo URL is
                                        // cleared and the placeholder is shown with an empty tag
                                        // at once, without waiting for the server.
                                        Bus.getInstance().post(new SetMySelfRequest(userName, bAvatar, userDescription, "jpeg",civAvatar, bAvatar != null ? false : true));
                                        pref.edit().putString("url_photo", "").apply();
                                        civAvatar.setImageResource(R.drawable.contact_info_add_photo);
                                        civAvatar.setTag("");
                                }
                        } else {
                                // Case 3: the text changed and there is no new photo, so no bytes
                                // are sent and the last flag passes on whether the photo was also
                                // removed.
                                Bus.getInstance().post(new SetMySelfRequest(userName, null, userDescription, "jpeg",civAvatar, isPhotoRemoved));
                        }
                        // Reset for the next edit. The TextViews now take the new text, so a later
                        // Done with no changes falls into case 2.
                        isPhotoRemoved = false;
                        tvUserDescription.setText(userDescription);
                        tvUsername.setText(userName);
                        civAvatar.setOnClickListener(null);

                        // The keyboard is hidden through whichever EditText has focus, which is
                        // the description field when the name field does not.
                        if (etUsername.isFocused()) {
                                Tool.hideSoftKeyboard(this, etUsername);
                        } else{
                                Tool.hideSoftKeyboard(this, etUserDescription);
                        }
                }
        }

        /**
         * Requests a token for the account asynchronously; the result arrives in the callback.
         */
        private void saveToken(String accname) {
                gah.getAuthToken(accname, new GAuthHelper.OAuthCallbackListener() {

                        @Override
                        public void callback(String auth_token) {
                                // A null token is reported as a cancelled operation, and nothing
                                // is stored or sent.
                                if (auth_token == null) {
                                        Toast.makeText(AcSettings.this, "Operation cancelled", Toast.LENGTH_LONG).show();
                                } else {
                                        // The token is stored under "google_auth_token" before
                                        // SendGAuthTokenRequest is posted with the same value.
                                        pref.edit().putString("google_auth_token", auth_token).commit();
                                        Bus.getInstance().post(new SendGAuthTokenRequest(auth_token));
                                        Toast.makeText(AcSettings.this, R.string.msg_q_obtain_key, Toast.LENGTH_LONG).show();
                                }
                        }

                });
        }

        /**
         * Back just finishes this activity, with no confirmation and no saving of an open profile
         * edit.
         */
        @Override
        public void onBackPressed() {
                this.finish();
        }

        /**
         * Persists each switch at once with commit, under the same key init reads; an unknown id
         * is ignored.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                        case R.id.swContent18:
                                pref.edit().putBoolean("content_18", isChecked).commit();
                                break;
                        case R.id.swFilter:
                                pref.edit().putBoolean("filter_msg", isChecked).commit();
                                break;
                        case R.id.swSound:
                                pref.edit().putBoolean("sound", isChecked).commit();
                                break;
                        case R.id.swReadStatus:
                                pref.edit().putBoolean("send_read_status", isChecked).commit();
                                break;
                        case R.id.swNotifications:
                                pref.edit().putBoolean("notifications", isChecked).commit();
                                break;
                        case R.id.swBackground:
                                pref.edit().putBoolean("background", isChecked).commit();
                                break;
                        case R.id.swVoipSupport:
                                pref.edit().putBoolean("SIP_SERVICE_SUPPORT_KEY", isChecked).commit();
                                // Also updates the static App.SIP_SERVICE_SUPPORT, so code that
                                // reads that field sees the new value without reading the
                                // preferences.
                                App.SIP_SERVICE_SUPPORT = isChecked;
                                break;
                        case R.id.swLocation:
                                pref.edit().putBoolean("track_location", isChecked).commit();
                                break;
                }
        }

        /**
         * Handles two steps of the avatar flow, and only when the result is RESULT_OK. Request
         * 2001 gets a picked or captured image and launches the cropper, and request 2002 reads
         * the cropped file; other request codes and cancelled results are ignored.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                if (resultCode == RESULT_OK) {
                        switch (requestCode) {
                                case 2001:
                                        if (data != null) {
                                                // Send the picked or captured image to the system cropper
                                                Intent intent = new Intent("com.android.camera.action.CROP");

                                                // The source image comes from, in order, a
                                                // "path_to_media" extra, a "path" extra from the
                                                // camera screen, or the data URI of a gallery pick.
                                                // File paths are turned into content URIs by
                                                // Tool.getImageContentUri.
                                                final String filePath = data.getStringExtra("path_to_media");
                                                if (filePath != null) {
                                                        intent.setDataAndType(Tool.getImageContentUri(this, new File(filePath)), "image/*");
                                                } else {
                                                        final String cameraPath = data.getStringExtra("path");
                                                        if (cameraPath != null) {
                                                                intent.setDataAndType(Tool.getImageContentUri(this, new File(cameraPath)), "image/*");
                                                        } else {
                                                                intent.setDataAndType(Uri.parse(data.getDataString()), "image/*");
                                                        }
                                                }

                                                // Asks for a square 1:1 crop scaled to 400 by 400
                                                // pixels, written to a file instead of being
                                                // returned in the result Intent.
                                                intent.putExtra("crop", true);
                                                intent.putExtra("aspectX", 1);
                                                intent.putExtra("aspectY", 1);
                                                intent.putExtra("outputX", 400);
                                                intent.putExtra("outputY", 400);
                                                intent.putExtra("scale", "true");
                                                intent.putExtra("return-data", "false");
                                                try {
                                                        // Each crop gets a fresh JPEG file name. If
                                                        // generating it throws, the exception is only
                                                        // printed and outputFilePath keeps its previous
                                                        // value.
                                                        outputFilePath = Tool.getRandomFileName(Bitmap.CompressFormat.JPEG.name());
                                                } catch (Exception e) {
                                                        e.printStackTrace();
                                                }
                                                // The cropper writes to the file URI of
                                                // outputFilePath, which request 2002 then reads.
                                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(outputFilePath)));
                                                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                                                startActivityForResult(intent, 2002);
                                        }
                                        break;
                                case 2002:
                                        // A null path gives a null file, which skips this size
                                        // check and leads to the err_not_image toast below. A
                                        // missing or zero-length file means the crop produced
                                        // nothing.
                                        File file = outputFilePath == null ? null : new File(outputFilePath);
                                        if (file != null && (!file.exists() || file.length() == 0)) {
                                                Toast.makeText(this, R.string.error_photo_not_loaded, Toast.LENGTH_LONG).show();
                                                break;
                                        }
                                        InputStream in;
                                        try {
                                                if (outputFilePath != null) {
                                                        in = new FileInputStream(outputFilePath);
                                                        // Reads the whole file into bAvatar, so the bytes
                                                        // outlive the temporary file and are ready for the
                                                        // next Done.
                                                        bAvatar = Tool.getBytes(in);
                                                        // Shows the cropped image as a preview at the avatar
                                                        // size; nothing is sent until Done.
                                                        Tool.loadImage(AcSettings.this, Tool.fromCache(outputFilePath), null, civAvatar, (int) (getResources().getDimension(R.dimen.mc_ac_info_avatar_size)), R.drawable.contact_info_add_photo);
                                                        in.close();
                                                        // Remove the temporary crop output shortly after loading it
                                                        final Handler h = new Handler();
                                                        // Runs on the main thread 300 ms later. It deletes
                                                        // the file if it is present and clears
                                                        // outputFilePath, so the next crop chooses a new
                                                        // name.
                                                        h.postDelayed(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                        final File file = new File(outputFilePath);
                                                                        if (file.exists()) {
                                                                                file.delete();
                                                                        }
                                                                        outputFilePath = null;
                                                                }
                                                        }, 300);
                                                } else {
                                                        Tool.showToast(this, getResources().getString(R.string.err_not_image));
                                                }
                                        } catch (FileNotFoundException e) {
                                                // Either failure is only tracked; bAvatar keeps its
                                                // previous value and no toast is shown.
                                                App.track(e);
                                        } catch (IOException e) {
                                                App.track(e);
                                        }
                        }
                }
        }

        /**
         * Mirror of disableProfileEditMode: swaps the TextViews for the EditTexts, shows Done and
         * Cancel, and hides the edit icon.
         */
        private void enableProfileEditMode() {
                tvUserDescription.setVisibility(View.GONE);
                tvUsername.setVisibility(View.GONE);
                etUserDescription.setVisibility(View.VISIBLE);
                etUsername.setVisibility(View.VISIBLE);
                findViewById(R.id.tvDone).setVisibility(View.VISIBLE);
                findViewById(R.id.tvCancel).setVisibility(View.VISIBLE);
                ivEdit.setVisibility(View.INVISIBLE);
                // The avatar opens the photo menu only while editing.
                civAvatar.setOnClickListener(getOnEditAvatarListener());
        }

        /**
         * Builds the avatar tap handler, which opens a three-button dialog to delete the photo,
         * take a photo or pick one from the gallery.
         */
        private View.OnClickListener getOnEditAvatarListener() {
                return new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // Without mounted media the menu is not shown, and a toast is
                                // raised on the current activity.
                                if (!Tool.isMediaMounted()) {
                                        Toast.makeText(App.getInstance().getCurrentActivity(), App.getInstance().getCurrentActivity().getString(R.string.err_photo_canot_loaded), Toast.LENGTH_LONG).show();
                                } else {
                                        final Dialog dialog = new Dialog(AcSettings.this);
                                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                        dialog.setContentView(R.layout.dialog_loading_avatar);
                                        dialog.show();

                                        // Deleting only changes local state: the placeholder is
                                        // shown, the pending bytes are dropped and isPhotoRemoved
                                        // is set, and endProfileEdit sends the removal on Done.
                                        dialog.findViewById(R.id.btDeletePhoto).setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                        dialog.dismiss();
                                                        civAvatar.setImageResource(R.drawable.contact_info_add_photo);
                                                        bAvatar = null;
                                                        isPhotoRemoved = true;
                                                }
                                        });
                                        dialog.findViewById(R.id.btMakeAPhoto).setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                        // Camera and gallery both use request code 2001, so
                                                        // their results share the same crop step.
                                                        final Intent i = new Intent(AcSettings.this, AcCamera.class);
                                                        startActivityForResult(i, 2001);
                                                        dialog.dismiss();
                                                }
                                        });
                                        dialog.findViewById(R.id.btLoadFromGallery).setOnClickListener(new View.OnClickListener() {

                                                @Override
                                                public void onClick(View v) {
                                                        try {
                                                                // Tries the system image picker first. If no
                                                                // activity can handle ACTION_PICK, the in-app
                                                                // Gallery screen is started with the same request
                                                                // code.
                                                                final Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                                intent.setAction(Intent.ACTION_PICK);
                                                                startActivityForResult(intent, 2001);
                                                        } catch (ActivityNotFoundException e) {
                                                                final Intent intent = new Intent(AcSettings.this, Gallery.class);
                                                                intent.setAction(Intent.ACTION_PICK);
                                                                startActivityForResult(intent, 2001);
                                                        }
                                                        dialog.dismiss();
                                                }
                                        });
                                }
                        }
                };
        };

        /**
         * Posts the request, then opens the chat with the robot user "sender" and finishes this
         * screen without waiting for any reply.
         */
        private void disableOtherDevices() {
                Bus.getInstance().post(new DisableDevicesRequest());

                final Intent intent = new Intent(this, AcChat.class);
                intent.putExtra("extra_chat_id", Tool.getP2PchatId(ChatUser.getRobot("sender")));
                startActivity(intent);
                finish();
        }

        /**
         * Confirmation dialog. OK removes the listed preference keys so their defaults apply
         * again; accept_calls, SIP_SERVICE_SUPPORT_KEY and the profile values are not removed.
         */
        private void resetSettingsDialog() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(AcSettings.this);
                builder.setTitle(getString(R.string.dlg_title_app_settings_restore));
                builder.setMessage(getString(R.string.dlg_msg_app_settings_restore));
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                // The chosen locale survives the reset
                                final String loc = pref.getString("locale", Locale.getDefault().getLanguage());
                                // The locale read above is written back in a separate commit, so
                                // resetting does not change the language.
                                pref.edit().remove("background").remove("content_18").remove("filter_msg").remove("locale").remove("notifications").remove("send_read_status").remove("sound").remove("track_location").commit();
                                pref.edit().putString("locale", loc).commit();
                                Tool.showToast(AcSettings.this, getString(R.string.info_app_settings_restored));
                                // Chat-level settings in the database are reset too, then init
                                // reloads every control from the preferences so the controls show
                                // the defaults.
                                DbHelper.getInstance().resetSettingsInChats();
                                init();
                        }
                });
                builder.setNegativeButton(getString(R.string.button_cancel), null);
                builder.create().show();
        }

        /**
         * Confirmation dialog for disabling this device. OK clears every preference key, including
         * the profile and the locale, then posts the disconnect, data-clear and registration
         * events in that order.
         */
        private void disableCurrentDeviceDialog() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(AcSettings.this);
                builder.setTitle(getString(R.string.dlg_title_disable_all_devices));
                builder.setMessage(getString(R.string.dlg_msg_disable_all_devices));
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                // apply clears the in-memory values at once and writes to disk in
                                // the background, so handlers of the events below already read
                                // empty preferences.
                                pref.edit().clear().apply();
                                Bus.getInstance().post(new DisconnectRequest(true));
                                Bus.getInstance().post(new ClearDataEvent());
                                Bus.getInstance().post(new OnRegEvent());
                        }
                });
                builder.setNegativeButton(getString(R.string.button_cancel), null);
                builder.create().show();
        }

        /**
         * Confirmation dialog. OK posts ClearHistoryRequest and marks both kinds of sync state as
         * unsynced through SyncHelper.
         */
        private void clearHistoryDialog() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(AcSettings.this);
                builder.setTitle(getString(R.string.dlg_title_clear_history));
                builder.setMessage(getString(R.string.dlg_msg_clear_history));
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                Bus.getInstance().post(new ClearHistoryRequest());
                                SyncHelper.setDlgUnSynced();
                                SyncHelper.setCtUnSynced();
                                // The toast follows the post directly and does not wait for the
                                // history to be cleared.
                                Tool.showToast(AcSettings.this, getString(R.string.clear_finished));
                        }
                });
                builder.setNegativeButton(getString(R.string.button_cancel), null);
                builder.create().show();
        }

        /**
         * Confirmation dialog. OK deletes stored media and clears the image loader's disk and
         * memory caches and FMLRenderer's preload state.
         */
        private void clearMediaDialog() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(AcSettings.this);
                builder.setTitle(getString(R.string.dlg_title_clear_all_media));
                builder.setMessage(getString(R.string.dlg_msg_clear_all_media));
                builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                String result = getString(R.string.media_cleared);
                                try {
                                        // The toast text is the media_cleared string followed by
                                        // whatever cleanupMedia returns. If cleanupMedia throws,
                                        // the exception is tracked and the toast shows the base
                                        // text alone.
                                        result += Tool.cleanupMedia();
                                } catch (Exception e1) {
                                        App.track(e1);
                                }
                                Tool.showToast(AcSettings.this, result);
                                ImageLoader.getInstance().clearDiskCache();
                                ImageLoader.getInstance().clearMemoryCache();
                                FMLRenderer.resetPreload();
                        }
                });
                builder.setNegativeButton(getString(R.string.button_cancel), null);
                builder.create().show();
        }

        /**
         * Posts an otherwise empty SetMySelfRequest that carries only the message key, which is
         * null when getMsgKey finds no wallet or fails.
         */
        private void obtainKey() {
                final SetMySelfRequest req = new SetMySelfRequest();
                req.setMsgKey(getMsgKey());
                Bus.getInstance().post(req);
                Tool.showToast(this, getString(R.string.msg_q_obtain_key));
        }

        /**
         * When the database has at least one blocked user, opens the multi-contact screen with an
         * empty "mode_black_list" extra; otherwise it only shows a toast.
         */
        private void showBlackList() {
                if (DbHelper.getInstance().getBlockedUsersCount() > 0) {
                        final Intent intent = new Intent(this, AcContactsMulti.class);
                        intent.putExtra("mode_black_list", "");
                        startActivity(intent);
                } else {
                        Tool.showToast(this, getString(R.string.black_list_empty));
                }
        }

        /**
         * The view updates are posted with runOnUiThread, so they run on the main thread whichever
         * thread delivers the event; only GetMySelfResponse is acted on.
         */
        @Override
        public void onEvent(Bus.Event evt) {
                if (evt instanceof GetMySelfResponse) {
                        runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                        // The event object itself is not read. The name, photo and
                                        // description are taken from the preferences, as in init,
                                        // and they overwrite both the TextViews and the EditTexts.
                                        String userName = pref.getString("my_name", "");
                                        tvUsername.setText(userName);
                                        etUsername.setText(userName);
                                        Tool.loadImage(AcSettings.this, pref.getString("url_photo", ""), null, civAvatar, (int) (getResources().getDimension(R.dimen.mc_ac_info_avatar_size)), R.drawable.contact_info_add_photo);
                                        String userDescription = pref.getString("my_description", "");
                                        tvUserDescription.setText(userDescription);
                                        etUserDescription.setText(userDescription);
                                }
                        });
                }
        }
}
