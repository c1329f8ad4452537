package mb;

import com.norlalin.mobilereader.MobileReader;

import java.util.TimerTask;

/**
 * Fires when the reader sent nothing within MobileReader's timeout: closes the
 * reader and reports TIMER_OUT.
 */
public class TimeoutTask extends TimerTask {
	private final MobileReader reader;

	public TimeoutTask(MobileReader reader) {
		this.reader = reader;
	}

	@Override
	public void run() {
		reader.close();
		MobileReader.CallInterface listener = MobileReader.getDataListener(reader);
		if (listener != null) {
			listener.call(MobileReader.ReaderStatus.TIMER_OUT);
		}
	}
}
