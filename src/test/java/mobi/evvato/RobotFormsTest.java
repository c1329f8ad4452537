package mobi.evvato;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static mobi.evvato.AcChatTest.shownTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The main screen's shortcuts to the robot "sender": its forms in the robot chat, filled in and answered. */
@RunWith(RobolectricTestRunner.class)
public class RobotFormsTest extends AppTest {
    /** The last form the chat shows (a robot row), or null. */
    static View lastForm(AcChat chat) {
        RecyclerView rv = (RecyclerView) chat.findViewById(R.id.listChat);
        RecyclerView.Adapter adapter = rv.getAdapter();
        View form = null;
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            if (adapter.getItemViewType(i) == 0) {
                RecyclerView.ViewHolder vh = adapter.createViewHolder(rv, 0);
                adapter.bindViewHolder(vh, i);
                form = vh.itemView;
            }
        return form;
    }

    /** The form's views in order. */
    static List<View> views(View v, List<View> into) {
        into.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            views(((ViewGroup) v).getChildAt(i), into);
        return into;
    }

    /** Types the texts into the form's inputs, in order, and presses its button. */
    static void fillIn(View form, String... texts) {
        int i = 0;
        for (View v : views(form, new ArrayList<View>()))
            if (v instanceof EditText)
                ((EditText) v).setText(texts[i++]);
        for (View v : views(form, new ArrayList<View>()))
            if (v instanceof Button)
                click(v);
    }

    static String formText(View form) {
        StringBuilder sb = new StringBuilder();
        for (View v : views(form, new ArrayList<View>()))
            if (v instanceof TextView && !(v instanceof EditText) && !(v instanceof Button))
                sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    @Test
    public void sentMoneyMovesBetweenTheAccountsAndTheReceiptShows() throws Exception {
        startServer();
        server.addUser("+380502223344", "Bob");
        AcMain main = signIn("+380501112233");
        click(main.findViewById(R.id.iv_transfer));
        final AcChat chat = open(AcChat.class);
        assertTrue(waitFor(() -> lastForm(chat) != null));
        assertEquals("Send money. Your balance: 1000.00\n", formText(lastForm(chat)));
        fillIn(lastForm(chat), "+380502223344", "25");
        assertTrue(waitFor(() -> shownTexts(chat).contains("Sent 25.00 to Bob. Your balance: 975.00")));
        assertEquals("1025.00", server.getBalance("+380502223344"));
    }

    @Test
    public void shopShowsItsGoodsAndConfirmsAnOrder() throws Exception {
        startServer();
        AcMain main = signIn("+380501112233");
        click(main.findViewById(R.id.iv_cart));
        final AcChat chat = open(AcChat.class);
        assertTrue(waitFor(() -> lastForm(chat) != null));
        assertTrue(formText(lastForm(chat)).contains("Coffee: 2.50\nBook: 12.00\n"));
        fillIn(lastForm(chat), "coffee", "2");
        assertTrue(waitFor(() -> shownTexts(chat).contains("Order 1 confirmed: 2 x Coffee, 5.00. Your balance: 995.00")));
    }

    @Test
    public void whatIsTypedInAFormStaysWhenItsRowIsShownAgain() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        signIn("+380501112233");
        JSONObject form = AcChatTest.text("user+" + App.getInstance().getMyUserId(), "");
        form.getJSONObject("msg").put("view", new JSONObject().put("type", "vertical").put("items", new JSONArray()
                .put(new JSONObject().put("type", "input").put("name", "answer"))).put("name", "root"));
        bob.send(form);
        final AcChat chat = AcChatTest.openChat("user+" + bob.userId);
        assertTrue(waitFor(() -> lastForm(chat) != null));
        fillIn(lastForm(chat), "yes");
        String typed = "";
        for (View v : views(lastForm(chat), new ArrayList<View>())) // the row bound again, as after a scroll
            if (v instanceof EditText)
                typed += ((EditText) v).getText();
        assertEquals("yes", typed);
    }
}
