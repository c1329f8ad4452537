package mobi.evvato.tool;

import android.animation.Animator;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Row state of the contact lists: a long press slides a row aside to show its delete button
 * (state 1), a tap or a timeout slides it back (state 0). Keeps the state per list position so
 * recycled rows are drawn in their own state.
 */
public class StateController {

    private static final int STATE_DEFAULT = 0;
    private static final int STATE_DEL = 1;
    private static final long AUTO_CLOSE_DELAY = 3000;
    private static final long DURATION = 200;

    private final float offset;
    private final SparseIntArray states = new SparseIntArray();
    private final SparseArray<TimerTask> autoCloses = new SparseArray<>();
    private Timer timer;

    public StateController(float rowWidthPx) {
        offset = rowWidthPx;
    }

    public int getState(int pos) {
        return states.get(pos, STATE_DEFAULT);
    }

    /** Puts the row into the given state (open or closed), animated or at once. */
    public void close(int pos, int state, View root, boolean animate) {
        states.put(pos, state);
        if (state == STATE_DEFAULT) {
            cancelAutoClose(pos);
        }
        float x = state == STATE_DEL ? -offset : 0;
        root.animate().cancel();
        if (animate) {
            root.animate().setListener(null).translationX(x).setDuration(DURATION);
        } else {
            root.setTranslationX(x);
        }
    }

    /** Long press: opens or closes the row; an opened row runs autoClose after a while. */
    public void longClick(int pos, int state, View root, TimerTask autoClose) {
        close(pos, state, root, true);
        if (state == STATE_DEL) {
            cancelAutoClose(pos);
            if (timer == null) {
                timer = new Timer(true);
            }
            autoCloses.put(pos, autoClose);
            timer.schedule(autoClose, AUTO_CLOSE_DELAY);
        }
    }

    /** Slides the row out of sight, then calls the listener (which removes the item). */
    public void delete(int pos, int state, View root, Animator.AnimatorListener listener) {
        cancelAutoClose(pos);
        states.put(pos, state);
        root.animate().cancel();
        root.animate().translationX(-root.getWidth()).setDuration(DURATION).setListener(listener);
    }

    /** A short blink of the row after its favourite mark changed, then the listener (which re-sorts). */
    public void favorite(int pos, View root, Animator.AnimatorListener listener) {
        root.animate().cancel();
        root.setAlpha(0.3f);
        root.animate().alpha(1f).setDuration(DURATION).setListener(listener);
    }

    private void cancelAutoClose(int pos) {
        TimerTask task = autoCloses.get(pos);
        if (task != null) {
            task.cancel();
            autoCloses.remove(pos);
        }
    }
}
