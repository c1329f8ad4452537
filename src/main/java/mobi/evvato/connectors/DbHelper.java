/*
 * Keeps the app's local SQLite store of contacts, dialogs, chat members, messages, company forms
 * and notarizations, and maps between its rows and the model objects. Callers share one lazily
 * built instance from getInstance. onCreate and onUpgrade build or migrate the schema, and every
 * upgrade from before version 28 ends in a full drop and rebuild. Most write paths upsert: they
 * update, then insert when no row matched. They also keep each dialog's last-message preview,
 * time, status and unread count in step with the newest stored message. The private cursor readers
 * (cuFromCursor, fmFromCursor, dFromCursor and others) pair with the ContentValues builders, so a
 * column added on one side usually needs the other side too.
 */
package mobi.evvato.connectors;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.evvato.App;
import mobi.evvato.Bus;
import mobi.evvato.R;
import mobi.evvato.events.ChatInfoRequest;
import mobi.evvato.model.ChatMember;
import mobi.evvato.model.ChatUser;
import mobi.evvato.model.Contact;
import mobi.evvato.model.Dialog;
import mobi.evvato.model.FMessage;
import mobi.evvato.model.Notarization;
import mobi.evvato.model.UserHolder;
import mobi.evvato.tool.LWallet;
import mobi.evvato.tool.Notificator;
import mobi.evvato.tool.SyncHelper;
import mobi.evvato.tool.TimeMeter;
import mobi.evvato.tool.Tool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because it extends SQLiteOpenHelper, the database file opens lazily on the first
 * getReadableDatabase or getWritableDatabase call, and onCreate or onUpgrade run at that moment,
 * before the caller's query.
 */
public class DbHelper extends SQLiteOpenHelper {
    private final boolean DEBUG = true;
    private final SynchronizedSharedPreferences sPref;
    /**
     * Shared helper created by the first getInstance call. Every caller then goes through the same
     * object and so the same open database connection, which lets nested helper calls join a
     * transaction opened by an outer method.
     */
    private static DbHelper instance;
    /**
     * Context passed at construction (the App instance when built through getInstance). It is used
     * for string resources and to build the own user's ChatUser in findChatUserById.
     */
    private Context ctx;

    /**
     * Private, so instances come only from getInstance. The version 28 passed to the superclass is
     * what onUpgrade compares against; raising it makes existing installs run the matching upgrade
     * blocks on next open.
     */
    private DbHelper(Context context) {
        super(context, "db.sqlite3", null, 28);

        this.ctx = context;
        // The preferences wrapper is created and initialised together with the helper, so it
        // exists as soon as the singleton does.
        sPref = SynchronizedSharedPreferences.create(context).init();
    }

    /**
     * Builds the helper on first use with the application object as context, so the helper is not
     * tied to any activity's lifetime.
     */
    public static DbHelper getInstance() {
        if (instance == null)
            instance = new DbHelper(App.getInstance());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        App.log(">>> DbHelper", "onCreate");
        init(db);
    }

    /**
     * Creates the version 28 schema in one pass: seven tables plus their indexes. It is also
     * reused by resetBase, so anything added here reaches existing installs through the final
     * upgrade step as well as new ones.
     */
    private void init(SQLiteDatabase db) {
        App.log(">>> DbHelper", "init");
        db.execSQL("CREATE TABLE comp_form (_id INTEGER PRIMARY KEY AUTOINCREMENT, t_user_id TEXT NOT NULL, t_data TEXT ,t_data_view TEXT );");
        // One row per chat, looked up by t_chat. s_status and i_count_unread together drive
        // getCountUnreadMessages, and t_l_msg and l_l_time hold the list preview kept current by
        // setFMessage and setFMessageSent.
        db.execSQL("CREATE TABLE dialog (_id INTEGER PRIMARY KEY AUTOINCREMENT, t_name TEXT, t_chat TEXT NOT NULL, t_icon_url TEXT, t_description TEXT, l_l_time LONG, i_is_p2p INTEGER, i_is_company INTEGER, i_is_favorite INTEGER, i_is_deleted INTEGER, i_disable_notification INTEGER, i_is_blocked INTEGER DEFAULT 0, t_l_msg TEXT, t_type TEXT, t_company_id TEXT, t_chat_key TEXT, t_phone TEXT, s_status SHORT NOT NULL, i_count_unread INTEGER DEFAULT 0);");
        // No key or unique constraint, so repeated inserts for the same user and chat create
        // duplicate rows. updateDialogChatMembers collapses these with GROUP BY t_user_id.
        db.execSQL("CREATE TABLE chat_member (t_role TEXT NOT NULL, t_chat TEXT NOT NULL, t_name TEXT, t_user_id TEXT NOT NULL );");
        db.execSQL("CREATE TABLE notarizes (t_name TEXT NOT NULL, tx_id TEXT NOT NULL, time LONG );");
        // b_visible marks users shown in contact lists. Hidden rows are kept so lookups by id can
        // still resolve names and keys. bl_icon holds the avatar as PNG bytes written by
        // cvFromChatUser.
        db.execSQL("CREATE TABLE chat_user (_id INTEGER PRIMARY KEY AUTOINCREMENT, bar TEXT, l_local_id LONG, server_id TEXT, t_user_id TEXT, t_name TEXT, t_icon_url TEXT, t_description TEXT, t_address TEXT, t_msg_key TEXT, t_pay_key TEXT, t_sip_login TEXT, i_is_online INTEGER DEFAULT 1, i_is_favorite INTEGER DEFAULT 0, i_is_blocked INTEGER DEFAULT 0, t_category TEXT, operator_bar TEXT, user_server_name TEXT, i_is_company INTEGER DEFAULT 0, b_visible INTEGER DEFAULT 1, bl_icon BLOB );");
        // No primary key. Row identity comes from the local _id, the server_id and the id_link,
        // and the methods below try these in different orders.
        db.execSQL("CREATE TABLE form_message (_id TEXT, server_id TEXT , t_view TEXT, t_model TEXT, t_class TEXT, l_created LONG NOT NULL, t_from TEXT, t_from_name TEXT, t_from_icon TEXT, t_chat TEXT, id_link TEXT, id_proc TEXT, t_view_type TEXT, t_msg_pkey TEXT,decrypted INTEGER DEFAULT 1, only_from_operators INTEGER DEFAULT 0, i_encrypted INTEGER DEFAULT 0, i_sent INTEGER DEFAULT 0, up_hole INTEGER DEFAULT 0 );");
        db.execSQL("CREATE TABLE contact_item (i_contact_id INTEGER NOT NULL, t_value TEXT, t_type TEXT );");
        db.execSQL("CREATE INDEX 'idx_id' ON 'chat_user' ('_id' ASC);");
        db.execSQL("CREATE INDEX 'idx_local_id' ON 'chat_user' ('l_local_id' ASC);");
        db.execSQL("CREATE INDEX 'idx_user_id' ON 'chat_user' ('t_user_id' ASC);");
        // Unique over (server_id, t_chat), so the same server id may appear once per chat. A
        // second insert with both values equal fails, and SQLiteDatabase.insert reports that by
        // returning -1. Rows with a NULL server_id do not collide with each other under SQLite
        // rules.
        db.execSQL("CREATE UNIQUE INDEX 'idx_server_id_composit' ON 'form_message' ('server_id' , 't_chat' ASC);");
        db.execSQL("CREATE INDEX 'idx_id_msg' ON 'form_message' ('_id' ASC);");
        db.execSQL("CREATE INDEX 'idx_id_contact' ON 'contact_item' ('i_contact_id' ASC);");
        db.execSQL("CREATE INDEX 'idx_dialog_chat_id' ON 'dialog' ('t_chat' ASC);");
        db.execSQL("CREATE INDEX 'idx_messages_chat_id' ON 'form_message' ('t_chat' ASC);");
        db.execSQL("CREATE INDEX 'idx_company_id' ON 'dialog' ('t_company_id' ASC);");
    }

    /**
     * Drops every table and recreates the schema through init, discarding all local data. It then
     * calls SyncHelper.setCtUnSynced and setDlgUnSynced so that contacts and dialogs are treated
     * as not yet synced.
     */
    private void resetBase(SQLiteDatabase db) {
        db.execSQL("DROP TABLE comp_form");
        db.execSQL("DROP TABLE form_message");
        db.execSQL("DROP TABLE dialog");
        db.execSQL("DROP TABLE chat_member");
        db.execSQL("DROP TABLE notarizes");
        db.execSQL("DROP TABLE chat_user");
        db.execSQL("DROP TABLE contact_item");

        init(db);

        SyncHelper.setCtUnSynced();
        SyncHelper.setDlgUnSynced();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2)
            db.execSQL("ALTER TABLE chat_user ADD COLUMN i_is_blocked INTEGER DEFAULT 0;");
        if (oldVersion < 3) {
            db.execSQL("ALTER TABLE chat_user ADD COLUMN t_msg_key TEXT;");
            db.execSQL("ALTER TABLE chat_user ADD COLUMN t_pay_key TEXT;");
        }
        if (oldVersion < 4) {
            db.execSQL("ALTER TABLE form_message ADD COLUMN i_encrypted INTEGER DEFAULT 0;");
        }
        if (oldVersion < 5) {
            db.execSQL("ALTER TABLE chat_user ADD COLUMN bar TEXT;");
        }
        if (oldVersion < 6) {
            // ALTER TABLE in SQLite cannot change an existing column's constraints. The table is
            // therefore renamed, recreated with server_id as primary key, and refilled row by row
            // from the renamed copy, which is dropped afterwards.
            db.execSQL("ALTER TABLE form_message RENAME TO form_message_temp ;");
            db.execSQL("CREATE TABLE form_message (_id TEXT, server_id TEXT PRIMARY KEY, t_view TEXT, t_model TEXT, t_class TEXT, l_created LONG NOT NULL, t_from TEXT, t_from_name TEXT, t_chat TEXT, id_link TEXT, id_proc TEXT, t_view_type TEXT, i_encrypted INTEGER DEFAULT 0, s_status SHORT NOT NULL );");
            Cursor cursor = db.rawQuery("SELECT * FROM form_message_temp", null);
            // Each old row is parsed with fmFromCursor and written with cvFromMessage. A row that
            // throws is tracked and skipped, so one bad message is lost instead of aborting the
            // upgrade. The update keyed on the link id merges a row into one already copied with
            // that server id.
            while (cursor.moveToNext()) {
                try {
                    FMessage fm = fmFromCursor(cursor);
                    if (db.update("form_message", cvFromMessage(fm), "server_id=?", new String[]{fm.getLinkId()}) == 0)
                        db.insert("form_message", null, cvFromMessage(fm));
                } catch (Exception exception) {
                    App.track(exception);
                }
            }
            cursor.close();
            db.execSQL(" DROP TABLE form_message_temp ;");
        }
        if (oldVersion < 7) {
            db.execSQL("ALTER TABLE dialog ADD COLUMN t_type TEXT;");
            db.execSQL("ALTER TABLE dialog ADD COLUMN t_company_id TEXT;");
        }
        if (oldVersion < 8     ) {
            // Same rebuild again. This time server_id is not the primary key; the unique index on
            // (server_id, t_chat) lets equal server ids exist in different chats.
            db.execSQL("ALTER TABLE form_message RENAME TO form_message_temp ;");
            db.execSQL("CREATE TABLE form_message (_id TEXT, server_id TEXT KEY, t_view TEXT, t_model TEXT, t_class TEXT, l_created LONG NOT NULL, t_from TEXT, t_from_name TEXT, t_chat TEXT, id_link TEXT, id_proc TEXT, t_view_type TEXT, i_encrypted INTEGER DEFAULT 0, s_status SHORT NOT NULL );");
            db.execSQL("CREATE UNIQUE INDEX 'idx_server_id_composit' ON 'form_message' ('server_id' , 't_chat' ASC);");
            Cursor cursor = db.rawQuery("SELECT * FROM form_message_temp", null);
            while (cursor.moveToNext()) {
                try {
                    FMessage fm = fmFromCursor(cursor);
                    if (db.update("form_message", cvFromMessage(fm), "server_id=?", new String[]{fm.getLinkId()}) == 0)
                        db.insert("form_message", null, cvFromMessage(fm));
                } catch (Exception exception) {
                    App.track(exception);
                }
            }
            cursor.close();
            db.execSQL(" DROP TABLE form_message_temp ;");
        }
        if (oldVersion < 9) {
            db.execSQL("ALTER TABLE comp_form ADD COLUMN t_data_view TEXT;");
        }
        if (oldVersion < 10) {
            db.execSQL("ALTER TABLE chat_user ADD COLUMN t_sip_login TEXT;");
            db.execSQL("ALTER TABLE form_message ADD COLUMN t_from_icon TEXT; ");
            // Indexes match the column order of the per-chat status and unread lookups: chat
            // first, then time or sender, then status.
            db.execSQL("CREATE INDEX 'idx_message_status' ON 'form_message' ('t_chat' , 'l_created' , 's_status' ASC);");
            db.execSQL("CREATE INDEX 'idx_unread_count' ON 'form_message' ('t_chat' , 't_from' , 's_status' ASC);");
            db.execSQL("CREATE INDEX 'idx_id_contact' ON 'contact_item' ('i_contact_id' ASC);");
        }
        if (oldVersion < 11) {
            // Adds the dialog company flag, then calls Tool.getP2PchatId for each visible company
            // user read back through getCompanyUsers.
            db.execSQL("ALTER TABLE dialog ADD COLUMN i_is_company INTEGER;");
            List<ChatUser> cUsers = getCompanyUsers();
            for (ChatUser cUser : cUsers) {
                Tool.getP2PchatId(cUser);
            }
        }
        if (oldVersion < 12) {
            db.execSQL("CREATE TABLE notarizes (t_name TEXT NOT NULL, tx_id TEXT NOT NULL, time LONG );");
        }
        if (oldVersion < 13) {
            db.execSQL("CREATE INDEX 'idx_user_id' ON 'chat_user' ('t_user_id' ASC);");
        }
        if (oldVersion < 14) {
            db.execSQL("CREATE INDEX 'idx_dialog_chat_id' ON 'dialog' ('t_chat' ASC);");
            db.execSQL("CREATE INDEX 'idx_messages_chat_id' ON 'form_message' ('t_chat' ASC);");
            db.execSQL("CREATE INDEX 'idx_company_id' ON 'dialog' ('t_company_id' ASC);");
        }
        if (oldVersion < 15) {
            db.execSQL("ALTER TABLE form_message ADD COLUMN t_msg_pkey TEXT;");
        }
        if (oldVersion < 16) {
            db.execSQL("ALTER TABLE dialog ADD COLUMN t_chat_key TEXT;");
        }
        if (oldVersion < 17) {
            db.execSQL("ALTER TABLE form_message ADD COLUMN decrypted INTEGER DEFAULT 1;");
        }
        if (oldVersion < 18) {
            db.execSQL("ALTER TABLE chat_user ADD COLUMN operator_bar TEXT;");
        }
        if (oldVersion < 19) {
            db.execSQL("ALTER TABLE chat_user ADD COLUMN user_server_name TEXT;");
        }
        if (oldVersion < 20) {
            db.execSQL("ALTER TABLE form_message ADD COLUMN only_from_operators INTEGER DEFAULT 0;");
        }
        if (oldVersion < 21) {
            db.execSQL("ALTER TABLE chat_member ADD COLUMN t_name TEXT;");
        }
        if (oldVersion < 23) {
            // Clears messages, dialogs, members and company forms but keeps users and contact
            // items. Both sync flags are reset so the cleared data is fetched again.
            db.delete("form_message", null, null);
            db.delete("dialog", null, null);
            db.delete("chat_member", null, null);
            db.delete("comp_form", null, null);
            SyncHelper.setCtUnSynced();
            SyncHelper.setDlgUnSynced();
        }
        if (oldVersion < 24) {
            db.execSQL("ALTER TABLE form_message ADD COLUMN up_hole INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE dialog ADD COLUMN i_count_unread INTEGER DEFAULT 0;");
        }
        if (oldVersion < 25) {
            // Adding a NOT NULL column to a table with existing rows needs a default. The value 4
            // is also what dFromCursor assumes when the column is missing from a cursor.
            db.execSQL("ALTER TABLE dialog ADD COLUMN s_status SHORT NOT NULL DEFAULT 4;");
            db.execSQL("ALTER TABLE form_message ADD COLUMN i_sent INTEGER DEFAULT 0;");
        }
        if (oldVersion < 26) {
            // Rebuilds form_message from the given CREATE statement without the s_status column. A
            // java.sql.SQLException from Tool.dropColumn is only printed, and the following
            // upgrade blocks still run.
            try {
                Tool.dropColumn(db,
                        "CREATE TABLE form_message (_id TEXT, server_id TEXT , t_view TEXT, t_model TEXT, t_class TEXT, l_created LONG NOT NULL, t_from TEXT, t_from_name TEXT, t_from_icon TEXT, t_chat TEXT, id_link TEXT, id_proc TEXT, t_view_type TEXT, t_msg_pkey TEXT,decrypted INTEGER DEFAULT 1, only_from_operators INTEGER DEFAULT 0, i_encrypted INTEGER DEFAULT 0, i_sent INTEGER DEFAULT 0, up_hole INTEGER DEFAULT 0 );"
                        , "form_message", new String[]{"s_status"});
            } catch (SQLException exception) {
                exception.printStackTrace();
            }
        }
        if (oldVersion < 27) {
            db.execSQL("ALTER TABLE dialog ADD COLUMN i_is_blocked INTEGER DEFAULT 0;");
        }
        if (oldVersion < 28) {
            // Every install older than 28 passes here. All tables are dropped and recreated from
            // init, whatever schema the blocks above produced, and the sync flags are reset.
            resetBase(db);
        }
    }

    /**
     * Appends a new row on every call with no duplicate check. The stored time is the moment of
     * saving, set in cvFromNotarize, not a value taken from the Notarization.
     */
    public void saveNotarization(Notarization n) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = cvFromNotarize(n);
        database.insert("notarizes", null, cv);
    }

    /**
     * Returns all notarizations in table order. Any failure is tracked, and the rows read before
     * it are still returned.
     */
    public List<Notarization> getNotarizations() {
        List<Notarization> rez = new ArrayList<Notarization>();
        try {
            SQLiteDatabase database = getReadableDatabase();
            Cursor cursor = database.query("notarizes", null, null, null, null, null, null);
            while (cursor.moveToNext())
                rez.add(ntFromCursor(cursor));
            cursor.close();
        } catch (Exception exception) {
            App.track(exception);
        }
        return rez;
    }

    /**
     * Replaces the whole contact list. It deletes all users and contact items, then inserts each
     * user and its contacts under the new row _id. Everything runs in one transaction, so a
     * failure part way leaves the previous list untouched. Contacts are skipped for a user whose
     * insert returned -1.
     */
    public void saveChatUsers(List<ChatUser> cus) {
        TimeMeter tm = new TimeMeter("saveChatUsers");
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        database.delete("chat_user", null, null);
        database.delete("contact_item", null, null);
        try {
            for (ChatUser cu : cus) {
                ContentValues cv = cvFromChatUser(cu);
                long id = database.insert("chat_user", null, cv);
                if (id > 0)
                    for (Contact c : cu.getContacts()) {
                        cv = cvFromContact(id, c);
                        database.insert("contact_item", null, cv);
                    }
            }
            // Without this mark, endTransaction rolls back everything, including the two
            // table-wide deletes made before the loop.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        tm.end();
    }

    /**
     * Upserts one user, matched by l_local_id when positive, else by t_user_id; a user with
     * neither is ignored and false is returned. Returns true when the update hit an existing row,
     * since id stays -1; a failed insert also leaves it at -1. Example: user "u1" is stored with
     * _id 7. The update hits, the query finds _id 7, and a phone contact is updated or inserted
     * under (7, "phone").
     */
    public boolean saveChatUser(ChatUser cu) {
        TimeMeter tm = new TimeMeter("saveChatUser");
        boolean isUpdated = false;
        if (cu.getLocalId() > 0 || cu.getUserId() != null) {
            if ("auth_3a1e43ed-3f8f-40c0-89a2-cd6267e0691e".equals(cu.getUserId()))
                App.log("~!!!~ update user: " + cu.getMsgKey());
            ContentValues cv = cvFromChatUser(cu);
            SQLiteDatabase database = getWritableDatabase();
            long id = -1;
            // The same clause and argument serve both the update and the follow-up _id lookup, so
            // the lookup finds exactly the row the update changed.
            String whereClause = (cu.getLocalId() > 0 ? "l_local_id" : "t_user_id") + "=?";
            String[] whereArgs = {cu.getLocalId() > 0 ? String.valueOf(cu.getLocalId()) : cu.getUserId()};
            if (database.update("chat_user", cv, whereClause, whereArgs) == 0)
                id = database.insert("chat_user", null, cv);
            isUpdated = id == -1;
            if (isUpdated) {
                Cursor cursor = database.query("chat_user", null, whereClause, whereArgs, null, null, null);
                if (cursor.moveToFirst())
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                cursor.close();
            }
            // Contacts lacking a value or a type are skipped, because the update matches on type
            // and a null type could not be bound as an argument.
            if (id > 0)
                for (Contact c : cu.getContacts())
                    if (c.getValue() != null && c.getType() != null) {
                        cv = cvFromContact(id, c);
                        if (database.update("contact_item", cv, "i_contact_id=? AND t_type=?", new String[]{String.valueOf(id), c.getType()}) == 0)
                            database.insert("contact_item", null, cv);
                    }
        }
        tm.end();
        return isUpdated;
    }

    /**
     * Matches the user like saveChatUser does. Contact items are removed first through a subquery
     * on chat_user. Deleting the user row first would leave the subquery nothing to find, and the
     * user's contacts would stay behind.
     */
    public void deleteChatUser(ChatUser cu) {
        TimeMeter tm = new TimeMeter("deleteChatUser");
        SQLiteDatabase database = getWritableDatabase();
        String whereClause = (cu.getLocalId() > 0 ? "l_local_id" : "t_user_id") + "=?";
        String[] whereArgs = {cu.getLocalId() > 0 ? String.valueOf(cu.getLocalId()) : cu.getUserId()};
        database.delete("contact_item", "i_contact_id IN (SELECT _id FROM chat_user WHERE " + whereClause + ")", whereArgs);
        database.delete("chat_user", whereClause, whereArgs);
        tm.end();
    }

    /**
     * Chooses the other party's public key. For a message not sent by this user, the model's pkey
     * is returned when present. Otherwise, for a chat id of the form user+<id>, the stored msg key
     * of that user is returned; for example "user+abc" looks up user "abc". Returns null when
     * neither case applies or that user is not stored.
     */
    public String getOppoPubKey(JSONObject model, String chatId, boolean fromMy) {
        String s;
        if (model.has("pkey") && !fromMy) {
            s = model.optString("pkey");
        } else {
            if (chatId.startsWith("user+")) {
                String userId = chatId.substring("user+".length());
                ChatUser chatUser = findChatUserById(userId, false, 103);
                if (chatUser != null)
                    return chatUser.getMsgKey();
            }
            s = null;
        }
        return s;
    }

    /**
     * Inner join of visible users with their contact items, ordered by name. A user without any
     * contact item is left out, and a user with several items appears once per item, each copy
     * holding just that one contact. The unqualified _id works because only chat_user has that
     * column.
     */
    public List<ChatUser> getChatUsers() {
        TimeMeter tm = new TimeMeter("getChatUsers");
        List<ChatUser> cus = new ArrayList<ChatUser>();
        try {
            Cursor cursor = getReadableDatabase().query("chat_user , contact_item",
                    null, "b_visible=1 AND _id=i_contact_id", null, null, null, "t_name ASC");

            while (cursor.moveToNext()) {
                ChatUser cu = cuFromCursor(cursor);
                List<Contact> contacts = new ArrayList<Contact>();
                contacts.add(contactFromCursor(cursor));
                cu.setContacts(contacts);
                cus.add(cu);
            }
            cursor.close();
        } catch (Exception exception) {
            App.track(exception);
        }
        tm.end();
        return cus;
    }

    /**
     * Visible non-company users with a non-empty server user id, in name order. In SQL a NULL
     * t_user_id also fails the != '' test, so users without an id are excluded as well.
     */
    public List<ChatUser> getSenderUsers() {
        TimeMeter tm = new TimeMeter("getSenderUsers");
        List<ChatUser> cus = new ArrayList<ChatUser>();
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            Cursor cursor = sqLiteDatabase.query("chat_user", null, "b_visible =1 AND i_is_company =0 AND t_user_id !=''", null, null, null, "t_name ASC");
            if (cursor.moveToFirst()) {
                do {
                    ChatUser cu = cuFromCursor(cursor);
                    cus.add(cu);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception exception) {
            App.track(exception);
        }
        tm.end();
        return cus;
    }

    /**
     * Visible company users in name order. Failures are tracked and leave the list partly filled.
     */
    public List<ChatUser> getCompanyUsers() {
        TimeMeter tm = new TimeMeter("getCompanyUsers");
        List<ChatUser> cus = new ArrayList<ChatUser>();
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            Cursor cursor = sqLiteDatabase.query("chat_user", null, "b_visible =1 AND i_is_company =1", null, null, null, "t_name ASC");
            if (cursor.moveToFirst()) {
                do {
                    ChatUser cu = cuFromCursor(cursor);
                    cus.add(cu);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception exception) {
            App.track(exception);
        }
        tm.end();
        return cus;
    }

    /**
     * Users whose t_user_id is exactly the empty string, hidden ones included. Rows with a NULL id
     * do not match this condition.
     */
    public List<ChatUser> getNotSenderUsers() {
        TimeMeter tm = new TimeMeter("getNotSenderUsers");
        List<ChatUser> cus = new ArrayList<ChatUser>();
        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            Cursor cursor = sqLiteDatabase.query("chat_user", null, "t_user_id =''", null, null, null, "t_name ASC");
            if (cursor.moveToFirst()) {
                do {
                    ChatUser cu = cuFromCursor(cursor);
                    cus.add(cu);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception exception) {
            App.track(exception);
        }
        tm.end();
        return cus;
    }

    /**
     * A negative id returns an empty list without a query. Zero is still queried.
     */
    public List<Contact> getContacts(int id) {
        TimeMeter tm = new TimeMeter("getContacts");
        List<Contact> rez = new ArrayList<Contact>();
        if (id >= 0) {
            Cursor cursor = getReadableDatabase().query("contact_item",
                    null, "i_contact_id=?", new String[]{String.valueOf(id)}, null, null, null);
            while (cursor.moveToNext())
                rez.add(contactFromCursor(cursor));
            cursor.close();
        }
        tm.end();
        return rez;
    }

    /**
     * Pairs each favorite dialog, in its stored order, with the first sender user whose id appears
     * anywhere in the chat id; for example "user+abc" matches user "abc". This is a substring
     * test, not an equality test. A dialog with no such user gets a holder with a null user.
     */
    public List<UserHolder> getFavoriteHolders() {
        List<UserHolder> rez = new ArrayList<UserHolder>();
        List<ChatUser> contacts = getSenderUsers();
        for (Dialog d : getFavoriteDialogs()) {
            boolean isP2P = false;
            for (ChatUser user : contacts) {
                if (d.getChatId().contains(user.getUserId())) {
                    rez.add(new UserHolder(user, d));
                    isP2P = true;
                    break;
                }
            }
            if (!isP2P)
                rez.add(new UserHolder(null, d));
        }
        return rez;
    }

    /**
     * One holder per sender user, in name order. Each is paired with the first p2p non-company
     * dialog whose chat id contains the user id, or with null. Users without a chat are still
     * listed.
     */
    public List<UserHolder> getSenderHolders() {
        List<UserHolder> holders = new ArrayList<UserHolder>();
        List<Dialog> dialogs = getSenderDialogs();
        for (ChatUser user : getSenderUsers()) {
            boolean hasChat = false;
            for (Dialog d : dialogs)
                if (d.getChatId().contains(user.getUserId())) {
                    holders.add(new UserHolder(user, d));
                    hasChat = true;
                    break;
                }
            if (!hasChat)
                holders.add(new UserHolder(user, null));
        }
        return holders;
    }

    /**
     * Like getSenderHolders, but company users are matched to company dialogs by exact equality of
     * the dialog's company id with the user id.
     */
    public List<UserHolder> getCompanyHolders() {
        List<UserHolder> holders = new ArrayList<UserHolder>();
        List<Dialog> dialogs = getCompanyDialogs();
        for (ChatUser user : getCompanyUsers()) {
            boolean hasChat = false;
            for (Dialog d : dialogs)
                if (d.getCompanyId().equals(user.getUserId())) {
                    holders.add(new UserHolder(user, d));
                    hasChat = true;
                    break;
                }
            if (!hasChat)
                holders.add(new UserHolder(user, null));
        }
        return holders;
    }

    /**
     * Group dialogs have no single user to show, so each holder carries only the dialog.
     */
    public List<UserHolder> getGroupHolders() {
        List<UserHolder> holders = new ArrayList<UserHolder>();
        for (Dialog d : getGroupDialogs())
            holders.add(new UserHolder(null, d));
        return holders;
    }

    /**
     * Users without a server id cannot have a chat here, so every holder has a null dialog.
     */
    public List<UserHolder> getNoSenderHolders() {
        List<UserHolder> holders = new ArrayList<UserHolder>();
        for (ChatUser user : getNotSenderUsers())
            holders.add(new UserHolder(user, null));
        return holders;
    }

    /**
     * If the id equals the own user id (ignoring case), the own ChatUser is returned without a
     * query. Otherwise the newest matching row is used (_id DESC, limit 1). typeSearch 102 matches
     * on l_local_id; any other value matches on t_user_id, where isOwn adds a b_visible=1 filter.
     * The user's contacts are loaded by that row's _id, and any error gives null.
     */
    public ChatUser findChatUserById(String id, boolean isOwn, int typeSearch) {
        TimeMeter tm = new TimeMeter("findChatUserById");
        ChatUser cu = null;
        if (App.getInstance().getMyUserId().equalsIgnoreCase(id))
            cu = ChatUser.getMyChatUser(ctx);
        else {
            try {
                Cursor cursor = getReadableDatabase().query("chat_user",
                        null, typeSearch == 102 ? "l_local_id=?" : "t_user_id=?" + (!isOwn ? "" : " AND b_visible=1"), new String[]{id}, null, null, "_id DESC", "1");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        cu = cuFromCursor(cursor);
                        int key_id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                        if (cu != null)
                            cu.setContacts(getContacts(key_id));
                    }
                    cursor.close();
                }
            } catch (Exception exception) {
                App.track(exception);
            }
            tm.end();
        }
        return cu;
    }

    /**
     * The boolean is written into the SQL as 0 or 1; only the user id is a bound argument. Errors
     * are tracked, not thrown.
     */
    public void setChatUserStatus(String uid, boolean status) {
        TimeMeter tm = new TimeMeter("setChatUserStatus");
        try {
            getWritableDatabase().execSQL("UPDATE chat_user SET i_is_online = " + (status ? 1 : 0) + " WHERE t_user_id=?", new Object[]{String.valueOf(uid)});
        } catch (Exception exception) {
            App.track(exception);
        }
        tm.end();
    }

    /**
     * Joins users to their phone contact items and returns the pay key of the first user whose
     * phone value equals the argument exactly. No normalisation is applied, so a number stored in
     * another format does not match. Returns null when none matches or the query fails.
     */
    public String getBtcAddrByPhone(String phone) {
        TimeMeter tm = new TimeMeter("getBtcAddrByPhone");
        Cursor query = null;
        String addr = null;
        try {
            query = getReadableDatabase().query(
                    "chat_user, contact_item",
                    new String[]{"t_pay_key"},
                    "t_type ='phone' AND t_value =? AND _id = i_contact_id",
                    new String[]{phone}, null, null, null);
            if (query.moveToFirst())
                addr = query.getString(query.getColumnIndexOrThrow("t_pay_key"));
        } catch (Exception exception) {
            App.track(exception);
        } finally {
            if (query != null)
                query.close();
        }
        tm.end();
        return addr;
    }

    /**
     * Own messages still flagged i_sent=0, newest first. Rows whose model JSON fails to parse are
     * tracked and skipped rather than ending the scan.
     */
    public List<FMessage> getUnsentMessages() {
        TimeMeter tm = new TimeMeter("getUnsentMessages");
        List<FMessage> messages = new ArrayList<FMessage>();
        Cursor cursor = getReadableDatabase().query("form_message",
                null, "i_sent=0 AND t_from=?", new String[]{App.getInstance().getMyUserId()}, null, null, "l_created DESC");
        while (cursor.moveToNext())
            try {
                messages.add(fmFromCursor(cursor));
            } catch (Exception exception) {
                App.track(exception);
            }
        cursor.close();
        tm.end();
        return messages;
    }

    /**
     * Loads one page of a chat: the 20 newest messages other than keyChat ones, created before
     * time, or the newest 20 when time is 0 or negative. Each row is inserted at index 0, so the
     * list comes out oldest first. Passing the first element's l_created as the next time fetches
     * the page before it. A null chat id returns an empty list.
     */
    public List<FMessage> getMessages(final String chatId, long time) {
        TimeMeter tm = new TimeMeter("getMessages");
        List<FMessage> messages = new ArrayList<FMessage>();
        if (chatId != null) {
            Cursor cursor = getReadableDatabase().query("form_message",
                    null, "t_chat=? AND t_class!=? " + (time > 0 ? " AND l_created<" + time : ""), new String[]{chatId, "keyChat"}, null, null, "l_created DESC",
                    "20");
            while (cursor.moveToNext())
                try {
                    FMessage m = fmFromCursor(cursor);
                    messages.add(0, m);
                } catch (Exception exception) {
                    App.track(exception);
                }
            if (cursor.getCount() > 1300 && messages.size() > 0) {
                final String lastMsgId = messages.get(0).getServerId();
                App.tm.exec(new Runnable() {
                    @Override
                    public void run() {
                        trimChat(chatId, lastMsgId);
                    }
                });
            }
            cursor.close();
        }
        tm.end();
        return messages;
    }

    /**
     * Deletes the chat's messages whose server_id sorts below the given one, using SQLite's
     * comparison of the stored values, and returns how many rows went.
     */
    private int trimChat(String chatId, String lastMsgId) {
        TimeMeter tm = new TimeMeter("trimChat");
        int count = getWritableDatabase().delete("form_message", "server_id<? AND t_chat=?", new String[]{lastMsgId, chatId});
        tm.end();
        return count;
    }

    /**
     * Empties dialogs, members, messages and users, but leaves contact items, company forms and
     * notarizations in place.
     */
    public void cleanBase() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM dialog");
        db.execSQL("DELETE FROM chat_member");
        db.execSQL("DELETE FROM form_message");
        db.execSQL("DELETE FROM chat_user");
    }

    /**
     * Picks the member who represents the dialog. The loop takes the first member that is either a
     * user in an operator dialog, or, in a p2p dialog, neither an operator nor this user. If none
     * qualifies, the first member is used. The result is null for a dialog without members or when
     * that member has no stored user.
     */
    public ChatUser getCollocutor(Dialog d) {
        TimeMeter tm = new TimeMeter("getCollocutor");
        ChatMember cm = null;
        for (ChatMember member : d.getMembers()) {
            if (d.isOperator() && member.isUser()) {
                cm = member;
                break;
            } else if (d.isP2p() && !member.isOperator() && !Tool.isMyUserId(member.getUserId())) {
                cm = member;
                break;
            }
        }
        if (cm == null && !d.getMembers().isEmpty()) cm = d.getMembers().get(0);
        ChatUser cu = cm == null ? null : findChatUserById(cm.getUserId(), false, 103);
        tm.end();
        return cu;
    }

    /**
     * False also when no dialog with this chat id is stored.
     */
    public boolean isChatP2P(String chatId) {
        TimeMeter tm = new TimeMeter("isChatP2P");
        Dialog d = findDialog(chatId, false, false);
        tm.end();
        return d != null && d.isP2p();
    }

    /**
     * Like the three toggles after it, this writes the flag as a literal 0 or 1 and binds only the
     * chat id. Failures are tracked and otherwise ignored.
     */
    public void updateDialogFavorite(String chatId, boolean isFavorite) {
        TimeMeter tm = new TimeMeter("updateDialogFavorite");
        try {
            getWritableDatabase().execSQL("UPDATE dialog SET i_is_favorite = " + (isFavorite ? 1 : 0) + " WHERE t_chat=?", new Object[]{String.valueOf(chatId)});
        } catch (Exception exception) {
            App.track(exception);
        }
        tm.end();
    }

    /**
     * Sets the blocked flag read by isDialogBlocked, getBlockedUsersCount and getBlockedChatUsers.
     */
    public void updateDialogBlocked(String chatId, boolean isBlocked) {
        TimeMeter tm = new TimeMeter("updateDialogBlocked");
        try {
            getWritableDatabase().execSQL("UPDATE dialog SET i_is_blocked = " + (isBlocked ? 1 : 0) + " WHERE t_chat=?", new Object[]{String.valueOf(chatId)});
        } catch (Exception exception) {
            App.track(exception);
        }
        tm.end();
    }

    /**
     * The mute flag is the same column that resetSettingsInChats clears for all dialogs.
     */
    public void updateDialogMute(String chatId, boolean isMute) {
        TimeMeter tm = new TimeMeter("updateDialogMute");
        try {
            getWritableDatabase().execSQL("UPDATE dialog SET i_disable_notification = " + (isMute ? 1 : 0) + " WHERE t_chat=?", new Object[]{String.valueOf(chatId)});
        } catch (Exception exception) {
            App.track(exception);
        }
        tm.end();
    }

    /**
     * A soft delete: the row and its messages stay. The favorite, sender, company and group lists
     * filter it out, and setChatNotDeleted turns it back on.
     */
    public void updateDialogDeleted(String chatId, boolean isDeleted) {
        TimeMeter tm = new TimeMeter("updateDialogDeleted");
        try {
            getWritableDatabase().execSQL("UPDATE dialog SET i_is_deleted = " + (isDeleted ? 1 : 0) + " WHERE t_chat=?", new Object[]{String.valueOf(chatId)});
        } catch (Exception exception) {
            App.track(exception);
        }
        tm.end();
    }

    /**
     * Rewrites the dialog's name in memory only; callers store it afterwards. It acts only for p2p
     * dialogs, or when the name is null, blank or "New Chat" in any case. A member without a name
     * takes the name of the stored ChatUser, if found. Errors are tracked and leave the name as
     * far as it got.
     */
    public void updateDialogName(Dialog dialog) {
        TimeMeter tm = new TimeMeter("updateDialogName");
        try {
            if (dialog.isP2p() || dialog.getName() == null || dialog.getName().trim().length() <= 0 || dialog.getName().equalsIgnoreCase("New Chat")) {
                StringBuilder sb = new StringBuilder();
                for (ChatMember cm : dialog.getMembers()) {
                    String name = cm.getName();
                    if (name == null || name.isEmpty()) {
                        ChatUser cu = findChatUserById(cm.getUserId(), false, 103);
                        if (cu != null)
                            name = cu.getName();
                    }
                    // A p2p dialog takes the first other member with a known name and stops there,
                    // so a single name is used instead of a joined list.
                    if (dialog.isP2p() && !Tool.isMyUserId(cm.getUserId()) && name != null && !name.isEmpty()) {
                        dialog.setName(name);
                        return;
                    }
                    // Example for a group with members "Ann" and "Bob": the builder holds "Ann,
                    // Bob, " (10 characters). Cutting the last 2 characters gives "Ann, Bob".
                    sb.append(name).append(", ");
                }
                // The check skips the rename when there were no members, leaving the current name
                // as it was.
                if (sb.length() >= 2) {
                    String newName = sb.substring(0, sb.length() - 2);
                    dialog.setName(newName);
                }
                // An empty name becomes the localized new-chat string. A null name is left null.
                if (dialog.getName() != null && dialog.getName().isEmpty()) {
                    dialog.setName(ctx.getString(R.string.new_chat));
                }
            } else
                return;
        } catch (Exception exception) {
            App.track(exception);
        }
        tm.end();
    }

    /**
     * Replaces all chat data with the given list. clearHistory deletes messages, dialogs, members
     * and company forms through the same shared connection, so those deletes belong to the
     * transaction opened just above. Anything that fails inside the try rolls them back along with
     * the inserts. Each dialog is named through updateDialogName and inserted together with its
     * members.
     */
    public void saveDialogs(List<Dialog> dialogs) {
        TimeMeter tm = new TimeMeter("saveDialogs");
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        clearHistory();
        try {
            for (Dialog d : dialogs) {
                App.log("bug1", "save dialog: " + d);
                updateDialogName(d);
                database.insert("dialog", null, cvFromDialog(d));
                for (ChatMember cm : d.getMembers())
                    database.insert("chat_member", null, cvFromMembers(cm, d.getChatId()));
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        tm.end();
    }

    /**
     * Completes the dialog before writing it: name, stored key, last message from stored messages
     * when missing, and company flag and icon. It then upserts by chat id. Member rows are
     * replaced only when the dialog carries members, so an empty member list keeps the stored
     * ones. Errors roll back the transaction and are tracked. The changed dialog object is
     * returned.
     */
    public Dialog saveDialog(Dialog dialog) {
        TimeMeter tm = new TimeMeter("saveDialog");
        App.log("bug1", "save dialog: " + dialog);
        updateDialogName(dialog);
        // When a stored row exists, its key, even a null one, replaces whatever key the incoming
        // dialog carries. Only setDialogKey changes the stored key.
        updateFromOldDialog(dialog);
        updateDialogLastMessage(dialog);
        updateDialogWithCompany(dialog);
        ContentValues cv = cvFromDialog(dialog);
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            if (database.update("dialog", cv, "t_chat=?", new String[]{dialog.getChatId()}) == 0)
                database.insert("dialog", null, cv);
            // Deleting before inserting keeps one row per member from this save. Skipping this for
            // an empty list avoids wiping members when the incoming dialog simply did not include
            // them.
            if (dialog.getMembers().size() > 0) {
                database.delete("chat_member", "t_chat=?", new String[]{dialog.getChatId()});
                for (ChatMember cm : dialog.getMembers())
                    database.insert("chat_member", null, cvFromMembers(cm, dialog.getChatId()));
            }
            database.setTransactionSuccessful();
        } catch (Exception exception) {
            App.track(exception);
        } finally {
            database.endTransaction();
        }
        tm.end();
        return dialog;
    }

    /**
     * A plain insert with no duplicate check. The same member saved twice becomes two rows, which
     * only updateDialogChatMembers collapses.
     */
    public void saveChatMember(ChatMember cm, String chatId) {
        try {
            getWritableDatabase().insert("chat_member", null, cvFromMembers(cm, chatId));
        } catch (Exception exception) {
            App.track(exception);
        }
    }

    /**
     * Null or empty keys are never written, so an existing key cannot be cleared through this
     * method. The update does nothing if the dialog row does not exist yet.
     */
    public void setDialogKey(String chatId, String key) {
        if (key != null && !key.isEmpty()) {
            TimeMeter tm = new TimeMeter("setDialogKey");
            SQLiteDatabase database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("t_chat_key", key);
            database.update("dialog", cv, "t_chat=?", new String[]{chatId});
            tm.end();
        } else
            App.log("empty key");
    }

    /**
     * True only when a row for this chat has i_is_blocked = 1. An unknown chat counts as not
     * blocked.
     */
    public boolean isDialogBlocked(String chatId) {
        TimeMeter tm = new TimeMeter("isDialogBlocked");
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("dialog", null, "t_chat=? AND i_is_blocked = 1", new String[]{chatId}, null, null, null);
        boolean blocked = cursor.getCount() > 0;
        cursor.close();
        tm.end();
        return blocked;
    }

    /**
     * Null when the dialog is not stored or has no key.
     */
    public String getDialogKey(String chatId) {
        TimeMeter tm = new TimeMeter("getDialogKey");
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.query("dialog",
                new String[]{"t_chat_key"},
                "t_chat=?", new String[]{chatId}, null, null, null);
        String key = null;
        if (cursor.moveToFirst())
            key = cursor.getString(cursor.getColumnIndexOrThrow("t_chat_key"));
        cursor.close();
        tm.end();
        return key;
    }

    /**
     * Recovers a group chat key. It finds the newest keyChat message of the chat, created before
     * time (or any time when time is 0 or negative). It reads that message's model and decrypts
     * encrKey with the sender's public key from senderKey through the LWallet instance. Returns
     * null when no such message exists, either field is empty, the wallet is unavailable, or
     * anything throws.
     */
    public String getGroupLastKeyChat(String chatId, long time) {
        TimeMeter tm = new TimeMeter("getGroupLastKeyChat");
        String key = null;
        String searchString = "";
        if (time > 0)
            searchString = " AND l_created<" + time;
        try {
            // MAX is used so only the single newest key message's time is fetched, rather than
            // loading every key message of the chat.
            Cursor cursor = getReadableDatabase().rawQuery("SELECT MAX(l_created) FROM form_message WHERE t_chat=? AND t_class=?" + searchString,
                    new String[]{chatId, "keyChat"});
            App.log("cursor key count: " + cursor.getCount());
            if (cursor.moveToFirst()) {
                // Re-reads the message at that exact time. If several keyChat messages share the
                // time, the first row returned is used.
                Cursor msgCursor = getReadableDatabase().rawQuery("SELECT t_model FROM form_message WHERE t_chat=? AND l_created=? AND t_class=?", new String[]{chatId, cursor.getString(0), "keyChat"});
                if (msgCursor.moveToFirst()) {
                    String jsonModel = msgCursor.getString(0);
                    App.log("key model from db: " + jsonModel);
                    JSONObject model = new JSONObject(jsonModel);
                    String encrKey = model.optString("encrKey");
                    String senderPub = model.optString("senderKey");
                    if (!encrKey.isEmpty() && !senderPub.isEmpty()) {
                        LWallet wallet = LWallet.getInstance(App.getInstance().getApplicationContext());
                        if (wallet != null)
                            key = wallet.decrypt(wallet.pubKeyFromString(senderPub), encrKey);
                    }
                }
                msgCursor.close();
            }
            cursor.close();
        } catch (Exception exception) {
            App.track(exception);
        }

        App.log("getLastKeyChat: " + chatId + ", " + time + ", key found: " + (key != null));
        tm.end();
        return key;
    }

    /**
     * For p2p dialogs, copies the company flag from the stored collocutor. For dialogs of type
     * "oper" it also sets the icon from the stored user with the dialog's company id, when that
     * user exists.
     */
    private void updateDialogWithCompany(Dialog dialog) {
        TimeMeter tm = new TimeMeter("updateDialogWithCompany");
        if (dialog.isP2p()) {
            ChatUser cu = getCollocutor(dialog);
            if (cu != null) {
                dialog.setIsCompany(cu.isCompany());
            }
            if (dialog.getType() != null && dialog.getType().equals("oper")) {
                ChatUser comp = findChatUserById(dialog.getCompanyId(), false, 103);
                if (comp != null)
                    dialog.setIconUrl(comp.getIconUrl());
            }
        }
        tm.end();
    }

    /**
     * Keeps a key learned earlier when the server copy of the dialog arrives without one.
     */
    private void updateFromOldDialog(Dialog dialog) {
        Dialog old = findDialog(dialog.getChatId(), false, false);
        if (old != null) {
            dialog.setKey(old.getKey());
        }
    }

    /**
     * Fills preview data only when the time is 0 or the text is empty, taking the newest stored
     * message of the chat. Example: dialog with time 0 whose newest stored message is text "hi"
     * created at 1000; it gets label "hi" and time 1000. A keyChat message updates the time but
     * not the text. A parse failure is tracked and leaves both unchanged.
     */
    private void updateDialogLastMessage(Dialog dialog) {
        TimeMeter tm = new TimeMeter("updateDialogLastMessage");
        if (dialog.getLastMsgTime() == 0 || dialog.getLastMessage().length() == 0) {
            Cursor cursor = getReadableDatabase().query("form_message",
                    null, "t_chat=?", new String[]{dialog.getChatId()}, null, null, "l_created DESC", "1");
            if (cursor.moveToNext())
                try {
                    FMessage message = fmFromCursor(cursor);
                    if (!message.isKeyChat()) {
                        dialog.setLastMessage(message.getStringMessageLabel());
                    }
                    dialog.setLastMsgTime(message.getCreated());
                } catch (JSONException exception) {
                    App.track(exception);
                }
            cursor.close();
        }
        tm.end();
    }

    /**
     * Loads the dialog row, then optionally its members and its full history. Both loaders do
     * nothing for an unknown chat, and null is returned.
     */
    public Dialog findDialog(String chatId, boolean withHistory, boolean withChatMembers) {
        TimeMeter tm = new TimeMeter("findDialog");
        Dialog d = getDialog(chatId);
        if (withChatMembers)
            updateDialogChatMembers(d);
        if (withHistory)
            updateDialogHistory(d);
        tm.end();
        return d;
    }

    /**
     * Loads every message of the chat, oldest first, with no limit, unlike the 20-row pages of
     * getMessages. Rows whose model fails to parse are skipped.
     */
    private void updateDialogHistory(Dialog d) {
        TimeMeter tm = new TimeMeter("updateDialogHistory");
        if (d != null) {
            List<FMessage> messages = new ArrayList<FMessage>();
            Cursor cursor = getReadableDatabase().query("form_message",
                    null, "t_chat=?", new String[]{d.getChatId()}, null, null, "l_created");
            while (cursor.moveToNext())
                try {
                    messages.add(fmFromCursor(cursor));
                } catch (JSONException exception) {
                    App.track(exception);
                }
            d.setHistory(messages);
            cursor.close();
        }
        tm.end();
    }

    /**
     * GROUP BY t_user_id keeps one row per member, so duplicates left by repeated inserts appear
     * once. Which duplicate supplies the role and name is up to SQLite.
     */
    private void updateDialogChatMembers(Dialog d) {
        TimeMeter tm = new TimeMeter("updateDialogChatMembers");
        if (d != null) {
            Cursor cursor = getReadableDatabase().query("chat_member",
                    null, "t_chat=?", new String[]{d.getChatId()}, "t_user_id", null, null);
            List<ChatMember> members = new ArrayList<ChatMember>();
            while (cursor.moveToNext())
                members.add(cmFromCursor(cursor));
            d.setMembers(members);
            cursor.close();
        }
        tm.end();
    }

    /**
     * Ordered by l_l_time ascending, so if several rows share the chat id the one with the oldest
     * last-message time is returned.
     */
    private Dialog getDialog(String chatId) {
        TimeMeter tm = new TimeMeter("getDialog");
        Dialog d = null;
        Cursor cursor = getReadableDatabase().query("dialog",
                null, "t_chat=?", new String[]{chatId}, null, null, "l_l_time");
        if (cursor.moveToFirst())
            d = dFromCursor(cursor);
        cursor.close();
        tm.end();
        return d;
    }

    /**
     * Removes the dialog row and its messages. Its chat_member rows stay in the table.
     */
    public void deleteDialog(String chatId) {
        TimeMeter tm = new TimeMeter("deleteDialog");
        getWritableDatabase().delete("dialog", "t_chat=?", new String[]{chatId});
        getWritableDatabase().delete("form_message", "t_chat=?", new String[]{chatId});
        tm.end();
    }

    /**
     * Favorite dialogs that are not soft-deleted, most recent activity first. Query failures are
     * tracked, and the dialogs read so far are returned.
     */
    public List<Dialog> getFavoriteDialogs() {
        TimeMeter tm = new TimeMeter("getFavoriteDialogs");
        List<Dialog> dialogs = new ArrayList<Dialog>();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM dialog WHERE i_is_favorite =1 AND i_is_deleted=0 ORDER BY l_l_time DESC";
            cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                dialogs.add(dFromCursor(cursor));
            }
        } catch (Exception exception) {
            App.track(exception);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        tm.end();
        return dialogs;
    }

    /**
     * Non-deleted p2p dialogs with people, not companies, most recent first. getSenderHolders
     * matches these to sender users.
     */
    public List<Dialog> getSenderDialogs() {
        TimeMeter tm = new TimeMeter("getSenderDialogs");
        List<Dialog> dialogs = new ArrayList<Dialog>();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM dialog WHERE i_is_p2p =1 AND i_is_company =0 AND i_is_deleted=0 ORDER BY l_l_time DESC";
            cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                dialogs.add(dFromCursor(cursor));
            }
        } catch (Exception exception) {
            App.track(exception);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        tm.end();
        return dialogs;
    }

    /**
     * Non-deleted p2p company dialogs, most recent first, used by getCompanyHolders.
     */
    private List<Dialog> getCompanyDialogs() {
        TimeMeter tm = new TimeMeter("getCompanyDialogs");
        List<Dialog> dialogs = new ArrayList<Dialog>();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM dialog WHERE i_is_p2p =1 AND i_is_company =1 AND i_is_deleted=0 ORDER BY l_l_time DESC";
            cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                dialogs.add(dFromCursor(cursor));
            }
        } catch (Exception exception) {
            App.track(exception);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        tm.end();
        return dialogs;
    }

    /**
     * Non-deleted dialogs that are not p2p, most recent first.
     */
    private List<Dialog> getGroupDialogs() {
        TimeMeter tm = new TimeMeter("getGroupDialogs");
        List<Dialog> dialogs = new ArrayList<Dialog>();
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            String query = "SELECT * FROM dialog WHERE i_is_p2p =0 AND i_is_deleted=0 ORDER BY l_l_time DESC";
            cursor = database.rawQuery(query, null);
            while (cursor.moveToNext()) {
                dialogs.add(dFromCursor(cursor));
            }
        } catch (Exception exception) {
            App.track(exception);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        tm.end();
        return dialogs;
    }

    /**
     * Marks the local message, found by _id and chat, as sent, and stores the server's id and
     * creation time. If it is now the newest message of the chat and not a keyChat message, the
     * dialog preview and time are updated and its status is set to 1. Exceptions are logged as
     * duplicates and swallowed.
     */
    public void setFMessageSent(FMessage m) {
        TimeMeter tm = new TimeMeter("setFMessageSent");
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = new ContentValues();
        // A Boolean put into ContentValues is stored as 1, which fmFromCursor reads back as sent.
        cv.put("i_sent", true);
        cv.put("l_created", m.getCreated());
        cv.put("server_id", m.getServerId());
        try {
            int upd = database.update("form_message", cv, "_id=?  AND t_chat=?", new String[]{m.getId(), m.getChatId()});
            App.log("Message id " + m.getId() + " updated to sent = " + (upd > 0));
            if (checkFmessageIsLastInChat(m) && !m.isKeyChat()) {
                ContentValues cv1 = new ContentValues();
                cv1.put("t_l_msg", m.getStringMessageLabel());
                cv1.put("l_l_time", m.getCreated());
                cv1.put("s_status", 1);
                upd = database.update("dialog", cv1, "t_chat=?",
                        new String[]{m.getChatId()});
                App.log("Dialog " + m.getChatId() + " updated to sent = " + (upd > 0));
            }
        } catch (Exception exception) {
            App.log(">>> NewServerDataParser", "duplicate message: " + m);
            exception.printStackTrace();
        }
        tm.end();
    }

    /**
     * Stores an incoming or outgoing message and returns true when an insert was run. For text
     * messages the model text is first run through Tool.parseSmiles. The row is found in order: by
     * local _id within the chat, then by a server_id equal to the link id, and otherwise a new row
     * is inserted. Afterwards the dialog preview is refreshed if this message is the chat's
     * newest.
     */
    public boolean setFMessage(FMessage fm) {
        boolean insert = false;
        TimeMeter tm = new TimeMeter("setFMessage");
        if ("text".equalsIgnoreCase(fm.getFormClass()))
            try {
                fm.getModel().put("text", Tool.parseSmiles(fm.getModel().optString("text")));
            } catch (JSONException exception) {
                App.track(exception);
            }
        App.log("saving message: " + fm);
        SQLiteDatabase database = getWritableDatabase();
        ContentValues cv = cvFromMessage(fm);
        // cvFromMessage fills a missing time with the current time. Removing it here keeps an
        // update from overwriting the stored creation time; it is added back only on the insert
        // paths.
        if (fm.getCreated() <= 0)
            cv.remove("l_created");
        boolean end = false;
        try {
            // A message with a local id that matches no row is inserted right away. insert is set
            // even if that insert returned -1.
            if (fm.getId() != null) {
                end = database.update("form_message", cv, "_id=?  AND t_chat=?",
                        new String[]{fm.getId(), fm.getChatId()}) > 0;
                if (!end) {
                    if (fm.getCreated() <= 0)
                        cv.put("l_created", System.currentTimeMillis());
                    App.log("insert message: " + fm);
                    end = database.insert("form_message", null, cv) >= 0;
                    insert = true;
                }
            }
            // When the link id differs from the server id, the message is taken as a server copy
            // of a row already stored under its link id. That row is updated with server_id left
            // out, so its identity stays the same.
            if (!end && !fm.getLinkId().isEmpty() && !fm.getLinkId().equals(fm.getServerId())) {
                App.log("upd by link id message: " + fm);
                cv.remove("server_id");
                end = (database.update("form_message", cv,
                        "server_id=?  AND t_chat=?",
                        new String[]{fm.getLinkId(), fm.getChatId()}) > 0);
            }
            // Aligns the two ids before inserting: an empty link id takes the server id, otherwise
            // the server id takes the link id. Example: server "s9" with link "" stores server_id
            // "s9"; link "L1" stores server_id "L1".
            if (!end) {
                if (fm.getLinkId().isEmpty())
                    fm.setLinkId(fm.getServerId());
                else
                    fm.setServerId(fm.getLinkId());

                cv.put("server_id", fm.getServerId());
                if (fm.getCreated() <= 0)
                    cv.put("l_created", System.currentTimeMillis());

                App.log("insert new message: " + fm);
                try {
                    database.insert("form_message", null, cv);
                    insert = true;
                } catch (Exception exception) {
                    App.track(exception);
                }
            }

            // Only the newest non-key message changes the dialog preview and time. Own messages
            // set status 3. Other people's messages whose state is "alert" play the notification
            // sound.
            if (checkFmessageIsLastInChat(fm) && !fm.isKeyChat()) {
                ContentValues cv1 = new ContentValues();
                cv1.put("t_l_msg", fm.getStringMessageLabel());
                cv1.put("l_l_time", fm.getCreated());
                if (App.getInstance().getMyUserId().equals(fm.getFrom())) {
                    cv1.put("s_status", 3);
                } else {
                    if (fm.getState().equals("alert")) {
                        Notificator.playSound();
                    }
                }
                database.update("dialog", cv1, "t_chat=?",
                        new String[]{fm.getChatId()});
            }
        } catch (Exception exception) {
            App.log(">>> NewServerDataParser", "duplicate message: " + fm);
            exception.printStackTrace();
        }
        tm.end();
        return insert;
    }

    /**
     * Statuses of 3 or more also reset the unread counter to 0. This matches
     * getCountUnreadMessages, which counts only dialogs below 3. Errors are printed, not thrown.
     */
    public void setDialogStatus(String chatId, int status) {
        TimeMeter tm = new TimeMeter("setDialogStatus");
        try {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("s_status", status);
            if (status >= 3)
                cv.put("i_count_unread", 0);
            int c = database.update("dialog", cv, "t_chat=?",
                    new String[]{chatId});
            App.log("updated " + c + " dialogs with id = " + chatId + " status " + status);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        tm.end();
    }

    /**
     * Sets up_hole to 0 on the matching message of the chat. false is stored as 0, which
     * fmFromCursor reads as no hole.
     */
    public void clearMsgHole(String chatId, String serverId) {
        TimeMeter tm = new TimeMeter("clearMsgHole");
        try {
            SQLiteDatabase database = getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("up_hole", false);
            int c = database.update("form_message", cv, "t_chat=? AND server_id=?",
                    new String[]{chatId, serverId});
            App.log("clear hole on " + c + " messages");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        tm.end();
    }

    /**
     * Counts messages of the chat created strictly later than this one, so a message that ties the
     * newest time still counts as last. The time is inlined as a number and the chat id is bound.
     */
    private boolean checkFmessageIsLastInChat(FMessage fm) {
        TimeMeter tm = new TimeMeter("checkFmessageIsLastInChat");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor cursor = sqLiteDatabase.query("form_message", null, "l_created>" + fm.getCreated() + " AND t_chat=?", new String[]{String.valueOf(fm.getChatId())}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        tm.end();
        return count == 0;
    }

    /**
     * Always writes model, sent flag and time; view, proc id and server id only when non-null, so
     * stored values are not nulled. The row is chosen by the first non-empty key: local _id in any
     * chat, then link id within the chat, then server id within the chat. Returns true when a row
     * changed.
     */
    public boolean updateMessage(FMessage msg) {
        TimeMeter tm = new TimeMeter("updateMessage");
        ContentValues cv = new ContentValues();
        if (msg.getView() != null)
            cv.put("t_view", msg.getView().toString());
        if (msg.getProcId() != null)
            cv.put("id_proc", msg.getProcId());
        if (msg.getServerId() != null)
            cv.put("server_id", msg.getServerId());
        cv.put("t_model", msg.getModel().toString());
        cv.put("i_sent", msg.isSent() ? 1 : 0);
        cv.put("l_created", msg.getCreated());

        int rez = 0;
        if (!Tool.isEmptyString(msg.getId())) {
            rez = getWritableDatabase().update("form_message", cv, "_id=?", new String[]{msg.getId()});
        } else if (!Tool.isEmptyString(msg.getLinkId())) {
            rez = getWritableDatabase().update("form_message", cv, "id_link=? AND t_chat=?", new String[]{msg.getLinkId(), msg.getChatId()});
        } else if (!Tool.isEmptyString(msg.getServerId())) {
            rez = getWritableDatabase().update("form_message", cv, "server_id=? AND t_chat=?", new String[]{msg.getServerId(), msg.getChatId()});
        }
        tm.end();
        return rez > 0;
    }

    /**
     * isServerId picks server_id or the local _id as the key, always within the chat. Parse
     * failures are tracked and give null, and the cursor is closed in every case.
     */
    public FMessage findFMessage(String id, String chatId, boolean isServerId) {
        TimeMeter tm = new TimeMeter("findFMessage");
        FMessage fm = null;
        Cursor cursor = getReadableDatabase().query("form_message",
                null, (isServerId ? "server_id" : "_id") + "=? AND t_chat=?",
                new String[]{id, chatId}, null, null, null);
        try {
            if (cursor.moveToFirst())
                fm = fmFromCursor(cursor);
        } catch (Exception exception) {
            App.track(exception);
        } finally {
            cursor.close();
        }
        tm.end();
        return fm;
    }

    /**
     * Deletes by the first non-empty key, in the order local _id, server id, link id. This differs
     * from updateMessage, which tries link id before server id. Returns the number of rows
     * removed, 0 when every key is empty.
     */
    public int deleteMessage(FMessage message) {
        TimeMeter tm = new TimeMeter("deleteMessage");
        int count = 0;
        if (!Tool.isEmptyString(message.getId())) {
            count = getWritableDatabase().delete("form_message", "_id=?", new String[]{message.getId()});
        } else if (!Tool.isEmptyString(message.getServerId())) {
            count = getWritableDatabase().delete("form_message", "server_id=? AND t_chat=?", new String[]{message.getServerId(), message.getChatId()});
        } else if (!Tool.isEmptyString(message.getLinkId())) {
            count = getWritableDatabase().delete("form_message", "id_link=? AND t_chat=?", new String[]{message.getLinkId(), message.getChatId()});
        }
        tm.end();
        return count;
    }

    /**
     * Sets the counter to the given value, not an increment; the update count is only logged.
     */
    public void setCountUnreadMsg(String chatId, int unread) {
        TimeMeter tm = new TimeMeter("setCountUnreadMsg");
        ContentValues cv = new ContentValues();
        cv.put("i_count_unread", unread);
        int updated = getWritableDatabase().update("dialog", cv, "t_chat=?",
                new String[]{String.valueOf(chatId)});
        App.log("updated unread counter for chat " + chatId + " rez: " + updated);
        tm.end();
    }

    /**
     * Upserts one form per company id. t_data holds the form JSON read by getCompForm, and
     * t_data_view holds the text isFormChanged compares against.
     */
    public void setCompForm(String companyUid, String form, String view) {
        TimeMeter tm = new TimeMeter("setCompForm 3");
        ContentValues cv = new ContentValues();
        cv.put("t_data", form);
        cv.put("t_user_id", companyUid);
        cv.put("t_data_view", view);

        if (getWritableDatabase().update("comp_form",
                cv, "t_user_id=?", new String[]{companyUid}) == 0)
            getWritableDatabase().insert("comp_form", null, cv);
        tm.end();
    }

    /**
     * Builds an FMessage from the stored t_data JSON. Returns null when the company has no row,
     * the data is blank, or it fails to parse.
     */
    public FMessage getCompForm(String companyUid) {
        TimeMeter tm = new TimeMeter("setCompForm 1");
        FMessage rez = null;
        Cursor cursor = getReadableDatabase().query("comp_form",
                null, "t_user_id=?", new String[]{companyUid},
                null, null, null);
        if (cursor.moveToFirst()) {
            String s = cursor.getString(cursor.getColumnIndexOrThrow("t_data"));
            if (s != null && s.trim().length() > 0)
                try {
                    rez = new FMessage(new JSONObject(s));
                } catch (JSONException exception) {
                    App.track(exception);
                }
        }
        tm.end();
        return rez;
    }

    /**
     * True when no stored view exists for the company or it differs from the given text. For
     * example, an unsaved company always reports a change.
     */
    public boolean isFormChanged(String companyUid, String form) {
        TimeMeter tm = new TimeMeter("isFormChanged");
        String s = null;
        Cursor cursor = getReadableDatabase().query("comp_form",
                null, "t_user_id=?", new String[]{companyUid},
                null, null, null);
        if (cursor.moveToFirst())
            s = cursor.getString(cursor.getColumnIndexOrThrow("t_data_view"));
        tm.end();
        return s == null || !form.equals(s);
    }

    /**
     * Deletes messages, dialogs, members and company forms, keeping users, contact items and
     * notarizations. When called inside an open transaction, as saveDialogs does, these deletes
     * belong to that transaction.
     */
    public void clearHistory() {
        getWritableDatabase().delete("form_message", null, null);
        getWritableDatabase().delete("dialog", null, null);
        getWritableDatabase().delete("chat_member", null, null);
        getWritableDatabase().delete("comp_form", null, null);
    }

    /**
     * Hides the user instead of deleting the row, then deletes the p2p dialog "user+<id>" and its
     * messages.
     */
    public void removeChatUserByServerId(ChatUser cu) {
        TimeMeter tm = new TimeMeter("removeChatUserByServerId");
        ContentValues cv = new ContentValues();
        cv.put("b_visible", 0);
        getWritableDatabase().update("chat_user", cv, "t_user_id=?",
                new String[]{cu.getUserId()});
        deleteDialog("user+" + cu.getUserId());
        tm.end();
    }

    /**
     * Turns notifications back on for every dialog in one statement.
     */
    public void resetSettingsInChats() {
        TimeMeter tm = new TimeMeter("resetSettingsInChats");
        try {
            getWritableDatabase().execSQL("UPDATE dialog SET i_disable_notification =0");
        } catch (Exception exception) {
            App.track(exception);
        }
        tm.end();
    }

    /**
     * Counts blocked p2p dialogs rather than users, taking the flag stored on the dialog row.
     */
    public int getBlockedUsersCount() {
        TimeMeter tm = new TimeMeter("getBlockedUsersCount");
        Cursor query = getReadableDatabase().query("dialog", null, "i_is_p2p=1 AND i_is_blocked=1", null, null, null, null);
        int c = query.getCount();
        query.close();
        tm.end();
        return c;
    }

    /**
     * For each blocked p2p dialog, in name order, loads its members and keeps the collocutor when
     * a stored user exists. Dialogs whose collocutor is unknown are left out of the list.
     */
    public List<ChatUser> getBlockedChatUsers() {
        TimeMeter tm = new TimeMeter("getBlockedChatUsers");
        List<ChatUser> chatUsers = new ArrayList<>();
        try {
            Cursor cursor = getReadableDatabase().query("dialog",
                    null, "i_is_p2p=1 AND i_is_blocked=1", null, null, null, "t_name ASC");
            while (cursor.moveToNext()) {
                Dialog dialog = dFromCursor(cursor);
                if (!dialog.isP2p()) continue;
                updateDialogChatMembers(dialog);
                ChatUser user = getCollocutor(dialog);
                if (user != null)
                    chatUsers.add(user);
            }
            cursor.close();
        } catch (Exception exception) {
            App.track(exception);
        }
        tm.end();
        return chatUsers;
    }

    /**
     * id is the chat_user row _id, linking the contact item to its user.
     */
    private ContentValues cvFromContact(long id, Contact c) {
        ContentValues cv = new ContentValues();
        cv.put("i_contact_id", id);
        cv.put("t_value", c.getValue());
        cv.put("t_type", c.getType());
        return cv;
    }

    /**
     * Maps a chat_user row to a ChatUser. b_visible becomes the own flag that the save path writes
     * back through cvFromChatUser.
     */
    private ChatUser cuFromCursor(Cursor cursor) {
        ChatUser cu = new ChatUser();
        cu.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("t_user_id")));
        cu.setOwn(cursor.getInt(cursor.getColumnIndexOrThrow("b_visible")) == 1);
        cu.setLocalId(cursor.getInt(cursor.getColumnIndexOrThrow("l_local_id")));
        cu.setName(cursor.getString(cursor.getColumnIndexOrThrow("t_name")));
        cu.setIconUrl(cursor.getString(cursor.getColumnIndexOrThrow("t_icon_url")));
        cu.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("t_description")));
        cu.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("t_address")));
        cu.setCategory(cursor.getString(cursor.getColumnIndexOrThrow("t_category")));
        cu.setMsgKey(cursor.getString(cursor.getColumnIndexOrThrow("t_msg_key")));
        cu.setPayKey(cursor.getString(cursor.getColumnIndexOrThrow("t_pay_key")));
        cu.setSipLogin(cursor.getString(cursor.getColumnIndexOrThrow("t_sip_login")));
        cu.setOnline(cursor.getInt(cursor.getColumnIndexOrThrow("i_is_online")) == 1);
        cu.setCompany(cursor.getInt(cursor.getColumnIndexOrThrow("i_is_company")) == 1);
        cu.setBar(cursor.getString(cursor.getColumnIndexOrThrow("bar")));
        cu.setOperatorBar(cursor.getString(cursor.getColumnIndexOrThrow("operator_bar")));
        cu.setServerUserName(cursor.getString(cursor.getColumnIndexOrThrow("user_server_name")));

        // An oversized stored icon can exhaust memory while decoding. The error is tracked and the
        // user is returned without an icon.
        try {
            byte[] bb = cursor.getBlob(cursor.getColumnIndexOrThrow("bl_icon"));
            if (bb != null && bb.length > 0)
                cu.setIcon(BitmapFactory.decodeByteArray(bb, 0, bb.length));
        } catch (OutOfMemoryError exception) {
            App.track(exception);
        }
        return cu;
    }

    /**
     * Maps a form_message row to FMessage. A null model column becomes an empty JSON object, so
     * only a malformed model throws JSONException. Integer flags are true only when equal to 1.
     */
    private FMessage fmFromCursor(Cursor cursor) throws JSONException {
        return new FMessage(cursor.getString(cursor.getColumnIndexOrThrow("_id")),
                cursor.getString(cursor.getColumnIndexOrThrow("server_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("l_created")),
                cursor.getString(cursor.getColumnIndexOrThrow("t_from")),
                cursor.getString(cursor.getColumnIndexOrThrow("t_from_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("t_from_icon")),
                new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("t_model")) == null
                        ? "{}" : cursor.getString(cursor.getColumnIndexOrThrow("t_model"))),
                cursor.getString(cursor.getColumnIndexOrThrow("t_chat")),
                cursor.getString(cursor.getColumnIndexOrThrow("t_class")),
                cursor.getString(cursor.getColumnIndexOrThrow("t_view")),
                cursor.getString(cursor.getColumnIndexOrThrow("id_link")),
                cursor.getString(cursor.getColumnIndexOrThrow("id_proc")),
                cursor.getString(cursor.getColumnIndexOrThrow("t_msg_pkey")),
                cursor.getInt(cursor.getColumnIndexOrThrow("i_sent")) == 1,
                cursor.getString(cursor.getColumnIndexOrThrow("t_view_type")),
                cursor.getInt(cursor.getColumnIndexOrThrow("i_encrypted")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("decrypted")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("only_from_operators")) == 1,
                cursor.getInt(cursor.getColumnIndexOrThrow("up_hole")) == 1);
    }

    private Notarization ntFromCursor(Cursor cursor) throws JSONException {
        return new Notarization(cursor.getString(cursor.getColumnIndexOrThrow("t_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("tx_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("time")));
    }

    /**
     * Maps a dialog row to Dialog, taking every column from the row.
     */
    private Dialog dFromCursor(Cursor cursor) {
        Dialog d = new Dialog();
        d.setChatId(cursor.getString(cursor.getColumnIndexOrThrow("t_chat")));
        d.setP2p(cursor.getInt(cursor.getColumnIndexOrThrow("i_is_p2p")) == 1);
        d.setIsCompany(cursor.getInt(cursor.getColumnIndexOrThrow("i_is_company")) == 1);
        d.setFavorite(cursor.getInt(cursor.getColumnIndexOrThrow("i_is_favorite")) == 1);
        // Checks whether the cursor has the column before reading it. A missing i_is_blocked is
        // treated as not blocked.
        if (Arrays.asList(cursor.getColumnNames()).contains("i_is_blocked"))
            d.setBlock(cursor.getInt(cursor.getColumnIndexOrThrow("i_is_blocked")) == 1);
        else
            d.setBlock(false);
        d.setDeleted(cursor.getInt(cursor.getColumnIndexOrThrow("i_is_deleted")) == 1);
        d.setMute(cursor.getInt(cursor.getColumnIndexOrThrow("i_disable_notification")) == 1);
        d.setName(cursor.getString(cursor.getColumnIndexOrThrow("t_name")));
        d.setLastMsgTime(cursor.getLong(cursor.getColumnIndexOrThrow("l_l_time")));
        d.setIconUrl(cursor.getString(cursor.getColumnIndexOrThrow("t_icon_url")));
        d.setKey(cursor.getString(cursor.getColumnIndexOrThrow("t_chat_key")));
        d.setDesc(cursor.getString(cursor.getColumnIndexOrThrow("t_description")));
        // A missing s_status is treated as 4, the same default the upgrade gave existing rows.
        if (Arrays.asList(cursor.getColumnNames()).contains("s_status"))
            d.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("s_status")));
        else d.setStatus(4);
        d.setType(cursor.getString(cursor.getColumnIndexOrThrow("t_type")));
        d.setCountUnread(cursor.getInt(cursor.getColumnIndexOrThrow("i_count_unread")));
        d.setCompanyId(cursor.getString(cursor.getColumnIndexOrThrow("t_company_id")));
        // Only previews longer than 100 characters after trimming are cut to 100 and have newlines
        // replaced by spaces. Shorter text is kept exactly as stored, newlines included.
        String lastMsg = cursor.getString(cursor.getColumnIndexOrThrow("t_l_msg"));
        if (lastMsg != null && lastMsg.trim().length() > 100)
            lastMsg = lastMsg.trim().substring(0, 100).replace('\n', ' ');
        d.setLastMessage(lastMsg);
        return d;
    }

    /**
     * The time is taken when the row is built, not from the Notarization.
     */
    private ContentValues cvFromNotarize(Notarization n) {
        ContentValues cv = new ContentValues();
        cv.put("t_name", n.getFname());
        cv.put("tx_id", n.getTxId());
        cv.put("time", System.currentTimeMillis());
        return cv;
    }

    /**
     * Maps a message to columns. server_id and t_msg_pkey are left out when null, so an update
     * does not clear them. A missing creation time becomes the current time.
     */
    private ContentValues cvFromMessage(FMessage fm) {
        ContentValues cv = new ContentValues();
        cv.put("_id", fm.getId());
        if (fm.getServerId() != null)
            cv.put("server_id", fm.getServerId());
        if (fm.getCreated() > 0)
            cv.put("l_created", fm.getCreated());
        else cv.put("l_created", System.currentTimeMillis());
        cv.put("t_from", fm.getFrom());
        cv.put("t_from_name", fm.getFromName());
        cv.put("t_from_icon", fm.getFromPhoto());
        cv.put("t_chat", fm.getChatId());
        cv.put("t_class", fm.getFormClass());
        cv.put("t_view", fm.getView() == null ? null : fm.getView().toString());
        cv.put("t_view_type", fm.getViewType());
        cv.put("t_model", fm.getModel() != null ? fm.getModel().toString() : null);
        cv.put("id_link", fm.getLinkId());
        cv.put("id_proc", fm.getProcId());
        if (fm.getPkey() != null)
            cv.put("t_msg_pkey", fm.getPkey());
        cv.put("i_sent", fm.isSent() ? 1 : 0);
        cv.put("i_encrypted", fm.isEncrypted());
        cv.put("decrypted", fm.isDecrypted() ? 1 : 0);
        cv.put("only_from_operators", fm.isToOperators() ? 1 : 0);
        cv.put("up_hole", fm.isUpHole() ? 1 : 0);
        return cv;
    }

    /**
     * Maps a user to chat_user columns. b_visible comes from the own flag, booleans become 0 or 1,
     * and the icon, when present, is stored as lossless PNG bytes.
     */
    private ContentValues cvFromChatUser(ChatUser cu) {
        ContentValues cv = new ContentValues();

        cv.put("l_local_id", cu.getLocalId());
        cv.put("t_user_id", cu.getUserId());
        cv.put("t_name", cu.getName());
        cv.put("b_visible", cu.isOwn() ? 1 : 0);
        cv.put("t_icon_url", cu.getIconUrl());
        cv.put("t_description", cu.getDescription());
        cv.put("t_address", cu.getAddress());
        cv.put("i_is_online", cu.isOnline() ? 1 : 0);
        cv.put("t_category", cu.getCategory());
        cv.put("i_is_company", cu.isCompany() ? 1 : 0);
        cv.put("t_msg_key", cu.getMsgKey());
        cv.put("t_pay_key", cu.getPayKey());
        cv.put("t_sip_login", cu.getSipLogin());
        cv.put("bar", cu.getBar());
        cv.put("user_server_name", cu.getServerUserName());
        cv.put("operator_bar", cu.getOperatorBar());
        if (cu.getIcon() != null) {
            ByteArrayOutputStream byteArrayOutputStream =
                    new ByteArrayOutputStream();
            cu.getIcon().compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            cv.put("bl_icon", byteArray);
        }
        if (cu.getLocalId() > 0)
            cv.put("l_local_id", cu.getLocalId());
        return cv;
    }

    /**
     * Maps a dialog to columns. The description is written only when non-empty, so an update does
     * not erase a stored one.
     */
    private ContentValues cvFromDialog(Dialog d) {
        ContentValues cv = new ContentValues();
        cv.put("t_name", d.getName());
        cv.put("t_chat", d.getChatId());
        cv.put("i_is_p2p", d.isP2p() ? 1 : 0);
        cv.put("i_is_company", d.isCompany() ? 1 : 0);
        cv.put("t_type", d.getType());
        cv.put("t_company_id", d.getCompanyId());
        cv.put("i_is_favorite", d.isFavorite() ? 1 : 0);
        cv.put("i_is_blocked", d.isBlock() ? 1 : 0);
        cv.put("i_is_deleted", d.isDeleted() ? 1 : 0);
        cv.put("t_chat_key", d.getKey());
        cv.put("s_status", d.getStatus());
        cv.put("i_disable_notification", d.isMute() ? 1 : 0);
        cv.put("t_icon_url", d.getIconUrl());
        if (d.getDesc() != null && d.getDesc().length() > 0)
            cv.put("t_description", d.getDesc());
        // The last-message time is written only when both time and text are set. This way an
        // update never resets a stored time to 0, while the text itself is always written.
        if (!(d.getLastMsgTime() == 0 || d.getLastMessage().length() == 0))
            cv.put("l_l_time", d.getLastMsgTime());
        cv.put("t_l_msg", d.getLastMessage());
        return cv;
    }

    /**
     * Reads only role, user id and name; the chat id is implied by the query.
     */
    private ChatMember cmFromCursor(Cursor cursor) {
        ChatMember cm = new ChatMember();
        cm.setRole(cursor.getString(cursor.getColumnIndexOrThrow("t_role")));
        cm.setUserId(cursor.getString(cursor.getColumnIndexOrThrow("t_user_id")));
        cm.setName(cursor.getString(cursor.getColumnIndexOrThrow("t_name")));
        return cm;
    }

    /**
     * The chat id is passed separately because ChatMember is stored without it.
     */
    private ContentValues cvFromMembers(ChatMember cm, String chatId) {
        ContentValues cv = new ContentValues();
        cv.put("t_role", cm.getRole());
        cv.put("t_chat", chatId);
        cv.put("t_name", cm.getName());
        cv.put("t_user_id", cm.getUserId());
        return cv;
    }

    /**
     * Reads value and type by name, so it works on the chat_user join in getChatUsers as well as
     * on plain contact_item rows.
     */
    private Contact contactFromCursor(Cursor cursor) {
        Contact c = new Contact();
        c.setValue(cursor.getString(cursor.getColumnIndexOrThrow("t_value")));
        c.setType(cursor.getString(cursor.getColumnIndexOrThrow("t_type")));
        return c;
    }

    /**
     * Sums the per-dialog unread counters of dialogs with status below 3. Example: statuses 1, 2
     * and 3 with counters 4, 2 and 7 give 6. The third is left out because setDialogStatus resets
     * counters at 3 and above.
     */
    public int getCountUnreadMessages() {
        TimeMeter tm = new TimeMeter("getCountUnreadMessages");
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query("dialog", null, "s_status < ?",
                new String[]{"3"}, null, null, null);
        int count = 0;
        while (cursor.moveToNext()) {
            count += cursor.getInt(cursor.getColumnIndexOrThrow("i_count_unread"));
        }
        cursor.close();
        tm.end();
        return count;
    }

    /**
     * Returns the largest server_id stored for the chat, as SQLite orders those values, or null
     * when the chat has no messages.
     */
    public String getEndPacketId(String chatId) {
        TimeMeter tm = new TimeMeter("getEndPacketId");
        String packetId = null;
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT MAX(server_id) FROM form_message WHERE t_chat=?", new String[]{chatId});
            if (cursor.moveToFirst())
                packetId = cursor.getString(0);
            cursor.close();
        } catch (Exception exception) {
            App.track(exception);
        }
        tm.end();
        return packetId;
    }

    /**
     * Stores the member's name as the server name of the matching user. When no user row exists, a
     * hidden user with that id and name is created through saveChatUser. Errors are tracked.
     */
    public void updateChatUser(ChatMember member) {
        ContentValues cvMember = new ContentValues();
        cvMember.put("user_server_name", member.getName());

        try {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            int updated = sqLiteDatabase.update("chat_user", cvMember, "t_user_id=?",
                    new String[]{member.getUserId()});
            App.log("updateChatUser: " + member + "\n updated " + updated);
            if (updated == 0) {
                ChatUser userMember = new ChatUser();
                userMember.setUserId(member.getUserId());
                userMember.setName(member.getName());
                userMember.setServerUserName(member.getName());
                userMember.setOwn(false);
                saveChatUser(userMember);
            }
        } catch (Exception exception) {
            App.track(exception);
        }
    }

    /**
     * Unlike updateDialogChatMembers, there is no GROUP BY, so duplicate member rows all appear
     * here.
     */
    public List<ChatMember> getMembers(String chatId) {
        List<ChatMember> members = new ArrayList<>();
        try {
            Cursor cursor = getReadableDatabase().query("chat_member",
                    null, "t_chat=?", new String[]{chatId}, null, null, null);
            while (cursor.moveToNext())
                members.add(cmFromCursor(cursor));
            cursor.close();
        } catch (Exception exception) {
            App.track(exception);
        }

        return members;
    }

    /**
     * Flags the message, matched by local _id in any chat, as unsent so that getUnsentMessages
     * picks it up again.
     */
    public void setFMessageNotSend(String id) {
        TimeMeter tm = new TimeMeter("setFMessageNotSend");
        ContentValues cv = new ContentValues();
        cv.put("i_sent", 0);
        getWritableDatabase().update("form_message", cv, "_id=?", new String[]{id});
        tm.end();
    }

    /**
     * If the chat is unknown, posts a ChatInfoRequest on the Bus instead of changing anything.
     * Otherwise it clears the soft-delete flag when set. For a p2p chat it also makes the
     * collocutor visible again, but only if that user is currently hidden.
     */
    public void setChatNotDeleted(String chatId) {
        TimeMeter tm = new TimeMeter("setChatNotDeleted");
        Dialog d = findDialog(chatId, false, true);
        if (d == null) {
            Bus.getInstance().post(new ChatInfoRequest(chatId));
        } else {
            if (d.isDeleted()) {
                ContentValues cv = new ContentValues();
                cv.put("i_is_deleted", 0);
                int updated = getWritableDatabase().update("dialog", cv, "t_chat=?",
                        new String[]{String.valueOf(chatId)});
                App.log("set chat not deleted " + chatId + " rez: " + updated);
            }
            if (d.isP2p()) {
                ChatUser cu = getCollocutor(d);
                if (cu != null && !cu.isOwn()) {
                    ContentValues cv = new ContentValues();
                    cv.put("b_visible", 1);
                    int updated = getWritableDatabase().update("chat_user", cv, "t_user_id=?",
                            new String[]{String.valueOf(cu.getUserId())});
                    App.log("set user not deleted " + chatId + " rez: " + updated);
                }
            }
        }
        tm.end();
    }
}
