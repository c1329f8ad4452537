package ua.renlalix.decoder;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import ua.renlalix.decoder.reader.ReaderType;

import static org.robolectric.Shadows.shadowOf;

/**
 * Example: swipes a card through the analog reader and prints the card that comes back.
 * mvn -q test -Dtest=CardReaderExample [-Dtrack='%B4761739001010119^DOE/JOHN^2512201100000000?']
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = ShadowShortAudioTrack.class)
public class CardReaderExample {

    @Test
    public void swipe() throws Exception {
        String track = System.getProperty("track", ";4761739001010119=25122011758928889?");
        Context context = RuntimeEnvironment.getApplication();

        // the reader is plugged in, and the microphone input hears the swipe
        Swipes.Line line = new Swipes.Line();
        ShadowAudioRecord.setSource(line);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        line.play(Swipes.magstripe(track, false, -1));

        final boolean[] done = new boolean[1];
        Decoder decoder = Decoder.getInstance(ReaderType.analog, context, new Decoder.EventListener() {
            public void onDecodeEnable() { System.out.println("reader plugged in"); }
            public void onDecodeDisable() { System.out.println("reader unplugged"); }
            public void onDecodeStart() { System.out.println("swipe..."); }
            public void onDecodeWait() { System.out.println("ready"); }

            public void onDecodeSuccess(MaskedCard card) {
                System.out.println("card " + card.pan + ", expires " + card.month + "/" + card.year
                        + ", track " + ((Card) card).track);
                done[0] = true;
            }

            public void onDecodeFail() {
                System.out.println("could not read the card");
                done[0] = true;
            }
        });
        decoder.switchOn();
        for (int i = 0; i < 1000 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        decoder.switchOff();
    }
}
