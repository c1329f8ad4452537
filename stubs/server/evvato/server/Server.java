package evvato.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.params.MainNetParams;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in for the Evvato server, which can't be had here. Plain Java, all state in memory. Tests and
 * Start run it in-process ({@code new Server(0)} takes a free port); alone it runs as
 * {@code java evvato.server.Server [port]}. It listens on loopback only.
 *
 * Wire: one JSON object a line, UTF-8. {@code cmd} names the command (the app's event class name), the
 * other fields are the request's getters' names. Binary data is base64. Uploaded files are served back
 * over HTTP on loopback ({@link #getFileUrl}).
 *
 * Commands, client to server, and what the server answers:
 *   hello {token, device}                         hello {auth, userId}
 *   AuthStepRequest {action, value, procId}       AuthStepResponse {step, error, procId, wait, devName},
 *       action phone|otp|ivr|break                on "success" also token and userId
 *   StorageSetRequest {data}                      -
 *   StorageGetRequest {}                          StorageGetResponse {respOk, data}
 *   GetMySelfRequest {}                           GetMySelfResponse {name, photo, description, contacts}
 *   SetMySelfRequest {name, photo, description, photoType, msgKey, payKey, photoRemoved}
 *                                                 GetMySelfResponse
 *   SyncDialogsRequest {}                         SyncDialogsResponse {dialogs}
 *   ChatInfoRequest {chatId}                      ChatInfo {dialog}
 *   MsgSendRequest {msg}                          MsgAck {id, msg}; the other members get msg {msg}
 *   SetActiveChatRequest {chatId}                 -
 *   SyncContactsRequest {full, book[{name, phone, clientRef}]}
 *                                                 SyncContactsResponse {users}
 *   FindCtByPhoneRequest {phone}                  FindCtByPhoneResponse {users}
 *   GlobalSearchRequestEvent {requestString}      GlobalSearchResponse {users}
 *   GetUserInfoRequest {userId}                   SetContact {user, added=false}
 *   ChangeContactRequest {userId, chatUser}       SetContact {user, added}; a person who is not registered:
 *                                                 SetContact {user {userId "", name, phone}}
 *   AddToContactsRequest {users}                  SetContact {user, added=true}, one a user
 *   RemoveContactRequest {chatUser}               RemoveContact {}
 *   SendLocaleRequest {locale}                    -
 *   SendGAuthTokenRequest {token}                 -
 *   DisableDevicesRequest {}                      - (the user's other sessions are ended and closed)
 *   SendFormRequest {className, chatId, model, procId, original}
 *                                                 in the robot chat: the robot's form (model absent) or its
 *                                                 answer to the filled form, as msg {msg} from the robot (see
 *                                                 Robot); in another chat: the filled form as msg from the user
 *   ShopRequest {chatId}                          the robot's shop form, as msg
 *   CallCompanyRequest {chatId, compUserId, text} CallCompanyResponse {companyId, msg} (the company's form)
 *   GetCompanyOperatorsRequest {compId, chatId}   GetCompanyOperatorsResponse {operators} (but the asker)
 *   GetCompanySnippetsRequest {companyId}         GetCompanySnippetsResponse {snippets[{id, roleId, locale,
 *                                                 title, text}]}
 *   GetThemeRequest {companyId}                   GetThemeResponse {themes}
 *   GetOperatorCompanyInfo {model{companyId}}     SetContact {user (the company), added=false}, to its operators
 *   CompanyStatusSetRequest {compId, online}      - (the operator's status in the company)
 *   SendQRRequest {qr}                            msg {msg}: a header in the chat with the user or company
 *                                                 whose phone or id the code holds, with model.forceOpen
 *   BtcBalanceRequest {xPub, reqId}               BtcBalanceResponse {reqId, balance, txs[{hash, time, amount}]}
 *   BtcOutsRequest {xPub, reqId}                  BtcOutsResponse {reqId, outs[{txId, index, value, script, address}]}
 *   BtcPublishTxRequest {b58tx (hex), reqId}      BtcPublishTxResponse {reqId, txId}
 *       each Btc* reply is {reqId, error} when the request fails (bad xpub, bad or unspendable transaction)
 *   MsgSendRequest                                also ChangeDialogStatus {chatId, status=2} to the sender when
 *                                                 another member's connection got it
 *   MsgEditRequest {msg (empty model: delete)}    MsgEditResponse {ok, id, msg}; the other members get msgEdit {msg}
 *   GetHistoryRequest {chatId, bothPacketId, topPacketId}
 *                                                 History {chatId, bothPacketId, msgs}: the newest page (20) older
 *                                                 than bothPacketId and newer than topPacketId; the oldest has
 *                                                 uphole=true when more remain
 *   SetChatReadRequest {chatId, status}           - ; the read marker moves; with status the other members get
 *                                                 ChangeDialogStatus {chatId, status=4}
 *   UserTypingMsgRequest {chat, text}             - ; the other members get UserTypingMsgReceive {chatId, userId, text}
 *   UploadFileRequest {reqId, data, ext}          UploadFileResponse {reqId, url} or {reqId, error}
 *   Add2ChatRequest {chatId, ids}                 members get ChatInfo; Add2ChatResponse {chatId (null: failed),
 *                                                 userIds, name}; a p2p chat or none makes a new group with me
 *                                                 (an operator's oper chat takes them in itself)
 *   ChatCtRemoveRequest {chatId, ids}             removed members get DelDialog {chatId}, the rest ChatInfo
 *   LeaveChatRequest {chatId}                     as ChatCtRemoveRequest of myself
 *   ChatSetOptionsRequest {chatId, favorite, block, mute}   - (kept per user: the dialog's favorite, block, mute)
 *   SetChatProfileRequest {chatId, name, description, icon, iconType}   members get ChatInfo
 *   ChangeChatInfoRequest {chatId}                ChatInfo {dialog}
 *   EncryptGroupRequest {chatId, enabled, keyPool, oldChatKey}   enabled: each member in keyPool {userId: msgKey} gets
 *                                                 msg keyChat (sendChatKey); members get ChangeChatEncryptionStatus
 *                                                 {chatId, enabled}. Encrypted texts are stored and sent as they come
 *   ClearHistoryRequest {}                        SyncDialogsResponse (the user's history cleared)
 *   (a user's first connection signs in / last one ends)   users who have them in contacts get
 *                                                 CheckUserStatusInContactsResponse {uid, status}
 *
 * A company (addCompany) has operators: a user's p2p chat with it is an "oper" dialog (type "oper",
 * companyId) with the operators as members (role operator), who see it under the chat's own id. The robot
 * "sender" is a company without operators. HTTP also serves QR codes: /qr?chs=WxH&chl=text&chld=L|margin
 * ({@link #getQrAddress}; alone the HTTP port is the port + 1).
 *
 * A message is {packetId, chatId, class, model{..., fromName, fromPhoto}, view, linkId, procId, created,
 * from, toOper}; a dialog is {chatId, name, icon, description, isP2p, isCompany, type, companyId,
 * lastMessage, lastTime, unread, key, members[{role, userId, name}]}. A p2p chat's id is "user+" and the
 * other member's id, so each side sees it under its own id; a group's id is the same for all.
 *
 * A user is shown to others as {userId, name, phone, photo, msgKey, btcAddr, isCompany, isOwn}; isOwn
 * says whether the asking user has them in contacts.
 */
public class Server {
    public static final String SMS_TEXT = "Your Evvato code: ";

    static class User {
        String id, phone, name = "", description = "", photo = "", msgKey = "", payKey = "";
        String locale, gAuthToken, storage = "";
        boolean isCompany;
        /** This user's contacts: user id to the name the user gave them. */
        final Map<String, String> contacts = new LinkedHashMap<>();
    }

    static class Company {
        JSONObject form;
        final List<String> operators = new ArrayList<>();
        final Map<String, Boolean> online = new ConcurrentHashMap<>();
        final JSONArray snippets = new JSONArray(), themes = new JSONArray();
    }

    static class Proc {
        String phone, code;
        int attempts;
    }

    static class Chat {
        String id, name = "", description = "", icon = "", type = "", companyId = "", key = "";
        boolean p2p;
        /** Members: user id to role (user, operator, company). */
        final Map<String, String> members = new LinkedHashMap<>();
        final List<JSONObject> messages = new ArrayList<>();
        /** Each member's last read packet id. */
        final Map<String, Long> read = new ConcurrentHashMap<>();
        /** Each member's cleared history (up to a packet id) and options {favorite, block, mute}. */
        final Map<String, Long> cleared = new ConcurrentHashMap<>();
        final Map<String, JSONObject> options = new ConcurrentHashMap<>();
    }

    class Conn implements Runnable {
        final Socket socket;
        final Writer out;
        String token, device = "", activeChat = "";

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        User user() {
            String uid = token == null ? null : sessions.get(token);
            return uid == null ? null : usersById.get(uid);
        }

        synchronized void send(JSONObject jo) {
            try {
                out.write(jo.toString() + "\n");
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            conns.remove(this);
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    JSONObject req = new JSONObject(line);
                    synchronized (Server.this) {
                        handle(this, req.optString("cmd"), req);
                    }
                }
            } catch (IOException | JSONException e) {
                log("connection: " + e);
            } finally {
                close();
                if (user() != null && connsOf(user().id).isEmpty() && !serverSocket.isClosed())
                    presence(user(), false);
            }
        }
    }

    final Map<String, User> usersById = new ConcurrentHashMap<>();
    final Map<String, User> usersByPhone = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final Map<String, Proc> procs = new ConcurrentHashMap<>();
    final Map<String, Chat> chats = new ConcurrentHashMap<>();
    final Map<String, Company> companies = new ConcurrentHashMap<>();
    final Robot robot = new Robot(this);
    long seq, lastCreated;
    final List<Conn> conns = new CopyOnWriteArrayList<>();
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<JSONObject> received = new CopyOnWriteArrayList<>();
    final Ledger ledger = new Ledger();
    private final Map<String, String> lastCodes = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private final ServerSocket serverSocket;
    private final HttpServer http;

    public Server(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(port, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, port == 0 ? 0 : port + 1), 0);
        http.createContext("/files/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] data = files.get(ex.getRequestURI().getPath().substring("/files/".length()));
                ex.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
                if (data != null)
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(data);
                    }
                ex.close();
            }
        });
        http.createContext("/qr", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] png = qr(ex.getRequestURI().getRawQuery());
                ex.sendResponseHeaders(png == null ? 400 : 200, png == null ? -1 : png.length);
                if (png != null)
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(png);
                    }
                ex.close();
            }
        });
        http.start();
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        Conn c = new Conn(serverSocket.accept());
                        conns.add(c);
                        new Thread(c, "evvato-server-conn").start();
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        }, "evvato-server");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws IOException {
        Server s = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 4560);
        System.out.println("Evvato server stand-in on " + s.getAddress());
    }

    public String getAddress() {
        return "localhost:" + serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        for (Conn c : conns)
            c.close();
        http.stop(0);
    }

    /** The last sign-in code the server "texted" or "read out" to this phone. */
    public String getCode(String phone) {
        return lastCodes.get(phone);
    }

    /** Every command the server has received, in order. */
    public List<JSONObject> getReceived() {
        return received;
    }

    /** Live connections signed in as the user with this phone. */
    public int countSessions(String phone) {
        int n = 0;
        for (Conn c : conns)
            if (c.user() != null && phone.equals(c.user().phone))
                n++;
        return n;
    }

    public synchronized String getUserId(String phone) {
        User u = usersByPhone.get(phone);
        return u == null ? null : u.id;
    }

    /** Registers a user, as if they had signed in on their own phone; returns the id. */
    public synchronized String addUser(String phone, String name) {
        User u = userByPhone(phone);
        u.name = name;
        return u.id;
    }

    public synchronized String getUserName(String phone) {
        User u = usersByPhone.get(phone);
        return u == null ? null : u.name;
    }

    public synchronized String getUserPhoto(String phone) {
        User u = usersByPhone.get(phone);
        return u == null ? null : u.photo;
    }

    /** Makes a company with operators (users by phone); returns its id. Its operators get it in their contacts. */
    public synchronized String addCompany(String phone, String name, String... operatorPhones) throws JSONException {
        User u = userByPhone(phone);
        u.name = name;
        u.isCompany = true;
        Company comp = new Company();
        comp.form = new JSONObject().put("type", "vertical").put("items", new JSONArray()
                .put(new JSONObject().put("type", "text").put("text", name))
                .put(new JSONObject().put("type", "input").put("name", "question").put("hint", "Your question"))
                .put(new JSONObject().put("type", "button").put("title", "Send").put("submit", true)));
        for (String op : operatorPhones) {
            comp.operators.add(userByPhone(op).id);
            userByPhone(op).contacts.put(u.id, "");
        }
        companies.put(u.id, comp);
        return u.id;
    }

    /** The balance of the user's account with the robot, e.g. "1000.00". */
    public synchronized String getBalance(String phone) {
        return Robot.money(robot.balance(userByPhone(phone)));
    }

    /** The QR image address as the app's qr_address takes it: a format of width, height, text and "L|0". */
    public String getQrAddress() {
        return "http://localhost:" + http.getAddress().getPort() + "/qr?cht=qr&chs=%sx%s&chl=%s&chld=%s";
    }

    /** A QR code as PNG from a Google-Chart-like query (chs=WxH, chl=text, chld=level|margin), or null. */
    static byte[] qr(String query) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String kv : query == null ? new String[0] : query.split("&"))
            q.put(kv.split("=", 2)[0], URLDecoder.decode(kv.contains("=") ? kv.split("=", 2)[1] : "", StandardCharsets.UTF_8));
        try {
            String[] size = q.getOrDefault("chs", "200x200").split("x"), ld = q.getOrDefault("chld", "L|4").split("\\|");
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(ld[0]));
            hints.put(EncodeHintType.MARGIN, ld.length > 1 ? Integer.parseInt(ld[1]) : 4);
            BitMatrix m = new QRCodeWriter().encode(q.get("chl"), BarcodeFormat.QR_CODE, Integer.parseInt(size[0]),
                    Integer.parseInt(size[1]), hints);
            BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    img.setRGB(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (WriterException | IOException | RuntimeException e) {
            log("qr: " + e);
            return null;
        }
    }

    /** Adds an output paying satoshis to the bitcoin address, as a coinbase would; returns the transaction id. */
    public String giveCoins(String address, long satoshis) {
        return ledger.give(address, satoshis);
    }

    String getFileUrl(String name) {
        return "http://localhost:" + http.getAddress().getPort() + "/files/" + name;
    }

    String saveFile(byte[] data, String ext) {
        String name = UUID.randomUUID() + "." + (ext == null || ext.isEmpty() ? "bin" : ext);
        files.put(name, data);
        return getFileUrl(name);
    }

    static void log(String s) {
        System.out.println("[server] " + s);
    }

    User userByPhone(String phone) {
        User u = usersByPhone.get(phone);
        if (u == null) {
            u = new User();
            u.id = UUID.randomUUID().toString();
            u.phone = phone;
            usersByPhone.put(phone, u);
            usersById.put(u.id, u);
        }
        return u;
    }

    /** The chat a user means by this id: "user+" and a user id for the p2p chat with them, made on first use. */
    Chat chatFor(User me, String chatId) {
        if (!chatId.startsWith("user+"))
            return chats.get(chatId);
        User other = usersById.get(chatId.substring("user+".length()));
        if (other == null)
            return null;
        String key = me.id.compareTo(other.id) < 0 ? me.id + "|" + other.id : other.id + "|" + me.id;
        Chat c = chats.get(key);
        if (c == null) {
            c = new Chat();
            c.id = key;
            c.p2p = true;
            if (other.isCompany) // a company chat lists its company first (the app takes its first member as the other side)
                c.members.put(other.id, "company");
            c.members.put(me.id, me.isCompany ? "company" : "user");
            c.members.put(other.id, other.isCompany ? "company" : "user");
            if (companies.containsKey(other.id)) {
                c.type = "oper";
                c.companyId = other.id;
                for (String op : companies.get(other.id).operators)
                    c.members.putIfAbsent(op, "operator");
            }
            chats.put(key, c);
        }
        return c;
    }

    String chatIdFor(Chat c, User viewer) {
        if (!c.p2p || "operator".equals(c.members.get(viewer.id)))
            return c.id;
        for (String uid : c.members.keySet())
            if (!uid.equals(viewer.id))
                return "user+" + uid;
        return c.id;
    }

    JSONObject msgFor(Chat c, JSONObject m, User viewer) throws JSONException {
        return new JSONObject(m.toString()).put("chatId", chatIdFor(c, viewer));
    }

    int unread(Chat c, User viewer) {
        Long read = c.read.get(viewer.id);
        int n = 0;
        for (JSONObject m : c.messages)
            if (!viewer.id.equals(m.optString("from")) && m.optLong("packetId") > (read == null ? 0 : read))
                n++;
        return n;
    }

    JSONObject dialogFor(Chat c, User viewer) throws JSONException {
        JSONObject d = new JSONObject().put("chatId", chatIdFor(c, viewer)).put("isP2p", c.p2p).put("type", c.type)
                .put("companyId", c.companyId).put("key", c.key).put("unread", unread(c, viewer));
        String name = c.name, icon = c.icon;
        boolean company = false;
        JSONArray members = new JSONArray();
        for (Map.Entry<String, String> e : c.members.entrySet()) {
            User u = usersById.get(e.getKey());
            String shown = u == null ? "" : userJson(viewer, u).optString("name");
            members.put(new JSONObject().put("role", e.getValue()).put("userId", e.getKey()).put("name", shown));
            if (c.p2p && u != null && u != viewer && (c.companyId.isEmpty() || u.id.equals(c.companyId))) {
                name = shown;
                icon = u.photo;
                company = u.isCompany;
            }
        }
        JSONObject last = c.messages.isEmpty() ? null : c.messages.get(c.messages.size() - 1);
        if (last != null && last.optLong("packetId") <= cleared(c, viewer))
            last = null;
        JSONObject opts = c.options.containsKey(viewer.id) ? c.options.get(viewer.id) : new JSONObject();
        d.put("favorite", opts.optBoolean("favorite")).put("block", opts.optBoolean("block")).put("mute", opts.optBoolean("mute"));
        return d.put("name", name).put("icon", icon).put("description", c.description).put("isCompany", company)
                .put("members", members).put("lastTime", last == null ? 0 : last.optLong("created"))
                .put("lastMessage", last == null ? "" : last.optJSONObject("model").optString("text"));
    }

    /** Live connections of a user. */
    List<Conn> connsOf(String userId) {
        List<Conn> list = new ArrayList<>();
        for (Conn c : conns)
            if (c.user() != null && c.user().id.equals(userId))
                list.add(c);
        return list;
    }

    /** Stores a message from a member (server id, time, sender) and hands it to the other members online. */
    JSONObject post(Chat c, User from, JSONObject msg) throws JSONException {
        JSONObject m = new JSONObject(msg.toString());
        m.remove("id");
        JSONObject model = m.optJSONObject("model") == null ? new JSONObject() : m.optJSONObject("model");
        m.put("packetId", String.valueOf(++seq)).put("created", lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1)).put("from", from.id)
                .put("model", model.put("fromName", from.name).put("fromPhoto", from.photo));
        c.messages.add(m);
        c.read.put(from.id, seq);
        for (String uid : c.members.keySet())
            if (!uid.equals(from.id))
                for (Conn other : connsOf(uid))
                    other.send(cmd("msg").put("msg", msgFor(c, m, other.user())));
        return m;
    }

    /** The phone among a user's contact items {type, value} as the app sends them. */
    static String phoneOf(JSONObject chatUser) {
        JSONArray items = chatUser.optJSONArray("contactItemList");
        for (int i = 0; items != null && i < items.length(); i++)
            if ("phone".equals(items.optJSONObject(i).optString("type")))
                return normalizePhone(items.optJSONObject(i).optString("value"));
        return "";
    }

    static String normalizePhone(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? "" : "+" + digits;
    }

    static JSONObject cmd(String name) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("cmd", name);
        return jo;
    }

    JSONObject userJson(User viewer, User u) throws JSONException {
        JSONObject jo = new JSONObject();
        String given = viewer == null ? null : viewer.contacts.get(u.id);
        jo.put("userId", u.id);
        jo.put("name", given != null && !given.isEmpty() ? given : u.name.isEmpty() ? u.phone : u.name);
        jo.put("phone", u.phone);
        jo.put("photo", u.photo);
        jo.put("msgKey", u.msgKey);
        jo.put("btcAddr", u.payKey);
        jo.put("isCompany", u.isCompany);
        jo.put("isOwn", given != null);
        return jo;
    }

    JSONObject self(User u) throws JSONException {
        JSONArray contacts = new JSONArray();
        contacts.put(new JSONObject().put("type", "phone").put("value", u.phone));
        return cmd("GetMySelfResponse").put("name", u.name).put("photo", u.photo)
                .put("description", u.description).put("contacts", contacts);
    }

    void handle(Conn c, String cmd, JSONObject req) throws JSONException {
        received.add(req);
        User me = c.user();
        if ("hello".equals(cmd)) {
            c.token = sessions.containsKey(req.optString("token")) ? req.optString("token") : null;
            c.device = req.optString("device");
            c.send(cmd("hello").put("auth", c.token != null).put("userId", c.user() == null ? "" : c.user().id));
            if (c.token != null)
                online(c);
        } else if ("AuthStepRequest".equals(cmd)) {
            authStep(c, req.optString("action"), req.optString("value"), req.optString("procId"));
        } else if (me == null) {
            log("not signed in: " + cmd);
        } else if ("StorageSetRequest".equals(cmd)) {
            me.storage = req.optString("data");
        } else if ("StorageGetRequest".equals(cmd)) {
            c.send(cmd("StorageGetResponse").put("respOk", true).put("data", me.storage));
        } else if ("GetMySelfRequest".equals(cmd)) {
            c.send(self(me));
        } else if ("SetMySelfRequest".equals(cmd)) {
            if (req.has("name"))
                me.name = req.optString("name");
            if (req.has("description"))
                me.description = req.optString("description");
            if (req.has("msgKey"))
                me.msgKey = req.optString("msgKey");
            if (req.has("payKey"))
                me.payKey = req.optString("payKey");
            if (req.optBoolean("photoRemoved"))
                me.photo = "";
            else if (req.has("photo"))
                me.photo = saveFile(Base64.getDecoder().decode(req.optString("photo")), req.optString("photoType"));
            c.send(self(me));
        } else if ("SyncDialogsRequest".equals(cmd)) {
            JSONArray dialogs = new JSONArray();
            for (Chat chat : chats.values())
                if (chat.members.containsKey(me.id))
                    dialogs.put(dialogFor(chat, me));
            c.send(cmd("SyncDialogsResponse").put("dialogs", dialogs));
        } else if ("ChatInfoRequest".equals(cmd)) {
            Chat chat = chatFor(me, req.optString("chatId"));
            if (chat != null && chat.members.containsKey(me.id))
                c.send(cmd("ChatInfo").put("dialog", dialogFor(chat, me)));
        } else if ("MsgSendRequest".equals(cmd)) {
            JSONObject msg = req.getJSONObject("msg");
            Chat chat = chatFor(me, msg.optString("chatId"));
            if (chat != null && chat.members.containsKey(me.id))
                ack(c, chat, me, msg);
        } else if ("SetActiveChatRequest".equals(cmd)) {
            c.activeChat = req.optString("chatId");
        } else if ("SyncContactsRequest".equals(cmd)) {
            syncContacts(c, me, req.optJSONArray("book"));
        } else if ("FindCtByPhoneRequest".equals(cmd)) {
            JSONArray users = new JSONArray();
            User u = usersByPhone.get(normalizePhone(req.optString("phone")));
            if (u != null && u != me)
                users.put(userJson(me, u));
            c.send(cmd("FindCtByPhoneResponse").put("users", users));
        } else if ("GlobalSearchRequestEvent".equals(cmd)) {
            String text = req.optString("requestString").toLowerCase();
            JSONArray users = new JSONArray();
            for (User u : usersById.values())
                if (u != me && (u.name.toLowerCase().contains(text) || u.phone.contains(text)))
                    users.put(userJson(me, u));
            c.send(cmd("GlobalSearchResponse").put("users", users));
        } else if ("GetUserInfoRequest".equals(cmd)) {
            User u = usersById.get(req.optString("userId"));
            if (u != null)
                c.send(cmd("SetContact").put("user", userJson(me, u)).put("added", false));
        } else if ("ChangeContactRequest".equals(cmd)) {
            JSONObject cu = req.optJSONObject("chatUser");
            String uid = cu != null && !cu.optString("userId").isEmpty() ? cu.optString("userId") : req.optString("userId");
            User u = usersById.get(uid);
            if (u != null && u != me)
                addContact(c, me, u, cu != null ? cu.optString("name") : null);
            else if (u == null && cu != null) // a person who is not registered comes back as he is, with no userId
                c.send(cmd("SetContact").put("user", new JSONObject().put("userId", "").put("name", cu.optString("name"))
                        .put("phone", phoneOf(cu))).put("added", false));
        } else if ("AddToContactsRequest".equals(cmd)) {
            JSONArray users = req.optJSONArray("users");
            for (int i = 0; users != null && i < users.length(); i++) {
                User u = usersById.get(users.getJSONObject(i).optString("userId"));
                if (u != null && u != me)
                    addContact(c, me, u, null);
            }
        } else if ("RemoveContactRequest".equals(cmd)) {
            JSONObject cu = req.optJSONObject("chatUser");
            if (cu != null)
                me.contacts.remove(cu.optString("userId"));
            c.send(cmd("RemoveContact"));
        } else if ("SendLocaleRequest".equals(cmd)) {
            me.locale = req.optString("locale");
        } else if ("SendGAuthTokenRequest".equals(cmd)) {
            me.gAuthToken = req.optString("token");
        } else if ("DisableDevicesRequest".equals(cmd)) {
            for (Map.Entry<String, String> s : new ArrayList<>(sessions.entrySet()))
                if (s.getValue().equals(me.id) && !s.getKey().equals(c.token))
                    sessions.remove(s.getKey());
            for (Conn other : conns)
                if (other != c && other.token != null && !sessions.containsKey(other.token))
                    other.close();
        } else if ("SendFormRequest".equals(cmd) || "ShopRequest".equals(cmd)) {
            Chat chat = chatFor(me, req.optString("chatId"));
            JSONObject model = req.optJSONObject("model");
            if (chat == null || !chat.members.containsKey(me.id))
                log("no chat " + req.optString("chatId"));
            else if (chat.members.containsKey(Robot.ID))
                robot.form(me, "ShopRequest".equals(cmd) ? Robot.SHOP : req.optString("className"), model);
            else if (model != null)
                post(chat, me, new JSONObject().put("class", req.optString("className")).put("model", model)
                        .put("procId", req.optString("procId")).put("view", companies.containsKey(chat.companyId)
                                ? filled(companies.get(chat.companyId).form, model) : new JSONObject()));
        } else if ("CallCompanyRequest".equals(cmd)) {
            Company comp = companies.get(req.optString("compUserId"));
            Chat chat = chatFor(me, "user+" + req.optString("compUserId"));
            if (comp != null && chat != null)
                c.send(cmd("CallCompanyResponse").put("companyId", req.optString("compUserId")).put("msg", new JSONObject()
                        .put("chatId", chatIdFor(chat, me)).put("class", "contact.contact." + req.optString("compUserId"))
                        .put("from", req.optString("compUserId")).put("created", System.currentTimeMillis())
                        .put("model", new JSONObject()).put("view", comp.form)));
        } else if ("GetCompanyOperatorsRequest".equals(cmd)) {
            Company comp = companies.get(req.optString("compId"));
            JSONArray operators = new JSONArray();
            for (String op : comp == null ? new ArrayList<String>() : comp.operators)
                if (!op.equals(me.id))
                    operators.put(userJson(me, usersById.get(op)));
            c.send(cmd("GetCompanyOperatorsResponse").put("operators", operators));
        } else if ("GetCompanySnippetsRequest".equals(cmd) || "GetThemeRequest".equals(cmd)) {
            Company comp = companies.get(req.optString("companyId"));
            boolean snippets = "GetCompanySnippetsRequest".equals(cmd);
            c.send(cmd(cmd.replace("Request", "Response")).put(snippets ? "snippets" : "themes",
                    comp == null ? new JSONArray() : snippets ? comp.snippets : comp.themes));
        } else if ("GetOperatorCompanyInfo".equals(cmd)) {
            String id = req.optJSONObject("model") == null ? "" : req.optJSONObject("model").optString("companyId");
            if (companies.containsKey(id) && companies.get(id).operators.contains(me.id))
                c.send(cmd("SetContact").put("user", userJson(me, usersById.get(id))).put("added", false));
        } else if ("CompanyStatusSetRequest".equals(cmd)) {
            Company comp = companies.get(req.optString("compId"));
            if (comp != null && comp.operators.contains(me.id))
                comp.online.put(me.id, req.optBoolean("online"));
        } else if ("SendQRRequest".equals(cmd)) {
            String code = req.optString("qr");
            User u = usersById.containsKey(code) ? usersById.get(code) : usersByPhone.get(normalizePhone(code));
            Chat chat = u == null || u == me ? null : chatFor(me, "user+" + u.id);
            if (chat != null) {
                JSONObject m = msgFor(chat, post(chat, me, new JSONObject().put("class", "text").put("model",
                        new JSONObject().put("text", "Chat opened by QR code").put("actionUser", me.id))), me);
                m.getJSONObject("model").put("forceOpen", true);
                c.send(cmd("msg").put("msg", m));
            }
        } else if ("BtcBalanceRequest".equals(cmd) || "BtcOutsRequest".equals(cmd) || "BtcPublishTxRequest".equals(cmd)) {
            JSONObject resp = cmd(cmd.replace("Request", "Response")).put("reqId", req.opt("reqId"));
            try {
                if ("BtcBalanceRequest".equals(cmd))
                    ledger.balance(req.optString("xPub"), resp);
                else if ("BtcOutsRequest".equals(cmd))
                    ledger.outs(req.optString("xPub"), resp);
                else
                    resp.put("txId", ledger.publish(req.optString("b58tx")));
            } catch (RuntimeException e) {
                resp.put("error", String.valueOf(e.getMessage()));
            }
            c.send(resp);
        } else if (chats(c, me, cmd, req)) {
            // answered there
        } else {
            log("unknown command: " + cmd);
        }
    }

    /** A form's view with the data's values in its inputs, inputs and buttons disabled (as the app's disableView). */
    static JSONObject filled(JSONObject view, JSONObject data) throws JSONException {
        JSONObject v = new JSONObject(view.toString());
        String type = v.optString("type");
        if ("input".equals(type))
            v.put("value", data.optString(v.optString("name"), v.optString("value")));
        if ("input".equals(type) || "button".equals(type))
            v.put("disabled", true);
        JSONArray items = v.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++)
            items.put(i, filled(items.getJSONObject(i), data));
        return v;
    }

    long cleared(Chat c, User viewer) {
        Long n = c.cleared.get(viewer.id);
        return n == null ? 0 : n;
    }

    /** Sends a command about a chat to a member's live connections, with the chat id as each of them sees it. */
    void push(Chat c, String userId, JSONObject jo) throws JSONException {
        for (Conn conn : connsOf(userId))
            conn.send(new JSONObject(jo.toString()).put("chatId", chatIdFor(c, conn.user())));
    }

    /**
     * A new chat key for each member in the pool, as a keyChat message {encrKey, senderKey}: encrKey is the key
     * (hex) AES-GCM encrypted (iv first, base64) under SHA-256 of the x of ECDH(member's msgKey, a new key of
     * the server), senderKey that new key's public half in hex.
     */
    void sendChatKey(Chat chat, User from, JSONObject keyPool) throws JSONException {
        byte[] key = new byte[32];
        random.nextBytes(key);
        ECKey sender = new ECKey();
        for (Iterator<String> it = keyPool == null ? new JSONObject().keys() : keyPool.keys(); it.hasNext(); ) {
            String uid = it.next();
            if (!chat.members.containsKey(uid))
                continue;
            try {
                String msgKey = keyPool.getString(uid);
                ECKey pub = ECKey.fromPublicOnly(msgKey.startsWith("xpub")
                        ? DeterministicKey.deserializeB58(msgKey, MainNetParams.get()).getPubKey() : Utils.HEX.decode(msgKey));
                byte[] secret = pub.getPubKeyPoint().multiply(sender.getPrivKey()).normalize().getXCoord().getEncoded();
                byte[] iv = new byte[12];
                random.nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES"),
                        new GCMParameterSpec(128, iv));
                byte[] enc = cipher.doFinal(Utils.HEX.encode(key).getBytes(StandardCharsets.UTF_8));
                byte[] sealed = new byte[iv.length + enc.length];
                System.arraycopy(iv, 0, sealed, 0, iv.length);
                System.arraycopy(enc, 0, sealed, iv.length, enc.length);
                JSONObject m = new JSONObject().put("packetId", String.valueOf(++seq)).put("class", "keyChat")
                        .put("created", lastCreated = Math.max(System.currentTimeMillis(), lastCreated + 1)).put("from", from.id)
                        .put("model", new JSONObject().put("encrKey", Base64.getEncoder().encodeToString(sealed))
                                .put("senderKey", sender.getPublicKeyAsHex()));
                for (Conn other : connsOf(uid))
                    other.send(cmd("msg").put("msg", msgFor(chat, m, other.user())));
            } catch (Exception e) {
                log("no chat key for " + uid + ": " + e);
            }
        }
    }

    /** Posts a message of a member, acknowledges it, and tells the sender when another member's connection got it. */
    void ack(Conn c, Chat chat, User me, JSONObject msg) throws JSONException {
        JSONObject m = post(chat, me, msg);
        c.send(cmd("MsgAck").put("id", msg.optString("id")).put("msg", msgFor(chat, m, me)));
        for (String uid : chat.members.keySet())
            if (!uid.equals(me.id) && !connsOf(uid).isEmpty()) {
                push(chat, me.id, cmd("ChangeDialogStatus").put("status", 2));
                break;
            }
    }

    /** A connection signed in: the first one of its user tells their watchers; it learns who of its contacts is online. */
    void online(Conn c) throws JSONException {
        User me = c.user();
        if (connsOf(me.id).size() == 1)
            presence(me, true);
        for (String uid : me.contacts.keySet())
            if (!connsOf(uid).isEmpty())
                c.send(cmd("CheckUserStatusInContactsResponse").put("uid", uid).put("status", true));
    }

    /** Tells the users who have this user in contacts that they came online or went offline. */
    void presence(User u, boolean status) {
        try {
            for (Conn other : conns)
                if (other.user() != null && other.user().contacts.containsKey(u.id))
                    other.send(cmd("CheckUserStatusInContactsResponse").put("uid", u.id).put("status", status));
        } catch (JSONException e) {
            log("presence: " + e);
        }
    }

    /** Sends each member the chat as they see it. */
    void chatInfo(Chat chat) throws JSONException {
        for (String uid : chat.members.keySet())
            for (Conn conn : connsOf(uid))
                conn.send(cmd("ChatInfo").put("dialog", dialogFor(chat, conn.user())));
    }

    JSONObject findMsg(Chat chat, String packetId) {
        for (JSONObject m : chat.messages)
            if (m.optString("packetId").equals(packetId))
                return m;
        return null;
    }

    /** The commands about chats, their members and messages; false when the command is none of them. */
    boolean chats(Conn c, User me, String cmd, JSONObject req) throws JSONException {
        String chatId = req.optString("chatId", req.optString("chat"));
        JSONObject msg = req.optJSONObject("msg");
        Chat chat = chatFor(me, msg != null ? msg.optString("chatId") : chatId);
        if (chat != null && !chat.members.containsKey(me.id))
            chat = null;
        if ("MsgEditRequest".equals(cmd)) {
            JSONObject m = chat == null ? null : findMsg(chat, msg.optString("packetId"));
            boolean ok = m != null && me.id.equals(m.optString("from"));
            if (ok) {
                JSONObject model = msg.optJSONObject("model");
                if (model == null || model.length() == 0) {
                    chat.messages.remove(m);
                    m.put("model", new JSONObject());
                } else {
                    m.put("model", model.put("fromName", me.name).put("fromPhoto", me.photo));
                }
                for (String uid : chat.members.keySet())
                    if (!uid.equals(me.id))
                        for (Conn other : connsOf(uid))
                            other.send(cmd("msgEdit").put("msg", msgFor(chat, m, other.user())));
            }
            c.send(cmd("MsgEditResponse").put("ok", ok).put("id", msg.optString("id")).put("msg", ok ? msgFor(chat, m, me) : msg));
        } else if ("GetHistoryRequest".equals(cmd)) {
            if (chat == null)
                return true;
            long both = req.optString("bothPacketId").isEmpty() ? Long.MAX_VALUE : Long.parseLong(req.optString("bothPacketId"));
            long top = Math.max(cleared(chat, me), req.optString("topPacketId").isEmpty() ? 0 : Long.parseLong(req.optString("topPacketId")));
            List<JSONObject> range = new ArrayList<>();
            for (JSONObject m : chat.messages)
                if (m.optLong("packetId") > top && m.optLong("packetId") < both)
                    range.add(m);
            JSONArray msgs = new JSONArray();
            int from = Math.max(0, range.size() - 20);
            for (int i = from; i < range.size(); i++)
                msgs.put(msgFor(chat, range.get(i), me).put("uphole", i == from && from > 0));
            c.send(cmd("History").put("chatId", chatIdFor(chat, me)).put("bothPacketId", req.optString("bothPacketId"))
                    .put("msgs", msgs));
        } else if ("SetChatReadRequest".equals(cmd)) {
            long last = chat == null || chat.messages.isEmpty() ? 0 : chat.messages.get(chat.messages.size() - 1).optLong("packetId");
            Long read = chat == null ? null : chat.read.get(me.id);
            if (last > (read == null ? 0 : read)) {
                chat.read.put(me.id, last);
                if (req.optBoolean("status", true))
                    for (String uid : chat.members.keySet())
                        if (!uid.equals(me.id))
                            push(chat, uid, cmd("ChangeDialogStatus").put("status", 4));
            }
        } else if ("UserTypingMsgRequest".equals(cmd)) {
            for (String uid : chat == null ? new ArrayList<String>() : chat.members.keySet())
                if (!uid.equals(me.id))
                    push(chat, uid, cmd("UserTypingMsgReceive").put("userId", me.id).put("text", req.optString("text")));
        } else if ("UploadFileRequest".equals(cmd)) {
            JSONObject resp = cmd("UploadFileResponse").put("reqId", req.opt("reqId"));
            if (req.optString("data").isEmpty())
                c.send(resp.put("error", "no data"));
            else
                c.send(resp.put("url", saveFile(Base64.getDecoder().decode(req.optString("data")), req.optString("ext"))));
        } else if ("Add2ChatRequest".equals(cmd)) {
            List<String> ids = new ArrayList<>();
            JSONArray arr = req.optJSONArray("ids");
            for (int i = 0; arr != null && i < arr.length(); i++)
                if (usersById.containsKey(arr.optString(i)) && !arr.optString(i).equals(me.id))
                    ids.add(arr.optString(i));
            if (ids.isEmpty() || (chat == null && !chatId.isEmpty())) {
                c.send(cmd("Add2ChatResponse").put("chatId", JSONObject.NULL));
                return true;
            }
            if (chat == null || (chat.p2p && !"operator".equals(chat.members.get(me.id)))) {
                chat = new Chat();
                chat.id = "group+" + UUID.randomUUID();
                chat.members.put(me.id, "user");
                chats.put(chat.id, chat);
            }
            for (String uid : ids)
                if (!chat.members.containsKey(uid))
                    chat.members.put(uid, usersById.get(uid).isCompany ? "company" : "user");
            chatInfo(chat);
            c.send(cmd("Add2ChatResponse").put("chatId", chat.id).put("userIds", new JSONArray(chat.members.keySet()))
                    .put("name", chat.name));
        } else if ("ChatCtRemoveRequest".equals(cmd) || "LeaveChatRequest".equals(cmd)) {
            if (chat == null || chat.p2p)
                return true;
            JSONArray ids = "LeaveChatRequest".equals(cmd) ? new JSONArray().put(me.id) : req.optJSONArray("ids");
            for (int i = 0; ids != null && i < ids.length(); i++)
                if (chat.members.remove(ids.optString(i)) != null)
                    push(chat, ids.optString(i), cmd("DelDialog"));
            chatInfo(chat);
        } else if ("ChatSetOptionsRequest".equals(cmd)) {
            if (chat != null)
                chat.options.put(me.id, new JSONObject().put("favorite", req.optBoolean("favorite"))
                        .put("block", req.optBoolean("block")).put("mute", req.optBoolean("mute")));
        } else if ("SetChatProfileRequest".equals(cmd)) {
            if (chat == null || chat.p2p)
                return true;
            chat.name = req.optString("name");
            chat.description = req.optString("description");
            if (!req.optString("icon").isEmpty())
                chat.icon = saveFile(Base64.getDecoder().decode(req.optString("icon")), req.optString("iconType"));
            chatInfo(chat);
        } else if ("ChangeChatInfoRequest".equals(cmd)) {
            if (chat != null)
                c.send(cmd("ChatInfo").put("dialog", dialogFor(chat, me)));
        } else if ("EncryptGroupRequest".equals(cmd)) {
            if (chat != null && req.optBoolean("enabled"))
                sendChatKey(chat, me, req.optJSONObject("keyPool"));
            for (String uid : chat == null ? new ArrayList<String>() : chat.members.keySet())
                push(chat, uid, cmd("ChangeChatEncryptionStatus").put("enabled", req.optBoolean("enabled")));
        } else if ("ClearHistoryRequest".equals(cmd)) {
            JSONArray dialogs = new JSONArray();
            for (Chat each : chats.values())
                if (each.members.containsKey(me.id)) {
                    each.cleared.put(me.id, seq);
                    each.read.put(me.id, seq);
                    dialogs.put(dialogFor(each, me));
                }
            c.send(cmd("SyncDialogsResponse").put("dialogs", dialogs));
        } else {
            return false;
        }
        return true;
    }

    void addContact(Conn c, User me, User u, String name) throws JSONException {
        boolean added = !me.contacts.containsKey(u.id);
        me.contacts.put(u.id, name == null || name.isEmpty() ? (added ? "" : me.contacts.get(u.id)) : name);
        c.send(cmd("SetContact").put("user", userJson(me, u)).put("added", added));
    }

    void syncContacts(Conn c, User me, JSONArray book) throws JSONException {
        JSONArray users = new JSONArray();
        List<String> listed = new ArrayList<>();
        for (int i = 0; book != null && i < book.length(); i++) {
            JSONObject entry = book.getJSONObject(i);
            String phone = normalizePhone(entry.optString("phone"));
            User u = usersByPhone.get(phone);
            JSONObject jo;
            if (u != null && u != me) {
                if (!me.contacts.containsKey(u.id) || me.contacts.get(u.id).isEmpty())
                    me.contacts.put(u.id, entry.optString("name"));
                jo = userJson(me, u);
                listed.add(u.id);
            } else if (u == null) {
                jo = new JSONObject().put("userId", "").put("name", entry.optString("name")).put("phone", phone)
                        .put("isOwn", true);
            } else {
                continue;
            }
            users.put(jo.put("clientRef", entry.optString("clientRef")));
        }
        for (String uid : me.contacts.keySet())
            if (!listed.contains(uid) && usersById.containsKey(uid))
                users.put(userJson(me, usersById.get(uid)));
        c.send(cmd("SyncContactsResponse").put("users", users));
    }

    void authStep(Conn c, String action, String value, String procId) throws JSONException {
        Proc proc = procs.get(procId);
        if ("phone".equals(action)) {
            String phone = normalizePhone(value);
            if (!phone.matches("^\\+[1-9]\\d{9,14}$")) {
                c.send(authResponse("phone", "bad_phone", "", 0));
                return;
            }
            proc = new Proc();
            proc.phone = phone;
            proc.code = String.format("%04d", random.nextInt(10000));
            procId = UUID.randomUUID().toString();
            procs.put(procId, proc);
            lastCodes.put(phone, proc.code);
            log("SMS to " + phone + ": " + SMS_TEXT + proc.code);
            User u = usersByPhone.get(phone);
            for (Conn other : conns)
                if (other != c && u != null && other.user() == u) {
                    c.send(authResponse("confirm", null, procId, 0).put("devName", other.device));
                    return;
                }
            c.send(authResponse("otp", null, procId, 30));
        } else if (proc == null) {
            c.send(authResponse("phone", "break".equals(action) ? null : "otp_expired", "", 0));
        } else if ("otp".equals(action)) {
            if (!proc.code.equals(value)) {
                if (++proc.attempts >= 3) {
                    procs.remove(procId);
                    c.send(authResponse("phone", "too_many_attempts", "", 0));
                } else {
                    c.send(authResponse("otp", "wrong_otp", procId, 30));
                }
                return;
            }
            procs.remove(procId);
            User u = userByPhone(proc.phone);
            c.token = UUID.randomUUID().toString();
            sessions.put(c.token, u.id);
            c.send(authResponse("success", null, procId, 0).put("token", c.token).put("userId", u.id));
            online(c);
        } else if ("ivr".equals(action)) {
            log("Call to " + proc.phone + ": " + SMS_TEXT + proc.code);
            c.send(authResponse("ivr", null, procId, 20));
        } else {
            procs.remove(procId);
            c.send(authResponse("phone", null, "", 0));
        }
    }

    static JSONObject authResponse(String step, String error, String procId, long wait) throws JSONException {
        return cmd("AuthStepResponse").put("step", step).put("error", error == null ? "" : error)
                .put("procId", procId).put("wait", wait);
    }
}
