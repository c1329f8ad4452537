package mobi.evvato;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import mobi.evvato.connectors.DbHelper;
import mobi.evvato.events.Add2ChatRequest;
import mobi.evvato.events.GetUserInfoRequest;
import mobi.evvato.events.MsgUpdatedEvent;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Utils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mobi.evvato.adapters.MsgListAdapter;
import mobi.evvato.tool.LWallet;
import mobi.evvato.tool.Tool;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcChatTest extends AppTest {
    /** Starts the chat screen and waits for its send bar and its first load. */
    static ActivityController<AcChat> startChat(String chatId) throws Exception {
        Intent i = new Intent(App.getInstance(), AcChat.class).putExtra("extra_chat_id", chatId);
        final ActivityController<AcChat> c = Robolectric.buildActivity(AcChat.class, i).setup();
        if (!waitFor(new Condition() {
            @Override
            public boolean holds() {
                RecyclerView rv = (RecyclerView) c.get().findViewById(R.id.listChat);
                return c.get().findViewById(R.id.etBarText) != null && rv.getAdapter().getItemCount() > 0;
            }
        }))
            throw new AssertionError("the chat did not open");
        return c;
    }

    static AcChat openChat(String chatId) throws Exception {
        return startChat(chatId).get();
    }

    /** The texts of the chat's message rows, in order. */
    static List<String> shownTexts(AcChat chat) {
        RecyclerView rv = (RecyclerView) chat.findViewById(R.id.listChat);
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = rv.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            View text = row(rv, i).findViewById(R.id.tvTextMsg);
            if (text instanceof TextView && text.getVisibility() == View.VISIBLE)
                texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    static View row(RecyclerView rv, int position) {
        RecyclerView.ViewHolder vh = rv.getAdapter().createViewHolder(rv, rv.getAdapter().getItemViewType(position));
        rv.getAdapter().bindViewHolder(vh, position);
        return vh.itemView;
    }

    /** The list a dialog shows (a long-press menu, the members window). */
    static ListView listIn(View v) {
        if (v instanceof ListView && ((ListView) v).getAdapter() != null)
            return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView lv = listIn(((ViewGroup) v).getChildAt(i));
            if (lv != null)
                return lv;
        }
        return null;
    }

    /** Long-presses the chat's last message and picks an item of its menu. */
    static void pickOnLastMessage(AcChat chat, int item) {
        RecyclerView rv = (RecyclerView) chat.findViewById(R.id.listChat);
        row(rv, rv.getAdapter().getItemCount() - 1).findViewById(R.id.vMsgBody).performLongClick();
        ListView menu = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject text(String chatId, String text) throws Exception {
        return new JSONObject().put("cmd", "MsgSendRequest").put("msg", new JSONObject().put("chatId", chatId)
                .put("class", "text").put("model", new JSONObject().put("text", text)));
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

        bob.send(text(got.getString("chatId"), "Hi!"));
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return shownTexts(chat).contains("Hi!") && shownTexts(chat).contains("Hello Bob");
            }
        }));
        bob.close();
    }

    @Test
    public void stickerAlertAndVibroFromTheBarReachTheOtherUser() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        signIn("+380501112233");
        AcChat chat = openChat("user+" + bob.userId);
        View bar = chat.findViewById(R.id.llChatBar);
        click(bar.findViewWithTag("sticker"));
        JSONObject got = bob.next("msg").getJSONObject("msg");
        assertEquals("sticker", got.getString("class"));
        assertEquals("dog_wink", got.getJSONObject("model").getString("id"));
        click(bar.findViewWithTag("alert"));
        got = bob.next("msg").getJSONObject("msg");
        assertEquals("kickass.alert.sender", got.getString("class"));
        assertEquals("alert", got.getJSONObject("model").getString("state"));
        click(bar.findViewWithTag("vibro"));
        assertEquals("_vibro", bob.next("msg").getJSONObject("msg").getJSONObject("model").getString("id"));

        // the alert's row shows nothing; its holder, recycled for the vibro sticker after it, shows that sticker
        final RecyclerView rv = (RecyclerView) chat.findViewById(R.id.listChat);
        final RecyclerView.ViewHolder[] alert = new RecyclerView.ViewHolder[1];
        final int[] at = new int[1];
        assertTrue(waitFor(() -> {
            for (at[0] = 0; at[0] < rv.getAdapter().getItemCount() - 1; at[0]++) {
                if (rv.getAdapter().getItemViewType(at[0]) != 1) // mine
                    continue;
                alert[0] = rv.getAdapter().createViewHolder(rv, 1);
                rv.getAdapter().bindViewHolder(alert[0], at[0]);
                View image = alert[0].itemView.findViewById(R.id.rlImageBody);
                if (alert[0].itemView.getVisibility() != View.VISIBLE || image == null)
                    return true;
            }
            return false;
        }));
        rv.getAdapter().bindViewHolder(alert[0], at[0] + 1);
        assertEquals(View.VISIBLE, alert[0].itemView.getVisibility());
        assertEquals(View.VISIBLE, alert[0].itemView.findViewById(R.id.rlImageBody).getVisibility());
    }

    @Test
    public void scrollingUpLoadsOlderMessagesInOrder() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        String me = server.addUser("+380501112233", "Me");
        final List<String> all = new ArrayList<>();
        for (int i = 1; i <= 30; i++) {
            bob.send(text("user+" + me, "m" + i));
            bob.next("MsgAck");
            all.add("m" + i);
        }
        signInWith("+380501112233", bob);
        final AcChat chat = openChat("user+" + bob.userId);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return shownTexts(chat).equals(all.subList(10, 30));
            }
        }));
        long opened = System.currentTimeMillis(); // the first history was asked before it was shown
        // the chat asks the server for history at most once in 10 s
        Thread.sleep(Math.max(0, opened + 10500 - System.currentTimeMillis()));
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.listChat);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        // the user pulls the list down and holds it before letting go
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 150, 0));
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return shownTexts(chat).equals(all);
            }
        }));
        assertEquals(all, scrolledTexts(list)); // the rows the list itself shows, each told where it went
    }

    /** The texts of the rows the list lays out, scrolled through from the top. */
    static List<String> scrolledTexts(RecyclerView rv) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            rv.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            View text = rv.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvTextMsg);
            if (text instanceof TextView && text.getVisibility() == View.VISIBLE)
                texts.add(((TextView) text).getText().toString());
        }
        return texts;
    }

    @Test
    public void editingAndDeletingAMessageReachTheOtherSide() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        signInWith("+380501112233", bob);
        final AcChat chat = openChat("user+" + bob.userId);
        type(chat, R.id.etBarText, "Helo");
        click(chat.findViewById(R.id.btnBarSend));
        bob.next("msg");
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                RecyclerView rv = (RecyclerView) chat.findViewById(R.id.listChat);
                return ((MsgListAdapter) rv.getAdapter()).getLastMessage().isSent();
            }
        }));

        pickOnLastMessage(chat, 4);
        type(chat, R.id.etBarText, "Hello");
        click(chat.findViewById(R.id.btnBarSend));
        assertEquals("Hello", bob.next("msgEdit").getJSONObject("msg").getJSONObject("model").getString("text"));
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return shownTexts(chat).contains("Hello");
            }
        }));

        pickOnLastMessage(chat, 3);
        assertEquals(0, bob.next("msgEdit").getJSONObject("msg").getJSONObject("model").length());
    }

    @Test
    public void typingShowsOnTheOtherSide() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        signInWith("+380501112233", bob);
        final AcChat chat = openChat("user+" + bob.userId);
        type(chat, R.id.etBarText, "Hel");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject typing = bob.next("UserTypingMsgReceive");
        assertEquals(App.getInstance().getMyUserId(), typing.getString("userId"));

        bob.send(new JSONObject().put("cmd", "UserTypingMsgRequest").put("chat", typing.getString("chatId")));
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return ((TextView) chat.findViewById(R.id.tvTyping)).getText().toString().contains("Bob");
            }
        }));
    }

    @Test
    public void aGroupOfThreeIsMadeAndARemovedMemberIsTold() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        Peer carol = new Peer(server, "+380503334455", "Carol");
        signInWith("+380501112233", bob, carol);
        ActivityController<AcChat> c = startChat("user+" + bob.userId);
        AcChat chat = c.get();
        click(chat.findViewById(R.id.llAddUserToChat));
        c.pause();
        final AcContactsMulti multi = open(AcContactsMulti.class);
        final ListView contacts = (ListView) multi.findViewById(R.id.lvContacts);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return contacts.getAdapter().getCount() == 2;
            }
        }));
        for (int i = 0; i < 2; i++) {
            View row = contacts.getAdapter().getView(i, null, contacts);
            if ("Carol".equals(((TextView) row.findViewById(R.id.tvFirstName)).getText().toString()))
                click(row);
        }
        click(multi.findViewById(R.id.tv_select));
        returnResult(chat, multi);
        c.resume();
        JSONObject group = carol.next("ChatInfo").getJSONObject("dialog");
        assertEquals(3, group.getJSONArray("members").length());

        click(chat.findViewById(R.id.llOpenMembers));
        ListView members = listIn(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            View row = members.getAdapter().getView(i, null, members);
            if ("Carol".equals(((TextView) row.findViewById(R.id.tvMemberName)).getText().toString()))
                click(row.findViewById(R.id.ivDel));
        }
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(group.getString("chatId"), carol.next("DelDialog").getString("chatId"));
    }

    /** The chat key of a keyChat message, read as a member holding key does. */
    static String chatKeyOf(ECKey key, JSONObject model) throws Exception {
        byte[] secret = ECKey.fromPublicOnly(Utils.HEX.decode(model.getString("senderKey"))).getPubKeyPoint()
                .multiply(key.getPrivKey()).normalize().getXCoord().getEncoded();
        byte[] sealed = java.util.Base64.getDecoder().decode(model.getString("encrKey"));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES"),
                new GCMParameterSpec(128, sealed, 0, 12));
        return new String(cipher.doFinal(sealed, 12, sealed.length - 12), "UTF-8");
    }

    @Test
    public void aGroupsEncryptionIsSwitchedOnAndOffAndTextsTravelEncrypted() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        Peer carol = new Peer(server, "+380503334455", "Carol");
        ECKey bobKey = new ECKey();
        bob.send(new JSONObject().put("cmd", "SetMySelfRequest").put("msgKey", bobKey.getPublicKeyAsHex()));
        signInWith("+380501112233", bob, carol);
        Bus.getInstance().post(new Add2ChatRequest("user+" + bob.userId, new ArrayList<>(Arrays.asList(bob.userId, carol.userId))));
        shadowOf(Looper.getMainLooper()).idle();
        final String groupId = carol.next("ChatInfo").getJSONObject("dialog").getString("chatId");
        final AcChat chat = openChat(groupId);
        View encrypt = chat.findViewById(R.id.llChatBar).findViewWithTag("encrypt");
        click(encrypt);
        String chatKey = chatKeyOf(bobKey, bob.next("msg").getJSONObject("msg").getJSONObject("model"));
        assertTrue(bob.next("ChangeChatEncryptionStatus").getBoolean("enabled"));
        assertTrue(carol.next("ChangeChatEncryptionStatus").getBoolean("enabled"));
        assertTrue(waitFor(() -> chat.getString(R.string.send_bar_hint_encrypted)
                .equals(((TextView) chat.findViewById(R.id.etBarText)).getHint().toString())));
        for (String text : new String[]{"one", "two"}) {
            type(chat, R.id.etBarText, text);
            click(chat.findViewById(R.id.btnBarSend));
            JSONObject model = bob.next("msg").getJSONObject("msg").getJSONObject("model");
            assertTrue(model.getBoolean("encrypted"));
            assertEquals(text, LWallet.decryptPass(model.getString("text"), chatKey));
        }
        JSONObject fromBob = text(groupId, LWallet.encryptPass("from Bob", chatKey));
        fromBob.getJSONObject("msg").getJSONObject("model").put("encrypted", true);
        bob.send(fromBob);
        final RecyclerView rv = (RecyclerView) chat.findViewById(R.id.listChat);
        assertTrue(waitFor(() -> shownTexts(chat).containsAll(Arrays.asList("one", "two", "from Bob"))
                && row(rv, rv.getAdapter().getItemCount() - 1).findViewById(R.id.ivLock).getVisibility() == View.VISIBLE));

        click(encrypt);
        assertFalse(carol.next("ChangeChatEncryptionStatus").getBoolean("enabled"));
        assertTrue(waitFor(() -> chat.getString(R.string.send_bar_hint)
                .equals(((TextView) chat.findViewById(R.id.etBarText)).getHint().toString())));
        type(chat, R.id.etBarText, "three");
        click(chat.findViewById(R.id.btnBarSend));
        JSONObject model = bob.next("msg").getJSONObject("msg").getJSONObject("model");
        assertEquals("three", model.getString("text"));
        assertFalse(model.optBoolean("encrypted"));
    }

    /** Picks a picture in the camera screen the chat's photo button opens, and confirms sending it. */
    static void sendPicture(AcChat chat, String path) {
        click(chat.findViewById(R.id.llChatBar).findViewWithTag("photo"));
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path_to_media", path));
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void aPickedImageIsUploadedAndServedAtItsUrl() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        signIn("+380501112233");
        AcChat chat = openChat("user+" + bob.userId);
        File picture = File.createTempFile("picture", ".jpg");
        byte[] bytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, 4, 5};
        Files.write(picture.toPath(), bytes);
        sendPicture(chat, picture.getPath());

        JSONObject got = bob.next("msg").getJSONObject("msg");
        assertEquals("image", got.getString("class"));
        try (InputStream in = new URL(got.getJSONObject("model").getString("url")).openStream()) {
            assertArrayEquals(bytes, Tool.getBytes(in));
        }
    }

    @Test
    public void aPictureThatCantBeReadIsReportedAsNotUploaded() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        signIn("+380501112233");
        final AcChat chat = openChat("user+" + bob.userId);
        sendPicture(chat, new File(chat.getCacheDir(), "gone.jpg").getPath());
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return chat.getString(R.string.upload_failed_server_error).equals(ShadowToast.getTextOfLatestToast());
            }
        }));
    }

    /** Bob's texts to me, sent before I sign in with Bob in my phone book. */
    AcChat chatWithTextsFromBob(Peer bob, int count) throws Exception {
        String me = server.addUser("+380501112233", "Me");
        for (int i = 1; i <= count; i++) {
            bob.send(text("user+" + me, "m" + i));
            bob.next("MsgAck");
        }
        signInWith("+380501112233", bob);
        final AcChat chat = openChat("user+" + bob.userId);
        assertTrue(waitFor(() -> shownTexts(chat).size() == count));
        return chat;
    }

    @Test
    public void aReloadEventShowsTheChatAgain() throws Exception {
        startServer();
        final AcChat chat = chatWithTextsFromBob(new Peer(server, "+380502223344", "Bob"), 2);
        Bus.getInstance().post(new MsgUpdatedEvent(null, null, false));
        assertTrue(waitFor(() -> shownTexts(chat).equals(Arrays.asList("m1", "m2"))));
    }

    @Test
    public void aNewMessageWhileOlderOnesAreReadKeepsThePlaceAndShowsTheSign() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        final AcChat chat = chatWithTextsFromBob(bob, 20);
        RecyclerView list = (RecyclerView) chat.findViewById(R.id.listChat);
        list.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        bob.send(text("user+" + server.getUserId("+380501112233"), "new"));
        assertTrue(waitFor(() -> shownTexts(chat).contains("new")));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.llNewMsgs).getVisibility());
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition() < 10);
    }

    @Test
    public void aMemberAddedWhileTheGroupIsOpenIsShownTyping() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        Peer carol = new Peer(server, "+380503334455", "Carol");
        signInWith("+380501112233", bob, carol);
        Bus.getInstance().post(new Add2ChatRequest("user+" + bob.userId, new ArrayList<>(Arrays.asList(bob.userId))));
        shadowOf(Looper.getMainLooper()).idle();
        final String groupId = bob.next("ChatInfo").getJSONObject("dialog").getString("chatId");
        final AcChat chat = openChat(groupId);
        bob.send(new JSONObject().put("cmd", "Add2ChatRequest").put("chatId", groupId).put("ids", new JSONArray().put(carol.userId)));
        carol.next("ChatInfo");
        assertTrue(waitFor(() -> DbHelper.getInstance().getMembers(groupId).size() == 3));
        carol.send(new JSONObject().put("cmd", "UserTypingMsgRequest").put("chat", groupId));
        assertTrue(waitFor(() -> ((TextView) chat.findViewById(R.id.tvTyping)).getText().toString().contains("Carol")));
    }
}
