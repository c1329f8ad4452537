package mobi.evvato.connectors.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import mobi.evvato.App;

/**
 * Plays the audio of a chat message: one MediaPlayer for the whole app. setSource starts playback,
 * the position is reported while playing and finish() when the sound ends or fails.
 */
public class SenderMediaController {

    public interface IChangePosition {
        void changePosition(int ms);
    }

    public interface IFinishSound {
        void finish();
    }

    private static final int POSITION_PERIOD_MS = 200;

    private static SenderMediaController instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private IChangePosition changePosition;
    private IFinishSound finishSound;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.isPlaying()) {
                if (changePosition != null)
                    changePosition.changePosition(player.getCurrentPosition());
                handler.postDelayed(this, POSITION_PERIOD_MS);
            }
        }
    };

    private final Runnable finished = new Runnable() {
        @Override
        public void run() {
            stop();
            if (finishSound != null)
                finishSound.finish();
        }
    };

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    public static synchronized SenderMediaController getInstance() {
        if (instance == null)
            instance = new SenderMediaController();
        return instance;
    }

    public static synchronized void cleanup() {
        if (instance != null) {
            instance.stop();
            instance.changePosition = null;
            instance.finishSound = null;
            instance = null;
        }
    }

    private SenderMediaController() {
    }

    public void setChangePosition(IChangePosition changePosition) {
        this.changePosition = changePosition;
    }

    public void setFinishSound(IFinishSound finishSound) {
        this.finishSound = finishSound;
    }

    /** Plays the sound at this local path or URL, stopping the one playing. */
    public void setSource(String source) {
        stop();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != player)
                    return;
                mp.start();
                handler.post(positionTicker);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp == player)
                    handler.post(finished);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                App.log("audio error " + what + "/" + extra);
                if (mp == player)
                    handler.post(finished);
                return true;
            }
        });
        try {
            player.setDataSource(source);
            player.prepareAsync();
        } catch (Exception e) {
            App.track(e);
            handler.post(finished);
        }
    }

    public void stop() {
        handler.removeCallbacks(positionTicker);
        handler.removeCallbacks(finished);
        if (player != null) {
            try {
                if (player.isPlaying())
                    player.stop();
            } catch (Exception e) {
                App.track(e);
            }
            player.release();
            player = null;
        }
    }
}
