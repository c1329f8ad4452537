/*
 * Coordinates audio input and output with a device on the headset jack: it optionally plays a
 * tone, records from the microphone, and passes received bytes and status events to one listener.
 * A headset broadcast receiver tracks whether a headset with a microphone is plugged in. open()
 * works only while one is, and unplugging closes the session and reports DEVICE_PLUGOUT. open()
 * starts a recording session and arms the stored timeout, close() ends it, and read() copies out
 * the bytes held in buffer. A ReentrantLock serialises open, close and read, while the static
 * accessors expose an instance's fields to outside code.
 */
package com.norlalin.mobilereader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import mb.NoisyListener;
import mb.RecorderCallback;
import mb.TimeoutTask;

public class MobileReader {
	public enum ReaderStatus {
		BEGIN_RECEIVE, END_RECEIVE, DECODE_OK, DECODE_ERROR, RECEIVE_ERROR, DEVICE_PLUGOUT, BUF_OVERFLOW, DEVICE_PLUGIN, TIMER_OUT,
	}

	public interface CallInterface {
		public void call(ReaderStatus status);
	};

	boolean started = false;
	private Timer timer = null;
	private TimerTask timerTask = null;
	/**
	 * Timeout in milliseconds for a recording session; any value below 1 means no timer is armed.
	 */
	private int timeout = 0;
	private ReentrantLock lock = new ReentrantLock();
	private boolean recording = false;
	private MobileReaderPlayer player = null;
	private MobileReaderRecorder recorder = null;
	private CallInterface dataListener = null;
	/**
	 * Holds 2048 bytes, but read() hands out only the first bufferLength of them; open() and
	 * close() reset that length to 0.
	 */
	private byte[] buffer = null;
	private int bufferLength = 0;

	private HeadsetReceiver headsetReceiver = null;

	private Context context = null;

	private String headsetAction = "android.intent.action.HEADSET_PLUG";

	/**
	 * Starts false, so open() refuses to record until the headset receiver has reported a
	 * plugged-in headset with a microphone.
	 */
	private boolean deviceAvailable = false;

	class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final int deviceState = intent.getExtras().getInt("state");
			final int microphone = intent.getExtras().getInt("microphone");
			// Both extras must be 1, so a plugged headset that reports no microphone counts as
			// unavailable, the same as an unplugged one.
			final boolean deviceAvailable = (deviceState == 1 && microphone == 1) ? true
					: false;
			MobileReader.setDeviceAvailable(MobileReader.this, deviceAvailable);
			MobileReader.this.log("deviceIsAvailable :"
					+ isDeviceAvailable(MobileReader.this));
			// On removal the recorder is reset and the session closed before the listener hears
			// DEVICE_PLUGOUT.
			if (!isDeviceAvailable(MobileReader.this)) {
				MobileReader.getRecorder(MobileReader.this).reset();
				MobileReader.this.close();
			}
			if (MobileReader.getDataListener(MobileReader.this) != null) {
				if (isDeviceAvailable(MobileReader.this)) {
					MobileReader.getDataListener(MobileReader.this).call(
							ReaderStatus.DEVICE_PLUGIN);
					MobileReader.this.log("Send Broadcast ++++++++ \n");
				} else {
					MobileReader.this.log("Device plug out");
					MobileReader.getDataListener(MobileReader.this).call(
							ReaderStatus.DEVICE_PLUGOUT);
				}
			}
		}

	}

	private static String logTag = new String();
	private static boolean logEnabled = false;

	public void log(String msg) {
		if (logEnabled) {
			Log.d(logTag, msg + '\n');
		}
	}

	public MobileReader(Context context) {
		this.bufferLength = 0;
		this.context = context;
		player = new MobileReaderPlayer(this.context);
		buffer = new byte[2048];
		recorder = new MobileReaderRecorder(new RecorderCallback(this));
		player.setAudioStreamListener(new NoisyListener(this)); 
		headsetReceiver = new HeadsetReceiver();
		// 此处注册了一个广播接收器，用来接收耳机的插入状态
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(headsetAction);

		this.context.startService(new Intent(headsetAction).setPackage(this.context.getPackageName()));
		this.context.registerReceiver(headsetReceiver, intentFilter);
	}

	public void setOnDataListener(CallInterface listener) {
		// A null listener is the teardown path: it stops the service and unregisters the headset
		// receiver once, and a listener set later no longer gets plug events.
		if (listener == null) {
			if (headsetReceiver != null) {
				context.stopService(new Intent(headsetAction).setPackage(context.getPackageName()));
				context.unregisterReceiver(headsetReceiver);
				headsetReceiver = null;
			}
		}
		dataListener = listener;
	}

	/**
	 * Set timeout in milliseconds 
	 */
	public void setTimerout(int timeout) {
		// Any earlier timer is cancelled first, so each call leaves at most one pending one-shot
		// timeout.
		this.stopTimer();
		this.log("startTimer +++++++++++++++ --> "+timeout);
		this.timeout = timeout;
		if (this.timeout < 1) {
			return;
		}
		// When not recording, the value is only stored; open() calls this method again after
		// recording starts, which arms it then.
		if (this.recording) {
			timer = new Timer();
			timerTask = new TimeoutTask(this);
			timer.schedule(timerTask, timeout);
		}
	}
	private void stopTimer() {
		log("stopTimer +++++++++++++++++");
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Copies min(appbuffer.length, bufferLength) bytes from the front of buffer, e.g. a 10-byte
	 * array with 64 bytes held gets 10. A null array returns the held length without copying.
	 */
	public int read(byte[] appbuffer) {
		int retlen = 0;
		lock.lock();
		if (appbuffer == null) {
			retlen = bufferLength;
			lock.unlock();
		} else {
			if (appbuffer.length > bufferLength) {
				retlen = bufferLength;
			} else {
				retlen = appbuffer.length;
			}
			System.arraycopy(buffer, 0, appbuffer, 0, retlen);
			log("return len:" + retlen);
			lock.unlock();
		}
		return retlen;
	}

	public boolean open(boolean playTone) {
		boolean ret = false;
		lock.lock();
		log("Line: 1");
		if (!deviceAvailable) {
			lock.unlock();
			return ret;
		}
		log("Line: 2");
		// Drop bytes from a previous session and stop any tone still playing before the new
		// session starts.
		this.bufferLength = 0;
		player.stop();
		log("Line: 3");
		if (playTone) {
			log("Line: 4");
			player.play();
		}
		log("Line: 5");
		recorder.stop();
		player.clearMute();
		log("Line: 6");
		// On failure the tone is stopped again and false is returned, with recording still false.
		if (!recorder.start()) {
			log("Line: 7");
			player.stop();
			lock.unlock();
			return ret;
		}
		log("Line: 8");
		recording = true;
		// Arms the stored timeout now that recording is true.
		setTimerout(timeout);
		ret = recording;
		lock.unlock();
		return ret;
	}

	public void close() {
		lock.lock();
		// The timer is cancelled even when no session is running; the rest only runs while
		// recording, so a second call does nothing more.
		stopTimer();
		if (recording) {
			player.stop();
			recorder.stop();
			recording = false;
			bufferLength = 0;
		}
		lock.unlock();
	}

	/**
	 * These accessors read and write the instance fields directly, without taking lock.
	 */
	public static byte[] getBuffer(MobileReader reader) {
		return reader.buffer;
	}

	public static boolean isRecording(MobileReader reader) {
		return reader.recording;
	}

	public static boolean isDeviceAvailable(MobileReader reader) {
		return reader.deviceAvailable;
	}

	public static void setDeviceAvailable(MobileReader reader, boolean deviceAvailable) {
		reader.deviceAvailable = deviceAvailable;
	}

	public static CallInterface getDataListener(MobileReader reader) {
		return reader.dataListener;
	}

	public static void setBufferLength(MobileReader reader, int bufferLength) {
		reader.bufferLength = bufferLength;
	}

	public static int getBufferLength(MobileReader reader) {
		return reader.bufferLength;
	}

	public static MobileReaderRecorder getRecorder(MobileReader reader) {
		return reader.recorder;
	}
}
