package mobi.evvato.tool;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import mobi.evvato.AcCamera;
import mobi.evvato.AcContactsMulti;
import mobi.evvato.AcFmanager;
import mobi.evvato.AcMap;
import mobi.evvato.AcVideo;
import mobi.evvato.App;
import mobi.evvato.BaseActivity;
import mobi.evvato.Bus;
import mobi.evvato.connectors.DbHelper;
import mobi.evvato.events.AlertRequest;
import mobi.evvato.events.CancelSendRequest;
import mobi.evvato.events.EncryptGroupRequest;
import mobi.evvato.events.SendStickerRequest;
import mobi.evvato.events.SendVibroRequest;
import mobi.evvato.model.ChatMember;
import mobi.evvato.model.ChatUser;
import mobi.evvato.model.Dialog;
import mobi.evvato.model.FMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the actions of send-bar buttons, form buttons and contact actions.
 * Opers (params in brackets):
 * <pre>
 * photo     AcCamera for result 1003 (AcChat sends the picture)
 * location  AcMap for result 1004 (my_location = true)
 * video     AcVideo for result 1005
 * file      AcFmanager for result 1008 (type "~file")
 * qr        CaptureActivity for result 1009; from a form [name]: the scan goes into the form's
 *           data under that name (default "qr") and the form is refreshed
 * members   AcContactsMulti for result 1001 (chat_id, sel_ids, IS_OPERATOR_CHAT, COMPANY_ID)
 * alert     AlertRequest(chatId)
 * sticker   [id] SendStickerRequest(id, sticker message)
 * vibro     [begin, default true] SendVibroRequest(chatId, new message id, begin)
 * encrypt   [enabled, default: the opposite of pref encrypted_chats] EncryptGroupRequest(enabled,
 *           chatId, {userId: msgKey} of the members and mine, last group key)
 * cancel    CancelSendRequest(); from a form it also disables the form
 * call      [phone] ACTION_DIAL tel:phone
 * chat      [chatId] opens AcChat (AcOperatorChat for an operator)
 * link      [url] ACTION_VIEW url
 * </pre>
 * The filter of exec(oper, params, filter) (the main screen's search text) is not used.
 */
public class ActionExecutor {

    public interface OnActionFinished {
        void onActionFinished(boolean disableForm);

        void refreshForm();
    }

    public interface OnActivityResultCallback {
        void call(Intent data);
    }

    private BaseActivity act;
    private boolean operator;
    private List<ChatMember> chatMembers = new ArrayList<>();
    private String chatId;
    private OnActionFinished listener;

    public ActionExecutor(BaseActivity act, boolean operator) {
        this.act = act;
        this.operator = operator;
    }

    public void setChatMembers(List<ChatMember> chatMembers) {
        this.chatMembers = chatMembers != null ? chatMembers : new ArrayList<ChatMember>();
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setOnActionListener(OnActionFinished listener) {
        this.listener = listener;
    }

    // an action of a form: data holds the form's inputs
    public void exec(final JSONObject data, String oper, final Map<String, Object> params) {
        App.log("form action " + oper + " " + params.keySet());
        if ("qr".equals(oper)) {
            final OnActionFinished l = listener;
            act.startActivityWithCallback(new Intent(act, com.google.zxing.client.android.CaptureActivity.class), 1009,
                    new OnActivityResultCallback() {
                        @Override
                        public void call(Intent intent) {
                            try {
                                data.put(param(params, "name", "qr"), intent.getStringExtra("SCAN_RESULT"));
                            } catch (JSONException e) {
                                App.track(e);
                            }
                            if (l != null)
                                l.refreshForm();
                        }
                    });
        } else {
            exec(oper, params, null);
            if (listener != null)
                listener.onActionFinished("cancel".equals(oper));
        }
    }

    public void exec(String oper, Map<String, Object> params, String filter) {
        App.log("action " + oper);
        if (oper == null)
            return;
        Intent intent;
        switch (oper) {
            case "photo":
                act.startActivityForResult(new Intent(act, AcCamera.class), 1003);
                break;
            case "location":
                intent = new Intent(act, AcMap.class);
                intent.putExtra("my_location", true);
                act.startActivityForResult(intent, 1004);
                break;
            case "video":
                act.startActivityForResult(new Intent(act, AcVideo.class), 1005);
                break;
            case "file":
                intent = new Intent(act, AcFmanager.class);
                intent.putExtra("type", "~file");
                act.startActivityForResult(intent, 1008);
                break;
            case "qr":
                act.startActivityForResult(new Intent(act, com.google.zxing.client.android.CaptureActivity.class), 1009);
                break;
            case "members":
                intent = new Intent(act, AcContactsMulti.class);
                intent.putExtra("chat_id", chatId);
                ArrayList<String> ids = new ArrayList<>();
                for (ChatMember cm : chatMembers)
                    ids.add(cm.getUserId());
                intent.putStringArrayListExtra("sel_ids", ids);
                if (operator) {
                    intent.putExtra(AcContactsMulti.EXTRA_IS_OPERATOR_CHAT, true);
                    Dialog dialog = DbHelper.getInstance().findDialog(chatId, false, false);
                    if (dialog != null)
                        intent.putExtra(AcContactsMulti.EXTRA_COMPANY_ID, dialog.getCompanyId());
                }
                act.startActivityForResult(intent, 1001);
                break;
            case "alert":
                Bus.getInstance().post(new AlertRequest(chatId));
                break;
            case "sticker":
                String stickerId = param(params, "id", "dog_wink");
                FMessage sticker = FMessage.createStickerFMessage(stickerId, chatId);
                sticker.setFrom(App.getInstance().getMyUserId());
                Bus.getInstance().post(new SendStickerRequest(stickerId, sticker));
                break;
            case "vibro":
                Bus.getInstance().post(new SendVibroRequest(chatId, String.valueOf(System.currentTimeMillis()),
                        Boolean.parseBoolean(param(params, "begin", "true"))));
                break;
            case "encrypt":
                encrypt(params);
                break;
            case "cancel":
                Bus.getInstance().post(new CancelSendRequest());
                break;
            case "call":
                intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + param(params, "phone", "")));
                act.startActivity(intent);
                break;
            case "chat":
                intent = new Intent(act, Tool.chatScreen(param(params, "chatId", chatId)));
                intent.putExtra("extra_chat_id", param(params, "chatId", chatId));
                act.startActivity(intent);
                break;
            case "link":
                try {
                    act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(param(params, "url", ""))));
                } catch (Exception e) {
                    App.track(e);
                }
                break;
            default:
                App.log("unknown oper: " + oper);
                break;
        }
    }

    private void encrypt(Map<String, Object> params) {
        boolean enabled = !PreferenceManager.getDefaultSharedPreferences(act)
                .getStringSet("encrypted_chats", new HashSet<String>()).contains(chatId);
        if (params != null && params.containsKey("enabled"))
            enabled = Boolean.parseBoolean(param(params, "enabled", "true"));

        JSONObject keyPool = new JSONObject();
        try {
            keyPool.put(App.getInstance().getMyUserId(), LWallet.getInstance(act).getMyRootPubKey());
        } catch (Exception e) {
            App.track(e);
        }
        for (ChatMember cm : chatMembers) {
            ChatUser cu = DbHelper.getInstance().findChatUserById(cm.getUserId(), false, 103);
            if (cu != null && !Tool.isEmptyString(cu.getMsgKey()))
                try {
                    keyPool.put(cm.getUserId(), cu.getMsgKey());
                } catch (JSONException e) {
                    App.track(e);
                }
        }
        Bus.getInstance().post(new EncryptGroupRequest(enabled, chatId, keyPool,
                DbHelper.getInstance().getGroupLastKeyChat(chatId, 0)));
    }

    private static String param(Map<String, Object> params, String name, String def) {
        Object o = params == null ? null : params.get(name);
        return o == null ? def : String.valueOf(o);
    }
}
