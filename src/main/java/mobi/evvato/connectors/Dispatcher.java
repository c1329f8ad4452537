package mobi.evvato.connectors;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import mobi.evvato.AcAuthorization;
import mobi.evvato.App;
import mobi.evvato.Bus;
import mobi.evvato.R;
import mobi.evvato.events.Add2ChatResponseEvent;
import mobi.evvato.events.AlertRequest;
import mobi.evvato.events.AuthStepResponse;
import mobi.evvato.events.CallCompanyRequest;
import mobi.evvato.events.CallCompanyResponseEvent;
import mobi.evvato.events.ChangeChatEncryptionStatusEvent;
import mobi.evvato.events.ChangeContactRequest;
import mobi.evvato.events.ChangeDialogStatusEvent;
import mobi.evvato.events.ChatInfoResponseEvent;
import mobi.evvato.events.CheckUserStatusInContactsResponseEvent;
import mobi.evvato.events.ClearDataEvent;
import mobi.evvato.events.ClearHistoryRequest;
import mobi.evvato.events.DelDialogEvent;
import mobi.evvato.events.DialogsUpdateEvent;
import mobi.evvato.events.DisconnectRequest;
import mobi.evvato.events.ErrorEvent;
import mobi.evvato.events.FileUpload2ServerRequest;
import mobi.evvato.events.FindCtByPhoneResponseEvent;
import mobi.evvato.events.FormReceiveEvent;
import mobi.evvato.events.GetCompanyOperatorsResponse;
import mobi.evvato.events.GetCompanySnippetsResponse;
import mobi.evvato.events.GetMySelfResponse;
import mobi.evvato.events.GetThemeResponse;
import mobi.evvato.events.GlobalSearchResponseEvent;
import mobi.evvato.events.MsgEditResponse;
import mobi.evvato.events.MsgSendRequest;
import mobi.evvato.events.MsgUpdatedEvent;
import mobi.evvato.events.OnRegEvent;
import mobi.evvato.events.RemoveContactEvent;
import mobi.evvato.events.SRespListener;
import mobi.evvato.events.SendStickerRequest;
import mobi.evvato.events.SendVibroRequest;
import mobi.evvato.events.SetActiveChatRequest;
import mobi.evvato.events.SetChatReadRequest;
import mobi.evvato.events.SetContactEvent;
import mobi.evvato.events.ShareLocationRequest;
import mobi.evvato.events.StorageGetResponseEvent;
import mobi.evvato.events.SyncContactsRequest;
import mobi.evvato.events.SyncContactsResponseEvent;
import mobi.evvato.events.SyncDialogsRequest;
import mobi.evvato.events.SyncEvent;
import mobi.evvato.events.UploadFileRequest;
import mobi.evvato.events.UploadImageRequest;
import mobi.evvato.events.UploadImageResponse;
import mobi.evvato.events.UserTypingMsgReceiveEvent;
import mobi.evvato.model.ChatMember;
import mobi.evvato.model.ChatUser;
import mobi.evvato.model.CompanySnippet;
import mobi.evvato.model.Contact;
import mobi.evvato.model.Dialog;
import mobi.evvato.model.FMessage;
import mobi.evvato.model.OperatorTheme;
import mobi.evvato.tool.LWallet;
import mobi.evvato.tool.SyncHelper;
import mobi.evvato.tool.Tool;

/**
 * The app's side of the server: registers on the Bus for every request it serves, keeps one TCP connection
 * to the server (pref server_address, else R.string.server_address), writes and reads on its own threads
 * and turns the server's replies and pushes into events, DbHelper writes and prefs. One JSON object a
 * line: "cmd" is the request's simple class name, the other fields are its getters' names. The commands
 * are listed in the server stand-in, stubs/server/evvato/server/Server.java.
 */
public class Dispatcher implements Bus.Subscriber {
    private static final String[] REQUESTS = {"AuthStepRequest", "StorageSetRequest", "StorageGetRequest",
            "GetMySelfRequest", "SetMySelfRequest", "SyncContactsRequest", "SyncDialogsRequest",
            "FindCtByPhoneRequest", "GlobalSearchRequestEvent", "GetUserInfoRequest", "ChangeContactRequest",
            "AddToContactsRequest", "RemoveContactRequest", "SendLocaleRequest", "SendGAuthTokenRequest",
            "DisableDevicesRequest", "DisconnectRequest", "ClearDataEvent", "OnRegEvent", "ChatInfoRequest",
            "MsgSendRequest", "SetActiveChatRequest",
            "SendFormRequest", "ShopRequest", "CallCompanyRequest", "GetCompanyOperatorsRequest", "GetCompanySnippetsRequest",
            "GetThemeRequest", "GetOperatorCompanyInfo", "CompanyStatusSetRequest", "SendQRRequest",
            "BtcBalanceRequest", "BtcOutsRequest", "BtcPublishTxRequest",
            "ClearHistoryRequest", "MsgEditRequest", "GetHistoryRequest", "SetChatReadRequest", "UserTypingMsgRequest",
            "AlertRequest", "SendStickerRequest", "SendVibroRequest", "FileUpload2ServerRequest", "UploadFileRequest",
            "UploadImageRequest", "ShareLocationRequest", "Add2ChatRequest", "ChatCtRemoveRequest", "LeaveChatRequest",
            "ChatSetOptionsRequest", "SetChatProfileRequest", "ChangeChatInfoRequest", "EncryptGroupRequest"};
    private static final JSONObject RECONNECT = new JSONObject();
    private static Dispatcher instance;

    private final Context ctx;
    private final SharedPreferences pref;
    private final LinkedBlockingDeque<JSONObject> out = new LinkedBlockingDeque<>();
    // SyncEvents waiting for their reply, by the reqId sent with them and echoed in the reply
    private final Map<String, SyncEvent> pending = new ConcurrentHashMap<>();
    private final AtomicInteger reqIds = new AtomicInteger();
    private volatile Socket socket;
    private volatile Writer writer;
    private volatile boolean keepAlive = true, stopped;
    private volatile String activeChat = "";

    public static synchronized void start(Context ctx) {
        if (instance != null)
            return;
        instance = new Dispatcher(ctx);
        for (String name : REQUESTS)
            Bus.getInstance().register(instance, name);
        new Thread(new Runnable() {
            @Override
            public void run() {
                instance.writeLoop();
            }
        }, "Dispatcher").start();
    }

    /** Ends the connection and its threads for good; App.startDispatcher() makes a new one. */
    public static synchronized void shutdown() {
        if (instance == null)
            return;
        Bus.getInstance().unregister(instance);
        instance.stopped = true;
        instance.drop();
        instance.out.offer(RECONNECT);
        instance = null;
    }

    private Dispatcher(Context ctx) {
        this.ctx = ctx;
        pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        out.offer(RECONNECT);
    }

    @Override
    public void onEvent(final Bus.Event evt) {
        String name = evt.getClass().getSimpleName();
        if (evt instanceof OnRegEvent) {
            Intent i = new Intent(ctx, AcAuthorization.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } else if (evt instanceof DisconnectRequest) {
            keepAlive = !((DisconnectRequest) evt).isStopService();
            drop();
        } else if (evt instanceof ClearDataEvent) {
            App.tm.exec(new Runnable() {
                @Override
                public void run() {
                    DbHelper.getInstance().cleanBase();
                    DbHelper.getInstance().clearHistory();
                    SyncHelper.setCtUnSynced();
                    SyncHelper.setDlgUnSynced();
                    LWallet.wipe(ctx);
                }
            });
        } else if (evt instanceof SyncContactsRequest) {
            SyncHelper.setCtSyncing(true);
            App.tm.exec(new Runnable() {
                @Override
                public void run() {
                    try {
                        send(toJson(evt).put("book", CtConnector.getPhoneBook(ctx)));
                    } catch (JSONException e) {
                        App.track(e);
                    }
                }
            });
        } else if (chatRequest(evt)) {
            App.log("Dispatcher", "request " + name);
        } else if (evt instanceof SyncEvent) {
            try {
                String reqId = String.valueOf(reqIds.incrementAndGet());
                pending.put(reqId, (SyncEvent) evt);
                send(toJson(evt).put("reqId", reqId));
            } catch (JSONException e) {
                App.track(e);
            }
        } else {
            if (evt instanceof SetActiveChatRequest)
                activeChat = ((SetActiveChatRequest) evt).getChatId();
            JSONObject sealed = null;
            if (evt instanceof MsgSendRequest) {
                sealed = seal(((MsgSendRequest) evt).getMsg());
                DbHelper.getInstance().setFMessage(((MsgSendRequest) evt).getMsg());
            }
            if (evt instanceof CallCompanyRequest) {
                FMessage form = DbHelper.getInstance().getCompForm(((CallCompanyRequest) evt).getCompUserId());
                if (form != null)
                    Bus.getInstance().post(new CallCompanyResponseEvent(form));
            }
            try {
                JSONObject jo = toJson(evt);
                if (sealed != null)
                    jo.getJSONObject("msg").put("model", sealed);
                if (evt instanceof ChangeContactRequest && ((ChangeContactRequest) evt).getChatUser() == null) {
                    ChatUser cu = DbHelper.getInstance().findChatUserById(((ChangeContactRequest) evt).getUserId(), false, 103);
                    if (cu != null)
                        jo.put("chatUser", cu.toJson());
                }
                send(jo);
            } catch (JSONException e) {
                App.track(e);
            }
            App.log("Dispatcher", "request " + name);
        }
    }

    /** The chat requests that take more than their own line: local writes, uploads, messages made here. */
    private boolean chatRequest(Bus.Event evt) {
        DbHelper db = DbHelper.getInstance();
        try {
            if (evt instanceof SetChatReadRequest) {
                db.setCountUnreadMsg(((SetChatReadRequest) evt).getChatId(), 0);
                send(toJson(evt).put("status", pref.getBoolean("send_read_status", true)));
            } else if (evt instanceof ClearHistoryRequest) {
                db.clearHistory();
                send(toJson(evt));
                Bus.getInstance().post(new SyncContactsRequest());
            } else if (evt instanceof ShareLocationRequest) {
                sendMsg(((ShareLocationRequest) evt).getMsg());
            } else if (evt instanceof SendStickerRequest) {
                sendMsg(((SendStickerRequest) evt).getFm());
            } else if (evt instanceof SendVibroRequest) {
                FMessage fm = FMessage.createStickerFMessage("_vibro", ((SendVibroRequest) evt).getChatId());
                fm.setId(((SendVibroRequest) evt).getMsgId());
                if (((SendVibroRequest) evt).isBegin())
                    sendMsg(fm);
            } else if (evt instanceof AlertRequest) {
                FMessage fm = FMessage.createStickerFMessage("", ((AlertRequest) evt).getChatId());
                fm.setFormClass("kickass.alert.sender");
                fm.setModel(new JSONObject().put("state", "alert"));
                sendMsg(fm);
            } else if (evt instanceof FileUpload2ServerRequest) {
                final FMessage fm = ((FileUpload2ServerRequest) evt).getMgs();
                final String path = fm.getModel().optString("url").replaceFirst("^file://", "");
                Bus.getInstance().post(new MsgUpdatedEvent(null, fm, false));
                upload(path, null, new SRespListener() {
                    @Override
                    public void onResponse(JSONObject resp) {
                        if (resp.has("error")) {
                            onError(resp.optString("error"));
                            return;
                        }
                        try {
                            if (!fm.getModel().has("name"))
                                fm.getModel().put("name", new File(path).getName());
                            fm.getModel().put("url", resp.optString("url"));
                        } catch (JSONException e) {
                            App.track(e);
                        }
                        DbHelper.getInstance().updateMessage(fm);
                        onEvent(new MsgSendRequest(fm));
                    }

                    @Override
                    public void onError(String error) {
                        Bus.getInstance().post(new ErrorEvent("upload_failed"));
                    }
                });
            } else if (evt instanceof UploadFileRequest) {
                upload(((UploadFileRequest) evt).getPath(), null, ((UploadFileRequest) evt).getListener());
            } else if (evt instanceof UploadImageRequest) {
                final UploadImageRequest r = (UploadImageRequest) evt;
                upload(r.getPath(), r.getQuality(), new SRespListener() {
                    @Override
                    public void onResponse(JSONObject resp) {
                        if (resp.has("error"))
                            onError(resp.optString("error"));
                        else
                            Bus.getInstance().post(new UploadImageResponse(resp.optString("url"), r.getParamName()));
                    }

                    @Override
                    public void onError(String error) {
                        Bus.getInstance().post(new ErrorEvent("upload_failed"));
                    }
                });
            } else {
                return false;
            }
        } catch (JSONException e) {
            App.track(e);
        }
        return true;
    }

    /** A message made here (location, sticker, vibro, alert): stored, shown, sent as MsgSendRequest. */
    private void sendMsg(FMessage fm) {
        DbHelper.getInstance().setFMessage(fm);
        onEvent(new MsgSendRequest(fm)); // sent before it is shown: a screen failing to show it doesn't stop the send
        Bus.getInstance().post(new MsgUpdatedEvent(null, fm, false));
    }

    /**
     * Uploads a file (an image recompressed as JPEG when quality is given) in the background; the listener gets
     * the server's reply {url} or {error}, or onError when the file can't be read.
     */
    private void upload(final String path, final Integer quality, final SRespListener l) {
        App.tm.exec(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data;
                    String ext = path.contains(".") ? path.substring(path.lastIndexOf('.') + 1) : "";
                    if (quality != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        BitmapFactory.decodeFile(path).compress(Bitmap.CompressFormat.JPEG, quality, bos);
                        data = bos.toByteArray();
                        ext = "jpg";
                    } else {
                        InputStream in = new FileInputStream(path);
                        try {
                            data = Tool.getBytes(in);
                        } finally {
                            in.close();
                        }
                    }
                    String reqId = String.valueOf(reqIds.incrementAndGet());
                    pending.put(reqId, new UploadFileRequest(path, l));
                    send(new JSONObject().put("cmd", "UploadFileRequest").put("reqId", reqId).put("ext", ext)
                            .put("data", Base64.encodeToString(data, Base64.NO_WRAP)));
                } catch (Exception e) {
                    App.track(e);
                    if (l != null)
                        l.onError("file_not_read");
                }
            }
        });
    }

    /** A request as one wire line: cmd and the event's getters, by name. */
    static JSONObject toJson(Bus.Event evt) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("cmd", evt.getClass().getSimpleName());
        for (Method m : evt.getClass().getMethods()) {
            String n = m.getName();
            int cut = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
            if (cut == 0 || m.getParameterTypes().length > 0 || n.equals("getClass") || n.equals("getListener"))
                continue;
            try {
                Object v = wire(m.invoke(evt));
                if (v != null)
                    jo.put(Character.toLowerCase(n.charAt(cut)) + n.substring(cut + 1), v);
            } catch (Exception e) {
                App.track(e);
            }
        }
        return jo;
    }

    private static Object wire(Object v) {
        if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof JSONObject
                || v instanceof JSONArray)
            return v;
        if (v instanceof byte[])
            return Base64.encodeToString((byte[]) v, Base64.NO_WRAP);
        if (v instanceof ChatUser)
            return ((ChatUser) v).toJson();
        if (v instanceof FMessage)
            return msgJson((FMessage) v);
        if (v instanceof Iterable) {
            JSONArray arr = new JSONArray();
            for (Object o : (Iterable<?>) v)
                arr.put(wire(o));
            return arr;
        }
        return null;
    }

    /** A message as the server reads it. */
    static JSONObject msgJson(FMessage m) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("id", m.getId()).put("packetId", m.getServerId()).put("chatId", m.getChatId())
                    .put("class", m.getFormClass()).put("model", m.getModel()).put("view", m.getView())
                    .put("linkId", m.getLinkId()).put("procId", m.getProcId()).put("created", m.getCreated())
                    .put("viewType", m.getViewType()).put("toOper", m.isToOperators());
        } catch (JSONException e) {
            App.track(e);
        }
        return jo;
    }

    static Dialog dialog(JSONObject jo) throws JSONException {
        Dialog d = new Dialog();
        d.setChatId(jo.optString("chatId"));
        d.setName(jo.optString("name"));
        d.setIconUrl(jo.optString("icon"));
        d.setDesc(jo.optString("description"));
        d.setP2p(jo.optBoolean("isP2p"));
        d.setIsCompany(jo.optBoolean("isCompany"));
        d.setType(jo.optString("type"));
        d.setCompanyId(jo.optString("companyId"));
        d.setKey(jo.optString("key"));
        d.setLastMessage(jo.optString("lastMessage"));
        d.setLastMsgTime(jo.optLong("lastTime"));
        d.setCountUnread(jo.optInt("unread"));
        d.setFavorite(jo.optBoolean("favorite"));
        d.setBlock(jo.optBoolean("block"));
        d.setMute(jo.optBoolean("mute"));
        List<ChatMember> members = new ArrayList<>();
        JSONArray arr = jo.optJSONArray("members");
        for (int i = 0; arr != null && i < arr.length(); i++)
            members.add(new ChatMember(arr.getJSONObject(i)));
        d.setMembers(members);
        return d;
    }

    /** The names of a dialog's members, kept for the users they are (unknown ones are added). */
    private static void members(Dialog d) {
        for (ChatMember cm : d.getMembers())
            if (!Tool.isMyUserId(cm.getUserId()))
                DbHelper.getInstance().updateChatUser(cm);
    }

    /**
     * A text to a chat in encrypted_chats is kept here in clear and marked encrypted; the model it goes out with
     * (returned, else null) has the text encrypted with the chat's last key.
     */
    private JSONObject seal(FMessage fm) {
        String key = "text".equals(fm.getFormClass())
                && pref.getStringSet("encrypted_chats", new HashSet<String>()).contains(fm.getChatId())
                ? DbHelper.getInstance().getGroupLastKeyChat(fm.getChatId(), 0) : null;
        fm.setEncrypted(key != null);
        try {
            return key == null ? null : new JSONObject(fm.getModel().toString()).put("encrypted", true)
                    .put("text", LWallet.encryptPass(fm.getModel().optString("text"), key));
        } catch (Exception e) {
            App.track(e);
            fm.setEncrypted(false);
            return null;
        }
    }

    /** An encrypted text that arrives is read with the chat key of its time, or kept with decrypted false. */
    private static FMessage open(FMessage fm) {
        if (fm.isEncrypted())
            try {
                fm.getModel().put("text", LWallet.decryptPass(fm.getModel().optString("text"),
                        DbHelper.getInstance().getGroupLastKeyChat(fm.getChatId(), fm.getCreated())));
            } catch (Exception e) {
                fm.setDecrypted(false);
            }
        return fm;
    }

    /** A message from the server: stored, counted as unread when it is someone else's, shown, notified. */
    private void receive(FMessage fm) {
        DbHelper db = DbHelper.getInstance();
        db.setChatNotDeleted(fm.getChatId());
        boolean mine = Tool.isMyUserId(fm.getFrom());
        if (db.setFMessage(fm) && !mine) {
            Dialog d = db.findDialog(fm.getChatId(), false, false);
            if (d != null) {
                db.setDialogStatus(fm.getChatId(), 2);
                db.setCountUnreadMsg(fm.getChatId(), d.getCountUnread() + 1);
            }
        }
        Bus.getInstance().post(new FormReceiveEvent(fm));
        if (!mine && !fm.getChatId().equals(activeChat))
            App.postNotification(fm);
    }

    private void send(JSONObject jo) {
        keepAlive = true;
        out.offer(jo);
    }

    private String[] address() {
        String a = pref.getString("server_address", ctx.getString(R.string.server_address));
        return a.split(":");
    }

    private void writeLoop() {
        while (!stopped) {
            JSONObject jo;
            try {
                jo = out.take();
            } catch (InterruptedException e) {
                return;
            }
            if (stopped || (jo == RECONNECT && (socket != null || !keepAlive)))
                continue;
            while (socket == null && !stopped) {
                try {
                    connect();
                } catch (IOException e) {
                    App.log("Dispatcher", "connect: " + e);
                    drop();
                    pause();
                }
            }
            if (jo == RECONNECT || stopped)
                continue;
            try {
                writer.write(jo.toString() + "\n");
                writer.flush();
            } catch (Exception e) {
                out.offerFirst(jo);
                drop();
            }
        }
    }

    private void connect() throws IOException {
        String[] a = address();
        Socket s = new Socket();
        s.connect(new InetSocketAddress(a[0], Integer.parseInt(a[1])), 5000);
        writer = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
        socket = s;
        try {
            writer.write(new JSONObject().put("cmd", "hello").put("token", pref.getString("token", ""))
                    .put("device", Build.MODEL).toString() + "\n");
        } catch (JSONException e) {
            App.track(e);
        }
        writer.flush();
        final Socket mine = s;
        new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop(mine);
            }
        }, "Dispatcher-read").start();
    }

    private void readLoop(Socket s) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                try {
                    JSONObject jo = new JSONObject(line);
                    handle(jo.optString("cmd"), jo);
                } catch (Exception e) {
                    App.track(e);
                }
            }
        } catch (IOException e) {
            App.log("Dispatcher", "read: " + e);
        }
        if (socket == s) {
            drop();
            pause();
            out.offer(RECONNECT);
        }
    }

    private synchronized void drop() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            App.track(e);
        }
        socket = null;
    }

    private void pause() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            App.track(e);
        }
    }

    private static List<ChatUser> users(JSONArray arr) throws JSONException {
        ArrayList<ChatUser> list = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++)
            list.add(new ChatUser(arr.getJSONObject(i)));
        return list;
    }

    private void handle(String cmd, JSONObject jo) throws JSONException {
        Bus bus = Bus.getInstance();
        DbHelper db = DbHelper.getInstance();
        if ("hello".equals(cmd)) {
            if (jo.optBoolean("auth")) {
                for (FMessage m : db.getUnsentMessages())
                    send(toJson(new MsgSendRequest(m)));
                send(toJson(new SyncDialogsRequest()));
            } else if (!pref.getString("token", "").isEmpty()) {
                pref.edit().remove("token").putBoolean("is_auth", false).apply();
                bus.post(new OnRegEvent());
            }
        } else if ("AuthStepResponse".equals(cmd)) {
            String step = jo.optString("step");
            String error = jo.optString("error").isEmpty() ? null : jo.optString("error");
            if ("success".equals(step)) {
                pref.edit().putString("token", jo.optString("token")).putString("my_user_id", jo.optString("userId"))
                        .putBoolean("is_auth", true).commit();
                bus.post(new SyncContactsRequest());
            }
            if ("confirm".equals(step))
                bus.post(new AuthStepResponse(step, error, jo.optString("procId"), jo.optString("devName"), jo.optLong("wait")));
            else
                bus.post(new AuthStepResponse(step, error, jo.optString("procId"), jo.optLong("wait")));
        } else if ("StorageGetResponse".equals(cmd)) {
            StorageGetResponseEvent e = new StorageGetResponseEvent();
            e.setRespOk(jo.optBoolean("respOk"));
            e.setData(jo.optString("data"));
            bus.post(e);
        } else if ("GetMySelfResponse".equals(cmd)) {
            JSONArray arr = jo.optJSONArray("contacts");
            List<Contact> contacts = new ArrayList<>();
            for (int i = 0; arr != null && i < arr.length(); i++)
                contacts.add(new Contact(arr.getJSONObject(i)));
            pref.edit().putString("my_name", jo.optString("name")).putString("my_description", jo.optString("description"))
                    .putString("url_photo", jo.optString("photo")).putString("profile_contacts", String.valueOf(arr))
                    .commit();
            bus.post(new GetMySelfResponse(jo.optString("name"), jo.optString("photo"), jo.optString("description"),
                    contacts, true));
        } else if ("SyncContactsResponse".equals(cmd)) {
            db.saveChatUsers(users(jo.optJSONArray("users")));
            SyncHelper.setCtSynced();
            bus.post(new SyncContactsResponseEvent());
            send(toJson(new SyncDialogsRequest())); // the dialogs' members are held again after the users were replaced
        } else if ("SyncDialogsResponse".equals(cmd)) {
            List<Dialog> dialogs = new ArrayList<>();
            JSONArray arr = jo.optJSONArray("dialogs");
            for (int i = 0; arr != null && i < arr.length(); i++)
                dialogs.add(dialog(arr.getJSONObject(i)));
            db.saveDialogs(dialogs);
            for (Dialog d : dialogs) {
                members(d);
                db.setCountUnreadMsg(d.getChatId(), d.getCountUnread());
                db.setDialogKey(d.getChatId(), d.getKey());
            }
            SyncHelper.setDlgSynced();
            bus.post(new DialogsUpdateEvent());
        } else if ("ChatInfo".equals(cmd)) {
            Dialog d = dialog(jo.getJSONObject("dialog"));
            db.saveDialog(d);
            members(d);
            db.setCountUnreadMsg(d.getChatId(), d.getCountUnread());
            bus.post(new ChatInfoResponseEvent(db.findDialog(d.getChatId(), false, true)));
        } else if ("MsgAck".equals(cmd)) {
            FMessage m = open(new FMessage(jo.getJSONObject("msg")));
            m.setId(jo.optString("id"));
            db.setFMessageSent(m);
            bus.post(new MsgUpdatedEvent(m.getId(), m, false));
        } else if ("msg".equals(cmd)) {
            FMessage m = new FMessage(jo.getJSONObject("msg"));
            if (m.isKeyChat())
                db.setFMessage(m);
            else
                receive(open(m));
        } else if ("FindCtByPhoneResponse".equals(cmd)) {
            bus.post(new FindCtByPhoneResponseEvent(users(jo.optJSONArray("users"))));
        } else if ("GlobalSearchResponse".equals(cmd)) {
            bus.post(new GlobalSearchResponseEvent(new ArrayList<>(users(jo.optJSONArray("users")))));
        } else if ("SetContact".equals(cmd)) {
            JSONObject u = jo.getJSONObject("user");
            boolean registered = !u.optString("userId").isEmpty(); // else a person to invite: nothing to keep
            ChatUser cu = new ChatUser(u, registered ? db.findChatUserById(u.optString("userId"), false, 103) : null);
            if (registered)
                db.saveChatUser(cu);
            bus.post(new SetContactEvent(cu, jo.optBoolean("added")));
        } else if ("RemoveContact".equals(cmd)) {
            bus.post(new RemoveContactEvent());
        } else if ("CallCompanyResponse".equals(cmd)) {
            JSONObject msg = jo.getJSONObject("msg");
            String view = String.valueOf(msg.optJSONObject("view"));
            if (db.isFormChanged(jo.optString("companyId"), view)) {
                db.setCompForm(jo.optString("companyId"), msg.toString(), view);
                bus.post(new CallCompanyResponseEvent(new FMessage(msg)));
            }
        } else if ("GetCompanyOperatorsResponse".equals(cmd)) {
            bus.post(new GetCompanyOperatorsResponse(users(jo.optJSONArray("operators"))));
        } else if ("GetCompanySnippetsResponse".equals(cmd)) {
            List<CompanySnippet> snippets = new ArrayList<>();
            JSONArray arr = jo.optJSONArray("snippets");
            for (int i = 0; arr != null && i < arr.length(); i++)
                snippets.add(new CompanySnippet(arr.getJSONObject(i)));
            bus.post(new GetCompanySnippetsResponse(snippets));
        } else if ("GetThemeResponse".equals(cmd)) {
            List<OperatorTheme> themes = new ArrayList<>();
            for (int i = 0; i < jo.getJSONArray("themes").length(); i++)
                themes.add(new OperatorTheme());
            bus.post(new GetThemeResponse(themes));
        } else if ("History".equals(cmd)) {
            List<FMessage> list = new ArrayList<>();
            JSONArray arr = jo.optJSONArray("msgs");
            for (int i = 0; arr != null && i < arr.length(); i++) {
                list.add(open(new FMessage(arr.getJSONObject(i))));
                db.setFMessage(list.get(i));
            }
            if (!jo.optString("bothPacketId").isEmpty())
                db.clearMsgHole(jo.optString("chatId"), jo.optString("bothPacketId"));
            for (FMessage m : list)
                bus.post(new MsgUpdatedEvent(null, m, true));
        } else if ("MsgEditResponse".equals(cmd) || "msgEdit".equals(cmd)) {
            FMessage m = new FMessage(jo.getJSONObject("msg"));
            if (!jo.optString("id").isEmpty())
                m.setId(jo.optString("id"));
            boolean ok = jo.optBoolean("ok", true);
            if (ok && m.getModel().length() == 0)
                db.deleteMessage(m);
            else if (ok)
                db.updateMessage(m);
            bus.post(new MsgEditResponse(ok, m));
        } else if ("ChangeDialogStatus".equals(cmd)) {
            db.setDialogStatus(jo.optString("chatId"), jo.optInt("status"));
            bus.post(new ChangeDialogStatusEvent(jo.optString("chatId"), jo.optInt("status")));
        } else if ("UserTypingMsgReceive".equals(cmd)) {
            String chatId = jo.optString("chatId"), uid = jo.optString("userId");
            for (ChatMember cm : db.getMembers(chatId))
                if (uid.equals(cm.getUserId()) && db.findChatUserById(uid, false, 103) != null)
                    bus.post(new UserTypingMsgReceiveEvent(chatId, uid));
        } else if ("CheckUserStatusInContactsResponse".equals(cmd)) {
            db.setChatUserStatus(jo.optString("uid"), jo.optBoolean("status"));
            bus.post(new CheckUserStatusInContactsResponseEvent(jo.optString("uid"), jo.optBoolean("status")));
        } else if ("Add2ChatResponse".equals(cmd)) {
            List<String> ids = new ArrayList<>();
            JSONArray arr = jo.optJSONArray("userIds");
            for (int i = 0; arr != null && i < arr.length(); i++)
                ids.add(arr.getString(i));
            bus.post(new Add2ChatResponseEvent(jo.isNull("chatId") ? null : jo.optString("chatId"), ids, jo.optString("name")));
        } else if ("DelDialog".equals(cmd)) {
            db.deleteDialog(jo.optString("chatId"));
            bus.post(new DelDialogEvent(jo.optString("chatId")));
        } else if ("ChangeChatEncryptionStatus".equals(cmd)) {
            Set<String> chats = new HashSet<>(pref.getStringSet("encrypted_chats", new HashSet<String>()));
            if (jo.optBoolean("enabled"))
                chats.add(jo.optString("chatId"));
            else
                chats.remove(jo.optString("chatId"));
            pref.edit().putStringSet("encrypted_chats", chats).commit();
            bus.post(new ChangeChatEncryptionStatusEvent(jo.optString("chatId"), jo.optBoolean("enabled")));
        } else if (jo.has("reqId")) {
            SyncEvent e = pending.remove(jo.optString("reqId"));
            if (e != null && e.getListener() != null)
                e.getListener().onResponse(jo);
        } else {
            App.log("Dispatcher", "unknown reply " + cmd);
        }
    }
}
