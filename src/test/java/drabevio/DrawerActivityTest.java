/*
 * Robolectric tests of the start screen. A fresh start shows the support prompt, and the menu
 * items start account setup and the log export. A refusal stored beforehand keeps the prompt away.
 */
package drabevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.preference.PreferenceManager;

import com.fsck.k9.activity.setup.AccountSetupBasics;
import com.noadsbillbadgenoasync.meilapp.R;

import drabevio.support.LogExporterTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerActivityTest {

    @Test
    public void startPromptsUnpaidUserAndMenuReachesJobs() throws Exception {
        DrawerActivity activity = Robolectric.setupActivity(DrawerActivity.class);
        // No purchase was added with Inventory.setPurchase, so the user counts as unpaid and
        // onCreate shows the prompt.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.support_us), shadowOf(dialog).getTitle().toString());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.add_account));
        assertEquals(AccountSetupBasics.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.send_log));
        // send_log shows a ProgressDialog while the export runs. finishTasks lets that export
        // finish before the test ends.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        LogExporterTest.finishTasks();
    }

    @Test
    public void startAfterNoThanksShowsNoDialog() {
        // The refusal must be stored before setupActivity, because onCreate reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_user_reject_purchase", true).commit();
        Robolectric.setupActivity(DrawerActivity.class);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
