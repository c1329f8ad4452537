package mb;

import com.norlalin.mobilereader.MobileReader;
import com.norlalin.mobilereader.MobileReaderPlayer;

/**
 * Audio is becoming noisy (the reader is pulled out while its power tone plays):
 * closes the reader so that the tone stops before it reaches the loudspeaker.
 * The HEADSET_PLUG broadcast that follows reports the unplugging.
 */
public class NoisyListener implements MobileReaderPlayer.onNoisyAudioStreamListener {
	private final MobileReader reader;

	public NoisyListener(MobileReader reader) {
		this.reader = reader;
	}

	@Override
	public void onReceiver() {
		reader.close();
	}
}
