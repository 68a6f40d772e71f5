package com.lanveria.unity.jobs;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.ProfileFeatures;
import com.lanveria.unity.background.WakefulIntentService;
import com.lanveria.unity.date.AttachmentDownloader;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.Attachment;
import com.lanveria.unity.orm.CachedFile;
import com.lanveria.unity.status.LicenseFeatures;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads jobs and their prefetched attachments in the background.
 */
public class JobsService extends WakefulIntentService {
    private JobSyncManager jobsSync = new JobSyncManager();

    public JobsService() {
        super("JobsService");
    }

    private Logger logger = LoggerFactory.getLogger(JobsService.class);

    @Override
    protected void processIntent(Intent intent) {
        // Loop until there are no more jobs to download...
        while (jobsSync.downloadJobs(this))
            logger.info("Downloading jobs finished - going again?");
        // Runs only after the job sync loop ends. An exception stops the remaining attachments and
        // skips deleteOldFiles, but downloadIfDue still runs.
        try {
            for (Attachment attachment : Attachment.getAllByPrefetch(this)) {
                AttachmentDownloader attachmentDownloader = new AttachmentDownloader();
                attachmentDownloader.download(this, attachment);
            }
            CachedFile.deleteOldFiles(this, 20);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logger.error("Error occurred during attachments download {}",
                    e);
        }
        downloadIfDue();
    }

    /**
     * Runs the workflow update download once the configured check period has passed.
     */
    public void downloadIfDue() {

        long period = getWorkflowCheckPeriod(this);
        if (period > 0) {
            // The stored value is the time the next check falls due. Defaulting to now minus
            // period means a first run with nothing stored passes the check below.
            long timeToDownload = PreferenceStore.getLong(this, "TimeLastDownloaded", System.currentTimeMillis() - period);
            if (System.currentTimeMillis() > timeToDownload) {
                WorkflowDownloader downloader = new WorkflowDownloader();
                downloader.startDownload(this, false);
                // Only schedule the next check once nothing is left to download
                if (!downloader.hasFailed()) {
                    // For example, a period of 60 minutes stores now + 3,600,000 ms. While the
                    // updater has more, nothing is stored, so the next run downloads again.
                    PreferenceStore.putLong(this, "TimeLastDownloaded", System.currentTimeMillis() + period);
                }
            }
        }
    }

    /**
     * Gets the interval between job refreshes. This is 0 when the jobs feature is
     * disabled or we are not checked in.
     *
     * @param context Context from which to lookup
     * @return The number of milliseconds to wait between job refreshes
     */
    public static int getRefreshInterval(Context context) {
        if (!ProfileFeatures.isDisabled(context, LicenseFeatures.LicensedFeature.Jobs, false)
                && PreferenceStore.getBoolean(context, "StateCheckedIn", false)) {
            try {
                if (PreferenceStore.contains(context, "profile-job-refresh-frequency")) {
                    // For example, "15" gives 15 * 1000 * 60 = 900,000 ms. A missing key or a
                    // non-integer value gives 0.
                    // Convert minutes to milliseconds
                    return Integer.parseInt(
                            PreferenceStore.getString(context, "profile-job-refresh-frequency", "0")
                    ) * 1000 * 60;
                }
            } catch (NumberFormatException ex) {
                LoggerFactory
                        .getLogger(JobsService.class)
                        .warn("Could not parse Refresh Frequency - make sure it is an integer");
            }
        }
        return 0;
    }

    /**
     * Minutes to milliseconds, so "5" gives 300,000 ms and the default "0" disables the workflow
     * check. A value that does not parse, such as an empty string, also gives 0.
     */
    public static long getWorkflowCheckPeriod(Context context) {
        try {
            return Long.parseLong(PreferenceStore.getString(context, "profile-job-workflow-update-check-period", "0"))
                    * 60
                    * 1000;
        } catch (NumberFormatException ex) {
            LoggerFactory
                    .getLogger(JobsService.class)
                    .warn("Could not parse Workflow Check Period - make sure it is an integer");
            return 0;
        }
    }

}
