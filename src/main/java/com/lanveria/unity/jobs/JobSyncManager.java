/*
 * Groups the periodic sync steps: job download through one reused JobDownloader, attachment
 * prefetch with cache cleanup, and a workflow refresh at a period read from preferences. The
 * static helpers turn profile preferences stored in minutes into seconds or milliseconds, with 0
 * meaning off or unset.
 */
package com.lanveria.unity.jobs;

import android.content.Context;
import android.system.Os;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.ProfileFeatures;
import com.lanveria.unity.date.AttachmentDownloader;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.Attachment;
import com.lanveria.unity.orm.CachedFile;
import com.lanveria.unity.status.LicenseFeatures;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobSyncManager {

    private Logger logger = LoggerFactory.getLogger(JobSyncManager.class);

    private JobDownloader jobDownloader;

    public JobSyncManager() {
        jobDownloader = new JobDownloader();
    }


    /**
     * Returns seconds, so a stored "15" gives 900. A disabled jobs feature, not being checked in,
     * an absent key or a non-integer value each give 0.
     */
    public static int getRefreshFrequency(Context context) {
        boolean jobsFeatureDisabled = ProfileFeatures.isDisabled(context, LicenseFeatures.LicensedFeature.Jobs, false);
        if (!jobsFeatureDisabled && PreferenceStore.get(context, "StateCheckedIn", false) ) {
            try {
                if ( PreferenceStore.contains(context, "profile-job-refresh-frequency") ) {
                    int refreshTimeInt =
                            Integer.parseInt(PreferenceStore.get(context, "profile-job-refresh-frequency", "0"));
                    return refreshTimeInt * 60; // Minutes to seconds
                }
            } catch (NumberFormatException nfe) {
                Logger logger = LoggerFactory.getLogger(JobSyncManager.class);
                logger.warn("Could not parse Refresh Frequency - make sure it is an integer");
                return 0;
            }
        }
        return 0;
    }

    /**
     * Returns milliseconds, so "5" gives 300000, and an empty or absent value gives 0. A
     * non-numeric value throws NumberFormatException to the caller.
     */
    public static long getWorkflowUpdatePeriod(Context context) {
        String workflowUpdatePeriodString = PreferenceStore.get(context, "profile-job-workflow-update-check-period", "0");
        if(workflowUpdatePeriodString.isEmpty()) workflowUpdatePeriodString = "0";
        return Long.parseLong(workflowUpdatePeriodString) * 60L * 1000L;
    }

    public void downloadAttachments(Context context) {
        try {
            // An exception from any download ends the loop and skips the cache cleanup below; the
            // exception is only reported.
            List<Attachment> attachments = Attachment.getAllByPrefetch(context);
            for (Attachment attachment : attachments) {
                AttachmentDownloader attachmentDownloader = new AttachmentDownloader();
                attachmentDownloader.download(context, attachment);
            }

            // Delete old cache files
            CachedFile.deleteOldFiles(context, 20);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logger.error("Error occurred during attachments download {}", e);
        }
    }

    /**
     * Downloads jobs
     * @param context
     * @return true if we downloaded some new jobs, false otherwise
     */
    public boolean downloadJobs(Context context) {
        int pid = Os.getpid();
        logger.info("Current process id is : "+pid);

        // JobDownloader's class-wide running flag makes an overlapping call return false at once.
        return jobDownloader.startDownload(context);
    }

    public void refreshWorkflows(Context context) {
        // Refresh period in milliseconds, looked up from prefs
        long period = getWorkflowUpdatePeriod(context);
        if (period > 0) {
            // The stored value is the time the next refresh falls due. When it is absent, the
            // default of now minus period makes the first call due.
            long nextRefreshTime = PreferenceStore.get(context, "TimeLastDownloaded", System.currentTimeMillis() - period);
            if (System.currentTimeMillis() > nextRefreshTime) {
                logger.info("Downloading workflows.......");
                WorkflowDownloader workflowDownloader = new WorkflowDownloader();
                workflowDownloader.startDownload(context, false);
                // Only a successful download pushes the due time forward. With a 5 minute period,
                // success at T stores T + 300000; a failure stores nothing, so the next call tries
                // again.
                if (!workflowDownloader.hasFailed()) {
                    PreferenceStore.put(context, "TimeLastDownloaded", System.currentTimeMillis() + period);
                }
            }
        }
    }
}
