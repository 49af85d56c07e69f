/*
 * Robolectric tests of LogExporter. Sending the log exports the log lines to a file and offers it
 * in a mail chooser. exportLogcat keeps only lines containing the filter and replaces the earlier
 * file of the same name. Without mounted storage the export fails with a toast. finishTasks is
 * shared with the other test classes.
 */
package drabevio.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import com.noadsbillbadgenoasync.meilapp.R;

import drabevio.DrawerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogExporterTest {

    /** Waits for the AsyncTasks started so far, then runs their onPostExecute. */
    public static void finishTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<Void>(() -> null);
        // The serial executor runs tasks one at a time in order, so once the marker has run, every
        // task queued before it has finished its background work.
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        // The timeout makes a stuck task fail the test instead of hanging it.
        marker.get(30, TimeUnit.SECONDS);
        // Idling the main looper delivers the finished tasks' onPostExecute.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendLogOffersExportedFileByMail() throws Exception {
        // Export succeeds only with mounted storage; failedExportShowsToastAndNoChooser leaves it
        // unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DrawerActivity activity = Robolectric.setupActivity(DrawerActivity.class);
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        // Registers an app that handles ACTION_SEND of type message/rfc822.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("message/rfc822"), mailApp);
        // The last assertion looks for this exact line in the exported file.
        Log.i("MailDevTest", "sendLogOffersExportedFileByMail line");

        shadowOf(activity).clickMenuItem(R.id.send_log);
        finishTasks();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The first recipient is the dev_mail string.
        assertEquals(activity.getString(R.string.dev_mail), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        File exported = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(exported.toPath())).contains("sendLogOffersExportedFileByMail line"));
    }

    @Test
    public void exportKeepsFilteredLinesAndReplacesEarlierFile() throws Exception {
        // Before storage is mounted the export returns null.
        assertNull(LogExporter.exportLogcat("filtered.txt", "app", "keep"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Log.i("MailDevTest", "keep-7f3 first");
        Log.i("MailDevTest", "drop-7f3 second");
        File file = new File(LogExporter.exportLogcat("filtered.txt", "app", "keep-7f3").getPath());
        // Only the line containing keep-7f3 is written, as level letter, slash, tag, a colon and a
        // space, then the message.
        assertEquals(List.of("I/MailDevTest: keep-7f3 first"), Files.readAllLines(file.toPath()));

        LogExporter.exportLogcat("filtered.txt", "app", "drop-7f3");
        // A second export to the same file name replaces the content instead of appending to it.
        assertEquals(List.of("I/MailDevTest: drop-7f3 second"), Files.readAllLines(file.toPath()));
    }

    @Test
    public void failedExportShowsToastAndNoChooser() throws Exception {
        DrawerActivity activity = Robolectric.setupActivity(DrawerActivity.class);
        shadowOf(activity).clickMenuItem(R.id.send_log);
        finishTasks();
        // Storage was never mounted here, so the export fails, a toast shows and no chooser
        // starts.
        assertEquals("Error with file logs, may be caused for storage mounted system", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
