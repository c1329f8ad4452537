package mobi.evvato;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import mobi.evvato.events.OnRegEvent;
import mobi.evvato.events.OtpReceiveEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BusTest {
    static class Recorder implements Bus.Subscriber {
        final List<Bus.Event> events = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();

        @Override
        public void onEvent(Bus.Event evt) {
            events.add(evt);
            threads.add(Thread.currentThread());
        }
    }

    @Test
    public void eventReachesOnlyItsNameSubscribersOnTheMainThread() throws Exception {
        Recorder byName = new Recorder(), otherName = new Recorder(), gone = new Recorder();
        Bus.getInstance().register(byName, OnRegEvent.class.getSimpleName());
        Bus.getInstance().register(byName, OnRegEvent.class.getSimpleName());
        Bus.getInstance().register(otherName, OtpReceiveEvent.class.getSimpleName());
        Bus.getInstance().register(gone, OnRegEvent.class.getSimpleName());
        Bus.getInstance().unregister(gone);

        final OnRegEvent evt = new OnRegEvent();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                Bus.getInstance().post(evt);
            }
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, byName.events.size());
        assertSame(evt, byName.events.get(0));
        assertSame(Looper.getMainLooper().getThread(), byName.threads.get(0));
        assertTrue(otherName.events.isEmpty());
        assertTrue(gone.events.isEmpty());
        Bus.getInstance().unregister(byName);
        Bus.getInstance().unregister(otherName);
    }
}
