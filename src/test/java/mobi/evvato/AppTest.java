package mobi.evvato;

import android.os.Looper;

import org.junit.After;

import java.lang.reflect.Field;
import java.util.Map;

import mobi.evvato.connectors.DbHelper;
import mobi.evvato.connectors.Dispatcher;
import mobi.evvato.tool.LWallet;

import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: resets the singletons that outlive a test, and waits on the main looper. */
public abstract class AppTest {
    @After
    public void resetSingletons() throws Exception {
        Dispatcher.shutdown();
        ((Map<?, ?>) field(Bus.class, "subscribers").get(Bus.getInstance())).clear();
        field(DbHelper.class, "instance").set(null, null);
        field(LWallet.class, "instance").set(null, null);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper, with its clock, until the condition holds or 20 s of real time have passed. */
    public static boolean waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.holds())
                return true;
            Thread.sleep(10);
        }
        return condition.holds();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }
}
