package mobi.evvato;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.evvato.connectors.DbHelper;
import mobi.evvato.events.FindCtByPhoneResponseEvent;
import mobi.evvato.model.ChatUser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcMainTest extends AppTest {
    /** The phone book: the contacts provider's phone rows (contact id, name, number). */
    public static class PhoneBook extends ContentProvider {
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()))
                for (String[] row : rows) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++)
                        values[i] = projection[i].equals(ContactsContract.CommonDataKinds.Phone.CONTACT_ID) ? row[0]
                                : projection[i].equals(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) ? row[1] : row[2];
                    c.addRow(values);
                }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The rows of the main screen's contact lists. */
    static List<View> shownRows(AcMain main) {
        List<View> rows = new ArrayList<>();
        ViewGroup pager = (ViewGroup) main.findViewById(R.id.contacts_viewpager);
        for (int p = 0; p < pager.getChildCount(); p++) {
            if (!(pager.getChildAt(p) instanceof ListView))
                continue;
            ListView lv = (ListView) pager.getChildAt(p);
            for (int i = 0; i < lv.getAdapter().getCount(); i++)
                rows.add(lv.getAdapter().getView(i, null, lv));
        }
        return rows;
    }

    /** The names the main screen's contact lists show, sorted. */
    static List<String> shownNames(AcMain main) {
        List<String> names = new ArrayList<>();
        for (View row : shownRows(main)) {
            TextView name = (TextView) row.findViewById(R.id.adapter_contact_tv_name);
            if (name != null)
                names.add(name.getText().toString());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void listsRegisteredPeopleOfThePhoneBookAndFindsOneMoreByPhone() throws Exception {
        startServer();
        server.addUser("+380501000001", "Anna");
        server.addUser("+380501000002", "Boris");
        server.addUser("+380501000003", "Vera");
        PhoneBook.rows.clear();
        PhoneBook.rows.add(new String[]{"1", "Anna K", "+38 050 100 0001"});
        PhoneBook.rows.add(new String[]{"2", "Boris", "+380501000002"});
        PhoneBook.rows.add(new String[]{"3", "Dmytro", "+380509999999"});
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);

        final AcMain main = signIn("+380501112233");
        final List<String> two = new ArrayList<>();
        two.add("Anna K");
        two.add("Boris");
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return shownNames(main).equals(two);
            }
        }));

        click(main.findViewById(R.id.tvSearchAdd));
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.etPhone)).setText("+380501000003");
        click(add.getButton(AlertDialog.BUTTON_POSITIVE));
        final List<String> three = new ArrayList<>(two);
        three.add("Vera");
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return shownNames(main).equals(three);
            }
        }));
    }

    @Test
    public void aPhoneBookPersonWhoIsNotRegisteredIsFoundAndInvitedBySms() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        PhoneBook.rows.clear();
        PhoneBook.rows.add(new String[]{"1", "Bob", bob.phone});
        PhoneBook.rows.add(new String[]{"2", "Dan", "+380509990000"});
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        final AcMain main = signIn("+380501112233");
        assertTrue(waitFor(() -> !DbHelper.getInstance().getNoSenderHolders().isEmpty()));

        type(main, R.id.etSearch, "Dan");
        final ListView found = (ListView) main.findViewById(R.id.lvSearch);
        final View[] dan = new View[1];
        assertTrue(waitFor(() -> {
            for (int i = 0; i < found.getAdapter().getCount(); i++) {
                View row = found.getAdapter().getView(i, null, found);
                TextView name = (TextView) row.findViewById(R.id.adapter_contact_tv_name);
                if (name != null && "Dan".equals(name.getText().toString()))
                    dan[0] = row;
            }
            return dan[0] != null;
        }));
        click(dan[0].findViewById(R.id.adapter_contact_root));
        click(open(AcContactInfo.class).findViewById(R.id.btnAddContact));
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));

        ComponentName sms = new ComponentName("org.example.sms", "org.example.sms.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("smsto");
        filter.addDataType("vnd.android-dir/mms-sms");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(sms);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(sms, filter);
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Intent invite = shadowOf(main).getNextStartedActivity();
        assertEquals("smsto:", invite.getDataString());
        assertEquals("+380509990000", invite.getStringExtra("address"));
        assertEquals(main.getString(R.string.invite_txt), invite.getStringExtra("sms_body"));
    }

    /** The unread counts the main screen's rows show, by name. */
    static List<String> shownUnread(AcMain main) {
        List<String> shown = new ArrayList<>();
        for (View row : shownRows(main)) {
            TextView unread = (TextView) row.findViewById(R.id.adapter_contact_tv_unread_msg);
            if (unread != null && unread.getVisibility() == View.VISIBLE)
                shown.add(((TextView) row.findViewById(R.id.adapter_contact_tv_name)).getText() + ":" + unread.getText());
        }
        return shown;
    }

    @Test
    public void aReplyWhileTheChatIsClosedShowsUnreadAndANotification() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        final AcMain main = signInWith("+380501112233", bob);
        ActivityController<AcChat> chat = AcChatTest.startChat("user+" + bob.userId);
        type(chat.get(), R.id.etBarText, "Hi Bob");
        click(chat.get().findViewById(R.id.btnBarSend));
        String chatId = bob.next("msg").getJSONObject("msg").getString("chatId");
        chat.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        bob.send(AcChatTest.text(chatId, "Hi!"));
        final NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return shownUnread(main).contains("Bob:1") && shadowOf(nm).size() == 1;
            }
        }));
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(AcChat.class.getName(), tap.getComponent().getClassName());
        assertEquals("user+" + bob.userId, tap.getStringExtra("extra_chat_id"));
    }

    @Test
    public void aTickStaysWithItsUserWhenTheRowIsReused() throws Exception {
        startServer();
        AcMain main = signIn("+380501112233");
        List<ChatUser> found = new ArrayList<>(); // the server found two users for one phone
        for (String name : new String[]{"Anna", "Boris"}) {
            ChatUser cu = new ChatUser();
            cu.setName(name);
            cu.setOwn(false);
            found.add(cu);
        }
        Bus.getInstance().post(new FindCtByPhoneResponseEvent(found));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = AcChatTest.listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        View row = list.getAdapter().getView(0, null, list);
        click(row);
        CheckBox tick = (CheckBox) row.findViewById(R.id.cbSelectGroupUser);
        assertTrue(tick.isChecked());
        list.getAdapter().getView(1, row, list); // scrolled: Anna's row now shows Boris
        assertFalse(tick.isChecked());
    }

    /** Waits, the main screen not running, for the list's adapter to hold n rows; the list must know of them. */
    static void listKnows(ListView list, int n) throws Exception {
        for (long end = System.currentTimeMillis() + 2000; list.getAdapter().getCount() != n && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        assertEquals(list.getAdapter().getCount(), list.getCount());
    }

    @Test
    public void theSearchListIsToldOfEachChangeOfItsRows() throws Exception {
        startServer();
        server.addUser("+380501000004", "Bob");
        AcMain main = signInWith("+380501112233", new Peer(server, "+380501000002", "Boris"));
        final ListView list = (ListView) main.findViewById(R.id.lvSearch);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 3)); // its two headers and Boris
        type(main, R.id.etSearch, "Bo");
        // the global results come: Boris, who is a contact already, and Bob
        for (long end = System.currentTimeMillis() + 20000; list.getAdapter().getCount() <= 3 && System.currentTimeMillis() < end; )
            if (shadowOf(Looper.getMainLooper()).isIdle())
                Thread.sleep(10);
            else
                shadowOf(Looper.getMainLooper()).runOneTask();
        listKnows(list, 4);
        type(main, R.id.etSearch, "B"); // too short for the global results
        listKnows(list, 3);
    }
}
