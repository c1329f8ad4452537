package mobi.evvato.tool;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mobi.evvato.AcChat;
import mobi.evvato.App;
import mobi.evvato.R;
import mobi.evvato.connectors.DbHelper;
import mobi.evvato.model.Dialog;
import mobi.evvato.model.FMessage;
import mobi.evvato.model.Notification;

/**
 * The status bar notifications of incoming messages: one per chat (its id from the chat id), listing the
 * chat's recent messages. Honours the prefs "notifications" and "sound" and a chat's mute.
 */
public class Notificator {
    private static Notificator instance;

    private final Context ctx;
    private final NotificationManager nm;
    private final Map<String, List<Notification>> lines = new ConcurrentHashMap<String, List<Notification>>();

    private Notificator(Context context) {
        ctx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized Notificator getInstance(Context context) {
        if (instance == null)
            instance = new Notificator(context);
        return instance;
    }

    public void showNotification(FMessage msg) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        String chatId = msg.getChatId();
        if (!pref.getBoolean("notifications", true) || chatId == null || Tool.isMyUserId(msg.getFrom()))
            return;
        Dialog dialog = DbHelper.getInstance().findDialog(chatId, false, false);
        if (dialog != null && dialog.isMute())
            return;

        String title = !Tool.isEmptyString(msg.getFromName()) ? msg.getFromName()
                : dialog != null && !dialog.getName().isEmpty() ? dialog.getName() : ctx.getString(R.string.app_name);
        String text = msg.getStringMessageLabel();

        List<Notification> chatLines = lines.get(chatId);
        if (chatLines == null) {
            chatLines = new ArrayList<Notification>();
            lines.put(chatId, chatLines);
        }
        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        synchronized (chatLines) {
            for (int i = chatLines.size() - 1; i >= 0; i--)
                if (chatLines.get(i).isExpired())
                    chatLines.remove(i);
            chatLines.add(new Notification(text, msg.getFrom()));
            for (Notification n : chatLines)
                style.addLine(n.getText());
        }
        if (dialog != null && !dialog.isP2p())
            style.setBigContentTitle(dialog.getName());

        Intent intent = new Intent(ctx, AcChat.class);
        intent.putExtra("extra_chat_id", chatId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(ctx, chatId.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(style)
                .setNumber(chatLines.size())
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        if (pref.getBoolean("sound", true))
            builder.setDefaults(android.app.Notification.DEFAULT_SOUND);
        nm.notify(chatId.hashCode(), builder.build());
    }

    public void removeNotifications() {
        lines.clear();
        nm.cancelAll();
    }

    public void removeNotifications(String chatId) {
        if (chatId == null)
            return;
        lines.remove(chatId);
        nm.cancel(chatId.hashCode());
    }

    /** The notification sound, unless the pref "sound" is off. */
    public static void playSound() {
        try {
            Context ctx = App.getInstance();
            if (!PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("sound", true))
                return;
            Ringtone r = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            if (r != null)
                r.play();
        } catch (Exception e) {
            App.track(e);
        }
    }
}
