package ua.renlalix.decoder;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import com.norlalin.mobilereader.MobileReader;

import evvato.server.CardServer;
import ua.renlalix.decoder.configs.SecureReaderConfig;
import ua.renlalix.decoder.reader.ReaderType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DecoderGSTest {
    private static final String TRACK = ";5413330089020011=26092010000000000000?";
    private static final byte[] READER = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    private static final byte[] KSN = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0, 0, 0, 7};
    private static final byte[] BASE_KEY = "0123456789ABCDEF".getBytes();

    private final Swipes.Line line = new Swipes.Line();
    private final Swipes.Listener listener = new Swipes.Listener();
    private CardServer server;
    private Decoder decoder;

    @Before
    public void plugIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        server = new CardServer(0);
        server.addReader(READER, BASE_KEY);
        ShadowAudioRecord.setSource(line);
        decoder = Decoder.getInstance(ReaderType.gs, context, listener);
        ((SecureReaderConfig) decoder.getConfig()).setXNode(new xNode("localhost:" + server.getPort()));
        decoder.switchOn();
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
    }

    @After
    public void switchOff() throws Exception {
        decoder.switchOff();
        server.close();
    }

    @Test
    public void swipeGivesTheCardFromTheServer() throws Exception {
        line.play(Swipes.transmission(Swipes.gsPacket(TRACK, "CARDHOLDER/TEST", BASE_KEY, KSN)));
        listener.await("success", 1);

        assertEquals("[enable, wait, start, wait, success]", listener.events.toString());
        SecuredCard card = (SecuredCard) listener.cards.get(0);
        assertEquals("541333******0011", card.pan);
        assertEquals(9, card.month);
        assertEquals(26, card.year);
        assertEquals(TypeCard.master, card.typeCard);
    }

    @Test
    public void damagedTransmissionFails() throws Exception {
        short[] pcm = Swipes.transmission(Swipes.gsPacket(TRACK, "CARDHOLDER/TEST", BASE_KEY, KSN));
        // turn the rest of the line over from the middle of a packet bit's cell: that bit flips
        for (int i = 20 * 500 + 10; i < pcm.length; i++)
            pcm[i] = (short) -pcm[i];
        line.play(pcm);
        listener.await("fail", 1);

        assertEquals("[enable, wait, start, wait, fail]", listener.events.toString());
    }

    @Test
    public void aMutedMicrophoneIsUnmutedWhenTheReaderIsPluggedIn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audio.setMicrophoneMute(true);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        listener.await("enable", 2);

        assertEquals(2, listener.count("enable"));
        assertFalse(audio.isMicrophoneMute());
    }

    @Test
    public void removingTheListenerUnregistersTheHeadsetReceiver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        MobileReader reader = new MobileReader(app);
        reader.setOnDataListener(null);

        assertEquals(receivers, shadowOf(app).getRegisteredReceivers().size());
    }
}
