package mobi.evvato;

import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mobi.evvato.connectors.DbHelper;
import mobi.evvato.model.ChatUser;

import static mobi.evvato.AcContactInfoTest.BOB;
import static mobi.evvato.AcContactInfoTest.card;
import static mobi.evvato.AcContactInfoTest.ok;
import static mobi.evvato.AcContactInfoTest.signInKnowing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AcContactsMultiTest extends AppTest {
    /** Waits for the picker to list these names, then taps each of them. */
    static void pick(AcContactsMulti picker, final String... names) throws Exception {
        final ListView list = (ListView) picker.findViewById(R.id.lvContacts);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return list.getAdapter().getCount() == names.length;
            }
        }));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (java.util.Arrays.asList(names).contains(((ChatUser) list.getAdapter().getItem(i)).getName()))
                click(row);
        }
    }

    @Test
    public void theBlackListUnblocksAPersonBlockedOnTheCard() throws Exception {
        AcMain main = signInKnowing(this, true);
        String bobId = server.getUserId(BOB);
        AcContactInfo card = card(bobId);
        click(card.findViewById(R.id.btn_block));
        ok();
        assertTrue(DbHelper.getInstance().isDialogBlocked("user+" + bobId));
        serverKeepsBlock(bobId, true);

        click(main.findViewById(R.id.iv_settings));
        AcSettings settings = open(AcSettings.class);
        click(settings.findViewById(R.id.tvBlacklist));
        final AcContactsMulti blackList = open(AcContactsMulti.class);
        pick(blackList, "Bob");
        click(blackList.findViewById(R.id.tv_select));
        assertTrue(blackList.isFinishing());
        assertFalse(DbHelper.getInstance().isDialogBlocked("user+" + bobId));
        assertEquals(0, DbHelper.getInstance().getBlockedUsersCount());
        serverKeepsBlock(bobId, false);
    }

    /** Waits for the server to be told the chat with this user is blocked (or not). */
    void serverKeepsBlock(final String userId, final boolean block) throws Exception {
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                JSONObject req = received("ChatSetOptionsRequest");
                return req != null && req.optString("chatId").equals("user+" + userId) && req.optBoolean("block") == block;
            }
        }));
    }
}
