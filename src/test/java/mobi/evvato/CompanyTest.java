package mobi.evvato;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static mobi.evvato.AcChatTest.shownTexts;
import static mobi.evvato.RobotFormsTest.fillIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Companies: a company's card with its form, and its operators' side of the chats with it. */
@RunWith(RobolectricTestRunner.class)
public class CompanyTest extends AppTest {
    @Test
    public void cardShowsTheCompanysFormAndItsSendReachesTheOperator() throws Exception {
        startServer();
        Peer olga = new Peer(server, "+380503334455", "Olga");
        String acme = server.addCompany("+380441234567", "Acme", "+380503334455");
        signIn("+380501112233");
        Intent i = new Intent(App.getInstance(), AcContactInfo.class).putExtra("user_id", acme);
        AcContactInfo card = Robolectric.buildActivity(AcContactInfo.class, i).setup().get();
        final ViewGroup wrapper = (ViewGroup) card.findViewById(R.id.rlChatWrapper);
        assertTrue(waitFor(() -> wrapper.getChildCount() == 1 && wrapper.getChildAt(0) instanceof LinearLayout));
        fillIn(wrapper.getChildAt(0), "When do you open?");

        JSONObject msg = olga.next("msg").getJSONObject("msg");
        assertEquals("When do you open?", msg.getJSONObject("model").getString("question"));
        olga.send(new JSONObject().put("cmd", "ChatInfoRequest").put("chatId", msg.getString("chatId")));
        JSONObject dialog = olga.next("ChatInfo").getJSONObject("dialog");
        assertEquals("oper " + acme, dialog.getString("type") + " " + dialog.getString("companyId"));
    }

    @Test
    public void operatorOpensACustomersChatInTheOperatorChatAndSeesTheOtherOperators() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        server.addUser("+380503334455", "Olga");
        String acme = server.addCompany("+380441234567", "Acme", "+380501112233", "+380503334455");
        for (String question : new String[]{"Hello Acme", "Open on Sunday?"}) {
            bob.send(new JSONObject().put("cmd", "MsgSendRequest").put("msg", new JSONObject().put("chatId", "user+" + acme)
                    .put("class", "text").put("model", new JSONObject().put("text", question))));
            bob.next("MsgAck");
        }
        final AcMain main = signIn("+380501112233");

        final View[] row = new View[1];
        final TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        assertTrue(waitFor(() -> {
            tabs.setCurrentTab(2); // companies
            return (row[0] = row(main, "Acme", true)) != null;
        }));
        click(row[0].findViewById(R.id.adapter_contact_root));
        final AcOperatorChat chat = open(AcOperatorChat.class);
        assertTrue(waitFor(() -> shownTexts(chat).contains("Open on Sunday?")));
        assertEquals("Bob", ((TextView) chat.findViewById(R.id.tvChatTitle)).getText().toString());
        for (String answer : new String[]{"Hi Bob", "Yes, till six"}) {
            type(chat, R.id.etBarText, answer);
            click(chat.findViewById(R.id.btnBarSend));
            assertEquals(answer, bob.next("msg").getJSONObject("msg").getJSONObject("model").getString("text"));
        }
        assertTrue(waitFor(() -> shownTexts(chat).equals(Arrays.asList("Hello Acme", "Open on Sunday?", "Hi Bob", "Yes, till six"))));

        click(chat.findViewById(R.id.llAddUserToChat));
        final AcContactsMulti invite = open(AcContactsMulti.class);
        final ListView list = (ListView) invite.findViewById(R.id.lvContacts);
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0) != null));
        assertEquals("Olga", ((mobi.evvato.model.ChatUser) list.getAdapter().getItem(0)).getName());
        click(list.getAdapter().getView(0, null, list));
        click(invite.findViewById(R.id.tv_select));
        returnResult(chat, invite);
        assertEquals(invite.getIntent().getStringExtra("chat_id"), shadowOf(invite).getResultIntent().getStringExtra("chat_id"));

        // the invite's ChatInfo keeps the chat a company's: it stays on the companies tab and reopens as the operator chat
        chat.finish();
        assertTrue(waitFor(() -> {
            tabs.setCurrentTab(2);
            return (row[0] = row(main, "Acme", false)) != null;
        }));
        click(row[0].findViewById(R.id.adapter_contact_root));
        final AcOperatorChat reopened = open(AcOperatorChat.class);
        assertTrue(waitFor(() -> shownTexts(reopened).equals(Arrays.asList("Hello Acme", "Open on Sunday?", "Hi Bob", "Yes, till six"))));
        assertEquals("Bob", ((TextView) reopened.findViewById(R.id.tvChatTitle)).getText().toString());
    }

    /** The main screen's row with this name (and unread messages, if asked), or null. */
    static View row(AcMain main, String name, boolean unread) {
        for (View row : AcMainTest.shownRows(main)) {
            TextView tv = (TextView) row.findViewById(R.id.adapter_contact_tv_name);
            View count = row.findViewById(R.id.adapter_contact_tv_unread_msg);
            if (tv != null && name.equals(tv.getText().toString()) && (!unread || count.getVisibility() == View.VISIBLE))
                return row;
        }
        return null;
    }
}
