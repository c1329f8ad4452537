package ua.renlalix.decoder;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import ua.renlalix.decoder.reader.ReaderType;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowShortAudioTrack.class)
public class DecoderNativeTest {
    private static final String TRACK = ";4761739001010119=25122011758928889?";
    private static final String TRACK1 = "%B5413330089020011^CARDHOLDER/TEST^2609201100000000000000000?";

    private final Swipes.Line line = new Swipes.Line();
    private final Swipes.Listener listener = new Swipes.Listener();
    private Decoder decoder;

    @Before
    public void plugIn() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowAudioRecord.setSource(line);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        decoder = Decoder.getInstance(ReaderType.analog, context, listener);
        decoder.switchOn();
    }

    @After
    public void switchOff() {
        decoder.switchOff();
    }

    @Test
    public void swipeInEitherDirectionGivesTheCard() throws Exception {
        line.play(Swipes.magstripe(TRACK, false, -1));
        line.play(Swipes.magstripe(TRACK, true, -1));
        line.play(Swipes.magstripe(TRACK1, true, -1));
        listener.await("wait", 4);

        assertEquals("[enable, wait, start, success, wait, start, success, wait, start, success, wait]", listener.events.toString());
        for (int i = 0; i < 3; i++) {
            Card card = (Card) listener.cards.get(i);
            assertEquals(i < 2 ? TRACK : TRACK1, card.track);
            assertEquals(i < 2 ? "476173******0119" : "541333******0011", card.pan);
            assertEquals(i < 2 ? 12 : 9, card.month);
            assertEquals(i < 2 ? 25 : 26, card.year);
        }
    }

    @Test
    public void brokenParityFails() throws Exception {
        line.play(Swipes.magstripe(TRACK, false, 5));
        listener.await("wait", 2);

        assertEquals("[enable, wait, start, fail, wait]", listener.events.toString());
    }
}
