package mobi.evvato;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import mobi.evvato.connectors.Dispatcher;
import mobi.evvato.tool.LWallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AcAuthorizationTest extends AppTest {
    static final String PHONE = "+380501112233";

    @Test
    public void signInWithTheTextedCodeAfterAWrongOne() throws Exception {
        startServer();
        final AcAuthorization auth = requestCode(PHONE);
        String code = server.getCode(PHONE);
        enterCode(auth, code.equals("0000") ? "1111" : "0000");
        final TextView error = (TextView) auth.findViewById(R.id.tvErrorOtp);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return error.getVisibility() == View.VISIBLE;
            }
        }));
        assertEquals(auth.getString(R.string.wrong_otp), error.getText().toString());

        enterCode(auth, code);
        AcMain main = open(AcMain.class);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("is_auth", false));
        assertEquals(server.getUserId(PHONE), App.getInstance().getMyUserId());
        assertEquals(1, server.countSessions(PHONE));
    }

    @Test
    public void walletIsBackedUpAndRestoredWithItsPassword() throws Exception {
        startServer();
        signIn(PHONE);
        final String address = LWallet.getInstance(App.getInstance()).currentReceiveAddress().toString();
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return server.getReceived().toString().contains(address);
            }
        }));

        // the app's data is cleared, as Android's "Clear data" does
        Dispatcher.shutdown();
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().clear().commit();
        LWallet.wipe(App.getInstance());
        pointAppAtServer();

        AcAuthorization auth = requestCode(PHONE);
        enterCode(auth, server.getCode(PHONE));
        AcMain main = open(AcMain.class);
        final AcBtcPass wrong = enterWalletPassword("9999", false);
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return RuntimeEnvironment.getApplication().getString(R.string.bad_pass).equals(ShadowToast.getTextOfLatestToast());
            }
        }));
        assertFalse(wrong.isFinishing());
        type(wrong, R.id.btc_pass, "1234");
        click(wrong.findViewById(R.id.confirm));
        returnResult(main, wrong);
        assertEquals(address, LWallet.getInstance(App.getInstance()).currentReceiveAddress().toString());
    }
}
