package mobi.evvato;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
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
}
