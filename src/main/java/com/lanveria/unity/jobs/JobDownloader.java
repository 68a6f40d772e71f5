/*
 * Downloads job XML from the server into timestamped files in the jobs directory and imports them.
 * startDownload first imports any files left from earlier runs, then builds the download URL from
 * the stored host, credentials and sync state, and hands off to the inherited start. onFinished
 * imports again and clears the class-wide running flag that startDownload set. Each imported job
 * advances the stored sync state, is broadcast and raises a notification, and each XML file is
 * deleted after its import attempt.
 */
package com.lanveria.unity.jobs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanveria.unity.R;
import com.lanveria.unity.app.AppStorage;
import com.lanveria.unity.app.UnityApplication;
import com.lanveria.unity.date.ElementSplitDownloader;
import com.lanveria.unity.date.IsoDateFormat;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.orm.Job;
import com.lanveria.unity.ui.jobs.JobsActivity_;
import com.lanveria.unity.xmlimport.JobParser;

import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobDownloader extends ElementSplitDownloader
{
    /**
     * Shared by all instances and guarded by the class lock. running blocks a second concurrent
     * download, and runCount counts started runs minus finished ones for logging.
     */
    private static int runCount = 0;
    private static boolean running = false;

    /**
     * The file the current download is written to; onError deletes it so a partial download is not
     * imported later. It is null until startDownload names it.
     */
    private File jobFile;
    private boolean hasNewJobs;

    private void processDownloadedJobs() {
        try {
            File dir = AppStorage.getJobsDir();
            String[] filenames = dir.list();
            if (filenames == null) {
                return;
            }
            // startDownload names files by millisecond timestamp, so for names of equal length a
            // lexical sort imports the oldest first.
            Arrays.sort(filenames);

            hasNewJobs = false;

            for (String filename : filenames) {
                int extensionIdx = filename.lastIndexOf(".");
                // Index 0 is rejected, so a file named just ".xml" is skipped and left in place.
                if (extensionIdx > 0) {
                    String extension = filename.substring(extensionIdx);
                    if (".xml".equals(extension)) {
                        File file = new File(dir, filename);

                        Job job = null;

                        try {
                            job = JobParser.importJobFromFile(ctx, file.getPath());
                        } catch (Exception e) {
                            // A failed import leaves job null, so nothing else is updated, but the
                            // file is still deleted below.
                            FirebaseCrashlytics.getInstance().recordException(e);
                            logger.error("Error saving job from XML file {}", file);
                        }

                        // If there was no exception and a job was imported
                        if (job != null) {
                            hasNewJobs = true;

                            // Save it as the last downloaded job ID
                            PreferenceStore.put(ctx, "StateLastDownloadedJobId", job.id);

                            // Save it as the new last updated at if it's more recent than the current one
                            long currentTime = PreferenceStore.get(ctx, "StateJobsLastUpdatedAt", 0L);
                            long jobTime = job.updatedAt.getTime();
                            // The stored time only moves forward: with 1000 stored, a job updated
                            // at 900 leaves it at 1000 even though that job is processed later.
                            if (jobTime > currentTime) {
                                PreferenceStore.put(ctx, "StateJobsLastUpdatedAt", job.updatedAt.getTime());
                            }

                            // Broadcast ACTION_NEW_JOB_DOWNLOADED
                            UnityApplication.getBroadcastManager().sendBroadcast(new Intent("com.lanveria.unity.jobs.ACTION_NEW_JOB_DOWNLOADED"));

                            // Notify the user
                            notifyNewJob();
                        }

                        // The file is deleted whether or not the import succeeded, so a malformed
                        // file is not retried on the next run.
                        if (!file.delete()) {
                            logger.warn("Unable to delete job file {}", file);
                        }
                    }
                }
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            logger.error("Error processing new jobs: {}", e);
        }
    }

    private void notifyNewJob() {
        // Tapping the notification opens JobsActivity_ with the same action string that is
        // broadcast on import.
        Intent intent = new Intent("com.lanveria.unity.jobs.ACTION_NEW_JOB_DOWNLOADED", null, ctx, JobsActivity_.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_MUTABLE);

        Resources res = ctx.getResources();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "com.lanveria.unity");

        // The title is formatted with the total job count from Job.getCount, not with the number
        // imported in this run.
        final String notificationMessage = String.format(res.getString(R.string.new_job_notification_title), Job.getCount(ctx));


        builder.setContentIntent(pendingIntent);

        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setTicker(res.getString(R.string.app_name));
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(true);
        builder.setContentTitle(notificationMessage);
        builder.setContentText(res.getString(R.string.new_job_notification_body));

        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_ALL;

        NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id makes each new-job notification replace the previous one rather than stack.
        notificationManager.notify(47362, notification);
    }

    /**
     * Does nothing: jobs are read back from the XML files in the jobs directory, not from the
     * stream.
     */
    @Override
    public void handleStream(InputStream is)
    {

    }

    @Override
    public void onFinished()
    {
        // Process already running?
        synchronized (JobDownloader.class) {
            // Only the first onFinished after a start does any work. The early-error paths in
            // startDownload also land here, and that is what clears running after a failed setup.
            if (!running) return;
            processDownloadedJobs();

            runCount--;
            running = false;
        }
    }

    @Override
    public void onError(Exception e)
    {
        logger.warn("Job download failed, deleting job file {}", jobFile);

        if (jobFile == null) return;
        if (!jobFile.delete()) {
            logger.warn("Unable to delete job file {}", jobFile);
        }
    }

    public boolean startDownload(Context context) {

        Logger logger = LoggerFactory.getLogger(JobDownloader.class);

        synchronized (JobDownloader.class) {
            if (running) {
                return false;
            }
            running = true;

            runCount++;
            logger.info("Run count = "+runCount);
        }

        // Reset before the leftover-file import below so that the result reflects this call.
        hasNewJobs = false;

        this.ctx = context;

        // Process any job downloads from previous runs
        processDownloadedJobs();

        String urlPrefix = PreferenceStore.get(context, "HostUrl", null);
        String email = PreferenceStore.get(context, "UserEmail", null);
        String secretToken = PreferenceStore.get(context, "UserSecretToken", null);

        // A missing or empty host, email or token ends the run through onError and onFinished,
        // which clears the running flag.
        if (urlPrefix == null || urlPrefix.length() == 0 || email == null || email.length() == 0 || secretToken == null || secretToken.length() == 0) {
            onError(new Exception("URL not set correctly"));
            onFinished();
            return false;
        }

        // With no stored time, the default 0 is formatted, which asks for jobs updated since the
        // epoch.
        String lastUpdatedAt = IsoDateFormat.formatDate(PreferenceStore.get(context, "StateJobsLastUpdatedAt", 0L));

        // The last downloaded job ID is sent once and then cleared
        String lastDownloadedJobId = PreferenceStore.get(context, "StateLastDownloadedJobId", "");
        PreferenceStore.put(context, "StateLastDownloadedJobId", null);

        // The prefix is joined straight onto "jobs/", so it needs its own trailing slash.
        String url = urlPrefix;
        try {
            url = String.format("%sjobs/download.xml?email=%s&secret_token=%s&last_updated_at=%s&last_downloaded_job_id=%s", urlPrefix, URLEncoder.encode(email, "UTF-8"), URLEncoder.encode(secretToken, "UTF-8"), URLEncoder.encode(lastUpdatedAt, "UTF-8"), lastDownloadedJobId);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            onError(e);
            onFinished();
            return false;
        }
        jobFile = new File(AppStorage.getJobsDir(), System.currentTimeMillis()+".xml");
        start(context, jobFile, url, null, -1, false);

        // Returns hasNewJobs as it stands when start returns. processDownloadedJobs sets it, both
        // in the call above and in any run from onFinished.
        return hasNewJobs;
    }

    public JobDownloader() { }
}
