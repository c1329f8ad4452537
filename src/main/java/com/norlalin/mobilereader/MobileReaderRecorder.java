/*
 * Records 44100 Hz mono 16-bit microphone audio on its own thread and reports reception events to
 * a callback on a second thread. start() and stop() only flip the volatile stopped flag. run()
 * waits on startLock, builds a fresh AudioRecord for each session and reads 4410-sample chunks,
 * using SignalDetector to find where a signal begins and ends. Samples from the detected start
 * collect in the static recordBuffer until detectEnd fires on a chunk or the buffer fills; both
 * report RECEIVE_OK. Status is handed to CallbackThread through status, the signalled flag and
 * dataLock.
 */
package com.norlalin.mobilereader;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import mb.SignalDetector;

public final class MobileReaderRecorder implements Runnable {
	public enum RecordStatus {
		BEGIN_RECEIVE, RECEIVE_OK, BUF_OVERFLOW
	};

	/**
	 * Static, so every instance shares these arrays; 44100 samples hold ten full 4410-sample
	 * chunks.
	 */
	private static short[] recordBuffer = new short[44100];// one second of samples
	private static short[] chunkBuffer = new short[4410];// 0.1 second of samples

	public interface CallInterface {
		void call(RecordStatus status);
	};

	private static boolean logEnabled = false;
	private static String logTag = new String();
	private AudioRecord audioRecord = null;
	/**
	 * Count of valid samples at the front of recordBuffer; set to 0 at the start of each session.
	 */
	public int recordedCount = 0;
	private CallInterface callback = null;
	private Thread recordThread = null;
	private Thread callbackThread = null;
	private boolean released = false;
	private volatile boolean stopped = true;
	private Object startLock = new Object();
	private Object dataLock = new Object();
	/**
	 * Set under dataLock before notify and cleared by the callback thread, so signals that arrive
	 * before it wakes merge into one call reporting the latest status.
	 */
	private boolean signalled = false;
	private RecordStatus status = RecordStatus.BEGIN_RECEIVE;

	class CallbackThread extends Thread {
		public void run() {
			// Never exits; each wake-up delivers status once, and the callback is still called
			// after an InterruptedException.
			while (true) {
				log("mCallback Wait ....");
				try {
					synchronized (dataLock) {
						while (!signalled) dataLock.wait();
						signalled = false;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				log("RecoderScaner Wakeup ");
				if (callback != null) {
					callback.call(status);
				}
			}
		}
	}

	public static void log(String msg) {
		if (logEnabled) {
			Log.d(logTag, msg + '\n');
		}
	}

	public MobileReaderRecorder(CallInterface callback) {
		recordedCount = 0;
		this.callback = callback;
		this.recordThread = new Thread(this);
		this.callbackThread = new Thread(new CallbackThread());
		// Both threads start at once; because stopped starts true, run() blocks on startLock until
		// start() is called.
		recordThread.start();
		callbackThread.start();
	}

	private boolean appendToBuffer(short[] inBuffer, int start, int end) {
		boolean success = false;
		// Refuses a malformed range or one that would push recordedCount past 44100; e.g. with
		// 41000 held, a 4410-sample chunk fails because 45410 > 44100.
		if (start >= 0 && end <= recordBuffer.length && end >= start
				&& (recordedCount + (end - start)) <= recordBuffer.length) {
			System.arraycopy(inBuffer, start, recordBuffer, recordedCount, end
					- start);
			recordedCount += (end - start);
			success = true;
		}
		return success;
	}

	public void reset() {

	}

	private boolean initRecorder() {
		boolean initialized = true;
		try {
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
					44100, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT, 441000);
			log("AudioRecord new +++++++");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			log("AudioRecord new +++++++ ERROR !");
		}
		if (audioRecord == null) {
			initialized = false;
			log("<<<<<<<<<<<<<<<<AudioRecord is null>>>>>>>>>>>>>>!");
		} else if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
			audioRecord.release();
			audioRecord = null;
			initialized = false;
			log("<<<<<<<<<<<<<<<<AudioRecord is UNINITIALIZED>>>>>>>>>>>>>>!");
		}
		return initialized;
	}

	private void releaseRecorder() {
		stopRecording();
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
	}

	private void stopRecording() {
		if (audioRecord != null
				&& AudioRecord.RECORDSTATE_RECORDING == audioRecord
						.getRecordingState()) {
			audioRecord.stop();
		}
	}

	public void stop() {
		log("MobileReaderRecorder Stop");
		stopped = true;
	}

	/**
	 * Returns true in every case; recording begins asynchronously once run() wakes, so a failure
	 * there is not reflected in this value.
	 */
	public boolean start() {
		log("MobileReaderRecorder Start");
		stopped = false;
		synchronized (startLock) {
			startLock.notify();
		}
		log("MobileReaderRecorder Start End");
		return true;
	}

	public short[] getRecordBuffer() {
		return recordBuffer;
	}

	@Override
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		int recording = 0;
		while (!released) {
			try {
				log("Wait ---> mSingal");
				synchronized (startLock) {
					while (stopped) startLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The recorder is released at the end of every session, so each start builds a new
			// AudioRecord; if that fails while stopped stays false, the wait falls through and it
			// retries at once.
			if (audioRecord == null) {
				if (!initRecorder()) {
					continue;
				}
			}
			log("Wakeup ....");
			try {
				audioRecord.startRecording();
			} catch (IllegalStateException e) {
				log("startRecording Error xxxxxxxxxxxxxxxxxxxxxxxxxx!");
				e.printStackTrace();
				stopRecording();
				continue;
			}
			recordedCount = 0;
			boolean detectBegined = false;
			int dataLength = 0;
			while (true) {
				dataLength = audioRecord.read(chunkBuffer, 0,
						chunkBuffer.length);
				// keep reading until samples arrive or the reader stops
				if (dataLength < 1 && !stopped) {
					continue;
				}

				// Checked after every read, so stop() takes effect within one chunk; no callback
				// is signalled for a stop.
				if (stopped) {
					stopRecording();
					releaseRecorder();
					break;
				}

				// Logs once per nine chunks: counts 1 to 8 pass silently and the ninth read logs
				// and resets to 0.
				if (++recording > 8) {
					log("Recording......");
					recording = 0;
				}

				// A full buffer ends the session like a detected end, reported as RECEIVE_OK.
				if (!appendToBuffer(chunkBuffer, 0, dataLength)) {
					log("Receive Buf Flow +++");
					stopRecording();
					stopped = true;
					status = RecordStatus.RECEIVE_OK;
					synchronized (dataLock) {
						signalled = true;
						dataLock.notify();
					}
					releaseRecorder();
					break;
				} else if (!detectBegined) {
					detectBegined = SignalDetector.detectStart(recordBuffer, 0,
							recordedCount);
					// Until a start is found, only the newest chunk is kept at the front, so each
					// detectStart call scans the previous chunk plus the current one, e.g. 8820
					// samples for two full reads.
					if (!detectBegined) {
						recordedCount = 0;
						appendToBuffer(chunkBuffer, 0, dataLength);
						recordedCount = dataLength;
					} else {
						log("Recorder Begin +++ dataLength:" + dataLength);
						// The chunks that triggered detection stay in recordBuffer as the head of
						// the received data.
						status = RecordStatus.BEGIN_RECEIVE;
						synchronized (dataLock) {
							signalled = true;
							dataLock.notify();
						}
					}
				} else {
					log("Recording +++ dataLength:" + dataLength);
					// End detection looks only at the newest chunk, not the whole buffer.
					boolean detectEnded = SignalDetector.detectEnd(chunkBuffer,
							0, dataLength);
					if (detectEnded) {
						log("Recorder End +++++++++++++++++++++++ ");
						stopRecording();
						stopped = true;
						status = RecordStatus.RECEIVE_OK;
						synchronized (dataLock) {
							signalled = true;
							dataLock.notify();
						}
						releaseRecorder();
						break;
					}
				}
			}
		}
		// Wakes the callback thread once more after the outer loop, with whatever status was last
		// set.
		synchronized (dataLock) {
			signalled = true;
			dataLock.notify();
		}
	}
}
