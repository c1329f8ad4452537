package mobi.evvato;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import mobi.evvato.connectors.DbHelper;
import mobi.evvato.events.GetUserInfoRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AcChatTest extends AppTest {
    static AcChat openChat(String chatId) {
        Intent i = new Intent(App.getInstance(), AcChat.class).putExtra("extra_chat_id", chatId);
        return Robolectric.buildActivity(AcChat.class, i).setup().get();
    }

    /** The texts of the chat's message rows, in order. */
    static List<String> shownTexts(AcChat chat) {
        RecyclerView rv = (RecyclerView) chat.findViewById(R.id.listChat);
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = rv.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder vh = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(vh, i);
            View text = vh.itemView.findViewById(R.id.tvTextMsg);
            if (text instanceof TextView && text.getVisibility() == View.VISIBLE)
                texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    @Test
    public void typedTextReachesTheOtherUserAndTheReplyShows() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        signIn("+380501112233");
        // the app knows Bob, as after his contact card; the chat's bar comes with the chat's dialog
        Bus.getInstance().post(new GetUserInfoRequest(bob.userId));
        assertTrue(waitFor(() -> DbHelper.getInstance().findChatUserById(bob.userId, false, 103) != null));
        final AcChat chat = openChat("user+" + bob.userId);
        assertTrue(waitFor(() -> chat.findViewById(R.id.etBarText) != null));
        type(chat, R.id.etBarText, "Hello Bob");
        click(chat.findViewById(R.id.btnBarSend));
        JSONObject got = bob.next("msg").getJSONObject("msg");
        assertEquals("Hello Bob", got.getJSONObject("model").getString("text"));

        bob.send(new JSONObject().put("cmd", "MsgSendRequest").put("msg", new JSONObject().put("chatId", got.getString("chatId"))
                .put("class", "text").put("model", new JSONObject().put("text", "Hi!"))));
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return shownTexts(chat).contains("Hi!") && shownTexts(chat).contains("Hello Bob");
            }
        }));
        bob.close();
    }
}
