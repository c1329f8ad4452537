/*
 * Records a short clip from the front-facing camera (or from the last camera listed when none
 * faces front) into an MP4 file, lets the user replay it, and returns its path as the activity
 * result. A State field drives the flow. A record tap prepares and starts the MediaRecorder and
 * moves preview to recording. endRec or onPause stops it and moves to showing. Taps on the
 * playback overlay toggle showing and playing, and a retake returns to preview. Camera, recorder
 * and player are opened and released from lifecycle and surface callbacks, and loops that poll
 * currState advance a shared minute/second counter once a second.
 */
package mobi.evvato;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

import mobi.evvato.tool.Tool;

public class AcVideo extends BaseActivity implements View.OnClickListener {

	private ImageView mIvVideoCamera;
	private TextView mIvLeft;

	private ImageView mIvRight;
	private String mFileName;
	private RelativeLayout mRlBottomFuncCamera, mRlTopFunc;
	private SurfaceView mPreview;
	private TextView mRecTime;
	private MediaRecorder mMediaRecorder;
	private ImageView ivPlay, ivTouch;
	private Camera mCamera;
	/**
	 * Elapsed minutes and seconds of the current recording or playback; volatile because they are
	 * changed inside runnables passed to App.tm.exec and also read and reset from UI callbacks.
	 */
	private volatile int timeMin = 0, timeSec = 0;
	/**
	 * Current step of the capture flow; the record loop exits once it leaves recording and the
	 * playback loop exits once it returns to preview.
	 */
	private volatile State currState = State.preview;
	private SurfaceHolder holder;
	private TextureView mPlayback;
	private Surface mPlayerSurface;
	private MediaPlayer mMediaPlayer;
	private Camera.Size optimalSize;
	/**
	 * True only while the preview SurfaceView's surface exists; recording and the camera re-init
	 * in onResume are attempted only when it is set.
	 */
	private boolean isCreated;
	private PowerManager.WakeLock wl;
	private RelativeLayout waitingSDHolder;
	/**
	 * Set after one not-mounted check, so the overlay appears only from the second consecutive
	 * failing check.
	 */
	private boolean isWaitingSDCard;

	private Handler handler = new Handler();
	/**
	 * Polls external storage state. Example: the first unmounted check only sets isWaitingSDCard,
	 * the next one shows the waiting overlay, and a mounted state hides it and clears the flag.
	 */
	Runnable checkCardStatus = new Runnable() {
		@Override
		public void run() {
			String status = Environment.getExternalStorageState();
			App.log(AcCamera.class.getSimpleName(), "status: " + status);
			if (!status.equals(Environment.MEDIA_MOUNTED)) {
				if (isWaitingSDCard) {
					waitingSDHolder.setVisibility(View.VISIBLE);
				}
				isWaitingSDCard = true;
			} else if (status.equals(Environment.MEDIA_MOUNTED)) {
				waitingSDHolder.setVisibility(View.GONE);
				isWaitingSDCard = false;
			}
			// Reposts itself every second; onPause removes it, so polling runs only while resumed.
			handler.postDelayed(this, 1000);
		}
	};

	private enum State {
		preview, recording, showing, playing
	}

	/**
	 * Blocks a second record tap while the recorder is still being prepared; cleared when the
	 * preparing runnable ends, whether it succeeded or not.
	 */
	boolean isPreparing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_video);

		try {
			// The same path is the recorder output, the player's data source and the "path" extra
			// returned to the caller; a retake reuses it.
			mFileName = Tool.getRandomFileName("mp4");
		} catch (Exception e1) {
			App.track(e1);
			finish();
		}
		ivPlay = (ImageView) findViewById(R.id.ivPlay);
		mRecTime = (TextView) findViewById(R.id.rec_time);
		mPreview = (SurfaceView) findViewById(R.id.surface_view_video);
		ivTouch = (ImageView) findViewById(R.id.ivTouch);
		ivTouch.setVisibility(View.INVISIBLE);
		isCreated = false;
		holder = mPreview.getHolder();
		// The camera is opened and previewing only while this surface exists, since both
		// setPreviewDisplay and the recorder's preview display use holder's surface.
		holder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				initCamera();
				mCamera.startPreview();
				isCreated = true;
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// mCamera may already be null if onPause released it before the surface went away.
				if (mCamera != null){
					mCamera.stopPreview();
				}
				isCreated = false;
			}
		});
		mPlayback = (TextureView) findViewById(R.id.video_playback);
		mPlayback.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surface,
					int width, int height) {
			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// The player draws into a Surface wrapping this texture, so both are released
				// together with it.
				releasePlayer();
				if (mPlayerSurface != null)
					mPlayerSurface.release();
				return true;
			}

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surface,
					int width, int height) {
				// startPlayer renders onto this Surface, so playback can begin only after the
				// texture is available.
				mPlayerSurface = new Surface(surface);
			}
		});
		mIvVideoCamera = (ImageView) findViewById(R.id.iv_video_camera);
		mIvVideoCamera.setOnClickListener(this);
		mRlTopFunc = (RelativeLayout) findViewById(R.id.rl_top_func);
		mRlBottomFuncCamera = (RelativeLayout) findViewById(R.id.rl_bottom_func_camera);
		mIvLeft = (TextView) findViewById(R.id.iv_left);
		mIvLeft.setOnClickListener(this);
		mIvRight = (ImageView) findViewById(R.id.iv_right);
		mIvRight.setOnClickListener(this);
		ivTouch.setOnClickListener(this);
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Acquired in onResume and released in onPause, keeping each acquire paired with one
		// release.
		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DoNotDimScreen");

		mPreview.setVisibility(View.VISIBLE);
		mPlayback.setVisibility(View.INVISIBLE);
		ivTouch.setVisibility(View.INVISIBLE);
		ivPlay.setVisibility(View.INVISIBLE);

		waitingSDHolder = (RelativeLayout) findViewById(R.id.rlLoading);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.postDelayed(checkCardStatus, 500);
		// When the surface does not exist yet, surfaceCreated opens the camera instead.
		if (currState == State.preview && isCreated) {
			initCamera();
			mCamera.startPreview();
			mPreview.setVisibility(View.VISIBLE);
			mPlayback.setVisibility(View.INVISIBLE);
			ivTouch.setVisibility(View.INVISIBLE);
			ivPlay.setVisibility(View.INVISIBLE);
		} else if (currState == State.playing) {
			mMediaPlayer.start();
			mPreview.setVisibility(View.INVISIBLE);
			mPlayback.invalidate();
		} else if (currState == State.showing) {
			// Returning in showing state restores the review controls and zeroes the counter, so
			// replay timing starts again from 00:00.
			resetTimer();
			mIvRight.setVisibility(View.VISIBLE);
			mRlBottomFuncCamera.setVisibility(View.VISIBLE);
			mIvVideoCamera.setImageResource(R.drawable.bg_record_send);
			mIvLeft.setVisibility(View.VISIBLE);
			mIvRight.setImageResource(R.drawable.ic_retake);
			ivPlay.setVisibility(View.VISIBLE);
			mPlayback.invalidate();
			mPreview.setVisibility(View.INVISIBLE);
		}
		wl.acquire();
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(checkCardStatus);
		wl.release();
		// A recording cannot survive a pause: the clip is finalized here and the state becomes
		// showing, so the user reviews it on return.
		if (currState == State.recording) {
			resetTimer();
			// stop recording and release camera
			
			try {
				mMediaRecorder.stop(); // stop the recording
			} catch (RuntimeException e) { // paused before any frame was recorded
				App.track(e);
			}
			releaseMediaRecorder(); // release the MediaRecorder object
			mCamera.lock(); // take camera access back from MediaRecorder

			// inform the user that recording has stopped
			mRlTopFunc.setVisibility(View.VISIBLE);
			mRlBottomFuncCamera.setVisibility(View.VISIBLE);
			mIvVideoCamera.setImageResource(R.drawable.ic_done);
			mIvLeft.setVisibility(View.GONE);
			mIvRight.setImageResource(R.drawable.ic_retake);
			releaseCamera();
			currState = State.showing;
			
		} else if (currState == State.playing) {
			mMediaPlayer.pause();
		} else if (currState == State.preview) {
			// Releases the camera while paused in preview; onResume or surfaceCreated reopens it.
			releaseMediaRecorder();
			releaseCamera();
		} else if (currState == State.showing) {
		}
		if (this.isFinishing()){
			currState = State.preview;
			if (mCamera != null) {
				mCamera.release();
			}
		}
	}
	
	
	/**
	 * Resets and releases the recorder and relocks the camera. This relies on mCamera still being
	 * non-null whenever a recorder exists, so callers release the recorder before calling
	 * releaseCamera.
	 */
	private void releaseMediaRecorder() {
		if (mMediaRecorder != null) {
			mMediaRecorder.reset(); // clear recorder configuration
			mMediaRecorder.release(); // release the recorder object
			mMediaRecorder = null;
			mCamera.lock(); // lock camera for later use
		}
	}

	/**
	 * Builds a fresh player on mFileName that draws into mPlayerSurface and prepares it
	 * asynchronously; playback actually starts in onPrepared. It needs a finalized file and an
	 * available playback texture.
	 */
	private synchronized void startPlayer() {
		try {
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(mFileName);
			mMediaPlayer.setSurface(mPlayerSurface);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.prepareAsync();
			mMediaPlayer
					.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							mMediaPlayer.start();
							// The tick loop keeps running while playback is paused, ticking only
							// in playing state, and ends once the state returns to preview.
							App.tm.exec(new Runnable() {
								@Override
								public void run() { 
									App.tm.exec(new Runnable() {
										
										@Override
										public void run() {
											// advance the timer once a second while playback is active
											while (currState!=State.preview)
											{
												if (currState == State.playing) {
													tickTimer();
												}
												try {
													Thread.sleep(1000);
												} catch (InterruptedException e) {
													App.track(e);
												}
											}
										}
									});
								}
							});
						}

					});

			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// The player is rewound rather than released, so the next tap on ivTouch
					// resumes it with start() instead of rebuilding it.
					currState = State.showing;
					mMediaPlayer.seekTo(0);
					resetTimer();
					ivPlay.setVisibility(View.VISIBLE);
				}
			});
		} catch (Exception e) {
			App.track(e);
		}
	}

	/**
	 * Any exception is tracked and swallowed, so this can be called from texture teardown and from
	 * a retake alike.
	 */
	private void releasePlayer() {
		try {
			if (null != mMediaPlayer) {
				if (mMediaPlayer.isPlaying()) {
					mMediaPlayer.stop();
				}
				mMediaPlayer.reset();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		} catch (Exception e) {
			App.track(e);
		}
	}

	/**
	 * Nulling the field lets the null checks in surfaceDestroyed and here treat the camera as
	 * already gone.
	 */
	private void releaseCamera() {
		if (mCamera != null) {
			mCamera.release(); // release the camera for other applications
			mCamera = null;
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean prepareVideoRecorder() {
		CamcorderProfile cpHigh=null;

		boolean res=false;
		int idCamera = -1;
	    Camera.CameraInfo info = new Camera.CameraInfo();
	    // The first front-facing index wins; without one, the last index is used, e.g. cameras
	    // [back, back] give 1.
	    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
	        Camera.getCameraInfo(i, info);
	        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        	idCamera = i;
	        	break;
	        }
	        else{
	        	idCamera = i;
	        }
	    }
		cpHigh =findSupportedProfile(idCamera);
		if (cpHigh == null){
			return res;
		}
		cpHigh.audioChannels=1;
		// The frame size is forced to the preview size picked in initCamera, whatever size the
		// profile itself carries.
		cpHigh.videoFrameWidth=optimalSize.width;
		cpHigh.videoFrameHeight=optimalSize.height;
        cpHigh.videoCodec=MediaRecorder.VideoEncoder.H264;
        cpHigh.audioCodec=MediaRecorder.AudioEncoder.AAC;
        cpHigh.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
		mMediaRecorder = new MediaRecorder();
		// Rotation metadata of 270 degrees, matching the rotation initCamera sets for a front
		// camera.
		mMediaRecorder.setOrientationHint(270);
		try {
			// The camera must be unlocked before setCamera so the recorder can take it over;
			// releaseMediaRecorder locks it again.
			mCamera.unlock();
			mMediaRecorder.setCamera(mCamera);
		
			// Sources are set before setProfile, which applies the output format and encoders
			// taken from the profile.
			mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mMediaRecorder.setProfile(cpHigh);
			mMediaRecorder.setOutputFile(mFileName);
			mMediaRecorder.setPreviewDisplay(holder.getSurface());
			mMediaRecorder.prepare();
			res=true;
		} catch (Exception e) {
			App.track(e);	
		}
		return res;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private static Camera getDefaultCamera(int position) {
		int mNumberOfCameras = Camera.getNumberOfCameras();
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int idCamera = -1;
		for (int i = 0; i < mNumberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if (cameraInfo.facing == position) {
            	idCamera = i;
				break;
			}
	        else{
	        	idCamera = i;
	        }
		}
		if (idCamera != -1){
			return Camera.open(idCamera);
		}
		else{
			return null;
		}
		
	}

	/**
	 * Reopens the camera from scratch, sets portrait display orientation, chooses a preview size
	 * and picture rotation, and attaches the preview to holder. Callers then call startPreview on
	 * mCamera, which stays null when no camera could be opened.
	 */
	private void initCamera() {
		releaseCamera();
	    Camera.CameraInfo info = new Camera.CameraInfo();
		int idCamera = -1;
	    // Recomputes the index that getDefaultCamera opens, so the facing check below looks at the
	    // same camera.
	    for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
	        Camera.getCameraInfo(i, info);
	        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        	idCamera = i;
	        	break;
	        }
	        else{
	        	idCamera = i;
	        }
	    }
		
		mCamera = getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
		if (mCamera != null) {
			mCamera.setDisplayOrientation(90);
			Camera.Parameters parameters = mCamera.getParameters();
			List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
			int w = mPreview.getWidth();
			int h = mPreview.getHeight();

			// pick the preview size closest in ratio and height to the surface
			double wantedRatio;
			// Each size's ratio is computed as width over height, so the surface's ratio is taken
			// as longer over shorter side; e.g. a 720x1280 surface gives 1.78, which 1280x720
			// (1.78) passes and 640x480 (1.33) fails.
			if (w < h) {
				wantedRatio = ((double) h) / w;
			} else {
				wantedRatio = ((double) w) / h;
			}
			optimalSize = null;
			double minDiff = Double.MAX_VALUE;
			for (Camera.Size size : sizes) {
				double diff;
				double ratio = ((double) size.width) / size.height;

				if (Math.abs(ratio - wantedRatio) > 0.1) {
					continue;
				}
				// Among sizes within 0.1 of the ratio, the height closest to the surface's wins;
				// e.g. with h=1280, 1280x720 scores 560 and 1920x1080 scores 200, so 1920x1080 is
				// kept.
				diff = Math.abs(size.height - h);
				if (diff < minDiff) {
					optimalSize = size;
					minDiff = diff;
				}
			}

			// No size matched the ratio, so fall back to the height closest to the surface's and
			// ignore the ratio.
			if (optimalSize == null) {
				minDiff = Double.MAX_VALUE;
				for (Camera.Size size : sizes) {
					double diff = Math.abs(size.height - h);
					if (diff < minDiff) {
						optimalSize = size;
						minDiff = diff;
					}
				}
			}

			parameters.setPreviewSize(optimalSize.width, optimalSize.height);
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(idCamera, cameraInfo);
			// A back camera gets 90 degrees and a front one 270, in line with the recorder's
			// orientation hint.
			if (cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_BACK){
				parameters.setRotation(90);
			} else {
				parameters.setRotation(270);
			}
			mCamera.setParameters(parameters);
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				App.track(e);
				finish();
			}

			mRecTime.setText("00:00");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_right: {
			// Retake drops any player, reopens the camera for a new recording, and the next
			// recording writes to the same mFileName again.
			if (currState == State.playing || currState==State.showing) {
				releasePlayer();
			}
			mIvVideoCamera.setImageResource(R.drawable.bg_record_video);
			mIvRight.setVisibility(View.GONE);
			ivPlay.setVisibility(View.INVISIBLE);
			mPlayback.setVisibility(View.INVISIBLE);
			mPreview.setVisibility(View.VISIBLE);
			mRlTopFunc.setVisibility(View.VISIBLE);
			initCamera();
			mCamera.startPreview();
			currState = State.preview;
			resetTimer();
			break;
		}
		case R.id.iv_left: {
			finish();
			break;
		}
		// A tap on the playback area toggles between playing and showing; in preview or recording
		// it only swaps which view is visible.
		case R.id.ivTouch: {
			mPreview.setVisibility(View.INVISIBLE);
			mPlayback.setVisibility(View.VISIBLE);
			if (currState == State.playing) {
				mMediaPlayer.pause();
				ivPlay.setVisibility(View.VISIBLE);
				currState = State.showing;
			} else if (currState == State.showing) {
				// First playback builds a new player; otherwise the paused or rewound one is
				// resumed.
				if (mMediaPlayer==null){
					startPlayer();
				}
				else{
					mMediaPlayer.start();
				}
				ivPlay.setVisibility(View.INVISIBLE);
				currState = State.playing;
			}
			
			break;
		}
		case R.id.iv_video_camera: {
			// Recording starts only once the preview surface exists, because the recorder's
			// preview display is holder's surface.
			if (currState == State.preview && isCreated) {
				if (isPreparing == false) {
					isPreparing = true;
					mRlTopFunc.setVisibility(View.INVISIBLE);
					mRlBottomFuncCamera.setVisibility(View.INVISIBLE);
					ivTouch.setVisibility(View.INVISIBLE);
					ivPlay.setVisibility(View.INVISIBLE);
					mPlayback.setVisibility(View.INVISIBLE);
					mIvVideoCamera
							.setImageResource(R.drawable.bg_record_pause);
					// Preparation runs in the runnable given to App.tm.exec. A start error shows a
					// toast and finishes the activity; a failed prepare finishes it without a
					// message.
					App.tm.exec(new Runnable() {
						@Override
						public void run() {
							if (prepareVideoRecorder()) {
								try {
									mMediaRecorder.start();
									currState = State.recording;

									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											App.tm.exec(new Runnable() {
												@Override
												public void run() {
													// One tick per second while recording; tickTimer
													// returns false once three minutes pass, and endRec
													// then stops the recorder.
													while (currState == State.recording) {
														boolean ok = tickTimer();

														if (ok == false) {
															endRec();
														}
														try {
															Thread.sleep(1000);
														} catch (InterruptedException e) {
															App.track(e);
														}
													}
												}
											});
										}
									});
								} catch (RuntimeException e) {
									App.track(e);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Toast.makeText(AcVideo.this,
													"Camera error!",
													Toast.LENGTH_LONG).show();
											releaseMediaRecorder();
											finish();
										}
									});
								}
							} else {
								releaseMediaRecorder();
								finish();
							}
							isPreparing = false;
						}
					});
				}
			} else if (currState == State.recording) {
				// A stop is ignored until at least two seconds have been counted: 00:01 does
				// nothing, 00:02 stops.
				if (timeMin > 0 || timeSec > 1){
					endRec();
				}
			} else {
				// In showing or playing, the button sends the clip back to the caller as RESULT_OK
				// with the "path" extra.
				if (currState == State.playing) {
					mMediaPlayer.pause();
				}
				Intent intent = new Intent();
				intent.putExtra("path", mFileName);
				setResult(RESULT_OK, intent);
				finish();
				
				currState = State.preview;
			}
			break;
		}
		}
	}

	/**
	 * Stops recording on the UI thread and switches to review. The recorder is released before the
	 * camera because releaseMediaRecorder relocks mCamera.
	 */
	private void endRec(){
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				currState = State.showing;
				resetTimer();
				mIvRight.setVisibility(View.VISIBLE);
				mMediaRecorder.stop();
				releaseMediaRecorder();
				mRlBottomFuncCamera.setVisibility(View.VISIBLE);

				mIvVideoCamera.setImageResource(R.drawable.bg_record_send);
				mIvLeft.setVisibility(View.VISIBLE);
				mIvRight.setImageResource(R.drawable.ic_retake);
				releaseCamera();
				ivPlay.setVisibility(View.VISIBLE);
				ivTouch.setVisibility(View.VISIBLE);
				mPlayback.setVisibility(View.VISIBLE);
			}
		});
	}
	
	/**
	 * Returns the first profile the camera supports, in the order CIF, LOW, QCIF, 480P, QVGA,
	 * 720P, or null if none; prepareVideoRecorder then overrides its size and codecs.
	 */
	private CamcorderProfile findSupportedProfile(int idCamera) {
		
		if ((idCamera != -1) && CamcorderProfile.hasProfile(idCamera, CamcorderProfile.QUALITY_CIF)) { 
			return CamcorderProfile
					.get(idCamera, CamcorderProfile.QUALITY_CIF);
		} else if (CamcorderProfile.hasProfile(idCamera, CamcorderProfile.QUALITY_LOW)) {
			return CamcorderProfile.get(idCamera, CamcorderProfile.QUALITY_LOW);
		} else if (CamcorderProfile.hasProfile(idCamera, CamcorderProfile.QUALITY_QCIF)) {
			return CamcorderProfile.get(idCamera, CamcorderProfile.QUALITY_QCIF);
		} else if (CamcorderProfile.hasProfile(idCamera, CamcorderProfile.QUALITY_480P)) {
			return CamcorderProfile.get(idCamera, CamcorderProfile.QUALITY_480P);
		} else if (CamcorderProfile.hasProfile(idCamera, CamcorderProfile.QUALITY_QVGA)) {
			return CamcorderProfile
					.get(idCamera, CamcorderProfile.QUALITY_QVGA);
		} else if (CamcorderProfile.hasProfile(idCamera, CamcorderProfile.QUALITY_720P)) {
			return CamcorderProfile
					.get(idCamera, CamcorderProfile.QUALITY_720P);
		} else {
			return null;
		} 
	}

	/**
	 * Advances the counter by one second, wrapping seconds from 59 to 0 with a minute carry, and
	 * posts the mm:ss text. It returns false without updating the text once minutes exceed 2, so
	 * the limit is reached at 03:00 (02:59 plus one tick).
	 */
	private boolean tickTimer() {
		if (timeSec>58)
		{
			timeSec=0;
			timeMin++;
		} else{
			timeSec++;
		}
		if (timeMin>2){
			return false;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mRecTime.setText(String.format("%02d:%02d", timeMin, timeSec));
			}
		});
		return true;
	}

	/**
	 * Zeroes both counters; the displayed text changes only on the next tick or in initCamera.
	 */
	private void resetTimer() {
		timeMin = 0;
		timeSec = 0;
	}
}
