package mobi.evvato;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import evvato.server.Server;
import mobi.evvato.connectors.DbHelper;
import mobi.evvato.connectors.Dispatcher;
import mobi.evvato.tool.LWallet;
import mobi.evvato.tool.Notificator;

import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: resets the singletons that outlive a test, and waits on the main looper. */
public abstract class AppTest {
    protected Server server;

    /** Starts the server stand-in and points the app at it; the licence is taken as accepted. */
    protected Server startServer() throws Exception {
        server = new Server(0);
        pointAppAtServer();
        return server;
    }

    protected void pointAppAtServer() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server_address", server.getAddress()).putBoolean("eula_accepted", true).commit();
    }

    /** Starts the app and asks for a sign-in code for this phone; returns the sign-in screen on its code page. */
    protected static AcAuthorization requestCode(String phone) throws Exception {
        Robolectric.buildActivity(AcPreloader.class).setup();
        final AcAuthorization auth = open(AcAuthorization.class);
        type(auth, R.id.etPhoneNumber, phone);
        click(auth.findViewById(R.id.btnReg));
        if (!waitFor(new Condition() {
            @Override
            public boolean holds() {
                return auth.findViewById(R.id.llOtp) != null && auth.findViewById(R.id.llOtp).isShown();
            }
        }))
            throw new AssertionError("no code page");
        return auth;
    }

    protected static void enterCode(AcAuthorization auth, String code) {
        ViewGroup boxes = (ViewGroup) auth.findViewById(R.id.llOtp);
        for (int i = 0; i < 4; i++)
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
    }

    /** Gives the wallet screen a password, twice when it creates a wallet. */
    protected static AcBtcPass enterWalletPassword(String password, boolean create) throws Exception {
        final AcBtcPass btcPass = open(AcBtcPass.class);
        final String title = btcPass.getString(create ? R.string.enter_passw_created : R.string.enter_passw_restore);
        if (!waitFor(new Condition() {
            @Override
            public boolean holds() {
                return title.equals(((TextView) btcPass.findViewById(R.id.title)).getText().toString());
            }
        }))
            throw new AssertionError("wallet screen not in its mode");
        for (int i = 0; i < (create ? 2 : 1); i++) {
            type(btcPass, R.id.btc_pass, password);
            click(btcPass.findViewById(R.id.confirm));
        }
        return btcPass;
    }

    /** Waits for a screen started for a result to finish, and hands its result to the screen below. */
    protected static void returnResult(Activity below, final Activity above) throws Exception {
        if (!waitFor(new Condition() {
            @Override
            public boolean holds() {
                return above.isFinishing();
            }
        }))
            throw new AssertionError(above.getClass().getSimpleName() + " did not finish");
        shadowOf(below).receiveResult(above.getIntent(), shadowOf(above).getResultCode(), shadowOf(above).getResultIntent());
    }

    /** Signs in with the code the server texted and creates the wallet; returns the main screen. */
    protected AcMain signIn(String phone) throws Exception {
        AcAuthorization auth = requestCode(phone);
        enterCode(auth, server.getCode(phone));
        AcMain main = open(AcMain.class);
        returnResult(main, enterWalletPassword("1234", true));
        return main;
    }

    /** Waits for the app to start a screen of this class, and builds it as Android would. */
    protected static <T extends Activity> T open(final Class<T> cls) throws Exception {
        final Intent[] started = new Intent[1];
        if (!waitFor(new Condition() {
            @Override
            public boolean holds() {
                Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (i != null && i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                    started[0] = i;
                return started[0] != null;
            }
        }))
            throw new AssertionError(cls.getSimpleName() + " was not started");
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    protected static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetSingletons() throws Exception {
        if (server != null)
            server.stop();
        Dispatcher.shutdown();
        ((Map<?, ?>) field(Bus.class, "subscribers").get(Bus.getInstance())).clear();
        field(DbHelper.class, "instance").set(null, null);
        field(LWallet.class, "instance").set(null, null);
        field(Notificator.class, "instance").set(null, null);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper, with its clock, until the condition holds or 20 s of real time have passed. */
    public static boolean waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.holds())
                return true;
            Thread.sleep(10);
        }
        return condition.holds();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** The last command of this name the server received, or null. */
    protected JSONObject received(String cmd) {
        JSONObject last = null;
        for (JSONObject jo : server.getReceived())
            if (cmd.equals(jo.optString("cmd")))
                last = jo;
        return last;
    }

    /** Signs in with these users in the phone book, and waits until they are the app's contacts. */
    protected AcMain signInWith(String phone, final Peer... book) throws Exception {
        AcMainTest.PhoneBook.rows.clear();
        for (Peer p : book)
            AcMainTest.PhoneBook.rows.add(new String[]{String.valueOf(AcMainTest.PhoneBook.rows.size() + 1), p.name, p.phone});
        Robolectric.setupContentProvider(AcMainTest.PhoneBook.class, ContactsContract.AUTHORITY);
        AcMain main = signIn(phone);
        if (!waitFor(new Condition() {
            @Override
            public boolean holds() {
                for (Peer p : book)
                    if (DbHelper.getInstance().findChatUserById(p.userId, true, 103) == null)
                        return false;
                return true;
            }
        }))
            throw new AssertionError("contacts not synced");
        return main;
    }
}

