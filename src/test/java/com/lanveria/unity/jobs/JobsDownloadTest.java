/*
 * Runs JobsWorker through Workers.run after logging in with StandIn. It then checks the outcome
 * from several sides: job rows, ACTION_NEW_JOB_DOWNLOADED broadcasts, the stored last-updated
 * time, the notification, cached picklist files and refreshed workflows. The second test calls
 * JobSyncManager's static readers and refreshWorkflows directly, changing PreferenceStore keys to
 * show which licence, check-in and profile values turn refreshing off and when workflows become
 * due.
 */
package com.lanveria.unity.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;

import com.lanveria.unity.background.Workers;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.CachedFile;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.orm.NestedPicklistElement;
import com.lanveria.unity.orm.Workflow;
import com.lanveria.unity.status.StandIn;
import com.lanveria.unity.ui.jobs.JobsActivity_;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The jobs worker as WorkManager runs it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class JobsDownloadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void workerDownloadsJobsNotifiesPrefetchesAndRefreshesWorkflows() {
        StandIn.logInAndProvision(context);
        // Each broadcast is collected so that their count can be matched to the downloaded jobs.
        List<Intent> downloaded = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { downloaded.add(i); }
        }, new IntentFilter("com.lanveria.unity.jobs.ACTION_NEW_JOB_DOWNLOADED"));

        // The worker must report success before its side effects are checked.
        assertEquals(ListenableWorker.Result.success(), Workers.run(context, JobsWorker.class));
        // Idles the main looper so that posted broadcasts are delivered before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // the user's three jobs, one per answer, and not another engineer's job 510
        assertEquals(3, Job.getCount(context));
        assertNull(Job.getById(context, "510"));
        Job job = Job.getById(context, "501");
        assertEquals("NB-1001", job.jobIdentifier);
        assertEquals(3, downloaded.size());
        // The stored time equals job 503's updatedAt. The second run below starts from this state
        // and adds no jobs.
        assertEquals(Job.getById(context, "503").updatedAt.getTime(),
                (long) PreferenceStore.get(context, "StateJobsLastUpdatedAt", 0L));

        // Looks up the notification by the id 47362 and checks that tapping it opens
        // JobsActivity_.
        Notification n = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(47362);
        assertNotNull(n);
        assertEquals(JobsActivity_.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(n.getSmallIcon().loadDrawable(context) instanceof BitmapDrawable); // the PNG icon

        // the prefetched picklist attachment is cached and read into the nested options
        CachedFile faults = CachedFile.getCachedFile(context, "pump-faults");
        // The cached file is checked on disk for content, not only as a row.
        assertTrue(new File(faults.localPath).length() > 0);
        assertEquals("Cable damage,Float switch fault,Overheating", NestedPicklistElement
                .getByAttachmentNameParentIdAndParentValue(context, "pump-faults", "pump_type", "Submersible").options);
        // After the run there is no cache row for the site-notes attachment.
        assertNull(CachedFile.getCachedFile(context, "riverside-site-notes"));

        // workflows refreshed (period 60 minutes from the profile), next check stored
        assertEquals(2, Workflow.getCount(context));
        // TimeLastDownloaded holds the next due time: now plus the 60-minute period. Testing
        // against 59 minutes leaves slack for the time the run took.
        assertTrue(PreferenceStore.get(context, "TimeLastDownloaded", 0L) > System.currentTimeMillis() + 59 * 60_000L);

        // a second run finds nothing newer
        Workers.run(context, JobsWorker.class);
        assertEquals(3, Job.getCount(context));
    }

    @Test
    public void refreshNeedsTheJobsLicenceCheckInAndANumberOfMinutes() {
        StandIn.logInAndProvision(context);
        PreferenceStore.put(context, "UserLicenses", "UnityWork,"); // the stand-in grants none
        PreferenceStore.put(context, "StateCheckedIn", true);
        // With the UnityWork licence and a check-in, the frequency is 15 × 60 = 900 and the
        // workflow period is 60 minutes in milliseconds.
        assertEquals(15 * 60, JobSyncManager.getRefreshFrequency(context));
        assertEquals(60 * 60_000L, JobSyncManager.getWorkflowUpdatePeriod(context));
        PreferenceStore.put(context, "profile-job-refresh-frequency", "often");
        // A frequency that is not a number gives 0, as do being checked out and lacking the
        // UnityWork licence below.
        assertEquals(0, JobSyncManager.getRefreshFrequency(context));
        PreferenceStore.put(context, "profile-job-refresh-frequency", "15");
        PreferenceStore.put(context, "StateCheckedIn", false);
        assertEquals(0, JobSyncManager.getRefreshFrequency(context));
        PreferenceStore.put(context, "StateCheckedIn", true);
        PreferenceStore.put(context, "UserLicenses", "scanIQ");
        assertEquals(0, JobSyncManager.getRefreshFrequency(context));

        // workflows are refreshed only when due, and not at all with no period
        PreferenceStore.put(context, "profile-job-workflow-update-check-period", "");
        // An empty period gives 0, and refreshWorkflows then stores no workflows.
        assertEquals(0L, JobSyncManager.getWorkflowUpdatePeriod(context));
        new JobSyncManager().refreshWorkflows(context);
        assertEquals(0, Workflow.getCount(context));
        PreferenceStore.put(context, "profile-job-workflow-update-check-period", "60");
        // A next check one minute ahead is not yet due, so no workflows arrive.
        PreferenceStore.put(context, "TimeLastDownloaded", System.currentTimeMillis() + 60_000L);
        new JobSyncManager().refreshWorkflows(context);
        assertEquals(0, Workflow.getCount(context));
        // A next check one millisecond in the past is due, so both workflows arrive.
        PreferenceStore.put(context, "TimeLastDownloaded", System.currentTimeMillis() - 1);
        new JobSyncManager().refreshWorkflows(context);
        assertEquals(2, Workflow.getCount(context));
    }
}
