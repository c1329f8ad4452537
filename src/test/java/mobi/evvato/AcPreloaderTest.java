package mobi.evvato;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AcPreloaderTest extends AppTest {
    private ActivityController<AcPreloader> launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("mobi.evvato");
        return Robolectric.buildActivity(AcPreloader.class, launcher).setup();
    }

    @Test
    public void eulaIsShownDeclineClosesAcceptIsKept() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();

        AcPreloader first = launch().get();
        AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        assertFalse(App.checkEula());

        launch();
        eula = (AlertDialog) ShadowDialog.getLatestDialog();
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("eula_accepted", false));
        shadowOf(app).clearNextStartedActivities();

        ShadowDialog.reset();
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(waitFor(new Condition() {
            @Override
            public boolean holds() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        }));
        assertEquals(AcAuthorization.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
