/*
 * Plays a looping square-wave tone on the music stream and adjusts system audio settings around
 * it. play() raises the stream volume, registers a receiver for ACTION_AUDIO_BECOMING_NOISY and
 * loops a one-second static AudioTrack buffer. stop() releases the track, unregisters that
 * receiver and puts the volume back to the level read at construction. clearMute() forces the
 * microphone unmuted, normal audio and ringer modes, speakerphone off and wired headset on. The
 * noisy broadcast is forwarded to a single onNoisyAudioStreamListener.
 */
package com.norlalin.mobilereader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

public class MobileReaderPlayer {
	private static String logTag = new String();
	private static boolean logEnabled = false;
	private AudioManager audioManager;
	private AudioTrack audioTrack = null;
	private boolean playing = false;
	private int maxVolume = 0;
	/**
	 * Read once in initAudio; restoreVolume() returns to this value, not to the level in effect
	 * when play() was called.
	 */
	private int savedVolume = 0;
	private byte[] toneData;
	private onNoisyAudioStreamListener listener = null;
	private NoisyReceiver noisyReceiver = null;

	private int streamType = AudioManager.STREAM_MUSIC;
	private String deviceModel = new String();
	private String systemVersion = new String();
	private String manufacturer = new String();
	private Context context;

	public MobileReaderPlayer(Context context) {
		initAudio(context);
		this.context = context;
		// 88200 bytes of 8-bit stereo PCM at 44100 Hz: two bytes per frame gives 44100 frames, one
		// second of sound.
		toneData = new byte[88200];
		for (int i = 0; i < 44100; i++) {
			// Both channel bytes of frame i are 0x00 or 0xff, chosen by the parity of round(i /
			// 4.41). Frames 0 to 2 round to 0 (low), frames 3 to 6 round to 1 (high) and frame 7
			// rounds to 2 (low), so the level flips about every 4.41 frames, near 44100 / 8.82 =
			// 5000 Hz.
			if (Math.round(i / 4.41) % 2 == 0) {
				toneData[2 * i] = (byte) 0x0;
				toneData[2 * i + 1] = (byte) 0x0;
			} else {
				toneData[2 * i] = (byte) 0xff;
				toneData[2 * i + 1] = (byte) 0xff;
			}
		}
	}

	private void maximizeVolume() {
		log("Curent Volume: " + audioManager.getStreamVolume(streamType));
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		// The volume is only raised here, never lowered; the unmute call targets STREAM_MUSIC,
		// which is also the value of streamType.
		if (audioManager.getStreamVolume(streamType) < maxVolume) {
			log("Set Volume To Max===============> " + maxVolume);
			audioManager.setStreamVolume(streamType, maxVolume,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
		log("Max Volume: " + maxVolume);
		log("Curent Volume: " + audioManager.getStreamVolume(streamType));
	}

	private void initAudio(Context context) {
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(streamType);
		savedVolume = audioManager.getStreamVolume(streamType);
		systemVersion = Build.VERSION.RELEASE;
		deviceModel = Build.MODEL;
		manufacturer = Build.MANUFACTURER;
		log("System:" + systemVersion);
		log("Mobile Model:" + deviceModel);
		log("Mobile Manufacturer:" + manufacturer);

		log("+++++++++maxVolume:" + maxVolume);
		log("+++++++++preVolume:" + savedVolume);

		// When the manufacturer string equals motorola, ignoring case, the target volume becomes
		// one step below the stream maximum.
		if (manufacturer.equalsIgnoreCase("motorola")) {
			log("matches motorola ......");
			maxVolume--;
		}
	}

	private void restoreVolume() {
		if (audioManager.getStreamVolume(streamType) != savedVolume) {
			audioManager.setStreamVolume(streamType, savedVolume,
					AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		}
		log("Max Volume: " + maxVolume);
		log("Curent Volume: " + audioManager.getStreamVolume(streamType));
	}

	private void registerNoisyReceiver() {
		// The null check keeps the receiver registered at most once; unregisterNoisyReceiver()
		// clears the field so a later play() registers a fresh one.
		if (this.noisyReceiver == null) {
			this.noisyReceiver = new NoisyReceiver();
			final IntentFilter filter = new IntentFilter(
					AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			this.context.registerReceiver(this.noisyReceiver, filter);
		}
	}

	private void unregisterNoisyReceiver() {
		if (this.noisyReceiver != null) {
			this.context.unregisterReceiver(this.noisyReceiver);
			this.noisyReceiver = null;
		}
	}

	public static void log(String msg) {
		if (logEnabled) {
			Log.d(logTag, msg + '\n');
		}
	}

	public void clearMute() {
		log("AudioRingerMode:" + audioManager.getRingerMode());
		log("AudioMode:" + audioManager.getMode());
		log("AudioMicrophoneMute:" + audioManager.isMicrophoneMute());
		log("AudioRoutingMode:"
				+ audioManager.getRouting(audioManager.getMode()));
		log("AudioVibrate:"
				+ audioManager
						.getVibrateSetting(AudioManager.VIBRATE_SETTING_OFF));
		log("AudioVibrate:"
				+ audioManager
						.getVibrateSetting(AudioManager.VIBRATE_SETTING_ON));
		log("AudioVibrate:"
				+ audioManager
						.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER));
		log("AudioVibrate:"
				+ audioManager
						.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));
		log("AudioVibrate:"
				+ audioManager
						.getVibrateSetting(AudioManager.VIBRATE_SETTING_ONLY_SILENT));
		log("Curent Volume: " + audioManager.getStreamVolume(streamType));
		log("Max Volume:" + audioManager.getStreamMaxVolume(streamType));
		// The logging above only reads state. The steps below change global AudioManager settings,
		// and stop() restores none of them, only the volume.
		if (audioManager.isMicrophoneMute()) {
			log("clearMute  ++++++++++++++++++++++");
			audioManager.setMicrophoneMute(false);
		}
		if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
			log("AudioMode  ++++++++++++++++++++++ :" + audioManager.getMode());
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		if (AudioManager.RINGER_MODE_NORMAL != audioManager.getRingerMode()) {
			log("Set To  RINGER_MODE_NORMAL++++++++");
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		}
		if (audioManager.isSpeakerphoneOn()) {
			log("isSpeakerphoneOn  ++++++++++++++++++++++ true");
			audioManager.setSpeakerphoneOn(false);
		}
		if (!audioManager.isWiredHeadsetOn()) {
			audioManager.setWiredHeadsetOn(true);
		}
	}

	public void play() {
		// playing is set before the try so a repeated call is ignored; it is cleared again only if
		// IllegalStateException is thrown.
		if (!playing) {
			playing = true;
			audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			registerNoisyReceiver();
			try {
				maximizeVolume();
				// MODE_STATIC with a buffer size equal to toneData.length, so the whole tone is
				// written once before play().
				audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
						AudioFormat.CHANNEL_CONFIGURATION_STEREO,
						AudioFormat.ENCODING_PCM_8BIT, toneData.length,
						AudioTrack.MODE_STATIC);
				audioTrack.write(toneData, 0, toneData.length);
				// Loop points count frames: 88200 bytes / 2 bytes per 8-bit stereo frame = 44100,
				// the whole buffer, and -1 repeats without limit.
				audioTrack.setLoopPoints(0, toneData.length / 2, -1);
				audioTrack.play();
			} catch (IllegalStateException e) {
				e.printStackTrace();
				playing = false;
			}
		}
	}

	public void setAudioStreamListener(onNoisyAudioStreamListener l) {
		listener = l;
	}

	public void stop() {
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// Only a started tone is torn down, so stop() may be called when nothing plays, as
		// MobileReader.open() does before every session.
		if (playing) {
			this.unregisterNoisyReceiver();
			playing = false;
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();
			audioTrack = null;
			restoreVolume();
		}
	}

	public interface onNoisyAudioStreamListener {
		void onReceiver();
	}

	class NoisyReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent
					.getAction())) {
				log("ACTION_AUDIO_BECOMING_NOISY++++++++++++++");
				if (listener != null)
					listener.onReceiver();
			}
		}

	}

}
