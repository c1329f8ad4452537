package mobi.evvato.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.evvato.AcChat;
import mobi.evvato.AcOperatorChat;
import mobi.evvato.AcPreloader;
import mobi.evvato.App;
import mobi.evvato.connectors.DbHelper;
import mobi.evvato.model.ChatMember;
import mobi.evvato.model.ChatUser;
import mobi.evvato.model.Dialog;

/** Static helpers used all over the app: strings, keyboard, network, images, files, smileys, chat ids. */
public class Tool {
    private static final Map<String, String> SMILES = new LinkedHashMap<String, String>();
    private static final Pattern SMILE_PATTERN;

    static {
        SMILES.put(":'(", "\uD83D\uDE22");
        SMILES.put(":-)", "\uD83D\uDE0A");
        SMILES.put(":)", "\uD83D\uDE0A");
        SMILES.put(":-(", "\uD83D\uDE1E");
        SMILES.put(":(", "\uD83D\uDE1E");
        SMILES.put(";-)", "\uD83D\uDE09");
        SMILES.put(";)", "\uD83D\uDE09");
        SMILES.put(":-D", "\uD83D\uDE03");
        SMILES.put(":D", "\uD83D\uDE03");
        SMILES.put(":-P", "\uD83D\uDE1B");
        SMILES.put(":P", "\uD83D\uDE1B");
        SMILES.put(":p", "\uD83D\uDE1B");
        SMILES.put(":-O", "\uD83D\uDE2E");
        SMILES.put(":O", "\uD83D\uDE2E");
        SMILES.put(":o", "\uD83D\uDE2E");
        SMILES.put(":*", "\uD83D\uDE18");
        SMILES.put("<3", "\u2764\uFE0F");
        StringBuilder sb = new StringBuilder();
        for (String s : SMILES.keySet())
            sb.append(sb.length() > 0 ? "|" : "").append(Pattern.quote(s));
        // a smiley only counts as a word of its own
        SMILE_PATTERN = Pattern.compile("(?<=^|\\s)(" + sb + ")(?=$|\\s)");
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean isMyUserId(String userId) {
        return !isEmptyString(userId) && userId.equalsIgnoreCase(App.getInstance().getMyUserId());
    }

    public static void showToast(final Context ctx, final String text) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void showAlert(Context ctx, String title, String message) {
        new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    // ---- chats

    /**
     * The p2p chat id with a user ("user+" + userId). With createDialog the chat's Dialog row (me and the
     * user as members) is saved when there is none yet.
     */
    public static String getP2PchatId(ChatUser cu, boolean createDialog) {
        if (cu == null)
            return null;
        String chatId = "user+" + cu.getUserId();
        if (createDialog) {
            try {
                DbHelper db = DbHelper.getInstance();
                if (db.findDialog(chatId, false, false) == null) {
                    Dialog d = new Dialog();
                    d.setChatId(chatId);
                    d.setP2p(true);
                    d.setIsCompany(cu.isCompany());
                    if (cu.isCompany())
                        d.setCompanyId(cu.getUserId());
                    d.setName(cu.getName());
                    d.setIconUrl(cu.getIconUrl());
                    List<ChatMember> members = new ArrayList<ChatMember>();
                    members.add(new ChatMember(App.getInstance().getMyUserId(), "user",
                            android.preference.PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("my_name", "")));
                    members.add(new ChatMember(cu.getUserId(), cu.isCompany() ? "company" : "user", cu.getName()));
                    d.setMembers(members);
                    db.saveDialog(d);
                }
            } catch (Exception e) {
                App.track(e);
            }
        }
        return chatId;
    }

    public static String getP2PchatId(ChatUser cu) {
        return getP2PchatId(cu, true);
    }

    /** The screen a chat opens in: AcOperatorChat for an "oper" dialog in which I am an operator, else AcChat. */
    public static Class<? extends AcChat> chatScreen(String chatId) {
        Dialog d = DbHelper.getInstance().findDialog(chatId, false, true);
        for (ChatMember cm : d != null && d.isOperator() ? d.getMembers() : new ArrayList<ChatMember>())
            if (cm.isOperator() && isMyUserId(cm.getUserId()))
                return AcOperatorChat.class;
        return AcChat.class;
    }

    /** The company an operator chat belongs to, from its dialog. */
    public static String getOperatorChatCompanyId(String chatId) {
        Dialog d = DbHelper.getInstance().findDialog(chatId, false, false);
        return d != null ? d.getCompanyId() : "";
    }

    /** The unread count on the launcher icon, for launchers that take the badge broadcast. */
    public static void updateIconDialogUnreadCount(int count, Context ctx) {
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", ctx.getPackageName());
        intent.putExtra("badge_count_class_name", AcPreloader.class.getName());
        ctx.sendBroadcast(intent);
    }

    // ---- smileys

    /** Text smileys (":)", "<3", ...) standing as words of their own become emoji. */
    public static String parseSmiles(String text) {
        if (text == null)
            return null;
        Matcher m = SMILE_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find())
            m.appendReplacement(sb, Matcher.quoteReplacement(SMILES.get(m.group(1))));
        m.appendTail(sb);
        return sb.toString();
    }

    /** Whether the text is one emoji (with its variation selector or skin tone). */
    public static boolean isSingleSmile(String text) {
        if (isEmptyString(text))
            return false;
        int count = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == 0xFE0F || (cp >= 0x1F3FB && cp <= 0x1F3FF))
                continue;
            boolean emoji = (cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF) || cp == 0x2B50;
            if (!emoji || ++count > 1)
                return false;
        }
        return count == 1;
    }

    // ---- keyboard and screen

    public static void hideSoftKeyboard(Activity act) {
        View v = act.getCurrentFocus();
        if (v == null)
            v = act.getWindow().getDecorView();
        hideSoftKeyboard(act, v);
    }

    public static void hideSoftKeyboard(Activity act, View view) {
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** Whether the soft keyboard covers part of the window. */
    public static boolean isOpenKeyboard(Activity act) {
        View root = act.getWindow().getDecorView();
        Rect r = new Rect();
        root.getWindowVisibleDisplayFrame(r);
        int covered = root.getRootView().getHeight() - r.bottom;
        return covered > convertDpToPixel(100, act);
    }

    public static float convertDpToPixel(float dp, Context ctx) {
        return dp * ctx.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    public static float convertPixelsToDp(float px, Context ctx) {
        return px * 160f / ctx.getResources().getDisplayMetrics().densityDpi;
    }

    // ---- network and phone

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
        return ni != null && ni.isConnected();
    }

    /** A phone number as "+" and digits (international form when the SIM's country tells it), or "". */
    public static String normalizePhone(Context ctx, String phone) {
        if (isEmptyString(phone))
            return "";
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                String iso = tm != null ? tm.getSimCountryIso() : null;
                if (isEmptyString(iso) && tm != null)
                    iso = tm.getNetworkCountryIso();
                if (!isEmptyString(iso)) {
                    String e164 = PhoneNumberUtils.formatNumberToE164(phone, iso.toUpperCase(Locale.US));
                    if (e164 != null)
                        return e164;
                }
            } catch (Exception e) {
                App.track(e);
            }
        }
        String digits = phone.trim().replaceAll("[^0-9]", "");
        if (phone.trim().startsWith("+"))
            return "+" + digits;
        if (digits.startsWith("00"))
            return "+" + digits.substring(2);
        return digits;
    }

    /** GETs the url and returns the body; an HTTP error throws. */
    public static String httpGet(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300)
                throw new IOException("HTTP " + code + " for " + url);
            InputStream in = conn.getInputStream();
            try {
                return new String(getBytes(in), "UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }

    /** The url with spaces and other unsafe characters percent-encoded ("" for null). */
    public static String getEncodedUrl(String url) {
        if (url == null)
            return "";
        return Uri.encode(url, ":/?&=#%+@;,$[]");
    }

    // ---- images

    /**
     * Shows url in the ImageView through Universal Image Loader. Until it's loaded (and when there's no
     * url) it shows the first letter of name when a name is given, else the placeholder resource.
     * size is the letter placeholder's size in dp (0 or less: the view's size).
     */
    public static void loadImage(Context ctx, String url, String name, ImageView iv, float size, int placeholder) {
        if (iv == null)
            return;
        if (!ImageLoader.getInstance().isInited())
            return;
        DisplayImageOptions.Builder b = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true);
        if (!isEmptyString(name)) {
            Drawable letter = new LetterDrawable(name, size > 0 ? (int) convertDpToPixel(size, ctx) : -1);
            b.showImageOnLoading(letter).showImageForEmptyUri(letter).showImageOnFail(letter);
        } else if (placeholder != 0) {
            b.showImageOnLoading(placeholder).showImageForEmptyUri(placeholder).showImageOnFail(placeholder);
        } else {
            b.resetViewBeforeLoading(true);
        }
        ImageLoader.getInstance().displayImage(isEmptyString(url) ? null : url, iv, b.build());
    }

    /** Shows url in the ImageView strongly blurred (a chat's background). */
    public static void loadImageBlurred(String url, final ImageView iv) {
        if (isEmptyString(url) || iv == null || !ImageLoader.getInstance().isInited())
            return;
        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loaded) {
                if (loaded == null)
                    return;
                // shrinking and enlarging with filtering blurs
                Bitmap small = Bitmap.createScaledBitmap(loaded, Math.max(1, loaded.getWidth() / 16),
                        Math.max(1, loaded.getHeight() / 16), true);
                iv.setImageBitmap(Bitmap.createScaledBitmap(small, Math.max(1, loaded.getWidth() / 2),
                        Math.max(1, loaded.getHeight() / 2), true));
            }
        });
    }

    /** A local path as a file:// url; a url already in the image cache as its cached file; else the url. */
    public static String fromCache(String url) {
        if (isEmptyString(url))
            return url;
        if (url.startsWith("/"))
            return "file://" + url;
        if (ImageLoader.getInstance().isInited()) {
            File f = DiskCacheUtils.findInCache(url, ImageLoader.getInstance().getDiskCache());
            if (f != null && f.exists())
                return "file://" + f.getAbsolutePath();
        }
        return url;
    }

    /** The MediaStore content uri of an image file (added to MediaStore if missing), else a file uri. */
    public static Uri getImageContentUri(Context ctx, File file) {
        String path = file.getAbsolutePath();
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
            if (cursor != null && cursor.moveToFirst())
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(cursor.getLong(0)));
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, path);
                Uri uri = ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null)
                    return uri;
            }
        } catch (Exception e) {
            App.track(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return Uri.fromFile(file);
    }

    // ---- files

    public static byte[] getBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    public static boolean isMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The folder of the app's own media (photos, videos, crops). */
    private static File getMediaDir() {
        Context ctx = App.getInstance();
        File base = isMediaMounted() ? ctx.getExternalFilesDir(null) : null;
        File dir = new File(base != null ? base : ctx.getFilesDir(), "media");
        dir.mkdirs();
        return dir;
    }

    /** A new file path in the app's media folder with the extension given ("jpeg", "mp4", ...). */
    public static String getRandomFileName(String ext) {
        String name = System.currentTimeMillis() + "_" + Integer.toHexString(new Random().nextInt(0x10000));
        if (!isEmptyString(ext))
            name += "." + ext.toLowerCase(Locale.US);
        return new File(getMediaDir(), name).getAbsolutePath();
    }

    /** Deletes the app's media files; returns the space freed, formatted. */
    public static String cleanupMedia() {
        long freed = 0;
        File[] files = getMediaDir().listFiles();
        if (files != null) {
            for (File f : files) {
                long len = f.length();
                if (f.isFile() && f.delete())
                    freed += len;
            }
        }
        return Formatter.formatFileSize(App.getInstance(), freed);
    }

    /**
     * Drops columns from a table (SQLite has no DROP COLUMN): the table is renamed, made again with
     * createSql (the table without those columns) and its other columns copied over.
     */
    public static void dropColumn(SQLiteDatabase db, String createSql, String table, String[] cols) throws java.sql.SQLException {
        try {
            List<String> keep = new ArrayList<String>();
            List<String> drop = Arrays.asList(cols);
            Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
            while (c.moveToNext()) {
                String name = c.getString(c.getColumnIndexOrThrow("name"));
                if (!drop.contains(name))
                    keep.add(name);
            }
            c.close();
            StringBuilder sb = new StringBuilder();
            for (String k : keep)
                sb.append(sb.length() > 0 ? ", " : "").append(k);
            db.execSQL("ALTER TABLE " + table + " RENAME TO " + table + "_old;");
            db.execSQL(createSql);
            db.execSQL("INSERT INTO " + table + " (" + sb + ") SELECT " + sb + " FROM " + table + "_old;");
            db.execSQL("DROP TABLE " + table + "_old;");
        } catch (android.database.SQLException e) {
            throw new java.sql.SQLException(e);
        }
    }

    /** A round placeholder with the first letter of a name. */
    private static class LetterDrawable extends Drawable {
        private static final int[] COLORS = {0xFFE57373, 0xFF64B5F6, 0xFF81C784, 0xFFFFB74D, 0xFFBA68C8, 0xFF4DB6AC, 0xFFA1887F, 0xFF90A4AE};
        private final String letter;
        private final int size;
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

        LetterDrawable(String name, int size) {
            String n = name.trim();
            letter = n.isEmpty() ? "" : n.substring(0, n.offsetByCodePoints(0, 1)).toUpperCase(Locale.getDefault());
            this.size = size;
            bg.setColor(COLORS[(n.hashCode() & 0x7fffffff) % COLORS.length]);
            text.setColor(Color.WHITE);
            text.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float r = Math.min(b.width(), b.height()) / 2f;
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, bg);
            text.setTextSize(r);
            canvas.drawText(letter, b.exactCenterX(), b.exactCenterY() - (text.descent() + text.ascent()) / 2, text);
        }

        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            bg.setAlpha(alpha);
            text.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            bg.setColorFilter(cf);
            text.setColorFilter(cf);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
