package mobi.evvato;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import mobi.evvato.events.CallCompanyResponseEvent;
import mobi.evvato.events.GetUserInfoRequest;
import mobi.evvato.events.SetContactEvent;
import mobi.evvato.model.FMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcContactInfoTest extends AppTest {
    static final String BOB = "+380502223344";

    AcMain main;
    String bobId;

    void signInKnowing(boolean bobInPhoneBook) throws Exception {
        main = signInKnowing(this, bobInPhoneBook);
        bobId = server.getUserId(BOB);
    }

    /** Signs in with Bob, a registered user, in the phone book (or not), and waits for the main lists. */
    static AcMain signInKnowing(AppTest test, boolean bobInPhoneBook) throws Exception {
        test.startServer().addUser(BOB, "Bob");
        AcMainTest.PhoneBook.rows.clear();
        if (bobInPhoneBook)
            AcMainTest.PhoneBook.rows.add(new String[]{"1", "Bob", BOB});
        Robolectric.setupContentProvider(AcMainTest.PhoneBook.class, ContactsContract.AUTHORITY);
        AcMain main = test.signIn("+380501112233");
        mainShows(main, bobInPhoneBook ? Collections.singletonList("Bob") : Collections.<String>emptyList());
        return main;
    }

    static AcContactInfo card(String userId) {
        Intent i = new Intent(App.getInstance(), AcContactInfo.class).putExtra("user_id", userId);
        return Robolectric.buildActivity(AcContactInfo.class, i).setup().get();
    }

    static void mainShows(final AcMain main, final List<String> names) throws Exception {
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return AcMainTest.shownNames(main).equals(names);
            }
        }));
    }

    static void ok() {
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
    }

    @Test
    public void aPersonIsShownCalledAndAddedToContacts() throws Exception {
        signInKnowing(false);
        final AcContactInfo card = card(bobId);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return card.findViewById(R.id.btnAddContact).isShown();
            }
        }));
        assertEquals(BOB, ((TextView) card.findViewById(R.id.tvUserTel)).getText().toString());
        click(card.findViewById(R.id.ivCall));
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + BOB, dial.getDataString());

        click(card.findViewById(R.id.btnAddContact));
        mainShows(main, Collections.singletonList("Bob"));
    }

    @Test
    public void renameFavouriteAndRemoveReachTheServerAndTheMainLists() throws Exception {
        signInKnowing(true);
        AcContactInfo card = card(bobId);
        click(card.findViewById(R.id.btnEdit));
        type(card, R.id.tvUserName, "Bobby");
        click(card.findViewById(R.id.btnDoEdit));
        mainShows(main, Collections.singletonList("Bobby"));

        click(card.findViewById(R.id.ivStar));
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return received("ChatSetOptionsRequest") != null && received("ChatSetOptionsRequest").optBoolean("favorite");
            }
        }));
        mainShows(Robolectric.buildActivity(AcMain.class).setup().get(), Arrays.asList("Bobby", "Bobby"));

        click(card.findViewById(R.id.btn_remove));
        ok();
        assertTrue(card.isFinishing());
        mainShows(main, Collections.<String>emptyList());
        assertEquals(bobId, received("RemoveContactRequest").getJSONObject("chatUser").getString("userId"));
    }

    @Test
    public void aBarButtonIsForwardedToTheChat() throws Exception {
        signInKnowing(true);
        AcContactInfo card = card(bobId);
        click(card.findViewById(R.id.llPanelSendMsg).findViewWithTag("photo"));
        assertTrue(card.isFinishing());
        final AcChat chat = open(AcChat.class);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                Intent next = shadowOf(chat).getNextStartedActivity();
                return next != null && AcCamera.class.getName().equals(next.getComponent().getClassName());
            }
        }));
    }

    @Test
    public void aCardOpenedByAnUnknownLocalIdOutlivesAContactArriving() throws Exception {
        signInKnowing(true);
        AcContactInfo card = Robolectric.buildActivity(AcContactInfo.class,
                new Intent(App.getInstance(), AcContactInfo.class).putExtra("local_id", 999)).setup().get();
        final boolean[] arrived = new boolean[1]; // told after the card, which registered first
        Bus.getInstance().register(evt -> arrived[0] = true, SetContactEvent.class.getSimpleName());
        Bus.getInstance().post(new GetUserInfoRequest(bobId));
        assertTrue(waitFor(() -> arrived[0]));
        assertFalse(card.isFinishing());
    }

    @Test
    public void aCompanyFormThatCantBeShownLeavesTheCardAsItWas() throws Exception {
        startServer();
        String acme = server.addCompany("+380441234567", "Acme");
        signIn("+380501112233");
        AcContactInfo card = card(acme);
        final ViewGroup wrapper = (ViewGroup) card.findViewById(R.id.rlChatWrapper);
        assertTrue(waitFor(() -> wrapper.getChildCount() == 1 && wrapper.getChildAt(0) instanceof LinearLayout));
        Bus.getInstance().post(new CallCompanyResponseEvent(new FMessage(new JSONObject().put("chatId", "user+" + acme))));
        assertTrue(waitFor(() -> wrapper.getChildCount() == 1 && wrapper.getChildAt(0) instanceof LinearLayout));
    }
}
