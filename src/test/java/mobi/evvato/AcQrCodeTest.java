package mobi.evvato;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import mobi.evvato.tool.LWallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcQrCodeTest extends AppTest {
    static AcQrCode openQr(String phone) {
        Intent i = new Intent(App.getInstance(), AcQrCode.class).putExtra("phone_number", phone);
        return Robolectric.buildActivity(AcQrCode.class, i).setup().get();
    }

    @Test
    public void showsTheOwnPhoneAsAQrImage() throws Exception {
        startServer();
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                .putString("qr_address", server.getQrAddress()).commit();
        final ImageView iv = (ImageView) openQr("+380501112233").findViewById(R.id.ivQr);
        assertTrue(waitFor(() -> iv.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth() > 0));
    }

    @Test
    public void scannedPhoneOfAUserOpensTheChatWithThem() throws Exception {
        startServer();
        Peer bob = new Peer(server, "+380502223344", "Bob");
        signIn("+380501112233");
        AcQrCode qr = openQr("+380501112233");
        click(qr.findViewById(R.id.iv_scan));
        shadowOf(qr).receiveResult(shadowOf(qr).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "+380502223344"));
        AcChat chat = open(AcChat.class);
        assertEquals("user+" + bob.userId, chat.getIntent().getStringExtra("extra_chat_id"));
        assertEquals("Chat opened by QR code", bob.next("msg").getJSONObject("msg").getJSONObject("model").getString("text"));
    }

    @Test
    public void scannedCallbackIsSignedAndSentOnceTheUserConfirmsIt() throws Exception {
        startServer();
        final String[] got = new String[1];
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/cb", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                got[0] = ex.getRequestURI().getRawQuery();
                ex.sendResponseHeaders(200, -1);
                ex.close();
            }
        });
        site.start();
        String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/cb?id=7";
        signIn("+380501112233");
        AcQrCode qr = openQr("+380501112233");
        click(qr.findViewById(R.id.iv_scan));
        shadowOf(qr).receiveResult(shadowOf(qr).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "callback=" + url));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        assertEquals(url, shadowOf(ask).getMessage().toString());
        assertNull(got[0]);
        click(ask.getButton(DialogInterface.BUTTON_POSITIVE));
        final String sent = qr.getString(R.string.code_send_success);
        assertTrue(waitFor(() -> sent.equals(ShadowToast.getTextOfLatestToast())));
        site.stop(0);
        assertTrue(got[0], got[0].startsWith("id=7&code=") && got[0].contains("&sign=")
                && got[0].endsWith("&addr=" + LWallet.getInstance(qr).currentReceiveAddress()));
    }
}
